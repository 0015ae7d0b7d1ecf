/* Stand-in for the pjsua2 fork class SWIGTYPE_p_void: an opaque void* user-data value. */
package org.pjsip.pjsua2;

public class SWIGTYPE_p_void {
    private transient long swigCPtr;

    protected SWIGTYPE_p_void(long cPtr, boolean futureUse) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(SWIGTYPE_p_void obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
