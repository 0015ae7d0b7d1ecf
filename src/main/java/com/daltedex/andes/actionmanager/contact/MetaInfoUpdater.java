/*
 * Keeps the UserMetaInfo and GroupMetaInfo tables in step with call peers, group membership events
 * and user details from the server. New peers enter through addOrUpdateMetaInfo: an unknown user
 * first gets a local row, from the system contacts or as a stranger placeholder, and an unknown
 * group gets a row built from its GroupCallInterface. QueryUserMetaInfoTask then fetches details
 * in the background and merges the changed fields in onPostExecute. Group events go through
 * updateGroupMetaInfo, which rewrites the name, the silence flag or the member id string. Each
 * save() call here is followed by notifyDataChangeForUser or notifyDataChangeForGroup, which
 * reload that manager's cache, call its listeners and tell the peer process.
 */
package com.daltedex.andes.actionmanager.contact;

import android.os.AsyncTask;

import com.daltedex.andes.actionmanager.engine.GroupStatusChangeInfo;
import com.daltedex.andes.actionmanager.engine.GroupStatusChangeType;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.echoseeking.EchoTagInfoRecorder;
import com.daltedex.andes.echoseeking.EchoUtil;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.basic.UserBasicInfo;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.ContactUtil;
import com.daltedex.andes.utils.LogDetailUtils;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.IGroupMember;

import java.util.ArrayList;

/*
        用于对UserMetaInfo和GroupMetaInfo表进行更新
 */

public class MetaInfoUpdater {

    private static final String TAG = "MetaInfoUpdater";

    /**
     * The peer id is treated as a user id without checking peerType; a null peerInfo does nothing.
     */
    public void addOrUpdateMetaInfo(PeerInfo peerInfo, String phoneNumber){
        if (peerInfo != null){
            addOrUpdateMetaInfoForUser(peerInfo.peerId, phoneNumber);
        }
    }

    /**
     * The peer id is treated as a group id; the inviter may be null.
     */
    public void addOrUpdateMetaInfo(PeerInfo peerInfo, UserBasicInfo inviter){
        if (peerInfo != null){
            addOrUpdateMetaInfoForGroup(peerInfo.peerId, inviter);
        }
    }

    public void deleteGroupMetaInfo(PeerInfo peerInfo){
        // Only group peers are deleted; any other peer type does nothing.
        if (peerInfo != null && peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP){
            GroupMetaInfoManager.getInst().deleteGroupRecord(peerInfo.peerId);
        }
    }

    public void updateGroupMetaInfo(PeerInfo peerInfo, GroupStatusChangeType changeType, GroupStatusChangeInfo info){
        if (peerInfo != null && peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP){
            String groupId = peerInfo.peerId;
            GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
            GroupMetaInfo groupMetaInfo = GroupMetaInfoManager.getInst().getGroupMetaInfo(groupId);
            // Without a live GroupCallInterface for the group, the event is dropped and nothing is
            // saved.
            if (groupCallInterface != null){
                //当发生了组更新，但不存在已获取的该组的meta info时，新建该组的groupMetaInfo
                if (TextUtils.isEmpty(groupMetaInfo.groupId)){
                    // Unlike saveMetaInfoForGroup, neither inviterUserId nor groupStatus is set
                    // here, so both keep GroupMetaInfo's defaults.
                    groupMetaInfo = new GroupMetaInfo();
                    groupMetaInfo.groupName = groupCallInterface.getDisplayName();
                    groupMetaInfo.groupId = groupCallInterface.getGroupID();
                    groupMetaInfo.isSilent = groupCallInterface.isSilent();
                }
                switch (changeType){
                    case MEMBER_JOIN:
                        //if a joined member is in the pending list, remove its id from the pending list
                        if (info != null && info.changedGroupMembers != null){
                            IGroupMember[] changedGroupMembers =  info.changedGroupMembers;
                            ArrayList<String> pendingIdList = groupMetaInfo.getUserIdList(GroupMetaInfo.LIST_TYPE_PENDING_RESPOND_USERS);
                            for (IGroupMember member : changedGroupMembers){
                                if (pendingIdList.contains(member.getId())){
                                    groupMetaInfo.removeUserIdFromList(GroupMetaInfo.LIST_TYPE_PENDING_RESPOND_USERS, member.getId());
                                }
                                // Each joined member is also added or refreshed as a user, which
                                // can start one server query per member.
                                addOrUpdateMetaInfoForUser(member.getId(), member.getPhoneNumber());
                            }
                        }
                        // falls through to refresh the member list
                    case MEMBER_LEAVE:
                        // The id string is rebuilt from the interface's full current member list,
                        // not from info.changedGroupMembers, so a join and a leave both end with
                        // the same snapshot.
                        groupMetaInfo.groupUserIdList = generateGroupUserIdSequenceInfo(groupCallInterface.getAllMembers());
                        TLog.d(TAG, "groupUserIdList = " + groupMetaInfo.groupUserIdList +
                                ", members = " + LogDetailUtils.getDetailedGroupInfo(groupCallInterface.getAllMembers()));
                        break;
                    case NAME_CHANGED:
                        groupMetaInfo.groupName = groupCallInterface.getDisplayName();
                        break;
                    case ENABLE_SILENT:
                        groupMetaInfo.isSilent = groupCallInterface.isSilent();
                        break;
                    case DISABLE_SILENT:
                        groupMetaInfo.isSilent = groupCallInterface.isSilent();
                        break;
                    default:
                        // Any other change type reaches the save and notification below with the
                        // row unchanged.
                        assert(false);
                }
                // Once the interface exists, the row is saved for every change type, even if no
                // field changed, and this triggers a full group reload plus a peer notification.
                groupMetaInfo.save();
                TLog.d(TAG, "updateGroupMetaInfo: saved groupMetaInfo = " + groupMetaInfo);
                notifyDataChangeForGroup();
            }
        }
    }

