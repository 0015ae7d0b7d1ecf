/*
 * A persisted group record that keeps two member lists as strings of user ids joined by ";".
 * groupUserIdList holds all members, and pendingRespondInviteeIdList holds invitees who have not
 * responded yet. A list-type constant selects which string getUserIdList splits and which one
 * addUserIdToList and removeUserIdFromList rewrite. Both of those methods save the record right
 * after a change. getDisplayName falls back to the members' display names, looked up through
 * UserMetaInfoManager, when the group name is empty.
 */
package com.daltedex.andes.model.metainfo;

import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.utils.TextUtils;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.Collections;

public class GroupMetaInfo extends BaseModel {

    private static final String TAG = "GroupMetaInfo";

    public static final String USER_INFO_SPLITTER = ";";
    public static final int LIST_TYPE_ALL_USERS = 0;
    public static final int LIST_TYPE_PENDING_RESPOND_USERS = 1;

    public static final int GROUP_STATUS_ORDINARY = 0;
    public static final int GROUP_STATUS_MISSED = 1;
    public static final int GROUP_STATUS_PENDING = 2;

    public String groupId;

    public String groupName;

    public boolean isSilent;

    public String groupUserIdList;

    public String inviterUserId;

    public int groupStatus;

    //pending respond member list, format: userId1;userId2
    public String pendingRespondInviteeIdList;

    @Override
    public String toString() {
        return "GroupMetaInfo{" +
                "groupId='" + groupId + '\'' +
                ", groupName='" + groupName + '\'' +
                ", isSilent=" + isSilent +
                ", groupUserIdList='" + groupUserIdList + '\'' +
                ", inviterUserId='" + inviterUserId + '\'' +
                ", groupStatus=" + groupStatus +
                ", pendingRespondInviteeIdList='" + pendingRespondInviteeIdList + '\'' +
                '}';
    }

    /**
     * When TextUtils.isEmpty flags groupName, the result joins with ", " the display names of
     * members that UserMetaInfoManager knows. Unknown ids are skipped. For example, with no group
     * name and members "a;b" where only "a" resolves to "Ann", the result is "Ann".
     */
    public String getDisplayName() {
        String displayName = groupName;
        if (TextUtils.isEmpty(groupName)) {
            ArrayList<String> userIdList = getUserIdList(LIST_TYPE_ALL_USERS);
            ArrayList<String> userNames = new ArrayList<>();
            for (String userId : userIdList) {
                UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(userId);
                if (userMetaInfo != null) {
                    userNames.add(userMetaInfo.getDisplayName());
                }
            }
            displayName = TextUtils.join(", ", userNames);
        }

        return displayName;
    }

    public String getRealName() {
        // Returns the stored name with no fallback to member names, unlike getDisplayName.
        return groupName;
    }

    /**
     * A null list gives an empty array. Splitting "u1;u2;" yields "u1" and "u2", because split
     * drops trailing empty pieces. Any other piece that TextUtils.isEmpty flags is skipped as
     * well.
     */
    public String[] getPendingJoinMemberIdList() {
        ArrayList<String> userIdList = new ArrayList<>();
        if (pendingRespondInviteeIdList != null) {
            String[] userIds = pendingRespondInviteeIdList.split(USER_INFO_SPLITTER);
            for (String userId : userIds) {
                if (TextUtils.isEmpty(userId) == false) {
                    userIdList.add(userId);
                }
            }
        }

        return userIdList.toArray(new String[userIdList.size()]);
    }

    /**
     * An id that is already present causes no rewrite and no save. Otherwise, for example, adding
     * "c" to "a;b" stores "a;b;c" and saves.
     */
    public void addUserIdToList(int userListType, String userId) {
        ArrayList<String> userIds = getUserIdList(userListType);
        if (userIds.contains(userId) == false) {
            userIds.add(userId);
            String newRecord = TextUtils.join(USER_INFO_SPLITTER, userIds);
            if (userListType == LIST_TYPE_ALL_USERS) {
                groupUserIdList = newRecord;
            } else if (userListType == LIST_TYPE_PENDING_RESPOND_USERS) {
                pendingRespondInviteeIdList = newRecord;
            }
            save();
        }
    }

    /**
     * ArrayList.remove(Object) drops only the first match. For example, removing "b" from "a;b;c"
     * stores "a;c" and saves.
     */
    public void removeUserIdFromList(int userListType, String userId) {
        ArrayList<String> userIds = getUserIdList(userListType);
        if (userIds.contains(userId)) {
            userIds.remove(userId);
            String newRecord = TextUtils.join(USER_INFO_SPLITTER, userIds);
            if (userListType == LIST_TYPE_ALL_USERS) {
                groupUserIdList = newRecord;
            } else if (userListType == LIST_TYPE_PENDING_RESPOND_USERS) {
                pendingRespondInviteeIdList = newRecord;
            }
            save();
        }
    }

    /**
     * Builds a new list on each call, so edits to it do not reach the record until a method joins
     * and stores it back. Unlike getPendingJoinMemberIdList, inner empty pieces are kept: "a;;b"
     * gives "a", "" and "b".
     */
    public ArrayList<String> getUserIdList(int userListType) {
        String userListRecord = getUserListRecord(userListType);
        ArrayList<String> userIdList = new ArrayList<>();

        if (TextUtils.isEmpty(userListRecord) == false) {
            String[] userIds = userListRecord.split(USER_INFO_SPLITTER);
            Collections.addAll(userIdList, userIds);
        }
        return userIdList;
    }

    /**
     * Any other type yields null, which getUserIdList turns into an empty list.
     */
    private String getUserListRecord(int userListType) {
        String userListRecord = null;
        switch (userListType) {
            case LIST_TYPE_ALL_USERS:
                userListRecord = groupUserIdList;
                break;
            case LIST_TYPE_PENDING_RESPOND_USERS:
                userListRecord = pendingRespondInviteeIdList;
                break;
            default:
                break;
        }
        return userListRecord;
    }

}
