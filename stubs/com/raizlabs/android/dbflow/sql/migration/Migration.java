/* Stand-in for DBFlow's Migration: one step of a database upgrade. */
package com.raizlabs.android.dbflow.sql.migration;

import android.database.sqlite.SQLiteDatabase;

public interface Migration {

    /** Called before migrate(): the place to describe the step. */
    void onPreMigrate();

    void migrate(SQLiteDatabase database);
}
