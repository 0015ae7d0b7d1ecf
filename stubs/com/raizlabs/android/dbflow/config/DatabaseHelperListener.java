/* Stand-in for DBFlow's DatabaseHelperListener: the open helper's create/upgrade/open events. */
package com.raizlabs.android.dbflow.config;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseHelperListener {

    void onOpen(SQLiteDatabase database);

    void onCreate(SQLiteDatabase database);

    void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);
}
