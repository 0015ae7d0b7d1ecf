/*
 * Wraps a native struct with one long field, syncFields, accessed through pjsua2JNI by the stored
 * pointer.
 */
package org.pjsip.pjsua2;

public class OnSyncGroupProfileParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected OnSyncGroupProfileParam(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(OnSyncGroupProfileParam obj)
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
        pjsua2JNI.delete_OnSyncGroupProfileParam(swigCPtr);
      }
      swigCPtr = 0L;
    }
  }
  
  /**
   * The value is passed through unchanged; this class gives its bits no meaning.
   */
  public void setSyncFields(long value)
  {
    pjsua2JNI.OnSyncGroupProfileParam_syncFields_set(this.swigCPtr, this, value);
  }
  
  public long getSyncFields()
  {
    return pjsua2JNI.OnSyncGroupProfileParam_syncFields_get(this.swigCPtr, this);
  }
  
  public OnSyncGroupProfileParam()
  {
    // Allocates the native struct and takes ownership, so delete or finalize frees it.
    this(pjsua2JNI.new_OnSyncGroupProfileParam(), true);
  }
}
