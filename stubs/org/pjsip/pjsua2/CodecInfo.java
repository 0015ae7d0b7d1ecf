/* Stand-in for the pjsua2 fork class CodecInfo: one installed codec. */
package org.pjsip.pjsua2;

public class CodecInfo {
    private final String mCodecId;
    short mPriority = 128;

    CodecInfo(String codecId) {
        mCodecId = codecId;
    }

    public String getCodecId() {
        return mCodecId;
    }
}
