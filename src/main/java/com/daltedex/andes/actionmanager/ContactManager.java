/*
 * Singleton layer over UserMetaInfoManager for contact lookups, the host user's identity and two
 * lists of user ids kept in preferences as comma-separated strings. The host id and phone number
 * are cached in fields. updateHostUserInfo fills them, the getters read them lazily from essential
 * preferences when they are empty, and reset clears them. Lookups by user id or by number return
 * the host's own item, a stored contact, or a stranger placeholder, so their result is never null.
 * The new-friend lists for the contact view and for push are each appended without duplicates and
 * split back into arrays on read.
 */
package com.daltedex.andes.actionmanager;

import android.graphics.Bitmap;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.metainfo.UserIdentifier;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.photo.PhotoManager;
import com.daltedex.andes.utils.OSUtil;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;
import java.util.List;

public class ContactManager {
    private static final String TAG = "ContactManager";
    private static final int MAX_CHECK_SIZE = 500;
    /**
     * volatile is combined with the synchronized getInst to guard the lazy creation.
     */
    private static volatile ContactManager sInst;

    private String mHostUserId;
    private String mHostUserPhoneNumber;

    public static synchronized ContactManager getInst() {
        if (sInst == null) {
            sInst = new ContactManager();
        }
        return sInst;
    }

    private ContactManager() {
        TLog.d(TAG, "initialize ContactManager");
    }

    public void reset() {
        // Empty strings make both getters reload from preferences on their next call.
        mHostUserId = "";
        mHostUserPhoneNumber = "";
    }

    public void updateHostUserInfo(String hostUserId, String hostUserPhoneNumber) {
        mHostUserId = hostUserId;
        mHostUserPhoneNumber = hostUserPhoneNumber;
    }

    public String getHostUserId() {
        if (TextUtils.isEmpty(mHostUserId)) {
            // If the preference is absent, the field stays empty and each call reads the
            // preference again until a value exists.
            mHostUserId = PrefEssentialUtil.getKeyString("account_user_id", "");
        }
        return mHostUserId;
    }

    public String getHostUserPhoneNumber() {
        if (TextUtils.isEmpty(mHostUserPhoneNumber)) {
            mHostUserPhoneNumber = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
        }
        return mHostUserPhoneNumber;
    }

    public void update(boolean force) {
        // UserMetaInfo 必须要在没有完成权限指引之前第一时间获取
        if (force || !OSUtil.hasCompletedPermissionGuide()){
            UserMetaInfoManager.getInst().reloadUserMetaInfo();
        }
    }

    public boolean hasFriend(String phoneNumber) {
        return UserMetaInfoManager.getInst().hasFriend(PhoneNumberUtil.getNormalizedPhoneNumber(phoneNumber));
    }

    /**
     * 1. if contactItem is in DB, return it from db
     * 2. if contactItem is not in DB, return a DUMMY contactItem
     */
    public ContactItem getFriendByUserId(String userId) {
        String strangerUserName = TPApplication.getAppContext().getResources().getString(R.string.stranger_username);
        ContactItem contactItem;
        // The host is checked first, so the host's own id maps to the owner item rather than to a
        // stored contact.
        if (TextUtils.equals(userId, getHostUserId())) {
            return getHostContactItem();
        }
        contactItem = UserMetaInfoManager.getInst().getContactItemByUserId(userId);
        // A stored item with an empty user id is treated as not found.
        if (contactItem != null && !TextUtils.isEmpty(contactItem.getUserId())) {
            return contactItem;
        }

        //return a Dummy User
        contactItem = new ContactItem(0L, strangerUserName, "+864444", userId);
        return contactItem;
    }

    public ContactItem getFriendByNormalized(String normalized) {
        ContactItem contactItem;
        String strangerUserName = TPApplication.getAppContext().getResources().getString(R.string.stranger_username);
        // The normalized number must equal the cached host number exactly. A null argument simply
        // fails this equals check.
        if (getHostUserPhoneNumber().equals(normalized)) {
            return getHostContactItem();
        }

        contactItem = UserMetaInfoManager.getInst().getContactItemByNumber(normalized);
        if (contactItem != null && !TextUtils.isEmpty(contactItem.getUserId())) {
            return contactItem;
        }
        //return a Dummy User
        contactItem = new ContactItem(0L, strangerUserName, normalized, "");
        return contactItem;
    }

    public ContactItem getHostContactItem() {
        String nickName = TPApplication.getAppContext().getString(R.string.andes_phonenumber_owner);
        // The host item carries the cleaned and the raw number, the avatar from
        // PersonalInfoManager and the current time.
        return new ContactItem(0L, nickName,
                PhoneNumberUtil.getCleanedNormalized(getHostUserPhoneNumber()),
                getHostUserPhoneNumber(), getHostUserId(), 0L, PersonalInfoManager.getInst().getAvatarInfo(), System.currentTimeMillis());
    }

    public Bitmap getFriendIconByUserId(String userId) {
        return PhotoManager.getInstance().getContactPhoto(userId, false);
    }

    public Bitmap getFriendIconByAvatarPath(String avatarPath) {
        return PhotoManager.getInstance().getAvatar(avatarPath);
    }

    public String getUserIdByNormalizedNumber(String normalized) {
        return UserMetaInfoManager.getInst().getUserIdFromNumber(normalized);
    }

    public int getAndesFriendCount() {
        List<ContactItem> andesFriendList = getAndesFriendList();
        return andesFriendList == null ? 0 : andesFriendList.size();
    }

