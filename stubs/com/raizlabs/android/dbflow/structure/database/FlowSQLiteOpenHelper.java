/* Stand-in for DBFlow's FlowSQLiteOpenHelper: an SQLiteOpenHelper for "<name>.db" at the definition's version,
   handing create/upgrade/open to the definition's listener. */
package com.raizlabs.android.dbflow.structure.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.config.BaseDatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHelperListener;
import com.raizlabs.android.dbflow.config.FlowManager;

public class FlowSQLiteOpenHelper extends SQLiteOpenHelper implements OpenHelper {

    private final DatabaseHelperListener mListener;

    public FlowSQLiteOpenHelper(BaseDatabaseDefinition databaseDefinition, DatabaseHelperListener listener) {
        super(FlowManager.getContext(),
                databaseDefinition.isInMemory() ? null : databaseDefinition.getDatabaseName() + ".db",
                null, databaseDefinition.getDatabaseVersion());
        mListener = listener;
    }

    /**
     * Only forwards to the listener; DBFlow's helper also creates the model tables and runs
     * migrations in onCreate and onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        mListener.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        mListener.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        mListener.onOpen(db);
    }
}
