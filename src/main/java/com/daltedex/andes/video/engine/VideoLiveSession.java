/*
 * Tracks one live video session, which either publishes the local user's stream (record states) or
 * watches someone else's (play states). Public commands such as applyStream, releaseStream,
 * stopPlayVideo and upvote check the session state, update it through changeSessionState, and then
 * forward to ILiveVideoEngine. The engine and the player report back through the onXxx callbacks,
 * which advance the state and are relayed to SessionDelegate. Session state and player state are
 * kept separately: the player reaching PLAYING promotes RECORD_READY or PLAY_READY to RECORDING or
 * PLAYING. Upvotes sent and received are throttled to one per second, with bursts batched and
 * flushed by delayed Handler runnables. setEnable(true) must move the session out of INIT before
 * applyStream or onVideoStart are accepted.
 */
package com.daltedex.andes.video.engine;

import android.os.Handler;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.bibilive.model.BiBiCommentItem;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.video.player.VideoPlayerErrorCode;
import com.daltedex.andes.video.player.VideoPlayerListener;
import com.daltedex.andes.video.player.VideoPlayerState;

import java.util.ArrayList;

/**
 * Implementing VideoPlayerListener lets player state changes and errors feed into
 * changePlayerState and the delegate.
 */
public class VideoLiveSession implements VideoPlayerListener {
    private static final String TAG = "VideoLiveSession";
    private ILiveVideoEngine mLiveVideoEngine;
    private PeerInfo mPeerInfo; //当前video通讯normal consersation会话信息
    private String mTag; //当前video session唯一表示，用于获取相关事件集合,传入engine
    private String mUrl; //直播url居于streamName,传入session
    private String mOwnerId; //直播主播id，传入session
    private VideoPlayerState mPlayerState; //当前播放器状态
    private int mAudienceCount; //视频观看人数总数
    /**
     * A value of -1 means no total is known yet, so the first received total is stored without
     * notifying the delegate.
     */
    private int mUpvoteCount;
    private SessionDelegate mDelegate;
    /**
     * changeSessionState compares ordinals against IDLE, so every state declared after IDLE is
     * treated as a record or play state; new states must be placed with that in mind.
     */
    public enum  State {
        INIT,
        IDLE,
        //发送视频流，请给予服务器帮忙转发
        RECORD_APPLYING,
        //播放器成功加载视频流，后台视频发布条件满足
        RECORD_READY,
        //后台开始视视频发布
        RECORDING,

        //播放器成功拉取视频流，准备播放
        PLAY_READY,
        //后台开始拉流,前台视频开始播放
        PLAYING
    }
    private State mSessionState;

    /**
     * new Handler() binds to the constructing thread's Looper, so the delayed upvote runnables run
     * on that thread, and that thread must have a Looper.
     */
    private Handler mHander;
    /**
     * Starts at 0, so the first upvote's elapsed time is far above one second and it is sent at
     * once.
     */
    private long mUpvoteLastSendTime;
    private long mUpvoteLastRecvTime;
    /**
     * Local upvotes held back by the send throttle; mUpvoteTempTotalCount holds the latest
     * received total held back by the receive throttle.
     */
    private int mUpvoteNotSendCount;
    private int mUpvoteTempTotalCount;
    private static final long UPVOTE_MINI_DURATION_MILLS = 1 * 1000; //1s最极限频率

    public interface  ISessionStateListener {
        void onVideoSessionStateChanged(State sessionState);
        void dismissChatPanel();
        void onHideVideoPanel();
    }

    /**
     * mTag is left unset here; the session starts in INIT.
     */
    public VideoLiveSession(ILiveVideoEngine liveVideoEngine, final PeerInfo peerInfo) {
        mHander = new Handler();
        mPeerInfo = peerInfo;
        mLiveVideoEngine = liveVideoEngine;
        mSessionState = State.INIT;
        mPlayerState = VideoPlayerState.INIT;
        mUpvoteCount = -1;
    }

    /**
     * The room id becomes the tag, and mPeerInfo stays null.
     */
    public VideoLiveSession(ILiveVideoEngine liveVideoEngine, final String liveRoomId) {
        mHander = new Handler();
        setTag(liveRoomId);
        mLiveVideoEngine = liveVideoEngine;
        mSessionState = State.INIT;
        mPlayerState = VideoPlayerState.INIT;
        mUpvoteCount = -1;
    }

    /**
     * Enabling only moves INIT to IDLE, and any other state is kept. Disabling goes through reset,
     * which stops publishing or playback first.
     */
    public void setEnable(boolean enable) {
        if(enable) {
            if(mSessionState == State.INIT)  {
                changeSessionState(State.IDLE);
            } //不然保持原状，可以响应事件
        } else {
            reset();
        }
    }

    public boolean isEnable(){
        return mSessionState != State.INIT;
    }

