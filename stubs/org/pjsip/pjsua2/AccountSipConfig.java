/* Stand-in for the pjsua2 fork class AccountSipConfig: SIP settings of an account (credentials, outbound proxies). */
package org.pjsip.pjsua2;

public class AccountSipConfig {
    final AuthCredInfoVector mAuthCreds = new AuthCredInfoVector();
    StringVector mProxies = new StringVector();

    public AuthCredInfoVector getAuthCreds() {
        return mAuthCreds;
    }

    public void setProxies(StringVector proxies) {
        mProxies = proxies;
    }
}
