/*
 * Native-backed record of a talker string, room and sentence ids as longs, and a busy-notify flag,
 * each field read and written through pjsua2JNI with the swigCPtr address.
 */
package org.pjsip.pjsua2;

public class OnNotifyTalkerParam {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    /**
     * Adopts an existing native address; cMemoryOwn says whether delete() may free it.
     */
    protected OnNotifyTalkerParam(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * Gives 0 for null, so native calls see no object.
     */
    protected static long getCPtr(OnNotifyTalkerParam onNotifyTalkerParam) {
        if (onNotifyTalkerParam == null) {
            return 0;
        }
        return onNotifyTalkerParam.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Clears ownership before the native free and zeroes the pointer afterwards, so repeated or
     * garbage-collector calls free the record at most once.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0 && this.swigCMemOwn) {
            this.swigCMemOwn = false;
            pjsua2JNI.delete_OnNotifyTalkerParam(this.swigCPtr);
        }
        this.swigCPtr = 0;
    }

    public void setTalker(String value) {
        pjsua2JNI.OnNotifyTalkerParam_talker_set(this.swigCPtr, this, value);
    }

    public String getTalker() {
        return pjsua2JNI.OnNotifyTalkerParam_talker_get(this.swigCPtr, this);
    }

    public void setRoomId(long value) {
        pjsua2JNI.OnNotifyTalkerParam_roomId_set(this.swigCPtr, this, value);
    }

    public long getRoomId() {
        return pjsua2JNI.OnNotifyTalkerParam_roomId_get(this.swigCPtr, this);
    }

    public void setSentenceId(long value) {
        pjsua2JNI.OnNotifyTalkerParam_sentenceId_set(this.swigCPtr, this, value);
    }

    public long getSentenceId() {
        return pjsua2JNI.OnNotifyTalkerParam_sentenceId_get(this.swigCPtr, this);
    }

    public void setIsNotifyWhenBusy(boolean value) {
        pjsua2JNI.OnNotifyTalkerParam_isNotifyWhenBusy_set(this.swigCPtr, this, value);
    }

    public boolean getIsNotifyWhenBusy() {
        return pjsua2JNI.OnNotifyTalkerParam_isNotifyWhenBusy_get(this.swigCPtr, this);
    }

    /**
     * Creates a new native record that this object owns and frees on delete() or finalization.
     */
    public OnNotifyTalkerParam() {
        this(pjsua2JNI.new_OnNotifyTalkerParam(), true);
    }
}
