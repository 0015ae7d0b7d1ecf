/*
 * DBFlow migration that adds an INTEGER column rateCount and a TEXT column constellation to the
 * UserMetaInfo table, matching the rateCount and constellation properties in UserMetaInfo_Table.
 */
package com.daltedex.andes.model.migration;

import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

public class MigrationToVersion12 extends AlterTableMigration<UserMetaInfo> {

    public MigrationToVersion12(Class<UserMetaInfo> table) {
        super(table);
    }

    @Override
    public void onPreMigrate() {
        // for database version 12
        addColumn(SQLiteType.INTEGER, "rateCount");
        addColumn(SQLiteType.TEXT, "constellation");
    }
}
