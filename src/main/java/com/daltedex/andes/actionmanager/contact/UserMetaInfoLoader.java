/*
 * Refreshes the app's per-user metadata by merging three sources in a fixed chain: the local
 * UserMetaInfo table, the device's system contacts, and user records fetched from the server.
 * updateUserMetaInfo reads the table on the calling thread, then starts SystemContactLoadTask. Its
 * background step reads system contacts, and its main-thread step merges them with the table rows
 * and starts HttpServerSyncTask. That task queries the server in batches off the main thread and
 * merges the replies into the same record objects. Changed records are saved through a DBFlow
 * transaction, the merged set goes to TEngine as ContactItems, and UserMetaInfoManager listeners
 * hear when the run starts and ends.
 */
package com.daltedex.andes.actionmanager.contact;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.model.TEngine;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.OSUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.PushMessageUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;
import com.raizlabs.android.dbflow.runtime.TransactionManager;
import com.raizlabs.android.dbflow.runtime.transaction.BaseTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.TransactionListener;
import com.raizlabs.android.dbflow.runtime.transaction.process.ProcessModelInfo;
import com.raizlabs.android.dbflow.runtime.transaction.process.SaveModelTransaction;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Holds no state apart from TAG, so each call to updateUserMetaInfo builds its own independent
 * task chain and works on its own copies of the rows it reads.
 */
public class UserMetaInfoLoader
{
    private static final String TAG = "UserMetaInfoLoader";
    public UserMetaInfoLoader()
    {}

    /**
     * Starts the first AsyncTask directly, so it must be called where AsyncTask.execute is
     * allowed. The database read runs synchronously before the task starts. The started
     * notification here is paired with notifyListenersMetaInfoUpdateFinished at the end of
     * HttpServerSyncTask.
     */
    public void updateUserMetaInfo()
    {
        TLog.d(TAG, "updateUserMetaInfo");
        UserMetaInfoManager.getInst().notifyListenersMetaInfoUpdateStarted();
        ArrayList<UserMetaInfo> userMetaInfoList = loadMetaInfoFromDatabase();
        SystemContactLoadTask systemContactLoadTask = new SystemContactLoadTask(userMetaInfoList);
        systemContactLoadTask.execute();
    }

    /**
     * 从本地数据库同步读取全部UserMetaInfo
     */
    public ArrayList<UserMetaInfo> loadMetaInfoFromDatabase()
    {
        return new ArrayList<UserMetaInfo>(SQLite.select().from(UserMetaInfo.class).queryList());
    }

    /**
     * 异步加载系统联系人信息的Task, 访问联系人数据库
     */
    private class SystemContactLoadTask extends AsyncTask<Void, Integer, ArrayList<SystemContactInfo>>
    {
        /**
         * Database rows keyed by contactPhoneNumber, leaving out rows with an empty number. The
         * constructor builds it once; it is only read afterwards.
         */
        private HashMap<String, UserMetaInfo> mPhoneNumberIndexedDBUserMetaInfoMap;

        /**
         * Database rows keyed by userId, leaving out rows with an empty userId. Like the phone
         * map, it is built once in the constructor.
         */
        private HashMap<String, UserMetaInfo> mUseridIndexedDBUserMetaInfoMap;
        private ArrayList<UserMetaInfo> mDBUserMetaInfoList;

        public SystemContactLoadTask(ArrayList<UserMetaInfo> dbUserMetaInfoList)
        {
            mDBUserMetaInfoList = dbUserMetaInfoList;
            // The indexes are built on the constructing thread before execute, so onPostExecute
            // can read them with no further setup.
            setupPhoneNumberIndexedDBUserMetaMap();
        }

