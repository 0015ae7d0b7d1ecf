/*
 * Holds a room id, a sentence id and a needUpload flag in a native struct, read and written
 * through pjsua2JNI with the stored pointer. Ownership decides cleanup: only a wrapper built with
 * ownership true frees the struct in delete. finalize calls delete, so an owned struct is released
 * when the wrapper is collected.
 */
package org.pjsip.pjsua2;

public class OnSendRecordAudioParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected OnSendRecordAudioParam(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(OnSendRecordAudioParam obj)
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
        // Ownership is dropped before the free, so a later call from finalize finds nothing to
        // release.
        pjsua2JNI.delete_OnSendRecordAudioParam(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }
  
  /**
   * The id is passed to the native field as a Java long.
   */
  public void setRoomId(long value)
  {
    pjsua2JNI.OnSendRecordAudioParam_roomId_set(this.swigCPtr, this, value);
  }
  
  public long getRoomId()
  {
    return pjsua2JNI.OnSendRecordAudioParam_roomId_get(this.swigCPtr, this);
  }
  
  public void setSentenceId(long value)
  {
    pjsua2JNI.OnSendRecordAudioParam_sentenceId_set(this.swigCPtr, this, value);
  }
  
  public long getSentenceId()
  {
    return pjsua2JNI.OnSendRecordAudioParam_sentenceId_get(this.swigCPtr, this);
  }
  
  public void setNeedUpload(boolean value)
  {
    pjsua2JNI.OnSendRecordAudioParam_needUpload_set(this.swigCPtr, this, value);
  }
  
  public boolean getNeedUpload()
  {
    return pjsua2JNI.OnSendRecordAudioParam_needUpload_get(this.swigCPtr, this);
  }
  
  public OnSendRecordAudioParam()
  {
    this(pjsua2JNI.new_OnSendRecordAudioParam(), true);
  }
}
