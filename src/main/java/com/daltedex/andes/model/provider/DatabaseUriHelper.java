/*
 * Maps content URIs to integer match codes and MIME types for the user info, group info, call log
 * and kernel group tables, which are served under three provider authorities. The URI path is the
 * per-account table name, so the patterns registered in the constructor reflect the account
 * present when the helper is built. The `getContentUriFor*` methods rebuild URIs from the current
 * account on every call, so they match only while the account is unchanged.
 */
package com.daltedex.andes.model.provider;

import android.content.ContentResolver;
import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.daltedex.andes.model.migration.TPDatabaseTables;
import com.daltedex.andes.voip.model.KernelContentProvider;

public class DatabaseUriHelper {
    private static final String TAG = "DatabaseUriHelper";

    private UriMatcher mUriMatcher;
    /**
     * Keyed by match code only, not by authority, so every provider's codes must be distinct or
     * one MIME type would overwrite another.
     */
    private SparseArray<String> mMimeTypes;

    public DatabaseUriHelper() {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mMimeTypes = new SparseArray<>();
        // Patterns are registered once here and never updated afterwards.
        setupUriMatcher();
    }

    private void setupUriMatcher() {
        setupMatcherForTableUser();
        setupMatcherForTableGroup();
        setupMatcherForTableCallLog();
        // This table is registered without the empty-name check the others have, and no MIME type
        // is stored for it, so `getType` returns null for its URIs.
        mUriMatcher.addURI(KernelContentProvider.AUTHORITY,
                TPDatabaseTables.UserSensitiveTables.KERNEL_GROUP_INFO.getTableName(),
                KernelContentProvider.QUERY_TYPE_KERNEL_GROUP_INFO);
    }

    private void setupMatcherForTableGroup() {
        String tableNameGroup = TPDatabaseTables.UserSensitiveTables.GROUP_INFO.getTableName();
        // With no account, neither the pattern nor the MIME type is added, so group URIs return
        // `NO_MATCH`.
        if (!TextUtils.isEmpty(tableNameGroup)) {
            mUriMatcher.addURI(
                    ChatMemberInfoProvider.AUTHORITY,
                    tableNameGroup,
                    ChatMemberInfoProvider.QUERY_TYPE_GROUP_INFO
                    );
            // The type is the cursor directory base type plus "/vnd/" plus the authority, followed
            // directly by the table name with no separator, e.g.
            // "vnd.android.cursor.dir/vnd/com.daltedex.andes.model.provider.ChatMemberInfoProvidertable_group_info_12345".
            mMimeTypes.put(
                    ChatMemberInfoProvider.QUERY_TYPE_GROUP_INFO,
                    ContentResolver.CURSOR_DIR_BASE_TYPE
                            + "/vnd/"
                            + ChatMemberInfoProvider.AUTHORITY
                            +tableNameGroup
            );
        }
    }

    private void setupMatcherForTableUser() {
        String tableNameUser = TPDatabaseTables.UserSensitiveTables.USER_INFO.getTableName();
        if (!TextUtils.isEmpty(tableNameUser)) {
            mUriMatcher.addURI(
                    ChatMemberInfoProvider.AUTHORITY,
                    tableNameUser,
                    ChatMemberInfoProvider.QUERY_TYPE_USER_INFO
            );
            mMimeTypes.put(
                    ChatMemberInfoProvider.QUERY_TYPE_USER_INFO,
                    ContentResolver.CURSOR_DIR_BASE_TYPE
                            + "/vnd/"
                            + ChatMemberInfoProvider.AUTHORITY
                            + tableNameUser
            );
        }
    }

    private void setupMatcherForTableCallLog() {
        String callLogTableName = TPDatabaseTables.UserSensitiveTables.CALL_LOG.getTableName();
        if (!TextUtils.isEmpty(callLogTableName)) {
            mUriMatcher.addURI(
                    CallLogInfoProvider.AUTHORITY,
                    callLogTableName,
                    CallLogInfoProvider.QUERY_TYPE_CALL_LOG_RAW
            );
            mMimeTypes.put(
                    CallLogInfoProvider.QUERY_TYPE_CALL_LOG_RAW,
                    ContentResolver.CURSOR_DIR_BASE_TYPE
                            + "/vnd/"
                            + CallLogInfoProvider.AUTHORITY
                            + callLogTableName
            );
        }

    }

    /**
     * Returns `UriMatcher.NO_MATCH` (-1) when no registered authority and path fit.
     */
    public int match(Uri uri) {
        return mUriMatcher.match(uri);
    }

    public String getType(Uri uri) {
        // An unmatched URI looks up key -1, which is never stored, so the result is null.
        return mMimeTypes.get(mUriMatcher.match(uri));
    }
    /**
     * Reads the account at call time, so the URI matches the registered pattern only if the
     * account has not changed since this helper was built.
     */
    public Uri getContentUriForUser() {
        String tableNameUser = TPDatabaseTables.UserSensitiveTables.USER_INFO.getTableName();
        return Uri.withAppendedPath(ChatMemberInfoProvider.BASE_CONTENT_URI, tableNameUser);
    }

    public Uri getContentUriForGroup() {
        String tableNameGroup = TPDatabaseTables.UserSensitiveTables.GROUP_INFO.getTableName();
        return Uri.withAppendedPath(ChatMemberInfoProvider.BASE_CONTENT_URI, tableNameGroup);
    }

    public Uri getContentUriForCallLogRaw() {
        String callLogTableName = TPDatabaseTables.UserSensitiveTables.CALL_LOG.getTableName();
        return Uri.withAppendedPath(CallLogInfoProvider.BASE_CONTENT_URI, callLogTableName);

    }

    public Uri getContentUriForKernelGroup() {
        String tableNameKernelGroup = TPDatabaseTables.UserSensitiveTables.KERNEL_GROUP_INFO.getTableName();
        return Uri.withAppendedPath(KernelContentProvider.BASE_CONTENT_URI, tableNameKernelGroup);
    }
}
