package com.daltedex.andes.actionmanager.chatmessage;

import android.media.AudioManager;

import com.daltedex.andes.actionmanager.AppStateManager;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.beepsound.BeepSoundConfig;
import com.daltedex.andes.actionmanager.engine.ILocalAudioPlayListener;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.messagereminder.MessageReminderManager;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo_Table;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageManager implements ILocalAudioPlayListener {

    private static final String TAG = "ChatMessageManager";

    private IPlaybackUiListener mLocalAudioPlayUiListener;
    private ArrayList<IChatMessageChangeListener> mMessageChangeListener = new ArrayList<>();
    private String mCurrentPlaybackId;

    public ChatMessageManager() {
    }

    public void registerMessageChangeListener(IChatMessageChangeListener listener) {
        if (listener != null && !mMessageChangeListener.contains(listener)) {
            mMessageChangeListener.add(listener);
        }
    }

    public void unregisterMessageChangeListener(IChatMessageChangeListener listener) {
        if (listener != null && mMessageChangeListener.contains(listener)) {
            mMessageChangeListener.remove(listener);
        }
    }

    public int getUnreadMessageCount(String peerId) {
        List<ChatMessageMetaInfo> unreadChatMessageList =
                SQLite.select().from(ChatMessageMetaInfo.class)
                        .where(ChatMessageMetaInfo_Table.peerId.eq(peerId))
                        .and(ChatMessageMetaInfo_Table.isUnread.eq(true))
                        .queryList();
        return (unreadChatMessageList == null) ? 0 : unreadChatMessageList.size();
    }

    public int getUnreadMessageCount() {
        List<ChatMessageMetaInfo> unreadChatMessageList =
                SQLite.select().from(ChatMessageMetaInfo.class)
                        .where(ChatMessageMetaInfo_Table.isUnread.eq(true))
                        .queryList();
        return (unreadChatMessageList == null) ? 0 : unreadChatMessageList.size();
    }

    public void clearChatMessage(String peerId) {
        List<ChatMessageMetaInfo> messageMetaInfoList = SQLite.select().from(ChatMessageMetaInfo.class).where(ChatMessageMetaInfo_Table.peerId.eq(peerId)).queryList();
        if (messageMetaInfoList != null) {
            for (ChatMessageMetaInfo messageMetaInfo : messageMetaInfoList) {
                messageMetaInfo.delete();
            }
        }
    }

    public void setLocalAudioPlayUiListener(IPlaybackUiListener uiListener) {
        if (uiListener == mLocalAudioPlayUiListener) {
            TLog.d(TAG, "return from setLocalAudioPlayUiListener");
            return;
        }
        mLocalAudioPlayUiListener = uiListener;
        mCurrentPlaybackId = (uiListener == null) ? null : uiListener.getUiListenerId();
    }

    public String getPlaybackUiListenerId() {
        return mCurrentPlaybackId;
    }

    public void onUserTalkStatusChanged(String peerId, String talkerId, boolean active) {
        notifyListenerTalkStatusChange(peerId, talkerId, active);
    }

    public void onPlaybackAudioUpdated(String peerId, String talkerId, String localPath, boolean isUnread, long startTime, long duration, long roomId, long sentenceId) {
        if (localPath == null) {
            onChatMissed(peerId, talkerId);
        } else {
            onAudioFileUpdated(peerId, talkerId, localPath, isUnread, startTime, duration, roomId, sentenceId);
        }
    }

    private void onAudioFileUpdated(String peerId, String talkerId, String localPath, boolean isUnread, long startTime, long duration, long roomId, long sentenceId) {
        notifyListenerChatMessageChange(peerId, talkerId);

        MessageContentPlayback messagePlayback = new MessageContentPlayback(localPath, duration);

        ChatMessageMetaInfo messageMetaInfo = new ChatMessageMetaInfo();
        messageMetaInfo.timestamp = startTime;
        messageMetaInfo.isUnread = isUnread;
        messageMetaInfo.peerId = peerId;
        messageMetaInfo.senderId = talkerId;
        messageMetaInfo.messageType = ChatMessageType.MESSAGE_TYPE_PLAYBACK;
        messageMetaInfo.messageContent = messagePlayback.toJsonString();
        messageMetaInfo.roomId = roomId;
        messageMetaInfo.sentenceId = sentenceId;
        messageMetaInfo.save();

        if (isUnread) {
            MessageReminderManager.incUnreadCount(peerId);
        }

        notifyListenerChatMessageChange(peerId, talkerId);
    }

    public void onChatVideoReplay(String peerId, String userId, String videoReplayUrl, String videoReplayCoverUrl, long videoReplayTimestamp, long videoReplayDuration) {
        ChatMessageMetaInfo messageInfo = SQLite.select().from(ChatMessageMetaInfo.class).where(ChatMessageMetaInfo_Table.timestamp.eq(videoReplayTimestamp)).querySingle();
        if (messageInfo == null) {
            messageInfo = new ChatMessageMetaInfo();
        }

        MessageContentVideoReplay messageVideoReplay = new MessageContentVideoReplay(videoReplayUrl, videoReplayCoverUrl, videoReplayDuration);

        messageInfo.timestamp = videoReplayTimestamp;
        messageInfo.isUnread = false;
        messageInfo.peerId = peerId;
        messageInfo.senderId = userId;
        messageInfo.messageType = ChatMessageType.MESSAGE_TYPE_VIDEO_REPLAY;
        messageInfo.messageContent = messageVideoReplay.toJsonString();
        messageInfo.save();

        notifyListenerChatMessageChange(peerId, userId);
    }

    public void onChatMissed(String peerId, String userId) {
        MessageContentSystemNotice content = new MessageContentSystemNotice(SystemNoticeType.NOTICE_TYPE_MISSED_MESSAGE, userId);
        updateGroupChatMessage(peerId, content);
    }

    public void onUserJoinGroup(String peerId, String userId, String inviterId) {
        MessageContentSystemNotice content = new MessageContentSystemNotice(SystemNoticeType.NOTICE_TYPE_USER_JOIN_GROUP, userId, inviterId);
        updateGroupChatMessage(peerId, content);
    }

    public void onGroupMemberBecomeOnline(String peerId, String userId) {
        if (!TextUtils.equals(userId, ContactManager.getInst().getHostUserId())) {
            MessageContentSystemNotice content = new MessageContentSystemNotice(SystemNoticeType.NOTICE_TYPE_GROUP_MEMBER_BECOME_ONLINE, userId);
            updateGroupChatMessage(peerId, content);

            if (isMemberInNotificationMode(peerId)) {
                if (PrefUtil.getKeyBoolean("enable_group_member_online_notification_sound", true)) {
                    BeepSoundConfig config = new BeepSoundConfig();
                    config.voiceResId = R.raw.group_member_online;
                    config.audioStreamType = AudioManager.STREAM_RING;
                    StateEngine.getInst().getBeepSoundPlayer().playBeepSound(config);
                }
                if (!AppStateManager.getInst().isAppAtForeground()) {
                    sendGroupMemberOnlineNotification(peerId, userId);
                }
            }
        }
    }

    private void sendGroupMemberOnlineNotification(String peerId, String userId) {
        ChatMessageNotificationManager.getInst().notifyGroupMemberOnline(peerId, userId);
    }

    public void onInviteeDeclinedToJoinGroup(String peerId, String userId) {
        MessageContentSystemNotice content = new MessageContentSystemNotice(SystemNoticeType.NOTICE_TYPE_GROUP_INVITEE_DECLINE, userId);
        updateGroupChatMessage(peerId, content);
    }

    public void onInviteePendingToJoin(String peerId, String inviteeId) {
        MessageContentSystemNotice content = new MessageContentSystemNotice(SystemNoticeType.NOTICE_TYPE_GROUP_INVITEE_MISS_INVITE, inviteeId);
        updateGroupChatMessage(peerId, content);
    }

    private void updateGroupChatMessage(String peerId, MessageContentSystemNotice content) {
        ChatMessageMetaInfo messageMetaInfo = new ChatMessageMetaInfo();
        messageMetaInfo.timestamp = System.currentTimeMillis();
        messageMetaInfo.isUnread = ((content.noticeType == SystemNoticeType.NOTICE_TYPE_GROUP_MEMBER_BECOME_ONLINE && isMemberInNotificationMode(peerId))
                || content.noticeType == SystemNoticeType.NOTICE_TYPE_MISSED_MESSAGE
                || content.noticeType == SystemNoticeType.NOTICE_TYPE_GROUP_INVITEE_DECLINE);
        messageMetaInfo.peerId = peerId;
        messageMetaInfo.senderId = "system";
        messageMetaInfo.messageType = ChatMessageType.MESSAGE_TYPE_GROUP_NOTICE;
        messageMetaInfo.messageContent = content.toJsonString();

        messageMetaInfo.save();

        if (messageMetaInfo.isUnread) {
            MessageReminderManager.incUnreadCount(peerId);
        }

        notifyListenerChatMessageChange(peerId, content.userId);
    }

    public void notifyListenerTalkStatusChange(String peerId, String userId, boolean active) {
        for (IChatMessageChangeListener listener : mMessageChangeListener) {
            listener.onTalkStatusChange(peerId, userId, active);
        }
    }

    public void notifyListenerChatMessageChange(String peerId, String userId) {
        for (IChatMessageChangeListener listener : mMessageChangeListener) {
            listener.onChatMessageChanged(peerId, userId);
        }
    }

    @Override
    public void onLocalAudioPlayStart(LocalAudioInfo audioinfo) {
        if (mLocalAudioPlayUiListener != null) {
            mLocalAudioPlayUiListener.onLocalAudioPlayStart(audioinfo);
        }
    }

    @Override
    public void onLocalAudioPlayCompleted(LocalAudioInfo audioinfo) {
        if (mLocalAudioPlayUiListener != null) {
            mLocalAudioPlayUiListener.onLocalAudioPlayCompleted(audioinfo);
        }
        mLocalAudioPlayUiListener = null;
    }

    @Override
    public void onLocalAudioPlayFailed(LocalAudioInfo audioinfo) {
        onLocalAudioPlayCompleted(audioinfo);
    }

    @Override
    public void onProgressUpdated(LocalAudioInfo audioinfo, int progress, int total) {
        if (mLocalAudioPlayUiListener != null) {
            mLocalAudioPlayUiListener.onProgressUpdated(audioinfo, progress, total);
        }
    }

    // Groups listed in the preference have member-online notifications turned off
    public boolean isMemberInNotificationMode(String peerId) {
        String notificationSettings = PrefUtil.getKeyString("enable_group_member_online_notification_groups", "");
        String[] settingsArray = notificationSettings.split(";");
        for (String setting : settingsArray) {
            if (TextUtils.equals(setting, peerId)) {
                return false;
            }
        }
        return true;

    }

    public void updateMemberOnlineDisturbMode(String peerId, boolean isNotifyMode) {
        if (isMemberInNotificationMode(peerId) == isNotifyMode) {
            return;
        }
        String setting = PrefUtil.getKeyString("enable_group_member_online_notification_groups", "");
        String[] settingsArray = setting.split(";");
        ArrayList<String> settingsList = new ArrayList<>();
        for (String set : settingsArray) {
            settingsList.add(set);
        }
        if (isNotifyMode) {
            for (String set : settingsArray) {
                if (TextUtils.equals(set, peerId)) {
                    settingsList.remove(set);
                    break;
                }
            }
        } else {
            settingsList.add(peerId);
        }
        String prefSettings = TextUtils.join(";", settingsList);
        PrefUtil.setKey("enable_group_member_online_notification_groups", prefSettings);
    }
}
