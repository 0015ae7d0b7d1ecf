/*
 * Handles the echo seek acceptance handshake over SIP messages. Accepting an invite marks the
 * inviter as a contact mate locally and asks the VoIP service to send them a JSON message whose
 * type field is accept_echo_seek_request; receiving that message marks the sender the same way.
 * Both paths end in onBecameEchoSeekFriend, which saves the user record and notifies listeners.
 */
package com.daltedex.andes.echoseeking.ui;

import android.content.Context;
import android.os.Bundle;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.MicroCallService;

import org.json.JSONException;
import org.json.JSONObject;

public class EchoSeekSipMessageChannel {
    private static final String TAG = "EchoSeekSipMessageChannel";
    //以下为Echo Seek的Sip message协议的json格式的信息
    private static final String MESSAGE_TYPE = "type";
    private static final String MESSAGE_TYPE_VALUE = "accept_echo_seek_request";

    public void acceptEchoSeekRequest(String echoSeekInviterId) {
        onBecameEchoSeekFriend(echoSeekInviterId);
        sendAcceptEchoSeekRequestMessage(echoSeekInviterId);
    }

    /**
     * The VoIP service receives the recipient id and the JSON body in a bundle under the
     * accept-echo-seek action.
     */
    private void sendAcceptEchoSeekRequestMessage(String echoSeekInviterId) {
        Context context = TPApplication.getAppContext();
        Bundle bundle = new Bundle();
        bundle.putString("recipient_id", echoSeekInviterId);
        //放入发给对方信息的内容
        bundle.putString("accept_echo_seek_message", getAcceptEchoRequestMessageContent());
        MicroCallService.startVoipService(context, "com.daltedex.andes.voip.action.ACCEPT_ECHO_SEEK_REQUEST", bundle);
    }

    private String getAcceptEchoRequestMessageContent() {
        JSONObject jsonContent = new JSONObject();
        try {
            jsonContent.put(MESSAGE_TYPE, MESSAGE_TYPE_VALUE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonContent.toString();
    }

    /**
     * Returns true only when the content parses as JSON, its type is the accept value and a
     * PeerInfo is produced from peerId. A missing type field or malformed content throws
     * JSONException, which is logged and yields false.
     */
    public boolean processEchoSeekRequestSipMessage(String peerId, String messageContent) {
        boolean hasSipMessageProcessed = false;
        try {
            PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);
            JSONObject jsonContent = new JSONObject(messageContent);
            String type = jsonContent.getString(MESSAGE_TYPE);
            if (TextUtils.equals(type, MESSAGE_TYPE_VALUE)) {
                if (peerInfo != null) {
                    hasSipMessageProcessed = true;
                    // Uses the peer id from PeerInfo rather than the raw peerId argument.
                    onBecameEchoSeekFriend(peerInfo.peerId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hasSipMessageProcessed;
    }

    private void onBecameEchoSeekFriend(String peerId) {
        UserMetaInfoManager metaInfoManager = UserMetaInfoManager.getInst();
        UserMetaInfo userMetaInfo = metaInfoManager.getUserMetaInfoByUserId(peerId);
        // The user type change is persisted with save before the manager is told that its data
        // changed.
        userMetaInfo.userType = UserType.USER_TYPE_CONTACT_MATE;
        userMetaInfo.save();
        metaInfoManager.onNotifiedDataChange();
        metaInfoManager.notifyPeerProcessDataChange();
    }
}
