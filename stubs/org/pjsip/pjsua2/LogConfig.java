/* Stand-in for the pjsua2 fork class LogConfig: logging configuration; the writer receives the library log lines. */
package org.pjsip.pjsua2;

public class LogConfig {
    int mLevel;
    int mConsoleLevel;
    long mDecor = 0x1ff;
    LogWriter mWriter;

    public void setLevel(int level) {
        mLevel = level;
    }

    public void setConsoleLevel(int level) {
        mConsoleLevel = level;
    }

    public void setWriter(LogWriter writer) {
        mWriter = writer;
    }

    public long getDecor() {
        return mDecor;
    }

    public void setDecor(long decor) {
        mDecor = decor;
    }
}
