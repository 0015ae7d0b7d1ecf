/*
 * Content of a chat system notice: notice type, related user and optional inviter, with conversion
 * to and from JSON.
 */
package com.daltedex.andes.actionmanager.chatmessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageContentSystemNotice extends MessageContentBase {

    private static final String TAG = "MessageContentSystemNotice";

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NOTICE_TYPE = "notice_type";
    private static final String KEY_INVITER_ID = "inviter_id";

    /**
     * One of the SystemNoticeType codes; it stays 0, NOTICE_TYPE_USER_JOIN_GROUP, when parsed JSON
     * has no notice type.
     */
    public int noticeType;
    public String userId;//Related user
    public String inviterId;//inviter

    /**
     * Leaves inviterId null, for notices that have no inviter.
     */
    public MessageContentSystemNotice(int noticeType, String userId) {
        this.noticeType = noticeType;
        this.userId = userId;
    }

    public MessageContentSystemNotice(int noticeType, String userId, String inviterId) {
        this.noticeType = noticeType;
        this.userId = userId;
        this.inviterId = inviterId;
    }

    /**
     * Each key is optional, and a missing one leaves its field at the default, 0 or null.
     * Malformed JSON is printed, and fields read before the error keep their values.
     */
    public MessageContentSystemNotice(String jsonMessageContent) {
        try {
            JSONObject jsonObject = new JSONObject(jsonMessageContent);
            if(jsonObject.has(KEY_NOTICE_TYPE)) {
                this.noticeType = jsonObject.getInt(KEY_NOTICE_TYPE);
            }
            if(jsonObject.has(KEY_USER_ID)) {
                this.userId = jsonObject.getString(KEY_USER_ID);
            }
            if(jsonObject.has(KEY_INVITER_ID)) {
                this.inviterId = jsonObject.getString(KEY_INVITER_ID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_NOTICE_TYPE, noticeType);
            jsonObject.put(KEY_USER_ID, userId);
            // Null user or inviter ids are left out by Android's JSONObject.put, so the parsing
            // constructor reads them back as null.
            jsonObject.put(KEY_INVITER_ID,inviterId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "MessageContentSystemNotice{" +
                "noticeType=" + noticeType +
                ", userId='" + userId + '\'' +
                ", inviterId='" + inviterId + '\'' +
                '}';
    }
}
