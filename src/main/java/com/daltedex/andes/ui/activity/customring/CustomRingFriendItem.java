/*
 * Pairs a friend's ContactItem with the name and path of the ring chosen for them. The contact
 * getters return null when no contact is attached. The ring fields stay null until the
 * three-argument constructor or setCustomRing fills them.
 */
package com.daltedex.andes.ui.activity.customring;

import com.daltedex.andes.model.basic.ContactItem;

public class CustomRingFriendItem {
	private ContactItem mContactItem;
	private String mRingName;
	private String mRingPath;

    /**
     * Used for friends found over the network. Their ring name and path stay null, so the adapter
     * shows the default ring.
     */
    public CustomRingFriendItem(ContactItem item){
        this.mContactItem = item;
    }

    public CustomRingFriendItem(ContactItem item, String name, String path) {
        this(item);
        this.mRingName = name;
        this.mRingPath = path;
    }

    public String getUserName() {
        return mContactItem == null ? null : mContactItem.getName();
    }

    public ContactItem getContactItem() {
        return  mContactItem;
    }

    /**
     * The activity calls this after the picker returns, then saves the item to the database.
     */
    public void setCustomRing(String name, String path) {
        this.mRingName = name;
        this.mRingPath = path;
    }

    public String getRingName() {
        return mRingName;
    }

    public String getRingPath() {
        return mRingPath;
    }

    public String getUserId() {
        return mContactItem == null ? null : mContactItem.getUserId();
    }

    public String getNormalizedPhone() {
        return mContactItem == null ? null : mContactItem.getNormalizedNumber();
    }
}