        private void setupPhoneNumberIndexedDBUserMetaMap()
        {
            mPhoneNumberIndexedDBUserMetaInfoMap = new HashMap<String, UserMetaInfo>();
            mUseridIndexedDBUserMetaInfoMap = new HashMap<String, UserMetaInfo>();
            for (UserMetaInfo userMetaInfo : mDBUserMetaInfoList) {
                // A row with both fields set lands in both maps. For a repeated key the later row
                // in the list wins, because HashMap.put replaces the earlier value.
                if (userMetaInfo != null && !TextUtils.isEmpty(userMetaInfo.userId)) {
                    mUseridIndexedDBUserMetaInfoMap.put(userMetaInfo.userId, userMetaInfo);
                }
                if (userMetaInfo != null && !TextUtils.isEmpty(userMetaInfo.contactPhoneNumber)) {
                    mPhoneNumberIndexedDBUserMetaInfoMap.put(userMetaInfo.contactPhoneNumber, userMetaInfo);
                }
            }
        }

        @Override
        protected ArrayList<SystemContactInfo> doInBackground(Void... params)
        {
            ArrayList<SystemContactInfo> systemContactInfoArrayList = new ArrayList<SystemContactInfo>();
            // Without the completed permission guide the task returns an empty list. Nothing from
            // contacts is then merged, and only database rows plus the host user reach the server
            // sync.
            if (OSUtil.hasCompletedPermissionGuide()) {
                systemContactInfoArrayList = SystemContactAssistant.loadSystemContacts();
            }
            return systemContactInfoArrayList;
        }

