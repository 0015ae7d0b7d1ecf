/*
 * Holds four strings (version, channel, manufacturer and model) that are set only in the
 * constructor and read back through getters, so they cannot be changed after construction.
 */
package com.daltedex.andes.voip;

public class AppInfo {
    private String mVersion;
    private String mChannel;
    private String mManufacturer;
    private String mModel;

    public AppInfo(String version, String channel, String manufacturer, String model) {
        mVersion = version;
        mChannel = channel;
        mManufacturer = manufacturer;
        mModel = model;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public String getModel() {
        return mModel;
    }
}
