/*
 * Carries an error report in native memory: an ErrorCategory plus two integer error codes, each
 * read and written via pjsua2JNI with the swigCPtr address.
 */
package org.pjsip.pjsua2;

public class OnErrorReportParam {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected OnErrorReportParam(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected static long getCPtr(OnErrorReportParam onErrorReportParam) {
        if (onErrorReportParam == null) {
            return 0;
        }
        return onErrorReportParam.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Frees only owned memory, then zeroes the address so a second call does nothing.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0 && this.swigCMemOwn) {
            this.swigCMemOwn = false;
            pjsua2JNI.delete_OnErrorReportParam(this.swigCPtr);
        }
        this.swigCPtr = 0;
    }

    public void setCategory(ErrorCategory errorCategory) {
        // Stores the category's int value; a null category throws NullPointerException.
        pjsua2JNI.OnErrorReportParam_category_set(this.swigCPtr, this, errorCategory.swigValue());
    }

    public ErrorCategory getCategory() {
        // Maps the stored int back with ErrorCategory.swigToEnum, which throws
        // IllegalArgumentException if native code holds a value matching no constant.
        return ErrorCategory.swigToEnum(pjsua2JNI.OnErrorReportParam_category_get(this.swigCPtr, this));
    }

    public void setOrgErrorCode(int value) {
        pjsua2JNI.OnErrorReportParam_orgErrorCode_set(this.swigCPtr, this, value);
    }

    public int getOrgErrorCode() {
        return pjsua2JNI.OnErrorReportParam_orgErrorCode_get(this.swigCPtr, this);
    }

    public void setPjErrorCode(int value) {
        pjsua2JNI.OnErrorReportParam_pjErrorCode_set(this.swigCPtr, this, value);
    }

    public int getPjErrorCode() {
        return pjsua2JNI.OnErrorReportParam_pjErrorCode_get(this.swigCPtr, this);
    }

    /**
     * Allocates and owns a new native report.
     */
    public OnErrorReportParam() {
        this(pjsua2JNI.new_OnErrorReportParam(), true);
    }
}
