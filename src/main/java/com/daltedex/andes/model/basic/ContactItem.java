/*
 * Represents one contact entry whose identity for equality is its normalized phone number, or its
 * user id when no normalized number is set. Constructors that take a raw number clean it through
 * PhoneNumberUtil and normalize it through PhoneNumber. getName fills an empty name lazily from
 * UserMetaInfoManager, using the user id. equals and hashCode both branch on whether the
 * normalized number is null, so the two stay consistent in hash-based collections.
 */
package com.daltedex.andes.model.basic;

import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.model.PhoneNumber;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.TextUtils;

public class ContactItem {

    private final long mId;
    private String mName;
    private String mNumber;
    private String mNormalizedNumber;
    private String mUserId;
    private char mSortKey;
    private long mPhotoId;
    private String mAvatarPath;

    private long mLastAppearTime = 0L;

    public ContactItem(long id, String name) {
        this(id, name, null);
    }

    /**
     * Derives the normalized number from the cleaned raw number and stamps the last-appear time
     * with the current clock. It leaves the photo id at 0, so hasPhoto reports false.
     */
    public ContactItem(long id, String name, String number) {
        this(id, name, number, (new PhoneNumber(PhoneNumberUtil.getCleanedNumberString(number))).getNormalized(), "", 0L, "", System.currentTimeMillis());
    }
    /**
     * Same as the three-argument form, but records the given user id instead of an empty one.
     */
    public ContactItem(long id, String name, String number, String userid) {
        this(id, name, number, (new PhoneNumber(PhoneNumberUtil.getCleanedNumberString(number))).getNormalized(), userid, 0L, "", System.currentTimeMillis());
    }

    public ContactItem(long id, String name, String number, String normalizedNumber, String userId, long photoId, String avatarPath, long lastAppearTime) {
        mId = id;
        // A null or empty name is stored as empty, which lets addPhone or getName fill it in
        // later.
        this.mName = TextUtils.isEmpty(name) ? "" : name;
        mNumber = number;
        mNormalizedNumber = normalizedNumber;
        mUserId = userId;
        mAvatarPath = avatarPath;
        mPhotoId = photoId;
        mLastAppearTime = lastAppearTime;
    }

    public long getId() {
        return mId;
    }

    /**
     * Replaces the number and recomputes its normalized form, and the raw number becomes the name
     * when no name is set yet. The normalized number drives equals and hashCode, so calling this
     * while the item is a key in a hash set or map changes its hash.
     */
    public void addPhone(String number) {
        mNumber = number;
        mNormalizedNumber = (new PhoneNumber(PhoneNumberUtil.getCleanedNumberString(number))).getNormalized();
        if (TextUtils.isEmpty(mName)){
            mName = number;
        }
    }

    public boolean hasPhoto() {
        return mPhotoId > 0L;
    }

    /**
     * When the name is empty, uses the display name from the user meta info for mUserId and caches
     * it in mName. Later calls skip the lookup once that name is non-empty.
     */
    public String getName() {
        if (TextUtils.isEmpty(mName)) {
            mName = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(mUserId).getDisplayName();
        }
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getPhotoId() {
        return mPhotoId;
    }

    public String getAvatarPath() {
        // Strips the netfile- prefix, so netfile-a/b.jpg becomes a/b.jpg. Any other value,
        // including null, is returned as stored.
        if (!TextUtils.isEmpty(mAvatarPath) && mAvatarPath.startsWith("netfile-")) {
            return mAvatarPath.substring("netfile-".length());
        }
        return mAvatarPath;
    }

    public void setPhotoId(long photoId) {
        this.mPhotoId = photoId;
    }

    public void setAvatarPath(String avatarPath) {
        this.mAvatarPath = avatarPath;
    }

    public long getLastAppearTime() { return mLastAppearTime; }

    /**
     * Only the first nonzero time is kept, and later calls are ignored. Every constructor except
     * the eight-argument one sets this field to the creation time, so for those instances this
     * call changes nothing.
     */
    public void setLastAppearTime(long callLogTime) {
        if (mLastAppearTime == 0L) {
            mLastAppearTime = callLogTime;
        }
    }

    public String getNormalizedNumber() {
        return mNormalizedNumber;
    }

    public String getNumber() {
        return mNumber;
    }
    public String getUserId(){ return mUserId; }
    public void setUserId(String userId) { this.mUserId = userId; }

    public char getSortKey() {
        return mSortKey;
    }

    public void setSortKey(char sortKey) {
        mSortKey = sortKey;
    }

    public String toString() {
        return " name: " + mName + " number: " + mNumber + " photoId:" + mPhotoId + " avatarPath = " + mAvatarPath;
    }

    @Override
    public boolean equals(Object o) {
        if(o == null){
            return super.equals(o);
        }
        if (this.mNormalizedNumber == null) { // a friend known by user id only (added from an invite)
            return TextUtils.equals(mUserId, ((ContactItem) o).getUserId());
        }
        // Otherwise two items are equal when their normalized numbers match, whatever their names
        // or user ids.
        return this.mNormalizedNumber.equals(((ContactItem)o).getNormalizedNumber());
    }

    @Override
    public int hashCode() {
        // Mirrors equals by hashing the user id when there is no normalized number, and returns 0
        // for a null id.
        if (mNormalizedNumber == null) {
            return mUserId == null ? 0 : mUserId.hashCode();
        }
        return mNormalizedNumber.hashCode();
    }
}
