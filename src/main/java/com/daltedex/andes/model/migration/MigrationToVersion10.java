/*
 * DBFlow migration that adds a TEXT column emoticonUrl to the ChatMessageMetaInfo table; addColumn
 * in onPreMigrate only queues the column, and the ALTER TABLE runs when the migration executes.
 */
package com.daltedex.andes.model.migration;

import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.sql.migration.AlterTableMigration;

public class MigrationToVersion10 extends AlterTableMigration<ChatMessageMetaInfo> {

    public MigrationToVersion10(Class<ChatMessageMetaInfo> table) {
        super(table);
    }

    @Override
    public void onPreMigrate() {
        // for database version 10
        addColumn(SQLiteType.TEXT, "emoticonUrl");
    }
}
