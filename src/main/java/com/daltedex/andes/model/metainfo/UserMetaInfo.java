/*
 * Holds a user's profile and address-book data as a DBFlow model row and chooses the name shown
 * for that user. getDisplayName tries these in order: the owner label for the host user, the
 * contact name, the nickname, and then the phone number. The phone number is shown whole or masked
 * depending on userType, through isFriend.
 */
package com.daltedex.andes.model.metainfo;

import android.content.Context;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;
import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * userIdentifier is for {@link UserIdentifier}
 */
public class UserMetaInfo extends BaseModel {
    public String userId;

    /**
     * Compared against UserType constants in isFriend, which decides whether the phone number is
     * shown whole or masked.
     */
    public int userType;

    public String userAvatarPath;

    public String userGender;

    public String userNickname;

    // Properties for user as contact:
    public String contactPhoneNumber;

    public long contactId;

    public long contactPhotoId;

    public String contactName;

    public int userIdentifier;

    public int rateCount;

    public String constellation;

    @Override
    public String toString() {
        return "UserMetaInfo{" +
                "contactName='" + contactName + '\'' +
                ", userId='" + userId + '\'' +
                ", userType=" + userType +
                ", userAvatarPath='" + userAvatarPath + '\'' +
                ", userGender='" + userGender + '\'' +
                ", userNickname='" + userNickname + '\'' +
                ", contactId='" + contactId + '\'' +
                ", contactPhoneNumber='" + contactPhoneNumber + '\'' +
                ", contactPhotoId=" + contactPhotoId +
                ", constellation=" + constellation +
                '}';
    }

    public String getDisplayName() {
        // The host-user check runs first, so the owner's own entry shows the owner label even when
        // it also has a contact name or nickname.
        Context context = TPApplication.getAppContext();
        if (TextUtils.equals(ContactManager.getInst().getHostUserId(), this.userId))
            return context.getString(R.string.andes_phonenumber_owner);
        else if (!TextUtils.isEmpty(contactName))
            return contactName;
        else if (!TextUtils.isEmpty(userNickname)) {
            return userNickname;
        } else {
            String normalized = PhoneNumberUtil.getCleanedNormalized(this.contactPhoneNumber);
            // When no usable number is left after cleaning, the record and the current stack are
            // written to the log and the generic stranger label is returned.
            if (TextUtils.isEmpty(normalized)) {
                TLog.d(UserMetaInfo.class, "current user meta info is : " + this.toString());
                Thread.dumpStack();
                return context.getResources().getString(R.string.stranger_username);
            }

            // Friends see the full number, others a masked one
            if (this.isFriend(this.userType)) {
                return PhoneNumberUtil.getAndroidStylePhoneNumber(normalized);
            } else {
                return PhoneNumberUtil.getMaskedPhoneNumber(normalized);
            }
        }

    }

    /**
     * Five user types count as friends: contact mate, contact echo mate, host user and the two
     * Andes contact types. Any other userType gets the masked number.
     */
    private boolean isFriend(int userType) {
        return userType == UserType.USER_TYPE_CONTACT_MATE || userType == UserType.USER_TYPE_CONTACT_ECHO_MATE || userType == UserType.USER_TYPE_HOST_USER
                || userType == UserType.USER_TYPE_CONTACT_ANDES || userType == UserType.USER_TYPE_CONTACT_ANDES_ECHO;
    }

}
