/*
 * Wraps an int index as a SWIG void pointer without owning it, and getIndex reads the stored value
 * back as an int.
 */
package com.daltedex.andes.voip.engine;

import org.pjsip.pjsua2.SWIGTYPE_p_void;

class TimerIndex extends SWIGTYPE_p_void {
    public TimerIndex(int cptr) {
        super(cptr, false);
    }

    public int getIndex() {
        return getIndex(this);
    }

    public static int getIndex(SWIGTYPE_p_void v) {
        return (int) SWIGTYPE_p_void.getCPtr(v);
    }
}