    /**
     * A known user skips straight to the server query. An unknown user who matches a system
     * contact is stored as USER_TYPE_CONTACT_ANDES and no server query is made; any other unknown
     * user gets a stranger placeholder first, then the query.
     */
    private void addOrUpdateMetaInfoForUser(String userId, String phoneNumber){
        if (!existsAndesUser(userId)){
            ContactItem contactItem = ContactUtil.getSystemContactItem(userId, phoneNumber);
            if (contactItem != null){
                //如果是通讯录联系人，则不需要通过网络查询
               UserMetaInfoManager.getInst().addUserMetaInfoToDatabase(userId, contactItem.getName(),
                        phoneNumber, null, UserType.USER_TYPE_CONTACT_ANDES);
               return;
            }else{
                //如果不是通讯录联系人，需要在本地保存他的信息作为缓存，之后再发起网络请求
                saveMetaInfoForUser(userId, phoneNumber);
            }
        }
        queryUserMetaInfoFromHttpServer(userId, phoneNumber);
    }

    private void addOrUpdateMetaInfoForGroup(String groupId, UserBasicInfo groupMember){
        // With no inviter both ids stay empty, which skips the inviter update at the end.
        String inviterUserId = "";
        String inviterPhoneNumber = "";
        if (groupMember != null){
            inviterUserId = groupMember.userId;
            inviterPhoneNumber = groupMember.phoneNumber;
        }

        // For a group already in the cache, its name and members are not refreshed here.
        if (!existsAndesGroup(groupId)){
            GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
            if (groupCallInterface != null){
                saveMetaInfoForGroup(groupCallInterface, inviterUserId);
                saveGroupMemberMetaInfo(groupCallInterface.getAllMembers());
            }
        }

        //无论远端数据库是否存储了组用户的手机号，都尝试发起该请求
        queryGroupUserDetailsFromHttpServer(groupId);

        //如果邀请者手机号和用户ID不为空，则要为其添加或更新UserMeta信息
        if (!TextUtils.isEmpty(inviterPhoneNumber) && !TextUtils.isEmpty(inviterUserId)){
            addOrUpdateMetaInfoForUser(inviterUserId, inviterPhoneNumber);
        }
    }

    /**
     * Writes a minimal row holding only id, phone number and stranger type; the remaining fields
     * are filled later by QueryUserMetaInfoTask. Each call notifies on its own, so saving five
     * unknown members causes five reloads.
     */
    private void saveMetaInfoForUser(String userId, String phoneNumber){
        UserMetaInfo userMetaInfo = new UserMetaInfo();
        userMetaInfo.userId = userId;
        userMetaInfo.contactPhoneNumber = phoneNumber;
        //非系统联系人的默认类型
        userMetaInfo.userType = UserType.USER_TYPE_ORDINARY_STRANGER;
        userMetaInfo.save();
        TLog.d(TAG, "saveMetaInfoForUser: userId = " + userId + ", userMetaInfo = " + userMetaInfo);

        notifyDataChangeForUser();
    }

