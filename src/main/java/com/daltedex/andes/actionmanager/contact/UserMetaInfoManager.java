/*
 * A process-wide singleton that owns a UserMetaInfoCache and answers user lookups, friend and
 * block-list checks, and list queries from it, converting records to ContactItem where needed. A
 * change flows in one direction: the record is saved to the database, the cache reloads, listeners
 * registered in this process are told, and then the other process is notified through the
 * main-process responder or the VoIP service. onNotifiedDataChange handles a change that arrives
 * from elsewhere by repeating the reload and the local notification. Lookups by id or number
 * return an empty UserMetaInfo instead of null, while the existence and friend checks read the
 * cache directly, so a missing user yields false.
 */
package com.daltedex.andes.actionmanager.contact;

import android.content.Context;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.MainProcessUIResponder;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.metainfo.IUserMetaInfoChangeListener;
import com.daltedex.andes.model.metainfo.UserIdentifier;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.ProcessUtil;
import com.daltedex.andes.voip.MicroCallService;

import java.util.ArrayList;

/**
 * Manage the cached meta info for all andes user, while this cached meta info should be updated
 * only when related events are received.
 */
public class UserMetaInfoManager {
    private static final String TAG = "UserMetaInfoManager";
    private Context mContext;
    private UserMetaInfoCache mUserMetaInfoCache;
    /**
     * Listeners are notified in the order they registered.
     */
    private ArrayList<IUserMetaInfoChangeListener> mInfoChangeListeners;
    private static volatile UserMetaInfoManager sInstance = null;
    /**
     * Uses double-checked locking. The volatile field makes the fully built instance visible to
     * other threads, and the second check inside the lock stops two threads that both saw null
     * from each creating an instance.
     */
    public static UserMetaInfoManager getInst() {
        if (sInstance == null) {
            synchronized (UserMetaInfoManager.class) {
                if (sInstance == null) {
                    sInstance = new UserMetaInfoManager();
                }
            }
        }
        return sInstance;
    }

    private UserMetaInfoManager() {
        mContext = TPApplication.getAppContext();
        boolean isMainProcess = ProcessUtil.isMainProcess();
        // In the main process the responder singleton is created up front; other processes skip
        // this step.
        if (isMainProcess) {
            MainProcessUIResponder.getInst();
        }
        // The cache reads the database in its own constructor, so the first getInst call pays for
        // that read.
        mUserMetaInfoCache = new UserMetaInfoCache(null);
        mInfoChangeListeners = new ArrayList<>();
    }

    public void registerInfoChangeListener(IUserMetaInfoChangeListener listener) {
        // Duplicates are refused using equals, so a listener registered twice is called once and
        // is removed by a single unregister.
        if (!mInfoChangeListeners.contains(listener)) {
            mInfoChangeListeners.add(listener);
        }
    }

    public void unregisterInfoChangeListener(IUserMetaInfoChangeListener listener) {
        mInfoChangeListeners.remove(listener);
    }

    public void notifyListenersMetaInfoUpdateStarted() {
        // Listeners run on the caller's thread. A callback must not register or unregister
        // listeners, because this loop iterates the ArrayList directly and its iterator throws
        // ConcurrentModificationException on such a change.
        for (IUserMetaInfoChangeListener listener : mInfoChangeListeners) {
            listener.onUserMetaInfoUpdateStarted();
        }
    }

    public void notifyListenersMetaInfoUpdateFinished() {
        for (IUserMetaInfoChangeListener listener : mInfoChangeListeners) {
            listener.onUserMetaInfoUpdateFinished();
        }
    }

    public void notifyListenersMetaInfoChanged() {
        for (IUserMetaInfoChangeListener listener : mInfoChangeListeners) {
            listener.onUserMetaInfoChanged();
        }
    }

    public void notifyPeerProcessDataChange() {
        boolean isMainProcess = ProcessUtil.isMainProcess();
        TLog.d(TAG, "notifyPeerProcessDataChange: isMainProcess = " + isMainProcess);
        // The main process forwards the change through the responder, the remote process starts
        // the VoIP service with a notify action, and any other process sends nothing.
        if (isMainProcess) {
            MainProcessUIResponder.getInst().notifyMetaInfoChangeForUser();
        } else if (ProcessUtil.isRemoteProcess()) {
            MicroCallService.startVoipService(mContext, "com.daltedex.andes.voip.action.NOTIFY_USER_META_INFO_CHANGE", null);
        }
    }

