/*
 * Java face of a native stream publisher: the static block loads the native libraries, the
 * constructor allocates native state from the URL and rate settings, and nearly every method is a
 * native setter, getter or send call on that state. Callers configure through the setters, run
 * start and stop, push audio through sendAudio and images through sendImgNoException, and call
 * release to free the native side. Status events return through postEventFromNative, which native
 * code invokes with the object passed to setWeakReference.
 */
package com.ralviria.recordlib.service.streamer;

import android.util.Log;

import com.ralviria.recordlib.service.core.Streamer;
import com.ralviria.recordlib.service.stats.StatsCollector;

import java.lang.ref.WeakReference;
import java.nio.Buffer;

/**
 * RTMP stream ,publish to RTMP server
 */
public class FFStreamer {
    static {
        // Runs once when the class is first used, before any native method can be called; load
        // failures are only logged inside loadLibrary, so a missing library shows up later as
        // UnsatisfiedLinkError on the first native call.
        VideoFrame.loadLibrary();
    }

    public FFStreamer(String url, int logInterval, int encodedFramesDiff, int videoBitRate, int audioBitRate, int frameRate, String nativeLogPath) {
        // Native state is created here and freed by release, so each instance is paired with one
        // release call when streaming is done.
        nativeAllocate(url, logInterval, encodedFramesDiff, videoBitRate, audioBitRate, frameRate, nativeLogPath);
    }

    public void release() {
        nativeDeallocate();
    }

    public native void start() throws StreamerException;

    public native void stop() throws StreamerException;

    public native void setInitVideoBitrate(int videoBitrate);

    public native void setMaxVideoBitrate(int videoBitrate);

    public native void setMinVideoBitrate(int videoBitrate);

    public native void setAutoAdjustBitrate(boolean enable);

    public native void setVideoCodec(int codecID);

    public native void setIFrameInterval(int interval);

    public native void setVideoQuality(double quality);

    public native void setImageWidth(int width);

    public native void setImageHeight(int height);

    public native void setFrameRate(double framerate);

    public native void setAudioCodec(int codecID);

    public native void setSampleFormat(int sampleFormat);

    public native void setSampleRate(int sampleRate, int channels);

    public native void setAudioChannels(int channels);

    public native void setAudioBitrate(int audioBitrate);

    public native void setOrientation(int orientation);

    public native void setLogInterval(int interval);

    public native double getFrameRate();

    public native int getActualWidth();

    public native int getActualHeight();

    public native int getVideoCodec();

    public native int getAudioCodec();

    public native int getSampleFormat();

    public native int getSampleRate();

    public native int getAudioChannels();

    public native int getInitVideoBitrate();

    public native int getAudioBitrate();

    public native int getFrameNumber();

    public native void setFrameNumber(int frameNumber);

    public native void setFrontCameraMirror(boolean isFrontCameraMirror);

    public native void setIsFrontCamera(boolean isFrontCamera);

    public native void setTimestamp(long timestamp);

    public native boolean sendAudio(Buffer samples, int offset, int frameCount, long timestamp) throws StreamerException;

    /**
     * Private, so Java callers reach it only through sendImgNoException, which fills every
     * argument from a VideoFrame.
     */
    private native void sendVideo(long timestamp, int imageWidth, int imageHeight, int orientation, int format, int screen, byte[] data) throws StreamerException;

    public void sendImgNoException(VideoFrame videoFrame) {
        try {
            // The mapping is not one-to-one by name: imgDegree goes in as orientation, mType as
            // format and mOrientation as screen. Since copyImage sets imgDegree and mOrientation
            // from the same degree, both arguments carry that value. Only StreamerException is
            // caught and printed, so a failed frame is dropped without the caller being told.
            sendVideo(videoFrame.timestamp, videoFrame.imgWidth, videoFrame.imgHeight, videoFrame.imgDegree, videoFrame.mType, videoFrame.mOrientation, videoFrame.mData);
        } catch (StreamerException e) {
            e.printStackTrace();
        }
    }

    public native long getEncodedFrames();

    public native int getDroppedFrameCount();

    public native int getImageWidth();

    public native int getImageHeight();

    public native double getVideoQuality();

    public native float getCurrentBitrate();

    public native int getUploadedKBytes();

    public native int getDnsParseTime();

    public native int getConnectTime();

    public native String getRtmpHostIP();

    public native void setMuteAudio(boolean isMute);

    public native void setIsBeauty(boolean isBeauty);

    public native void setIsSlightBeauty(boolean isSlightBeauty);

    public native void setWmiLogo(int[] imgARGB, int w, int h, int stride, int mLogoAlpha, int type);

    public native void setWmiTime(int[] imgARGB, int w, int h, int stride, int mLogoAlpha, int type);

    public void setStatusListener(OnStatusListener mStatusListener) {
        this.mStatusListener = mStatusListener;
    }


    private OnStatusListener mStatusListener;

    public native void setNativeLog(boolean setOn);

    private native boolean nativeAllocate(String url, int logInterval, int encodedFramesDiff, int videoBitRate, int audioBitRate, int frameRate, String nativeLogPath);

    private native boolean nativeDeallocate();

    /**
     * The argument must be a WeakReference to a Streamer, because postEventFromNative casts it to
     * both types.
     */
    public native void setWeakReference(Object mWeakThiz);

    // Called from native code with the weak reference registered via setWeakReference.
    private void postEventFromNative(Object weakThiz, int what, int arg1, int arg2, String msg) {
        // If the registered object has been collected, the event is logged and dropped. Otherwise
        // it goes to StatsCollector and to that streamer's status listener.
        if (((WeakReference) weakThiz).get() == null) {
            Log.e("QYRecordClient", "Weak Ref is null.");
        } else {
            // Statistics are recorded before the listener runs, so the collector sees each
            // delivered event even if the listener throws.
            StatsCollector.getInstance().record(what, arg1, arg2, msg);
            OnStatusListener listener = ((Streamer) ((WeakReference) weakThiz).get()).getOnStatusListener();
            if (listener != null) {
                // Runs synchronously on the thread that called postEventFromNative, so slow
                // listener work delays that caller.
                listener.onStatus(what, arg1, arg2, msg);
            }
        }
    }
}
