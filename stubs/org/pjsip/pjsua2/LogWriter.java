/* Stand-in for the pjsua2 fork class LogWriter: receiver of library log lines (subclassed by the app). */
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {
    }
}
