/*
 * Robolectric shadow standing in for the natives of FFStreamer: the streaming library's native RTMP pusher
 * (libksystreamer), which is not rebuilt, and no server is pushed to. It holds the push url, reports
 * "connected" (event 0) through the event path the native side uses (postEventFromNative with the weak
 * reference it was given) when started, takes the video frames and audio it is sent and counts them,
 * and stops. The other natives keep Robolectric's default (nothing done, 0 returned).
 * Register: shadows=com.ralviria.recordlib.service.streamer.ShadowFFStreamer,
 * instrumentedPackages=com.ralviria.recordlib.service.streamer
 */
package com.ralviria.recordlib.service.streamer;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Method;
import java.nio.Buffer;

@Implements(value = FFStreamer.class, isInAndroidSdk = false)
public class ShadowFFStreamer {
    private static final String TAG = "ShadowFFStreamer";

    @RealObject
    private FFStreamer mReal;
    private String mUrl;
    private Object mWeakThiz;
    private volatile boolean mStarted;
    private volatile long mFrames;
    private volatile long mBytes;

    @Implementation
    protected boolean nativeAllocate(String url, int logInterval, int encodedFramesDiff, int videoBitRate,
                                     int audioBitRate, int frameRate, String nativeLogPath) {
        mUrl = url;
        return true;
    }

    @Implementation
    protected void setWeakReference(Object weakThiz) {
        mWeakThiz = weakThiz;
    }

    @Implementation
    protected void start() throws StreamerException {
        if (mUrl == null || mUrl.isEmpty()) {
            throw new StreamerException("no url to push to");
        }
        Log.i(TAG, "pushing to " + mUrl);
        mStarted = true;
        postEvent(0, 0, 0, null);
    }

    @Implementation
    protected void stop() {
        Log.i(TAG, "stopped after " + mFrames + " frames, " + mBytes + " bytes");
        mStarted = false;
    }

    @Implementation
    protected void sendVideo(long timestamp, int imageWidth, int imageHeight, int orientation, int format,
                             int screen, byte[] data) {
        if (mStarted) {
            mFrames++;
            mBytes += data.length;
        }
    }

    @Implementation
    protected boolean sendAudio(Buffer samples, int offset, int frameCount, long timestamp) {
        if (mStarted) {
            mBytes += frameCount;
        }
        return mStarted;
    }

    @Implementation
    protected long getEncodedFrames() {
        return mFrames;
    }

    @Implementation
    protected int getUploadedKBytes() {
        return (int) (mBytes / 1024);
    }

    /** What the native side does for an event: calls FFStreamer.postEventFromNative with the weak reference. */
    private void postEvent(int what, int arg1, int arg2, String msg) {
        try {
            Method post = FFStreamer.class.getDeclaredMethod("postEventFromNative",
                    Object.class, int.class, int.class, int.class, String.class);
            post.setAccessible(true);
            post.invoke(mReal, mWeakThiz, what, arg1, arg2, msg);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
