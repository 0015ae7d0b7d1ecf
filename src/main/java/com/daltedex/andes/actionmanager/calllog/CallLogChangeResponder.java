/*
 * Listens to one-to-one and group call events and mirrors them into three content-provider tables:
 * a call-log table keyed by call_log_identifier, a group table keyed by group_identifier, and a
 * user table keyed by user_id. Each event is mapped to an integer call_log_status and sent through
 * updateCallLogRecordSingle or updateCallLogRecordGroup. These first make sure a group row exists,
 * creating user rows for any peer or member not yet stored, and then upsert the call-log row with
 * the new status and the current time. A one-to-one call is stored as a group row whose identifier
 * and user_list are the peer's user id. Each time a user row is created, an AsyncTask looks that
 * phone number up over the network and feeds the first result into the contacts. Quitting or
 * declining a group deletes its call-log row, and a separate row with a fixed identifier tracks
 * missed group calls.
 */
package com.daltedex.andes.actionmanager.calllog;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallUIResponder;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.model.provider.DatabaseUriHelper;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.ContactUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.TalkResponseState;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Single lazily created instance reached through getInst. All content-resolver calls run
 * synchronously on the caller's thread; only the network lookup started by createUserRecord runs
 * in the background.
 */
public class CallLogChangeResponder implements MicroCallUIResponder.IMicroCallUIStateChangeListener {
    private static final String TAG = "CallLogChangeResponder";
    private static CallLogChangeResponder sInstance;
    /**
     * Builds the group, user and call-log URIs for the instance methods; isRejectedEchoMate and
     * onUserQuitGroup create their own helper instead.
     */
    private DatabaseUriHelper mUriHelper;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static CallLogChangeResponder getInst() {
        if (sInstance == null) {
            sInstance = new CallLogChangeResponder();
        }
        return sInstance;
    }

    private CallLogChangeResponder() {
        mUriHelper = new DatabaseUriHelper();
    }

    @Override
    public void onMicroCallStateChanged(MicroCallInterface microCallInterface, MicroCallState preMicrocallState, MicroCallState curMicrocallState) {
        microCallInterface.getPeersideId();
        boolean isCaller = microCallInterface.isCaller();
        // CALLING maps to 0, RINGING to 1, DISCONNECTED to 5 or 6, and TALK or any other state to
        // 4.
        switch (curMicrocallState) {
            case MICROCALL_STATE_CALLING: {
                updateCallLogRecordSingle(microCallInterface, 0, isCaller);
                break;
            }
            case MICROCALL_STATE_TALK: {
                updateCallLogRecordSingle(microCallInterface, 4, isCaller);
                break;
            }
            case MICROCALL_STATE_RINGING: {
                updateCallLogRecordSingle(microCallInterface, 1, isCaller);
                break;
            }
            case MICROCALL_STATE_DISCONNECTED: {
                //从未接电话的 echomate 挂电话时，不出现通话记录
                if (!isRejectedEchoMate(microCallInterface.getPeersideId())) {
                    // Missed only when the previous state was RINGING and this side is not the
                    // caller. For example, an incoming call that goes from RINGING to DISCONNECTED
                    // is logged with 6, while an outgoing call that hangs up while the peer rings
                    // is logged with 5 because isCaller is true.
                    boolean isMissedCall = preMicrocallState == MicroCallState.MICROCALL_STATE_RINGING && !isCaller;
                    updateCallLogRecordSingle(microCallInterface, isMissedCall ? 6 : 5, isCaller);
                }
                break;
            }
            default: {
                updateCallLogRecordSingle(microCallInterface, 4, isCaller);
                break;
            }
        }
    }