    public void onNotifiedDataChange() {
        // The reload must come before the listener call so that listeners read the new data.
        mUserMetaInfoCache.onUserMetaInfoChange();
        notifyListenersMetaInfoChanged();
    }

    public void onSystemContactPermissionAbilityChanged() {
        reloadUserMetaInfo();
    }

    public void reloadUserMetaInfo() {
        mUserMetaInfoCache.reloadUserMetaInfo();
    }

    public ContactItem getContactItemByUserId(String userId) {
        // This is never null for a missing user: it becomes a ContactItem built from an empty
        // UserMetaInfo.
        UserMetaInfo userMetaInfo = getUserMetaInfoByUserId(userId);
        ContactItem item = convertToContactItem(userMetaInfo);
        return item;
    }

    public ContactItem getContactItemByNumber(String normalizedNumber) {
        UserMetaInfo userMetaInfo = getUserMetaInfoByNumber(normalizedNumber);
        ContactItem item = convertToContactItem(userMetaInfo);
        return item;
    }

    public UserMetaInfo getUserMetaInfoByUserId(String userId) {
        UserMetaInfo userMetaInfo = mUserMetaInfoCache.getUserMetaInfoById(userId);
        // A missing user yields a fresh empty record, so callers can read its fields without null
        // checks; use existsAndesUser to tell whether the user is really absent.
        if (userMetaInfo == null) {
            userMetaInfo = new UserMetaInfo();
        }
        return userMetaInfo;
    }

    public UserMetaInfo getUserMetaInfoByNumber(String normalizedNumber) {
        UserMetaInfo userMetaInfo = mUserMetaInfoCache.getUserMetaInfoByNumber(normalizedNumber);
        if (userMetaInfo == null) {
            userMetaInfo = new UserMetaInfo();
        }
        return userMetaInfo;
    }

    public String getUserIdFromNumber(String normalizedNumber) {
        UserMetaInfo userMetaInfo = getUserMetaInfoByNumber(normalizedNumber);
        // For an unknown number, this returns the userId of the empty placeholder record.
        return userMetaInfo.userId;
    }

    public String getNumberFromUserId(String userId) {
        UserMetaInfo userMetaInfo = getUserMetaInfoByUserId(userId);
        return userMetaInfo.contactPhoneNumber;
    }

    public boolean isDuplicateNameExisting(String phoneNumber) {
        return mUserMetaInfoCache.isDuplicateNameExisting(phoneNumber);
    }

    public boolean existsAndesUser(String userId) {
        UserMetaInfo userMetaInfo = mUserMetaInfoCache.getUserMetaInfoById(userId);
        return userMetaInfo != null;
    }

    public boolean isFriend(String userId) {
        UserMetaInfo userMetaInfo = mUserMetaInfoCache.getUserMetaInfoById(userId);
        // A user counts as a friend only with one of these five user types, host user included; an
        // unknown id gives false.
        boolean isFriend = userMetaInfo != null && (userMetaInfo.userType == UserType.USER_TYPE_CONTACT_MATE
                || userMetaInfo.userType == UserType.USER_TYPE_CONTACT_ECHO_MATE
                || userMetaInfo.userType == UserType.USER_TYPE_HOST_USER
                || userMetaInfo.userType == UserType.USER_TYPE_CONTACT_ANDES
                || userMetaInfo.userType == UserType.USER_TYPE_CONTACT_ANDES_ECHO);
        return isFriend;
    }

    public boolean isInBlackList(String userId) {
        UserMetaInfo userMetaInfo = mUserMetaInfoCache.getUserMetaInfoById(userId);
        // A bit test: the result is true only when the black-list bit is set in userIdentifier,
        // whatever other bits are also set.
        return userMetaInfo != null && (userMetaInfo.userIdentifier & UserIdentifier.IDENTIFIER_BLACK_LIST)
                == UserIdentifier.IDENTIFIER_BLACK_LIST;
    }

    public boolean hasFriend(String normalized) {
        UserMetaInfo userMetaInfo = getUserMetaInfoByNumber(normalized);
        // Unlike isFriend, an unknown number is tested through the empty placeholder, so the
        // result depends on that record's default userType.
        boolean isFriend = userMetaInfo.userType == UserType.USER_TYPE_CONTACT_MATE
                || userMetaInfo.userType == UserType.USER_TYPE_CONTACT_ECHO_MATE
                || userMetaInfo.userType == UserType.USER_TYPE_CONTACT_ANDES
                || userMetaInfo.userType == UserType.USER_TYPE_CONTACT_ANDES_ECHO
                || userMetaInfo.userType == UserType.USER_TYPE_HOST_USER;
        return isFriend;
    }

