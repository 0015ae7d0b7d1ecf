/*
 * Carries video live-stream signaling between this device and a peer over an existing one-to-one
 * or group call, with one shared instance obtained through getInst. Outgoing operations build a
 * small JSON body keyed by "operate" and pass it to sendRequest, which adds the version and the
 * session's tag and routes the text through the call interface matching the peer type. Incoming
 * messages enter through onReceivedSipMessage, are matched to a per-peer VideoLiveSession in
 * mSessionMap (created on first use), filtered by tag, and dispatched by operate to session
 * callbacks and to the registered live and replay listeners. Raw audio samples are also passed
 * through to one optional listener while forwarding is enabled.
 */
package com.daltedex.andes.video.engine;

import android.widget.FrameLayout;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.video.player.VideoPlayerErrorCode;
import com.daltedex.andes.video.player.VideoPlayerListener;
import com.daltedex.andes.video.player.VideoPlayerState;
import com.daltedex.andes.video.player.media.VideoMediaPlayer;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.RawRequestType;
import com.daltedex.andes.voip.engine.AudioRawDataListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoEngine implements AudioRawDataListener, ILiveVideoEngine {
    public static final String TAG = "VideoEngine";

    /**
     * Both listener lists are plain lists, so listeners are called in registration order, a
     * listener registered twice is called twice, and unregister removes one occurrence.
     */
    private ArrayList<IVideoLiveListener> mVideoLiveListenerList = new ArrayList<IVideoLiveListener>();
    private ArrayList<IVideoReplayListener> mVideoReplayListenerList = new ArrayList<IVideoReplayListener>();
    /**
     * Sessions keyed by peerId; being present here is what sendRequest checks to decide that a
     * session is still active, and removeSession is what takes a session out.
     */
    private HashMap<String, VideoLiveSession> mSessionMap = new HashMap<String, VideoLiveSession>();

    private static final String VERSION_DEFAULT = "1.0";

    private static VideoEngine sInstance;
    /**
     * Sent under the "value" key by reportStreamStatus and reportPlayStatus; only START and PAUSE
     * are ever sent, STOP is not used by those reports.
     */
    private static final String VIDEO_STATUS_START = "START";
    private static final String VIDEO_STATUS_PAUSE = "PAUSE";
    private static final String VIDEO_STATUS_STOP = "STOP";

    /**
     * common body elements
     */
    private static final String BODY_KEY_VERSION = "version";
    private static final String BODY_KEY_TAG = "tag";
    private static final String BODY_KEY_OPERATE = "operate";
    private static final String BODY_KEY_VALUE = "value";

    /**
     * key that used in regen operate
     */
    private static final String BODY_KEY_URL = "url";
    private static final String BODY_KEY_TIMESTAMP = "timestamp";
    private static final String BODY_KEY_OWNER = "owner";
    private static final String BODY_KEY_URL_SCREEN = "screen-url";
    private static final String BODY_KEY_URL_REPLAY = "replay-url";
    private static final String BODY_KEY_COUNT = "count";

    /**
     * used for operate value
     */
    private static final String OPERATE_START_STREAM = "start-record";
    private static final String OPERATE_ON_STREAM_START = "start-record-result";
    private static final String OPERATE_STOP_STREAM = "stop-record";
    /**
     * Same text as OPERATE_ON_VIDEO_STOP, so a stop sent by stopPlayVideo is handled on the
     * receiving side by the video-stop branch of dispatchReceivedOperate.
     */
    private static final String OPERATE_STOP_VIDEO = "video-stop";

    private static final String OPERATE_REPORT_STREAM_STATUS = "record-status";
    private static final String OPERATE_REPORT_PLAY_STATUS = "play-status";
    private static final String OPERATE_UPVOTE = "upvote";

    private static final String OPERATE_ON_VIDEO_START = "video-start";
    private static final String OPERATE_ON_VIDEO_PAUSE = "video-pause";
    private static final String OPERATE_ON_VIDEO_STOP = "video-stop";
    private static final String OPERATE_ON_SNAPSHOT = "screenshot";
    private static final String OPERATE_ON_WATCHER = "watcher";
    private static final String OPERATE_ON_UPVOTER = "upvoter";
    private static final String OPERATE_ON_REPLAY = "replay";

    private AudioRawDataListener mAudioRawDataListener;
    /**
     * Forwarding starts enabled, but nothing is forwarded until a listener is set.
     */
    private boolean mAudioRawDataEnable = true;

    public interface IVideoLiveListener {  //视频直播相关接口
        //视频直播开始
        //peerInfo:直播的peerInfo
        //owner:该条视频所有人
        void onVideoLiveStart(PeerInfo peerInfo, String owner);

        //视频直播停止
        void onVideoLiveStop(PeerInfo peerInfo);
    }

    public interface IVideoReplayListener {  //视频回放相关接口
        //视频回放回调
        //peerInfo:回放的peerInfo
        //owner:该条视频所有人
        //replayUrl:回放url
        //snapUrl:视频缩略图
        //timestamp:发生的时间戳
        //duration:时长
        void onVideoReplayCallback(PeerInfo peerInfo, String owner, String replayUrl, String snapUrl, long timestamp, long duration);
    }

    private VideoEngine() {

    }

    /**
     * Synchronized so concurrent first calls cannot create two instances; later calls return the
     * same object.
     */
    public synchronized static VideoEngine getInst() {
        if (sInstance == null) {
            sInstance = new VideoEngine();
        }
        return sInstance;
    }

    //接口注册
    public void registerVideoLiveListener(IVideoLiveListener l) {
        mVideoLiveListenerList.add(l);
    }

    //接口注销
    public void unregisterVideoLiveListener(IVideoLiveListener l) {
        mVideoLiveListenerList.remove(l);
    }

    //直播开始通知
    private void notifyVideoLiveStarted(VideoLiveSession session) {
        TLog.i(TAG, String.format("VideoEngine::notifyVideoLiveStarted peerId=[%s] owner=[%s]",
                session.getPeerInfo().peerId, session.getOwnerId()));
        for (IVideoLiveListener l : mVideoLiveListenerList) {
            l.onVideoLiveStart(session.getPeerInfo(), session.getOwnerId());
        }
    }

    //直播停止通知
    private void notifyVideoLiveStopped(VideoLiveSession session) {
        TLog.i(TAG, String.format("VideoEngine::notifyVideoLiveStopped peerId=[%s] owner=[%s]",
                session.getPeerInfo().peerId, session.getOwnerId()));
        for (IVideoLiveListener l : mVideoLiveListenerList) {
            l.onVideoLiveStop(session.getPeerInfo());
        }
    }

    //注册视频回调
    public void registerVideoReplayListener(IVideoReplayListener l) {
        mVideoReplayListenerList.add(l);
    }

    //注销视频回调
    public void unregisterVideoReplayListener(IVideoReplayListener l) {
        mVideoReplayListenerList.remove(l);
    }

    //视频回放回调
    private void notifyVideoReplay(
            PeerInfo peerInfo,
            String owner,
            String replayUrl,
            String snapUrl,
            long timestamp, // 发生的时间
            long duration) {
        TLog.i(TAG, String.format("VideoEngine::notifyVideoReplay  peerId=[%s] owner=[%s] timestamp=[%d] url=[%s] snap=[%s] duration=[%d]",
                peerInfo.peerId, owner, timestamp, replayUrl, snapUrl, duration));

        StateEngine.getInst().onVideoReplayCallback(peerInfo.peerId, owner, replayUrl, snapUrl, timestamp, duration);
        for (IVideoReplayListener l : mVideoReplayListenerList) {
            l.onVideoReplayCallback(peerInfo, owner, replayUrl, snapUrl, timestamp, duration);
        }
    }

    //根据peerId获取VideoLiveSession
    @Override
    public VideoLiveSession getLiveSession(String peerId) {
        PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);
        return getLiveSession(peerInfo);
    }

    //如果获取不到，就新建VideoLiveSession
    public VideoLiveSession getLiveSession(PeerInfo peerInfo) {
        // Lookup is by peerId only; a later call with the same id but a different PeerInfo gets
        // the existing session, which keeps the PeerInfo it was first created with.
        VideoLiveSession session = mSessionMap.get(peerInfo.peerId);
        if (session == null) {
            session = new VideoLiveSession(this, peerInfo);
            mSessionMap.put(peerInfo.peerId, session);
        }
        return session;
    }

    //移除VideoLiveSession
    @Override
    public void removeSession(String peerId) {
        VideoLiveSession session = mSessionMap.get(peerId);

        TLog.d(TAG, "removeSession: peerId=[%s], session=[%s]", peerId, session);
        if (session != null) {
            session.setDelegate(null);
            mSessionMap.remove(peerId);
        }
    }

    //还没实现
    @Override
    public void joinLiveRoom(VideoLiveSession session) {

    }

    //还没实现
    @Override
    public void quitLiveRoom(VideoLiveSession session) {

    }

    //用于向对方发送流媒体服务器申请推流
    @Override
    public void applyStream(VideoLiveSession session) {
        // Start-record is the only request sendRequest lets through while the session still has no
        // tag.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(BODY_KEY_OPERATE, OPERATE_START_STREAM);
        } catch (JSONException e) {
            return;
        }
        sendRequest(session, jsonObject);
    }

    //用于向对方发送停止推流请求
    @Override
    public void releaseStream(VideoLiveSession session) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(BODY_KEY_OPERATE, OPERATE_STOP_STREAM);
        } catch (JSONException e) {
            return;
        }
        sendRequest(session, jsonObject);
    }

    @Override
    public void stopPlayVideo(VideoLiveSession session) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(BODY_KEY_OPERATE, OPERATE_STOP_VIDEO);
        } catch (JSONException e) {
            return;
        }
        sendRequest(session, jsonObject);
    }

    /**
     * Maps PLAYING to START and PAUSE to PAUSE; any other state logs a warning and sends nothing.
     * Apart from the operate value this matches reportPlayStatus.
     */
    @Override
    public void reportStreamStatus(VideoLiveSession session) {
        //向对方报告本地推流情况
        String status;
        VideoPlayerState playerState = session.getPlayerState();
        if (playerState == VideoPlayerState.PLAYING) {
            status = VIDEO_STATUS_START;
        } else if (playerState == VideoPlayerState.PAUSE) {
            status = VIDEO_STATUS_PAUSE;
        } else {
            TLog.w(TAG, String.format("should not report stream status. state=[%s] peerId=[%s]",
                    playerState.toString(),
                    session.getPeerInfo().peerId));
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(BODY_KEY_OPERATE, OPERATE_REPORT_STREAM_STATUS);
            jsonObject.put(BODY_KEY_VALUE, status);
        } catch (JSONException e) {
            return;
        }

        sendRequest(session, jsonObject);
    }

    //向对方报告本地播放状态（开始还是暂停）
    @Override
    public void reportPlayStatus(VideoLiveSession session) {
        //向对方报告本地播放状态
        String status;
        VideoPlayerState playerState = session.getPlayerState();  //获取播放状态
        if (playerState == VideoPlayerState.PLAYING) {   //播放中
            status = VIDEO_STATUS_START;
        } else if (playerState == VideoPlayerState.PAUSE) { //暂停
            status = VIDEO_STATUS_PAUSE;
        } else {
            TLog.w(TAG, String.format("should not report play status. state=[%s] peerId=[%s]",
                    playerState.toString(),
                    session.getPeerInfo().peerId));
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(BODY_KEY_OPERATE, OPERATE_REPORT_PLAY_STATUS);
            jsonObject.put(BODY_KEY_VALUE, status);    //报告START还是PAUSE状态
        } catch (JSONException e) {
            return;
        }

        sendRequest(session, jsonObject);     //向对方发送信令
    }

    @Override
    public void upvote(VideoLiveSession session, int count) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(BODY_KEY_OPERATE, OPERATE_UPVOTE);
            jsonObject.put(BODY_KEY_COUNT, count);
        } catch (JSONException e) {
            return;
        }

        sendRequest(session, jsonObject);
    }

    @Override
    public void comment(VideoLiveSession session, String content) {

    }

    //底层回调。用于处理接收到的信息
    @Override
    public void onReceivedSipMessage(String liveRoomId, JSONObject jsonObject) {
        //收到另一方的回调
        PeerInfo peerInfo = PeerInfo.generatePeerInfo(liveRoomId);
        TLog.i(TAG, String.format("VideoEngine::onReceiveRawRequest peerId=[%s] content=[%s]", peerInfo.peerId, jsonObject.toString()));
        String version = jsonObject.optString(BODY_KEY_VERSION);
        String tag = jsonObject.optString(BODY_KEY_TAG);
        String operate = jsonObject.optString(BODY_KEY_OPERATE);

        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(operate)) {
            TLog.w(TAG, String.format("onRawResponse.error version=[%s] tag=[%s] operate=[%s]",
                    version, tag, operate));
            return;
        }

        // Any message that passes the check above creates a session for an unknown peer, because
        // getLiveSession creates one on a miss.
        VideoLiveSession session = VideoEngine.getInst().getLiveSession(peerInfo);
        // Start messages adopt the incoming tag; all others must match the stored tag. For
        // example, with session tag "A", a watcher message tagged "B" is ignored, while a
        // video-start tagged "B" switches the session to "B".
        if (operate.equals(OPERATE_ON_VIDEO_START) || operate.equals(OPERATE_ON_STREAM_START)) {
            session.setTag(tag);
        } else if (!tag.equals(session.getTag())) {
            TLog.w(TAG, String.format("ignore different tag! tag=[%s] session.tag=[%s]", tag, session.getTag()));
            return;
        }

        dispatchReceivedOperate(session, operate, jsonObject, peerInfo);
    }

    /**
     * Operate values without a branch here are ignored without any log.
     */
    void dispatchReceivedOperate(VideoLiveSession session, String operate, JSONObject jsonObject, final PeerInfo peerInfo) {
        if (operate.equals(OPERATE_ON_STREAM_START)) {
            //开始推流
            String url = jsonObject.optString(BODY_KEY_URL);
            session.onStreamStart(url);
        } else if (operate.equals(OPERATE_ON_VIDEO_START)) {
            //收到video-start，回调视频直播开始
            String owner = getOwner(session, jsonObject);
            String url = jsonObject.optString(BODY_KEY_URL);
            session.onVideoStart(url, owner);

            // Listeners are told only if onVideoStart moved the session into PLAY_READY.
            if (session.getSessionState() == VideoLiveSession.State.PLAY_READY) {
                notifyVideoLiveStarted(session);
            }
        } else if (operate.equals(OPERATE_ON_VIDEO_STOP)) {
            session.onVideoStop();
            // The stop notification goes out only if the session ended up IDLE after onVideoStop.
            if (session.getSessionState() == VideoLiveSession.State.IDLE) {
                notifyVideoLiveStopped(session);
            }
        } else if (operate.equals(OPERATE_ON_VIDEO_PAUSE)) {
            session.onVideoPause();
        } else if (operate.equals(OPERATE_ON_SNAPSHOT)) {
            String url = jsonObject.optString(BODY_KEY_URL);
            session.onVideoSnap(url);
        } else if (operate.equals(OPERATE_ON_WATCHER)) {
            // optInt yields 0 when "count" is missing or not numeric, so the session sees a zero
            // count.
            int count = jsonObject.optInt(BODY_KEY_COUNT);
            session.onVideoAudienceCountChanged(count);
        } else if (operate.equals(OPERATE_ON_UPVOTER)) {
            int count = jsonObject.optInt(BODY_KEY_COUNT);
            session.onVideoUpvoteCountChanged(count);
        } else if (operate.equals(OPERATE_ON_REPLAY)) {
            // 收到回放
            final String owner = getOwner(session, jsonObject);
            final String replayUrl = jsonObject.optString(BODY_KEY_URL_REPLAY);
            final String snapUrl = jsonObject.optString(BODY_KEY_URL_SCREEN);
            // The timestamp is the local receipt time in milliseconds; nothing from the message
            // body is used for it.
            final long timestamp = System.currentTimeMillis(); // 收到消息的时间
            TLog.i(TAG, String.format("receive replay tag owner=[%s] replayUrl=[%s] snapUrl=[%s]",
                    owner, replayUrl, snapUrl));

            // Without an owner or a replay URL nothing is reported, and no probe player is
            // created.
            if (TextUtils.isEmpty(owner) || TextUtils.isEmpty(replayUrl)) {
                return;
            }

            // 播放一下视频，获取duration
            final VideoMediaPlayer player = new VideoMediaPlayer(TPApplication.getAppContext());
            player.start(replayUrl, new FrameLayout(TPApplication.getAppContext()));
            notifyVideoReplay(session.getPeerInfo(),
                    owner, replayUrl, snapUrl,
                    timestamp, 0); // duration 为0表示正在检测
            player.setVideoPlayerListener(new VideoPlayerListener() {
                // Remembers a reported error so that a later PLAYING state is ignored; in that
                // case only the first notification, with duration 0, is ever sent.
                VideoPlayerErrorCode error = VideoPlayerErrorCode.NONE;
                @Override
                public void onVideoPlayerStateChanged(VideoPlayerState s) {
                    // On PLAYING with no earlier error, the duration is read before stop() and
                    // reported in a second notification with the same timestamp.
                    if (s == VideoPlayerState.PLAYING && error == VideoPlayerErrorCode.NONE) {
                        long duration = player.getDuration();
                        player.stop();
                        notifyVideoReplay(session.getPeerInfo(),
                                owner, replayUrl, snapUrl,
                                timestamp, duration);
                    }
                }

                @Override
                public void onErrorReport(VideoPlayerErrorCode errorCode) {
                    TLog.i(TAG, "play replayUrl error : + " + errorCode);
                    error = errorCode;
                    player.stop();
                }
            });
        }
    }

    //向对方发送信令
    private void sendRequest(VideoLiveSession session, JSONObject jsonObject) {
        PeerInfo peerInfo = session.getPeerInfo();

        if (peerInfo == null) {
            return;
        }

        if (!mSessionMap.containsKey(peerInfo.peerId)) {
            TLog.w(TAG, "session has removed. can not sendRequest");
            return;
        }

        try {
            // Version is always "1.0". Without a tag only start-record is sent: applyStream on a
            // new session sends operate start-record with version 1.0 and no tag, while a
            // stop-record on that same untagged session is dropped.
            jsonObject.put(BODY_KEY_VERSION, VERSION_DEFAULT);
            if (!TextUtils.isEmpty(session.getTag())) {
                jsonObject.put(BODY_KEY_TAG, session.getTag());
            } else {
                String operate = jsonObject.optString(BODY_KEY_OPERATE);
                if (!OPERATE_START_STREAM.equals(operate)) {
                    TLog.w(TAG, "session must have tag!");
                    return;
                }
            }
        } catch (JSONException e) {
            // A JSON error is only logged; sending continues with whatever fields were already
            // added.
            TLog.printStackTrace(e);
        }
        String content = jsonObject.toString();
        TLog.i(TAG, String.format("VideoEngine::sendRequest peerId=[%s] content=[%s]", session.getPeerInfo().peerId, jsonObject.toString()));
        // peerType 0: 单聊, 1: 群聊
        if (peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            MicroCallInterface microCall = MicroCallActionManager.getInst().getMicroCallInterface(peerInfo.peerId);
            if (microCall != null) {
                microCall.sendRawRequest(RawRequestType.VIDEO, content);
            } else {
                TLog.w(TAG, "sendRequest failed. invalid microCall");
            }
        } else if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            GroupCallInterface groupCall = MicroCallActionManager.getInst().getGroupCallInterface(peerInfo.peerId);
            if (groupCall != null) {
                groupCall.sendRawRequest(RawRequestType.VIDEO, content);
            } else {
                TLog.w(TAG, "sendRequest failed. invalid groupCal");
            }
        }
    }

    private String getOwner(VideoLiveSession session, JSONObject jsonObject) {
        String owner = jsonObject.optString(BODY_KEY_OWNER);
        if (TextUtils.isEmpty(owner)) {
            owner = "";
        } else {
            String[] arr = owner.split("@");
            if (arr.length > 1) {
                owner = arr[0];
            }
        }

        return owner;
    }

    /**
     * for audio raw data callback
     */
    public void setAudioRawDataEnable(boolean enabled) {
        this.mAudioRawDataEnable = enabled;
    }

    public void setAudioRawDataListener(AudioRawDataListener listener) {
        this.mAudioRawDataListener = listener;
    }

    @Override
    public void setAudioRawData(int sampleRate, short[] data, int sampleCount) {
        if (mAudioRawDataListener != null && mAudioRawDataEnable) {
            mAudioRawDataListener.setAudioRawData(sampleRate, data, sampleCount);
        }
    }
}
