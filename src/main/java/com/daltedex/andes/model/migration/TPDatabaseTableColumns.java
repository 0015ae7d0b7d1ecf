/*
 * Holds the SQLite column type strings and the column names of the contact, group, user, call log
 * and custom ring tables as interface constants. Each nested interface groups the names for one
 * table, and four of them also inherit the `_id` and `_count` names from `BaseColumns`.
 */
package com.daltedex.andes.model.migration;

import android.provider.BaseColumns;

/**
 * Column names and column types of the database tables.
 */
public class TPDatabaseTableColumns {
    /**
     * Column types. Actually sql type of sqlite
     */
    public interface ColumnTypes {
        /**
         * Values are SQLite type declarations, so `INTEGER_PRIMARY` and `TEXT_PRIMARY` carry a
         * `PRIMARY KEY` constraint and `TEXT_NOT_NULL` a `NOT NULL` constraint along with the
         * type.
         */
        String FLOAT = "FLOAT";
        String BLOB = "BLOB";
        String INTEGER_PRIMARY = "INTEGER PRIMARY KEY";
        String INTEGER = "INTEGER";
        String TEXT_PRIMARY = "TEXT PRIMARY KEY";
        String TEXT = "TEXT";
        String TEXT_NOT_NULL = "TEXT NOT NULL";
        String LONG = "LONG";
    }

    /**
     * Columns for contact table
     */
    public interface ColumnsContact {
        String CONTACT_ID = "contact_id";
        String CONTACT_USER_ID = "contact_user_id";
        String CONTACT_AVATAR_PATH = "contact_avatar_path";
        String CONTACT_NAME = "contact_name";
        String CONTACT_NUMBER = "contact_number";
        String CONTACT_PHOTO_ID = "contact_photo_id";
        String CONTACT_NORMALIZED = "contact_normalized";
        String CUSTOM_RING_TANG_NAME = "custom_ring_tang_name";
        String CUSTOM_RING_TANG_PATH = "custom_ring_tang_path";
        /**
         * Code that reads or writes this column must use the string value, which is spelled
         * differently from the constant name.
         */
        String IS_CLOSE_FRIEND = "is_close_firend";
        String LAST_APPEAR_TIME = "last_appear_time";
    }

    /**
     * Columns for group chat info
     */
    public interface ColumnsGroupInfo extends BaseColumns {
        String GROUP_IDENTIFIER = "group_identifier";
        String GROUP_NAME = "group_name";
        String JOIN_GROUP_TIMESTAMP = "join_group_timestamp";
        String USER_LIST = "user_list";

        String GROUP_ATTITUDE = "group_attitude";
    }

    /**
     * Columns for table to store user info
     */
    public interface ColumnsUserInfo extends BaseColumns {
        String USER_ID = "user_id";
        String PHONE_NUMBER = "phone_number";
        String USER_NAME = "user_name";
        String USER_AVATAR_PATH = "user_avatar_path";
        String USER_TYPE = "user_type";
    }

    /**
     * Columns for table to store call log
     */
    public interface ColumnsCallLog extends BaseColumns {
        String CALL_LOG_IDENTIFIER = "call_log_identifier";
        String LAST_TALK_TIMESTAMP = "last_talk_timestamp";
        String CALL_LOG_STATUS = "call_log_status";
        String CALL_TYPE = "call_type";
        String HOST_ROLE = "host_role";
        String LAST_TALKER = "last_talker";
    }

    /**
     * Columns for table to custom rings
     */
    public interface ColumnsCustomRing extends BaseColumns {
        /**
         * Holds the same string as `ColumnsUserInfo.USER_ID`, so both tables use the column name
         * `user_id`.
         */
        String USER_ID = "user_id";
        String USER_PHONE = "user_phone";
        String RING_NAME = "ring_name";
        String RING_PATH = "ring_path";
    }
}
