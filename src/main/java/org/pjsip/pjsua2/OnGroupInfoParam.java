/*
 * Wraps a native group-info structure with an integer code, a reason string and a byte-array
 * message body, all passed through pjsua2JNI using swigCPtr.
 */
package org.pjsip.pjsua2;

public class OnGroupInfoParam {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    /**
     * Wraps an existing native address; with cMemoryOwn false this object never frees that memory.
     */
    protected OnGroupInfoParam(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(OnGroupInfoParam onGroupInfoParam) {
        if (onGroupInfoParam == null) {
            return 0;
        }
        return onGroupInfoParam.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Whether called directly or from finalize(), the owned structure is freed once, since
     * ownership is cleared before freeing and the address zeroed after.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0 && this.swigCMemOwn) {
            this.swigCMemOwn = false;
            pjsua2JNI.delete_OnGroupInfoParam(this.swigCPtr);
        }
        this.swigCPtr = 0;
    }

    public void setCode(int value) {
        pjsua2JNI.OnGroupInfoParam_code_set(this.swigCPtr, this, value);
    }

    public int getCode() {
        return pjsua2JNI.OnGroupInfoParam_code_get(this.swigCPtr, this);
    }

    public void setReason(String value) {
        pjsua2JNI.OnGroupInfoParam_reason_set(this.swigCPtr, this, value);
    }

    public String getReason() {
        return pjsua2JNI.OnGroupInfoParam_reason_get(this.swigCPtr, this);
    }

    public void setMsgBody(byte[] value) {
        pjsua2JNI.OnGroupInfoParam_msgBody_set(this.swigCPtr, this, value);
    }

    public byte[] getMsgBody() {
        return pjsua2JNI.OnGroupInfoParam_msgBody_get(this.swigCPtr, this);
    }

    /**
     * Allocates a native structure this object owns and later frees.
     */
    public OnGroupInfoParam() {
        this(pjsua2JNI.new_OnGroupInfoParam(), true);
    }
}
