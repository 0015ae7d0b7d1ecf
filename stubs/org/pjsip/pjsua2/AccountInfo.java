/* Stand-in for the pjsua2 fork class AccountInfo: account information. */
package org.pjsip.pjsua2;

public class AccountInfo {
    private final String mUri;

    AccountInfo(String uri) {
        mUri = uri;
    }

    public String getUri() {
        return mUri;
    }
}
