/* Stand-in for the pjsua2 fork class AccountConfig: account configuration, a plain holder of the nested configs. */
package org.pjsip.pjsua2;

/**
 * Holds the id URI and five nested configs; delete frees nothing here, unlike pjsua2's
 * native-backed delete.
 */
public class AccountConfig {
    String mIdUri = "";
    final AccountRegConfig mRegConfig = new AccountRegConfig();
    final AccountSipConfig mSipConfig = new AccountSipConfig();
    final AccountNatConfig mNatConfig = new AccountNatConfig();
    final AccountMediaConfig mMediaConfig = new AccountMediaConfig();
    final AccountCallConfig mCallConfig = new AccountCallConfig();

    public void setIdUri(String idUri) {
        mIdUri = idUri;
    }

    public AccountRegConfig getRegConfig() {
        return mRegConfig;
    }

    public AccountSipConfig getSipConfig() {
        return mSipConfig;
    }

    public AccountNatConfig getNatConfig() {
        return mNatConfig;
    }

    public AccountMediaConfig getMediaConfig() {
        return mMediaConfig;
    }

    public AccountCallConfig getCallConfig() {
        return mCallConfig;
    }

    public void delete() {
    }
}
