// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// receives each stream log line.
package com.ralviria.recordlib.service.stats;

public interface OnLogEventListener {
    void onLogEvent(StringBuffer log);
}
