/* Stand-in for DBFlow's AlterTableMigration: adds columns to a model's table. */
package com.raizlabs.android.dbflow.sql.migration;

import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.SQLiteType;

import java.util.ArrayList;
import java.util.List;

public class AlterTableMigration<T> implements Migration {

    private final Class<T> mTable;
    private final List<String> mColumnDefinitions = new ArrayList<>();

    public AlterTableMigration(Class<T> table) {
        mTable = table;
    }

    public AlterTableMigration<T> addColumn(SQLiteType type, String columnName) {
        mColumnDefinitions.add(QueryBuilder.quoteIfNeeded(columnName) + " " + type.name());
        return this;
    }

    @Override
    public void onPreMigrate() {
    }

    /**
     * Adds every column unconditionally, so an existing one makes execSQL throw; DBFlow skips
     * columns the table already has.
     */
    @Override
    public void migrate(SQLiteDatabase database) {
        String tableName = FlowManager.getModelAdapter(mTable).getTableName();
        for (String columnDefinition : mColumnDefinitions) {
            database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnDefinition);
        }
    }
}
