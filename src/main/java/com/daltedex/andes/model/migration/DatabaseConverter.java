/*
 * Copies rows from three legacy tables (users, call logs and groups), read through content
 * provider URIs, into DBFlow model objects, saves them, then drops the legacy table. Each convert
 * method follows the same pattern. It queries all rows into a list and clears the list if any read
 * throws. In the finally block it closes the cursor, saves whatever is left and drops the old
 * table only when reading did not fail. The boolean result says whether at least one row was
 * carried over, which TPDatabaseHelper uses to decide whether the handover is complete.
 */
package com.daltedex.andes.model.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.provider.DatabaseUriHelper;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.TextUtils;

import java.util.ArrayList;

public class DatabaseConverter {

    public static final String TAG = "DatabaseConverter";
    private Context mContext;
    private DatabaseUriHelper mUriHelper;

    public DatabaseConverter(Context context) {
        mContext = context;
        mUriHelper = new DatabaseUriHelper();
    }

    /**
     * 迁移联系人表
     * @return 返回此表是否被转移
     */
    public boolean convertUserInfoTable() {
        boolean hasHandover = false;

        Uri uri = mUriHelper.getContentUriForUser();
        ArrayList<UserMetaInfo> userMetaInfoList = new ArrayList<>();
        boolean readFailed = false;
        Cursor cursor = null;
        try {
            // Reads every column of every row with no selection or ordering; a null cursor is
            // treated like an empty table, so nothing is saved but the table is still dropped.
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws IllegalArgumentException when a column such as
                    // user_type is absent, and the catch below then discards every row already
                    // read.
                    String userId = cursor
                            .getString(cursor.getColumnIndexOrThrow("user_id"));
                    String userPhoneNumber = cursor.getString(cursor
                            .getColumnIndexOrThrow("phone_number"));
                    String userName = cursor.getString(cursor
                            .getColumnIndexOrThrow("user_name"));
                    long userType = cursor.getLong(cursor
                            .getColumnIndexOrThrow("user_type"));
                    String userAvatarPath = cursor.getString(cursor.getColumnIndexOrThrow("user_avatar_path"));

                    UserMetaInfo info = new UserMetaInfo();
                    info.contactPhoneNumber = userPhoneNumber;
                    info.userId = userId;
                    info.userNickname = userName;
                    // The stored value is read as a long and narrowed to int, so only its low 32
                    // bits are kept.
                    info.userType = (int) userType;
                    info.userAvatarPath = userAvatarPath;
                    userMetaInfoList.add(info);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            TLog.e(TAG, e.getMessage());
            readFailed = true;
            userMetaInfoList.clear();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            TLog.d(TAG, "convertUserInfoTable: userMetaInfoList = " + userMetaInfoList);
            // hasHandover only reports whether rows were copied; an empty table, or a null cursor,
            // returns false even though the table is still dropped below.
            if (!userMetaInfoList.isEmpty()) {
                hasHandover = true;
            }
            // Saving comes before the drop. If a save throws, the exception leaves the method and
            // the drop is skipped, while earlier rows stay saved.
            for (UserMetaInfo e : userMetaInfoList) {
                e.save();
            }
            if (!readFailed) {
                dropTable(TPDatabaseTables.UserSensitiveTables.USER_INFO.getTableName());
            }
        }

        return hasHandover;
    }

