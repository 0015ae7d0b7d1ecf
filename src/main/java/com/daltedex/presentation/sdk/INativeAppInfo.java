/*
 * Queries the host app answers for the presentation system: editor state, typed settings, config
 * paths, show permissions per presentation and page, and install and quiet-period timing.
 * PresentationManager forwards four of them through INativeAppInfoRemote: the shortcut,
 * update-interval, install-time and quiet-days calls.
 */
package com.daltedex.presentation.sdk;

import android.view.inputmethod.EditorInfo;

/** What the presentations may know of the host app. */
public interface INativeAppInfo {
    EditorInfo getCurrentEditorInfo();

    int getIntSetting(String key);

    String getStringSetting(String key);

    long getLongSetting(String key);

    boolean getBoolSetting(String key);

    String getTPConfigPath();

    String getLocalConfigPath();

    boolean canPointHolderShow(String id, String type, String pageId);

    boolean canPointSelfShow(String id, String pageId);

    boolean canExtend(String id, String pageId);

    boolean canToastShow(String id, String pageId);

    long getFirstInstallTimestamp();

    int getInitialQuietDays();

    int getInitialMobileQuietDays();

    long getUpdateCheckInterval();

    boolean canCreateDesktopshortcut();
}
