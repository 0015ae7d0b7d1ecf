/*
 * Describes a query message to send, as content type, destination URI, content text and opaque
 * user data, stored in a native record. This wrapper reads and writes that record only through
 * pjsua2JNI, and no field value is cached on the Java side.
 */
package org.pjsip.pjsua2;

public class SendQueryMessageParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected SendQueryMessageParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Gives other wrappers in the package the raw address to pass to native code, or 0 for a null
   * wrapper.
   */
  protected static long getCPtr(SendQueryMessageParam obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * After this runs swigCPtr is 0 whether or not the record was owned, so a borrowed record is
   * only detached, never freed.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_SendQueryMessageParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setContentType(String value) {
    pjsua2JNI.SendQueryMessageParam_contentType_set(swigCPtr, this, value);
  }

  public String getContentType() {
    return pjsua2JNI.SendQueryMessageParam_contentType_get(swigCPtr, this);
  }

  public void setDestUri(String value) {
    pjsua2JNI.SendQueryMessageParam_destUri_set(swigCPtr, this, value);
  }

  public String getDestUri() {
    return pjsua2JNI.SendQueryMessageParam_destUri_get(swigCPtr, this);
  }

  public void setContent(String value) {
    pjsua2JNI.SendQueryMessageParam_content_set(swigCPtr, this, value);
  }

  public String getContent() {
    return pjsua2JNI.SendQueryMessageParam_content_get(swigCPtr, this);
  }

  public void setUserData(SWIGTYPE_p_void value) {
    pjsua2JNI.SendQueryMessageParam_userData_set(swigCPtr, this, SWIGTYPE_p_void.getCPtr(value));
  }

  public SWIGTYPE_p_void getUserData() {
    long cPtr = pjsua2JNI.SendQueryMessageParam_userData_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public SendQueryMessageParam() {
    this(pjsua2JNI.new_SendQueryMessageParam(), true);
  }

}
