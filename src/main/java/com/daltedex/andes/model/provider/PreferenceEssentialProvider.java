/*
 * Exposes one SQLite table of text key/value rows to other components through the ContentProvider
 * interface. On creation it copies any preference.db found in the app's files directory to a path
 * under the system data directory, deletes the original, and then builds the database helper.
 * Every query, insert, update and delete goes straight to the essential table with the caller's
 * selection and ignores the URI. Insert reports failures by rethrowing them, while the other three
 * log them and return 0 or null.
 */
package com.daltedex.andes.model.provider;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import com.daltedex.andes.utils.storage.FileUtils;

import java.io.File;

public class PreferenceEssentialProvider extends ContentProvider{
    /**
     * Joined onto Environment.getDataDirectory() in onCreate to give the target of the one-time
     * copy.
     */
    String currentDBPath = "//data//com.daltedex.walkietalkie//databases//preference.db";

    public static final String PREFERENCE_AUTHORITY = "com.daltedex.andes.model.provider.PreferenceEssentialProvider";
    public static Uri BASE_URI = Uri.parse("content://" + PREFERENCE_AUTHORITY);
    public static final String ESSENTIAL = "essential";
    public static final String PREFERENCE_DB = "preference.db";
    private static final int DB_VERSION = 1;

    /**
     * Set in onCreate, which the framework runs before any of the CRUD methods.
     */
    private PrefDatabaseHelper mDBHelper;

    /**
     * Columns of the essential table.
     */
    public interface PreferenceColumns {
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }

    private static class PrefDatabaseHelper extends SQLiteOpenHelper{

        public PrefDatabaseHelper(Context context) {
            super(context, PREFERENCE_DB, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Neither column is unique and no primary key is declared, so the same key can be
            // inserted more than once and insert ids come from SQLite's rowid.
            StringBuilder createTableStr = new StringBuilder();
            createTableStr.append("CREATE TABLE IF NOT EXISTS ")
                    .append(ESSENTIAL).append(" (");
            createTableStr.append(PreferenceColumns.KEY).append(" ").append("TEXT").append(",");
            createTableStr.append(PreferenceColumns.VALUE).append(" ").append("TEXT").append(");");
            String createTable = createTableStr.toString();
            db.execSQL(createTable);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }

    @Override
    public boolean onCreate() {
        File normalFile = new File(getContext().getFilesDir(), PREFERENCE_DB);
        // Runs only when a copy sits in the files area, and the delete afterwards makes later
        // launches skip this step.
        if(normalFile.exists()){
         // if has db list on file area, move it to app pkg
            File backupDB = Environment.getDataDirectory();
            File currentDB = new File(backupDB, currentDBPath);
            FileUtils.copyFile(normalFile,currentDB);
            normalFile.delete();
        }
        mDBHelper = new PrefDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the same item MIME type for every URI, in line with the other methods ignoring
        // it.
        return "vnd.android.cursor.item/vnd." + PREFERENCE_AUTHORITY + ".item";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int counts = 0;
        try {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            // A null selection deletes every row; on SQLException the count stays 0.
            counts = db.delete(ESSENTIAL, selection, selectionArgs);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return counts;
    }

    @SuppressLint("NewApi")
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;
        try {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            long promoteId = db.insertOrThrow(ESSENTIAL, null, values);
            // A new row with rowid 7 yields BASE_URI followed by /7; the incoming uri plays no
            // part.
            ret = ContentUris.withAppendedId(BASE_URI, promoteId);
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
        return ret;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor ret = null;
        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            // Gives back null instead of a cursor if the query throws SQLException, so callers
            // must check for it.
            ret = db.query(ESSENTIAL, projection, selection,
                    selectionArgs, null, null, sortOrder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int counts = 0;
        try {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            counts = db.update(ESSENTIAL, values, selection, selectionArgs);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return counts;
    }

}
