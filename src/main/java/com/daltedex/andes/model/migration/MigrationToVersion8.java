/*
 * DBFlow migration that adds an INTEGER column callLogDisplayType to the CallLogMetaInfo table;
 * the column is queued in onPreMigrate, and the ALTER TABLE runs during the migration step.
 */
package com.daltedex.andes.model.migration;

import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

public class MigrationToVersion8 extends AlterTableMigration<CallLogMetaInfo> {

    public MigrationToVersion8(Class<CallLogMetaInfo> table) {
        super(table);
    }

    @Override
    public void onPreMigrate() {
        // for database version 8
        addColumn(SQLiteType.INTEGER, "callLogDisplayType");
    }
}
