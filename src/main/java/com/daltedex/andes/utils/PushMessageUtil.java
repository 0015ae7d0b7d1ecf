/*
 * Builds and parses JSON push payloads shaped as a "type" string plus a nested "message" object,
 * and hands outgoing messages to MicroCallService through a Bundle. The get*Content builders
 * produce the payload strings that senders pass to sendMessage. On the receiving side, the
 * analyze* methods parse a payload and apply friend-list side effects.
 * processPushMessageInMainProcess dispatches on getPushMessageType and turns invite and newcomer
 * pushes into observer messages and system notifications. isNeedMainProcess tells callers which
 * payload types must be routed to the main process.
 */
package com.daltedex.andes.utils;

import android.content.Intent;
import android.os.Bundle;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.contact.MetaInfoUpdater;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.model.message.StringMessage;
import com.daltedex.andes.tempFeature.floatEmoji.FloatEmojiMessageData;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.addfriends.NewFriendsActivity;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.walkietalkie.R;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageUtil {

    /**
     * Packs the callee ids and payload under the bundle keys the service is given, then starts the
     * service with the SEND_MESSAGE action; sendMessageRealTime differs only in the action string.
     */
    public static void sendMessage(String[] peerids, String content) {
        Bundle b = new Bundle();
        b.putStringArray("message_callee_ids", peerids);
        b.putString("message_content", content);
        MicroCallService.startVoipService(TPApplication.getAppContext(), "com.daltedex.andes.voip.action.SEND_MESSAGE", b);
    }

    public static void sendMessageRealTime(String[] peerids, String content) {
        Bundle b = new Bundle();
        b.putStringArray("message_callee_ids", peerids);
        b.putString("message_content", content);
        MicroCallService.startVoipService(TPApplication.getAppContext(), "com.daltedex.andes.voip.action.SEND_MESSAGE_REALTIME", b);
    }

    public static final String CONTENT_TYPE = "type";
    public static final String CONTENT_TYPE_INVITE_PUSH = "single_new_user_push"; // for push invitor message.
    public static final String CONTENT_TYPE_EMOJI_PUSH = "push_emoticon"; // for push float emoji.
    public static final String CONTENT_TYPE_NEWER_PUSH = "newer_push"; // for push newer come in message.
    public static final String CONTENT_TYPE_3D_EMOTICON_PUSH = "3d_emoticon_push"; // for push 3d emoji.
    public static final String CONTENT_MESSAGE = "message";

    /**
     * Only invite and newcomer pushes are listed here, so isNeedMainProcess returns false for
     * emoji and 3D emoticon payloads.
     */
    private static final String[] MAIN_PROCESS_CONTENT_TYPE = new String[]{CONTENT_TYPE_INVITE_PUSH, CONTENT_TYPE_NEWER_PUSH};

    public static final String MESSAGE_USER_INFO_ID = "user_id";
    public static final String MESSAGE_USER_INFO_NAME = "user_name";
    public static final String MESSAGE_USER_INFO_ICON = "head_image_url";
    public static final String MESSAGE_USER_INFO_GENDER = "gender";
    public static final String MESSAGE_USER_INFO_NUMBER = "phone_number";

    public static final String MESSAGE_EMOJI_GROUP_ID = "emoticon_group_id";
    public static final String MESSAGE_EMOJI_ID = "emoticon_id";
    public static final String MESSAGE_EMOJI_ICON = "emoji_icon";
    public static final String MESSAGE_EMOJI_TYPE = "emoji_type";
    public static final String MESSAGE_EMOJI_BUFFER = "emoji_buffer";
    public static final String MESSAGE_EMOJI_TITLE = "emoticon_title";
	public static final String MESSAGE_EMOTICON_URL = "emoticon_url";

    /**
     * Returns false when the content can't be parsed or has no type field, because
     * getPushMessageType returns null in both cases.
     */
    public static boolean isNeedMainProcess(String content) {
        String type = getPushMessageType(content);
        if (!TextUtils.isEmpty(type)) {
            for (String cType : MAIN_PROCESS_CONTENT_TYPE) {
                if (type.equals(cType)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getPushMessageType(String content) {
        JSONObject jsonContent;
        try {
            jsonContent = new JSONObject(content);

            if (jsonContent != null && jsonContent.has(CONTENT_TYPE)) {
                return (String)jsonContent.get(CONTENT_TYPE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A null result covers both a missing type key and unparsable content; a parse exception
        // is only printed.
        return null;
    }

    public static String getInvitorPushContent() {
        JSONObject jsonContent = new JSONObject();
        try {
            jsonContent.put(CONTENT_TYPE, CONTENT_TYPE_INVITE_PUSH);
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put(MESSAGE_USER_INFO_ID, ContactManager.getInst().getHostUserId());
            String nickname = PersonalInfoManager.getInst().getNickname();
            // When no nickname is set, a masked phone number is sent instead. For "12345678901"
            // the result is "123 **** 8901": the first three characters are kept, then characters
            // eight to eleven. Numbers shorter than 11 characters are sent unmasked, and anything
            // past the eleventh character is dropped.
            if (TextUtils.isEmpty(nickname)) {
                String phone = PhoneNumberUtil.getCleanedNormalized(ContactManager.getInst().getHostUserPhoneNumber());
                nickname = phone.length() >= 11 ? phone.substring(0, 3) + " **** " + phone.substring(7, 11) : phone;
            }
            jsonMessage.put(MESSAGE_USER_INFO_NAME, nickname);
            jsonContent.put(CONTENT_MESSAGE, jsonMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put throws, the object filled so far is still serialized and returned.
        return jsonContent.toString();
    }

    /**
     * Returns the inviter's name only when this call added them as a friend. It returns null when
     * they are already a friend or when any field is missing or fails to parse.
     * processPushMessageInMainProcess relies on that null to skip notifying. The from argument is
     * not read.
     */
    public static String analyzeInvitorPushMessage(String from, String content) {
        String invitorUserName = null;
        try {
            JSONObject jsonContent = new JSONObject(content);
            JSONObject jsonMessage = (JSONObject)jsonContent.get(CONTENT_MESSAGE);
            String userid = (String)jsonMessage.get(MESSAGE_USER_INFO_ID);
            invitorUserName = (String)jsonMessage.get(MESSAGE_USER_INFO_NAME);

            if (UserMetaInfoManager.getInst().isFriend(userid)) {
                // Complete the action probably by other process. Reject.
                invitorUserName = null;
            } else {
                // The contact badge preference is set only when addNewFriendInContactView returns
                // true, but addFriend runs either way for a non-friend.
                if (ContactManager.getInst().addNewFriendInContactView(userid)) {
                    PrefUtil.setKey("contact_badge_need_show", true);
                }
                ContactManager.getInst().addFriend(userid, invitorUserName, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            invitorUserName = null;
        }
        return invitorUserName;
    }

    /**
     * Carries the sender's user id and phone number, which analyzeNewerPushMessage on the
     * receiving device matches against its system contacts.
     */
    public static String getNewerPushContent() {
        JSONObject jsonContent = new JSONObject();
        try {
            jsonContent.put(CONTENT_TYPE, CONTENT_TYPE_NEWER_PUSH);

            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put(MESSAGE_USER_INFO_ID, ContactManager.getInst().getHostUserId());
            jsonMessage.put(MESSAGE_USER_INFO_NUMBER, ContactManager.getInst().getHostUserPhoneNumber());
            jsonContent.put(CONTENT_MESSAGE, jsonMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonContent.toString();
    }

	/**
	 * Same shape as the newcomer push plus the emoticon URL, under its own type;
	 * processPushMessageInMainProcess does not dispatch on this type.
	 */
	public static String get3DEmoticonPushMessage(String url) {
		JSONObject jsonContent = new JSONObject();
		try {
			jsonContent.put(CONTENT_TYPE, CONTENT_TYPE_3D_EMOTICON_PUSH);

			JSONObject jsonMessage = new JSONObject();
			jsonMessage.put(MESSAGE_USER_INFO_ID, ContactManager.getInst().getHostUserId());
			jsonMessage.put(MESSAGE_USER_INFO_NUMBER, ContactManager.getInst().getHostUserPhoneNumber());
			jsonMessage.put(MESSAGE_EMOTICON_URL, url);
			jsonContent.put(CONTENT_MESSAGE, jsonMessage);
		} catch (JSONException e) {
			TLog.printStackTrace(e);
		}
		return jsonContent.toString();
	}

	/**
	 * Returns the sender's id only if ContactUtil finds them among system contacts and
	 * addNewFriendInContactView accepts them. In that case it also sets the badge flag and stores
	 * the sender's meta info with the phone number. Otherwise, or on a parse failure, it returns
	 * null.
	 */
	public static String analyzeNewerPushMessage(String from, String content) {
        String newerUserId = null;
        try {
            JSONObject jsonContent = new JSONObject(content);
            JSONObject jsonMessage = (JSONObject)jsonContent.get(CONTENT_MESSAGE);
            String phoneNumber = (String)jsonMessage.get(MESSAGE_USER_INFO_NUMBER);
            String userid = (String)jsonMessage.get(MESSAGE_USER_INFO_ID);
            TLog.i("chao", "check is system friend : " + phoneNumber);
            if(ContactUtil.getSystemContactItem(userid, phoneNumber) != null) {
                TLog.i("chao", "check " + phoneNumber + " is my friend");
                if (ContactManager.getInst().addNewFriendInContactView(userid)) {
                    PrefUtil.setKey("contact_badge_need_show", true);
                    TLog.i("chao", "return success");
                    new MetaInfoUpdater().addOrUpdateMetaInfo(new PeerInfo(0, userid), phoneNumber);
                    newerUserId = userid;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newerUserId;
    }

    public static String getEmojiPushContent(String groupId, String emojiId, String emojiTitle) {
        JSONObject jsonContent = new JSONObject();
        try {
            jsonContent.put(CONTENT_TYPE, CONTENT_TYPE_EMOJI_PUSH);
            JSONObject jsonMessage = new JSONObject();
            jsonMessage.put(MESSAGE_EMOJI_ID, emojiId);
            // A group id of "3d" is sent as "picked"; every other group id, including null, passes
            // through as given.
            if("3d".equals(groupId)) {
                groupId = "picked";
            }
            jsonMessage.put(MESSAGE_EMOJI_GROUP_ID, groupId);
            jsonMessage.put(MESSAGE_EMOJI_TITLE, emojiTitle);
            jsonContent.put(CONTENT_MESSAGE, jsonMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonContent.toString();
    }

    /**
     * Reads only the id, group id and title; returns null if any of the three is missing or the
     * content fails to parse.
     */
    public static FloatEmojiMessageData analyzeEmojiPushMessage(String from, String content) {
        FloatEmojiMessageData  emojiData = null;
        try {
            JSONObject jsonContent = new JSONObject(content);
            JSONObject jsonMessage = (JSONObject)jsonContent.get(CONTENT_MESSAGE);
            String emojiId = (String)jsonMessage.get(MESSAGE_EMOJI_ID);
            String emojiGroupId = (String)jsonMessage.get(MESSAGE_EMOJI_GROUP_ID);
            String emojiTitle = (String) jsonMessage.get(MESSAGE_EMOJI_TITLE);
            emojiData = new FloatEmojiMessageData(emojiId, emojiGroupId, emojiTitle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return emojiData;
    }

    /**
     * Only the invite and newcomer types are handled; any other type is ignored. The content is
     * parsed again for each type comparison. A successful invite sends observers a StringMessage
     * with the sender id and posts a notification that opens NewFriendsActivity with entrance
     * "invite".
     */
    public static void processPushMessageInMainProcess(String from, String content) {
        TLog.i("chao", "onArbitraryMessage : " + from + "  content : " + content);
        if (CONTENT_TYPE_INVITE_PUSH.equals(getPushMessageType(content))) {
            String invitorUserName = analyzeInvitorPushMessage(from, content);
            if (!TextUtils.isEmpty(invitorUserName)) {
                StringMessage message = new StringMessage(1508, from);
                ModelManager.getInst().notifyObservers(message);

                String hint = TPApplication.getAppContext().getString(R.string.invitor_message, invitorUserName);
                String title = TPApplication.getAppContext().getString(R.string.bibi_hint);
                Intent intent = new Intent(TPApplication.getAppContext(), NewFriendsActivity.class);
                intent.putExtra("entrance", "invite");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notifyUIChanged(708, title, hint, intent);
            }
        } else if (CONTENT_TYPE_NEWER_PUSH.equals(getPushMessageType(content))) {
            String userid = analyzeNewerPushMessage(from, content);
            if (!TextUtils.isEmpty(userid)) {
                StringMessage message = new StringMessage(1509, from);
                ModelManager.getInst().notifyObservers(message);

                // addNewFriendForPush is evaluated first, so it runs at any hour. The notification
                // is posted only when it returns true and the hour is 9 or later; at 08:30 the
                // hour is 8 and nothing is shown.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if(ContactManager.getInst().addNewFriendForPush(userid) && (hour > 8)) {
                    notifyNewFriendCome(ContactManager.getInst().getNewFriendForPush());
                }
            }
        }
    }

    /**
     * An empty or null list posts nothing. Otherwise the title names the first user, with the
     * count added when there are several. The body is one of twenty strings picked at random.
     */
    public static void notifyNewFriendCome(String[] alreadyPushedList) {
        if(alreadyPushedList == null || alreadyPushedList.length == 0) {
            return;
        }
        String title = null;
        String message = null;

        int[] messageStr = new int[] {
                R.string.newer_push_message_1,
                R.string.newer_push_message_2,
                R.string.newer_push_message_3,
                R.string.newer_push_message_4,
                R.string.newer_push_message_5,
                R.string.newer_push_message_6,
                R.string.newer_push_message_7,
                R.string.newer_push_message_8,
                R.string.newer_push_message_9,
                R.string.newer_push_message_10,
                R.string.newer_push_message_11,
                R.string.newer_push_message_12,
                R.string.newer_push_message_13,
                R.string.newer_push_message_14,
                R.string.newer_push_message_15,
                R.string.newer_push_message_16,
                R.string.newer_push_message_17,
                R.string.newer_push_message_18,
                R.string.newer_push_message_19,
                R.string.newer_push_message_20};

        // With one id the single-title format gets only that user's display name; with three ids
        // the group format gets the first user's display name and the number 3.
        if(alreadyPushedList.length == 1) {
            title = TPApplication.getAppContext().getString(R.string.newer_push_title_single,
                    UserMetaInfoManager.getInst().getUserMetaInfoByUserId(alreadyPushedList[0]).getDisplayName());
        } else {
            title = TPApplication.getAppContext().getString(R.string.newer_push_title_group,
                    UserMetaInfoManager.getInst().getUserMetaInfoByUserId(alreadyPushedList[0]).getDisplayName(),
                    alreadyPushedList.length);
        }
        // nextInt(length) yields 0 to 19 here, so every index is valid and any message is equally
        // likely.
        int index = new Random().nextInt(messageStr.length);
        message = TPApplication.getAppContext().getString(messageStr[index]);
        Intent intent = new Intent(TPApplication.getAppContext(), NewFriendsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("entrance", "newer_push");
        notifyUIChanged(710, title, message, intent);
        // Usage is recorded even when notifyUIChanged suppressed the notification because the app
        // was in front.
        UsageUtils.record("/UI/NEWER_PUSH/", "NEWER_PUSH_MESSAGE", "SHOW");
    }

    /**
     * Posts a system notification only when the app is not at the top; the title is passed both as
     * the ticker-position argument and as the title.
     */
    private static void notifyUIChanged(int notificationId, String title, String msg, Intent paddingIntent) {
        if (!PackageUtil.isAndesAtTop()) {
            NotificationCenter.generalNotification(notificationId, title, title, msg, paddingIntent, true);
        }
    }
}
