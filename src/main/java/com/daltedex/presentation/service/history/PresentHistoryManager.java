/*
 * Keeps per-presentation state and push bookkeeping in one private SharedPreferences file.
 * Per-feature values use keys of the form fid_name, so a fid's entries can be removed by prefix.
 * The user token, received fids, per-platform send results and tokens use fixed keys of their own.
 * Writes go through apply, so they take effect in memory at once and reach disk asynchronously.
 */
package com.daltedex.presentation.service.history;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** What happened to each presentation (feature id), the user token and the push registrations. */
public class PresentHistoryManager {
    public static final String ALREADY_PRESNET_TIMES = "already_present_times";
    public static final String FILE_PATH = "file_path";
    public static final String IMAGE_PATH = "image_path";
    public static final String IS_CLEAR = "is_clear";

    private static final String PREFS_NAME = "present_history";
    private static final String KEY_USER_TOKEN = "local_user_token";
    private static final String KEY_NEW_FIDS = "received_new_fids";

    private final SharedPreferences mPrefs;

    public PresentHistoryManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * For example, fid "f1" with IMAGE_PATH gives "f1_image_path". A null fid gives
     * "null_image_path".
     */
    private static String key(String fid, String name) {
        return fid + "_" + name;
    }

    public void clearFeatureSetting(String fid) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // Removes every stored key that starts with the fid followed by an underscore, whatever
        // setting name follows.
        for (String k : mPrefs.getAll().keySet()) {
            if (k.startsWith(fid + "_")) {
                editor.remove(k);
            }
        }
        editor.apply();
    }

    /** Shows the presentation again as if new: times and the user's "cleared" are forgotten. */
    public void resetFeatureSetting(String fid) {
        // Only the shown count and the cleared flag are removed. The image and file paths stay, so
        // an already downloaded image is reused.
        mPrefs.edit().remove(key(fid, ALREADY_PRESNET_TIMES)).remove(key(fid, IS_CLEAR)).apply();
    }

    public int getFeatureSettingInt(String fid, String name) {
        // Absent settings read as 0, null or false from the three getters. Reading a key that was
        // stored with another type throws ClassCastException from SharedPreferences.
        return mPrefs.getInt(key(fid, name), 0);
    }

    public String getFeatureSettingString(String fid, String name) {
        return mPrefs.getString(key(fid, name), null);
    }

    public boolean getFeatureSettingBoolean(String fid, String name) {
        return mPrefs.getBoolean(key(fid, name), false);
    }

    public void setFeatureSetting(String fid, String name, Object value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        // Booleans and Integers keep their type. Anything else, including Long and null, is stored
        // as String.valueOf text, so null becomes "null".
        if (value instanceof Boolean) {
            editor.putBoolean(key(fid, name), (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key(fid, name), (Integer) value);
        } else {
            editor.putString(key(fid, name), String.valueOf(value));
        }
        editor.apply();
    }

    public String getLocalUserToken() {
        return mPrefs.getString(KEY_USER_TOKEN, null);
    }

    public void setLocalUserToken(String token) {
        mPrefs.edit().putString(KEY_USER_TOKEN, token).apply();
    }

    /** Feature ids a silent push said were updated. */
    public Set<String> getReceivedNewFids() {
        // Returns a copy, since a set obtained from getStringSet must not be modified.
        return new HashSet<>(mPrefs.getStringSet(KEY_NEW_FIDS, new HashSet<String>()));
    }

    public void setReceivedNewFids(String fid) {
        // Reads a copy, adds the fid and writes the copy back. A fid that is already present
        // leaves the stored set unchanged.
        Set<String> fids = getReceivedNewFids();
        fids.add(fid);
        mPrefs.edit().putStringSet(KEY_NEW_FIDS, fids).apply();
    }

    public boolean getSendToServerResult(String platform) {
        return mPrefs.getBoolean("send_to_server_" + platform, false);
    }

    public void setSendToServerResult(String platform, Boolean result) {
        // A null result is stored as false.
        mPrefs.edit().putBoolean("send_to_server_" + platform, Boolean.TRUE.equals(result)).apply();
    }

    /** The push token the platform gave this device. */
    public String getThirdpartyToken(String platform) {
        return mPrefs.getString("thirdparty_token_" + platform, null);
    }
}
