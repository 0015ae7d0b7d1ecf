/*
 * Holds four request counters, total, 2xx responses, other responses and no response, in a native
 * record, read and written as Java long values through pjsua2JNI. Nothing here ties the counters
 * together, so no check keeps total equal to the sum of the other three.
 */
package org.pjsip.pjsua2;

public class SipRequestStat {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected SipRequestStat(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SipRequestStat obj) {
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
        pjsua2JNI.delete_SipRequestStat(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setTotal(long value) {
    pjsua2JNI.SipRequestStat_total_set(swigCPtr, this, value);
  }

  public long getTotal() {
    return pjsua2JNI.SipRequestStat_total_get(swigCPtr, this);
  }

  public void setHas2xxResponse(long value) {
    pjsua2JNI.SipRequestStat_has2xxResponse_set(swigCPtr, this, value);
  }

  public long getHas2xxResponse() {
    return pjsua2JNI.SipRequestStat_has2xxResponse_get(swigCPtr, this);
  }

  public void setHasOtherResponse(long value) {
    pjsua2JNI.SipRequestStat_hasOtherResponse_set(swigCPtr, this, value);
  }

  public long getHasOtherResponse() {
    return pjsua2JNI.SipRequestStat_hasOtherResponse_get(swigCPtr, this);
  }

  public void setNoResponse(long value) {
    pjsua2JNI.SipRequestStat_noResponse_set(swigCPtr, this, value);
  }

  public long getNoResponse() {
    return pjsua2JNI.SipRequestStat_noResponse_get(swigCPtr, this);
  }

  /**
   * Allocates a fresh record owned by this object.
   */
  public SipRequestStat() {
    this(pjsua2JNI.new_SipRequestStat(), true);
  }

}
