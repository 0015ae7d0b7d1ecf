/*
 * A static front over a single EdenActive instance. initialize stores the host's AbsEdenAssist and
 * creates the instance and its EdenProcessor once; later calls replace only the assist. activate
 * sends an intent through EdenProcessor, setToken writes through ActivateRequest, and the two
 * getters run the processor's blocking requests off the main thread. initialize must run before
 * the getters, because they dereference instance.
 */
package com.daltedex.eden;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

/**
 * Entry of the activation library: activation runs in {@link EdenActivateService}, the token and the
 * recommended channel are read back from it through {@link EdenProcessor}.
 */
public final class EdenActive {
    private static final String TAG = "EdenActive";

    static AbsEdenAssist assist;
    static EdenActive instance;

    private EdenProcessor mProcessor;

    public static synchronized void initialize(AbsEdenAssist edenAssist) {
        assist = edenAssist;
        if (instance == null) {
            instance = new EdenActive();
            instance.mProcessor = new EdenProcessor();
        }
    }

    /**
     * After this, getToken and getRecommendChannel throw NullPointerException until initialize
     * runs again.
     */
    static synchronized void onUninitialized() {
        instance = null;
    }

    Context getContext() {
        return assist.getContext();
    }

    boolean isDebugMode() {
        return assist.isDebugMode();
    }

    void saveActive(String properties, Map data) {
        assist.saveActive(properties, data);
    }

    public static void activate(ActivateType type, Context context) {
        EdenProcessor.sendActivateIntent(type, context);
    }

    public static void getToken(Context context, final ITokenRequirer requirer) {
        // The processor is read on the caller's thread, so a missing instance fails here rather
        // than inside the background thread.
        final EdenProcessor processor = instance.mProcessor;
        request(() -> processor.requestToken(requirer));
    }

    public static void getRecommendChannel(Context context, final ITokenRequirer requirer) {
        final EdenProcessor processor = instance.mProcessor;
        request(() -> processor.requestRecommendChannel(requirer));
    }

    public static void setToken(String token, Context context) {
        ActivateRequest.saveString("token", token);
    }

    // The requests wait for the service connection, which is delivered on the main thread.
    private static void request(final Runnable r) {
        // RuntimeExceptions are logged and dropped, so the requirer may get no callback for a
        // failed request.
        Runnable guarded = () -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "request failed", e);
            }
        };
        // Off the main thread the request runs right here and blocks the caller until it finishes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(guarded, "EdenRequest").start();
        } else {
            guarded.run();
        }
    }
}
