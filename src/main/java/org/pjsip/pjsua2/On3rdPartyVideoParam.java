/*
 * Holds a JSON body string and a sender string in native memory, with each getter and setter
 * passing the swigCPtr address to pjsua2JNI.
 */
package org.pjsip.pjsua2;

public class On3rdPartyVideoParam {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected On3rdPartyVideoParam(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * Returns 0 for null so native calls receive a null address.
     */
    protected static long getCPtr(On3rdPartyVideoParam on3rdPartyVideoParam) {
        if (on3rdPartyVideoParam == null) {
            return 0;
        }
        return on3rdPartyVideoParam.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Runs from finalize() as well as by hand; only the owning wrapper frees the native memory,
     * and afterwards the pointer is 0.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0 && this.swigCMemOwn) {
            this.swigCMemOwn = false;
            pjsua2JNI.delete_On3rdPartyVideoParam(this.swigCPtr);
        }
        this.swigCPtr = 0;
    }

    public void setJsonBody(String value) {
        pjsua2JNI.On3rdPartyVideoParam_jsonBody_set(this.swigCPtr, this, value);
    }

    public String getJsonBody() {
        return pjsua2JNI.On3rdPartyVideoParam_jsonBody_get(this.swigCPtr, this);
    }

    public void setFrom(String value) {
        pjsua2JNI.On3rdPartyVideoParam_from_set(this.swigCPtr, this, value);
    }

    public String getFrom() {
        return pjsua2JNI.On3rdPartyVideoParam_from_get(this.swigCPtr, this);
    }

    /**
     * Owns the structure it allocates, so delete() or garbage collection frees it.
     */
    public On3rdPartyVideoParam() {
        this(pjsua2JNI.new_On3rdPartyVideoParam(), true);
    }
}
