/*
 * DBFlow migration that adds the INTEGER columns roomId and sentenceId to the ChatMessageMetaInfo
 * table; rows already present get NULL in both, since no default value is given.
 */
package com.daltedex.andes.model.migration;

import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

public class MigrationToVersion6 extends AlterTableMigration<ChatMessageMetaInfo> {

    public MigrationToVersion6(Class<ChatMessageMetaInfo> table) {
        super(table);
    }

    @Override
    public void onPreMigrate() {
        // for database version 6
        addColumn(SQLiteType.INTEGER, "roomId");
        addColumn(SQLiteType.INTEGER, "sentenceId");
    }
}
