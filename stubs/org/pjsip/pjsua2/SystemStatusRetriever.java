/* Stand-in for the pjsua2 fork class SystemStatusRetriever: the library asks the app for phone-call and Wi-Fi status through it. */
package org.pjsip.pjsua2;

public class SystemStatusRetriever {
    public boolean getPhoneCallStatus() {
        return false;
    }

    public boolean isWifi() {
        return false;
    }
}
