/*
 * Carries the result of a response in a native struct reached through pjsua2JNI: a target URI, a
 * status code, reason text, received data and an opaque user pointer. Accessors read or write the
 * struct through the stored pointer. Object-valued fields come back as wrappers that do not own
 * the memory they point at, so deleting those wrappers never frees parts of this struct. delete
 * does its work at most once and also runs from finalize.
 */
package org.pjsip.pjsua2;

public class OnOptionsResponseParam
{
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected OnOptionsResponseParam(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(OnOptionsResponseParam obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  protected void finalize()
  {
    delete();
  }
  
  public synchronized void delete()
  {
    if (swigCPtr != 0L)
    {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        pjsua2JNI.delete_OnOptionsResponseParam(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }
  
  public void setUserData(SWIGTYPE_p_void value)
  {
    pjsua2JNI.OnOptionsResponseParam_userData_set(this.swigCPtr, this, SWIGTYPE_p_void.getCPtr(value));
  }
  
  public SWIGTYPE_p_void getUserData()
  {
    long cPtr = pjsua2JNI.OnOptionsResponseParam_userData_get(this.swigCPtr, this);
    return cPtr == 0L ? null : new SWIGTYPE_p_void(cPtr, false);
  }
  
  public void setToUri(String value)
  {
    pjsua2JNI.OnOptionsResponseParam_toUri_set(this.swigCPtr, this, value);
  }
  
  public String getToUri()
  {
    return pjsua2JNI.OnOptionsResponseParam_toUri_get(this.swigCPtr, this);
  }
  
  public void setCode(pjsip_status_code value)
  {
    // The enum crosses to native code as its integer swigValue, so a null value throws
    // NullPointerException here, before any native call.
    pjsua2JNI.OnOptionsResponseParam_code_set(this.swigCPtr, this, value.swigValue());
  }
  
  public pjsip_status_code getCode()
  {
    return pjsip_status_code.swigToEnum(pjsua2JNI.OnOptionsResponseParam_code_get(this.swigCPtr, this));
  }
  
  public void setReason(String value)
  {
    pjsua2JNI.OnOptionsResponseParam_reason_set(this.swigCPtr, this, value);
  }
  
  public String getReason()
  {
    return pjsua2JNI.OnOptionsResponseParam_reason_get(this.swigCPtr, this);
  }
  
  public void setRdata(SipRxData value)
  {
    pjsua2JNI.OnOptionsResponseParam_rdata_set(this.swigCPtr, this, SipRxData.getCPtr(value), value);
  }
  
  public SipRxData getRdata()
  {
    long cPtr = pjsua2JNI.OnOptionsResponseParam_rdata_get(this.swigCPtr, this);
    // A zero pointer becomes null; otherwise the wrapper is built with ownership false, so its
    // delete leaves the native data alone.
    return cPtr == 0L ? null : new SipRxData(cPtr, false);
  }
  
  public OnOptionsResponseParam()
  {
    this(pjsua2JNI.new_OnOptionsResponseParam(), true);
  }
}
