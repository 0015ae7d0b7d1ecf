/*
 * Wraps the system TelephonyManager in a process-wide singleton built from the application
 * context. It combines the system call state with a flag that callers set for C2C calls to decide
 * whether the user is busy. When the busy status changes, it closes the floating chat panel and
 * forwards the new status to the VoIP service as an intent extra.
 */
package com.daltedex.andes.telephony;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.voip.MicroCallService;

public class TPTelephonyManager {
    private final static String TAG = "TPTelephonyManager";
    private static final long STANDARD_C2C_KEEP_ALIVE_TIME = 8000;

    private static TPTelephonyManager sInstance = null;
    private Context mContext = null;
    private TelephonyManager mSystemTelephonyManager = null;
    /**
     * This flag changes only through setC2CCallState. The system service knows nothing about these
     * calls, so this flag is the only source for isOnC2CCall.
     */
    private boolean mIsC2ConCall;

    public static synchronized TPTelephonyManager getInst() {
        if (sInstance == null) {
            sInstance = new TPTelephonyManager();
        }
        return sInstance;
    }

    private TPTelephonyManager() {
        mContext = TPApplication.getAppContext();
        mSystemTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public int getCallState() {
        return convertCallState(mSystemTelephonyManager.getCallState());
    }

    /**
     * return true when there is an ongoing system call or c2c call;
     */
    public boolean isOnTraditionalCall() {
        TLog.d(TAG, "TelephonyManager state: %d", mSystemTelephonyManager.getCallState());
        // Ringing and off-hook both count as busy. The C2C flag also counts as busy, even while
        // the system reports idle.
        return mSystemTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE || isOnC2CCall();
    }

    /**
     * return true when there is ongoing c2c call;
     */
    private boolean isOnC2CCall() {
        return mIsC2ConCall;
    }

    /**
     * Mark the C2C call state.
     */
    public void setC2CCallState(boolean isC2ConCall) {
        mIsC2ConCall = isC2ConCall;
    }

    private int convertCallState(int systemCallState) {
        int ret = -1;
        switch (systemCallState) {
            default:
                break;
        }
        return ret;
    }

    public void onCallStateChanged(boolean isBusyCalling) {
        TLog.d(TAG, "onCallStateChanged: isBusyCalling = " + isBusyCalling);
        // The chat panel is closed only when the user becomes busy; becoming free leaves the panel
        // as it is.
        if (isBusyCalling) {
            FlowWindowModelManager flowWindowModelManager =
                    FlowWindowModelManager.getInst();
            flowWindowModelManager.dismissChatPanelWindow();
        }
        // The status is sent for both busy and free, under the key busy_status.
        Bundle data = new Bundle();
        data.putBoolean("busy_status", isBusyCalling);

        MicroCallService.startVoipService(mContext, "com.daltedex.andes.voip.action.NOTIFY_BUSY_STATUS_CHANGE", data);
    }
}
