/*
 * Wraps a streaming engine behind one public control surface and adds state tracking, stats
 * logging and timers around it. setConfig must run before most other calls: it picks a software
 * StreamerCore or a KSYHardwareStreamer from the config's encode method and stores it in
 * ksyStreamer, and checkEnvironment throws while either the config or the engine is null.
 * startStream registers for DNS results, prepares stats logging and starts the engine. Engine
 * events come back through onStatus, which marks streaming live, writes logs, stops the stream for
 * codes outside an allowlist and then forwards the event to the user's listener. Background-music
 * and picture-in-picture mixing are wired by attaching handler objects, which hold this instance,
 * to the players and to the engine.
 */
package com.ralviria.recordlib.service.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.Log;

import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;
import com.ralviria.recordlib.service.stats.DnsInfoDispatcher;
import com.ralviria.recordlib.service.stats.DnsInfoListener;
import com.ralviria.recordlib.service.stats.OnLogEventListener;
import com.ralviria.recordlib.service.stats.StatsManager;
import com.ralviria.recordlib.service.stats.StreamCounter;
import com.ralviria.recordlib.service.stats.log.DeviceInfo;
import com.ralviria.recordlib.service.stats.log.StreamLogMaker;
import com.ralviria.recordlib.service.stats.log.StreamStateTracker;
import com.ralviria.recordlib.service.streamer.EncoderControl;
import com.ralviria.recordlib.service.streamer.OnPreviewFrameListener;
import com.ralviria.recordlib.service.streamer.OnStatusListener;
import com.ralviria.recordlib.service.streamer.RecorderConstants;
import com.ralviria.recordlib.service.streamer.camera.CameraManager;
import com.ralviria.recordlib.service.util.CameraProxy;
import com.ralviria.recordlib.service.util.audio.AudioResample;
import com.ralviria.recordlib.service.util.audio.KSYBgmPlayer;
import com.ralviria.recordlib.service.util.audio.MixerSync;
import com.ralviria.recordlib.service.util.audio.OnAudioRawDataListener;
import com.ralviria.recordlib.service.util.audio.OnBgmMixerListener;
import com.ralviria.recordlib.service.util.audio.OnPipMixerListener;
import com.ralviria.recordlib.service.view.CameraGLSurfaceView;
import com.ralviria.statlibrary.util.PreferenceUtil;
import com.ksyun.media.player.KSYMediaPlayer;

import java.util.Timer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 以接口的方式暴露 Streamer 的控制接口，全部公开
 */
