/* Stand-in for the pjsua2 fork class CodecInfoVector: list of installed codecs. */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CodecInfoVector {
    private final ArrayList<CodecInfo> mItems = new ArrayList<>();

    void add(CodecInfo info) {
        mItems.add(info);
    }

    public long size() {
        return mItems.size();
    }

    public CodecInfo get(int i) {
        return mItems.get(i);
    }
}
