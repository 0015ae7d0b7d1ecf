/*
 * Application-wide listener for the calling core: online status, incoming one-to-one calls, group
 * invites and restores, free-form messages, third-party video messages, version and password
 * rejections, offline voice notices and recording progress.
 */
package com.daltedex.andes.voip;

import java.util.Map;

public interface MicroCoreNotifyCallback {

    void onOnlineStatusChanged(boolean isOnline);

    void onIncomingMicroCall(MicroCallInterface microCallInterface);

    void onGroupInvite(GroupCallInterface groupCallInterface, IGroupMember inviter);

    void onGroupRestore(GroupCallInterface groupCallInterface);

    void onArbitraryMessage(String type, String subject, Map<String,
             String> content);

    void onReceive3rdPartyVideoMessage(String peerInfo, String message);

    void onUnsupportedVersion();

    void onBadPassword();

    /**
     * Values for the state argument of onRecordStatus; the two emoji states go with the
     * emojiImageData argument.
     */
    int RECORD_STATUS_STARTED = 0;
    int RECORD_STATUS_FAILED = 1;
    int RECORD_STATUS_FINISHED = 2;
    int RECORD_STATUS_TIMEOUT = 3;
    int RECORD_STATUS_EMOJI_FINISH = 4;
    int RECORD_STATUS_EMOJI_FLOATING = 5;

    /**
     * Tells the listener about one offline voice message: sender, ids, duration, format, record
     * time, usage and a state code.
     */
    void onOfflineVoice(String from,
                        String offlineId, String fileId,
                        long duration, int format, long recordTime,
                        long usage, int state);

    void onRecordStatus(int state, String extra, int format, byte[] emojiImageData);
}
