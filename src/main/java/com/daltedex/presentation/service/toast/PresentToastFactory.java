/*
 * Decides whether presentations stay quiet. The quiet period ends the host's initial quiet days
 * after the host's first install time. If there is no info object, or the remote call fails, there
 * is no quiet period.
 */
package com.daltedex.presentation.service.toast;

import android.os.RemoteException;
import android.util.Log;

import com.daltedex.presentation.service.PresentationSystem;
import com.daltedex.presentation.sdk.INativeAppInfoRemote;

public class PresentToastFactory {
    private static final String TAG = "PresentToastFactory";

    /** Presentations stay quiet for the host app's initial quiet days after it was installed. */
    public static boolean needQuiet(Class<? extends PresentToast> cls) {
        INativeAppInfoRemote info = PresentationSystem.getInstance().getNativeAppInfo();
        if (info == null) {
            return false;
        }
        try {
            // For example, installed at time T with 3 quiet days gives quiet until T plus 3 days.
            // With 0 days the quiet period ends at T.
            long quietEnd = info.getFirstInstallTimestamp() + info.getInitialQuietDays() * PresentationSystem.DAY_MILLIS;
            return System.currentTimeMillis() < quietEnd;
        } catch (RemoteException e) {
            Log.w(TAG, "needQuiet " + cls.getSimpleName() + ": " + e);
            return false;
        }
    }
}
