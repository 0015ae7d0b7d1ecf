/*
 * Wraps a native struct that pairs an integer call id with a peer id string, accessed through
 * pjsua2JNI by the stored pointer. The public constructor allocates and owns the struct. delete
 * frees it only if owned, then zeroes the pointer so repeated calls do nothing, and finalize calls
 * delete.
 */
package org.pjsip.pjsua2;

public class OnRecoveredCallParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected OnRecoveredCallParam(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(OnRecoveredCallParam obj)
  {
    // Lets other wrappers in the package get the native address, and maps a null wrapper to zero.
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
        pjsua2JNI.delete_OnRecoveredCallParam(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }
  
  public void setCallId(int value)
  {
    pjsua2JNI.OnRecoveredCallParam_callId_set(this.swigCPtr, this, value);
  }
  
  public int getCallId()
  {
    return pjsua2JNI.OnRecoveredCallParam_callId_get(this.swigCPtr, this);
  }
  
  public void setPeerId(String value)
  {
    pjsua2JNI.OnRecoveredCallParam_peerId_set(this.swigCPtr, this, value);
  }
  
  public String getPeerId()
  {
    return pjsua2JNI.OnRecoveredCallParam_peerId_get(this.swigCPtr, this);
  }
  
  public OnRecoveredCallParam()
  {
    this(pjsua2JNI.new_OnRecoveredCallParam(), true);
  }
}
