/* Stand-in for the looop tunnel SDK's Account: the credentials the tunnel signs in with. */
package com.daltedex.looop;

public class Account {
    final String mId;
    final String mSecret;
    final String mPhoneNumber;
    final String mAuthToken;
    final String mGcmToken;
    final String mXiaomiToken;
    final String mHuaweiToken;
    final String mGetuiToken;
    final String mNickname;

    public Account(String id, String secret, String phoneNumber, String authToken, String apnsToken,
                   String gcmToken, String xiaomiToken, String huaweiToken, String getuiToken, String nickname) {
        mId = id;
        mSecret = secret;
        mPhoneNumber = phoneNumber;
        mAuthToken = authToken;
        mGcmToken = gcmToken;
        mXiaomiToken = xiaomiToken;
        mHuaweiToken = huaweiToken;
        mGetuiToken = getuiToken;
        mNickname = nickname;
    }

    /** The tunnel can sign in only with a user id and its secret. */
    boolean canSignIn() {
        return mId != null && !mId.startsWith("@") && !mId.isEmpty() && mSecret != null && !mSecret.isEmpty();
    }
}
