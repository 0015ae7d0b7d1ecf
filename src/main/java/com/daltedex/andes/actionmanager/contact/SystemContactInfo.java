/*
 * Holds one address-book entry as it passes from the provider queries through the merge in the
 * assistant. Its fields are public and are rewritten in place during merging.
 */
package com.daltedex.andes.actionmanager.contact;

import com.daltedex.andes.utils.TextUtils;

public class SystemContactInfo
{
    public long systemContactId;
    public String contactPhoneNumber; // 电话号码
    public String contactName; //用户名
    public long contactPhotoId; //photo id
    public String contactUserId; //userid

    /**
     * The parameter order puts the number before the user id, which differs from the order of the
     * assignments below.
     */
    public SystemContactInfo(long systemContactId, String contactPhoneNumber,
                             String contactUserId, String contactName, long contactPhotoId)
    {
        this.systemContactId = systemContactId;
        this.contactPhoneNumber = contactPhoneNumber;
        this.contactName = contactName;
        this.contactPhotoId = contactPhotoId;
        this.contactUserId = contactUserId;
    }

    /**
     * This form leaves contactUserId null.
     */
    public SystemContactInfo(long systemContactId, String contactPhoneNumber,
                             String contactName, long contactPhotoId)
    {
        this.systemContactId = systemContactId;
        this.contactPhoneNumber = contactPhoneNumber;
        this.contactName = contactName;
        this.contactPhotoId = contactPhotoId;
    }

    /**
     * Compares all five fields; a null argument gives false.
     */
    public boolean isEqualTo(SystemContactInfo systemContactInfo)
    {
        return null != systemContactInfo &&
                systemContactInfo.systemContactId == systemContactId && systemContactInfo.contactPhotoId == contactPhotoId
                && TextUtils.equals(systemContactInfo.contactName, contactName)
                && TextUtils.equals(systemContactInfo.contactPhoneNumber, contactPhoneNumber)
                && TextUtils.equals(systemContactInfo.contactUserId, contactUserId);
    }

    @Override
    public String toString()
    {
        return "SystemContactInfo{" +
                "contactName='" + contactName + '\'' +
                ", systemContactId=" + systemContactId +
                ", contactPhoneNumber='" + contactPhoneNumber + '\'' +
                ", contactPhotoId=" + contactPhotoId +
                ", contactUserId=" + contactUserId +
                '}';
    }
}
