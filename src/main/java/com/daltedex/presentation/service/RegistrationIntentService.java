/*
 * Runs once per start command. When the presentation system exists and a GCM token is stored for
 * the GCM platform, it asks the pigeon registration to run a "bind" request. It then stops itself
 * whether or not it bound, and it offers no binding.
 */
package com.daltedex.presentation.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.daltedex.noah.presentation.pigeon.GcmPigeonData;
import com.daltedex.noah.presentation.pigeon.GcmPigeonRequest;
import com.daltedex.noah.presentation.pigeon.PigeonRegistration;

/** Binds the device's GCM token to the user at the push server, once it has one. */
public class RegistrationIntentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The instance is checked for null before use, so with no system, or no stored token,
        // nothing is bound.
        PresentationSystem system = PresentationSystem.getInstance();
        if (system != null && system.getHistoryManager().getThirdpartyToken(GcmPigeonData.NOAH_GCM_PLATFORM) != null) {
            PigeonRegistration.getInstance().runRegistration(new GcmPigeonRequest("bind"));
        }
        // stopSelf with this startId stops the service only if no newer start came in.
        // START_NOT_STICKY keeps Android from restarting the service with a null intent after the
        // service is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
