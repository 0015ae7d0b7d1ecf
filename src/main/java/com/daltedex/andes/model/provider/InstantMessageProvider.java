/*
 * Keeps one SQLite database per normalized number, each holding a single message table, and offers
 * insert, query, update and delete on that table. getInstance caches providers in a static map
 * keyed by the number, so repeated calls with an equal number share one provider and one
 * DatabaseHelper. The helper puts the number into the database file name and builds the table the
 * first time that file is opened. MessageColumn names the table's columns, and IMState holds the
 * integer values used for the state column.
 */
package com.daltedex.andes.model.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;

import com.daltedex.andes.TPApplication;

import java.util.HashMap;
import java.util.Map;

public class InstantMessageProvider {
    private static final int DB_VERSION = 1;
    /**
     * The %s is filled with the normalized number by DatabaseHelper, so a number "123" gives
     * "123_instant_message_1.db". Because the version is part of the name, raising DB_VERSION
     * opens a new file rather than upgrading the old one.
     */
    private static final String DB_NAME = "%s_instant_message_"+DB_VERSION+".db";
    private static final String MESSAGE_TABLE_NAME = "message_list";
    /**
     * Shared cache of providers keyed by normalized number; getInstance only ever adds to it.
     */
    private static volatile Map<String,InstantMessageProvider> instances = new HashMap<>();
    private DatabaseHelper mDBHelper;
	/**
	 * No database is opened here; SQLiteOpenHelper opens the file lazily on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	InstantMessageProvider(String normalizedNumber) {
        mDBHelper = new DatabaseHelper(normalizedNumber, getContext());
	}

	/**
	 * The method already holds the class lock, so the inner block runs under that same lock; it
	 * creates at most one provider per key and returns the cached one afterwards.
	 */
	public static synchronized InstantMessageProvider getInstance(String normalizedNumber) {
        if(!instances.containsKey(normalizedNumber)) {
            synchronized (InstantMessageProvider.class) {
                if(!instances.containsKey(normalizedNumber)) {
                    InstantMessageProvider provider = new InstantMessageProvider(normalizedNumber);
                    instances.put(normalizedNumber,provider);
                }
            }
        }
        return instances.get(normalizedNumber);
	}
	
	public long insert(ContentValues values) {
        // Returns the new row id, or -1 when the insert fails, for example when values has no
        // from_number, which the schema declares NOT NULL.
        return mDBHelper.getWritableDatabase().insert(MESSAGE_TABLE_NAME, null, values);
	}
	
    public Cursor query(String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(MESSAGE_TABLE_NAME);
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        // No grouping or having clause is used; selectionArgs are bound to the ? placeholders in
        // selection. The caller must close the returned cursor.
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }
    
	public int update(ContentValues values, String selection,
			String[] selectionArgs) {
        return mDBHelper.getWritableDatabase().update(MESSAGE_TABLE_NAME, values, selection, selectionArgs);
	}
	
	public int delete(String whereClause, String[] whereArgs) {
        // A null whereClause deletes every row in the table; the returned count is the number of
        // rows removed.
        return mDBHelper.getWritableDatabase().delete(MESSAGE_TABLE_NAME, whereClause, whereArgs);
    }

	private Context getContext() {
		return TPApplication.getAppContext();
	}

    @Override
    protected void finalize() throws Throwable {
        // When any provider is finalized, the whole shared map is emptied, so the next getInstance
        // call for any number builds a new provider.
        instances.clear();
        super.finalize();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(String normalizedNumber,  Context context) {
            super(context, String.format(DB_NAME,normalizedNumber), null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuffer sb = new StringBuffer();
			// _ID as INTEGER PRIMARY KEY aliases the rowid, so the id returned by insert equals
			// the row's _id. recevied_time is filled with the current time when a row is inserted
			// without it.
			String sql = "CREATE TABLE " + MESSAGE_TABLE_NAME + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
			+ MessageColumn.FROM_NUMBER + " TEXT NOT NULL,"
			+ MessageColumn.FROM_NORMALIZEDNUMBER + " TEXT,"
			+ MessageColumn.TYPE + " TEXT,"
			+ MessageColumn.CONTENT + " TEXT,"
			+ MessageColumn.RECEVIED_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
			+ MessageColumn.STATE + " INTEGER"
			+ ");";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards every stored message and rebuilds an empty table;
			// onDowngrade does the same.
			db.execSQL("DROP TABLE IF EXISTS "+MESSAGE_TABLE_NAME);
			onCreate(db);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db,int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS "+MESSAGE_TABLE_NAME);
			onCreate(db);
		}
    }
    
    public static class IMState {
        public static int STATE_SEND_SUCCESS = 1;
        public static int STATE_RECEVIED_SERVER = 2;
        public static int STATE_RECEVIED_TARGET = 3;
        public static int STATE_ISREAD = 4;
        public static int STATE_SEND_FAILED = 5;
    }
    
    public static class MessageColumn implements BaseColumns {
        public static final String FROM_NUMBER = "from_number";
        public static final String FROM_NORMALIZEDNUMBER = "from_normalizednumber";
        public static final String CONTENT = "content";
        public static final String STATE = "state";
        public static final String TYPE = "type";
        public static final String RECEVIED_TIME = "recevied_time";
    }
}
