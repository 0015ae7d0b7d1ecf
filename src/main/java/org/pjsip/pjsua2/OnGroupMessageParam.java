/*
 * Native-backed pair of a byte-array message body and a contact string, each accessor forwarding
 * swigCPtr to pjsua2JNI.
 */
package org.pjsip.pjsua2;

public class OnGroupMessageParam {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected OnGroupMessageParam(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * Null maps to 0, the address native code sees for no object.
     */
    protected static long getCPtr(OnGroupMessageParam onGroupMessageParam) {
        if (onGroupMessageParam == null) {
            return 0;
        }
        return onGroupMessageParam.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Only an owning wrapper with a nonzero address frees memory; both fields are then cleared, so
     * finalize() after a manual call has no effect.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0 && this.swigCMemOwn) {
            this.swigCMemOwn = false;
            pjsua2JNI.delete_OnGroupMessageParam(this.swigCPtr);
        }
        this.swigCPtr = 0;
    }

    public void setMsgBody(byte[] value) {
        pjsua2JNI.OnGroupMessageParam_msgBody_set(this.swigCPtr, this, value);
    }

    public byte[] getMsgBody() {
        return pjsua2JNI.OnGroupMessageParam_msgBody_get(this.swigCPtr, this);
    }

    public void setContact(String value) {
        pjsua2JNI.OnGroupMessageParam_contact_set(this.swigCPtr, this, value);
    }

    public String getContact() {
        return pjsua2JNI.OnGroupMessageParam_contact_get(this.swigCPtr, this);
    }

    /**
     * Allocates a native message and owns it.
     */
    public OnGroupMessageParam() {
        this(pjsua2JNI.new_OnGroupMessageParam(), true);
    }
}
