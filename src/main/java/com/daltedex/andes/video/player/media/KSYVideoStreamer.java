/*
 * Wraps a KSYStreamer to capture the camera into a preview view and push it to a stream URL, with
 * reconnect and stall detection. startPreview builds the streamer and places its preview inside a
 * wrapper layout. start then begins streaming at once or, if the library has not yet reported init
 * done, marks the start pending for the status listener to finish. The log listener samples the
 * uploaded-kilobytes counter at least five seconds apart, and each sample above the rate threshold
 * pushes back a one-shot watchdog that reports CONNECT_FAILED after 20 seconds without one. stop
 * destroys the streamer, so the next startPreview rebuilds it.
 */
package com.daltedex.andes.video.player.media;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.video.player.VideoPlayerErrorCode;
import com.daltedex.andes.video.player.VideoPlayerListener;
import com.daltedex.andes.video.player.VideoPlayerState;
import com.daltedex.andes.voip.engine.AudioRawDataListener;
import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.stats.OnLogEventListener;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.streamer.RecorderConstants;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.view.CameraGLSurfaceView;

class KSYVideoStreamer {

    private static final String TAG = "KSYVideoStreamer";

    /**
     * Used both as the watchdog delay and as the longest gap since the last good upload within
     * which tryToReconnect still retries; in seconds.
     */
    private static final int RECONNECT_TIMEOUT_SECONDS = 20;
    /**
     * Milliseconds between a connection break and the restart in doReconnect.
     */
    private static final int RECONNECT_DELAY_TIME = 2000;
    /**
     * Breaks allowed since the count was last reset before CONNECT_BREAK is reported instead of
     * retrying.
     */
    private static final int RECONNECT_MAX_COUNT = 5;

    private static final int AUDIO_SAMPLE_RATE = 44100;
    /**
     * A sampled rate above this counts as a successful upload and pushes back the watchdog.
     */
    private static final int UPLOAD_SUCCESS_THRESHOLD = 50;         // Kbps
    /**
     * Minimum gap between stat samples; log events arriving sooner are ignored, which also keeps
     * deltaTime in checkStat well above zero.
     */
    private static final int DUMP_STAT_MIN_DURATION_MILLS = 5000;

    KSYVideoStreamer(Context context) {
        mContext = context;
        // The wrapper outlives each streamer: it is created once here, and only its child preview
        // view is replaced in initStreamer and removed in stop.
        mPreviewWrapper = new RelativeLayout(mContext);
    }

    void setAudioRawDataListener(AudioRawDataListener l) {
        mAudioListener = l;
    }

