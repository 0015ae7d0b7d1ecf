/*
 * Exposes a call's identifying strings, remote and local tag, remote id and call id, as fields of
 * a native record reached by address. No Java copies are kept: each accessor goes through
 * pjsua2JNI with swigCPtr, and the no-argument constructor allocates a record this object owns and
 * later frees in delete.
 */
package org.pjsip.pjsua2;

public class SipCallMetadata {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  /**
   * Wraps an existing address; pass cMemoryOwn true only if this wrapper should free it, or the
   * record may be freed twice or never.
   */
  protected SipCallMetadata(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SipCallMetadata obj) {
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
        pjsua2JNI.delete_SipCallMetadata(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setRemoteTag(String value) {
    pjsua2JNI.SipCallMetadata_remoteTag_set(swigCPtr, this, value);
  }

  public String getRemoteTag() {
    return pjsua2JNI.SipCallMetadata_remoteTag_get(swigCPtr, this);
  }

  public void setLocalTag(String value) {
    pjsua2JNI.SipCallMetadata_localTag_set(swigCPtr, this, value);
  }

  public String getLocalTag() {
    return pjsua2JNI.SipCallMetadata_localTag_get(swigCPtr, this);
  }

  public void setRemoteId(String value) {
    pjsua2JNI.SipCallMetadata_remoteId_set(swigCPtr, this, value);
  }

  public String getRemoteId() {
    return pjsua2JNI.SipCallMetadata_remoteId_get(swigCPtr, this);
  }

  public void setCallId(String value) {
    pjsua2JNI.SipCallMetadata_callId_set(swigCPtr, this, value);
  }

  public String getCallId() {
    return pjsua2JNI.SipCallMetadata_callId_get(swigCPtr, this);
  }

  public SipCallMetadata() {
    this(pjsua2JNI.new_SipCallMetadata(), true);
  }

}