    public ArrayList<ContactItem> getAndesFriendList() {
        // Collects four contact user types into one list, then drops any entry found in the
        // block-list identifier list. removeAll matches entries through ContactItem's equals.
        ArrayList<ContactItem> contactMate = UserMetaInfoManager.getInst().getUserMetaInfoListWithType(UserType.USER_TYPE_CONTACT_MATE);
        contactMate.addAll(UserMetaInfoManager.getInst().getUserMetaInfoListWithType(UserType.USER_TYPE_CONTACT_ECHO_MATE));
        contactMate.addAll(UserMetaInfoManager.getInst().getUserMetaInfoListWithType(UserType.USER_TYPE_CONTACT_ANDES));
        contactMate.addAll(UserMetaInfoManager.getInst().getUserMetaInfoListWithType(UserType.USER_TYPE_CONTACT_ANDES_ECHO));
        contactMate.removeAll(UserMetaInfoManager.getInst().getUserMetaInfoListWithIdentify(UserIdentifier.IDENTIFIER_BLACK_LIST));
        return contactMate;
    }

    public int getDefaultContactBg(String userId) {
        if (userId != null) {
            // Picks one of four colors from the hash remainder. For example, a hash of -7 gives
            // key 7, and 7 % 4 = 3 selects blue. Integer.MIN_VALUE stays negative under Math.abs
            // but is divisible by 4, so it lands on case 0. Only a null id returns 0.
            int key = Math.abs(userId.hashCode());
            switch (key % 4) {
                case 0:
                    return SkinManager.getInst().getColor(R.color.default_contact_icon_orange);
                case 1:
                    return SkinManager.getInst().getColor(R.color.default_contact_icon_purple);
                case 2:
                    return SkinManager.getInst().getColor(R.color.default_contact_icon_deongaree);
                case 3:
                    return SkinManager.getInst().getColor(R.color.default_contact_icon_blue);
                default:
                    break;
            }
        }
        return 0;
    }

    public boolean addFriend(String userId, String name, String normalizedPhoneNumber, String avatarUrl) {
        // Reads the account id straight from preferences rather than from the cached field. Adding
        // the host returns false without touching storage.
        if (PrefEssentialUtil.getKeyString("account_user_id", "").equals(userId)) {
            // skip host user
            return false;
        }
        return UserMetaInfoManager.getInst().addContact(userId, name, normalizedPhoneNumber, avatarUrl);
    }

    public boolean hasDuplicatedName(String name) {
        return UserMetaInfoManager.getInst().isDuplicateNameExisting(name);
    }

    public boolean addNewFriendInContactView(String userid) {
        String userids = PrefUtil.getKeyString("contact_new_friend", "");
        boolean added = false;

        // Wrapping the list and the id in commas makes contains match whole ids only. For example,
        // the list "12,345" becomes ",12,345,", where ",34," is not found. The host and existing
        // friends are also skipped.
        if (!("," + userids + ",").contains("," + userid + ",") && !userid.equals(PrefEssentialUtil.getKeyString("account_user_id", ""))
                && !UserMetaInfoManager.getInst().isFriend(userid)) {
            StringBuilder sb = new StringBuilder(userids);
            // The first id goes in without a leading comma, so a later split yields no empty
            // entry.
            if (TextUtils.isEmpty(sb)) {
                sb.append(userid);
            } else {
                sb.append(",").append(userid);
            }
            PrefUtil.setKey("contact_new_friend", sb.toString());
            added = true;
        }
        return added;
    }

    public int getNewFriendInContactViewCount() {
        int count = 0;
        String userids = PrefUtil.getKeyString("contact_new_friend", "");
        // Checked first because in Java "".split(",") returns one empty element, which would give
        // a count of 1.
        if (TextUtils.isEmpty(userids)) {
            count = 0;
        } else {
            String[] userIdArray = userids.split(",");
            count = userIdArray.length;
        }
        return count;
    }

    public String[] getNewFriendInContactView() {
        String userids = PrefUtil.getKeyString("contact_new_friend", "");
        // Returns null rather than an empty array when nothing is stored.
        return TextUtils.isEmpty(userids) ? null : userids.split(",");
    }

    public void clearNewFriendInContactView() {
        PrefUtil.deleteKey("contact_new_friend");
    }

    public boolean addNewFriendForPush(String userid) {
        String userids = PrefUtil.getKeyString("newer_push_friend", "");

        boolean added = false;
        // Uses the same whole-id check as the contact-view list but without the isFriend filter,
        // so existing friends can still be queued for push.
        if (!("," + userids + ",").contains("," + userid + ",") && !userid.equals(PrefEssentialUtil.getKeyString("account_user_id", ""))) {
            StringBuilder sb = new StringBuilder(userids);
            if (TextUtils.isEmpty(sb)) {
                sb.append(userid);
            } else {
                sb.append(",").append(userid);
            }
            PrefUtil.setKey("newer_push_friend", sb.toString());
            added = true;
        }
        return added;
    }

    public String[] getNewFriendForPush() {
        String userids = PrefUtil.getKeyString("newer_push_friend", "");
        // Like the contact-view getter, returns null when the stored list is empty.
        return TextUtils.isEmpty(userids) ? null : userids.split(",");
    }

    public void clearNewerFriendForPush() {
        PrefUtil.deleteKey("newer_push_friend");
    }
}
