/*
 * Content provider for the per-account call log table, reached through a single match code under
 * its own authority. It resolves the table name from `UserSensitiveTables.CALL_LOG` on every call
 * and matches URIs with a lazily built `DatabaseUriHelper`, which registers only the table name
 * for the account present when the helper was built. Each operation switches on the match code,
 * and unmatched URIs get null, -1 or 0 depending on the method. Besides the usual operations it
 * offers a transactional bulk insert.
 */
package com.daltedex.andes.model.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.daltedex.andes.model.migration.TPDatabaseHelper;
import com.daltedex.andes.model.migration.TPDatabaseTables;
import com.daltedex.andes.tools.debug.TLog;

public class CallLogInfoProvider extends ContentProvider {
    private static final String TAG = "CallLogInfoProvider";

    public static final String SCHEME = "content";
    public static final String AUTHORITY =
            "com.daltedex.andes.model.provider.CallLogInfoProvider";
    /**
     * Content URIs are this base plus the call log table name, as built by
     * `DatabaseUriHelper.getContentUriForCallLogRaw`.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse(
            SCHEME + "://" + AUTHORITY
    );

    /**
     * `DatabaseUriHelper` keys MIME types by match code alone across all authorities, so this
     * value must differ from `ChatMemberInfoProvider`'s 0 and 1.
     */
    public static final int QUERY_TYPE_CALL_LOG_RAW = 2;

    /**
     * Built on first use; a URI whose table name does not match the account at that time returns
     * `NO_MATCH` and falls to the default branches.
     */
    private DatabaseUriHelper mUriHelper;

    @Override
    public String getType(Uri uri) {
        return getHelper().getType(uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private DatabaseUriHelper getHelper() {
        if (mUriHelper == null) {
            mUriHelper = new DatabaseUriHelper();
        }
        return mUriHelper;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        TPDatabaseHelper helper = TPDatabaseHelper.getInstance();
        // Reads use the readable database, unlike `AbsContentProvider`, which opens the writable
        // one.
        SQLiteDatabase db = helper.getReadableDatabase();
        String tableName = TPDatabaseTables.UserSensitiveTables.CALL_LOG.getTableName();

        Cursor cursor = null;
        switch (getHelper().match(uri)) {
            case QUERY_TYPE_CALL_LOG_RAW: {
                cursor = db.query(
                        tableName,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            default: {
                break;
            }
        }
        // An unmatched URI leaves the cursor null, so no notification URI is set and null is
        // returned.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri ret = null;
        switch (getHelper().match(uri)) {
            case QUERY_TYPE_CALL_LOG_RAW: {
                String tableName = TPDatabaseTables.UserSensitiveTables.CALL_LOG.getTableName();
                TPDatabaseHelper helper = TPDatabaseHelper.getInstance();
                SQLiteDatabase db = helper.getWritableDatabase();
                long id = db.insert(tableName, null, contentValues);
                // A -1 id means the insert failed; the exception is thrown before any notification
                // is sent.
                if (id == -1) {
                    throw new SQLiteException("insert error, uri = : " + uri + ", contentValues = " + contentValues);
                }
                ret = Uri.withAppendedPath(uri, Long.toString(id));
                break;
            }
            default:
                break;
        }

        // Observers are notified only when a row was actually inserted.
        if (ret != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ret;

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays -1 for unmatched URIs, so callers can tell "not served" (-1) from "no rows
        // deleted" (0).
        int ret = -1;
        switch (getHelper().match(uri)) {
            case QUERY_TYPE_CALL_LOG_RAW: {
                String tableName = TPDatabaseTables.UserSensitiveTables.CALL_LOG.getTableName();
                TPDatabaseHelper helper = TPDatabaseHelper.getInstance();
                SQLiteDatabase db = helper.getWritableDatabase();
                ret = db.delete(
                        tableName,
                        selection,
                        selectionArgs);
                break;
            }
            default:
                break;
        }
        // A matched delete notifies even when it removed zero rows.
        if (ret >= 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }

    /**
     * Inserts all values in one transaction and returns how many rows were added, or 0 if any
     * insert threw. Example: three values where the second fails give one successful insert, the
     * exception, then a rollback on `endTransaction`, and a result of 0.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Starts at 0, so the `ret >= 0` check below always passes and observers are notified for
        // every call, including unmatched URIs and rolled-back batches.
        int ret = 0;
        switch (getHelper().match(uri)) {
            case QUERY_TYPE_CALL_LOG_RAW: {
                String tableName = TPDatabaseTables.UserSensitiveTables.CALL_LOG.getTableName();
                TPDatabaseHelper helper = TPDatabaseHelper.getInstance();
                SQLiteDatabase db = helper.getWritableDatabase();
                db.beginTransaction();
                try {
                    // a failed insert stops the loop and the transaction is rolled back
                    try {
                        for (ContentValues contentValues : values) {
                            // `insertOrThrow` is used instead of `insert` so that a failed row
                            // raises an exception and reaches the rollback path rather than
                            // returning -1.
                            long insertedRow = db.insertOrThrow(tableName, null, contentValues);
                            if (insertedRow > 0) {
                                ret++;
                            }
                        }
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        ret = 0;
                        TLog.printStackTrace(e);
                    }
                } finally {
                    // Ending without `setTransactionSuccessful` having run discards every insert
                    // made in this batch.
                    db.endTransaction();
                }
                break;
            }
            default: {
                break;
            }
        }
        if (ret >= 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String whereClause, String[] whereArgs) {
        // As in delete, -1 marks an unmatched URI and 0 or more is the number of updated rows.
        int ret = -1;
        switch (getHelper().match(uri)) {
            case QUERY_TYPE_CALL_LOG_RAW: {
                String tableName = TPDatabaseTables.UserSensitiveTables.CALL_LOG.getTableName();
                TPDatabaseHelper helper = TPDatabaseHelper.getInstance();
                SQLiteDatabase db = helper.getWritableDatabase();
                ret = db.update(
                        tableName,
                        contentValues,
                        whereClause,
                        whereArgs);
                break;
            }
            default:
                break;
        }
        if (ret >= 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }
}
