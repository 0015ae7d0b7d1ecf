/* Stand-in for the pjsua2 fork class AccountRegConfig: registration settings of an account. */
package org.pjsip.pjsua2;

/**
 * Only stores the registration settings; no timer refreshes registration here.
 */
public class AccountRegConfig {
    String mRegistrarUri = "";
    int mTimeoutSec;
    int mDelayBeforeRefreshSec;
    SipHeaderVector mHeaders = new SipHeaderVector();

    public void setRegistrarUri(String uri) {
        mRegistrarUri = uri;
    }

    public void setTimeoutSec(int sec) {
        mTimeoutSec = sec;
    }

    public void setDelayBeforeRefreshSec(int sec) {
        mDelayBeforeRefreshSec = sec;
    }

    public void setHeaders(SipHeaderVector headers) {
        mHeaders = headers;
    }

    public SipHeaderVector getHeaders() {
        return mHeaders;
    }
}
