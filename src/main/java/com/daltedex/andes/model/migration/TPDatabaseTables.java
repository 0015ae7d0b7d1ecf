/*
 * Builds the names of the tables that are kept once per account, by filling a `%s` pattern with
 * the phone number stored under the `touchpal_phonenumber_account` preference. The contact table
 * has one fixed name and is not part of the enum, so it is shared across accounts.
 */
package com.daltedex.andes.model.migration;

import android.text.TextUtils;

import com.daltedex.andes.utils.PrefEssentialUtil;

public class TPDatabaseTables {
    /**
     * Each `%s` is replaced by the account phone number with "+86" removed, e.g. "+8612345" gives
     * "table_kernel_group_info_12345".
     */
    public static final String TABLE_NAME_FORMATTER_KERNEL_GROUP_INFO = "table_kernel_group_info_%s";
    public static final String TABLE_NAME_FORMATTER_GROUP_INFO = "table_group_info_%s";
    public static final String TABLE_NAME_FORMATTER_CALL_LOG = "table_call_log_%s";
    public static final String TABLE_NAME_FORMATTER_USER_INFO = "table_user_info_%s";
    public static final String TABLE_NAME_FORMATTER_CUSTOM_RING = "table_custom_ring_%s";
    public static final String TABLE_NAME_CONTACT_INFO = "table_contact";


    /**
     * Each constant wraps one per-account name pattern; `getTableName` reads the preference on
     * every call, so the result follows the current account.
     */
    public enum UserSensitiveTables {
        KERNEL_GROUP_INFO(TABLE_NAME_FORMATTER_KERNEL_GROUP_INFO),
        GROUP_INFO(TABLE_NAME_FORMATTER_GROUP_INFO),
        USER_INFO(TABLE_NAME_FORMATTER_USER_INFO),
        CALL_LOG(TABLE_NAME_FORMATTER_CALL_LOG),
        CUSTOM_RING(TABLE_NAME_FORMATTER_CUSTOM_RING);

        private final String mTableNameFormatter;

        UserSensitiveTables(String tableNameFormatter) {
            mTableNameFormatter = tableNameFormatter;
        }

        /**
         * Get the table name of db for corresponding data table with fromatter and user phone number
         */
        public String getTableName() {
            String tableName = "";
            String userName = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
            // With no stored account, the empty name tells callers such as the providers and
            // `DatabaseUriHelper` to skip the table.
            if (TextUtils.isEmpty(userName)){
                // user phone number not set, return empty tableName: ""
                return tableName;
            }
            else {
                // `replace` removes every "+86" in the string, not only a leading one.
                userName = userName.replace("+86","");
            }
            tableName = String.format(mTableNameFormatter,userName);
            return tableName;
        }
    }
}
