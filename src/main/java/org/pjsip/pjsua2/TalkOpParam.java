/*
 * Holds a talk operation, a TalkOperate value stored natively as its int, plus an opaque user-data
 * pointer, in a native record accessed through pjsua2JNI.
 */
package org.pjsip.pjsua2;

public class TalkOpParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected TalkOpParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(TalkOpParam obj) {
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
        pjsua2JNI.delete_TalkOpParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setOperate(TalkOperate value) {
    // value.swigValue() is read first, so a null TalkOperate throws NullPointerException in Java.
    pjsua2JNI.TalkOpParam_operate_set(swigCPtr, this, value.swigValue());
  }

  public TalkOperate getOperate() {
    return TalkOperate.swigToEnum(pjsua2JNI.TalkOpParam_operate_get(swigCPtr, this));
  }

  public void setUserData(SWIGTYPE_p_void value) {
    pjsua2JNI.TalkOpParam_userData_set(swigCPtr, this, SWIGTYPE_p_void.getCPtr(value));
  }

  public SWIGTYPE_p_void getUserData() {
    long cPtr = pjsua2JNI.TalkOpParam_userData_get(swigCPtr, this);
    // Returns a non-owning wrapper, or null when the stored pointer is 0.
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  /**
   * Allocates a new record that this object owns.
   */
  public TalkOpParam() {
    this(pjsua2JNI.new_TalkOpParam(), true);
  }

}
