/* Stand-in for the pjsua2 fork class AuthCredInfoVector: list of credentials. */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector {
    final ArrayList<AuthCredInfo> mItems = new ArrayList<>();

    public void add(AuthCredInfo info) {
        mItems.add(info);
    }

    public void clear() {
        mItems.clear();
    }
}
