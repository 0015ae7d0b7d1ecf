/*
 * Describes a received offline voice message as a native struct accessed through pjsua2JNI, with
 * sender and location strings, timing, numeric identifiers and a role code. Each accessor passes
 * the stored pointer to read or write one field, so the values live only on the native side. The
 * public constructor creates and owns the struct; delete releases it once, and finalize calls
 * delete.
 */
package org.pjsip.pjsua2;

public class OnReceiveOfflineVoiceParam {
  private transient long swigCPtr;
  /**
   * True only when this wrapper must free the struct; the protected constructor lets callers wrap
   * a pointer with false so it is never freed here.
   */
  protected transient boolean swigCMemOwn;
  
  protected OnReceiveOfflineVoiceParam(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(OnReceiveOfflineVoiceParam obj)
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
        pjsua2JNI.delete_OnReceiveOfflineVoiceParam(swigCPtr);
      }
      // The pointer is zeroed even when the struct was not owned, so every later delete does
      // nothing.
      swigCPtr = 0L;
    }
  }
  
  public void setFrom(String value)
  {
    pjsua2JNI.OnReceiveOfflineVoiceParam_from_set(this.swigCPtr, this, value);
  }
  
  public String getFrom()
  {
    return pjsua2JNI.OnReceiveOfflineVoiceParam_from_get(this.swigCPtr, this);
  }
  
  public void setOwner(String value)
  {
    pjsua2JNI.OnReceiveOfflineVoiceParam_owner_set(this.swigCPtr, this, value);
  }
  
  public String getOwner()
  {
    return pjsua2JNI.OnReceiveOfflineVoiceParam_owner_get(this.swigCPtr, this);
  }
  
  public void setPullUrl(String value)
  {
    pjsua2JNI.OnReceiveOfflineVoiceParam_pullUrl_set(this.swigCPtr, this, value);
  }
  
  public String getPullUrl()
  {
    return pjsua2JNI.OnReceiveOfflineVoiceParam_pullUrl_get(this.swigCPtr, this);
  }
  
  public void setDuration(int value)
  {
    pjsua2JNI.OnReceiveOfflineVoiceParam_duration_set(this.swigCPtr, this, value);
  }
  
  public int getDuration()
  {
    return pjsua2JNI.OnReceiveOfflineVoiceParam_duration_get(this.swigCPtr, this);
  }
  
  public void setTimestamp(String value)
  {
    pjsua2JNI.OnReceiveOfflineVoiceParam_timestamp_set(this.swigCPtr, this, value);
  }
  
  /**
   * The timestamp is exchanged as a String, while the duration is an int.
   */
  public String getTimestamp()
  {
    return pjsua2JNI.OnReceiveOfflineVoiceParam_timestamp_get(this.swigCPtr, this);
  }
  
  /**
   * Room and sentence ids are passed as Java long values.
   */
  public void setRoomId(long value)
  {
    pjsua2JNI.OnReceiveOfflineVoiceParam_roomId_set(this.swigCPtr, this, value);
  }
  
  public long getRoomId()
  {
    return pjsua2JNI.OnReceiveOfflineVoiceParam_roomId_get(this.swigCPtr, this);
  }
  
  public void setSentenceId(long value)
  {
    pjsua2JNI.OnReceiveOfflineVoiceParam_sentenceId_set(this.swigCPtr, this, value);
  }
  
  public long getSentenceId()
  {
    return pjsua2JNI.OnReceiveOfflineVoiceParam_sentenceId_get(this.swigCPtr, this);
  }
  
  public void setSenderRole(int value)
  {
    pjsua2JNI.OnReceiveOfflineVoiceParam_senderRole_set(this.swigCPtr, this, value);
  }
  
  public int getSenderRole()
  {
    return pjsua2JNI.OnReceiveOfflineVoiceParam_senderRole_get(this.swigCPtr, this);
  }
  
  public OnReceiveOfflineVoiceParam()
  {
    this(pjsua2JNI.new_OnReceiveOfflineVoiceParam(), true);
  }
}
