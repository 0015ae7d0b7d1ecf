// Stand-in for the GrowingIO analytics SDK's start-up settings (no registry serves it): holds them, sends nothing.
package com.growingio.android.sdk.collection;

public class Configuration {
    String mProjectId;
    String mUrlScheme;
    String mChannel;
    boolean mUseId;
    boolean mTrackAllFragments;

    public Configuration useID() {
        mUseId = true;
        return this;
    }

    public Configuration setProjectId(String projectId) {
        mProjectId = projectId;
        return this;
    }

    public Configuration setURLScheme(String urlScheme) {
        mUrlScheme = urlScheme;
        return this;
    }

    public Configuration trackAllFragments() {
        mTrackAllFragments = true;
        return this;
    }

    public Configuration setChannel(String channel) {
        mChannel = channel;
        return this;
    }
}