        /**
         * 将系统联系人和本地数据库比较, 记录不一致(可能因为系统联系人变更了)需要写入的数据,
         * 并将含有Userid和PhoneNumber等字段的UserMetaInfoList交给HttpServerSyncTask处理
         */
        @Override
        protected void onPostExecute(ArrayList<SystemContactInfo> systemContactInfoList)
        {
            super.onPostExecute(systemContactInfoList);

            // Merged output: records with a userid go to the userid map and records with only a
            // phone number go to the number map. The two need lists collect the keys of existing
            // records whose fields changed and must be saved.
            HashMap<String, UserMetaInfo> phoneNumberIndexedUserMetaInfoMap = new HashMap<String, UserMetaInfo>();
            HashMap<String, UserMetaInfo> useridIndexedUserMetaInfoMap = new HashMap<String, UserMetaInfo>();
            ArrayList<String> needDBUpdatedPhoneNumberList = new ArrayList<>();
            ArrayList<String> needDBUpdatedUseridList = new ArrayList<>();

            /**
             * 先将数据库中的记录按Userid建立索引
             */
            for (UserMetaInfo userMetaInfo : mDBUserMetaInfoList) {
                // Seeds the userid map with every database row, so rows absent from the current
                // contacts still take part in the server sync. A contact with the same userid
                // later overwrites its row.
                useridIndexedUserMetaInfoMap.put(userMetaInfo.userId, userMetaInfo);
            }

            for (SystemContactInfo systemContactInfo : systemContactInfoList) {
                String contactPhoneNumber = systemContactInfo.contactPhoneNumber;
                String userid = systemContactInfo.contactUserId;

                UserMetaInfo userMetaInfo = null;
                // The lookup prefers the userid and falls back to the phone number only when the
                // contact has no userid.
                if (!TextUtils.isEmpty(userid))
                    userMetaInfo = mUseridIndexedDBUserMetaInfoMap.get(userid);
                else if (!TextUtils.isEmpty(contactPhoneNumber))
                    userMetaInfo = mPhoneNumberIndexedDBUserMetaInfoMap.get(contactPhoneNumber);

                //若本地数据库中不存在此号码, 则构造
                if (userMetaInfo == null || !existsInUserMetaInfoDatabase(contactPhoneNumber, userid)) {
                    userMetaInfo = new UserMetaInfo();
                    userMetaInfo.contactName = systemContactInfo.contactName;
                    userMetaInfo.contactId = systemContactInfo.systemContactId;
                    userMetaInfo.contactPhotoId = systemContactInfo.contactPhotoId;
                    userMetaInfo.contactPhoneNumber = systemContactInfo.contactPhoneNumber;
                    userMetaInfo.userType = UserType.USER_TYPE_CONTACT_MATE;
                    userMetaInfo.userId = systemContactInfo.contactUserId;
                }
                //若本地数据库中存在此系统联系人记录, 且其联系人信息被服务器所更新, 为避免写入旧数据, 仅更新本地系统联系人信息与类别值
                else {
                    // Only system-contact fields and the type are touched here. Server-owned
                    // fields such as nickname, gender and avatar keep their stored values.
                    boolean shouldUpdate = false;
                    // An empty name from the system contact never clears a stored name.
                    if (!TextUtils.equals(systemContactInfo.contactName, userMetaInfo.contactName) &&
                            !TextUtils.isEmpty(systemContactInfo.contactName)) {
                        userMetaInfo.contactName = systemContactInfo.contactName;
                        shouldUpdate = true;
                    }
                    if (systemContactInfo.contactPhotoId != userMetaInfo.contactPhotoId) {
                        userMetaInfo.contactPhotoId = systemContactInfo.contactPhotoId;
                        shouldUpdate = true;
                    }
                    if (systemContactInfo.systemContactId != userMetaInfo.contactId) {
                        userMetaInfo.contactId = systemContactInfo.systemContactId;
                        shouldUpdate = true;
                    }

                    //若此联系人有系统通讯录信息, 且用户类别不是1或5, 则将其类别改为1
                    if (userMetaInfo.userType != UserType.USER_TYPE_CONTACT_MATE &&
                            userMetaInfo.userType != UserType.USER_TYPE_CONTACT_ECHO_MATE) {
                        userMetaInfo.userType = UserType.USER_TYPE_CONTACT_MATE;
                        shouldUpdate = true;
                    }

                    if (shouldUpdate) {
                        // The contains checks keep each key once. A record with both a userid and
                        // a number is recorded in both lists.
                        if (!TextUtils.isEmpty(contactPhoneNumber) && !needDBUpdatedPhoneNumberList.contains(contactPhoneNumber))
                            needDBUpdatedPhoneNumberList.add(contactPhoneNumber);
                        if (!TextUtils.isEmpty(userid) && !needDBUpdatedUseridList.contains(userid))
                            needDBUpdatedUseridList.add(userid);
                    }
                }

                // Uses the same precedence as the lookup. A contact with a userid replaces any
                // seeded database row with that userid. A contact with neither key is dropped from
                // both maps.
                if (!TextUtils.isEmpty(userid))
                    useridIndexedUserMetaInfoMap.put(userid, userMetaInfo);
                else if (!TextUtils.isEmpty(contactPhoneNumber))
                    phoneNumberIndexedUserMetaInfoMap.put(contactPhoneNumber, userMetaInfo);
            }

            ArrayList<UserMetaInfo> mergedNumberList =
                    new ArrayList<UserMetaInfo>(phoneNumberIndexedUserMetaInfoMap.values());
            ArrayList<UserMetaInfo> mergedUseridList =
                    new ArrayList<UserMetaInfo>(useridIndexedUserMetaInfoMap.values());
            // Host-user handling applies only to the phone-number-only list, and it may append a
            // synthesized host record to that list.
            pruneHostUserWithNumber(mergedNumberList, needDBUpdatedPhoneNumberList);
            HttpServerSyncTask syncTask = new HttpServerSyncTask(
                    mergedNumberList,
                    mergedUseridList,
                    needDBUpdatedPhoneNumberList,
                    needDBUpdatedUseridList);
            syncTask.execute();
        }

        /**
         * The phone number takes priority here, unlike the lookup in onPostExecute. With both keys
         * empty the answer is false, which forces a fresh record.
         */
        private boolean existsInUserMetaInfoDatabase(String phoneNumber, String userid)
        {
            if (!TextUtils.isEmpty(phoneNumber))
                return mPhoneNumberIndexedDBUserMetaInfoMap.containsKey(phoneNumber);
            else if (!TextUtils.isEmpty(userid))
                return mUseridIndexedDBUserMetaInfoMap.containsKey(userid);
            return false;
        }