    public interface SessionDelegate {
        /**
         * @param newCount 增加的赞的数量，不是totalCount
         */
        void onUpvoteChanged(final VideoLiveSession session, int totalCount, int newCount);
        void onAudienceChanged(final VideoLiveSession session, int audienceCount);
        void onCommentResult(final VideoLiveSession session, final ArrayList<BiBiCommentItem> commentItemList, boolean isInitComment);
        void onVideoSessionStateChanged(final VideoLiveSession session, State oldState, State newState);
        void onVideoPlayerStateChanged(final VideoLiveSession session, VideoPlayerState oldState, VideoPlayerState newState);
        void onVideoPlayerError(final VideoLiveSession session, VideoPlayerErrorCode errorCode);
        void onVideoSnap(final VideoLiveSession session, String msg);
        void onQuit(final VideoLiveSession session);
    }
    public void setDelegate(SessionDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * The engine must be stopped before the state becomes INIT, because releaseStream and
     * stopPlayVideo reject calls outside record or play states.
     */
    private void reset() {
        if(isRecordState()) {
            releaseStream();
        } else if(isPlayState()) {
            stopPlayVideo();
        }//不在record或者play状态，不去调用停止播放视频，只清理session状态
        clearLiveInfo();
        changeSessionState(State.INIT);
    }

    /**
     * Cancelling both runnables stops a delayed flush from sending or reporting counts after the
     * stream is over.
     */
    private void clearLiveInfo() {
        mUrl = null;
        mOwnerId = null;
        mAudienceCount = 0;
        mUpvoteCount = -1;
        mHander.removeCallbacks(mCheckRecvUpvoteRunnable);
        mUpvoteTempTotalCount = 0;
        mHander.removeCallbacks(mCheckSendUpvoteRunnable);
        mUpvoteNotSendCount = 0;
    }

    /**
     * session状态改变，至需要调用外部此方法
     */
    private void changeSessionState(State sessionState) {
        TLog.i(TAG, "session::changeSessionState=[%s]", sessionState.toString());
        final State oldState = mSessionState;
        // Moving from any state after IDLE back to IDLE clears the live info. For example, PLAYING
        // to IDLE wipes the url, owner and counts, while INIT to IDLE does not. The delegate is
        // told on every call, even when the new state equals the old one.
        mSessionState = sessionState;
        //ready之后，都是属于record或者play状态
        if(oldState.ordinal() > State.IDLE.ordinal() && sessionState == State.IDLE) {
            //返回idle状态，清理直播信息
            clearLiveInfo();
        }
        if(mDelegate != null) {
            mDelegate.onVideoSessionStateChanged(this, oldState, sessionState);
        }
    }

    /**
     * 播放器状态改变时调用此方法
     */
    private void changePlayerState(VideoPlayerState playerState) {
        TLog.i(TAG, "session::changePlayerState=[%s]", playerState.toString());
        final VideoPlayerState oldState = mPlayerState;
        mPlayerState = playerState;
        // A player reaching PLAYING promotes the session to RECORDING or PLAYING first. The status
        // report then runs, and it only reaches the engine while the player is PLAYING or PAUSE.
        // The delegate hears about the player change after any session change.
        if(isRecordState()) {
            if(playerState == VideoPlayerState.PLAYING) {
                changeSessionState(State.RECORDING);
            }
            reportStreamStatus();
        } else if (isPlayState()){
            if(playerState == VideoPlayerState.PLAYING) {
                changeSessionState(State.PLAYING);
            }
            reportPlayStatus();
        }

        if(mDelegate != null) {
            mDelegate.onVideoPlayerStateChanged(this, oldState, playerState);
        }
    }

    public boolean isRecordState() {
        return mSessionState == State.RECORD_APPLYING
                || mSessionState == State.RECORD_READY
                || mSessionState == State.RECORDING;
    }

    public boolean isPlayState() {
        return mSessionState == State.PLAY_READY
                || mSessionState == State.PLAYING;
    }

    /**
     * Depends only on player state, not session state.
     */
    public boolean isWorkingState() {
        return mPlayerState == VideoPlayerState.PLAYING
                || mPlayerState == VideoPlayerState.PAUSE;
    }

    private String getStateStr() {
        return String.format("sessionState=[%s] playerState=[%s]", mSessionState, mPlayerState);
    }

    //netlive info
    public void setTag(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public PeerInfo getPeerInfo() {
        return mPeerInfo;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    /**
     * A non-negative upvote count makes the next received total notify the delegate with the
     * difference.
     */
    public void setInitArgs(int audienceCount, int upvoteCount) {
        mAudienceCount = audienceCount;
        mUpvoteCount = upvoteCount;
    }

    public int getAudienceCount() {
        return mAudienceCount;
    }

    public int getUpvoteCount() {
        return mUpvoteCount;
    }

    public State getSessionState() {
        return mSessionState;
    }

    public VideoPlayerState getPlayerState() {
        return mPlayerState;
    }

    /**
     * 申请发视频
     */
    public void applyStream() {
        // PLAY_READY is accepted so a viewer with stopped playback can switch to publishing. The
        // state changes before the engine call, so onStreamStart finds RECORD_APPLYING.
        if(mSessionState != State.IDLE && mSessionState != State.PLAY_READY) {
            TLog.w(TAG, "session::invalid call-[applyStream] " + getStateStr());
            return;
        }
        mOwnerId = ContactManager.getInst().getHostUserId();
        changeSessionState(State.RECORD_APPLYING);
        mLiveVideoEngine.applyStream(this);
    }

    /**
     * 释放流
     */
    public void releaseStream() {
        if(!isRecordState()) {
            TLog.w(TAG, "session::invalid call-[releaseStream] " + getStateStr());
            return;
        }
        // IDLE reached from a record state clears the url, owner and counts before the engine is
        // asked to release.
        changeSessionState(State.IDLE);
        mLiveVideoEngine.releaseStream(this);
    }

    /**
     * 停止播放视频
     */
    public void stopPlayVideo() {
        if(!isPlayState()) {
            TLog.w(TAG, "session::invalid call-[stopPlayVideo] " + getStateStr());
            return;
        }
        // Drops back to PLAY_READY, not IDLE, so the url and owner are kept. Pending local upvotes
        // are discarded, not sent.
        changeSessionState(State.PLAY_READY);
        mHander.removeCallbacks(mCheckSendUpvoteRunnable);
        mUpvoteNotSendCount = 0;
        mLiveVideoEngine.stopPlayVideo(this);
    }

    /**
     * engine问询针对当前session的数据
     */
    private void reportStreamStatus() {
        // Reports only while the player is PLAYING or PAUSE.
        if(isRecordState() && isWorkingState()) {
            mLiveVideoEngine.reportStreamStatus(this);
        }
    }

    private void reportPlayStatus() {
        if(isPlayState() && isWorkingState()) {
            mLiveVideoEngine.reportPlayStatus(this);
        }
    }

    /**
     * 点赞
     */
    public void upvote(int count) {
        // Upvotes are accepted only while watching someone else's stream with the player PLAYING
        // or PAUSE.
        if(!isPlayState() || !isWorkingState()) {
            TLog.w(TAG, "session::invalid call-[upvote] " + getStateStr());
            return;
        }
        doUpvote(count);
    }

    /**
     * Suppose a send at t=0 with count 1 goes out. A call at t=300 with 2 is held, and a flush is
     * posted for t=1300. At t=600, 3 more makes the pending count 5. At t=1300 doUpvote(0) sees
     * 1300 ms elapsed and sends 5. Only the first held upvote posts the timer.
     */
    private void doUpvote(int newCount) {
        long currentTime = System.currentTimeMillis();
        long duration = currentTime - mUpvoteLastSendTime;
        if(duration < UPVOTE_MINI_DURATION_MILLS) {
            if(mUpvoteNotSendCount == 0) {
                //重置执行点
                mHander.removeCallbacks(mCheckSendUpvoteRunnable);
                mHander.postDelayed(mCheckSendUpvoteRunnable, UPVOTE_MINI_DURATION_MILLS);
            }
            mUpvoteNotSendCount += newCount;
        } else {
            mLiveVideoEngine.upvote(this, mUpvoteNotSendCount + newCount);
            mUpvoteNotSendCount = 0;
            mUpvoteLastSendTime = currentTime;
        }
    }

    private Runnable mCheckSendUpvoteRunnable = new Runnable() {
        @Override
        public void run() {
            checkSendUpvote();
        }
    };

    /**
     * Flushes only when counts remain. stopPlayVideo and clearLiveInfo zero the count and cancel
     * this runnable.
     */
    private void checkSendUpvote() {
        TLog.i(TAG, String.format("checkSendUpvote upvote not send count=[%d]", mUpvoteNotSendCount));
        if(mUpvoteNotSendCount > 0) {
            doUpvote(0);
        }
    }

    //-------------------------------------------------
    //engine向session汇报数据

    public void onStreamStart(String url) {
        // Stores the publish url and moves to RECORD_READY; RECORDING follows once the player
        // reports PLAYING.
        if(mSessionState != State.RECORD_APPLYING) {
            TLog.w(TAG, "session::invalid call-[onStreamStart] " + getStateStr());
            return;
        }
        mUrl = url;
        changeSessionState(State.RECORD_READY);
    }

    /**
     * @param owner 主播id, 或者用户id
     */
    public void onVideoStart(String url, String owner) {
        // releaseStream leaves the session in IDLE, so the check below passes.
        if(isRecordState()) {
            //在发送数据直播流的情况下，不能进行播放其他人的直播
            TLog.i(TAG, "session::onVideoStart releaseStream   " + getStateStr());
            releaseStream();
        }
        // Accepted from IDLE or a play state, so a new url can replace the current one while
        // watching.
        if(mSessionState != State.IDLE && !isPlayState()) {
            TLog.w(TAG, "session::invalid call-[onVideoStart] " + getStateStr());
            return;
        }
        mUrl = url;
        mOwnerId = owner;
        changeSessionState(State.PLAY_READY);
    }

    public void onVideoStop() {
        // Moves to IDLE, which clears the live info; the engine is not called.
        if(!isPlayState() && !isRecordState()) {
            TLog.w(TAG, "session::invalid call-[onVideoStop] " + getStateStr());
            return;
        }
        changeSessionState(State.IDLE);
    }

    public void onVideoPause() {
        if(isPlayState()) {
            // PAUSE still counts as a working state, so reportPlayStatus reaches the engine.
            changePlayerState(VideoPlayerState.PAUSE);
        } else {
            TLog.w(TAG, "session::invalid call-[onVideoPause] " + getStateStr());

        }
    }

    public void onVideoSnap(String msg) {
        if(mDelegate != null) {
            mDelegate.onVideoSnap(this, msg);
        }
    }

    public void onVideoAudienceCountChanged(int totalCount) {
        // The delegate is told only when the count differs.
        if(mAudienceCount != totalCount) {
            mAudienceCount = totalCount;
            if(mDelegate != null) {
                mDelegate.onAudienceChanged(this, mAudienceCount);
            }
        }
    }

    public void onVideoUpvoteCountChanged(int totalCount) {
        // Same throttle as sending. Suppose mUpvoteCount is 10 and the last receive was at t=0. At
        // t=400 a total of 12 is held, with a check posted for t=1400. At t=900 the total 15
        // replaces it. At t=1400 checkRecvUpvote passes 15 and the delegate gets total 15, new 5.
        if(totalCount == mUpvoteCount) {
            return;
        }
        final long currentTime = System.currentTimeMillis();
        long duration = currentTime - mUpvoteLastRecvTime;
        if(duration < UPVOTE_MINI_DURATION_MILLS) {
            if(mUpvoteTempTotalCount == 0) {
                //重置执行点
                mHander.removeCallbacks(mCheckRecvUpvoteRunnable);
                mHander.postDelayed(mCheckRecvUpvoteRunnable, UPVOTE_MINI_DURATION_MILLS);
            }
            mUpvoteTempTotalCount = totalCount;
        } else {
            //初次进入这个界面,默认的是-1， 初次进入不需要显示
            final boolean shouldNotify = mUpvoteCount >= 0;
            // The difference from the last reported total, not from the held totals in between.
            final int newCount = totalCount - mUpvoteCount;
            mUpvoteCount = totalCount;
            if(shouldNotify && mDelegate != null) {
                mDelegate.onUpvoteChanged(this, totalCount, newCount);
            }
            mUpvoteLastRecvTime = currentTime;
            mUpvoteTempTotalCount = 0;
        }
    }

    public void onCommentUpdated(ArrayList<BiBiCommentItem> commentItemList, boolean isInitComment) {
        if (mDelegate != null) {
            mDelegate.onCommentResult(this, commentItemList, isInitComment);
        }
    }

    private Runnable mCheckRecvUpvoteRunnable = new Runnable() {
        @Override
        public void run() {
            checkRecvUpvote();
        }
    };

    private void checkRecvUpvote() {
        TLog.i(TAG, String.format("checkRecvUpvote.  temp count=[%d]", mUpvoteTempTotalCount));
        // A held total of 0 is not flushed by the timer.
        if(mUpvoteTempTotalCount > 0) {
            onVideoUpvoteCountChanged(mUpvoteTempTotalCount);
        }
    }
    //----------------------------------------------------


    /**
     * @param state 播放器的播放状态
     */
    @Override
    public void onVideoPlayerStateChanged(final VideoPlayerState state) {
        changePlayerState(state);
    }

    @Override
    public void onErrorReport(final VideoPlayerErrorCode errorCode) {
        // NONE is ignored; any other code is logged and passed to the delegate.
        if(errorCode != VideoPlayerErrorCode.NONE) {
            TLog.w(TAG, "session::onErrorReport errorCode=[%s]", errorCode.toString());
            if(mDelegate != null) {
                mDelegate.onVideoPlayerError(this, errorCode);
            }
        }
    }

    /**
     * Only notifies the delegate; the session state is left unchanged.
     */
    public void onQuitSession() {
        if(mDelegate != null) {
            mDelegate.onQuit(VideoLiveSession.this);
        }
    }
}
