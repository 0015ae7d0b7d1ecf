/*
 * Carries the parameters for sending an offline voice message through a native record: destination
 * URI, HTTP URL, duration and an opaque user-data pointer. Each getter and setter reads or writes
 * the record at swigCPtr through pjsua2JNI, and delete frees the record only when this wrapper
 * owns it.
 */
package org.pjsip.pjsua2;

public class SendOfflineVoiceParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected SendOfflineVoiceParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SendOfflineVoiceParam obj) {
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
        pjsua2JNI.delete_SendOfflineVoiceParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setDestUri(String value) {
    pjsua2JNI.SendOfflineVoiceParam_destUri_set(swigCPtr, this, value);
  }

  public String getDestUri() {
    return pjsua2JNI.SendOfflineVoiceParam_destUri_get(swigCPtr, this);
  }

  public void setHttpUrl(String value) {
    pjsua2JNI.SendOfflineVoiceParam_httpUrl_set(swigCPtr, this, value);
  }

  public String getHttpUrl() {
    return pjsua2JNI.SendOfflineVoiceParam_httpUrl_get(swigCPtr, this);
  }

  /**
   * No range check happens here; any int, including 0 or a negative one, is passed on as given.
   */
  public void setDuration(int value) {
    pjsua2JNI.SendOfflineVoiceParam_duration_set(swigCPtr, this, value);
  }

  public int getDuration() {
    return pjsua2JNI.SendOfflineVoiceParam_duration_get(swigCPtr, this);
  }

  public void setUserData(SWIGTYPE_p_void value) {
    pjsua2JNI.SendOfflineVoiceParam_userData_set(swigCPtr, this, SWIGTYPE_p_void.getCPtr(value));
  }

  public SWIGTYPE_p_void getUserData() {
    long cPtr = pjsua2JNI.SendOfflineVoiceParam_userData_get(swigCPtr, this);
    // A 0 address yields null; otherwise the wrapper is created without ownership, so its delete
    // never frees the user data.
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public SendOfflineVoiceParam() {
    this(pjsua2JNI.new_SendOfflineVoiceParam(), true);
  }

}