        private void pruneHostUserWithNumber(ArrayList<UserMetaInfo> userList,
                ArrayList<String> needDBUpdatedPhoneNumberList)
        {
            boolean isHostUserPruned = false;
            // When the stored account number is empty the scan is skipped and the host record is
            // appended anyway.
            String hostUserPhoneNumber = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
            if (!TextUtils.isEmpty(hostUserPhoneNumber)) {
                for (UserMetaInfo userMetaInfo : userList) {
                    if (userMetaInfo != null) {
                        //类别4为本机用户
                        if (TextUtils.equals(hostUserPhoneNumber, userMetaInfo.contactPhoneNumber)) {
                            if (userMetaInfo.userType != UserType.USER_TYPE_HOST_USER) {
                                TLog.d(TAG, "set userType to USER_TYPE_HOST_USER, userMetaInfo = " + userMetaInfo);
                                userMetaInfo.userType = UserType.USER_TYPE_HOST_USER;
                                // Marks the record for saving under its number so the corrected
                                // type is written back.
                                needDBUpdatedPhoneNumberList.add(userMetaInfo.contactPhoneNumber);
                            }
                            isHostUserPruned = true;
                        } else {
                            if (userMetaInfo.userType == UserType.USER_TYPE_HOST_USER) {
                                TLog.d(TAG, "correct userType from USER_TYPE_HOST_USER, "
                                        + "userMetaInfo = " + userMetaInfo);
                                // Any other record in this list still typed as host user is reset
                                // to CONTACT_ANDES. Afterwards only records matching the account
                                // number carry the host type here.
                                userMetaInfo.userType = UserType.USER_TYPE_CONTACT_ANDES;
                                needDBUpdatedPhoneNumberList.add(userMetaInfo.contactPhoneNumber);
                            }
                        }
                    }
                }
            }
            //用户手机通讯录里没有添加自己号码的手机号，此处通过用户登录信息手动添加
            if (!isHostUserPruned) {
                // Also reached when the account number is empty. The appended record carries the
                // stored user id and number, so it is queried and published like any other entry
                // of the number list.
                userList.add(getHostUserMetaInfo());
            }
        }

        private UserMetaInfo getHostUserMetaInfo()
        {
            // Built only from the stored account preferences, with the display name taken from a
            // string resource. Contact fields are not set here.
            String userId = PrefEssentialUtil.getKeyString("account_user_id", "");
            String normalized = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
            String nickName = TPApplication.getAppContext().getString(R.string.andes_phonenumber_owner);
            UserMetaInfo ret = new UserMetaInfo();
            ret.userId = userId;
            ret.userType = UserType.USER_TYPE_HOST_USER;
            ret.contactPhoneNumber = normalized;
            ret.userNickname = nickName;
            return ret;
        }
    }

    /**
     * HTTP异步网络任务, 用于向服务器异步请求可能更新过的Userid, Nickname, Gender, AvatarPath等信息
     * 同时更新本地数据库
     */
    private class HttpServerSyncTask extends AsyncTask<Void, Integer, ArrayList<UserMetaInfo>>
    {
        /**
         * Phone-number-only records from the contact merge. The objects are shared, so updates
         * made in onPostExecute change the same instances that are saved and published.
         */
        private ArrayList<UserMetaInfo> mContactMergedUserMetaInfoNumberList;

        /**
         * Records keyed by userid from the contact merge, including database rows that no system
         * contact matched.
         */
        private ArrayList<UserMetaInfo> mContactMergedUserMetaInfoUseridList;

        /**
         * Phone numbers already marked for saving by the contact merge. onPostExecute appends the
         * numbers of records changed by server data.
         */
        private ArrayList<String> mNeedUpdatedPhoneNumberList;

        /**
         * Userids already marked for saving by the contact merge. onPostExecute appends every
         * userid whose record the server changed.
         */
        private ArrayList<String> mNeedUpdatedUseridList;

        /**
         * Bound explicitly to the main looper, so posts from this handler always run on the main
         * thread.
         */
        private Handler mMainLoopHandler;

        /**
         * Selects which NetEngine query doQuery sends for a batch.
         */
        private static final int TYPE_QUERY_NUMBER = 0;
        private static final int TYPE_QUERY_USERID = 1;

        /**
         * Upper bound on ids per server request. For example, 1200 ids go out as batches of 500,
         * 500 and 200.
         */
        private static final int MAX_QUERY_SIZE = 500;

