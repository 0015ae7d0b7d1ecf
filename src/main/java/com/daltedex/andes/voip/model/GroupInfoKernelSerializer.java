/*
 * Keeps one group's identifier, name, member map and attribute bits in memory and mirrors them
 * into a single row of the kernel group-info table through the content resolver. Each record
 * method changes one part of that state and then rewrites the whole row with addOrUpdateGroupInfo.
 * That method updates the row matching the identifier, or inserts one if none exists. Fields not
 * passed in are reused, so until recordJoinGroup runs the name is written as an empty string and
 * the member list as empty. deleteGroupInfoRecord removes the row but keeps the fields, so a later
 * record call inserts the row again.
 */
package com.daltedex.andes.voip.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.model.provider.DatabaseUriHelper;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.voip.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroupInfoKernelSerializer {
    private static final String TAG = "GroupInfoKernelSerializer";
    private Context mContext;
    private DatabaseUriHelper mUriHelper;

    private String mGroupId;
    private String mGroupName;
    private HashMap<String, com.daltedex.andes.voip.engine.GroupMember> mGroupMembers;
    /**
     * Bit flags for the group; bit 0 is set while the group is silent.
     */
    private long mGroupAttribute;

    public GroupInfoKernelSerializer(String groupId) {
        mContext = TPApplication.getAppContext();
        mUriHelper = new DatabaseUriHelper();

        mGroupId = groupId;
        mGroupAttribute = 0;
    }

    /**
     * record join action to database
     * @param groupId the group id
     * @param groupName the group name
     * @param members current members in the group
     */
    public void recordJoinGroup(String groupId, String groupName, HashMap<String, com.daltedex.andes.voip.engine.GroupMember> members) {
        TLog.d(TAG, "recordJoinGroup: groupId = " + groupId + ", groupName = " + groupName + ", members = " + getRecordedMemberStr(members));
        mGroupId = groupId;
        mGroupName = groupName;
        mGroupMembers = members;
        // The row is written with attribute 0 here, whatever mGroupAttribute holds.
        addOrUpdateGroupInfo(mGroupId, mGroupName, mGroupMembers, 0);
    }

    /**
     * record group member change to database
     * @param members current members in the group
     */
    public void recordMemberChange(HashMap<String, com.daltedex.andes.voip.engine.GroupMember> members) {
        TLog.d(TAG, "recordMemberChange: members = " + getRecordedMemberStr(members));
        mGroupMembers = members;
        addOrUpdateGroupInfo(mGroupId, mGroupName, mGroupMembers, mGroupAttribute);
    }

    /**
     * record group name change to database
     * @param newGroupName new group name
     */
    public void recordGroupNameChange(String newGroupName) {
        TLog.d(TAG, "recordGroupNameChange: newGroupName = " + newGroupName);
        mGroupName = newGroupName;
        addOrUpdateGroupInfo(mGroupId, mGroupName, mGroupMembers, mGroupAttribute);
    }

    /**
     * record group silent status change to database
     * @param isSilent current group become silent group or not
     */
    public void recordGroupSilentStatusChange(boolean isSilent) {
        TLog.d(TAG, "recordGroupSilentStatusChange: isSilent = " + isSilent);
        // Sets or clears only bit 0 and keeps the other bits: 6 (binary 110) becomes 7 when
        // silent, and 7 becomes 6 when not.
        mGroupAttribute = (isSilent) ? (mGroupAttribute | 1L) : (mGroupAttribute & ~1L);
        addOrUpdateGroupInfo(mGroupId, mGroupName, mGroupMembers, mGroupAttribute);
    }

    /**
     * delete group record in database
     * @return rows deleted, or -1 on failure
     */
    public int deleteGroupInfoRecord() {
        TLog.i(TAG, "deleteGroupInfoRecord: mGroupId = " + mGroupId);
        // Stays -1 when the resolver throws; otherwise it is the count the provider reports, 0 if
        // no row matched.
        int rows = -1;
        Uri contentUriForKernelGroup = mUriHelper.getContentUriForKernelGroup();
        String whereClause = String.format("%s = ?",
                KernelDatabaseTableColumns.ColumnsKernelGroupInfo.GROUP_IDENTIFIER);
        String[] selectionArgs = new String[]{mGroupId};

        try {
            rows = mContext.getContentResolver().delete(contentUriForKernelGroup, whereClause, selectionArgs);
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
        return rows;
    }

    /**
     * An upsert keyed by the group identifier: a query looks for an existing row, and that row's
     * _ID then targets the update; with no match, a new row is inserted. A null groupId stops
     * before any database access. A null name is stored as an empty string, and errors inside the
     * try are logged and swallowed.
     */
    private void addOrUpdateGroupInfo(String groupId, String groupName, HashMap<String, com.daltedex.andes.voip.engine.GroupMember> members, long attribute) {
        if (groupId == null) {
            LogUtil.e(TAG, "addOrUpdateGroupInfo: groupId is null!");
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(KernelDatabaseTableColumns.ColumnsKernelGroupInfo.GROUP_IDENTIFIER, groupId);
        contentValues.put(KernelDatabaseTableColumns.ColumnsKernelGroupInfo.GROUP_NAME, (groupName == null) ? "" : groupName);
        contentValues.put(KernelDatabaseTableColumns.ColumnsKernelGroupInfo.GROUP_ATTRIBUTE, attribute);
        contentValues.put(KernelDatabaseTableColumns.ColumnsKernelGroupInfo.USER_LIST, getRecordedMemberStr(members));
        Uri queryUri = mUriHelper.getContentUriForKernelGroup();
        String whereClause = String.format("%s = ?",
                KernelDatabaseTableColumns.ColumnsKernelGroupInfo.GROUP_IDENTIFIER);
        String[] selectionArgs = new String[]{mGroupId};
        Cursor cursor = mContext.getContentResolver().query(queryUri, null, whereClause, selectionArgs, null);
        LogUtil.d(TAG,"addOrUpdateGroupInfo: groupId = " + groupId + ", groupName = " + groupName
                + ", members = " + getRecordedMemberStr(members) + ", attribute = " + attribute);
        LogUtil.d(TAG, "addOrUpdateGroupInfo: queryUri = " + queryUri + ", cursor = " + cursor);
        try {
            // A null cursor leads to an insert, just as an empty one does.
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(KernelDatabaseTableColumns.ColumnsKernelGroupInfo._ID));
                String where = KernelDatabaseTableColumns.ColumnsKernelGroupInfo._ID + "=" + id;
                int ret = mContext.getContentResolver().update(queryUri, contentValues, where, null);
                TLog.d(TAG, "addOrUpdateGroupInfo: update call-log item, ret = " + ret);
            } else {
                Uri uri = mContext.getContentResolver().insert(queryUri, contentValues);
                TLog.d(TAG, "addOrUpdateGroupInfo: add call-log item, uri = " + uri);
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
        finally {
            // Closes the cursor on every path out of the try, including after an exception.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Stores only the map keys, joined by semicolons: keys a and b give a;b or b;a, since HashMap
     * order is unspecified. A null or empty map gives an empty string.
     */
    private String getRecordedMemberStr(HashMap<String, com.daltedex.andes.voip.engine.GroupMember> members) {
        String memberStr = "";
        if (members != null) {
            ArrayList<String> members_list = new ArrayList<>();
            for(Map.Entry<String, com.daltedex.andes.voip.engine.GroupMember> entry: members.entrySet()) {
                members_list.add(entry.getKey());
            }
            memberStr = TextUtils.join(";", members_list);
        }
        return memberStr;
    }

    private String[] getQueryProjection() {
        return new String[]{
                KernelDatabaseTableColumns.ColumnsKernelGroupInfo._ID,
                KernelDatabaseTableColumns.ColumnsKernelGroupInfo.GROUP_IDENTIFIER,
                KernelDatabaseTableColumns.ColumnsKernelGroupInfo.GROUP_NAME,
                KernelDatabaseTableColumns.ColumnsKernelGroupInfo.USER_LIST,
                KernelDatabaseTableColumns.ColumnsKernelGroupInfo.GROUP_ATTRIBUTE
        };
    }

}
