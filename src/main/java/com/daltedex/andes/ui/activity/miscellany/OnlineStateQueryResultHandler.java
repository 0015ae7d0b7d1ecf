/*
 * Turns a ResultReceiver result into an IOnlineStateChangeListener call. The sender passes 0 for
 * online or 1 for offline, and onReceiveResult maps that to true or false; any other code and the
 * Bundle are ignored.
 */
package com.daltedex.andes.ui.activity.miscellany;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.daltedex.andes.tools.debug.TLog;

public class OnlineStateQueryResultHandler extends ResultReceiver {
    private final static String TAG = "OnlineStateQueryResultHandler";
    public static final int RESULT_CODE_ONLINE = 0;
    public static final int RESULT_CODE_OFFLINE = 1;

    private final IOnlineStateChangeListener mStateChangeListener;

    /**
     * The handler decides which thread onReceiveResult runs on. The listener is called without a
     * null check, so it must be non-null.
     */
    public OnlineStateQueryResultHandler(Handler handler, IOnlineStateChangeListener stateChangeListener) {
        super(handler);
        mStateChangeListener = stateChangeListener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        TLog.d(TAG, "onReceiveResult: resultCode = " + resultCode);
        if(resultCode == RESULT_CODE_ONLINE) {
            mStateChangeListener.onOnlineStateChanged(true);
        } else if (resultCode == RESULT_CODE_OFFLINE) {
            mStateChangeListener.onOnlineStateChanged(false);
        }
    }
}
