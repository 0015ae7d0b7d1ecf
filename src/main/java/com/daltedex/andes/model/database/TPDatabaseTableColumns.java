/*
 * Holds the string constants that TPDatabaseHelper pastes into its CREATE TABLE and ALTER TABLE
 * statements. ColumnTypes gives the SQL type declarations, and the other interfaces give the
 * column names of the contact, group, user and call-log tables. The three interfaces that extend
 * BaseColumns also inherit _ID and _COUNT, and the helper uses _ID as the integer primary key of
 * those tables.
 */
package com.daltedex.andes.model.database;

import android.provider.BaseColumns;

public class TPDatabaseTableColumns {
    /**
     * Each value is appended verbatim after a column name. Under SQLite's type-affinity rules, a
     * column declared LONG gets numeric affinity and one declared FLOAT gets real affinity.
     */
    public interface ColumnTypes {
        String INTEGER = "INTEGER";

        String LONG = "LONG";

        String FLOAT = "FLOAT";

        String TEXT = "TEXT";

        String BLOB = "BLOB";

        String TEXT_PRIMARY = "TEXT PRIMARY KEY";

        String INTEGER_PRIMARY = "INTEGER PRIMARY KEY";

        String TEXT_NOT_NULL = "TEXT NOT NULL";
    }

    /**
     * Does not extend BaseColumns, matching the contact table, which has no _ID column.
     */
    public interface ColumnsContact {
        String CONTACT_ID = "contact_id";

        String CONTACT_NAME = "contact_name";

        String CONTACT_USER_ID = "contact_user_id";

        String CONTACT_NUMBER = "contact_number";

        String CONTACT_NORMALIZED = "contact_normalized";

        String CONTACT_PHOTO_ID = "contact_photo_id";

        String CONTACT_AVATAR_PATH = "contact_avatar_path";

        String LAST_APPEAR_TIME = "last_appear_time";
    }

    public interface ColumnsGroupInfo extends BaseColumns{
        String GROUP_IDENTIFIER = "group_identifier";
        String GROUP_NAME = "group_name";
        String USER_LIST = "user_list";
        /**
         * Used only by the group info table; the kernel group table declares its own
         * group_attribute column instead.
         */
        String GROUP_ATTITUDE = "group_attitude";
        String JOIN_GROUP_TIMESTAMP = "join_group_timestamp";
    }



    public interface ColumnsUserInfo extends BaseColumns{
        String USER_ID = "user_id";
        String USER_NAME = "user_name";
        String PHONE_NUMBER = "phone_number";
        String USER_AVATAR_PATH = "user_avatar_path";
        String USER_TYPE = "user_type";
    }

    public interface ColumnsCallLog extends BaseColumns{
        String CALL_LOG_IDENTIFIER = "call_log_identifier";
        String CALL_TYPE = "call_type";
        String LAST_TALKER = "last_talker";
        String HOST_ROLE = "host_role";
        String CALL_LOG_STATUS = "call_log_status";
        String LAST_TALK_TIMESTAMP = "last_talk_timestamp";
    }
}
