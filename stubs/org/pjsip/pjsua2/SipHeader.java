/* Stand-in for the pjsua2 fork class SipHeader: one SIP header. */
package org.pjsip.pjsua2;

public class SipHeader {
    String mName;
    String mValue;

    public void setHName(String name) {
        mName = name;
    }

    public void setHValue(String value) {
        mValue = value;
    }
}
