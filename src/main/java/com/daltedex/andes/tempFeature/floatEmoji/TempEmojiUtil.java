/*
 * Turns incoming emoji push messages into local sound, animation triggers and stored chat
 * messages, and sends the outgoing push for a chosen emoji. processEmojiPushMessage parses the
 * push and drops it for blacklisted peers (clearing their call log) or for type-1 peers that
 * existsAndesGroup does not confirm. It then sends 3D emoticons to process3Dresult and other
 * emojis through voice playback and the state driver's animation trigger. Both paths end in
 * receiveEmoticonMessage, which repeats the filters, saves the message through
 * saveEmotionVoiceData and starts the VoIP service. The class keeps no state of its own and works
 * only through the managers reached by getInst().
 */
package com.daltedex.andes.tempFeature.floatEmoji;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.BlackListManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.ILocalAudioPlayListener;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.messagereminder.MessageReminderManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.actionmanager.playback.LocalAudioType;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.emoticon.EmoticonManager;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.tempFeature.floatEmoji.animation.ChatPanelAnimationLayout;
import com.daltedex.andes.tempFeature.floatEmoji.animation.ChatPanelFloatEmojiLayout;
import com.daltedex.andes.tempFeature.floatEmoji.animation.ChatPanelTyperLayout;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.chatpanel.ChatStatusDisplayManager;
import com.daltedex.andes.ui.widgets.chatpanel.ChatStatusType;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.PushMessageUtil;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.voip.MicroCallTalkState;

public class TempEmojiUtil {

    public static final String TAG = "TempEmojiUtil";

