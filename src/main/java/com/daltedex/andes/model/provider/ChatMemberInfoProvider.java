/*
 * Serves the per-account user info and group info tables through `AbsContentProvider`, which does
 * all database work. This class only supplies the authority, the two match codes and the mapping
 * from code to table.
 */
package com.daltedex.andes.model.provider;

import android.net.Uri;

import com.daltedex.andes.model.migration.TPDatabaseTables;

public class ChatMemberInfoProvider extends AbsContentProvider {
    private static final String TAG = "ChatMemberInfoProvider";

    public static final String SCHEME = "content";
    public static final String AUTHORITY = "com.daltedex.andes.model.provider.ChatMemberInfoProvider";
    public static final Uri BASE_CONTENT_URI = Uri.parse(
            SCHEME + "://" + AUTHORITY
    );

    public static final int QUERY_TYPE_USER_INFO = 0;
    public static final int QUERY_TYPE_GROUP_INFO = 1;

    @Override
    public String getTableName(int queryType) {
        // Any other code, including `NO_MATCH`, leaves this null, so the base class skips the
        // database and returns null or 0.
        String tableName = null;
        if (queryType == QUERY_TYPE_GROUP_INFO) {
            tableName = TPDatabaseTables.UserSensitiveTables.GROUP_INFO.getTableName();
        } else if (queryType == QUERY_TYPE_USER_INFO) {
            tableName = TPDatabaseTables.UserSensitiveTables.USER_INFO.getTableName();
        }
        return tableName;
    }

}