    private void saveMetaInfoForGroup(GroupCallInterface groupCallInterface, String inviterId){
        TLog.d(TAG, "saveMetaInfoForGroup: groupCallInterface = " + groupCallInterface);
        GroupMetaInfo groupMetaInfo = new GroupMetaInfo();
        groupMetaInfo.groupId = groupCallInterface.getGroupID();
        groupMetaInfo.isSilent = groupCallInterface.isSilent();
        groupMetaInfo.groupName = groupCallInterface.getDisplayName();
        IGroupMember[] groupMembers = groupCallInterface.getAllMembers();
        groupMetaInfo.groupUserIdList = generateGroupUserIdSequenceInfo(groupMembers);
        groupMetaInfo.inviterUserId = inviterId;
        // New groups start as pending; the status can later be changed through
        // GroupMetaInfoManager.updateGroupStatus.
        groupMetaInfo.groupStatus = GroupMetaInfo.GROUP_STATUS_PENDING;
        groupMetaInfo.save();
        notifyDataChangeForGroup();
    }

    private void saveGroupMemberMetaInfo(IGroupMember[] groupMembers){
        for (IGroupMember groupMember : groupMembers){
            // Members who already have a UserMetaInfo row are left untouched.
            if (!existsAndesUser(groupMember.getId())){
                saveMetaInfoForUser(groupMember.getId(), groupMember.getPhoneNumber());
            }
        }
    }

    /**
     * Maps members to their ids and delegates to the String[] overload; a null or empty array
     * gives "". For members with ids "a" and "b" the result is "a;b;".
     */
    private String generateGroupUserIdSequenceInfo(IGroupMember[] groupMembers){
        String groupUserIdSequence = "";
        if (groupMembers != null && groupMembers.length > 0){
            String[] groupUserIdList = new String[groupMembers.length];
            for (int index = 0; index < groupMembers.length; index++){
                groupUserIdList[index] = groupMembers[index].getId();
            }
            groupUserIdSequence = generateGroupUserIdSequenceInfo(groupUserIdList);
        }
        return groupUserIdSequence;
    }

    /**
     * Each id is followed by ';' and null entries are skipped, so {"u1", null, "u2"} gives
     * "u1;u2;"; a null array gives "".
     */
    private String generateGroupUserIdSequenceInfo(String[] groupUserIdList){
        String groupIdSequence = "";
        if (groupUserIdList !=null) {
            for (String groupUserId : groupUserIdList) {
                if (groupUserId == null){
                    continue;
                }
                groupIdSequence += (groupUserId + ";");
            }
        }
        return groupIdSequence;
    }

    private boolean existsAndesUser(String userId){
        return UserMetaInfoManager.getInst().existsAndesUser(userId);
    }

    private boolean existsAndesGroup(String groupId){
        return GroupMetaInfoManager.getInst().existsAndesGroup(groupId);
    }

    /**
     * The phone number is preferred over the user id; if both are empty, no query is made.
     */
    private void queryUserMetaInfoFromHttpServer(String userId, String phoneNumber){
        if (!TextUtils.isEmpty(phoneNumber)){
            queryUserMetaInfoFromHttpServerByNumber(phoneNumber);
        }else if (!TextUtils.isEmpty(userId)){
            queryUserMetaInfoFromHttpServerByUserId(userId);
        }
    }

    private void queryUserMetaInfoFromHttpServerByNumber(String phoneNumber){
        TLog.d(TAG, "queryUserMetaInfoFromHttpServerByNumber: phoneNumber = " + phoneNumber);
        if (!TextUtils.isEmpty(phoneNumber)){
            // params[0] carries the lookup value and params[1] the query kind; every call starts
            // its own AsyncTask.
            new QueryUserMetaInfoTask().execute(phoneNumber, "phone");
        }
    }

    private void queryUserMetaInfoFromHttpServerByUserId(String userId){
        TLog.d(TAG, "queryUserMetaInfoFromHttpServerByUserId: userId = " + userId);
        if (!TextUtils.isEmpty(userId)){
            new QueryUserMetaInfoTask().execute(userId, "user_id");
        }
    }

    private void queryGroupUserDetailsFromHttpServer(String groupId){
        GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(groupId);
        // One query is started per non-null member, using that member's phone number or else user
        // id.
        if (groupCallInterface != null && groupCallInterface.getAllMembers() != null){
            TLog.d(TAG, "queryGroupUserDetailsFromHttpServer: groupCallInterface = " + groupCallInterface);
            IGroupMember[] changedGroupMembers = groupCallInterface.getAllMembers();
            for (IGroupMember groupMember : changedGroupMembers){
                if (groupMember != null){
                    queryUserMetaInfoFromHttpServer(groupMember.getId(), groupMember.getPhoneNumber());
                }
            }
        }
    }

