/* Stand-in for the pjsua2 fork class StringVector: list of strings. */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class StringVector {
    final ArrayList<String> mItems = new ArrayList<>();

    public void add(String s) {
        mItems.add(s);
    }
}
