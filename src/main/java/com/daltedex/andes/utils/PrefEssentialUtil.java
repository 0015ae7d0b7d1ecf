/*
 * Reads and writes string key/value rows through the PreferenceEssentialProvider content provider,
 * so that every process sees the same values. getKeyLong and getAuthToken are built on
 * getKeyString. Query or write failures are logged and turn into the default value or a skipped
 * write.
 */
package com.daltedex.andes.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.model.provider.PreferenceEssentialProvider;
import com.daltedex.andes.model.provider.PreferenceEssentialProvider.PreferenceColumns;
import com.daltedex.andes.tools.debug.TLog;

/**
 * Account settings that every process reads (user id, secret, cookie, phone number, push tokens):
 * key/value rows kept by {@link PreferenceEssentialProvider}.
 */
public class PrefEssentialUtil {
    private static final String TAG = "PrefEssentialUtil";
    /**
     * Selects the row whose key column equals the argument.
     */
    private static final String SELECTION = PreferenceColumns.KEY + "=?";
    private static final String AUTH_TOKEN = "auth_token=";

    public static String getKeyString(String key, String defValue) {
        Cursor cursor = null;
        try {
            cursor = getResolver().query(PreferenceEssentialProvider.BASE_URI,
                    new String[]{PreferenceColumns.VALUE}, SELECTION, new String[]{key}, null);
            // Only the first row is read, and with no row the default is returned.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return defValue;
    }

    public static long getKeyLong(String key, long defValue) {
        // A missing key and a value that is not a number both give defValue, e.g. "abc" logs an
        // error and returns defValue.
        String value = getKeyString(key, null);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                TLog.e(TAG, "getKeyLong: %s is not a number", key);
            }
        }
        return defValue;
    }

    public static void setKey(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(PreferenceColumns.KEY, key);
        values.put(PreferenceColumns.VALUE, value);
        try {
            ContentResolver resolver = getResolver();
            // An existing row is updated in place.
            if (getKeyString(key, null) != null) {
                resolver.update(PreferenceEssentialProvider.BASE_URI, values, SELECTION, new String[]{key});
            } else {
                // Otherwise any row under the key is cleared before the insert.
                resolver.delete(PreferenceEssentialProvider.BASE_URI, SELECTION, new String[]{key});
                resolver.insert(PreferenceEssentialProvider.BASE_URI, values);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
    }

    /** The auth token in the account cookie ("auth_token=xxx;..."), or "". */
    public static String getAuthToken() {
        return getAuthToken(getKeyString("seattle_tp_cookie", ""));
    }

    public static String getAuthToken(String cookie) {
        if (cookie == null) {
            return "";
        }
        // Example: "a=1; auth_token=xyz; b=2" finds the name, moves past "auth_token=" and reads
        // up to the next ';', giving "xyz".
        int begin = cookie.indexOf(AUTH_TOKEN);
        if (begin < 0) {
            return "";
        }
        begin += AUTH_TOKEN.length();
        int end = cookie.indexOf(';', begin);
        // With no ';' after the token it runs to the end of the cookie.
        return cookie.substring(begin, end < 0 ? cookie.length() : end);
    }

    private static ContentResolver getResolver() {
        return TPApplication.getAppContext().getContentResolver();
    }
}
