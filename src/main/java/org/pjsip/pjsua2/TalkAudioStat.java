/*
 * Keeps six audio counters in a native record: successful and failed starts of sending and
 * receiving, plus sent and received packet counts. Each value is a Java long moved through
 * pjsua2JNI on every get and set, so nothing is cached and two wrappers over one address see the
 * same numbers.
 */
package org.pjsip.pjsua2;

public class TalkAudioStat {
  /**
   * Zero after delete or when wrapping nothing; accessors pass it unchanged to native code.
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected TalkAudioStat(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(TalkAudioStat obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so a delete from application code and one from finalize cannot both free the
   * record.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_TalkAudioStat(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setStartSendSucc(long value) {
    pjsua2JNI.TalkAudioStat_startSendSucc_set(swigCPtr, this, value);
  }

  public long getStartSendSucc() {
    return pjsua2JNI.TalkAudioStat_startSendSucc_get(swigCPtr, this);
  }

  public void setStartRecvSucc(long value) {
    pjsua2JNI.TalkAudioStat_startRecvSucc_set(swigCPtr, this, value);
  }

  public long getStartRecvSucc() {
    return pjsua2JNI.TalkAudioStat_startRecvSucc_get(swigCPtr, this);
  }

  public void setStartSendFail(long value) {
    pjsua2JNI.TalkAudioStat_startSendFail_set(swigCPtr, this, value);
  }

  public long getStartSendFail() {
    return pjsua2JNI.TalkAudioStat_startSendFail_get(swigCPtr, this);
  }

  public void setStartRecvFail(long value) {
    pjsua2JNI.TalkAudioStat_startRecvFail_set(swigCPtr, this, value);
  }

  public long getStartRecvFail() {
    return pjsua2JNI.TalkAudioStat_startRecvFail_get(swigCPtr, this);
  }

  public void setSendPkt(long value) {
    pjsua2JNI.TalkAudioStat_sendPkt_set(swigCPtr, this, value);
  }

  public long getSendPkt() {
    return pjsua2JNI.TalkAudioStat_sendPkt_get(swigCPtr, this);
  }

  public void setRecvPkt(long value) {
    pjsua2JNI.TalkAudioStat_recvPkt_set(swigCPtr, this, value);
  }

  public long getRecvPkt() {
    return pjsua2JNI.TalkAudioStat_recvPkt_get(swigCPtr, this);
  }

  /**
   * Allocates a new record and marks it owned, so delete frees it.
   */
  public TalkAudioStat() {
    this(pjsua2JNI.new_TalkAudioStat(), true);
  }

}
