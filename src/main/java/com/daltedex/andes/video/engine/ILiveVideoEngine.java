/*
 * Operations a live video engine offers around a VideoLiveSession: status reports, lookup and
 * removal of sessions by id, joining and quitting rooms, applying and releasing streams, upvotes,
 * comments, and incoming SIP messages per room.
 */
package com.daltedex.andes.video.engine;

import org.json.JSONObject;

public interface ILiveVideoEngine {

    void reportStreamStatus(VideoLiveSession liveSession);

    void reportPlayStatus(VideoLiveSession liveSession);

    /**
     * Sessions are found and removed by the same id string.
     */
    VideoLiveSession getLiveSession(String sessionId);

    void removeSession(String sessionId);

    void onReceivedSipMessage(String liveRoomId, JSONObject data);

    void upvote(VideoLiveSession liveSession, int upvoteSinceLast);

    void comment(VideoLiveSession liveSession, String message);

    void applyStream(VideoLiveSession liveSession);

    void releaseStream(VideoLiveSession liveSession);

    void joinLiveRoom(VideoLiveSession liveSession);

    void quitLiveRoom(VideoLiveSession liveSession);

    void stopPlayVideo(VideoLiveSession liveSession);
}
