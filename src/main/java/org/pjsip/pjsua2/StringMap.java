/*
 * Presents a native string-to-string map to Java with size, lookup, insert, removal and
 * key-presence calls, and as an Iterable over its keys. Every operation forwards the map's address
 * to pjsua2JNI; iterator creates a StringMapKeyIterator that owns its own native iterator, so
 * for-each loops over the keys work.
 */
package org.pjsip.pjsua2;

public class StringMap implements java.lang.Iterable<String> {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected StringMap(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringMap obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_StringMap(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public StringMap() {
    this(pjsua2JNI.new_StringMap__SWIG_0(), true);
  }

  public StringMap(StringMap other) {
    // The new wrapper owns whatever map native code returns for other, regardless of whether other
    // owns its own.
    this(pjsua2JNI.new_StringMap__SWIG_1(StringMap.getCPtr(other), other), true);
  }

  public long size() {
    return pjsua2JNI.StringMap_size(swigCPtr, this);
  }

  public boolean empty() {
    return pjsua2JNI.StringMap_empty(swigCPtr, this);
  }

  public void clear() {
    pjsua2JNI.StringMap_clear(swigCPtr, this);
  }

  public String get(String key) {
    return pjsua2JNI.StringMap_get(swigCPtr, this, key);
  }

  public void set(String key, String x) {
    pjsua2JNI.StringMap_set(swigCPtr, this, key, x);
  }

  public void del(String key) {
    pjsua2JNI.StringMap_del(swigCPtr, this, key);
  }

  public boolean has_key(String key) {
    return pjsua2JNI.StringMap_has_key(swigCPtr, this, key);
  }

  public StringMapKeyIterator iterator() {
    long cPtr = pjsua2JNI.StringMap_iterator(swigCPtr, this);
    // Created with ownership true, so each iterator frees its own native iterator on delete or
    // finalize; 0 becomes null.
    return (cPtr == 0) ? null : new StringMapKeyIterator(cPtr, true);
  }

}
