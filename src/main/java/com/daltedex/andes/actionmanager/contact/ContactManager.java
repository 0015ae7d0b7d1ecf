/*
 * Contact lookups, friend counting, duplicate-name and friend checks return fixed values here:
 * every lookup gives null, the count is 0, both checks are false, and addContact does nothing, so
 * callers must tolerate null results.
 */
package com.daltedex.andes.actionmanager.contact;

import com.daltedex.andes.model.basic.ContactItem;

public class ContactManager {
    public ContactItem getContactItemByUserId(String userId) {
        return null;
    }

    public ContactItem getContactItemByNumber(String normalizedNumber) {
        return null;
    }

    public String getUserIdFromNumber(String phoneNumber) {
        return null;
    }


    public String getNumberFromUserId(String userId) {
        return null;
    }

    public int getCurrentAndesFriendCount() {
        return 0;
    }

    public boolean isDuplicateNameExisting(String nickname) {
        return false;
    }

    public boolean isAndesFriend(String userId) {
        return false;
    }

    public void addContact(ContactItem contactItem) {
    }
}
