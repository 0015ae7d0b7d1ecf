/*
 * Java handle to a native audio-data structure: swigCPtr holds its native address, swigCMemOwn
 * says whether this object frees it, and every accessor forwards that address to pjsua2JNI.
 */
package org.pjsip.pjsua2;

public class AudioRawDataParam {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected AudioRawDataParam(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * A null argument maps to address 0.
     */
    protected static long getCPtr(AudioRawDataParam audioRawDataParam) {
        if (audioRawDataParam == null) {
            return 0;
        }
        return audioRawDataParam.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Frees native memory only when this object owns it; the flag is cleared first and the pointer
     * zeroed, so a later call or finalize() does not free it twice.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0 && this.swigCMemOwn) {
            this.swigCMemOwn = false;
            pjsua2JNI.delete_AudioRawDataParam(this.swigCPtr);
        }
        this.swigCPtr = 0;
    }

    public void setAudioSampleRate(int value) {
        pjsua2JNI.AudioRawDataParam_audioSampleRate_set(this.swigCPtr, this, value);
    }

    public int getAudioSampleRate() {
        return pjsua2JNI.AudioRawDataParam_audioSampleRate_get(this.swigCPtr, this);
    }

    public void setAudioBuf(byte[] value) {
        pjsua2JNI.AudioRawDataParam_audioBuf_set(this.swigCPtr, this, value);
    }

    public byte[] getAudioBuf() {
        return pjsua2JNI.AudioRawDataParam_audioBuf_get(this.swigCPtr, this);
    }

    public void setAudioBufLen(int value) {
        pjsua2JNI.AudioRawDataParam_audioBufLen_set(this.swigCPtr, this, value);
    }

    public int getAudioBufLen() {
        return pjsua2JNI.AudioRawDataParam_audioBufLen_get(this.swigCPtr, this);
    }

    /**
     * Allocates a fresh native structure and takes ownership of it.
     */
    public AudioRawDataParam() {
        this(pjsua2JNI.new_AudioRawDataParam(), true);
    }
}
