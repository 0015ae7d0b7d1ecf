/*
 * DBFlow migration that adds a TEXT column pendingRespondInviteeIdList to the GroupMetaInfo table;
 * existing group rows hold NULL there until they are written again.
 */
package com.daltedex.andes.model.migration;

import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

public class MigrationToVersion7 extends AlterTableMigration<GroupMetaInfo> {

    public MigrationToVersion7(Class<GroupMetaInfo> table) {
        super(table);
    }

    @Override
    public void onPreMigrate() {
        // for database version 7
        addColumn(SQLiteType.TEXT, "pendingRespondInviteeIdList");
    }
}
