/*
 * Builds per-account table names. Each UserSensitiveTables constant holds a format pattern, and
 * getTableName fills its %s with the stored account value on every call. The same constant
 * therefore names a different table once that value changes, and names nothing while it is empty.
 */
package com.daltedex.andes.model.database;

import android.text.TextUtils;

import com.daltedex.andes.utils.PrefEssentialUtil;

public class TPDatabaseTables {
    public static final String TABLE_NAME_CONTACT_INFO = "table_contact";

    public static final String TABLE_NAME_FORMATTER_CALL_LOG = "table_call_log_%s";
    public static final String TABLE_NAME_FORMATTER_GROUP_INFO = "table_group_info_%s";
    public static final String TABLE_NAME_FORMATTER_KERNEL_GROUP_INFO = "table_kernel_group_info_%s";
    public static final String TABLE_NAME_FORMATTER_USER_INFO = "table_user_info_%s";

    public enum UserSensitiveTables {
        KERNEL_GROUP_INFO(TABLE_NAME_FORMATTER_KERNEL_GROUP_INFO),
        GROUP_INFO(TABLE_NAME_FORMATTER_GROUP_INFO),
        USER_INFO(TABLE_NAME_FORMATTER_USER_INFO),
        CALL_LOG(TABLE_NAME_FORMATTER_CALL_LOG);

        private final String mTableNameFormatter;
        UserSensitiveTables(String tableNameFormatter){
            mTableNameFormatter = tableNameFormatter;
        }

        public String getTableName(){
            // Reads the value again on every call and defaults to "" when it is not stored.
            final String userName = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
            if(TextUtils.isEmpty(userName)){
                // An empty name tells TPDatabaseHelper to skip creating the table.
                return "";
            }else {
                // Removes every occurrence of "+86", not only a leading one. For example,
                // "+8612345" with the user info pattern gives "table_user_info_12345".
                final String protectedName = userName.replace("+86", "");
                return String.format(mTableNameFormatter, protectedName);
            }
        }
    }
}
