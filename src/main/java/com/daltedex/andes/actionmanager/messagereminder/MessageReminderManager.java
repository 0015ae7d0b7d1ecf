package com.daltedex.andes.actionmanager.messagereminder;

import com.daltedex.andes.model.metainfo.MessageReminderMetaInfo;
import com.daltedex.andes.model.metainfo.MessageReminderMetaInfo_Table;
import com.daltedex.andes.tools.debug.TLog;
import com.raizlabs.android.dbflow.sql.language.SQLite;

// reminder per chat: type 0 none, 1 unread messages (with a count), 2 a message failed to send
public class MessageReminderManager {
    private static final String TAG = "MessageReminderManager";

    private static final int REMINDER_TYPE_NONE = 0;
    private static final int REMINDER_TYPE_UNREAD = 1;
    private static final int REMINDER_TYPE_SEND_FAILED = 2;

    private static MessageReminderMetaInfo getReminder(String key) {
        return SQLite.select().from(MessageReminderMetaInfo.class)
                .where(MessageReminderMetaInfo_Table.reminderKey.eq(key))
                .querySingle();
    }

    private static synchronized MessageReminderMetaInfo getOrCreateReminder(String key) {
        MessageReminderMetaInfo metaInfo = getReminder(key);
        if (metaInfo == null) {
            metaInfo = new MessageReminderMetaInfo();
            metaInfo.reminderKey = key;
            metaInfo.reminderType = REMINDER_TYPE_NONE;
            metaInfo.unreadDisplayCount = 0;
        }
        return metaInfo;
    }

    public static synchronized void incUnreadCount(String key) {
        MessageReminderMetaInfo metaInfo = getOrCreateReminder(key);
        metaInfo.unreadDisplayCount++;
        if (metaInfo.reminderType != REMINDER_TYPE_SEND_FAILED) {
            metaInfo.reminderType = REMINDER_TYPE_UNREAD;
        }
        metaInfo.save();
        TLog.d(TAG, "incUnreadCount: key = " + key + ", count = " + metaInfo.unreadDisplayCount);
    }

    public static synchronized void updateMessageReminderType(String key, int reminderType) {
        MessageReminderMetaInfo metaInfo = getOrCreateReminder(key);
        metaInfo.reminderType = reminderType;
        metaInfo.save();
        TLog.d(TAG, "updateMessageReminderType: key = " + key + ", type = " + reminderType);
    }

    // the chat has been seen: nothing left to remind of
    public static synchronized void updateMessageReminderData(String key) {
        MessageReminderMetaInfo metaInfo = getReminder(key);
        if (metaInfo != null && (metaInfo.reminderType != REMINDER_TYPE_NONE || metaInfo.unreadDisplayCount != 0)) {
            metaInfo.reminderType = REMINDER_TYPE_NONE;
            metaInfo.unreadDisplayCount = 0;
            metaInfo.save();
        }
    }

    public static synchronized void clearMessageReminderData(String key) {
        MessageReminderMetaInfo metaInfo = getReminder(key);
        if (metaInfo != null) {
            metaInfo.delete();
        }
    }

    public static int getMessageReminderType(String key) {
        MessageReminderMetaInfo metaInfo = getReminder(key);
        return metaInfo == null ? REMINDER_TYPE_NONE : metaInfo.reminderType;
    }

    public static int getUnreadMessageCount(String key) {
        MessageReminderMetaInfo metaInfo = getReminder(key);
        return metaInfo == null ? 0 : metaInfo.unreadDisplayCount;
    }
}
