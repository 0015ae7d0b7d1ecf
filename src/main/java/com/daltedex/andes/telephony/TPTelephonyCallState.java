package com.daltedex.andes.telephony;

public class TPTelephonyCallState {
    /**
     * Device call state: No activity.
     */
    public static final int IDLE = 0;
    /**
     * Device call state: Ringing. A new call arrived and is
     * ringing or waiting. In the latter case, another call is
     * already active.
     */
    public static final int RINGING = 1;
    /**
     * Device call state: Off-hook. At least one call exists
     * that is dialing, active, or on hold, and no calls are ringing
     * or waiting.
     */
    public static final int OFF_HOOK = 2;
}
