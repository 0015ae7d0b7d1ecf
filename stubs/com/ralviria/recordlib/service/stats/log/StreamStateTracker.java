// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// counts the stream's state changes and restarts for the logs.
package com.ralviria.recordlib.service.stats.log;

public class StreamStateTracker {
    private static final StreamStateTracker sInstance = new StreamStateTracker();
    int mStateChanges;
    int mRestarts;
    long mLastChangeTime;

    public static StreamStateTracker getInstance() {
        return sInstance;
    }

    public synchronized void markStateChanged() {
        mStateChanges++;
        mLastChangeTime = System.currentTimeMillis();
    }

    public synchronized void markRestart() {
        mRestarts++;
    }
}
