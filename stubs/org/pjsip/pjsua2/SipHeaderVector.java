/* Stand-in for the pjsua2 fork class SipHeaderVector: list of SIP headers. */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class SipHeaderVector {
    final ArrayList<SipHeader> mItems = new ArrayList<>();

    public void add(SipHeader header) {
        mItems.add(header);
    }

    String find(String name) {
        for (SipHeader h : mItems) {
            if (name.equalsIgnoreCase(h.mName)) {
                return h.mValue;
            }
        }
        return null;
    }
}
