/* Stand-in for DBFlow's DatabaseHolder: which database each model table lives in. */
package com.raizlabs.android.dbflow.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps no type converters, which DBFlow's holder also registers and hands out by class.
 */
public abstract class DatabaseHolder {

    private final Map<Class<?>, BaseDatabaseDefinition> mDatabaseForTable = new HashMap<>();
    private final Map<String, BaseDatabaseDefinition> mDatabaseByName = new HashMap<>();

    public void putDatabaseForTable(Class<?> table, BaseDatabaseDefinition databaseDefinition) {
        mDatabaseForTable.put(table, databaseDefinition);
        mDatabaseByName.put(databaseDefinition.getDatabaseName(), databaseDefinition);
    }

    BaseDatabaseDefinition getDatabaseForTable(Class<?> table) {
        return mDatabaseForTable.get(table);
    }

    BaseDatabaseDefinition getDatabase(String databaseName) {
        return mDatabaseByName.get(databaseName);
    }

    Collection<BaseDatabaseDefinition> getDatabaseDefinitions() {
        return mDatabaseByName.values();
    }
}