    /**
     * Set only by the KSYVIDEO_INIT_DONE status and cleared when a streamer is built or destroyed;
     * doStartStream does nothing while it is false.
     */
    private boolean mInitDone = false;
    /**
     * Set by start when the URL arrives before init is done; the INIT_DONE status then calls
     * doStartStream, which clears it.
     */
    private boolean mStartStreamPengding = false;
    /**
     * Created on the constructing thread's Looper, so every posted and delayed runnable here runs
     * on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Posted by startPreview after onResume; does nothing if stop ran first, otherwise calls
     * switchCamera and makes the hidden preview visible.
     */
    private Runnable mDoStartPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            if( mStarted && mStreamer != null ) {
                mStreamer.switchCamera();
                mPreviewWrapper.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Watchdog posted by startCheckConnect; it never reposts itself, so it fires only if no good
     * stat sample has pushed it back for 20 seconds.
     */
    private Runnable mConnectCheckerRunnable = new Runnable() {
        @Override
        public void run() {
            if ( mStarted && mStreamer != null ) {
                // The division happens on whole milliseconds, so the float holds truncated
                // seconds: 20999 ms gives 20, which does not exceed the 20-second limit.
                float duration = (System.currentTimeMillis() - mLastUploadSuccessTime) / 1000;
                TLog.i(TAG, "VideoStreamer::connect checker duration=[%5.1fs]", duration);
                if( duration > RECONNECT_TIMEOUT_SECONDS && mListener != null ) {
                    mListener.onErrorReport(VideoPlayerErrorCode.CONNECT_FAILED);
                }
            }
        }
    };
    private Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            doReconnect();
        }
    };

    private VideoPlayerListener mListener;
    private RelativeLayout mPreviewWrapper;
    private AudioRawDataListener mAudioListener;
    private Context mContext;
    private KSYStreamer mStreamer;
    private CameraGLSurfaceView mCameraPreview;
    private boolean mStarted;
    private int mReconnectCount;            // used for reconnect.
    private boolean mReconnecting;
    /**
     * Holds the value of getUploadedKBytes at the last sample, so it counts kilobytes.
     */
    private int mLastUploadBytes;
    /**
     * Wall-clock time of the last sample above the threshold, or of the last stream start or
     * reconnect.
     */
    private long mLastUploadSuccessTime;
    /**
     * Time of the last stat sample; 0 means no baseline yet, so the next checkStat only records
     * one.
     */
    private long mLastTime;

    /**
     * Builds a fresh streamer with its listeners and a new preview view; init counts as done only
     * once the library reports KSYVIDEO_INIT_DONE.
     */
    private void initStreamer() {
        KSYStreamerConfig.Builder builder = new KSYStreamerConfig.Builder();
        builder.setVideoResolution(RecorderConstants.VIDEO_RESOLUTION_360P);
        mStreamer = new KSYStreamer(mContext);
        builder.setManualFocus(true);
        builder.setMinAverageVideoBitrate(500);
        builder.setMaxAverageVideoBitrate(1000);
        builder.setInitAverageVideoBitrate(700);
        TLog.i(TAG, String.format("VideoStreame::initStreamer bitrate min=[%d] max=[%d] init=[%d]",
                builder.getMinAverageVideoBitrate(), builder.getMaxAverageVideoBitrate(),
                builder.getInitAverageVideoBitrate()));
        mStreamer.setConfig(builder.build());
        mStreamer.setInitDoneCallbackEnable(true);
        mStreamer.setOnStatusListener(mOnStatusListener);
        mStreamer.setOnLogListener(mOnLogListener);
        mStreamer.setOnPreviewFrameListener(mOnPreviewFrameLisner);
        mStreamer.enableDebugLog(true);
        mStreamer.setBeautyFilter(RecorderConstants.FILTER_SKINWHITEN);
        mStreamer.setOnAudioRawDataListener(mOnAudioRawDataListener);

        // create camera preview view
        mCameraPreview = new CameraGLSurfaceView(mContext);
        mStreamer.setDisplayPreview(mCameraPreview);
        mInitDone = false;

        mPreviewWrapper.removeAllViews();
        mPreviewWrapper.addView(mCameraPreview, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // Stays hidden until mDoStartPreviewRunnable runs.
        mPreviewWrapper.setVisibility(View.INVISIBLE);
    }

    public void setVideoPlayerListener(VideoPlayerListener listener) {
        mListener = listener;
    }

    void startPreview(FrameLayout previewFrame) {
        // Repeated calls do nothing until stop clears mStarted.
        if( !mStarted ) {
            mStarted = true;

            TLog.i(TAG, "VideoStreamer::startPreview");

            if( mStreamer == null ) {
                initStreamer();
            }

            // add preview to player frame.
            if ( mPreviewWrapper.getParent() != previewFrame ) {
                // A view can have only one parent, so the wrapper is detached from any earlier
                // frame before being added.
                if( mPreviewWrapper.getParent() != null ) {
                    ((ViewGroup)mPreviewWrapper.getParent()).removeView(mPreviewWrapper);
                }
                previewFrame.addView(mPreviewWrapper);
            }
            mStreamer.onResume();

            mHandler.removeCallbacks(mDoStartPreviewRunnable);
            mHandler.post(mDoStartPreviewRunnable);
        }
    }

    void stopPreview() {
        // Only hides the wrapper and makes no streamer call, so an active stream is not stopped.
        if( mPreviewWrapper.getVisibility() == View.VISIBLE ) {
            TLog.i(TAG, "VideoStreamer::stopPreview");
            // turn off streamer preview.
            mPreviewWrapper.setVisibility(View.INVISIBLE);
        }
    }

    void start(String url) {
        // The streamer exists only between startPreview and stop, so a start outside that window
        // is only logged and dropped.
        if( mStreamer == null ) {
            TLog.w(TAG, "VideoStreamer::start failed. start preview first");
        } else {
            TLog.i(TAG, String.format("VideoStreamer::start url=[%s]", url));
            mStreamer.getConfig().setUrl(url);
            TLog.i(TAG, "VideoStreamer::start mInitDone=[%b]", mInitDone);
            if( mInitDone ) {
                doStartStream();
            } else {
                mStartStreamPengding = true;
            }
        }
    }

    /**
     * Resets the reconnect count and upload baseline so that the watchdog and tryToReconnect
     * measure from this start.
     */
    private void doStartStream() {
        if( mStreamer != null && mInitDone ) {
            TLog.i(TAG, "VideoStreamer::startStream");
            mReconnectCount = 0;
            mReconnecting = false;
            mLastUploadSuccessTime = System.currentTimeMillis();
            mLastUploadBytes = 0;
            mLastTime = 0;
            mStreamer.startStream();
            mStartStreamPengding = false;
            startCheckConnect();
        }
    }

    /**
     * Tears down the whole streamer rather than pausing it; the next startPreview calls
     * initStreamer again. Queued checker and reconnect runnables are not removed, but their
     * mStarted and mStreamer checks make them skip the streamer.
     */
    void stop() {
        if( mStarted ) {
            mStarted = false;
            mStartStreamPengding = false;
            mHandler.removeCallbacks(mDoStartPreviewRunnable);
            if( mStreamer != null ) {
                TLog.i(TAG, String.format("VideoStreamer::stop"));
                mStreamer.stopStream();
                mStreamer.onPause();
                mStreamer.onDestroy();
                mStreamer = null;
                mInitDone = false;
                mPreviewWrapper.removeView(mCameraPreview);
                mCameraPreview = null;
                if( mPreviewWrapper.getParent() != null ) {
                    ((ViewGroup)mPreviewWrapper.getParent()).removeView(mPreviewWrapper);
                }
            }
        }
    }

    boolean isRecording() {
        return mStarted;
    }

    void switchCamera() {
        if( mStreamer != null ) {
            mStreamer.switchCamera();
        }
    }

    void setMuted(boolean muted) {
        if( mStreamer != null ) {
            mStreamer.setMuteAudio(muted);
        }
    }

    /**
     * Returns true when a restart is already scheduled or has just been scheduled, so onStatus
     * reports no error. Returns false on a gap of more than 20 seconds since the last good upload,
     * on no network, or on too many breaks. Example: with five retries since the last reset, the
     * next break raises the count to 6, above 5, and returns false.
     */
    private boolean tryToReconnect() {
        if( !mReconnecting ) {
            float duration = (System.currentTimeMillis() - mLastUploadSuccessTime) / 1000;
            TLog.i(TAG, "VideoStreamer::tryToReconnect duration=[%5.1fs]", duration);
            if( duration > RECONNECT_TIMEOUT_SECONDS ) {
                TLog.i(TAG, "VideoStreamer::tryToReconnect timeout");
                return false;
            } else if( !NetworkUtil.isNetworkAvailable() ) {
                TLog.i(TAG, "VideoStreamer::tryToReconnect failed: no network");
                return false;
            }
            mReconnectCount++;
            if( mReconnectCount > RECONNECT_MAX_COUNT ) {
                TLog.i(TAG, "VideoStreamer::tryToReconnect failed: reach max count");
                return false;
            } else {
                // Stops further breaks from scheduling a second restart until doReconnect clears
                // it.
                mReconnecting = true;
                mHandler.postDelayed(mReconnectRunnable, RECONNECT_DELAY_TIME);
                if( mListener != null ) {
                    mListener.onVideoPlayerStateChanged(VideoPlayerState.RECONNECTING);
                }
            }
        }
        return true;
    }

    /**
     * Restarts the stream and resets the upload baseline; mLastTime of 0 makes the next checkStat
     * only take a new baseline.
     */
    private void doReconnect() {
        if ( mStarted && mStreamer != null ) {
            TLog.i(TAG, "VideoStreamer::reconnecting");
            mStreamer.stopStream();
            mStreamer.startStream();
        }
        mReconnecting = false;
        mLastUploadSuccessTime = System.currentTimeMillis();
        mLastUploadBytes = 0;
        mLastTime = 0;
    }

    /**
     * Removing first keeps a single pending watchdog, so each call moves its deadline to 20
     * seconds from now.
     */
    private void startCheckConnect() {
        mHandler.removeCallbacks(mConnectCheckerRunnable);
        mHandler.postDelayed(mConnectCheckerRunnable, RECONNECT_TIMEOUT_SECONDS * 1000);
    }

    private void checkStat() {
        if( mStreamer == null ) {
            TLog.w(TAG, "checkStat: mStreamer is null!!");
            return;
        }

        long curTime = System.currentTimeMillis();
        int curUploadBytes = mStreamer.getUploadedKBytes();

        // The first sample after a start or reconnect only records the baseline.
        if( mLastTime > 0 ) {
            long deltaTime = curTime - mLastTime;
            int deltaUploadBytes = curUploadBytes - mLastUploadBytes;

            // Kilobytes times 8 per millisecond times 1000 gives kilobits per second: 40 KB over
            // 5000 ms gives 64, above the 50 threshold.
            float bitrate = deltaUploadBytes * 8.0f / deltaTime * 1000;

            TLog.d(TAG, String.format("VideoStreamer::dumpStat  bitrate=[%fKb]", bitrate));
            if( bitrate > UPLOAD_SUCCESS_THRESHOLD ) {
                mLastUploadSuccessTime = curTime;
                startCheckConnect();
            }
        }

        mLastUploadBytes = curUploadBytes;
        mLastTime = curTime;
    }

    private OnAudioRawDataListener mOnAudioRawDataListener = new OnAudioRawDataListener() {
        @Override
        public short[] OnAudioRawData(short[] data, int size) {
            // Forwards each captured buffer with the fixed 44100 sample rate and returns it
            // unchanged to the streamer.
            if( mAudioListener != null ) {
                mAudioListener.setAudioRawData(AUDIO_SAMPLE_RATE, data, size);
            }
            return data;
        }
    };

    OnStatusListener mOnStatusListener = new OnStatusListener() {
        @Override
        public void onStatus(int what, int arg1, int arg2, String msg) {
            TLog.d(TAG, String.format("Streamer.onStatus. what=[%d] arg1=[%d] arg2=[%d] msg=[%s]",
                    what, arg1, arg2, msg));
            // Non-negative codes are progress events, and negative codes are errors.
            if( what >= 0 ) {
                switch( what ) {
                    // connect ok
                    case RecorderConstants.KSYVIDEO_OPEN_STREAM_SUCC: {
                        if( mListener != null ) {
                            mReconnectCount = 0;
                            mListener.onVideoPlayerStateChanged(VideoPlayerState.PLAYING);
                        }
                        break;
                    }

                    // stream init done, start pending stream
                    case RecorderConstants.KSYVIDEO_INIT_DONE: {
                        mInitDone = true;
                        TLog.i(TAG, "VideoStreamer::KSYVIDEO_INIT_DONE  mStartStreamPengding=[%b]",
                                mStartStreamPengding);
                        if( mStartStreamPengding ) {
                            // Completes a start that arrived before the streamer was ready.
                            doStartStream();
                        }
                        break;
                    }
                }
            } else {
                // NONE remains only when a connection break is being retried, so no error is
                // reported for it.
                VideoPlayerErrorCode errorCode = VideoPlayerErrorCode.NONE;
                switch( what ) {
                    case RecorderConstants.KSYVIDEO_AUTH_FAILED:
                        errorCode = VideoPlayerErrorCode.AUTH_FAILED;
                        break;

                    // retry to reconnect
                    case RecorderConstants.KSYVIDEO_CONNECT_BREAK: {
                        if( !tryToReconnect() ) {
                            errorCode = VideoPlayerErrorCode.CONNECT_BREAK;
                        }
                        break;
                    }

                    case RecorderConstants.KSYVIDEO_CONNECT_FAILED:
                        errorCode = VideoPlayerErrorCode.CONNECT_FAILED;
                        break;

                    case RecorderConstants.KSYVIDEO_ENCODED_FRAMES_FAILED:
                    case RecorderConstants.KSYVIDEO_ENCODED_FRAMES_THRESHOLD:
                        errorCode = VideoPlayerErrorCode.ENCODE_FAILED;
                        break;

                    case RecorderConstants.KSYVIDEO_CAMERA_DISABLED:
                        errorCode = VideoPlayerErrorCode.CAMERA_AUTH_DENIED;
                        break;

                    case RecorderConstants.KSYVIDEO_OPEN_CAMERA_FAIL:
                        errorCode = VideoPlayerErrorCode.CAMERA_CAPTURE_FAILED;
                        break;

                    // Any other negative code is reported as INTERNAL_ERROR.
                    default:
                        errorCode = VideoPlayerErrorCode.INTERNAL_ERROR;
                        break;
                }
                if( mListener != null && errorCode != VideoPlayerErrorCode.NONE ) {
                    mListener.onErrorReport(errorCode);
                }
            }
        }
    };

    private OnLogEventListener mOnLogListener = new OnLogEventListener() {
        @Override
        public void onLogEvent(StringBuffer singleLogContent) {
            long curTime = System.currentTimeMillis();
            // mLastTime starts at 0, so the first event after a start always samples; after that,
            // samples come at most once per five seconds.
            if( curTime - mLastTime > DUMP_STAT_MIN_DURATION_MILLS ) {
                TLog.d(TAG, "VideoStreamer::onLogEvent : " + singleLogContent.toString());
                checkStat();
            }
        }
    };

    private OnPreviewFrameListener mOnPreviewFrameLisner = new OnPreviewFrameListener() {
        @Override
        public void onPreviewFrame(byte[] rgba, int width, int height, boolean isRecording) {

        }
    };

}
