/*
 * Keeps an in-memory copy of the user meta info records loaded by a UserMetaInfoLoader, plus three
 * lookup tables built from that list: records by user id, records by phone number, and how many
 * records share each display name. The constructor and onUserMetaInfoChange replace the list from
 * the loader and then rebuild all three tables. addUserMetaInfo instead updates the list and
 * tables in place for a single record. Lookups only read the tables, so they reflect the last
 * rebuild or add.
 */
package com.daltedex.andes.actionmanager.contact;

import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * In-memory cache of the user meta info stored in the local database, indexed by user id,
 * phone number and display name count.
 */

public class UserMetaInfoCache {
    private static final String TAG = "UserMetaInfoCache";
    private UserMetaInfoLoader mUserMetaInfoLoader;
    /**
     * getUserMetaInfoList hands callers this same list object, so callers and the cache share it.
     */
    private ArrayList<UserMetaInfo> mUserMetaInfoList;
    private HashMap<String, UserMetaInfo> mUserMetaInfoMapIndexedByPhoneNumber;
    private HashMap<String, UserMetaInfo> mUserMetaInfoMapIndexedByUserId;
    /**
     * Maps each display name to the number of records that carry it; for example, three records
     * named "Ann" store 3.
     */
    private HashMap<String, Integer> mUserMetaInfoCountMapIndexedByName;

    public UserMetaInfoCache(String hostUserId) {
        mUserMetaInfoLoader = new UserMetaInfoLoader();
        mUserMetaInfoList = new ArrayList<>();
        mUserMetaInfoMapIndexedByPhoneNumber = new HashMap<>();
        mUserMetaInfoMapIndexedByUserId = new HashMap<>();
        mUserMetaInfoCountMapIndexedByName = new HashMap<>();
        // The cache is loaded during construction, so lookups can answer from the very first call.
        onUserMetaInfoChange();
    }

    /**
     * Reloads the user meta info from the local database and rebuilds the in-memory indexes.
     */
    public void onUserMetaInfoChange() {
        TLog.d(TAG, "onNotifiedDataChange");
        // The loaded list replaces the old one before the tables are rebuilt from it.
        mUserMetaInfoList = mUserMetaInfoLoader.loadMetaInfoFromDatabase();
        onUserMetaInfoListUpdated();
    }

    private void onUserMetaInfoListUpdated() {
        // If the loader returns null, the tables keep their previous entries, while
        // getCurrentUserCount reports 0.
        if (mUserMetaInfoList != null) {
            // The tables are cleared first, so records that are gone from the new list also drop
            // out of the lookups.
            mUserMetaInfoMapIndexedByPhoneNumber.clear();
            mUserMetaInfoMapIndexedByUserId.clear();
            mUserMetaInfoCountMapIndexedByName.clear();
            for (UserMetaInfo userMetaInfo : mUserMetaInfoList) {
                if (userMetaInfo != null) {
                    String userId = userMetaInfo.userId;
                    String displayName = userMetaInfo.getDisplayName();
                    String phoneNumber = userMetaInfo.contactPhoneNumber;

                    // If the list holds duplicate user ids or phone numbers, the later record
                    // overwrites the earlier one in the table.
                    mUserMetaInfoMapIndexedByUserId.put(userId, userMetaInfo);
                    mUserMetaInfoMapIndexedByPhoneNumber.put(phoneNumber, userMetaInfo);

                    // Empty display names are not counted, so they can never count as duplicates.
                    if (!TextUtils.isEmpty(displayName)) {
                        Integer duplicateCount = mUserMetaInfoCountMapIndexedByName.get(displayName);
                        if (duplicateCount == null) {
                            mUserMetaInfoCountMapIndexedByName.put(displayName, 1);
                        } else {
                            mUserMetaInfoCountMapIndexedByName.put(displayName, duplicateCount + 1);
                        }
                    }
                }
            }
        }
    }

    public void reloadUserMetaInfo() {
        // This only delegates to the loader and does not touch the list or the tables itself.
        mUserMetaInfoLoader.updateUserMetaInfo();
    }

    public UserMetaInfo getUserMetaInfoById(String userId) {
        return mUserMetaInfoMapIndexedByUserId.get(userId);
    }

    public UserMetaInfo getUserMetaInfoByNumber(String phoneNumber) {
        return mUserMetaInfoMapIndexedByPhoneNumber.get(phoneNumber);
    }

    public int getCurrentUserCount() {
        return mUserMetaInfoList == null ? 0 : mUserMetaInfoList.size();
    }

    /**
     * Finds the record by phone number, then looks up the count for its display name. The result
     * is true only when more than one record shares that name: a count of 2 gives true, while a
     * count of 1 or an unknown number gives false.
     */
    public boolean isDuplicateNameExisting(String phoneNumber) {
        boolean isNameDuplicate = false;
        UserMetaInfo userMetaInfo = getUserMetaInfoByNumber(phoneNumber);
        if (userMetaInfo != null) {
            String displayName = userMetaInfo.getDisplayName();
            Integer nameCount = mUserMetaInfoCountMapIndexedByName.get(displayName);
            if (nameCount != null && nameCount > 1) {
                isNameDuplicate = true;
            }

        }
        return isNameDuplicate;
    }

    public ArrayList<UserMetaInfo> getUserMetaInfoList() {
        return mUserMetaInfoList;
    }

    public void addUserMetaInfo(UserMetaInfo userMetaInfo) {
        // The tables are updated in place rather than rebuilt, so an existing name's count goes up
        // by one.
        mUserMetaInfoList.add(userMetaInfo);

        //index by user id
        mUserMetaInfoMapIndexedByUserId.put(userMetaInfo.userId, userMetaInfo);

        //index by display name
        Integer duplicateCount = mUserMetaInfoCountMapIndexedByName.get(userMetaInfo.getDisplayName());
        if (duplicateCount == null) {
            mUserMetaInfoCountMapIndexedByName.put(userMetaInfo.getDisplayName(), 1);
        } else {
            mUserMetaInfoCountMapIndexedByName.put(userMetaInfo.getDisplayName(), duplicateCount + 1);
        }

        //index by phone number
        String contactPhoneNumber = userMetaInfo.contactPhoneNumber;
        // A phone number is indexed only when it is non-empty, so a record without one can be
        // found by id but not by number.
        if (!TextUtils.isEmpty(userMetaInfo.contactPhoneNumber)) {
            mUserMetaInfoMapIndexedByPhoneNumber.put(userMetaInfo.contactPhoneNumber, userMetaInfo);
        }
    }

}
