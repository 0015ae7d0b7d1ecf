/* Stand-in for the pjsua2 fork class OnCallStateParam: parameter of Call.onCallState; the contact is the remote contact of the dialog. */
package org.pjsip.pjsua2;

public class OnCallStateParam {
    private final String mContact;

    OnCallStateParam(String contact) {
        mContact = contact;
    }

    public String getContact() {
        return mContact;
    }
}
