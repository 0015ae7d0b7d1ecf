/* Stand-in for the pjsua2 fork class LogEntry: one library log line. */
package org.pjsip.pjsua2;

public class LogEntry {
    private final String mMsg;

    LogEntry(String msg) {
        mMsg = msg;
    }

    public String getMsg() {
        return mMsg;
    }
}
