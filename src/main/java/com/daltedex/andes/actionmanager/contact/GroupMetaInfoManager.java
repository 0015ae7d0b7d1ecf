/*
 * Keeps an in-memory map from group id to GroupMetaInfo rows read from the database, and answers
 * group name, member id and status lookups from it through a lazily created singleton. Writers
 * change the database row first, then call onNotifiedDataChange, which rebuilds the whole map from
 * the table and calls the registered listeners, and then notifyPeerProcessDataChange to tell the
 * other process. Lookups for unknown ids return an empty GroupMetaInfo instead of null.
 */
package com.daltedex.andes.actionmanager.contact;

import android.content.Context;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.MainProcessUIResponder;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.model.metainfo.IGroupMetaInfoChangeListener;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.ProcessUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.MicroCallService;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
    存储和群组相关的基本信息，包括群组显示名称和群组用户ID列表
 */
public class GroupMetaInfoManager {

    /**
     * Only reloadMetaInfoFromDatabase assigns this field, and it swaps in a freshly built map
     * rather than editing the current one.
     */
    private HashMap<String, GroupMetaInfo> mGroupMetaInfoMap; // key: groupId, value: groupMetaInfo
    private Context mContext = TPApplication.getAppContext();
    /**
     * Kept free of duplicates by registerInfoChangeListener; listeners are called in registration
     * order.
     */
    private ArrayList<IGroupMetaInfoChangeListener> mInfoChangeListeners;
    private static GroupMetaInfoManager sInstance;

    private static final String TAG = "GroupMetaInfoManager";

    /**
     * Synchronized so that two threads arriving first cannot each build an instance, and each run
     * the database load.
     */
    public synchronized static GroupMetaInfoManager getInst(){
        if (sInstance == null){
            sInstance = new GroupMetaInfoManager();
        }
        return sInstance;
    }

    private GroupMetaInfoManager(){
        // The whole table is queried here, so the first getInst call does a database read on the
        // calling thread.
        reloadMetaInfoFromDatabase();
        mInfoChangeListeners = new ArrayList<>();
    }

    /**
     * The new map is filled in a local variable and assigned only at the end; if two rows share a
     * groupId, the later row in the query result wins.
     */
    public void reloadMetaInfoFromDatabase(){
        HashMap<String, GroupMetaInfo> metaInfoHashMap = new HashMap<>();
        List<GroupMetaInfo> queryRet = SQLite.select().from(GroupMetaInfo.class).queryList();
        ArrayList<GroupMetaInfo> groupMetaInfoList = new ArrayList<>(queryRet);
        for (GroupMetaInfo groupMetaInfo : groupMetaInfoList){
            metaInfoHashMap.put(groupMetaInfo.groupId, groupMetaInfo);
        }
        TLog.d(TAG, "reloadMetaInfoFromDatabase: metaInfoHashMap = " + metaInfoHashMap);
        mGroupMetaInfoMap = metaInfoHashMap;
    }

    /**
     * contains relies on equals, so registering the same listener twice keeps one entry.
     */
    public void registerInfoChangeListener(IGroupMetaInfoChangeListener infoChangeListener){
        if (!mInfoChangeListeners.contains(infoChangeListener)){
            mInfoChangeListeners.add(infoChangeListener);
        }
    }

    public void unregisterInfoChangeListener(IGroupMetaInfoChangeListener infoChangeListener){
        mInfoChangeListeners.remove(infoChangeListener);
    }

    private void notifyListeners(){
        for (IGroupMetaInfoChangeListener listener : mInfoChangeListeners){
            listener.onGroupMetaInfoChange();
        }
    }

    public boolean existsAndesGroup(String groupId){
        return mGroupMetaInfoMap.containsKey(groupId);
    }

    /**
     * Unknown ids yield a new empty GroupMetaInfo, so callers detect "not found" by its empty
     * groupId, as deleteGroupRecord and updateGroupStatus do.
     */
    public GroupMetaInfo getGroupMetaInfo(String groupId){
        GroupMetaInfo info = mGroupMetaInfoMap.get(groupId);
        return  info == null ? new GroupMetaInfo() : info;
    }

    public String getGroupDisplayName(String groupId){
        GroupMetaInfo groupMetaInfo = getGroupMetaInfo(groupId);
        return groupMetaInfo.getDisplayName();
    }

    public String getGroupRealName(String groupId){
        GroupMetaInfo groupMetaInfo = getGroupMetaInfo(groupId);
        return groupMetaInfo.getRealName();
    }

    public String[] getGroupUserIds(String groupId){
        GroupMetaInfo groupMetaInfo = getGroupMetaInfo(groupId);
        ArrayList<String> userIds = groupMetaInfo.getUserIdList(GroupMetaInfo.LIST_TYPE_ALL_USERS);
        return userIds.toArray(new String[userIds.size()]);
    }

    /**
     * Returns a copy, so callers may change the list without touching the map; order follows
     * HashMap iteration, not insertion.
     */
    public ArrayList<GroupMetaInfo> getAllGroupMetaInfo(){
        return new ArrayList<>(mGroupMetaInfoMap.values());
    }

    public void deleteGroupRecord(String groupId){
        GroupMetaInfo groupMetaInfo = getGroupMetaInfo(groupId);
        // An empty groupId marks the placeholder for an unknown group, so nothing is deleted or
        // announced for it.
        if (groupMetaInfo != null && !TextUtils.isEmpty(groupMetaInfo.groupId)){
            groupMetaInfo.delete();
            onNotifiedDataChange();
            notifyPeerProcessDataChange();
        }
    }

    public void updateGroupStatus(String groupId, int groupStatus){
        GroupMetaInfo groupMetaInfo = getGroupMetaInfo(groupId);
        // When the stored status already equals the requested one, the save and both notifications
        // are skipped.
        if (groupMetaInfo != null && !TextUtils.isEmpty(groupMetaInfo.groupId) &&
                groupMetaInfo.groupStatus != groupStatus){
            groupMetaInfo.groupStatus = groupStatus;
            groupMetaInfo.save();
            // The reload runs after save so the rebuilt map holds the new status; local listeners
            // hear of it before the other process does.
            onNotifiedDataChange();
            notifyPeerProcessDataChange();
        }
    }

    /**
     * In the main process the change goes through MainProcessUIResponder; in the remote process
     * MicroCallService is started with the group-change action; in any other process nothing is
     * sent.
     */
    public void notifyPeerProcessDataChange(){
        boolean isMainProcess = ProcessUtil.isMainProcess();
        TLog.d(TAG, "notifyPeerProcessDataChange: isMainProcess = " + isMainProcess);
        if (isMainProcess){
            MainProcessUIResponder.getInst().notifyMetaInfoChangeForGroup();
        }else if(ProcessUtil.isRemoteProcess()){
            MicroCallService.startVoipService(mContext,
                    "com.daltedex.andes.voip.action.NOTIFY_GROUP_META_INFO_CHANGE", null);
        }
    }

    public void onNotifiedDataChange(){
        TLog.d(TAG, "onNotifiedDataChange");
        // The table is re-read before the listeners run, so a listener that queries this manager
        // inside onGroupMetaInfoChange sees the new data.
        reloadMetaInfoFromDatabase();
        notifyListeners();
    }

}
