package com.daltedex.noah.presentation.pigeon;

/**
 * A message pushed through one platform: the service and message it belongs to, its content and the
 * silent trigger (a JSON list of feature ids to update).
 */
public abstract class PigeonData {
    protected final String platform;
    protected String serviceId;
    protected String messageId;
    protected int version;
    protected String data;
    protected String silentPushMessage;

    protected PigeonData(String platform) {
        this.platform = platform;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getData() {
        return data;
    }

    public int getVersion() {
        return version;
    }

    public String getSilentPushMessage() {
        return silentPushMessage;
    }
}
