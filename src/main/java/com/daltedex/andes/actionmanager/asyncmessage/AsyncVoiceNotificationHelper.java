/*
 * Counts unread async voice messages per peer and keeps one notification per peer up to date. The
 * counts live in a single preference string that is parsed into a map, changed and written back on
 * every call. Receiving a message increments the peer's count and reposts its notification, while
 * cancelling removes per-peer or all notifications and their counts.
 */
package com.daltedex.andes.actionmanager.asyncmessage;

import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.chatmessage.ChatMessageActivity;
import com.daltedex.andes.utils.NotificationCenter;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles the notifications for unread async voice messages.
 */
public class AsyncVoiceNotificationHelper {
    private static final String TAG = "AsyncVoiceNotificationHelper";

    //---------------------------------------------------------------------------------------------
    // public api
    //---------------------------------------------------------------------------------------------

    public static void notifyReceivedAsyncVoice(PeerInfo peerInfo) {
        if (peerInfo == null) {
            TLog.w(TAG, "notifyReceivedAsyncVoice: peerInfo is null");
            return;
        }

        // Read-modify-write on the preference string with no locking, so calls are expected one at
        // a time.
        HashMap<String, Integer> unreadMap = parseUnreadMapFromPrefSettings();

        Integer unreadCount = 0;
        if (unreadMap.containsKey(peerInfo.peerId)) {
            unreadCount = unreadMap.get(peerInfo.peerId);
        }
        // With a stored record of "a:2-b:1", a new message for peer a stores 3 under a, and the
        // notification shows 3.
        unreadCount++;
        unreadMap.put(peerInfo.peerId, unreadCount);

        serializeUnreadMap(unreadMap);

        issueNotification(peerInfo, unreadMap);
    }


    /**
     * Cancels all notifications for unread async voices and resets the record.
     */
    public static void cancelNotifications() {
        // cancel base notification
        NotificationCenter.cancelNotification(709);

        // cancel per-peer notifications
        HashMap<String, Integer> unreadMap = parseUnreadMapFromPrefSettings();
        for (String peerId : unreadMap.keySet()) {
            NotificationCenter.cancelNotification(getNotificationId(peerId));
        }

        // reset record
        serializeUnreadMap(null);
    }


    /**
     * Cancels the notification of a single peer and removes it from the record.
     */
    public static void cancelNotification(String peerId) {
        HashMap<String, Integer> unreadMap = parseUnreadMapFromPrefSettings();
        NotificationCenter.cancelNotification(getNotificationId(peerId));
        unreadMap.remove(peerId);
        serializeUnreadMap(unreadMap);
    }


    //---------------------------------------------------------------------------------------------
    // private api
    //---------------------------------------------------------------------------------------------

    /**
     * Retrieve unread async voice message info from shared preferences.
     * The format of the shared preference key is: $peer_id0:$unread_count0-$peer_id1:$unread_count1-$peer_id2:$unread_count2
     */
    private static HashMap<String, Integer> parseUnreadMapFromPrefSettings() {
        HashMap<String, Integer> unreadMap = new HashMap<String, Integer>();

        String serializedPrefSettings = PrefUtil.getKeyString("unread_async_message_notification_record",  "");
        // An empty preference gives one empty item, which fails the pair check and yields an empty
        // map. A peer id containing ":" or "-" does not survive this split: "x-y:3" becomes the
        // items "x" and "y:3", stored under "y".
        String[] serializedUnreadList = serializedPrefSettings.split("-");
        for (String item : serializedUnreadList) {
            String[] entityPair = item.split(":");
            if (entityPair.length != 2 || TextUtils.isEmpty(entityPair[0]) || TextUtils.isEmpty(entityPair[1])) {
                // invalid
                continue;
            }

            String peerId = entityPair[0];
            // A count that is not numeric throws NumberFormatException here, because it is not
            // caught.
            int unreadCount = Integer.parseInt(entityPair[1]);
            unreadMap.put(peerId, unreadCount);
        }

        return unreadMap;
    }