    /**
     * 迁移好友组表
     * @return 返回此表是否被转移
     */
    public boolean convertGroupInfoTable() {
        boolean hasHandover = false;

        Uri uri = mUriHelper.getContentUriForGroup();
        ArrayList<GroupMetaInfo> groupMetaInfoList = new ArrayList<>();
        boolean readFailed = false;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String groupId = cursor.getString(cursor
                            .getColumnIndexOrThrow("group_identifier"));
                    // Rows with an empty identifier, or without the required domain marker, are
                    // skipped; in a do-while, continue jumps to the moveToNext condition, so the
                    // loop still advances.
                    if (TextUtils.isEmpty(groupId) || !groupId.contains("group.chubao.cn")) {
                        continue;
                    }
                    String userList = cursor.getString(cursor
                            .getColumnIndexOrThrow("user_list"));
                    String groupName = cursor.getString(cursor
                            .getColumnIndexOrThrow("group_name"));

                    long lGroupAttitude = cursor.getLong(cursor
                            .getColumnIndexOrThrow("group_attitude"));
                    // Only the lowest bit of group_attitude marks a silent group: 3 gives true, 2
                    // gives false.
                    boolean groupAttitude = (lGroupAttitude & 1) == 1;

                    GroupMetaInfo info = new GroupMetaInfo();
                    info.isSilent = groupAttitude;
                    info.groupName = groupName;
                    info.groupId = groupId;
                    info.groupUserIdList = userList;
                    groupMetaInfoList.add(info);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            TLog.e(TAG, e.getMessage());
            readFailed = true;
            groupMetaInfoList.clear();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            TLog.d(TAG, "convertGroupInfoTable: groupMetaInfoList = " + groupMetaInfoList);
            if (!groupMetaInfoList.isEmpty()) {
                hasHandover = true;
            }
            for (GroupMetaInfo e : groupMetaInfoList) {
                e.save();
            }
            if (!readFailed) {
                dropTable(TPDatabaseTables.UserSensitiveTables.GROUP_INFO.getTableName());
            }
        }

        return hasHandover;
    }

    /**
     * 转移通话记录
     * @return 返回此表是否被转移
     */
    public boolean convertCallLogTable() {
        boolean hasHandover = false;

        Uri uri = mUriHelper.getContentUriForCallLogRaw();
        ArrayList<CallLogMetaInfo> callLogMetaInfoList = new ArrayList<>();
        boolean readFailed = false;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String callLogIdentifier = cursor.getString(cursor
                            .getColumnIndexOrThrow("call_log_identifier"));
                    int peerType = cursor.getInt(cursor
                            .getColumnIndexOrThrow("call_type"));
                    int callLogStatus = cursor.getInt(cursor
                            .getColumnIndexOrThrow("call_log_status"));
                    long callLogTimestamp = cursor.getLong(cursor
                            .getColumnIndexOrThrow("last_talk_timestamp"));
                    CallLogMetaInfo info = new CallLogMetaInfo();
                    info.callLogStatus = callLogStatus;
                    info.lastTalkTimestamp = callLogTimestamp;
                    info.peerType = peerType;
                    info.peerId = callLogIdentifier;
                    callLogMetaInfoList.add(info);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            TLog.e(TAG, e.getMessage());
            readFailed = true;
            callLogMetaInfoList.clear();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            TLog.d(TAG, "convertCallLogTable: callLogMetaInfoList = " + callLogMetaInfoList);
            if (!callLogMetaInfoList.isEmpty()) {
                hasHandover = true;
            }
            for (CallLogMetaInfo e : callLogMetaInfoList) {
                e.save();
            }
            if (!readFailed) {
                dropTable(TPDatabaseTables.UserSensitiveTables.CALL_LOG.getTableName());
            }
        }
        return hasHandover;
    }

    /**
     * Drops a legacy table through the TPDatabaseHelper singleton, and getting the writable
     * database may first run that helper's onCreate or onUpgrade. A blank name or null database is
     * ignored. SQL errors are logged, not rethrown, so a failed drop does not change the convert
     * method's result.
     */
    private void dropTable(String table) {
        SQLiteDatabase sqLiteDatabase = TPDatabaseHelper.getInstance().getWritableDatabase();
        if (sqLiteDatabase != null && !TextUtils.isEmpty(table)) {
            try {
                TLog.d(TAG, "dropTable: tableName = " + table);
                // The table name is concatenated into the SQL, so callers pass names from the
                // fixed table enum; IF EXISTS makes a second drop of the same table a no-op.
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + table);
            } catch (Exception e) {
                TLog.e(TAG, e.getMessage());
            }
        }
    }

}