    /**
     * Returns true only when the user-table query returns a cursor with no row for userId; a null
     * cursor gives false, so the disconnect is still logged. User rows are added by
     * createUserRecord the first time a peer reaches createGroupRecord(String, String).
     */
    private boolean isRejectedEchoMate(String userId) {
        ContentResolver resolver = TPApplication.getAppContext().getContentResolver();
        DatabaseUriHelper uriHelper = new DatabaseUriHelper();
        Uri queryUri = uriHelper.getContentUriForUser();
        String where = String.format("%s = ?", "user_id");
        String[] args = {userId};
        Cursor cursor = resolver.query(queryUri, null, where, args, null);
        boolean rejected = cursor != null && cursor.getCount() == 0;
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return rejected;
    }

    @Override
    public void onTalkStateChange(MicroCallInterface microCallInterface, MicroCallTalkState preTalkState, MicroCallTalkState curTalkState, TalkResponseState talkResponseState) {
        microCallInterface.getPeersideId();
        boolean isCaller = microCallInterface.isCaller();
        // IDLE maps to 4, LISTENING to 2 and TALKING to 3; any other talk state leaves the log
        // untouched.
        switch (curTalkState) {
            case MICROCALL_TALK_STATE_IDLE: {
                updateCallLogRecordSingle(microCallInterface, 4, isCaller);
                break;
            }
            case MICROCALL_TALK_STATE_LISTENING: {
                updateCallLogRecordSingle(microCallInterface, 2, isCaller);
                break;
            }
            case MICROCALL_TALK_STATE_TALKING: {
                updateCallLogRecordSingle(microCallInterface, 3, isCaller);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onIncomingCall(MicroCallInterface microCallInterface) {
        microCallInterface.getPeersideId();
        // An incoming call always makes this side the callee, so isCaller is fixed to false, and
        // the status matches the RINGING mapping.
        updateCallLogRecordSingle(microCallInterface, 1, false);
    }

    @Override
    public void onUserHangup(String userId) {
        // Only a user id is available here, so the caller role is taken from
        // MicroCallActionManager. Unlike updateCallLogRecordSingle, this path creates no group or
        // user rows; it only upserts the call-log row.
        boolean isCaller = MicroCallActionManager.getInst().isCallerToNumber(userId);
        addOrUpdateCallLogInfo(userId, 4, isCaller);
    }

    @Override
    public void onUserAnswerCall(String userId) {
        // Answering implies this side is the callee, so host_role is written as 1.
        addOrUpdateCallLogInfo(userId, 4, false);
    }

    @Override
    public void onRecordSoundCallback(MicroCallInterface microCallInterface, byte[] sound, long startTimeMS, long durationMS) {
    }

    @Override
    public void onGroupStateChange(GroupCallInterface groupCall, GroupCallState preState, GroupCallState curState) {
        // MEMBER upserts the group log with status 7, and QUIT deletes the group's call-log row;
        // other group states are ignored.
        if (curState == GroupCallState.MEMBER) {
            updateCallLogRecordGroup(groupCall, 7, null, null);
        } else if (curState == GroupCallState.QUIT) {
            onUserQuitGroup(groupCall.getGroupID());
        }
    }

    @Override
    public void onGroupTalkStateChange(GroupCallInterface groupCall, MicroCallTalkState preTalkState, MicroCallTalkState curTalkState, TalkResponseState talkResponseState, String[] elems) {
        // Status 7 covers idle and any talk state other than TALKING (8) and LISTENING (9). The
        // talker is passed as null, so last_talker is stored as an empty string.
        int logStatus = 7;
        if (curTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
            logStatus = 8;
        } else if (curTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
            logStatus = 9;
        }
        updateCallLogRecordGroup(groupCall, logStatus, null, null);
    }

    @Override
    public void onGroupInvite(GroupCallInterface groupCall, IGroupMember inviter) {
        updateCallLogRecordGroup(groupCall, 7, null, null);
    }

    @Override
    public void onMemberStatusChange(GroupCallInterface groupCall, IGroupMember[] members) {
        // updateSilentStatus dereferences both arguments, so the null check guards it; the silent
        // bit is written before the call-log upsert.
        if (groupCall != null && members != null) {
            updateSilentStatus(groupCall, members);
            updateCallLogRecordGroup(groupCall, 7, null, null);
        }
    }

    @Override
    public void onMemberJoin(GroupCallInterface groupCall, IGroupMember[] members) {
        // Status 10 makes updateCallLogRecordGroup add these members to the group's user_list and
        // create user rows for them.
        updateCallLogRecordGroup(groupCall, 10, null, members);
    }

    @Override
    public void onMemberLeave(GroupCallInterface groupCall, IGroupMember[] members) {
        // Status 11 makes updateCallLogRecordGroup remove these members' ids from the group's
        // user_list.
        updateCallLogRecordGroup(groupCall, 11, null, members);
    }

    @Override
    public void onUserJoinGroup(String groupID) {
    }

    @Override
    public void onUserDeclineGroup(String groupID) {
        // Declining is handled like quitting: the group's call-log row is removed.
        onUserQuitGroup(groupID);
    }

    @Override
    public void onUserQuitGroup(String groupID) {
        ContentResolver resolver = TPApplication.getAppContext().getContentResolver();
        DatabaseUriHelper uriHelper = new DatabaseUriHelper();
        Uri queryUri = uriHelper.getContentUriForCallLogRaw();
        String where = "call_log_identifier" + "=?";
        String[] args = {groupID};
        resolver.delete(queryUri, where, args);
    }

    @Override
    public void onGroupRestore(GroupCallInterface groupCall) {
    }

    @Override
    public void onGroupProfileChange(GroupCallInterface groupCall, HashSet<Integer> changedFlag) {
        // Only a change set containing flag 2 is handled, and it is logged as status 12, which
        // rewrites group_name. changedFlag must not be null.
        if (changedFlag.contains(2)) {
            updateCallLogRecordGroup(groupCall, 12, null, null);
        }
    }

    /**
     * Returns early when there is no group id. If the group row is absent, it is created from the
     * group's full member list. Status 10 or 11 then edits user_list and status 12 rewrites the
     * name. Every path that passes the first check ends with the String-talker upsert, which adds
     * call_type 1 and host_role 2 only when the call-log row is new. After a fresh create, a
     * following status 10 skips member ids already in the list.
     */
    private void updateCallLogRecordGroup(GroupCallInterface groupCall, int callLogStatus, String talker, IGroupMember[] changedMember) {
        if (groupCall == null || TextUtils.isEmpty(groupCall.getGroupID())) {
            return;
        }
        String groupID = groupCall.getGroupID();
        long groupKey = getGroupKey(groupID);
        if (groupKey == -1) {
            createGroupRecord(groupCall);
        }
        if (callLogStatus == 10 || callLogStatus == 11) {
            updateGroupMemberRecord(groupCall, callLogStatus, changedMember);
        } else if (callLogStatus == 12) {
            updateGroupNameRecord(groupCall);
        }
        addOrUpdateCallLogInfo(groupID, callLogStatus, talker);
    }

    private void updateCallLogRecordSingle(MicroCallInterface microCallInterface, int callLogStatus, boolean isCaller) {
        // Returns early when there is no peer id. On the first event for a peer, a group row keyed
        // by the peer id is created using the peer's number. The boolean-role upsert then writes
        // the call-log row.
        if (microCallInterface == null || TextUtils.isEmpty(microCallInterface.getPeersideId())) {
            return;
        }
        String userId = microCallInterface.getPeersideId();
        String peerNumber = microCallInterface.getPeersideNumber();
        long groupKey = getGroupKey(userId);
        TLog.d(TAG, "updateCallLogRecordSingle: userId = " + userId + ", phoneNumber = " + peerNumber + ", callLogStatus = " + callLogStatus + ", groupKey = " + groupKey);
        if (groupKey == -1) {
            createGroupRecord(userId, peerNumber);
        }
        addOrUpdateCallLogInfo(userId, callLogStatus, isCaller);
    }

    /**
     * Returns the _id of the group row whose group_identifier matches the argument. It returns -1
     * when there is no row, when the cursor is null, or when the query throws. It is called with
     * both group ids and single-call peer ids, because one-to-one calls also get a group row keyed
     * by the peer's user id.
     */
    private long getGroupKey(String userId) {
        long key = -1l;
        ContentResolver resolver = TPApplication.getAppContext().getContentResolver();
        Uri queryUri = mUriHelper.getContentUriForGroup();
        String where = String.format("%s = ?", "group_identifier");
        String[] args = {userId};
        Cursor cursor = null;
        try {
            cursor = resolver.query(queryUri, null, where, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                key = cursor.getLong(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return key;
    }

    /**
     * Builds a group row for a one-to-one peer with attitude 0, join timestamp -1 and a user_list
     * holding only the peer id. The GroupCallInterface overload stores the current time as the
     * join timestamp instead. The user row is created first if it is missing, which also starts
     * the network lookup. Returns the new row id parsed from the insert URI.
     */
    private long createGroupRecord(String groupID, String phoneNumber) {//groupID change to userID
        ContentValues values = new ContentValues();
        values.put("group_identifier", groupID);
        values.put("group_attitude", 0);
        values.put("join_group_timestamp", -1);
        long userInfoKey = getUserInfoKey(groupID);
        if (userInfoKey == -1) {
            createUserRecord(groupID, phoneNumber);
        }
        values.put("user_list", groupID + "");
        Context appContext = TPApplication.getAppContext();
        Uri contentUri = mUriHelper.getContentUriForGroup();
        Uri resultUri = appContext.getContentResolver().insert(contentUri, values);
        return ContentUris.parseId(resultUri);
    }

    /**
     * Builds a group row from the live group: display name, current time as the join timestamp,
     * and a user_list from getUserListStr, which also creates user rows for members not yet
     * stored.
     */
    private long createGroupRecord(GroupCallInterface groupCall) {
        String groupID = groupCall.getGroupID();
        IGroupMember[] members = groupCall.getAllMembers();
        ContentValues values = new ContentValues();
        values.put("group_identifier", groupID);
        values.put("group_name", groupCall.getDisplayName());
        values.put("group_attitude", 0);
        values.put("join_group_timestamp", System.currentTimeMillis());
        values.put("user_list", getUserListStr(members));
        Context appContext = TPApplication.getAppContext();
        Uri contentUri = mUriHelper.getContentUriForGroup();
        Uri resultUri = appContext.getContentResolver().insert(contentUri, values);
        return ContentUris.parseId(resultUri);
    }

    /**
     * Reads the stored user_list and splits it on ';', dropping empty entries. For status 10 it
     * appends each changed member id not already present and ensures that member has a user row;
     * for status 11 it removes ids that are present. It then joins the list back with ';' and
     * updates the row by _id. For example, "a;b" joined by b and c becomes "a;b;c", and a later
     * leave by a gives "b;c". If no row matches the group id, nothing is written; exceptions are
     * logged and swallowed.
     */
    private void updateGroupMemberRecord(GroupCallInterface groupCall, int callLogStatus, IGroupMember[] changedMember) {
        ContentResolver resolver = TPApplication.getAppContext().getContentResolver();
        ContentValues values = new ContentValues();
        Uri queryUri = mUriHelper.getContentUriForGroup();
        String where = String.format("%s = ?", "group_identifier");
        String[] args = {groupCall.getGroupID()};
        Cursor cursor = resolver.query(queryUri, null, where, args, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long key = cursor.getLong(cursor.getColumnIndex("_id"));
                    String whereById = "_id=" + key;
                    String userListStr = cursor.getString(cursor.getColumnIndexOrThrow("user_list"));
                    ArrayList<String> userList = new ArrayList<>();
                    if (!TextUtils.isEmpty(userListStr)) {
                        String[] userListArr = userListStr.split(";");
                        if (userListArr != null) {
                            for (String user : userListArr) {
                                if (!TextUtils.isEmpty(user)) {
                                    userList.add(user);
                                }
                            }
                        }
                    }
                    if (callLogStatus == 10) {
                        for (IGroupMember member : changedMember) {
                            if (member != null && !userList.contains(member.getId())) {
                                userList.add(member.getId());
                            }
                            long userInfoKey = getUserInfoKey(member.getId());
                            if (userInfoKey == -1) {
                                createUserRecord(member.getId(), member.getPhoneNumber());
                            }
                        }
                    } else if (callLogStatus == 11) {
                        for (IGroupMember member : changedMember) {
                            if (member != null && userList.contains(member.getId())) {
                                userList.remove(member.getId());
                            }
                        }
                    }
                    // An emptied list joins to "", so a group whose members have all left keeps
                    // its row with an empty user_list.
                    userListStr = TextUtils.join(";", userList);
                    values.put("user_list", userListStr);
                    resolver.update(queryUri, values, whereById, null);
                }
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Writes the current display name with the same group_identifier filter, and only after the
     * query finds a matching row, so no group row is ever inserted here.
     */
    private void updateGroupNameRecord(GroupCallInterface groupCall) {
        ContentResolver resolver = TPApplication.getAppContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("group_name", groupCall.getDisplayName());
        Uri queryUri = mUriHelper.getContentUriForGroup();
        String where = String.format("%s = ?", "group_identifier");
        String[] args = {groupCall.getGroupID()};
        Cursor cursor = resolver.query(queryUri, null, where, args, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    resolver.update(queryUri, values, where, args);
                }
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Joins non-null member ids with ';'. For example, members a, null and b give "a;b", while an
     * empty or all-null array gives "". As a side effect, it creates a user row for each id not
     * yet stored. members must not be null.
     */
    private String getUserListStr(IGroupMember[] members) {
        String userListStr = "";
        ArrayList<String> userIdList = new ArrayList<>();
        for (IGroupMember member : members) {
            if (member != null) {
                String userId = member.getId();
                long userInfoKey = getUserInfoKey(userId);
                if (userInfoKey == -1) {
                    createUserRecord(userId, member.getPhoneNumber());
                }
                userIdList.add(userId);
            }
        }
        if (!userIdList.isEmpty()) {
            userListStr = TextUtils.join(";", userIdList);
        }
        return userListStr;
    }

    /**
     * Returns the _id of the user row for userId, or -1 when there is none. Unlike getGroupKey,
     * the query call sits outside the try, so an exception thrown by query reaches the caller.
     */
    private long getUserInfoKey(String userId) {
        long key = -1l;
        ContentResolver resolver = TPApplication.getAppContext().getContentResolver();
        Uri queryUri = mUriHelper.getContentUriForUser();
        String where = String.format("%s = ?", "user_id");
        String[] args = {userId};
        Cursor cursor = resolver.query(queryUri, null, where, args, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                key = cursor.getLong(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return key;
    }

    /**
     * Inserts a user row that uses the phone number as its initial user_name. It then starts
     * SearchIncomingCallUserInfoAsyncTask with the number and the search type "phone". The insert
     * does not wait for that lookup, whose result later updates the contact rather than this row.
     */
    private void createUserRecord(String userId, String phoneNumber) {
        ContentValues values = new ContentValues();
        values.put("phone_number", phoneNumber);
        values.put("user_name", phoneNumber);
        values.put("user_id", userId);
        Context appContext = TPApplication.getAppContext();
        Uri contentUri = mUriHelper.getContentUriForUser();
        appContext.getContentResolver().insert(contentUri, values);
        SearchIncomingCallUserInfoAsyncTask task = new SearchIncomingCallUserInfoAsyncTask();
        task.execute(phoneNumber, "phone");
    }

    /**
     * Group-call upsert keyed by group id. Status, current time and last_talker (empty for null)
     * are always written. The identifier, call_type 1 and host_role 2 are added only on insert, so
     * an existing row keeps its call_type and host_role.
     */
    private void addOrUpdateCallLogInfo(String groupID, int callLogStatus, String talker) {
        String[] projection = {"_id", "call_log_identifier"};
        TLog.d(TAG, "addOrUpdateCallLogInfo: groupId = " + groupID + ", callLogStatus = " + callLogStatus + ", talker = " + talker);
        ContentValues values = new ContentValues();
        values.put("call_log_status", callLogStatus);
        values.put("last_talk_timestamp", System.currentTimeMillis());
        values.put("last_talker", talker == null ? "" : talker);
        Context appContext = TPApplication.getAppContext();
        Uri queryUri = mUriHelper.getContentUriForCallLogRaw();
        String where = String.format("%s = ?", "call_log_identifier");
        String[] args = {groupID};
        Cursor cursor = appContext.getContentResolver().query(queryUri, projection, where, args, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                appContext.getContentResolver().update(queryUri, values, where, args);
            } else {
                values.put("call_log_identifier", groupID);
                values.put("call_type", 1);
                values.put("host_role", 2);
                appContext.getContentResolver().insert(queryUri, values);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * One-to-one upsert keyed by the peer id. Every field is written on both update and insert:
     * host_role 0 for the caller or 1 for the callee, and call_type 0. Each event therefore
     * overwrites the role with the latest isCaller value.
     */
    private void addOrUpdateCallLogInfo(String userId, int callLogStatus, boolean isCaller) {
        String[] projection = {"_id", "call_log_identifier"};
        TLog.d(TAG, "addOrUpdateCallLogInfo: peerId = " + userId + ", callLogStatus = " + callLogStatus + ", isCaller = " + isCaller);
        ContentValues values = new ContentValues();
        values.put("call_log_identifier", userId);
        values.put("host_role", isCaller ? 0 : 1);
        values.put("call_log_status", callLogStatus);
        values.put("last_talk_timestamp", System.currentTimeMillis());
        values.put("call_type", 0);
        Context appContext = TPApplication.getAppContext();
        Uri queryUri = mUriHelper.getContentUriForCallLogRaw();
        String where = String.format("%s = ?", "call_log_identifier");
        String[] args = {userId};
        Cursor cursor = appContext.getContentResolver().query(queryUri, projection, where, args, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                appContext.getContentResolver().update(queryUri, values, where, args);
            } else {
                appContext.getContentResolver().insert(queryUri, values);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * 将群电话记录标记为未接，并更新未接群电话总数的记录
     * PeerInfo 为空或不是群组时不做处理
     */
    public void onGroupCallMissStateChange(PeerInfo finishedPeerInfo) {
        // A null literal cannot bind to the boolean parameter, so this call resolves to the group
        // overload. It writes status 6 and an empty last_talker, and sets call_type 1 and
        // host_role 2 only if the row is new. The shared missed-call row is refreshed afterwards.
        if (finishedPeerInfo != null && finishedPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            String userId = finishedPeerInfo.peerId;
            addOrUpdateCallLogInfo(userId, 6, null);
            updateMissCallMessageRecord();
        }
    }

    /**
     * 更新未接群电话总数的 call log 记录
     * call log identifier 是 miss_call_message_id
     */
    public void updateMissCallMessageRecord() {
        // Upserts the row with the fixed identifier, writing host_role 1, status 6, call_type 1
        // and the current time on both update and insert. No count column is written here, so a
        // repeat call only refreshes these values and the timestamp.
        String[] projection = {"_id", "call_log_identifier"};
        ContentValues values = new ContentValues();
        String identifier = "miss_call_message_id";
        values.put("call_log_identifier", identifier);
        values.put("host_role", 1);
        values.put("call_log_status", 6);
        values.put("last_talk_timestamp", System.currentTimeMillis());
        values.put("call_type", 1);
        Context appContext = TPApplication.getAppContext();
        Uri queryUri = mUriHelper.getContentUriForCallLogRaw();
        String where = String.format("%s = ?", "call_log_identifier");
        String[] args = {identifier};
        Cursor cursor = appContext.getContentResolver().query(queryUri, projection, where, args, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                appContext.getContentResolver().update(queryUri, values, where, args);
            } else {
                appContext.getContentResolver().insert(queryUri, values);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private void updateSilentStatus(GroupCallInterface groupCall, IGroupMember[] members) {
        // Returns at once when no account id is stored; otherwise only array entries whose id
        // equals that account id are acted on.
        String userId = PrefEssentialUtil.getKeyString("account_user_id", "");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // The whole array is scanned, so an account id that appears more than once is written once
        // per match, and the last match decides the bit.
        for (int i = 0; i < members.length; i++) {
            IGroupMember ithMember = members[i];
            if (ithMember == null || !userId.equals(ithMember.getId())) {
                continue;
            }
            ContentResolver resolver = TPApplication.getAppContext().getContentResolver();
            ContentValues values = new ContentValues();
            Uri queryUri = mUriHelper.getContentUriForGroup();
            String where = String.format("%s = ?", "group_identifier");
            String[] args = {groupCall.getGroupID()};
            Cursor cursor = resolver.query(queryUri, null, where, args, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Bit 0 of group_attitude is set or cleared from isSilent, and the other bits
                    // are kept. For example, 6 with silent becomes 7, and 7 with not silent
                    // becomes 6. Nothing is written when the group row is missing.
                    long attitude = cursor.getLong(cursor.getColumnIndexOrThrow("group_attitude"));
                    // 最低位表示静音
                    if (ithMember.isSilent()) {
                        attitude |= 1L;
                    } else {
                        attitude &= ~1L;
                    }
                    values.put("group_attitude", attitude);
                    resolver.update(queryUri, values, where, args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Static because it is called from the nested task's onPostExecute. It fetches the contact by
     * user id and sets the avatar path. If the contact's normalized number is already a friend, it
     * updates with the second argument true; otherwise it first applies a non-empty nickname and
     * updates with false. The third argument is true when userInfo has tags. Nothing happens when
     * userId is empty.
     */
    private static void createUserRecordByUserInfo(UserInfo userInfo) {
        if (!TextUtils.isEmpty(userInfo.userId)) {
            ContactItem contactItem = ContactManager.getInst().getFriendByUserId(userInfo.userId);
            contactItem.setAvatarPath(userInfo.avatarImagePath);
            if (ContactManager.getInst().hasFriend(contactItem.getNormalizedNumber())) {
                ContactUtil.updateAContactInfo(contactItem, true, !userInfo.isTagEmpty());
            } else {
                if (!TextUtils.isEmpty(userInfo.nickName)) {
                    contactItem.setName(userInfo.nickName);
                }
                ContactUtil.updateAContactInfo(contactItem, false, !userInfo.isTagEmpty());
            }
        }
    }

    /**
     * Static nested, so the task holds no reference to the responder. params[0] is the phone
     * number and params[1] the search type. doInBackground makes the network call off the main
     * thread, and onPostExecute runs on the main thread, using only the first result. A null or
     * empty result does nothing.
     */
    private static class SearchIncomingCallUserInfoAsyncTask extends AsyncTask<String, Integer, UserInfo[]> {
        @Override
        protected UserInfo[] doInBackground(String... params) {
            UserInfo[] userInfos = NetEngine.getInst().pushTalkSearch(params[0], params[1]);
            return userInfos;
        }

        @Override
        protected void onPostExecute(UserInfo[] infos) {
            super.onPostExecute(infos);
            if (infos != null && infos.length > 0) {
                TLog.d(TAG, "get user info of calllog member = " + infos.toString());
                UserInfo userInfo = infos[0];
                createUserRecordByUserInfo(userInfo);
            }
        }
    }
}
