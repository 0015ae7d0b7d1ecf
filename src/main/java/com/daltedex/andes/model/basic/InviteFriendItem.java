/*
 * Read-only record of an invited friend: a creation time kept as a string, a name and a normalized
 * phone number. The constructor sets all three once, and they are exposed through getters with no
 * setters.
 */
package com.daltedex.andes.model.basic;

public class InviteFriendItem {
    private String mCreateTime;
    private String mName;
    private String mNormalizedPhone;

    public InviteFriendItem(String create, String name, String normalizedPhone) {
        mCreateTime = create;
        mName = name;
        mNormalizedPhone = normalizedPhone;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public String getName() {
        return mName;
    }

    public String getNormalizedPhone() {
        return mNormalizedPhone;
    }
}
