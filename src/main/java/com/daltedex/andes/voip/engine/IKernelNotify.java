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
    void onReceiveOfflineVoice(String senderID, String phoneNumber, String recordID, long messageSeqID, int duration,
                               long sentTime, long receiveTime, int privacy);
    void onPlaybackComplete();
    void onRecordStatus(int status, String peer, int msgID, byte[] data);
    void onOnlineStateChange(boolean isOnline);
    void onIncomingCall(MicroCall call);
}
