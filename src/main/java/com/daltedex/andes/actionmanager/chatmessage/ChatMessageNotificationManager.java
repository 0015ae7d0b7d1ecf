/*
 * Tracks which group members have come online and shows a system notification for them, keeping
 * the record in a preference string so it lasts between calls and process restarts.
 * notifyGroupMemberOnline reloads that string into a map, adds the member, posts the notification
 * and writes the map back. cancelNotification removes both kinds of notification and empties the
 * record. Below Android 6.0 each group gets its own notification; from 6.0 one inbox-style
 * notification lists a line per group.
 */
package com.daltedex.andes.actionmanager.chatmessage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.WakeLockManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.NotificationCenter;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatMessageNotificationManager {

    private static final String TAG = "ChatMessageNotificationManager";

    private ChatMessageNotificationManager() {}

    private Context mContext;

    private static ChatMessageNotificationManager sInstance;

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls still create only
     * one.
     */
    public static synchronized ChatMessageNotificationManager getInst() {
        if (sInstance == null) {
            sInstance = new ChatMessageNotificationManager();
        }
        return sInstance;
    }

    {
        // Runs as part of the private constructor, so mContext is set before getInst hands out the
        // instance.
        mContext = TPApplication.getAppContext();
    }

    /**
     * Maps a group id to the ids of members reported online in that group, in the order they were
     * added. It is replaced by a fresh parse of the preference on each notify and cancel.
     */
    private HashMap<String, ArrayList<String>> mNotifiedGroupMemberMap = new HashMap<>();

    /**
     * Order matters: the map is updated before the notification is built because the text is read
     * from it, and it is saved afterwards so the next call sees the new member.
     */
    public void notifyGroupMemberOnline(String groupId, String userId) {
        updateNotifiedGroupMemberMap(groupId, userId);
        issueNotification(groupId);

        serializeHashMapToPrefSettings();
    }

    private void updateNotifiedGroupMemberMap(String groupId, String userId) {
        String prefSettings = PrefUtil.getKeyString("group_member_online_notification_record", "");

        // Drops the in-memory map and rebuilds it from the stored string, so entries emptied by
        // cancelNotification do not come back.
        mNotifiedGroupMemberMap = setupMapFromPrefSettings(prefSettings);

        ArrayList<String> onlineMembers = mNotifiedGroupMemberMap.get(groupId);

        if (onlineMembers == null) {
            onlineMembers = new ArrayList<>();
            mNotifiedGroupMemberMap.put(groupId, onlineMembers);
        }

        // A member already listed is not added twice, so a repeated online event leaves the list
        // unchanged but still re-posts the notification.
        if (!onlineMembers.contains(userId)) {
            onlineMembers.add(userId);
            mNotifiedGroupMemberMap.put(groupId, onlineMembers);
        }
    }

    /**
     * Parses the stored string back into a map. For example, "1111:a/b-2222:c" splits on "-" into
     * two records, each record on ":" into an id and a member part, and members on "/", giving
     * {1111=[a, b], 2222=[c]}. An empty string yields one empty record with no ":", so the map
     * comes back empty. A group id that appears twice keeps the later record. Ids containing "-",
     * ":" or "/" would be split apart.
     */
    private HashMap<String, ArrayList<String>> setupMapFromPrefSettings(String prefSettings) {
        HashMap<String, ArrayList<String>> hashMap = new HashMap<>();
        String[] groupRecordArr = prefSettings.split("-");
        for (String groupRecord : groupRecordArr) {
            String[] groupIdMemberPair = groupRecord.split(":");
            if (groupIdMemberPair.length != 2) {
                /*
                 *             Here just ignore the possible illegal record with the 4 possible illegal formats below:
                 *             1. There are no groupId/member pair
                 *             2. There is a groupId without member
                 *             3. There are no delimiter symbol ":", but only groupId
                 *             4. There are more than one delimiter symbol ":"
                 */
                continue;
            }

            String changedGroupId = groupIdMemberPair[0];
            String[] onlineMemberArr = groupIdMemberPair[1].split("/");
            // String.split drops trailing empty parts, so "1111:/" gives an empty member array and
            // ":a" gives an empty group id; both records are skipped.
            if (onlineMemberArr.length == 0 || TextUtils.isEmpty(changedGroupId)) {
                continue;
            }

            ArrayList<String> memberList = new ArrayList<>();
            for (String onlineMember : onlineMemberArr) {
                memberList.add(onlineMember);
            }

            hashMap.put(changedGroupId, memberList);
        }
        return hashMap;
    }

    /*
     *      Serialized pattern: "{groupId}:{member1}/{member2}/{member3}/...-{groupId}:{member1}/{member2}/{member3}/....."
     *      Example:
     *      "1111:abc01/abc02/abc03/.../abc50-2222:abc01/abc02/abc03/.../abc37-3333:abc01/abc02/abc03/.../abc44"
     *
     */
    private void serializeHashMapToPrefSettings() {
        String serializedPrefSettings = "";
        ArrayList<String> serializeSliceArr = new ArrayList<>();
        // HashMap order is not defined, so groups may be written in a different order on each
        // save; parsing does not depend on it.
        for (String groupId : mNotifiedGroupMemberMap.keySet()) {
            ArrayList<String> onlineMemberIds = mNotifiedGroupMemberMap.get(groupId);
            String serializedOnlineMemberIds = TextUtils.join("/", onlineMemberIds);
            // Groups with an empty member list are left out, and an empty map stores the empty
            // string, which parses back to an empty map.
            if (!TextUtils.isEmpty(serializedOnlineMemberIds)) {
                serializeSliceArr.add(groupId + ":" + serializedOnlineMemberIds);
            }
        }
        if (!serializeSliceArr.isEmpty()) {
            serializedPrefSettings = TextUtils.join("-", serializeSliceArr);
        }

        TLog.d(TAG, "serializedPrefSettings = " + serializedPrefSettings);
        PrefUtil.setKey("group_member_online_notification_record", serializedPrefSettings);
    }

    private void issueNotification(String groupId) {
        if (mNotifiedGroupMemberMap.isEmpty()) {
            return;
        }

        // Nothing is shown unless the chat message manager reports the group in notification mode,
        // but the caller still saves the member either way.
        if (!StateEngine.getInst().getChatMessageManager().isMemberInNotificationMode(groupId)) {
            return;
        }

        // Below API 23 only this group's line is shown under its own id; from API 23 one shared
        // notification lists every recorded group.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            issueNotificationFor6_0_minus(groupId);
        } else {
            issueNotificationFor6_0_plus();
        }
    }

    private void issueNotificationFor6_0_plus() {
        // The shared notification always uses id 703, so the previous one is cancelled before the
        // rebuilt list is posted.
        NotificationCenter.cancelNotification(703);

        int defaultType;
        // Vibration is on unless the preference is set to false; 0 adds no default sound, light or
        // vibration.
        if (PrefUtil.getKeyBoolean("enable_new_message_vibrate", true)) {
            defaultType = Notification.DEFAULT_VIBRATE;
        } else {
            defaultType = 0;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_bar_app_icon)
                .setContentTitle(getContentTitle())
                .setAutoCancel(true)
                .setDefaults(defaultType)
                .setContentIntent(getContentIntent());

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        inboxStyle.setBigContentTitle(getContentTitle());

        // One inbox line per recorded group, so groups stay listed until cancelNotification clears
        // the record.
        for (String groupId : mNotifiedGroupMemberMap.keySet()) {
            String lineText = getLineText(groupId);
            inboxStyle.addLine(lineText);
        }

        inboxStyle.setSummaryText(mContext.getResources().getString(R.string.notification_group_member_online_summary));

        builder.setStyle(inboxStyle);

        doIssueNotification(builder, 703);
    }

    private void issueNotificationFor6_0_minus(String groupId) {
        // The per-group id is the group's base id plus 703, the same value cancelNotification
        // recomputes to remove it.
        int notificationId = getGroupNotificationId(groupId);
        NotificationCenter.cancelNotification(notificationId);

        int defaultType;
        if (PrefUtil.getKeyBoolean("enable_new_message_vibrate", true)) {
            defaultType = Notification.DEFAULT_VIBRATE;
        } else {
            defaultType = 0;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.notification_bar_app_icon)
                .setContentTitle(mContext.getResources().getString(R.string.notification_group_member_online_title_6_0_min))
                .setContentText(getLineText(groupId))
                .setAutoCancel(true)
                .setDefaults(defaultType)
                .setContentIntent(getContentIntent());

        doIssueNotification(builder, notificationId);
    }

    private void doIssueNotification(NotificationCompat.Builder builder, int notificationId) {
        if (builder != null) {
            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // A RuntimeException from posting is logged and swallowed, so the caller still goes on
            // to save the record.
            try {
                notificationManager.notify(notificationId, notification);

                // When the screen is off, the WakeLockManager's foreground lock is acquired and
                // its wake lock released right after posting.
                if (!ScreenStateUtil.isScreenOn()) {
                    WakeLockManager.getInst().acquireForegroundLock();
                    WakeLockManager.getInst().releaseWakeLock();
                }
            } catch (RuntimeException e) {
                TLog.printStackTrace(e);
            }
        }
    }

    private String getContentTitle() {
        return mContext.getResources().getString(R.string.notification_group_member_online_title);
    }

    /**
     * Joins two formatted parts: the group name, then the comma-separated display names of the
     * group's recorded members.
     */
    private String getLineText(String groupId) {
        String formatStrGroupName = mContext.getResources().getString(R.string.notification_group_member_online_line);
        String formatStrMemberInfo = mContext.getResources().getString(R.string.chat_system_notice_group_member_online);
        String groupName = getGroupName(groupId);
        String memberDetails = getMemberDetails(groupId);
        return String.format(formatStrGroupName, groupName)
                + String.format(formatStrMemberInfo, memberDetails);
    }

    private String getGroupName(String groupId) {
        GroupMetaInfo groupMetaInfo = GroupMetaInfoManager.getInst().getGroupMetaInfo(groupId);
        String groupName;
        // An unnamed group gets the default name formatted with its total member count; a
        // five-member group, for example, is shown with 5.
        if (!TextUtils.isEmpty(groupMetaInfo.groupName)) {
            groupName = groupMetaInfo.groupName;
        } else {
            ArrayList<String> userList = groupMetaInfo.getUserIdList(GroupMetaInfo.LIST_TYPE_ALL_USERS);
            groupName = String.format(mContext.getResources().getString(R.string.group_default_name_on_panel),
                    userList.size());
        }
        return groupName;
    }

    private String getMemberDetails(String groupId) {
        ArrayList<String> userList = mNotifiedGroupMemberMap.get(groupId);
        ArrayList<String> displayNameList = new ArrayList<>();
        for (String userId : userList) {
            UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(userId);
            displayNameList.add(userMetaInfo.getDisplayName());
        }
        return TextUtils.join(", ", displayNameList);
    }

    private PendingIntent getContentIntent() {
        Intent intent = new Intent();
        intent.setClass(mContext, TTabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flag = intent.getFlags();
        intent.setFlags(flag | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification here share one
        // PendingIntent, which opens the tab activity in a new task.
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private int getGroupNotificationId(String groupId) {
        return NotificationCenter.getNotificationBaseId(groupId) + 703;
    }

    /**
     * Clears both notification styles, since the record may have been shown under either. The
     * record is reloaded first because the per-group ids come from its group ids; only then are
     * the map and preference emptied.
     */
    public void cancelNotification() {
        NotificationCenter.cancelNotification(703);

        String prefSettings = PrefUtil.getKeyString("group_member_online_notification_record", "");

        mNotifiedGroupMemberMap = setupMapFromPrefSettings(prefSettings);

        for (String groupId : mNotifiedGroupMemberMap.keySet()) {
            NotificationCenter.cancelNotification(getGroupNotificationId(groupId));
        }

        mNotifiedGroupMemberMap.clear();

        PrefUtil.setKey("group_member_online_notification_record", "");
    }

}
