/* Stand-in for the pjsua2 fork class UaConfig: user agent configuration. */
package org.pjsip.pjsua2;

/**
 * Settings only sit in package fields; pjsua2's UaConfig keeps them in native memory with getters.
 */
public class UaConfig {
    String mUserAgent;
    boolean mMainThreadOnly;
    int mThreadCnt;
    int mMaxCalls;
    SystemStatusRetriever mRetriever;

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public void setMainThreadOnly(boolean mainThreadOnly) {
        mMainThreadOnly = mainThreadOnly;
    }

    public void setThreadCnt(int threadCnt) {
        mThreadCnt = threadCnt;
    }

    public void setMaxCalls(int maxCalls) {
        mMaxCalls = maxCalls;
    }

    public void setSystemStatusRetriever(SystemStatusRetriever retriever) {
        mRetriever = retriever;
    }
}
