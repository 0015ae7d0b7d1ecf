/*
 * Walks the keys of a StringMap through a native iterator, adapting it to java.util.Iterator. next
 * checks hasNext before calling the private nextImpl, and remove is not supported.
 */
package org.pjsip.pjsua2;

public class StringMapKeyIterator implements java.util.Iterator<String> {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected StringMapKeyIterator(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringMapKeyIterator obj) {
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
        pjsua2JNI.delete_StringMapKeyIterator(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void remove() throws java.lang.UnsupportedOperationException {
    throw new java.lang.UnsupportedOperationException();
  }

  public String next() throws java.util.NoSuchElementException {
    // Guards nextImpl so reading past the last key throws NoSuchElementException, as the Iterator
    // contract requires.
    if (!hasNext()) {
      throw new java.util.NoSuchElementException();
    }
    return nextImpl();
  }

  public StringMapKeyIterator(StringMap m) {
    // Passing the map object as well keeps it reachable during the native call.
    this(pjsua2JNI.new_StringMapKeyIterator(StringMap.getCPtr(m), m), true);
  }

  public boolean hasNext() {
    return pjsua2JNI.StringMapKeyIterator_hasNext(swigCPtr, this);
  }

  private String nextImpl() {
    return pjsua2JNI.StringMapKeyIterator_nextImpl(swigCPtr, this);
  }

}
