/*
 * Singleton giving direct access to a single fixed contact table in the `TPDatabaseHelper`
 * database, without `ContentProvider` URIs or change notifications. Single-row methods return what
 * `SQLiteDatabase` returns, except `insert`, which throws on failure. The `*Ops` batch methods
 * wrap a list of inserts, deletes or updates in one transaction.
 */
package com.daltedex.andes.model.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Pair;

import com.daltedex.andes.model.migration.TPDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class ContactProvider {
    /**
     * `volatile` is needed for the double-checked locking in `getInst` so another thread cannot
     * see a partly built instance.
     */
    private static volatile ContactProvider sInst;
    /**
     * The table name is fixed and does not contain the account phone number, so one table is
     * shared by all accounts.
     */
    public static final String CONTACT_TABLE = "contact_table";

    public static ContactProvider getInst() {
        if (sInst == null) {
            synchronized (ContactProvider.class) {
                if (sInst == null) {
                    sInst = new ContactProvider();
                }
            }
        }
        return sInst;
    }

    private ContactProvider() {

    }


    /**
     * Returns the number of deleted rows; a null selection deletes every row in the table.
     */
    public int delete(String selection, String[] selectionArgs) {
        SQLiteDatabase db = TPDatabaseHelper.getInstance().getWritableDatabase();
        return db.delete(CONTACT_TABLE, selection, selectionArgs);
    }

    /**
     * No MIME type is defined for this table, so null is returned for every URI.
     */
    public String getType(Uri uri) {
        return null;
    }

    public long insert(ContentValues initialValues) {
        SQLiteDatabase db = TPDatabaseHelper.getInstance().getWritableDatabase();
        long rowId = db.insert(CONTACT_TABLE, null, initialValues);
        // `SQLiteDatabase.insert` returns -1 on failure, and only a positive row id counts as
        // success here.
        if (rowId > 0) {
            return rowId;
        }
        throw new SQLException("Failed to insert row into sim contact");
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // The query builder is set to the single contact table, with no grouping or having clause.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(CONTACT_TABLE);

        SQLiteDatabase db = TPDatabaseHelper.getInstance().getReadableDatabase();

        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public int update(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = TPDatabaseHelper.getInstance().getWritableDatabase();
        return db.update(CONTACT_TABLE, values, selection, selectionArgs);
    }

    /**
     * Plain `insert` returns -1 instead of throwing, so a row that fails is skipped and the rest
     * are still committed. Only an exception skips `setTransactionSuccessful`, and in that case
     * `endTransaction` rolls back the whole batch.
     */
    public void insertOps(List<ContentValues> values) {
        SQLiteDatabase db = TPDatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                db.insert(CONTACT_TABLE, null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each pair holds a where clause (`first`) and its arguments (`second`); all deletes commit or
     * roll back together.
     */
    public void deleteOps(List<Pair<String, String[]>> deleteSelections) {
        SQLiteDatabase db = TPDatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            for (Pair<String, String[]> p : deleteSelections) {
                db.delete(CONTACT_TABLE, p.first, p.second);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * In each entry, `first.first` is the where clause, `first.second` its arguments and `second`
     * the new values.
     */
    public void updateOps(ArrayList<Pair<Pair<String, String[]>, ContentValues>> updates) {
        SQLiteDatabase db = TPDatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            for (Pair<Pair<String, String[]>, ContentValues> update : updates) {
                db.update(CONTACT_TABLE, update.second, update.first.first, update.first.second);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

}