    /**
     * Handles an emoji push from peerId. The blacklist and group checks run after the payload is
     * parsed, and both return before any sound, animation or storage happens.
     */
    public static void processEmojiPushMessage(final String peerId, String pushMessage){
        final PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);
        FloatEmojiMessageData floatEmojiMessageData = PushMessageUtil.analyzeEmojiPushMessage(peerId,pushMessage);
        String emoticonUrl = null;
        final EmojiData emojiData;
        String emojiId = floatEmojiMessageData.emojiId;
        String groupId = floatEmojiMessageData.groupId;
        if (UserMetaInfoManager.getInst().isInBlackList(peerId)) {
            BlackListManager.getInst().clearCallLog(peerId);
            return;
        }
        // Type-1 peers are accepted only when existsAndesGroup confirms peerId; peers of other
        // types skip this check entirely.
        if (peerInfo != null && peerInfo.peerType == 1
                && !GroupMetaInfoManager.getInst().existsAndesGroup(peerId)) {
            TLog.d(TAG, "do not exist andes group, reject float emoji");
            return;
        }
        // 3D emoticons take their own path, which never calls triggerEmojiDataPlay. The else path
        // leaves emoticonUrl null when it stores the message.
        if(EmoticonManager.is3DEmoticon(emojiId)){
            process3Dresult(emojiId,peerId,groupId, peerInfo);
        } else {
            emojiData = EmojiModelManager.getInst().getEmojiDataFromId(floatEmojiMessageData.groupId, floatEmojiMessageData.emojiId);

            // When the peer has no micro-call interface, no voice plays and no animation is
            // triggered, but the message is still stored at the end of this branch.
            MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(peerInfo.peerId);

            if (microCallInterface != null) {
                // The voice plays only while the talk state is idle, so it does not overlap a live
                // talk. The animation trigger below runs in any state, as long as emojiData
                // resolved.
                if(microCallInterface.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_IDLE){
                    if(emojiData != null) {
                        playEmojiVoice(peerInfo, emojiData, EmojiModelManager.getInst().getFileBuffer(emojiData, floatEmojiMessageData.groupId));
                    }
                }

                if (emojiData != null) {
                    StateEngine.getInst().getStateDriver().triggerEmojiDataPlay(PeerInfo.generatePeerInfo(peerId), floatEmojiMessageData.title, emojiData.animationType );
                }
            }
            // The peer is passed as both the conversation and the talker, because the push came
            // straight from that peer.
            receiveEmoticonMessage(peerId,peerId,floatEmojiMessageData.emojiId,floatEmojiMessageData.groupId,floatEmojiMessageData.title,emoticonUrl);
        }
    }

    /**
     * Handles a 3D emoticon and, being public, repeats the blacklist check for direct callers. The
     * URL is resolved and on3DEmoticonReceive fires before any call-state check, so the emoticon
     * is reported even when no voice plays. The voice needs an idle micro-call and a resolved
     * emojiData.
     */
    public static void process3Dresult(String emojiId, String peerId, String groupId, PeerInfo peerInfo){
        if (UserMetaInfoManager.getInst().isInBlackList(peerId)) {
            BlackListManager.getInst().clearCallLog(peerId);
            return;
        }
        final EmojiData emojiData = EmojiModelManager.getInst().get3DEmojiDataById(emojiId);
        MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(peerInfo.peerId);

        String emoticonUrl = EmoticonManager.get3DEmoticonUrl(emojiData);
        EmoticonManager.getInst().on3DEmoticonReceive(peerId, emoticonUrl);
        if (microCallInterface != null && microCallInterface.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_IDLE && emojiData != null){
            playEmojiVoice(peerInfo, emojiData, EmojiModelManager.getInst().getFileBuffer(emojiData,groupId));
        }
        // Stored with an empty title, whereas the other path passes the push's title.
        receiveEmoticonMessage(peerId,peerId,emojiId,groupId, "",emoticonUrl);
    }

    /**
     * Plays the emoji's sound bytes through the local audio player and mirrors playback in the
     * talk UI as if the peer were speaking. Any null argument, including a missing file buffer,
     * only logs a warning and plays nothing.
     */
    private static void playEmojiVoice(final PeerInfo peerInfo, final EmojiData emojiData, byte[] filebuffer){
        if(peerInfo == null || emojiData == null || filebuffer == null){
            TLog.w(TAG, "playEmojiVoice: illegal arguments, return");
            return;
        }

        StateEngine.getInst().getLocalAudioPlayer().startPlayAudioBytes(LocalAudioType.VOICE_EMOTION, emojiData.id, filebuffer, new ILocalAudioPlayListener() {
            @Override
            public void onLocalAudioPlayStart(LocalAudioInfo param) {
                TLog.i(TAG, "float emoji play start");
                // Marks the kernel busy for the length of playback. The completed and failed
                // callbacks both reset it to false and return the flow window, state driver and
                // status display to idle.
                MicroCallService.setKernelBusy(TPApplication.getAppContext(), true);

                FlowWindowModelManager.getInst().changeStateToListening(peerInfo.peerId);
                StateEngine.getInst().getStateDriver().triggerStartListen(peerInfo);
                StateEngine.getInst().getBeepSoundPlayer().playBiBi();
                StateEngine.getInst().getChatStatusDisplayManager().onTalkStatusChange(peerInfo, peerInfo.peerId, null, MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING, null);
            }


            @Override
            public void onLocalAudioPlayCompleted(LocalAudioInfo param) {
                TLog.i(TAG, "float emoji play complete");
                MicroCallService.setKernelBusy(TPApplication.getAppContext(), false);

                FlowWindowModelManager.getInst().changeStateToIdle(peerInfo.peerId);
                StateEngine.getInst().getStateDriver().triggerEnterTalkIdle(peerInfo);
                StateEngine.getInst().getChatStatusDisplayManager().onTalkStatusChange(peerInfo, peerInfo.peerId, null, MicroCallTalkState.MICROCALL_TALK_STATE_IDLE, null);
            }

            @Override
            public void onLocalAudioPlayFailed(LocalAudioInfo param) {
                TLog.i(TAG, "float emoji play failed");
                MicroCallService.setKernelBusy(TPApplication.getAppContext(), false);

                // Same reset as on completion; only the order of the state-driver and flow-window
                // calls differs.
                StateEngine.getInst().getStateDriver().triggerEnterTalkIdle(peerInfo);
                FlowWindowModelManager.getInst().changeStateToIdle(peerInfo.peerId);
                StateEngine.getInst().getChatStatusDisplayManager().onTalkStatusChange(peerInfo, peerInfo.peerId, null, MicroCallTalkState.MICROCALL_TALK_STATE_IDLE, null);
            }
            @Override
            public void onProgressUpdated(LocalAudioInfo localAudioInfo, int currentProgress, int totalProgress) {
                // Progress is only logged and changes no state.
                TLog.i(TAG, "async emoji play progress update : " + currentProgress);
            }
        });
    }

    /**
     * Replaces whatever rootView holds with a new layout for the given type. TYPE_NONE returns
     * before clearing, so an animation already on screen stays. A type with no case here clears
     * the root and adds nothing.
     */
    public static void playFloatEmojiAnimation(FrameLayout rootView, String title, EmojiData.AnimationType animationType){

        if(animationType == EmojiData.AnimationType.TYPE_NONE) {
            return;
        }

        if(rootView.getChildCount() > 0){
            rootView.removeAllViews();
        }
        ChatPanelAnimationLayout chatPanelAnimationLayout = null;
        switch (animationType){
            case TYPE_NORMAL:
                chatPanelAnimationLayout = new ChatPanelFloatEmojiLayout(rootView.getContext());
                break;
            case TYPE_TYPER:
                chatPanelAnimationLayout = new ChatPanelTyperLayout(rootView.getContext());
                break;
            default:
                break;
        }
        if(chatPanelAnimationLayout != null) {
            rootView.addView(chatPanelAnimationLayout, LayoutParaUtil.fullPara());

            // The cast requires the root's params to be FrameLayout.LayoutParams, or it throws
            // ClassCastException. The size passed on is the declared width and height from those
            // params, not the measured size.
            FrameLayout.LayoutParams rootLayoutPara = (FrameLayout.LayoutParams) rootView.getLayoutParams();
            // setLayoutSize must run before startAnimation, because ChatPanelFloatEmojiLayout
            // places and moves its items from mWidth and mHeight.
            chatPanelAnimationLayout.setLayoutSize(rootLayoutPara.width, rootLayoutPara.height);
            chatPanelAnimationLayout.startAnimation(title);
        }
    }

    /**
     * Sends the emoji's group, id and title as a push to this one peer, then sets the local chat
     * status: PLAYING_EMOTION when isSingleConnect is true, otherwise ASYNC_EMOJI_SENT.
     */
    public static void sendFloatEmoticon(PeerInfo peerInfo, String groupId, boolean isSingleConnect, byte[] fileBuffer, EmojiData emojiData){
        PushMessageUtil.sendMessage(new String[]{peerInfo.peerId},PushMessageUtil.getEmojiPushContent(groupId, emojiData.id, emojiData.title));
        ChatStatusDisplayManager chatStatusDisplayManager = StateEngine.getInst().getChatStatusDisplayManager();
        chatStatusDisplayManager.updateChatStatusType(peerInfo,isSingleConnect ? ChatStatusType.PLAYING_EMOTION : ChatStatusType.ASYNC_EMOJI_SENT);
    }

    /**
     * Persists one emoticon message. The content field holds the MessageContentEmoticon JSON,
     * while emoticonUrl is also kept in its own field. roomId and sentenceId are fixed at 0.
     */
    public static void saveEmotionVoiceData(String peerId, String talkerId, String emoticonId, String groupId, String title, final String emoticonUrl, long timestamp, long duration, boolean isUnread, int messageType) {
        MessageContentEmoticon AsynEmoticonVoiceMessage = new MessageContentEmoticon(emoticonId, groupId, title, emoticonUrl,duration);
        ChatMessageMetaInfo message = new ChatMessageMetaInfo();

        message.timestamp = timestamp;
        message.isUnread = isUnread;

        message.peerId = peerId;
        message.senderId = talkerId;
        message.messageType = messageType;

        message.roomId = 0;
        message.sentenceId = 0;
        message.emoticonUrl = emoticonUrl;

        message.messageContent = AsynEmoticonVoiceMessage.toJsonString();

        // The row is saved before the unread increment and the listener notification, so listeners
        // are told only after it is stored.
        message.save();
        //update message unread count
        if(isUnread){
            MessageReminderManager.incUnreadCount(peerId);
        }
        TLog.e("tester", "notifiy chat message change : " + peerId + "|||" + talkerId);
        StateEngine.getInst().getChatMessageManager().notifyListenerChatMessageChange(peerId, talkerId);
    }

    /**
     * Stores a received emoticon and starts the VoIP service. A null PeerInfo for either id drops
     * the message silently. The blacklist and group checks are repeated here, so process3Dresult
     * also passes through them.
     */
    private static void receiveEmoticonMessage(String peerId, String talkerId,String emoticonId,String groupId,String title, String emoticonUrl) {
        PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);
        PeerInfo senderInfo = PeerInfo.generatePeerInfo(talkerId);
        if ((peerInfo == null)||(senderInfo == null)) {
            return;
        }
        Log.d(TAG, "onOfflineVoice: " + peerInfo.peerId);

        // 消息来自对方，可能在黑名单中
        if (UserMetaInfoManager.getInst().isInBlackList(peerInfo.peerId)) {
            BlackListManager.getInst().clearCallLog(peerId);
            return;
        }

        if (peerInfo.peerType == 1
                && !GroupMetaInfoManager.getInst().existsAndesGroup(peerId)) {
            TLog.d(TAG, "do not exist andes group, reject offline voice");
            return;
        }

        // Meta info for the peer is refreshed before the message is saved.
        StateEngine.getInst().getStateDriver().triggerUpdateMetaInfo(peerInfo, null, null);

        MicroCallTalkState state = MicroCallActionManager.getInst().getMicroTalkState(peerId);
        // Any talk state other than idle marks the message unread. For example, in the listening
        // state it is saved unread and the unread count goes up; in idle it is saved as read.
        boolean isUnread = (state != MicroCallTalkState.MICROCALL_TALK_STATE_IDLE);
        // Passes the fixed message type 10 and duration 0; the timestamp is the time of receipt.
        saveEmotionVoiceData(peerId, talkerId,emoticonId,groupId, title,emoticonUrl ,System.currentTimeMillis(), 0, isUnread, 10);
        Bundle intentBundle=new Bundle();
        String pullUrl = "local://";
        intentBundle.putString("peer_id",talkerId);
        intentBundle.putString("pull_url",pullUrl);
        // The same RECEIVE_MESSAGE_3D_EMOTICON action is used for normal and 3D emojis alike. The
        // bundle carries the talker as peer_id and the fixed pull_url.
        MicroCallService.startVoipService(TPApplication.getAppContext(), "com.daltedex.andes.voip.action.RECEIVE_MESSAGE_3D_EMOTICON", intentBundle);
    }


}
