/*
 * Translates between user ids and normalized phone numbers in both directions, caching the answers
 * in two static HashMaps. Each lookup checks its cache first; on a miss it queries the contact
 * provider and falls back to the user content URI only when that gives nothing. Only non-empty
 * answers are cached, so a number or id that is not found is queried again on every call. makePair
 * lets callers fill both caches directly. Each query helper logs and swallows exceptions, closes
 * its cursor, and returns null when no row matches.
 */
package com.daltedex.andes.model.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.model.provider.ContactProvider;
import com.daltedex.andes.model.provider.DatabaseUriHelper;
import com.daltedex.andes.tools.debug.TLog;

import java.util.HashMap;

public class UserIdPhoneNumberMapper {
    /**
     * The two maps are filled independently: getUserId writes only sNumberToIdMap and
     * getPhoneNumber only sIdToNumberMap; only makePair writes both.
     */
    private static HashMap<String, String> sIdToNumberMap = new HashMap<>();
    private static HashMap<String, String> sNumberToIdMap = new HashMap<>();

    @SuppressWarnings("unused")
    private static final String TAG = "UserIdPhoneNumberMapper";
    private static DatabaseUriHelper sUriHelper = new DatabaseUriHelper();

    /**
     * Example: the first call with number "n1" misses the cache and queries; if the result is "u1"
     * it is stored, and the next call with "n1" returns "u1" without touching a database. A null
     * or empty result is not stored.
     */
    public static String getUserId(String normalizedPhoneNumber) {
        String userId;
        if (sNumberToIdMap.containsKey(normalizedPhoneNumber)) {
            userId = sNumberToIdMap.get(normalizedPhoneNumber);
        } else {
            userId = queryUserIdFromDatabase(normalizedPhoneNumber);
            if (!TextUtils.isEmpty(userId)) {
                sNumberToIdMap.put(normalizedPhoneNumber, userId);
            }
        }
        return userId;
    }

    public static String getPhoneNumber(String userId) {
        String phoneNumber;
        if (sIdToNumberMap.containsKey(userId)) {
            phoneNumber = sIdToNumberMap.get(userId);
        } else {
            phoneNumber = queryPhoneNumberFromDatabase(userId);
            if (!TextUtils.isEmpty(phoneNumber)) {
                sIdToNumberMap.put(userId, phoneNumber);
            }
        }

        return phoneNumber;
    }

    /**
     * Existing entries are overwritten but never removed: after makePair("u1","n1") and then
     * makePair("u1","n2"), sNumberToIdMap still maps "n1" to "u1".
     */
    public static void makePair(String userId, String phoneNumber) {
        sIdToNumberMap.put(userId, phoneNumber);
        sNumberToIdMap.put(phoneNumber, userId);
    }

    /**
     * The contact table is consulted first; the user table is queried only when the contact lookup
     * returns null or an empty string.
     */
    private static String queryUserIdFromDatabase(String phoneNumber) {
        String userId = queryUserIdFromContactTable(phoneNumber);
        if (TextUtils.isEmpty(userId)) {
            userId = queryUserIdFromUserTable(phoneNumber);
        }

        return userId;
    }

    /**
     * Only the first matching row is used when several contacts share the number; any exception is
     * logged and yields null.
     */
    private static String queryUserIdFromContactTable(String phoneNumber) {
        Cursor cursor = null;
        String userId = null;
        try {
            String[] projection = new String[] {
                    "contact_user_id"
            };
            // Produces "contact_normalized=?", with the phone number passed as the bound argument
            // rather than placed in the SQL text.
            String selection = String.format("%s=?", "contact_normalized");
            cursor = ContactProvider.getInst().query(projection, selection,
                    new String[] {
                        phoneNumber
                    }, null);
            if (cursor != null && cursor.moveToFirst()) {
                userId = cursor.getString(0);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            // The cursor is closed on every path, including when the query or read throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return userId;
    }

    private static String queryUserIdFromUserTable(String phoneNumber) {
        Cursor cursor = null;
        String userId = null;
        final Context context = TPApplication.getAppContext();
        // This lookup goes through the ContentResolver at the user URI supplied by
        // DatabaseUriHelper, not through ContactProvider.
        final Uri queryUri = sUriHelper.getContentUriForUser();
        try {
            String[] projection = new String[] {
                "user_id"
            };
            String selection = String.format("%s=? ", "phone_number");
            // The number is bound to the ? in "phone_number=? "; only the first row's user_id is
            // read.
            cursor = context.getContentResolver().query(queryUri, projection, selection, new String[]{phoneNumber}, null);
            if (cursor != null && cursor.moveToFirst()) {
                userId = cursor.getString(0);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return userId;
    }

    /**
     * Same order as the reverse lookup: contact table first, user table only when the contact
     * result is empty.
     */
    private static String queryPhoneNumberFromDatabase(String userId) {
        String phoneNumber = queryPhoneNumberFromContactTable(userId);
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = queryPhoneNumberFromUserTable(userId);
        }

        return phoneNumber;
    }

    private static String queryPhoneNumberFromContactTable(String userId) {
        Cursor cursor = null;
        String phoneNumber = null;
        try {
            String[] projection = new String[] {
                    "contact_normalized"
            };
            // Produces "contact_user_id=? " with the user id bound; the first matching row's
            // contact_normalized value is returned.
            String selection = String.format("%s=? ", "contact_user_id");
            cursor = ContactProvider.getInst().query(projection, selection,
                    new String[]{userId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                phoneNumber = cursor.getString(0);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return phoneNumber;
    }

    private static String queryPhoneNumberFromUserTable(String userId) {
        Cursor cursor = null;
        String phoneNumber = null;
        Context context = TPApplication.getAppContext();
        final Uri queryUri = sUriHelper.getContentUriForUser();
        try {
            String[] projection = new String[] {
                    "phone_number"
            };
            String selection = String.format("%s=? ", "user_id");
            // Looks up phone_number by user_id at the same user URI; exceptions are logged and
            // leave the result null.
            cursor = context.getContentResolver().query(queryUri, projection, selection, new String[]{userId}, null);
            if (cursor != null && cursor.moveToFirst()) {
                phoneNumber = cursor.getString(0);
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return phoneNumber;
    }
}
