/*
 * Holds a status report for an offline voice operation in a native struct and exposes it to Java
 * through pjsua2JNI calls. Each instance carries a native pointer and an ownership flag, and each
 * getter or setter passes that pointer to read or write one field, so no field values are kept on
 * the Java side. The public constructor allocates the struct and owns it, while delete and
 * finalize release it.
 */
package org.pjsip.pjsua2;

public class OnOfflineVoiceStatusParam {
  /**
   * Status codes are read from the native side once, when the class loads, so compare getStatus
   * results with these constants rather than with literal numbers.
   */
  public final static int STATUS_STARTED = pjsua2JNI.OnOfflineVoiceStatusParam_STATUS_STARTED_get();
  public final static int STATUS_FAILED = pjsua2JNI.OnOfflineVoiceStatusParam_STATUS_FAILED_get();
  public final static int STATUS_FINISHED = pjsua2JNI.OnOfflineVoiceStatusParam_STATUS_FINISHED_get();
  public final static int STATUS_TIMEOUT = pjsua2JNI.OnOfflineVoiceStatusParam_STATUS_TIMEOUT_get();
  /**
   * Address of the native struct; it is zero after delete, and getCPtr also yields zero for a null
   * wrapper.
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected OnOfflineVoiceStatusParam(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(OnOfflineVoiceStatusParam obj)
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
        // Ownership is cleared before the native free, so a second delete, for example from
        // finalize after an explicit call, cannot free the same struct twice.
        swigCMemOwn = false;
        pjsua2JNI.delete_OnOfflineVoiceStatusParam(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }
  
  public void setStatus(int value)
  {
    pjsua2JNI.OnOfflineVoiceStatusParam_status_set(this.swigCPtr, this, value);
  }
  
  public int getStatus()
  {
    return pjsua2JNI.OnOfflineVoiceStatusParam_status_get(this.swigCPtr, this);
  }
  
  public void setAudioBuf(byte[] value)
  {
    pjsua2JNI.OnOfflineVoiceStatusParam_audioBuf_set(this.swigCPtr, this, value);
  }
  
  public byte[] getAudioBuf()
  {
    return pjsua2JNI.OnOfflineVoiceStatusParam_audioBuf_get(this.swigCPtr, this);
  }
  
  public void setStartTime(int value)
  {
    pjsua2JNI.OnOfflineVoiceStatusParam_startTime_set(this.swigCPtr, this, value);
  }
  
  public int getStartTime()
  {
    return pjsua2JNI.OnOfflineVoiceStatusParam_startTime_get(this.swigCPtr, this);
  }
  
  public void setDuration(int value)
  {
    pjsua2JNI.OnOfflineVoiceStatusParam_duration_set(this.swigCPtr, this, value);
  }
  
  public int getDuration()
  {
    return pjsua2JNI.OnOfflineVoiceStatusParam_duration_get(this.swigCPtr, this);
  }
  
  public void setUserData(String value)
  {
    pjsua2JNI.OnOfflineVoiceStatusParam_userData_set(this.swigCPtr, this, value);
  }
  
  public String getUserData()
  {
    return pjsua2JNI.OnOfflineVoiceStatusParam_userData_get(this.swigCPtr, this);
  }
  
  public OnOfflineVoiceStatusParam()
  {
    this(pjsua2JNI.new_OnOfflineVoiceStatusParam(), true);
  }
}
