/* Stand-in for the pjsua2 fork class SipRxData: received request data, an opaque struct here. */
package org.pjsip.pjsua2;

public class SipRxData {
    private transient long swigCPtr;

    protected SipRxData(long cPtr, boolean futureUse) {
        swigCPtr = cPtr;
    }

    protected static long getCPtr(SipRxData obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
    }
}
