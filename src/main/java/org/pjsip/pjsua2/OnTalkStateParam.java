/*
 * Wraps a native talk-state record behind a long address so Java code can read and write its
 * fields, each accessor passing that address and this object to pjsua2JNI. The public constructor
 * allocates a record this object owns; delete frees an owned record and detaches the wrapper, and
 * finalize calls it as a fallback.
 */
package org.pjsip.pjsua2;

public class OnTalkStateParam {
  private transient long swigCPtr;
  /**
   * True only when this wrapper must free the record; wrappers over borrowed addresses leave it
   * false.
   */
  protected transient boolean swigCMemOwn;

  protected OnTalkStateParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(OnTalkStateParam obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // The flag is cleared before freeing, so a second delete, from finalize or another thread,
        // never frees the same record twice.
        swigCMemOwn = false;
        pjsua2JNI.delete_OnTalkStateParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setIsRxResponse(boolean value) {
    pjsua2JNI.OnTalkStateParam_isRxResponse_set(swigCPtr, this, value);
  }

  public boolean getIsRxResponse() {
    return pjsua2JNI.OnTalkStateParam_isRxResponse_get(swigCPtr, this);
  }

  public void setCode(int value) {
    pjsua2JNI.OnTalkStateParam_code_set(swigCPtr, this, value);
  }

  public int getCode() {
    return pjsua2JNI.OnTalkStateParam_code_get(swigCPtr, this);
  }

  public void setReason(String value) {
    pjsua2JNI.OnTalkStateParam_reason_set(swigCPtr, this, value);
  }

  public String getReason() {
    return pjsua2JNI.OnTalkStateParam_reason_get(swigCPtr, this);
  }

  public void setMsgBody(String value) {
    pjsua2JNI.OnTalkStateParam_msgBody_set(swigCPtr, this, value);
  }

  public String getMsgBody() {
    return pjsua2JNI.OnTalkStateParam_msgBody_get(swigCPtr, this);
  }

  public void setReleaseStatus(long value) {
    pjsua2JNI.OnTalkStateParam_releaseStatus_set(swigCPtr, this, value);
  }

  public long getReleaseStatus() {
    return pjsua2JNI.OnTalkStateParam_releaseStatus_get(swigCPtr, this);
  }

  /**
   * Stored as the int from swigValue, so a null value throws NullPointerException before any
   * native call.
   */
  public void setTalkState(daltedex_talk_state value) {
    pjsua2JNI.OnTalkStateParam_talkState_set(swigCPtr, this, value.swigValue());
  }

  public daltedex_talk_state getTalkState() {
    return daltedex_talk_state.swigToEnum(pjsua2JNI.OnTalkStateParam_talkState_get(swigCPtr, this));
  }

  public OnTalkStateParam() {
    this(pjsua2JNI.new_OnTalkStateParam(), true);
  }

}
