/*
 * Operations the presentation system can ask the host app to perform: launching apps, sending
 * broadcasts, opening URLs, downloads and installs, settings changes, search, dialogs and usage
 * records. PresentationManager wraps only close and openUrl into the remote driver it gives the
 * system.
 */
package com.daltedex.presentation.sdk;

/** What the presentations can make the host app do. */
public interface IActionDriver {
    boolean launchApp(String packageName, String activity, String schema, String extra);

    boolean sendBroadcast(String packageName, String action, String schema, String extra);

    boolean openUrl(String url, String tag, boolean tokenParam);

    void autoInstall(String file);

    void download(int downloadType, String url, String name, String md5, boolean showProgress);

    void close(String id);

    boolean changeBoolSetting(String key, boolean value, boolean onlyDefault);

    boolean changeIntSetting(String key, int value, boolean onlyDefault);

    boolean changeStringSetting(String key, String value, boolean onlyDefault);

    boolean changeLongSetting(String key, long value, boolean onlyDefault);

    void search(String query);

    void showActionConfirmDialog(String dialogType, String message);

    void contentUpdated();

    String getDownloadConfirmMessage();

    String getNonWifiMessage();

    void saveTypeUsage(String type, String event, String attr);
}
