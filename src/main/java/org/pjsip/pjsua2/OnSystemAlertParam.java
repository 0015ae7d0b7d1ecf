/*
 * Carries a sender, a message body and a map of extra headers in a native struct reached through
 * pjsua2JNI. The string fields are read and written by value through the stored pointer, while the
 * header map is exchanged as a StringMap wrapper around a native pointer.
 */
package org.pjsip.pjsua2;

public class OnSystemAlertParam
{
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected OnSystemAlertParam(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(OnSystemAlertParam obj)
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
        pjsua2JNI.delete_OnSystemAlertParam(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }
  
  public void setFrom(String value)
  {
    pjsua2JNI.OnSystemAlertParam_from_set(this.swigCPtr, this, value);
  }
  
  public String getFrom()
  {
    return pjsua2JNI.OnSystemAlertParam_from_get(this.swigCPtr, this);
  }
  
  public void setMsgBody(String value)
  {
    pjsua2JNI.OnSystemAlertParam_msgBody_set(this.swigCPtr, this, value);
  }
  
  public String getMsgBody()
  {
    return pjsua2JNI.OnSystemAlertParam_msgBody_get(this.swigCPtr, this);
  }
  
  public void setXHeaders(StringMap value)
  {
    // Both the map's native address and the map object itself are handed to the native setter.
    pjsua2JNI.OnSystemAlertParam_xHeaders_set(this.swigCPtr, this, StringMap.getCPtr(value), value);
  }
  
  public StringMap getXHeaders()
  {
    long cPtr = pjsua2JNI.OnSystemAlertParam_xHeaders_get(this.swigCPtr, this);
    // Returns null for a zero pointer, otherwise a StringMap that does not own the native map, so
    // deleting it leaves this struct's headers intact.
    return cPtr == 0L ? null : new StringMap(cPtr, false);
  }
  
  public OnSystemAlertParam()
  {
    this(pjsua2JNI.new_OnSystemAlertParam(), true);
  }
}
