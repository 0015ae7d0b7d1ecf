/*
 * Carries one recorded audio clip and its attributes in a native struct accessed through
 * pjsua2JNI: a raw byte buffer, timing values, room and sentence ids, and the flags played, isMine
 * and qualityPassed. Each getter or setter passes the stored pointer for one field and keeps no
 * Java copy. The public constructor owns the struct, delete frees it at most once, and finalize
 * calls delete.
 */
package org.pjsip.pjsua2;

public class OnRecordAudioParam {
  private transient long swigCPtr;
  /**
   * True only when this wrapper must free the struct in delete; a pointer wrapped through the
   * protected constructor with false is left alone.
   */
  protected transient boolean swigCMemOwn;
  
  protected OnRecordAudioParam(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(OnRecordAudioParam obj)
  {
    return obj == null ? 0L : obj.swigCPtr;
  }
  
  protected void finalize()
  {
    delete();
  }
  
  public synchronized void delete()
  {
    // After delete the pointer is zero, and accessors still pass that zero to pjsua2JNI.
    if (swigCPtr != 0L)
    {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        pjsua2JNI.delete_OnRecordAudioParam(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }
  
  public void setPlayed(boolean value)
  {
    pjsua2JNI.OnRecordAudioParam_played_set(this.swigCPtr, this, value);
  }
  
  public boolean getPlayed(){
    return pjsua2JNI.OnRecordAudioParam_played_get(this.swigCPtr, this);
  }
  
  public void setIsMine(boolean isMine){
    pjsua2JNI.OnRecordAudioParam_isMine_set(this.swigCPtr, this, isMine);
  }
  
  public boolean getIsMine(){
    return pjsua2JNI.OnRecordAudioParam_isMine_get(this.swigCPtr, this);
  }
  
  public void setStartTime(int startTime){
    pjsua2JNI.OnRecordAudioParam_startTime_set(this.swigCPtr, this, startTime);
  }
  
  public int getStartTime(){
    return pjsua2JNI.OnRecordAudioParam_startTime_get(this.swigCPtr, this);
  }
  
  
  public void setDuration(int duration){
    pjsua2JNI.OnRecordAudioParam_duration_set(this.swigCPtr, this, duration);
  }
  
  public int getDuration(){
    return pjsua2JNI.OnRecordAudioParam_duration_get(this.swigCPtr, this);
  }
  
  public void setRoomId(long roomId){
    pjsua2JNI.OnRecordAudioParam_roomId_set(this.swigCPtr, this, roomId);
  }
  
  public long getRoomId(){
    return pjsua2JNI.OnRecordAudioParam_roomId_get(this.swigCPtr, this);
  }
  
  public void setSentenceId(long sentenceId){
    pjsua2JNI.OnRecordAudioParam_sentenceId_set(this.swigCPtr, this, sentenceId);
  }
  
  public  long getSentenceId(){
    return pjsua2JNI.OnRecordAudioParam_sentenceId_get(this.swigCPtr, this);
  }
  
  
  public void setAudioBuf(byte[] audioBuf){
    pjsua2JNI.OnRecordAudioParam_audioBuf_set(this.swigCPtr, this, audioBuf);
  }
  
  public byte[] getAudioBuf(){
    return pjsua2JNI.OnRecordAudioParam_audioBuf_get(this.swigCPtr, this);
  }

  public void setQualityPassed(boolean qualityPassed){
    pjsua2JNI.OnRecordAudioParam_qualityPassed_set(this.swigCPtr, this, qualityPassed);
  }

  public boolean getQualityPassed(){
    return pjsua2JNI.OnRecordAudioParam_qualityPassed_get(this.swigCPtr, this);
  }
  
  /**
   * Allocates a fresh native struct and passes true, so this wrapper owns it and frees it in
   * delete or finalize.
   */
  public OnRecordAudioParam()
  {
    this(pjsua2JNI.new_OnRecordAudioParam(), true);
  }
}