        /**
         * Each batch gets one first request plus up to three retries. WAIT_INTERVAL is the number
         * of milliseconds slept after each retry.
         */
        private static final int MAX_RETRY_COUNT = 3;
        private static final int WAIT_INTERVAL = 500;

        /**
         *  Arguments:
         *  1, Android系统通讯录与数据库比较并筛选重复后的结果, ArrayList<UserMetaInfo>类型, 需要传入
         */
        public HttpServerSyncTask(ArrayList<UserMetaInfo> contactInfoMergedList,
                ArrayList<UserMetaInfo> contactInfoUseridMergedList,
                ArrayList<String> needUpdatedPhoneNumberList,
                ArrayList<String> needUpdatedUseridList)
        {
            mContactMergedUserMetaInfoNumberList = contactInfoMergedList;
            mContactMergedUserMetaInfoUseridList = contactInfoUseridMergedList;
            mNeedUpdatedPhoneNumberList = needUpdatedPhoneNumberList;
            mNeedUpdatedUseridList = needUpdatedUseridList;
            mMainLoopHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        protected ArrayList<UserMetaInfo> doInBackground(Void... params)
        {
            ArrayList<UserMetaInfo> latestUserMetaInfoList = new ArrayList<UserMetaInfo>();

            ArrayList<String> allPhoneNumberList = new ArrayList<String>();
            ArrayList<String> allUseridList = new ArrayList<String>();
            for (UserMetaInfo userMetaInfo : mContactMergedUserMetaInfoNumberList) {
                if (userMetaInfo != null) {
                    allPhoneNumberList.add(userMetaInfo.contactPhoneNumber);
                }
            }
            for (UserMetaInfo userMetaInfo : mContactMergedUserMetaInfoUseridList) {
                if (userMetaInfo != null) {
                    allUseridList.add(userMetaInfo.userId);
                }
            }
            TLog.d(TAG, "allPhoneNumberList.size = " + allPhoneNumberList.size());
            TLog.d(TAG, "allUseridList.size = " + allUseridList.size());
            // Userid queries run first, then number queries. Both append to the same result list,
            // so a user can appear in it twice.
            doQuery(allUseridList, latestUserMetaInfoList, TYPE_QUERY_USERID);
            doQuery(allPhoneNumberList, latestUserMetaInfoList, TYPE_QUERY_NUMBER);

            return latestUserMetaInfoList;
        }

        /**
         * Consumes allList by removing entries from its front as they are batched, so the caller's
         * list is empty on return. Each outer pass takes up to MAX_QUERY_SIZE non-null entries and
         * drops any nulls it meets.
         */
        private void doQuery(ArrayList<String> allList, ArrayList<UserMetaInfo> latestUserMetaInfoList, int type)
        {
            while (! allList.isEmpty()) {
                ArrayList<String> queryList = new ArrayList<String>();
                int allListSize = allList.size();
                for (int index = 0; index < allListSize; index++) {
                    // Always reads index 0 because each step removes the head. The counter only
                    // bounds how many removals one pass makes.
                    if (allList.get(0) == null) {
                        allList.remove(0);
                    } else {
                        queryList.add(allList.get(0));
                        allList.remove(0);

                        if (queryList.size() >= MAX_QUERY_SIZE) {
                            break;
                        }
                    }
                }

                // Reached only when every remaining entry was null, which ends the query for this
                // type.
                if (queryList.isEmpty()) {
                    return;
                }

                TLog.d(TAG, "allList.size() = " + allList.size() + ", queryList.size() = " + queryList.size());

                String[] queryArgs = queryList.toArray(new String[queryList.size()]);

                UserInfo[] userInfoList = null;
                if (type == TYPE_QUERY_NUMBER) {
                    userInfoList = NetEngine.getInst().queryUserInfoListByPhoneNumber(queryArgs);
                } else if (type == TYPE_QUERY_USERID) {
                    userInfoList = NetEngine.getInst().queryUserInfoListByUserId(queryArgs);
                }
                int retryCount = 0;
                // Retries only on a null reply; an empty array counts as a success. After three
                // more null replies the batch is given up and the outer loop moves on to the next
                // batch.
                while (userInfoList == null && retryCount < MAX_RETRY_COUNT) {
                    TLog.d(TAG, "retryCount = " + retryCount);
                    if (type == TYPE_QUERY_NUMBER) {
                        userInfoList = NetEngine.getInst().queryUserInfoListByPhoneNumber(queryArgs);
                    } else if (type == TYPE_QUERY_USERID) {
                        userInfoList = NetEngine.getInst().queryUserInfoListByUserId(queryArgs);
                    }
                    retryCount++;
                    try {
                        Thread.sleep(WAIT_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                TLog.d(TAG, "queryUserInfoListByPhoneNumber: result length = " + (userInfoList == null ? 0 : userInfoList.length));

                if (userInfoList != null) {
                    for (UserInfo userInfo : userInfoList) {
                        // Replies without a userid are dropped. Each kept reply becomes a fresh
                        // UserMetaInfo holding only server fields, which onPostExecute merges into
                        // the shared records.
                        if (userInfo != null && !TextUtils.isEmpty(userInfo.userId)) {
                            UserMetaInfo userMetaInfo = new UserMetaInfo();
                            userMetaInfo.userId = userInfo.userId;
                            userMetaInfo.userGender = userInfo.gender;
                            userMetaInfo.userAvatarPath = userInfo.avatarImagePath;
                            userMetaInfo.userNickname = userInfo.nickName;
                            userMetaInfo.contactPhoneNumber = userInfo.phoneNumber;
                            latestUserMetaInfoList.add(userMetaInfo);
                        }
                    }
                }
            }
        }

        /**
         * 实现比较传入的latestUserMetaInfoList(从服务器获得)和从本地数据库加载的UserMetaInfoList, 并异步刷新,
         * 现支持Userid, PhoneNumber, AvatarPath, Gender, Nickname 信息的更新
         */
        @Override
        protected void onPostExecute(ArrayList<UserMetaInfo> latestUserMetaInfoList)
        {
            super.onPostExecute(latestUserMetaInfoList);

            // Rebuilt from the merged lists so that server replies can be matched to the shared
            // record objects.
            HashMap<String, UserMetaInfo> phoneNumberIndexMetaInfoMap = new HashMap<String, UserMetaInfo>();
            HashMap<String, UserMetaInfo> userIdIndexMetaInfoMap = new HashMap<String, UserMetaInfo>();

            for (UserMetaInfo userMetaInfo : mContactMergedUserMetaInfoNumberList) {
                if (userMetaInfo != null && !TextUtils.isEmpty(userMetaInfo.contactPhoneNumber)) {
                    phoneNumberIndexMetaInfoMap.put(userMetaInfo.contactPhoneNumber, userMetaInfo);
                }
            }
            for (UserMetaInfo userMetaInfo : mContactMergedUserMetaInfoUseridList) {
                if (userMetaInfo != null && !TextUtils.isEmpty(userMetaInfo.userId)) {
                    userIdIndexMetaInfoMap.put(userMetaInfo.userId, userMetaInfo);
                }
            }

            for (UserMetaInfo latestUserMetaInfo : latestUserMetaInfoList) {
                if (latestUserMetaInfo != null) {
                    boolean shouldUpdate = false;
                    String userid = latestUserMetaInfo.userId;
                    String phoneNumber = latestUserMetaInfo.contactPhoneNumber;
                    UserMetaInfo oldUserMetaInfo = null;
                    // A phone-number match wins over a userid match. A reply matching neither is
                    // only logged.
                    if (phoneNumberIndexMetaInfoMap.containsKey(phoneNumber)) {
                        oldUserMetaInfo = phoneNumberIndexMetaInfoMap.get(phoneNumber);
                    } else if (userIdIndexMetaInfoMap.containsKey(userid)) {
                        oldUserMetaInfo = userIdIndexMetaInfoMap.get(userid);
                    }

                    if (oldUserMetaInfo != null) {
                        // Each field that differs from the server reply is copied over, and any
                        // difference marks the record for saving.
                        if (!TextUtils.equals(oldUserMetaInfo.userId, latestUserMetaInfo.userId)) {
                            oldUserMetaInfo.userId = latestUserMetaInfo.userId;
                            shouldUpdate = true;
                        }
                        if (!TextUtils.equals(oldUserMetaInfo.contactPhoneNumber, latestUserMetaInfo.contactPhoneNumber)) {
                            oldUserMetaInfo.contactPhoneNumber = latestUserMetaInfo.contactPhoneNumber;
                            shouldUpdate = true;
                        }
                        if (!TextUtils.equals(oldUserMetaInfo.userAvatarPath, latestUserMetaInfo.userAvatarPath)) {
                            oldUserMetaInfo.userAvatarPath = latestUserMetaInfo.userAvatarPath;
                            shouldUpdate = true;
                        }
                        if (!TextUtils.equals(oldUserMetaInfo.userGender, latestUserMetaInfo.userGender)) {
                            oldUserMetaInfo.userGender = latestUserMetaInfo.userGender;
                            shouldUpdate = true;
                        }
                        if (!TextUtils.equals(oldUserMetaInfo.userNickname, latestUserMetaInfo.userNickname)) {
                            oldUserMetaInfo.userNickname = latestUserMetaInfo.userNickname;
                            shouldUpdate = true;
                        }
                    } else {
                        TLog.d(TAG, "NULL phoneNumber = " + phoneNumber);
                    }
                    if (shouldUpdate) {
                        // The userid is always recorded, while the number is recorded only when it
                        // is present.
                        mNeedUpdatedUseridList.add(latestUserMetaInfo.userId);
                        if (!TextUtils.isEmpty(latestUserMetaInfo.contactPhoneNumber)) {
                            mNeedUpdatedPhoneNumberList.add(latestUserMetaInfo.contactPhoneNumber);
                        }
                    }
                }
            }
            // Keys can repeat, and one record can be found under both key kinds, so the save list
            // may hold the same object more than once.
            if (! mNeedUpdatedPhoneNumberList.isEmpty() || ! mNeedUpdatedUseridList.isEmpty()) {
                ArrayList<UserMetaInfo> needUpdatedUserMetaInfoList = new ArrayList<UserMetaInfo>();
                for (String userid : mNeedUpdatedUseridList) {
                    if (userIdIndexMetaInfoMap.get(userid) != null) {
                        needUpdatedUserMetaInfoList.add(userIdIndexMetaInfoMap.get(userid));
                    }
                }
                for (String phoneNumber : mNeedUpdatedPhoneNumberList) {
                    if (phoneNumberIndexMetaInfoMap.get(phoneNumber) != null) {
                        needUpdatedUserMetaInfoList.add(phoneNumberIndexMetaInfoMap.get(phoneNumber));
                    }
                }
                // Saving is asynchronous. The publishing below runs without waiting for the save
                // to finish.
                transactionSave(needUpdatedUserMetaInfoList);
            }

            // Union of both maps' records. It is published to push and to TEngine whether or not
            // anything was saved.
            ArrayList<UserMetaInfo> result = new ArrayList<UserMetaInfo>(phoneNumberIndexMetaInfoMap.values());
            result.addAll(new ArrayList<>(userIdIndexMetaInfoMap.values()));
            doNewerPush(result);
            setupOrlandoIndexToUserMetaInfo(result);
        }

        /**
         * Queues a DBFlow SaveModelTransaction for the given models. hasResult on its listener is
         * where the manager and peer processes are told the data changed.
         */
        private void transactionSave(ArrayList<UserMetaInfo> needUpdatedUserMetaInfoList)
        {
            TransactionListener<List<UserMetaInfo>> transactionListener = new TransactionListener<List<UserMetaInfo>>() {
                @Override
                public void onResultReceived(List<UserMetaInfo> userMetaInfoList)
                {
                    TLog.d(TAG, "transactionSave: onResultReceived");
                }

                @Override
                public boolean onReady(BaseTransaction<List<UserMetaInfo>> baseTransaction)
                {
                    TLog.d(TAG, "transactionSave: onReady");
                    return false;
                }

                @Override
                public boolean hasResult(BaseTransaction<List<UserMetaInfo>> baseTransaction,
                        List<UserMetaInfo> userMetaInfoList)
                {
                    TLog.d(TAG, "transactionSave: hasResult : " + userMetaInfoList.size());
                    notifyUserMetaInfoChange();
                    return false;
                }
            };

            TLog.d(TAG, "needUpdatedUserMetaInfoList.size() = " + needUpdatedUserMetaInfoList.size());
            ProcessModelInfo<UserMetaInfo> processModelInfo = ProcessModelInfo
                    .withModels(needUpdatedUserMetaInfoList)
                    .result(transactionListener);
            TransactionManager.getInstance().addTransaction(
                    new SaveModelTransaction<>(processModelInfo));
        }

        /**
         * Turns each record into a ContactItem and hands them all to TEngine in one call.
         * Afterwards it reports the end of the refresh begun in updateUserMetaInfo.
         */
        private void setupOrlandoIndexToUserMetaInfo(ArrayList<UserMetaInfo> userMetaInfoList)
        {
            if (userMetaInfoList != null) {
                ArrayList<ContactItem> contactItemArrayList = new ArrayList<ContactItem>();
                for (UserMetaInfo userMetaInfo : userMetaInfoList) {
                    long orlandoId = userMetaInfo.contactId;
                    // A contactId of 0 means the record has no system contact id. The id then
                    // comes from Long.getLong on the userId, which reads the system property of
                    // that name, and otherwise falls back to a random long.
                    if (orlandoId == 0) {
                        orlandoId = Long.getLong(userMetaInfo.userId, new Random().nextLong());
                    }
                    ContactItem contactItem = new ContactItem(
                            orlandoId,
                            userMetaInfo.contactName,
                            userMetaInfo.contactPhoneNumber);
                    contactItemArrayList.add(contactItem);
                }
                TLog.d(TAG, "setupOrlandoIndexToUserMetaInfo: contactItemArrayList.size() = " + contactItemArrayList.size());
                TEngine.getInst().addContactList(
                        contactItemArrayList.toArray(new ContactItem[contactItemArrayList.size()]));
                UserMetaInfoManager.getInst().notifyListenersMetaInfoUpdateFinished();
            }
        }

        /**
         * Posted to the main looper so the manager callbacks run on the main thread, whichever
         * thread calls this.
         */
        private void notifyUserMetaInfoChange()
        {
            mMainLoopHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    TLog.d(TAG, "notifyMetaInfoChangeForUser");
                    UserMetaInfoManager.getInst().onNotifiedDataChange();
                    UserMetaInfoManager.getInst().notifyPeerProcessDataChange();
                }
            });
        }

        /**
         * Runs only when the first_register_to_push_friend preference is true. It then sends one
         * push message addressed to the other users in the list.
         */
        private void doNewerPush(ArrayList<UserMetaInfo> userMetaInfoList)
        {
            if (PrefUtil.getKeyBoolean("first_register_to_push_friend", false)) {
                if (userMetaInfoList != null && userMetaInfoList.size() > 0) {
                    // Keyed by userId so each user is counted once. For a repeated userId the
                    // later record wins.
                    HashMap<String, UserMetaInfo> map = new HashMap<>();
                    for (UserMetaInfo userMetaInfo : userMetaInfoList) {
                        map.put(userMetaInfo.userId, userMetaInfo);
                    }

                    ArrayList<UserMetaInfo> list = new ArrayList<>(map.values());
                    if (list.size() > 0) {
                        String[] userids = new String[list.size()];
                        Iterator<UserMetaInfo> iterator = list.iterator();
                        int i = 0;
                        while (iterator.hasNext()) {
                            UserMetaInfo userMetaInfo = iterator.next();
                            String userid = userMetaInfo.userId;
                            // Skips empty userids and the host user. The array was sized before
                            // this filtering, and i counts only the slots that were filled.
                            if (!TextUtils.isEmpty(userid) && !userid.equals(ContactManager.getInst().getHostUserId())) {
                                userids[i] = userid;
                                i++;
                            }
                        }

                        if (userids.length > 0) {
                            PushMessageUtil.sendMessage(userids, PushMessageUtil.getNewerPushContent());
                        }
                    }
                }
            }
        }
    }
}
