/* Stand-in for DBFlow's FlowManager: loads the generated database holder and hands out databases and model adapters. */
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

public class FlowManager {

    /** Written by the annotation processor into the app (src/main/java), loaded by name as DBFlow does. */
    private static final String GENERATED_HOLDER = "com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder";

    private static Context sContext;
    private static DatabaseHolder sDatabaseHolder;

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
        try {
            sDatabaseHolder = (DatabaseHolder) Class.forName(GENERATED_HOLDER).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load " + GENERATED_HOLDER, e);
        }
        for (BaseDatabaseDefinition definition : sDatabaseHolder.getDatabaseDefinitions()) {
            // opening creates the file and its tables, or runs the migrations up to the current version
            definition.getWritableDatabase();
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static BaseDatabaseDefinition getDatabase(String databaseName) {
        BaseDatabaseDefinition definition = sDatabaseHolder.getDatabase(databaseName);
        if (definition == null) {
            throw new IllegalArgumentException("Database " + databaseName + " is not registered");
        }
        return definition;
    }

    public static BaseDatabaseDefinition getDatabaseForTable(Class<?> table) {
        BaseDatabaseDefinition definition = sDatabaseHolder.getDatabaseForTable(table);
        if (definition == null) {
            throw new IllegalArgumentException("Model " + table.getName() + " belongs to no database");
        }
        return definition;
    }

    @SuppressWarnings("unchecked")
    public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
        return (ModelAdapter<T>) getDatabaseForTable(table).getModelAdapterForTable(table);
    }
}
