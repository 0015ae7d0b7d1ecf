/*
 * Holds the settings for sending an OPTIONS request, a SipTxOption and an opaque user-data
 * pointer, in a native record addressed by swigCPtr. Setters pass values in through pjsua2JNI and
 * getters return wrappers that do not own what they point to.
 */
package org.pjsip.pjsua2;

public class SendOptionsRequestParam {
  private transient long swigCPtr;
  /**
   * Set only by the constructors; delete clears it before freeing, so the record is released at
   * most once.
   */
  protected transient boolean swigCMemOwn;

  protected SendOptionsRequestParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SendOptionsRequestParam obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_SendOptionsRequestParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setTxOption(SipTxOption value) {
    pjsua2JNI.SendOptionsRequestParam_txOption_set(swigCPtr, this, SipTxOption.getCPtr(value), value);
  }

  public SipTxOption getTxOption() {
    long cPtr = pjsua2JNI.SendOptionsRequestParam_txOption_get(swigCPtr, this);
    // Built with cMemoryOwn false, so the caller must not expect its delete to release anything; 0
    // from native code becomes null.
    return (cPtr == 0) ? null : new SipTxOption(cPtr, false);
  }

  public void setUserData(SWIGTYPE_p_void value) {
    pjsua2JNI.SendOptionsRequestParam_userData_set(swigCPtr, this, SWIGTYPE_p_void.getCPtr(value));
  }

  public SWIGTYPE_p_void getUserData() {
    long cPtr = pjsua2JNI.SendOptionsRequestParam_userData_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public SendOptionsRequestParam() {
    this(pjsua2JNI.new_SendOptionsRequestParam(), true);
  }

}
