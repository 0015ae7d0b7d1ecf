/*
 * Runs live video rooms by sending JSON operations as SIP messages through the VoIP service and
 * handling the JSON that comes back. One shared instance keeps a session per room id and records
 * the single room the user is in, together with whether they watch it (audience) or broadcast to
 * it (recorder). Joining or applying for a stream first quits or releases the previously recorded
 * room. Quitting or releasing clears that record. Incoming messages update the matching session's
 * player state and forward comments, audience count and like count to BiBiLiveManager.
 */
package com.daltedex.andes.bibilive.control;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.bibilive.model.BiBiCommentItem;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.video.engine.ILiveVideoEngine;
import com.daltedex.andes.video.engine.VideoLiveSession;
import com.daltedex.andes.video.player.VideoPlayerState;
import com.daltedex.andes.voip.MicroCallService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BiBiLiveEngine implements ILiveVideoEngine {
    private static final String TAG = "BiBiLiveEngine";

    /**
     * Role values stored in CurrentLiveRoomInfo.roleType; clearCurrentLiveRoomInfo uses -1 to mean
     * no room.
     */
    private static final int ROLE_TYPE_RECORDER = 0;
    private static final int ROLE_TYPE_AUDIENCE = 1;

    // SIP消息接口参数Key
    private static final String BODY_KEY_ROOM_ID = "room_id";
    /**
     * Keys shared by outgoing request bodies and incoming SIP messages.
     */
    private static final String BODY_KEY_OPERATE = "operate";
    private static final String BODY_KEY_URL = "url";
    private static final String BODY_KEY_STATUS = "status";
    private static final String BODY_KEY_LIKE = "like";
    private static final String BODY_KEY_COUNT = "count";
    private static final String BODY_KEY_AUDIENCE = "audience";
    private static final String BODY_KEY_COMMENT = "comment";
    private static final String COMMENT_BODY_KEY_AVATAR_URL = "head_image_url";
    private static final String COMMENT_BODY_KEY_USER_ID = "user_id";
    private static final String COMMENT_BODY_KEY_NICK_NAME = "nick_name";
    private static final String COMMENT_BODY_KEY_TEXT = "text";

    // SIP Operate取值
    private static final String OPERATE_LIVE_JOIN = "live-join";
    private static final String OPERATE_LIVE_RECORD_APPLY = "live-record-apply";
    private static final String OPERATE_LIVE_RECORD_STATUS = "live-record-status";
    private static final String OPERATE_LIVE_QUIT = "live-quit";
    private static final String OPERATE_UPVOTE = "live-like";
    private static final String OPERATE_COMMENT = "live-comment";

    // 直播录制状态
    private static final String LIVE_STATUS_START = "START";
    /**
     * Status strings written by reportStreamStatus and releaseStream and matched in
     * onReceivedSipMessage.
     */
    private static final String LIVE_STATUS_PAUSE = "PAUSE";
    private static final String LIVE_STATUS_STOP = "STOP";

    /**
     * Appended to the room id in sendRequest to form the SIP recipient.
     */
    private static final String BIBI_LIVE_SERVER_SUFFIX = "@live.voip.example";

    /**
     * Created lazily in getInstance; only that method is synchronized.
     */
    private static BiBiLiveEngine sInstance;

    /**
     * Sessions keyed by room id, created on demand by getLiveSession and dropped by removeSession.
     */
    private HashMap<String, VideoLiveSession> mSessionMap = new HashMap<>();

    /**
     * The one room the user is in and their role in it; an empty liveRoomId means none, and
     * onReceivedSipMessage treats any message that arrives then as unwanted.
     */
    private CurrentLiveRoomInfo mCurrentLiveRoomInfo;

    public static synchronized BiBiLiveEngine getInstance() {
        if (sInstance == null) {
            sInstance = new BiBiLiveEngine();
        }
        return sInstance;
    }

    /**
     * Masked account phone number, used in comment as the nickname when no nickname is set.
     */
    private String mMarkedPhoneNumber;

    private BiBiLiveEngine() {
        // Read once here, then normalized and masked; later account changes are not picked up by
        // this instance.
        String phoneNumber = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
        phoneNumber = PhoneNumberUtil.getCleanedNormalized(phoneNumber);
        mMarkedPhoneNumber = PhoneNumberUtil.getMaskedPhoneNumber(phoneNumber);
        mCurrentLiveRoomInfo = new CurrentLiveRoomInfo();
        // Starts with role -1 and an empty room id.
        clearCurrentLiveRoomInfo();
    }

    @Override
    public VideoLiveSession getLiveSession(String liveRoomId) {
        // Get-or-create, so this never returns null. Any room id, including one taken from an
        // incoming message, gets a session stored for it.
        VideoLiveSession session = mSessionMap.get(liveRoomId);

        if (session == null) {
            TLog.d(TAG, "getLiveSession: create new session for [%s]", liveRoomId);
            session = new VideoLiveSession(this, liveRoomId);
            mSessionMap.put(liveRoomId, session);
        }

        return session;
    }

    @Override
    public void removeSession(String liveRoomId) {
        VideoLiveSession session = mSessionMap.get(liveRoomId);

        TLog.d(TAG, "removeSession: liveRoomId=[%s], session=[%s]", liveRoomId, session);

        // Detaches the delegate before dropping the session; an unknown id is only logged.
        if (session != null) {
            session.setDelegate(null);
            mSessionMap.remove(liveRoomId);
        }
    }

    @Override
    public void joinLiveRoom(VideoLiveSession session) {
        // Leaves any previously recorded room first. For example, while watching room A, joining B
        // sends a quit for A, then a join for B, and the record becomes (audience, B).
        checkAndClearLastLiveRoomInfo();

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(BODY_KEY_OPERATE, OPERATE_LIVE_JOIN);
            jsonObject.put(BODY_KEY_ROOM_ID, session.getTag());
        } catch (JSONException e) {
            TLog.printStackTrace(e);
            return;
        }

        // The record is updated right after sending, without waiting for a reply. A JSON error
        // returns earlier and leaves the record unchanged.
        sendRequest(session.getTag(), jsonObject);

        updateCurrentLiveRoomInfo(ROLE_TYPE_AUDIENCE, session.getTag());
    }

    @Override
    public void quitLiveRoom(VideoLiveSession session) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(BODY_KEY_OPERATE, OPERATE_LIVE_QUIT);
            jsonObject.put(BODY_KEY_ROOM_ID, session.getTag());
        } catch (JSONException e) {
            TLog.printStackTrace(e);
            return;
        }

        sendRequest(session.getTag(), jsonObject);

        // Clears the record even when this session is not the recorded room.
        clearCurrentLiveRoomInfo();
    }

    @Override
    public void applyStream(VideoLiveSession session) {
        // Same order as joinLiveRoom, but the user is recorded as the broadcaster of this room.
        checkAndClearLastLiveRoomInfo();

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(BODY_KEY_OPERATE, OPERATE_LIVE_RECORD_APPLY);
            jsonObject.put(BODY_KEY_ROOM_ID, session.getTag());
        } catch (JSONException e) {
            TLog.printStackTrace(e);
            return;
        }

        sendRequest(session.getTag(), jsonObject);

        updateCurrentLiveRoomInfo(ROLE_TYPE_RECORDER, session.getTag());
    }

    @Override
    public void releaseStream(VideoLiveSession session) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(BODY_KEY_OPERATE, OPERATE_LIVE_RECORD_STATUS);
            jsonObject.put(BODY_KEY_ROOM_ID, session.getTag());
            // Releasing is sent as a record-status operation with STOP, not as a separate operate
            // value.
            jsonObject.put(BODY_KEY_STATUS, LIVE_STATUS_STOP);
        } catch (JSONException e) {
            TLog.printStackTrace(e);
            return;
        }

        sendRequest(session.getTag(), jsonObject);

        clearCurrentLiveRoomInfo();
    }

    @Override
    public void stopPlayVideo(VideoLiveSession session) {

    }

    @Override
    public void reportStreamStatus(VideoLiveSession session) {
        VideoPlayerState state = session.getPlayerState();
        String streamStatus;

        // Only PLAYING (sent as START) and PAUSE (sent as PAUSE) are reported. Any other state is
        // logged and nothing is sent.
        if (state == VideoPlayerState.PLAYING) {
            streamStatus = LIVE_STATUS_START;
        } else if (state == VideoPlayerState.PAUSE) {
            streamStatus = LIVE_STATUS_PAUSE;
        } else {
            TLog.w(TAG, String.format("should not report stream status. state=[%s] peerId=[%s]",
                    state.toString(),
                    session.getPeerInfo() != null ? session.getPeerInfo().peerId : ""));
            return;
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(BODY_KEY_ROOM_ID, session.getTag());
            jsonObject.put(BODY_KEY_OPERATE, OPERATE_LIVE_RECORD_STATUS);
            jsonObject.put(BODY_KEY_STATUS, streamStatus);
        } catch (JSONException e) {
            TLog.printStackTrace(e);
            return;
        }

        sendRequest(session.getTag(), jsonObject);
    }

    @Override
    public void reportPlayStatus(VideoLiveSession session) {

    }

    @Override
    public void upvote(VideoLiveSession session, int count) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(BODY_KEY_OPERATE, OPERATE_UPVOTE);
            jsonObject.put(BODY_KEY_ROOM_ID, session.getTag());
            // The count is sent exactly as given; it is not checked here.
            jsonObject.put(BODY_KEY_COUNT, count);
        } catch (JSONException e) {
            TLog.printStackTrace(e);
            return;
        }

        sendRequest(session.getTag(), jsonObject);
    }

    @Override
    public void comment(VideoLiveSession session, String content) {
        // Null or empty text sends nothing.
        if (TextUtils.isEmpty(content)) {
            TLog.d(TAG, "comment: content is empty");
            return;
        }

        JSONObject commentObject = new JSONObject();
        PersonalInfoManager pim = PersonalInfoManager.getInst();

        try {
            // Falls back to the masked phone number when no nickname is set.
            String nikeName = PersonalInfoManager.getInst().getNickname();
            if (TextUtils.isEmpty(nikeName)) {
                nikeName = mMarkedPhoneNumber;
            }

            try {
                // The text goes out as Base64 of its UTF-8 bytes, which parseBiBiCommentList
                // reverses; for example "hi" becomes "aGk=" followed by the line break DEFAULT
                // adds. If UTF-8 were unavailable, the text key would be left out but the comment
                // would still be sent.
                commentObject.put(COMMENT_BODY_KEY_TEXT, Base64.encodeToString(content.getBytes("UTF-8"), Base64.DEFAULT));
            } catch (UnsupportedEncodingException e) {
                TLog.w(TAG, "This ridiculous system doesn't support UTF-8!");
            }

            commentObject.put(COMMENT_BODY_KEY_NICK_NAME, nikeName);
            commentObject.put(COMMENT_BODY_KEY_USER_ID, ContactManager.getInst().getHostUserId());
            commentObject.put(COMMENT_BODY_KEY_AVATAR_URL, pim.getAvatarInfo());
        } catch (JSONException e) {
            // A JSONException here leaves commentObject partly filled, and it is still sent below.
            TLog.printStackTrace(e);
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(BODY_KEY_OPERATE, OPERATE_COMMENT);
            jsonObject.put(BODY_KEY_ROOM_ID, session.getTag());
            jsonObject.put(BODY_KEY_COMMENT, commentObject);
        } catch (JSONException e) {
            TLog.printStackTrace(e);
        }

        // Sent even if building the outer object failed part way.
        sendRequest(session.getTag(), jsonObject);
    }

    @Override
    public void onReceivedSipMessage(String liveRoomId, JSONObject jsonObject) {
        if (jsonObject == null) {
            TLog.d(TAG, "onReceivedSipMessage: jsonObject is null");
            return;
        }

        // The room id comes from the message body, not from the liveRoomId argument.
        String roomId = jsonObject.optString(BODY_KEY_ROOM_ID);
        String operateType = jsonObject.optString(BODY_KEY_OPERATE);
        // Creates the session if it is missing, so an unknown room id gets a new map entry here.
        VideoLiveSession session = getLiveSession(roomId);

        TLog.d(TAG, "onReceivedSipMessage: liveRoomId=[%s], jsonObject=[%s], session=[%s]",
                roomId, jsonObject, session);

        // With no recorded room, the message is treated as unwanted: both a quit and a release are
        // sent for its room, and each of them clears the record again.
        if (TextUtils.isEmpty(mCurrentLiveRoomInfo.liveRoomId)) {
            TLog.w(TAG, "onReceivedSipMessage: received useless message from sip server");
            quitLiveRoom(getLiveSession(roomId));
            releaseStream(getLiveSession(roomId));
            return;
        }

        if (TextUtils.isEmpty(operateType) ||
                TextUtils.isEmpty(roomId) ||
                session == null) {
            TLog.w(TAG, "onReceivedSipMessage: invalid argument, return");
            return;
        }

        // Reply to an apply: sets the starting counts, starts the stream from the URL, then
        // forwards the comments as the initial list with the user's own comments kept.
        if (operateType.equals(OPERATE_LIVE_RECORD_APPLY)) {
            // 响应Apply请求，启播放器
            String url = jsonObject.optString(BODY_KEY_URL);
            int upvoteCount = jsonObject.optInt(BODY_KEY_LIKE);
            int audienceCount = jsonObject.optInt(BODY_KEY_AUDIENCE);

            session.setInitArgs(audienceCount, upvoteCount);
            session.onStreamStart(url);

            parseAndNotifyLiveDataChange(session, jsonObject, false, true);
        }
        else if (operateType.equals(OPERATE_LIVE_RECORD_STATUS)) {
            // 响应视频状态更改请求
            String status = jsonObject.optString(BODY_KEY_STATUS);
            if (TextUtils.isEmpty(status)) {
                return;
            }

            // START carries the video URL and counts; the room's creator id comes from
            // BiBiLiveManager and is passed to the session with the URL.
            if (status.equals(LIVE_STATUS_START)) {
                String videoUrl = jsonObject.optString(BODY_KEY_URL);
                int upvoteCount = jsonObject.optInt(BODY_KEY_LIKE);
                int audienceCount = jsonObject.optInt(BODY_KEY_AUDIENCE);

                session.setInitArgs(audienceCount, upvoteCount);
                String creatorId = BiBiLiveManager.getInst().queryLiveCreatorUserId(roomId);
                session.onVideoStart(videoUrl, creatorId);
            }
            else if (status.equals(LIVE_STATUS_PAUSE)) {
                session.onVideoPause();
            }
            else if (status.equals(LIVE_STATUS_STOP)) {
                session.onVideoStop();
            }

            // Runs after every status, including an unrecognized one, and forwards the data as
            // initial data.
            parseAndNotifyLiveDataChange(session, jsonObject, false, true);
        } else if (operateType.equals(OPERATE_COMMENT)) {
            // Comment pushes: the user's own comments are removed from the list sent to
            // BiBiLiveManager, but the session still gets all of them. Any other operate value is
            // ignored.
            parseAndNotifyLiveDataChange(session, jsonObject, true, false);
        }
    }

    /**
     * The session always receives the full parsed list. discardSelfComment filters only the list
     * passed to BiBiLiveManager, and initComment goes to both.
     */
    private void parseAndNotifyLiveDataChange(VideoLiveSession session, JSONObject jsonObject, boolean discardSelfComment, boolean initComment) {
        if (jsonObject == null) return;
        String liveRoomId = jsonObject.optString(BODY_KEY_ROOM_ID);
        // Missing counts read as 0 through optInt.
        int upvoteCount = jsonObject.optInt(BODY_KEY_LIKE);
        int audienceCount = jsonObject.optInt(BODY_KEY_AUDIENCE);

        JSONArray commentArray = jsonObject.optJSONArray(BODY_KEY_COMMENT);

        ArrayList<BiBiCommentItem> list = parseBiBiCommentList(commentArray);
        session.onCommentUpdated(list, initComment);

        ArrayList<BiBiCommentItem> prunedList = new ArrayList<>();
        for (BiBiCommentItem commentItem : list) {
            if (discardSelfComment) {
                if (TextUtils.equals(commentItem.userId, (ContactManager.getInst().getHostUserId()))) {
                    continue;
                }
            }
            prunedList.add(commentItem);
        }

        BiBiLiveManager.getInst().onLiveDataChange(liveRoomId, prunedList, audienceCount, upvoteCount, initComment);
    }

    private ArrayList<BiBiCommentItem> parseBiBiCommentList(JSONArray commentArray) {
        ArrayList<BiBiCommentItem> result = new ArrayList<>();
        // A missing array gives an empty list, so the session and the manager are still notified,
        // with no comments.
        if (commentArray == null) return result;

        int count = commentArray.length();
        for (int i = 0; i < count; ++i) {
            try {
                // An entry that is not a JSON object throws and is skipped; the others are still
                // parsed.
                JSONObject commentObject = commentArray.getJSONObject(i);
                BiBiCommentItem commentItem = new BiBiCommentItem();
                commentItem.avatarUrl = commentObject.optString(COMMENT_BODY_KEY_AVATAR_URL);
                commentItem.userId = commentObject.optString(COMMENT_BODY_KEY_USER_ID);
                commentItem.nickName = commentObject.optString(COMMENT_BODY_KEY_NICK_NAME);
                commentItem.content = commentObject.optString(COMMENT_BODY_KEY_TEXT);
                try {
                    // If the text is not valid Base64, the catch keeps the raw string as the
                    // content. For example, "aGk=" decodes to "hi", but "hello!" fails on the '!'
                    // and is shown as sent.
                    byte[] bytes = Base64.decode(commentItem.content, Base64.DEFAULT);
                    commentItem.content = new String(bytes, "UTF-8");
                } catch (IllegalArgumentException e) {
                    TLog.w(TAG, "Wrong padding");
                } catch (UnsupportedEncodingException e) {
                    TLog.w(TAG, "This ridiculous system doesn't support UTF-8!");
                }

                result.add(commentItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private void sendRequest(String liveRoomId, JSONObject jsonObject) {
        TLog.d(TAG, "sendRequest: liveRoomId=[%s], jsonObject=[%s]", liveRoomId, jsonObject);

        Context context = TPApplication.getAppContext();
        Bundle bundle = new Bundle();
        // The recipient is the room id plus the server suffix, and the body is the JSON text. The
        // service is started with a custom action, and nothing here waits for a result.
        bundle.putString("recipient_id", liveRoomId + BIBI_LIVE_SERVER_SUFFIX);
        bundle.putString("message_content", jsonObject.toString());
        MicroCallService.startVoipService(context, "com.daltedex.andes.voip.action.BIBI_LIVE_MESAGE", bundle);
    }

    private void checkAndClearLastLiveRoomInfo() {
        if (!TextUtils.isEmpty(mCurrentLiveRoomInfo.liveRoomId)) {
            // An audience record is left with a quit and a recorder record with a release; both
            // paths clear the record. Any other role does nothing.
            if (mCurrentLiveRoomInfo.roleType == ROLE_TYPE_AUDIENCE) {
                quitLiveRoom(getLiveSession(mCurrentLiveRoomInfo.liveRoomId));
            } else if (mCurrentLiveRoomInfo.roleType == ROLE_TYPE_RECORDER) {
                releaseStream(getLiveSession(mCurrentLiveRoomInfo.liveRoomId));
            }
        }
    }

    private void updateCurrentLiveRoomInfo(int roleType, String liveRoomId) {
        mCurrentLiveRoomInfo.roleType = roleType;
        mCurrentLiveRoomInfo.liveRoomId = liveRoomId;
    }

    private void clearCurrentLiveRoomInfo() {
        updateCurrentLiveRoomInfo(-1, "");
    }

    /**
     * A single mutable holder that is overwritten in place and reset to (-1, "") rather than
     * replaced.
     */
    private class CurrentLiveRoomInfo {
        public int roleType;
        public String liveRoomId;
    }
}
