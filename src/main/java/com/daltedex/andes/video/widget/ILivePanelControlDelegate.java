/*
 * Actions the live panel's controls ask of their host (playback, mute, danmaku, camera,
 * orientation, upvote, leaving), plus orientation, peer and room-id queries.
 */
package com.daltedex.andes.video.widget;

import com.daltedex.andes.actionmanager.engine.PeerInfo;

public interface ILivePanelControlDelegate {

    void changeDanmakuState(boolean enable);

    void setAudioMute(boolean mute);

    void pausePlay();

    void startPlay();

    void switchCamera();

    void switchOrientation(boolean isLandscapeMode);

    void upvote();

    int getCurrentOrientation();

    PeerInfo getPeerInfo();

    String getLiveRoomId();

    void quitLiveRoom();
}
