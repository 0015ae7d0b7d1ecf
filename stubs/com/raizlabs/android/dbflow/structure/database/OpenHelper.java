/* Stand-in for DBFlow's OpenHelper: what opens a database definition's SQLite file. */
package com.raizlabs.android.dbflow.structure.database;

import android.database.sqlite.SQLiteDatabase;

public interface OpenHelper {

    SQLiteDatabase getWritableDatabase();
}
