/*
 * Registers itself for a single in-call check result and reports a boolean through result(), which
 * subclasses override. The base result() unregisters the receiver, and performResult throws unless
 * an override calls through to it. If registration fails, the result is delivered at once as
 * false.
 */
package com.daltedex.andes.voip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AndroidRuntimeException;

import com.daltedex.andes.tools.debug.TLog;

public class VoipInCallReceiver extends BroadcastReceiver {

    /**
     * Set by the base result() and checked by performResult afterwards.
     */
    private boolean mCalled;

    /**
     * Only registers the receiver; sending the request that causes the result broadcast is left to
     * the caller.
     */
    public static void fire(Context ctx, VoipInCallReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.daltedex.andes.voip.action.CHECK_IN_CALL_RESULT");
        boolean started = false;
        try {
            ctx.registerReceiver(receiver, filter);
            started = true;
        } catch (Exception e) {
            TLog.e("VoipInCallReceiver", "registerReceiver failed: " + e.getMessage());
        }

        // A failed registration still calls result, so the callback runs exactly once on both
        // paths.
        if (!started) receiver.performResult(ctx, false);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A null intent or a different action is reported as not in a call.
        boolean isInVoipCall = false;
        String action = null;
        if (intent != null) {
            action = intent.getAction();
            if ("com.daltedex.andes.voip.action.CHECK_IN_CALL_RESULT".equals(action)) {
                isInVoipCall = intent.getBooleanExtra("is_in_voip_call", false);
            }
        }

        TLog.i("VoipInCallReceiver", "onReceive: " + action + ", isInVoipCall: " + isInVoipCall);

        performResult(ctx, isInVoipCall);
    }


    /**
     * Clears the flag first, so a super call from an earlier delivery does not count for this one.
     */
    private void performResult(Context ctx, boolean isInVoipCall) {
        mCalled = false;
        result(ctx, isInVoipCall);

        if (!mCalled) {
            throw new SuperNotCalledException("VoipInCallReceiver " + this + " did not call through to super.result()");
        }
    }

    /**
     * Overrides must call super.result so the receiver is unregistered; an unregister failure is
     * only logged.
     */
    public void result(Context ctx, boolean isInVoipCall) {
        mCalled = true;

        try {
            ctx.unregisterReceiver(this);
        } catch (Exception e) {
            TLog.e("VoipService", "VoipInCallReceiver: " + e.getMessage());
        }
    }

    /**
     * Thrown by performResult when an override skips the super call.
     */
    final class SuperNotCalledException extends AndroidRuntimeException {
        private static final long serialVersionUID = 1L;

        public SuperNotCalledException(String msg) {
            super(msg);
        }
    }
}