    public boolean addContact(String userId, String userNickName, String phoneNumber, String userAvatarPath) {
        boolean isAddContactToSystemSuccess;
        // An existing friend is not added again, and false is returned without writing anything.
        if (isFriend(userId)) {
            isAddContactToSystemSuccess = false;
        } else {
            // The database write happens before the system contact is added, so the record stays
            // even when the system add returns false.
            addUserMetaInfoToDatabase(userId, userNickName, phoneNumber, userAvatarPath, UserType.USER_TYPE_CONTACT_ANDES);
            isAddContactToSystemSuccess = SystemContactAssistant.addContact(userNickName, phoneNumber, userId);
        }
        return isAddContactToSystemSuccess;
    }

    public void addUserMetaInfoToDatabase(String userId, String userNickName, String phoneNumber, String userAvatarPath, int userType) {
        UserMetaInfo userMetaInfo = new UserMetaInfo();
        userMetaInfo.userId = userId;
        userMetaInfo.userType = userType;
        userMetaInfo.contactPhoneNumber = phoneNumber;
        userMetaInfo.userNickname = userNickName;
        userMetaInfo.userAvatarPath = userAvatarPath;
        // The record is saved before the reload below, so onNotifiedDataChange picks it up.
        userMetaInfo.save();
        // A record without a phone number is also added to the cache in place, before the reload
        // that follows rebuilds the cache from the database.
        if (TextUtils.isEmpty(phoneNumber)) {
            mUserMetaInfoCache.addUserMetaInfo(userMetaInfo);
        }
        onNotifiedDataChange();
        notifyPeerProcessDataChange();
    }


    public ArrayList<ContactItem> getUserMetaInfoListWithType(int userType) {
        ArrayList<UserMetaInfo> metaInfoArrayList = mUserMetaInfoCache.getUserMetaInfoList();
        ArrayList<ContactItem> contactItemList = new ArrayList<>();
        if (metaInfoArrayList != null) {
            for (UserMetaInfo userMetaInfo : metaInfoArrayList) {
                // The type must match exactly, and null entries are skipped.
                if (userMetaInfo != null && userMetaInfo.userType == userType) {
                    contactItemList.add(convertToContactItem(userMetaInfo));
                }
            }
        }
        return contactItemList;
    }

    public ArrayList<ContactItem> getUserMetaInfoListWithIdentify(int userIdentify) {
        ArrayList<UserMetaInfo> metaInfoArrayList = mUserMetaInfoCache.getUserMetaInfoList();
        ArrayList<ContactItem> contactItemList = new ArrayList<>();
        if (metaInfoArrayList != null) {
            for (UserMetaInfo userMetaInfo : metaInfoArrayList) {
                // A record matches if any bit of the mask is set, so a mask combining two flags
                // selects records that carry either one.
                if (userMetaInfo != null && (userMetaInfo.userIdentifier & userIdentify) != 0) {
                    contactItemList.add(convertToContactItem(userMetaInfo));
                }
            }
        }
        return contactItemList;
    }

    public int getUserMetaInfoForSystemCount() {
        ArrayList<UserMetaInfo> metaInfoArrayList = mUserMetaInfoCache.getUserMetaInfoList();
        int count = 0;
        if (metaInfoArrayList != null) {
            for (UserMetaInfo userMetaInfo : metaInfoArrayList) {
                // Only the two contact-mate types are counted here, fewer than the five that
                // isFriend accepts.
                if (userMetaInfo != null && (userMetaInfo.userType == UserType.USER_TYPE_CONTACT_MATE
                        || userMetaInfo.userType == UserType.USER_TYPE_CONTACT_ECHO_MATE)) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getCurrentUserCount() {
        return mUserMetaInfoCache.getCurrentUserCount();
    }

    private ContactItem convertToContactItem(UserMetaInfo userMetaInfo) {
        if (userMetaInfo == null) {
            return null;
        }
        // The name is passed as an empty string, while the contact id, number and user id are
        // copied from the record.
        ContactItem contactItem = new ContactItem(userMetaInfo.contactId
                , "", userMetaInfo.contactPhoneNumber, userMetaInfo.userId);
        contactItem.setPhotoId(userMetaInfo.contactPhotoId);
        contactItem.setAvatarPath(userMetaInfo.userAvatarPath);
        return contactItem;
    }

}
