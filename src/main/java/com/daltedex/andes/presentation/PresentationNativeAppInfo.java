/*
 * Answers the presentation SDK's questions about the host app: setting reads go to PrefUtil with
 * fixed defaults of 0, empty string, 0L and false, and the first install time comes from
 * PrefEssentialUtil with default 0. The rest are constants: toasts and desktop shortcuts are
 * allowed, the point and extend checks are refused, both quiet-day counts are 0, the update check
 * interval is -1, and the editor info and both config paths are null.
 */
package com.daltedex.andes.presentation;

import android.view.inputmethod.EditorInfo;

import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.presentation.sdk.INativeAppInfo;

public class PresentationNativeAppInfo implements INativeAppInfo {

    @Override
    public EditorInfo getCurrentEditorInfo() {
        return null;
    }

    @Override
    public int getIntSetting(String key) {
        return PrefUtil.getKeyInt(key, 0);
    }

    @Override
    public String getStringSetting(String key) {
        return PrefUtil.getKeyString(key, "");
    }

    @Override
    public long getLongSetting(String key) {
        return PrefUtil.getKeyLong(key, 0L);
    }

    @Override
    public boolean getBoolSetting(String key) {
        return PrefUtil.getKeyBoolean(key, false);
    }

    @Override
    public String getTPConfigPath() {
        return null;
    }

    @Override
    public String getLocalConfigPath() {
        return null;
    }

    @Override
    public boolean canPointHolderShow(String id, String type, String pageId) {
        return false;
    }

    @Override
    public boolean canPointSelfShow(String id, String pageId) {
        return false;
    }

    @Override
    public boolean canExtend(String id, String pageId) {
        return false;
    }

    @Override
    public boolean canToastShow(String id, String pageId) {
        return true;
    }

    /**
     * Reads from the essential preferences, not from PrefUtil like the other setting getters.
     */
    @Override
    public long getFirstInstallTimestamp() {
        return PrefEssentialUtil.getKeyLong("apk_first_install_time", 0L);
    }

    @Override
    public int getInitialQuietDays() {
        return 0;
    }

    @Override
    public int getInitialMobileQuietDays() {
        return 0;
    }

    @Override
    public long getUpdateCheckInterval() {
        return -1;
    }

    @Override
    public boolean canCreateDesktopshortcut() {
        return true;
    }

}
