/*
 * DBFlow migration that adds the INTEGER column userIdentifier to the UserMetaInfo table, which
 * UserMetaInfo_Table exposes as an IntProperty.
 */
package com.daltedex.andes.model.migration;

import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

public class MigrationToVersion9 extends AlterTableMigration<UserMetaInfo> {

    public MigrationToVersion9(Class<UserMetaInfo> table) {
        super(table);
    }

    @Override
    public void onPreMigrate() {
        // for database version 9
        addColumn(SQLiteType.INTEGER, "userIdentifier");
    }
}
