/* Stand-in for the pjsua2 fork class EpConfig: endpoint configuration, a plain holder of the nested configs. */
package org.pjsip.pjsua2;

public class EpConfig {
    private final LogConfig mLogConfig = new LogConfig();
    private final UaConfig mUaConfig = new UaConfig();
    private final MediaConfig mMedConfig = new MediaConfig();

    public LogConfig getLogConfig() {
        return mLogConfig;
    }

    public UaConfig getUaConfig() {
        return mUaConfig;
    }

    public MediaConfig getMedConfig() {
        return mMedConfig;
    }

    public void delete() {
    }
}
