/*
 * Native-memory wrapper holding a transport state and an integer fd, both accessed through
 * pjsua2JNI with the swigCPtr address.
 */
package org.pjsip.pjsua2;

public class OnAccountTransportStateParam {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected OnAccountTransportStateParam(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(OnAccountTransportStateParam onAccountTransportStateParam) {
        if (onAccountTransportStateParam == null) {
            return 0;
        }
        return onAccountTransportStateParam.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * The ownership flag is dropped before the native free and the address zeroed after, so this
     * object frees its structure at most once.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0 && this.swigCMemOwn) {
            this.swigCMemOwn = false;
            pjsua2JNI.delete_OnAccountTransportStateParam(this.swigCPtr);
        }
        this.swigCPtr = 0;
    }

    /**
     * The enum is stored as its swigValue(); a null value throws NullPointerException before any
     * native call.
     */
    public void setState(pjsip_transport_state value) {
        pjsua2JNI.OnAccountTransportStateParam_state_set(this.swigCPtr, this, value.swigValue());
    }

    public pjsip_transport_state getState() {
        // The stored integer is converted back through pjsip_transport_state.swigToEnum.
        return pjsip_transport_state.swigToEnum(pjsua2JNI.OnAccountTransportStateParam_state_get(this.swigCPtr, this));
    }

    public void setFd(int value) {
        pjsua2JNI.OnAccountTransportStateParam_fd_set(this.swigCPtr, this, value);
    }

    public int getFd() {
        return pjsua2JNI.OnAccountTransportStateParam_fd_get(this.swigCPtr, this);
    }

    /**
     * Allocates a new native structure that this object owns.
     */
    public OnAccountTransportStateParam() {
        this(pjsua2JNI.new_OnAccountTransportStateParam(), true);
    }
}
