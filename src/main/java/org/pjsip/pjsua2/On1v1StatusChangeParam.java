/*
 * Native-backed pair of a peer id string and an integer status, read and written through pjsua2JNI
 * using the native address in swigCPtr.
 */
package org.pjsip.pjsua2;

public class On1v1StatusChangeParam {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    /**
     * cMemoryOwn decides whether delete() will free the native memory at cPtr; passing false
     * leaves freeing to whoever allocated it.
     */
    protected On1v1StatusChangeParam(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(On1v1StatusChangeParam on1v1StatusChangeParam) {
        if (on1v1StatusChangeParam == null) {
            return 0;
        }
        return on1v1StatusChangeParam.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Repeated calls free nothing more because the ownership flag and the pointer are both
     * cleared; finalize() relies on this.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0 && this.swigCMemOwn) {
            this.swigCMemOwn = false;
            pjsua2JNI.delete_On1v1StatusChangeParam(this.swigCPtr);
        }
        this.swigCPtr = 0;
    }

    public void setPeerId(String value) {
        pjsua2JNI.On1v1StatusChangeParam_peerId_set(this.swigCPtr, this, value);
    }

    public String getPeerId() {
        return pjsua2JNI.On1v1StatusChangeParam_peerId_get(this.swigCPtr, this);
    }

    public void setStatus(int value) {
        pjsua2JNI.On1v1StatusChangeParam_status_set(this.swigCPtr, this, value);
    }

    public int getStatus() {
        return pjsua2JNI.On1v1StatusChangeParam_status_get(this.swigCPtr, this);
    }

    public On1v1StatusChangeParam() {
        this(pjsua2JNI.new_On1v1StatusChangeParam(), true);
    }
}
