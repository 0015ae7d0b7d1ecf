/* Stand-in for the pjsua2 fork class AuthCredInfo: one digest credential. */
package org.pjsip.pjsua2;

public class AuthCredInfo {
    final String mScheme;
    final String mRealm;
    final String mUsername;
    final int mDataType;
    final String mData;

    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        mScheme = scheme;
        mRealm = realm;
        mUsername = username;
        mDataType = dataType;
        mData = data;
    }
}