    private static void serializeUnreadMap(HashMap<String, Integer> unreadMap) {
        String serializedPrefSettings = "";

        // HashMap iteration order is unspecified, so the serialized order of entries can change
        // between writes without changing the parsed result.
        if (unreadMap != null && !unreadMap.isEmpty()) {
            ArrayList<String> serializeSliceArr = new ArrayList<>();
            for (String peerId : unreadMap.keySet()) {
                serializeSliceArr.add(peerId + ":" + String.valueOf(unreadMap.get(peerId)));
            }

            if (!serializeSliceArr.isEmpty()) {
                serializedPrefSettings = TextUtils.join("-", serializeSliceArr);
            }
        }

        PrefUtil.setKey("unread_async_message_notification_record", serializedPrefSettings);
    }


    private static void issueNotification(PeerInfo peerInfo, HashMap<String, Integer> unreadMap) {
        int notificationId = getNotificationId(peerInfo.peerId);
        // The old notification with this id is cancelled before the new one is posted, and the
        // count is unboxed from the map entry that notifyReceivedAsyncVoice has just stored.
        NotificationCenter.cancelNotification(notificationId);
        NotificationCenter.generalNotification(
                notificationId,
                getLineText(peerInfo, unreadMap.get(peerInfo.peerId)),
                getLineText(peerInfo, unreadMap.get(peerInfo.peerId)),
                null,
                R.raw.group_member_online,
                getIntentToMessageActivity(peerInfo.peerId),
                true);
    }


    /**
     * The activity receives the peer id in the "peer_id" extra.
     */
    private static Intent getIntentToMessageActivity(String peerId) {
        Context context		= TPApplication.getAppContext();
        Intent messageIntent = new Intent();
        messageIntent.setClass(context, ChatMessageActivity.class);
        //if it's not started from activity but from notification, FLAG_ACTIVITY_NEW_TASK is needed
        messageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        messageIntent.putExtra("peer_id", peerId);
        int flag = messageIntent.getFlags();
        messageIntent.setFlags(flag | Intent.FLAG_ACTIVITY_NEW_TASK);
        return messageIntent;
    }


    /**
     * The result is the peer's name followed by the count formatted into the single or group
     * template. For a group with no name and three members, the name is the default panel name
     * formatted with 3. Any other peer type gets an empty name and an empty template, so the
     * result is an empty string.
     */
    private static String getLineText(PeerInfo peerInfo, int unreadMsgCount) {
        String peerName = "";
        Context context = TPApplication.getAppContext();
        if (peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) { // single call
            UserMetaInfo userMetaInfo
                    = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(peerInfo.peerId);
            peerName = userMetaInfo.getDisplayName();

        } else if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) { // group call
            GroupMetaInfo groupMetaInfo
                    = GroupMetaInfoManager.getInst().getGroupMetaInfo(peerInfo.peerId);
            if (groupMetaInfo != null) {
                if (!TextUtils.isEmpty(groupMetaInfo.groupName)) { // has a group name, use it.
                    peerName = groupMetaInfo.groupName;

                } else { // not group name, use default one.
                    ArrayList<String> memberUserIds = groupMetaInfo.getUserIdList(GroupMetaInfo.LIST_TYPE_ALL_USERS);
                    if (memberUserIds != null) {
                        peerName = context.getString(R.string.group_default_name_on_panel, memberUserIds.size());
                    }
                }
            }
        }

        String template = "";
        if (peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            template = context.getResources().getString(R.string.notification_unread_async_message_content_single);
        } else if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            template = context.getResources().getString(R.string.notification_unread_async_message_content_group);
        }
        String suffixMsg = String.format(template, unreadMsgCount);
        return peerName + suffixMsg;
    }


    /**
     * The offset comes from NotificationCenter, so two peers with the same base id would share one
     * notification.
     */
    private static int getNotificationId(String peerId) {
        return 709 + NotificationCenter.getNotificationBaseId(peerId);
    }
}