    /**
     * An inner class so that onPostExecute, which AsyncTask runs on the main thread, can call the
     * updater's notifyDataChangeForUser; doInBackground runs on a worker thread.
     */
    private class QueryUserMetaInfoTask extends AsyncTask<String, String, UserInfo> {
        @Override
        protected UserInfo doInBackground(String... params) {
            TLog.d(TAG, "QueryUserMetaInfoTask - startQuery: params[0] = " + params[0] + ", params[1] = " + params[1]);
            UserInfo[] userInfoList = null;
            // "user_id" queries a one-element id list, and "phone" calls searchUserInfoDetail with
            // "phone" as the type; any other kind leaves the list null and yields a null result.
            if (TextUtils.equals(params[1], "user_id")){
                userInfoList = NetEngine.getInst().queryUserInfoListByUserId(new String[]{params[0]});
            }else if(TextUtils.equals(params[1], "phone")){
                userInfoList = NetEngine.getInst().searchUserInfoDetail(params[0], params[1]);
            }
            // Only the first returned entry is used; a null or empty array gives null, which
            // onPostExecute ignores.
            return userInfoList == null || userInfoList.length ==0 ? null : userInfoList[0];
        }

        @Override
        protected void onPostExecute(UserInfo userInfo) {
            if (userInfo != null){
                // The row is looked up by the userId the server returned, not by the original
                // query value, so a phone lookup updates the row for the id the server reports.
                UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(userInfo.userId);
                boolean updated = updateUserMetaInfo(userMetaInfo, userInfo);
                if (updated){
                    notifyDataChangeForUser();
                }
            }
        }

        /**
         * Merges server fields into the local row and saves it only when something changed; it
         * returns false if either argument is null.
         */
        private boolean updateUserMetaInfo(UserMetaInfo userMetaInfo, UserInfo userInfo){
            boolean updated = false;
            if (userMetaInfo != null && userInfo != null){
                // A row with an empty userId is treated as a new record and receives its id and a
                // type chosen by whether the echo tag is empty; an existing row switches type
                // through EchoUtil, whose result starts the updated flag.
                boolean existingUser = !TextUtils.isEmpty(userMetaInfo.userId);
                boolean isEchoTagEmpty = userInfo.isTagEmpty();
                TLog.d(TAG, "existingUser = " + existingUser + ", userMetaInfo = " + userMetaInfo);

                if (!existingUser){
                    //插入新用户
                    userMetaInfo.userId = userInfo.userId;
                    userMetaInfo.userType = isEchoTagEmpty ? UserType.USER_TYPE_ORDINARY_STRANGER : UserType.USER_TYPE_ECHO_STRANGER;
                    updated = true;
                }else if(!isEchoTagEmpty){
                    //当前用户有Echo标签
                    updated = EchoUtil.changeToEcho(userMetaInfo);
                }else{
                    updated = EchoUtil.revertToNormal(userMetaInfo);
                }

                // The tag is recorded on every lookup that returns one, whether or not any field
                // changed.
                if (!isEchoTagEmpty){
                    EchoTagInfoRecorder.getInst().recordEchoTag(userInfo.userId, userInfo.echoTagData.tagName);
                }

                // Each of the four fields below is copied only when it differs and any copy marks
                // the row updated, so a lookup returning identical data saves nothing.
                if (!TextUtils.equals(userMetaInfo.userGender, userInfo.gender)) {
                    userMetaInfo.userGender = userInfo.gender;
                    updated = true;
                }

                if (!TextUtils.equals(userMetaInfo.userNickname, userInfo.nickName)){
                    userMetaInfo.userNickname = userInfo.nickName;
                    updated = true;
                }

                if (!TextUtils.equals(userMetaInfo.userAvatarPath, userInfo.avatarImagePath)){
                    userMetaInfo.userAvatarPath = userInfo.avatarImagePath;
                    updated = true;
                }

                if (!TextUtils.equals(userMetaInfo.contactPhoneNumber, userInfo.phoneNumber)){
                    userMetaInfo.contactPhoneNumber = userInfo.phoneNumber;
                    updated = true;
                }

                if (updated){
                    TLog.d(TAG, "updated: userMetaInfo = " + userMetaInfo + ", userInfo = " + userInfo);
                    userMetaInfo.save();
                }
            }
            return updated;
        }
    }

    private void notifyDataChangeForGroup(){
        // The local cache and listeners are refreshed before the peer process is told.
        GroupMetaInfoManager.getInst().onNotifiedDataChange();
        GroupMetaInfoManager.getInst().notifyPeerProcessDataChange();
    }

    private void notifyDataChangeForUser(){
        UserMetaInfoManager.getInst().onNotifiedDataChange();
        UserMetaInfoManager.getInst().notifyPeerProcessDataChange();
    }

}
