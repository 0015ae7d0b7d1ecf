/* Stand-in for DBFlow's BaseDatabaseDefinition: one database, its tables, adapters and migrations; creates and upgrades it. */
package com.raizlabs.android.dbflow.config;

import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.sql.migration.Migration;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.OpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class BaseDatabaseDefinition {

    protected final Map<Integer, List<Migration>> migrationMap = new TreeMap<>();

    protected final List<Class<?>> models = new ArrayList<>();

    protected final Map<String, Class<?>> modelTableNames = new HashMap<>();

    protected final Map<Class<?>, ModelAdapter> modelAdapters = new HashMap<>();

    protected final DatabaseHelperListener internalHelperListener = new DatabaseHelperListener() {
        @Override
        public void onOpen(SQLiteDatabase database) {
            if (isForeignKeysSupported()) {
                database.setForeignKeyConstraintsEnabled(true);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            for (Class<?> model : models) {
                database.execSQL(modelAdapters.get(model).getCreationQuery());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // In this stub, the migrations run before the missing tables are created, and
            // onPostMigrate is never called. DBFlow itself creates the tables before migrating and
            // calls onPostMigrate after each migrate.
            for (Map.Entry<Integer, List<Migration>> entry : migrationMap.entrySet()) {
                if (entry.getKey() > oldVersion && entry.getKey() <= newVersion) {
                    for (Migration migration : entry.getValue()) {
                        migration.onPreMigrate();
                        migration.migrate(database);
                    }
                }
            }
            // tables added since the old version
            onCreate(database);
        }
    };

    private OpenHelper mOpenHelper;

    public abstract OpenHelper createHelper();

    public abstract boolean isForeignKeysSupported();

    public abstract boolean isInMemory();

    public abstract boolean backupEnabled();

    public abstract boolean areConsistencyChecksEnabled();

    public abstract int getDatabaseVersion();

    public abstract String getDatabaseName();

    /** @param name the full name of a model class */
    public Class<?> getModelClassForName(String name) {
        for (Class<?> model : models) {
            if (model.getName().equals(name)) {
                return model;
            }
        }
        return null;
    }

    public ModelAdapter getModelAdapterForTable(Class<?> table) {
        return modelAdapters.get(table);
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mOpenHelper == null) {
            mOpenHelper = createHelper();
        }
        return mOpenHelper.getWritableDatabase();
    }
}
