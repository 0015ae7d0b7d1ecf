/*
 * Wraps a native struct that holds a query result string and an opaque user-data pointer, reached
 * through pjsua2JNI by the stored pointer. The public constructor allocates and owns the struct.
 * delete frees it only when it is owned and then zeroes the pointer, and finalize calls delete.
 */
package org.pjsip.pjsua2;

public class OnQueryMessageResponseParam {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected OnQueryMessageResponseParam(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(OnQueryMessageResponseParam obj) {
        return obj == null ? 0L : obj.swigCPtr;
    }

    protected void finalize() {
        this.delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0L) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                pjsua2JNI.delete_OnQueryMessageResponseParam(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

    }

    public void setUserData(SWIGTYPE_p_void value) {
        pjsua2JNI.OnQueryMessageResponseParam_userData_set(this.swigCPtr, this, SWIGTYPE_p_void.getCPtr(value));
    }

    public SWIGTYPE_p_void getUserData() {
        long cPtr = pjsua2JNI.OnQueryMessageResponseParam_userData_get(this.swigCPtr, this);
        // The user-data pointer comes back as an untyped wrapper that does not own it, or as null
        // when the native field holds zero.
        return cPtr == 0L ? null : new SWIGTYPE_p_void(cPtr, false);
    }

    public void setResult(String value) {
        pjsua2JNI.OnQueryMessageResponseParam_result_set(this.swigCPtr, this, value);
    }

    public String getResult() {
        return pjsua2JNI.OnQueryMessageResponseParam_result_get(this.swigCPtr, this);
    }

    public OnQueryMessageResponseParam() {
        this(pjsua2JNI.new_OnQueryMessageResponseParam(), true);
    }
}
