/*
 * Base content provider that runs query, insert, delete and update on the database returned by the
 * `TPDatabaseHelper` singleton. Each call turns the URI into a match code through a
 * `DatabaseUriHelper`, then asks the subclass's `getTableName` for the table that code stands for.
 * When no table name comes back (unmatched URI or no account), query and insert return null and
 * delete and update return 0 without touching the database. Successful writes notify observers of
 * the URI.
 */
package com.daltedex.andes.model.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;

import com.daltedex.andes.model.migration.TPDatabaseHelper;

public abstract class AbsContentProvider extends ContentProvider {
    /**
     * Created on first use and then kept, so its URI patterns reflect the account phone number at
     * that moment, not later changes.
     */
    private DatabaseUriHelper mUriHelper;

    @Override
    public boolean onCreate() {
        // Nothing is opened here; the database is fetched from the singleton helper on every call.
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
        // Queries also use the writable database.
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = null;
        // An unknown URI yields `UriMatcher.NO_MATCH` (-1), which the subclass maps to no table
        // name.
        int queryType = getHelper().match(uri);
        String tableName = getTableName(queryType);

        if (!TextUtils.isEmpty(tableName)) {
            cursor = db.query(
                    tableName,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder);
            // Registers the cursor on the request URI so the `notifyChange` calls in the write
            // methods can reach its observers.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return getHelper().getType(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri ret = null;
        TPDatabaseHelper helper = TPDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();

        int type = getHelper().match(uri);
        String tableName = getTableName(type);
        if (!TextUtils.isEmpty(tableName)) {
            long id = db.insert(tableName, null, contentValues);
            // `SQLiteDatabase.insert` reports failure as -1 instead of throwing, so the failure is
            // turned into an exception here.
            if (id == -1) {
                throw new SQLiteException("insert error, uri = : " + uri + ", contentValues = " + contentValues);
            }
            getContext().getContentResolver().notifyChange(uri, null);
            // The new row id is appended to the request URI, e.g. id 7 gives
            // ".../table_user_info_12345/7".
            ret = Uri.withAppendedPath(uri, Long.toString(id));
        }
        return ret;
    }

    /**
     * Subclasses map a match code to a table name; null or empty means the URI is not served.
     */
    public abstract String getTableName(int queryType);

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        TPDatabaseHelper helper = TPDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();

        int type = getHelper().match(uri);
        String tableName = getTableName(type);
        if (!TextUtils.isEmpty(tableName)) {
            int count = db.delete(tableName, selection, selectionArgs);
            // Observers are notified even when zero rows were deleted.
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String whereClause, String[] whereArgs) {
        TPDatabaseHelper helper = TPDatabaseHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();

        int type = getHelper().match(uri);
        String tableName = getTableName(type);
        if (!TextUtils.isEmpty(tableName)) {
            int count = db.update(tableName, contentValues, whereClause, whereArgs);
            // As with delete, a notification is sent even if no row matched the where clause.
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }
        return 0;
    }
}
