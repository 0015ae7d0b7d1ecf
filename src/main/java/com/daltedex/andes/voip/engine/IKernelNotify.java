/*
 * Account-level callbacks outside any single group: lost connection and online changes, group
 * invites and restores, incoming MicroCall, text and offline voice messages, recording and
 * playback results, and rejection for a bad password or unsupported version.
 */
package com.daltedex.andes.voip.engine;

import com.daltedex.andes.voip.IGroupMember;

import java.util.Map;

public interface IKernelNotify {
    void onConnectionLost();
    void onInviteJoinGroup(GroupCall call, IGroupMember inviter);
    void onRestoreGroup(GroupCall call);
    void onUnsupportedVersion();
    void onBadPassword();
    void onReceiveMessage(String senderID, String message, Map<String, String> param);
    void onReceive3rdPartyVideoMessage(String senderID, String message);
    void onReceiveOfflineVoice(String senderID, String owner, String pullUrl, long timestamp, int duration,
                               long roomId, long sentenceId, int senderRole);
    void onPlaybackComplete();
    void onRecordStatus(int status, String userData, int duration, byte[] data);
    void onOnlineStateChange(boolean isOnline);
    void onIncomingCall(MicroCall call);
}
