/*
 * Carries login credentials (user name, password and auth token) set at construction, plus a phone
 * number that starts null and can be set later.
 */
package com.daltedex.andes.voip;

public class UserInfo {
    String mUserName;
    String mPassword;
    String mAuthToken;
    String mPhoneNumber;

    public UserInfo(String userName, String password, String authToken) {
        mUserName = userName;
        mPassword = password;
        mAuthToken = authToken;
        mPhoneNumber = null;
    }

    /**
     * Copy constructor building new String objects. Only the phone number is null-checked, so the
     * other three fields of other must be non-null, because new String(null) throws
     * NullPointerException.
     */
    public UserInfo(UserInfo other) {
        mUserName = new String(other.mUserName);
        mPassword = new String(other.mPassword);
        mAuthToken = new String(other.mAuthToken);
        if (other.mPhoneNumber != null) {
            mPhoneNumber = new String(other.mPhoneNumber);
        } else {
            mPhoneNumber = null;
        }
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }
}
