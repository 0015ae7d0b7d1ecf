/*
 * Keeps missed calls from single peers and from groups as two semicolon-separated lists of peer
 * ids in preferences, and shows them in notifications and the launcher icon badge. onMissCall adds
 * the caller's id to the list for its type, then rebuilds that type's notification and sets the
 * badge to the entry count of both lists. clearMissCallNotify empties one or both lists, cancels
 * the matching notification and recounts the badge.
 */
package com.daltedex.andes.actionmanager.calllog;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.calllog.GroupMessageCenterActivity;
import com.daltedex.andes.utils.IconBadgeUtil;
import com.daltedex.andes.utils.NotificationCenter;
import com.daltedex.andes.utils.PackageUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.walkietalkie.R;

public class MissCallResponder {

    private static final String TAG = "MissCallResponder";

    /**
     * A null peer is ignored, so nothing is recorded or shown.
     */
    public static void onMissCall(PeerInfo peerInfo) {
        if (peerInfo == null) {
            return;
        }
        TLog.d(TAG, "onMissCall: peerInfo = " + peerInfo);
        Context context = TPApplication.getAppContext();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The default of -1 means no page index was stored, which counts as not being on the first
        // page, so the call is recorded.
        int currentTabIndex = PrefUtil.getKeyInt("current_page_index", -1);
        // Record the miss call unless the user is already looking at the first page of the app
        if (currentTabIndex != 0 || !PackageUtil.isAndesAtTop()
                || (!pm.isScreenOn() || keyguardManager.inKeyguardRestrictedInputMode())) {
            String key;
            if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                key = "miss_call_info_group";
            } else {
                key = "miss_call_info_single";
            }
            String missCallList = PrefUtil.getKeyString(key, "");
            TLog.d(TAG, "onMissCall: missCallList = " + missCallList);

            // Wrapping both sides in ';' makes this a whole-id match: with the list "12;345", the
            // id "34" gives ";12;345;" against ";34;" and is appended, while "345" matches and is
            // skipped. A repeat caller is not added again, but the notification and badge are
            // still refreshed.
            if (!(";" + missCallList + ";").contains(";" + peerInfo.peerId + ";")) {
                StringBuilder sb = new StringBuilder(missCallList);
                // The separator goes only between entries, so an empty list becomes just the id,
                // with no leading ';'.
                if (!TextUtils.isEmpty(missCallList)) {
                    sb.append(";");
                }
                sb.append(peerInfo.peerId);
                missCallList = sb.toString();
                PrefUtil.setKey(key, sb.toString());
            }

            sendNotification(peerInfo.peerType, missCallList);
            updateIconBadge();
        }
    }

    private static void updateIconBadge() {
        int totalCount = getMissCallCount();
        IconBadgeUtil.setBadge(totalCount);
    }

    private static void sendNotification(int type, String missCallList) {
        TLog.d(TAG, "sendNotification: type = " + type + ", missCallList = " + missCallList);
        // A type that is neither single nor group posts no notification.
        if (type == PeerInfo.PEER_TYPE_SINGLE) {
            sendNotificationForSingleCall(missCallList);
        } else if (type == PeerInfo.PEER_TYPE_GROUP) {
            sendNotificationForGroupCall(missCallList);
        }
    }

    private static void sendNotificationForSingleCall(String missCallList) {
        Context context = TPApplication.getAppContext();

        // Each entry is a user id turned into a friend name, joined with commas: "12;345" gives
        // "NameA,NameB", followed by the subtitle string.
        String list[] = missCallList.split(";");

        int peerCount = list.length;
        String ticker = context.getString(R.string.miss_call_noti_ticker, peerCount);
        String title = context.getString(R.string.miss_call_noti_title);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.length; ++i) {
            String userId = list[i];

            String name = ContactManager.getInst().getFriendByUserId(userId).getName();
            sb.append(name);
            if (i < list.length - 1) {
                sb.append(",");
            }
        }

        Intent notificationIntent = new Intent();
        notificationIntent.setComponent(new ComponentName(context.getPackageName(), "com.daltedex.andes.chats"));
        notificationIntent.setAction("android.intent.action.MAIN");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String strCounts = String.format("%s%s" , sb.toString(), context.getString(R.string.miss_call_noti_subtitle));
        // Notification id 700 belongs to single calls. It is cancelled and then posted again so
        // only one is shown, and clearMissCallNotify cancels the same id.
        NotificationCenter.cancelNotification(700);
        NotificationCenter.generalNotification(700, ticker, title, strCounts, notificationIntent, true);
    }


    private static void sendNotificationForGroupCall(String missCallList) {
        Context context = TPApplication.getAppContext();

        String list[] = missCallList.split(";");

        int peerCount = list.length;
        String ticker = context.getString(R.string.miss_call_noti_ticker, peerCount);
        String title = context.getString(R.string.miss_call_noti_title);

        // The subtitle count is read back from the stored group list, not from the list passed in.
        // When it is 0, no group notification is posted.
        int missCallCountGroup = getMissCallCountGroup();
        if (missCallCountGroup > 0) {
            String strCounts = String.format(context.getString(R.string.miss_call_noti_subtitle_group), missCallCountGroup);
            Intent notificationIntent = new Intent();
            notificationIntent.setClass(context, GroupMessageCenterActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Notification id 701 belongs to group calls, and clearMissCallNotify cancels the same
            // id.
            NotificationCenter.cancelNotification(701);
            NotificationCenter.generalNotification(701, ticker, title, strCounts, notificationIntent, true);
        }
    }

    /**
     * Clears the single list first, then the group list. Each call updates the badge.
     */
    public static void clearMissCallNotify() {
        clearMissCallNotify(PeerInfo.PEER_TYPE_SINGLE);
        clearMissCallNotify(PeerInfo.PEER_TYPE_GROUP);
    }

    public static void clearMissCallNotify(int type) {
        TLog.d(TAG, "clearMissCallNotify: type = " + type);
        if (type == PeerInfo.PEER_TYPE_GROUP) {
            PrefUtil.setKey("miss_call_info_group", "");
            NotificationCenter.cancelNotification(701);
        } else if(type == PeerInfo.PEER_TYPE_SINGLE) {
            PrefUtil.setKey("miss_call_info_single", "");
            NotificationCenter.cancelNotification(700);
        }
        // The badge is recounted after clearing, so the other type's entries still count toward
        // it.
        updateIconBadge();
    }

    public static int getMissCallCount() {
        return getMissCallCountSingle() + getMissCallCountGroup();
    }

    private static int getMissCallCountSingle() {
        String missedCallSingle = PrefUtil.getKeyString("miss_call_info_single", "");
        // An empty stored string counts as 0. Otherwise the count is the number of ids, e.g.
        // "12;345" gives 2.
        if (!TextUtils.isEmpty(missedCallSingle)) {
            String[] list = missedCallSingle.split(";");
            return list.length;
        } else {
            return 0;
        }
    }

    private static int getMissCallCountGroup() {
        String missedCallGroup = PrefUtil.getKeyString("miss_call_info_group", "");
        // Counts the group list the same way as the single list.
        if (!TextUtils.isEmpty(missedCallGroup)) {
            String[] list = missedCallGroup.split(";");
            return list.length;
        } else {
            return 0;
        }
    }

}
