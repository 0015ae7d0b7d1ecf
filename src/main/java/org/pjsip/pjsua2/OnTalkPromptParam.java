/*
 * Wraps a native struct that holds one message body string, read and written through pjsua2JNI
 * with the stored pointer.
 */
package org.pjsip.pjsua2;

public class OnTalkPromptParam
{
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected OnTalkPromptParam(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(OnTalkPromptParam obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  protected void finalize()
  {
    delete();
  }
  
  /**
   * Synchronized so that concurrent calls, such as an explicit delete racing finalize, see a
   * consistent pointer and ownership flag and free the struct at most once.
   */
  public synchronized void delete()
  {
    if (swigCPtr != 0L)
    {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        pjsua2JNI.delete_OnTalkPromptParam(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }
  
  public void setMsgBody(String value)
  {
    pjsua2JNI.OnTalkPromptParam_msgBody_set(this.swigCPtr, this, value);
  }
  
  public String getMsgBody()
  {
    return pjsua2JNI.OnTalkPromptParam_msgBody_get(this.swigCPtr, this);
  }
  
  public OnTalkPromptParam()
  {
    this(pjsua2JNI.new_OnTalkPromptParam(), true);
  }
}