public class KSYStreamer
        implements
        OnStatusListener, DnsInfoListener
                {
    private static final String VERSION = "3.3.0.4";
    private static final String TAG = "KSYStreamer";
    private static final boolean DEBUG = true;
    /**
     * Set under a class-wide lock in initStatModuleOnce, so StatsManager.init runs at most once
     * for each instance even when several threads start streams at the same time.
     */
    private volatile boolean isStreamStatModuleInitialized = false;
    /**
     * Set by beginTraceNetworkStatus; stopTraceNetworkStatus cancels the timer only when this flag
     * and a non-null timer are both present.
     */
    private volatile boolean isNetworkTimerStarted = false;
    volatile boolean isUserVisible = true;
    /**
     * Set when an error status has already stopped the stream and written the stop log, so a later
     * stopStream does not write a second stop log; startStream clears it.
     */
    private volatile boolean isStreamingStoppedInternal = false;
    /**
     * Becomes true only when onStatus receives the open-stream success code, whether or not stats
     * are enabled; both stop paths clear it. While it is false, the statistics getters return 0 or
     * an empty string without asking the engine.
     */
    volatile boolean isStreaming = false;
    /**
     * Stays null when the constructor gets a null context, and setConfig then throws.
     */
    Context applicationContext;
    private StreamCounter ksyStreamCounter;
    /**
     * Both this and ksyStreamer stay null until setConfig; checkEnvironment rejects calls while
     * either is missing.
     */
    KSYStreamerConfig mConfig;
    Streamer ksyStreamer;
    /**
     * Regenerated on every startStream while stats are enabled, but it reaches StatsManager.init
     * only on the first initialization.
     */
    volatile String  mUUID;
    /**
     * Derived from the stream URL in startStream; a null value turns off log collection for that
     * start.
     */
    volatile String mActionID;
    /**
     * Filled, together with mClientIp, by parseDnsInfoResponse; checkDnsInfoResult only logs when
     * either one is empty.
     */
    private String mLocalDnsIp;
    private String mClientIp;
    private Timer mNetworkStatTimer;

    /**
     * 水印时间相关
     */
    private Timer mWmiTimer;
    /**
     * These fields hold the time-watermark settings written by showWaterMarkTime and read by the
     * repeating WmiTimeTask; mWmiTimeW holds the font size.
     */
    boolean mWmiTimeEnable;
    float mWmiTimeX;
    float mWmiTimeY;
    float mWmiTimeW;
    int mWmiTimeFontColor;
    float mWmiTimeAlpha;
    /**
     * 混音相关
     */
    KSYBgmPlayer mBgmPlayer;
    private AudioResample mBgmResample;
    /**
     * Created lazily by startMixMusic and only flushed, not discarded, by stopMixMusic, so it is
     * reused by the next mix.
     */
    MixerSync mBgmMixerSync;
    /**
     * Both handlers are created once at construction and reattached on every start, so every
     * mixing session uses the same handler instances.
     */
    private KSYBgmPlayer.OnBgmPcmListener mOnBgmPcmListener = new BgmPcmHandler(this);
    private OnBgmMixerListener mOnBgmMixerListener = new BgmMixerHandler(this);

    /**
     * 画中画相关
     */
    KSYMediaPlayer mPipPlayer;
    AudioResample mPipResample;
    /**
     * Created lazily by startPlayer or switchFile and kept between files.
     */
    MixerSync mPipMixerSync;
    private KSYMediaPlayer.OnAudioPCMListener mOnPipPcmListener = new PipPcmHandler(this);
    private OnPipMixerListener mOnPipMixerListener = new PipMixerHandler(this);

    //耳机插入状态
    boolean mHeadsetPluged = false;

    /**
     * Default 1.0; setConfig pushes the stored value into each new engine, so a volume set before
     * configuration is not lost.
     */
    private float mVoiceVolume = 1.0f;

    /**
     * 日志采集工具接口
     */
    public OnLogEventListener mOnLogListener;

    /**
     * A null context leaves the context and the stream counter null, and setConfig then refuses to
     * run.
     */
    public KSYStreamer(Context context) {
        if (null != context) {
            applicationContext = context.getApplicationContext();
            ksyStreamCounter = new StreamCounter(applicationContext, DeviceInfo.getInstance());
        }

    }

    /**
     * The timer is created only when none exists, so repeated open-success events do not stack
     * timers; NetworkStatTask first runs after 300 ms and then every 1000 ms. The started flag is
     * set even when the timer already existed.
     */
    private void beginTraceNetworkStatus() {
        if (null == mNetworkStatTimer) {
            int delayMS = 300; // 延迟300ms启动
            int interval = 1000; // 1秒执行一次
            mNetworkStatTimer = new Timer();

            mNetworkStatTimer.schedule(new NetworkStatTask(this), delayMS, interval);

        }
        isNetworkTimerStarted = true;
    }

    /**
     * Only reports failures; the DNS log is still written by the callers with whatever values are
     * present.
     */
    private void checkDnsInfoResult() {
        if (TextUtils.isEmpty(mLocalDnsIp)) {
            Log.e("StreamLogMaker", "Getting Dns IP failed");
        }

        if (TextUtils.isEmpty(mClientIp)) {
            Log.e("StreamLogMaker", "Getting Client IP failed");
        }
    }

    /**
     * 检查代码执行环境，防止没有指定配置就开始直播
     */
    private void checkEnvironment() {
        // The thrown IllegalStateException is how the required call order of setConfig first is
        // enforced.
        if (mConfig == null || ksyStreamer == null) {
            throw new IllegalStateException("method invoking failed  consider init order,should set config first!");
        }
    }

    private String getCurrentStreamID() {
        return mActionID;
    }

    /**
     * The lock is on the class, not on the instance, so concurrent checks from different instances
     * are also serialized.
     */
    private void initStatModuleOnce(Context context) {
        synchronized (KSYStreamer.class) {
            if (!isStreamStatModuleInitialized) {
                StatsManager.getInstance().init(context, DeviceInfo.getInstance(), mUUID);
                isStreamStatModuleInitialized = true;
            }
        }
    }

    /**
     * Inclusive range: 0 and 2.0 are accepted, while 2.01 or -0.1 make setVoiceVolume return
     * without a change.
     */
    private boolean isVolumeValid(float volume) {
        return volume >= 0 && volume <= 2.0f;
    }

    /**
     * getString throws when a key is missing; ClientIP is read first, so a response without
     * LocalDnsIP still updates mClientIp. On failure the trace is printed and earlier values are
     * kept.
     */
    private void parseDnsInfoResponse(String result) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(result);
            mClientIp = jsonObject.getString("ClientIP");
            mLocalDnsIp = jsonObject.getString("LocalDnsIP");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from onStatus for stopping error codes. The stop log reads uploaded bytes and frame
     * counts before isStreaming is cleared, because those getters return 0 once it is false. The
     * engine is stopped synchronously, and its boolean result is returned.
     */
    private boolean stopStreamInternal(int code) {

        isStreamingStoppedInternal = true;
        if (mConfig.isEnableStreamStatModule() && isStreaming) {
            stopTraceNetworkStatus();

            StreamLogMaker.getInstance().makeStopLog(mConfig, mUUID, mActionID, applicationContext, code, getUploadedKBytes(),
                    getEncodedFrames(), getDroppedFrameCount());

        }
        isStreaming = false;
        checkEnvironment();
        DnsInfoDispatcher.getInstance().setListener(null);

        return ksyStreamer.stopStream(true);
    }

    private void stopTraceNetworkStatus() {
        // Both conditions are needed: the flag alone could be true after the timer reference was
        // dropped.
        if (null != mNetworkStatTimer && isNetworkTimerStarted) {
            mNetworkStatTimer.cancel();
            mNetworkStatTimer = null;
            isNetworkTimerStarted = false;
        }
    }

    /**
     * Cancelling and nulling the timer lets wmiShowTime create a fresh one later, because a
     * cancelled Timer cannot be scheduled again.
     */
    private void wmiHideTime() {
        if (mWmiTimer != null) {
            mWmiTimer.cancel();
            mWmiTimer = null;
        }
    }

    /**
     * WmiTimeTask runs after 100 ms and then every second; a second call while the timer exists
     * does nothing.
     */
    private void wmiShowTime() {
        if (mWmiTimer == null) {
            mWmiTimer = new Timer();
            mWmiTimer.schedule(new WmiTimeTask(this), 100, 1000);
        }
    }

    public void enableDebugLog(boolean flag) {
        checkEnvironment();
        ksyStreamer.enableDebugLog(flag);
    }

    /**
     * Returns 0 before setConfig instead of throwing, unlike most other methods here;
     * getActualWidth does the same.
     */
    public int getActualHeight() {
        int ret = 0;
        if (ksyStreamer != null)
            ret = ksyStreamer.getActualHeight();
        return ret;
    }

    public int getActualWidth() {
        int ret = 0;
        if (ksyStreamer != null)
            ret = ksyStreamer.getActualWidth();
        return ret;
    }

    public CameraProxy getCameraProxy() {
        return ksyStreamer.getCameraProxy();
    }

    /**
     * Returns the config held by the engine, not the mConfig field.
     */
    public KSYStreamerConfig getConfig() {
        checkEnvironment();
        return ksyStreamer.getConfig();
    }

    /**
     * 获取标准连接时间
     */
    public int getConnectTime() {
        checkEnvironment();
        if (!isStreaming)
            return 0;
        return ksyStreamer.getConnectTime();
    }

    /**
     * 编码后的音视频码率之和
     * @return the current bitrate
     */
    public float getCurrentBitrate() {
        // Skips checkEnvironment, so before setConfig it simply returns 0 because isStreaming is
        // still false.
        if (!isStreaming)
            return 0L;
        return ksyStreamer.getCurrentBitrate();
    }

    /**
     * 获取标准连接的域名解析时间
     */
    public int getDnsParseTime() {
        checkEnvironment();
        if (!isStreaming)
            return 0;
        return ksyStreamer.getDnsParseTime();
    }

    /**
     * 返回推流之后一共丢掉了多少帧
     */
    public int getDroppedFrameCount() {
        checkEnvironment();
        if (!isStreaming)
            return 0;
        return ksyStreamer.getDroppedFrameCount();
    }

    public long getEncodedFrames() {
        checkEnvironment();
        if (!isStreaming)
            return 0L;
        return ksyStreamer.getEncodedFrames();
    }

    public OnStatusListener getOnStatusListener() {
        return ksyStreamer.getOnStatusListener();
    }

    /**
     * 返回当前推流的服务器Ip地址
     *
     * @return server Ip 地址 or "" when not streaming
     */
    public String getRtmpHostIP() {
        // Returns "" rather than asking the engine while no stream is live.
        checkEnvironment();
        if (!isStreaming)
            return "";
        return ksyStreamer.getRtmpHostIP();
    }

    /**
     * 获取编码后发送的流量
     */
    public int getUploadedKBytes() {
        checkEnvironment();
        if (!isStreaming)
            return 0;
        return ksyStreamer.getUploadedKBytes();
    }

    public String getVersion() {
        return VERSION;
    }

    public void hideBitmap() {
        checkEnvironment();
        if (ksyStreamer != null)
            ksyStreamer.hideBitmap();
    }

    public void hidePipBitmap() {
        checkEnvironment();
        if (ksyStreamer != null)
            ksyStreamer.hidePipBitmap();
    }

    /**
     * 隐藏Logo
     */
    public void hideWaterMarkLogo() {
        checkEnvironment();
        // Hiding is done by passing a null path and all-zero geometry and alpha.
        ksyStreamer.setWaterMarkLogo(null, 0, 0, 0, 0, 0);
    }

    /**
     * 隐藏水印时间
     */
    public void hideWaterMarkTime() {
        // Clearing the flag keeps the next startStream from restarting the watermark timer; the
        // overlay is cleared with a null text and zeros.
        mWmiTimeEnable = false;
        wmiHideTime();
        ksyStreamer.setWaterMarkTime(null, 0, 0, 0, 0);
    }

    /**
     * 查询前置还是后置摄像头
     * 
     * @return true if current camera is front camera
     */
    public boolean isFrontCamera() {
        // Returns false when no engine exists yet, instead of throwing.
        if (ksyStreamer != null)
            return ksyStreamer.isFrontCamera();
        return false;
    }

    /**
     * 判断当前摄像头是否支持开启闪光灯
     */
    public boolean isTorchSupported() {
        checkEnvironment();
        return ksyStreamer.isTorchSupported();
    }

    /**
     * The watermark timer is cancelled before checkEnvironment, so it stops even if the later
     * check throws.
     */
    public void onDestroy() {
        // 水印时间
        wmiHideTime();
        checkEnvironment();
        ksyStreamer.onDestroy();
    }

    /**
     * Writes the DNS log with whatever IPs an earlier response left; the parse and connect times
     * read as 0 when no stream is live.
     */
    @Override
    public void onDnsInfoFailure(int internalCode, String response) {
        Log.e("StreamLogMaker", "onDnsInfoFailure, code = " + internalCode + ", result = " + response);
        checkDnsInfoResult();
        StreamLogMaker
                .getInstance()
                .makeDnsLog(mConfig, mUUID, mActionID, applicationContext, mLocalDnsIp, getDnsParseTime(), getConnectTime());

    }

    @Override
    public void onDnsInfoSuccess(int internalCode, String response) {
        // Parsing comes first so that the DNS log below gets the new IPs.
        parseDnsInfoResponse(response);
        checkDnsInfoResult();
        StreamLogMaker
                .getInstance()
                .makeDnsLog(mConfig, mUUID, mActionID, applicationContext, mLocalDnsIp, getDnsParseTime(), getConnectTime());

    }

    /**
     * The visibility flag changes before checkEnvironment, so it is updated even when the call
     * then throws; onResume follows the same order.
     */
    public void onPause() {
        isUserVisible = false;
        checkEnvironment();
        ksyStreamer.onPause();
    }
    /**
     * 恢复预览
     */
    public void onResume() {
        isUserVisible = true;
        checkEnvironment();
        ksyStreamer.onResume();
    }

    /**
     * 当底层触发一个事件时调用
     *
     * @param code 状态码
     * @param msg1 状态信息1
     * @param msg2 状态信息2
     * @param desc 状态描述
     */
    @Override
    public void onStatus(int code, int msg1, int msg2, String desc) {
        Log.d(TAG, "onStatus: " + code + " " + desc);
        // Set outside the stats switch, so the getters work even when the stats module is off.
        if (code == RecorderConstants.KSYVIDEO_OPEN_STREAM_SUCC) {
            isStreaming = true;
        }
        if (mConfig.isEnableStreamStatModule()) {
            switch (code) {
            // A denied audio permission is logged and marked for restart; it is not in the
            // allowlist below, so the stream is then stopped as well.
            case RecorderConstants.KSYVIDEO_AUDIO_PERMISSION_DENIED:
                StreamStateTracker.getInstance().markStateChanged();
                StreamLogMaker.getInstance().makeErrorLog(mConfig, mUUID, mActionID, applicationContext, code, getRtmpHostIP());
                StreamStateTracker.getInstance().markRestart();
                break;
            case RecorderConstants.KSYVIDEO_OPEN_STREAM_SUCC:
                isStreaming = true;

                StreamStateTracker.getInstance().markStateChanged();
                // Per-second network tracing and the stream counter start only after the server
                // accepted the stream.
                beginTraceNetworkStatus();
                StreamLogMaker.getInstance().makeStartLog(mConfig, mUUID, mActionID, applicationContext, this, getRtmpHostIP());
                ksyStreamCounter.start();

                break;
            case RecorderConstants.KSYVIDEO_CAMERA_DISABLED:
            case RecorderConstants.KSYVIDEO_OPEN_CAMERA_FAIL:
                StreamStateTracker.getInstance().markStateChanged();
                StreamLogMaker.getInstance().makeErrorLog(mConfig, mUUID, mActionID, applicationContext, code, getRtmpHostIP());
                break;
            case RecorderConstants.KSYVIDEO_RTMP_PUBLISH_FAILED:
            case RecorderConstants.KSYVIDEO_DNS_PARSE_FAILED:
            case RecorderConstants.KSYVIDEO_CONNECT_FAILED:
                StreamStateTracker.getInstance().markStateChanged();
                StreamLogMaker
                        .getInstance()
                        .makeErrorLog(mConfig, mUUID, mActionID, applicationContext, code, getRtmpHostIP());
                break;
            // A slow send only marks a restart; it is in the allowlist, so the stream keeps
            // running.
            case RecorderConstants.KSYVIDEO_FRAME_DATA_SEND_SLOW:
                StreamStateTracker.getInstance().markRestart();
                break;
            // With stats enabled, this code returns early: it neither stops the stream nor reaches
            // the user's listener. With stats disabled, it goes past the switch, is excluded by
            // the allowlist and is forwarded.
            case RecorderConstants.KSYVIDEO_WLD_UPLOAD:
                if (!TextUtils.isEmpty(desc)) {
                    StreamLogMaker.getInstance().makeEventLog(mConfig, desc);
                }
                return;
            default:

                break;
            }

        }

        // Any code not listed stops the stream internally before the user sees it. For example,
        // CONNECT_FAILED is logged in the switch, then stopStreamInternal runs with that code, and
        // then the listener is called.
        if (code != RecorderConstants.KSYVIDEO_OPEN_STREAM_SUCC && code != RecorderConstants.KSYVIDEO_AUTH_FAILED
                && code != RecorderConstants.KSYVIDEO_FRAME_DATA_SEND_SLOW
                && code != RecorderConstants.KSYVIDEO_EST_BW_RAISE && code != RecorderConstants.KSYVIDEO_EST_BW_DROP
                && code != RecorderConstants.KSYVIDEO_ADJUST_BITRATE && code != RecorderConstants.KSYVIDEO_INIT_DONE
                && code != RecorderConstants.KSY_PIP_EXCEPTION && code != RecorderConstants.KSY_RENDER_EXCEPTION
                && code != RecorderConstants.KSYVIDEO_WLD_UPLOAD) {
            stopStreamInternal(code);
        }
        // The user's listener is stored in the engine, not in this class, so it is read back from
        // there.
        if (ksyStreamer.getOnStatusListener() != null)
            ksyStreamer.getOnStatusListener().onStatus(code, msg1, msg2, desc);
    }

    /**
     * 设置美颜参数
     * @param level Beauty filter level
     */
    public void setBeautyFilter(int level) {
        checkEnvironment();
        ksyStreamer.setBeautyFilter(level);
    }

    public void setBeautyFilter(KSYImageFilter fitler) {
        checkEnvironment();
        ksyStreamer.setBeautyFilter(fitler);
    }

    public void setBeautyFilter(KSYImageFilter filter, int level) {
        checkEnvironment();
        ksyStreamer.setBeautyFilter(filter, level);
    }

    /**
     * 伴音
     */
    public void setBgmPlayer(KSYBgmPlayer player) {
        mBgmPlayer = player;
    }

    /**
     * Each call builds a new engine and replaces the previous reference; ksyStreamer is assigned
     * only after the null checks pass.
     */
    public void setConfig(KSYStreamerConfig pConfig) {
        if (pConfig == null || applicationContext == null) {
            throw new IllegalStateException("method invoking failed applicationContext==null or pConfig ==null !");
        }
        mConfig = pConfig;

        // Starts as software, so only HARDWARE selects the hardware engine.
        boolean softwareEncode = true;

        switch (mConfig.getEncodeMethod()) {
        case SOFTWARE:
            softwareEncode = true;
            break;
        case HARDWARE:
            softwareEncode = false;
            break;
        }

        if (softwareEncode) {
            ksyStreamer = new StreamerCore(applicationContext);
            Log.e("KSYStreamer", "setConfig complete use KSYSoftwareStreamer SW+++");
        } else {
            ksyStreamer = new KSYHardwareStreamer(applicationContext);
            Log.e("KSYStreamer", "setConfig complete use KSYHardwareStreamer HW---");

        }
        // The engine gets the config first, then the stored volume; CameraManager gets the same
        // config last.
        ksyStreamer.setConfig(mConfig);
        ksyStreamer.setVoiceVolume(mVoiceVolume);
        CameraManager.applyConfig(mConfig);
    }

    public void setDisplayPreview(GLSurfaceView mCameraPreviewSurface) {
        checkEnvironment();
        ksyStreamer.setDisplayPreview(mCameraPreviewSurface);
        // Only a CameraGLSurfaceView is linked back to the engine as its client; other
        // GLSurfaceView types only receive the preview.
        if (mCameraPreviewSurface instanceof CameraGLSurfaceView) {
            ((CameraGLSurfaceView) mCameraPreviewSurface).setClient(ksyStreamer);
        }
    }

    /**
     * 这个接口已不再使用
     */
    @Deprecated
    public void setEnableCameraMirror(boolean enable) {
        checkEnvironment();
        ksyStreamer.setEnableCameraMirror(enable);
    }

    /**
     * 是否开启耳返功能
     */
    public void setEnableEarMirror(boolean enable) {
        checkEnvironment();
        ksyStreamer.setEnableEarMirror(enable);
    }

    /**
     * 是否打开混响
     */
    public void setEnableReverb(boolean enable) {
        checkEnvironment();
        ksyStreamer.setEnableReverb(enable);
    }

    public void setHeadsetPlugged(boolean headsetPlugged) {
        mHeadsetPluged = headsetPlugged;
    }

    /**
     * 通知SDK初始化完成, 回调onstatus
     */
    public void setInitDoneCallbackEnable(boolean enable) {
        // Has no checkEnvironment, so it relies on setConfig having created the engine.
        ksyStreamer.setInitDoneCallbackEnable(enable);
    }
    /**
     * Slight beautification ; 微整形
     */
    public void setIsSlightBeauty(boolean slight){
        checkEnvironment();
        ksyStreamer.setIsSlightBeauty(slight);
    }
    /**
     *  Mute the audio stream
     *  静音  True to mute.
     */
    public void setMuteAudio(boolean mute) {
        checkEnvironment();
        ksyStreamer.setMuteAudio(mute);
    }

    public void setOnAudioRawDataListener(OnAudioRawDataListener l) {
        checkEnvironment();
        ksyStreamer.setOnAudioRawDataListener(l);
    }

    /**
     * 设置日志采集工具接口
     */
    public void setOnLogListener(OnLogEventListener onLog) {
        checkEnvironment();
        // Only stored here; startStream hands it to StreamLogMaker, so a change takes effect on
        // the next start.
        mOnLogListener = onLog;
    }

    /**
     * 设置过滤器输出回调
     */
    public void setOnPreviewFrameListener(OnPreviewFrameListener previewFrameListener) {
        // Also has no checkEnvironment and needs the engine from setConfig.
        ksyStreamer.setOnPreviewFrameListener(previewFrameListener);
    }

    /**
     * 当底层产生一个事件时（如网络开启,关闭,断开）的回调函数
     */
    public void setOnStatusListener(OnStatusListener l) {
        checkEnvironment();
        ksyStreamer.setOnStatusListener(l);
    }

    /**
     * 调用此接口，设置画中画在大屏幕的位置
     * @param x 画中画窗口左上角的X坐标
     * @param y 画中画窗口左上角的Y坐标
     * @param w pip width
     * @param h pip height
     */
    public void setPipLocation(float x, float y, float w, float h) {
        // Before setConfig, the location is silently dropped, not stored.
        if (ksyStreamer != null) {
            ksyStreamer.setPipTopLeftX(x);
            ksyStreamer.setPipTopLeftY(y);
            ksyStreamer.setPipWidth(w);
            ksyStreamer.setPipHeight(h);
        }
    }

    /**
     * 画中画
     */
    public void setPipPlayer(KSYMediaPlayer pipPlayer) {
        checkEnvironment();
        // Kept here so that startPlayer and stopPlayer can attach and detach its PCM listener, and
        // handed to the engine for playback.
        mPipPlayer = pipPlayer;
        ksyStreamer.setPipPlayer(pipPlayer);
    }

    /**
     * 设置混响等级
     */
    public void setReverbLevel(int level) {
        checkEnvironment();
        ksyStreamer.setReverbLevel(level);
    }

    public void setSurfaceTextureListener(EncoderControl encoderControl) {

    }

    public void setVoiceVolume(float volume) {
        // Out-of-range values are ignored without an error, and the previous volume stays.
        if (!isVolumeValid(volume)) {
            return;
        }

        // Stored even without an engine, so that setConfig can apply it later.
        mVoiceVolume = volume;
        if (ksyStreamer != null) {
            ksyStreamer.setVoiceVolume(mVoiceVolume);
        }

    }

    /**
     * 显示用户自定义的图片
     * 
     * @param bmp 要显示的图片
     */
    public void showBitmap(Bitmap bmp) {
        checkEnvironment();
        if (ksyStreamer != null)
            ksyStreamer.showBitmap(bmp);
    }

    /**
     * 显示画中画图片
     * 
     * @param bmp 要显示的图片
     * @param x 画中画窗口左上角的X坐标
     * @param y 画中画窗口左上角的Y坐标
     * @param w pip width
     * @param h pip height
     */
    public void showPipBitmap(Bitmap bmp, float x, float y, float w, float h) {
        checkEnvironment();
        if (ksyStreamer != null) {
            ksyStreamer.showPipBitmap(bmp, x, y, w, h);
        }
    }

    /**
     * 显示Logo
     *
     * @param path  logo图片路径
     * @param x logo的横坐标
     * @param y logo的纵坐标
     * @param w logo的宽度
     * @param h logo的高度
     * @param alpha 透明度设置，范围[0.0, 1.0]
     */
    public void showWaterMarkLogo(String path, float x, float y, float w, float h, float alpha) {
        checkEnvironment();
        // Clamps alpha to [0, 1]: 1.5 becomes 1 and -0.2 becomes 0.
        alpha = Math.min(Math.max(0, alpha), 1);

        if (ksyStreamer != null)
            ksyStreamer.setWaterMarkLogo(path, x, y, w, h, alpha);
    }

    /**
     * SDK已经改了接口，这个旧接口标记为deprecated，只是为了标记几个入参已经不兼容了，请不要调用原先的接口
     */
    @Deprecated
    public void showWaterMarkLogo(String path, int x, int y, int w, int h, float alpha) {
        Log.e("KSYStreamer", "showWaterMarkLogo interface has changed, ignore");
    }

    /**
     * 显示时间戳
     *
     * @param x 时间戳水印的横坐标
     * @param y 时间戳水印的纵坐标
     * @param fontSize 字体大小
     * @param fontColor 字体的颜色
     * @param alpha 透明度设置，范围[0.0, 1.0]
     */
    public void showWaterMarkTime(float x, float y, float fontSize, int fontColor, float alpha) {
        alpha = Math.min(Math.max(0, alpha), 1);
        mWmiTimeEnable = true;
        mWmiTimeX = x;
        mWmiTimeY = y;
        mWmiTimeW = fontSize;
        mWmiTimeFontColor = fontColor;
        mWmiTimeAlpha = alpha;
        // Without an engine, only the settings are stored; startStream starts the timer later
        // because mWmiTimeEnable is true.
        if (ksyStreamer != null)
            wmiShowTime();
    }

    /**
     * SDK已经改了接口，这个旧接口标记为deprecated，只是为了标记几个入参已经不兼容了，请不要调用原先的接口
     */
    @Deprecated
    public void showWaterMarkTime(int x, int y, int w, float height, float alpha) {
        Log.e("KSYStreamer", "showWaterMarkTime interface has changed, ignore");
    }

    public boolean startMixMusic(String path, boolean repeat) {
        // Returns false when no player was set through setBgmPlayer.
        if (mBgmPlayer == null)
            return false;
        if (mBgmMixerSync == null)
            mBgmMixerSync = new MixerSync();
        // The player's PCM output goes to the BGM handler, and the engine pulls mixed audio
        // through the mixer handler; both are attached before playback starts.
        mBgmPlayer.setOnBgmPcmListener(mOnBgmPcmListener);
        if (ksyStreamer != null)
            ksyStreamer.setOnBgmMixerListener(mOnBgmMixerListener);

        return mBgmPlayer.start(path, repeat);
    }

    /**
     * 开始播放视频文件进行画中画录制。
     *
     * @param filePath - 视频文件路径
     */
    public void startPlayer(String filePath) {
        checkEnvironment();
        // Without a player from setPipPlayer, the call does nothing.
        if (mPipPlayer != null) {
            if (mPipMixerSync == null)
                mPipMixerSync = new MixerSync();
            mPipPlayer.setOnAudioPCMAvailableListener(mOnPipPcmListener);
            ksyStreamer.setOnPipMixerListener(mOnPipMixerListener);
            ksyStreamer.startPlayer(filePath);
        }
    }

    /**
     * start stream
     */
    public boolean startStream() {

        // Registered first so that DNS results that arrive during the start reach onDnsInfoSuccess
        // or onDnsInfoFailure.
        DnsInfoDispatcher.getInstance().setListener(this);

        mActionID = DeviceInfo.getActionId(mConfig.getUrl());
        if (mConfig.isEnableStreamStatModule()) {
            // A new UUID is drawn each start, but StatsManager keeps the one passed at its first
            // initialization.
            mUUID = UUID.randomUUID().toString();
            if (mActionID != null) {
                initStatModuleOnce(applicationContext);
                StreamLogMaker.getInstance().setOnLogEventListener(mOnLogListener);
            } else {
                Log.e("StreamLogMaker",
                        "Log collection func will not start because of empty Unique Name or Action ID of KSYStreamerConfig");
            }
        }
        checkEnvironment();
        // The preferences must be initialized before the log interval is read from them.
        PreferenceUtil.init(applicationContext);
        ksyStreamer.setLogInterval(PreferenceUtil.getIntervalTime());
        // stopStream cancels the watermark timer, so it is restarted here when the time watermark
        // is still enabled.
        if (mWmiTimeEnable)
            wmiShowTime();
        // Cleared before the engine starts so that a later stopStream writes its stop log again.
        isStreamingStoppedInternal = false;
        return ksyStreamer.startStream();
    }

    public boolean stopMixMusic() {
        if (mBgmPlayer == null) {
            return false;
        }
        // Both listeners are detached before the player stops, so that no PCM reaches the mixer
        // during shutdown.
        mBgmPlayer.setOnBgmPcmListener(null);
        if (ksyStreamer != null)
            ksyStreamer.setOnBgmMixerListener(null);
        mBgmPlayer.stop();
        if (mBgmMixerSync != null) {
            // The sync object is flushed but kept for the next startMixMusic; the resampler is
            // released and dropped.
            mBgmMixerSync.flush();
        }
        if (mBgmResample != null) {
            mBgmResample.release();
            mBgmResample = null;
        }

        // Returns true whenever a player exists, whatever the state of playback.
        return true;
    }

    /**
     * 关闭正在进行画中画录制的视频文件。
     */
    public void stopPlayer() {
        checkEnvironment();
        if (mPipPlayer != null) {
            // The listeners are detached before the engine stops the player; the video raw-data
            // listener is cleared afterward.
            mPipPlayer.setOnAudioPCMAvailableListener(null);
        }
        ksyStreamer.setOnPipMixerListener(null);
        ksyStreamer.stopPlayer();
        if (mPipPlayer != null) {
            mPipPlayer.setVideoRawDataListener(null);
        }
        if (mPipResample != null) {
            mPipResample.release();
            mPipResample = null;
        }
    }

    /**
     * stop stream.
     */
    public boolean stopStream() {
        checkEnvironment();
        // Uses the asynchronous engine stop.
        return stopStream(false);
    }

    public boolean stopStream(boolean sync) {
        // 水印时间
        wmiHideTime();

        DnsInfoDispatcher.getInstance().setListener(null);
        // Skipped when an error already stopped the stream and wrote its stop log. Unlike the
        // internal stop, this path also detaches the log listener.
        if (!isStreamingStoppedInternal && mConfig.isEnableStreamStatModule() && isStreaming) {
            stopTraceNetworkStatus();

            StreamLogMaker.getInstance().makeStopLog(mConfig, mUUID, mActionID, applicationContext, 0, getUploadedKBytes(),
                    getEncodedFrames(), getDroppedFrameCount());
            StreamLogMaker.getInstance().setOnLogEventListener(null);
        }
        // Cleared after the stop log so that the log could still read live counters.
        isStreaming = false;
        checkEnvironment();
        return ksyStreamer.stopStream(sync);
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        checkEnvironment();
        ksyStreamer.switchCamera();
    }

    /**
     * 重新开始画中画录制，可在录制过程中切换录制的视频文件。
     *
     * @param filePath - 视频文件路径
     */
    public void switchFile(final String filePath) {
        checkEnvironment();

        // Detaches the PCM and mixer listeners and releases the resampler before the same wiring
        // as startPlayer is redone for the new file.
        if (mPipPlayer != null) {
            mPipPlayer.setOnAudioPCMAvailableListener(null);
        }
        ksyStreamer.setOnPipMixerListener(null);
        if (mPipResample != null) {
            mPipResample.release();
            mPipResample = null;
        }
        if (mPipPlayer != null) {
            if (mPipMixerSync == null)
                mPipMixerSync = new MixerSync();
            mPipPlayer.setOnAudioPCMAvailableListener(mOnPipPcmListener);
            ksyStreamer.setOnPipMixerListener(mOnPipMixerListener);
            ksyStreamer.startPlayer(filePath);
        }
    }

    /**
     * 需调用isTorchSupported()判断后进行操作
     * 
     * @param on 需要设置闪光灯的状态<br/>
     *            true--开启<br/>
     *            false--关闭
     */
    public boolean toggleTorch(boolean on) {
        checkEnvironment();
        // Returns the engine's result; callers are expected to check isTorchSupported first.
        return ksyStreamer.toggleTorch(on);
    }

    /**
     * 更新URL
     *
     * @param url - 流的地址
     */
    @Deprecated
    public void updateUrl(String url) {
        checkEnvironment();
        ksyStreamer.updateUrl(url);
    }
}
