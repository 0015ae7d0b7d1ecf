/*
 * Java handle to a native invite-parameter object in the SWIG style: it holds the native pointer
 * and a flag for whether it owns that memory. Each accessor passes the pointer to pjsua2JNI to
 * read or write the message body and contact strings. The public constructor allocates a new
 * native object and owns it.
 */
package org.pjsip.pjsua2;

public class OnGroupInviteParam {
    protected boolean swigCMemOwn;
    private long swigCPtr;

    protected OnGroupInviteParam(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(OnGroupInviteParam obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    /**
     * Frees native memory at most once and only when owned, then zeroes the pointer. finalize
     * calls this too, so explicit cleanup followed by garbage collection does not free twice.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsua2JNI.delete_OnGroupInviteParam(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    public void setMsgBody(String value) {
        pjsua2JNI.OnGroupInviteParam_msgBody_set(this.swigCPtr, this, value);
    }

    public String getMsgBody() {
        return pjsua2JNI.OnGroupInviteParam_msgBody_get(this.swigCPtr, this);
    }

    public void setContact(String value) {
        pjsua2JNI.OnGroupInviteParam_contact_set(this.swigCPtr, this, value);
    }

    public String getContact() {
        return pjsua2JNI.OnGroupInviteParam_contact_get(this.swigCPtr, this);
    }

    public OnGroupInviteParam() {
        this(pjsua2JNI.new_OnGroupInviteParam(), true);
    }
}
