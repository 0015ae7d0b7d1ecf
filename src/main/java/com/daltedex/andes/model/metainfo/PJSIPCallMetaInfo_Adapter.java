/*
 * Maps PJSIPCallMetaInfo objects to and from rows of the PJSIPCallMetaInfo table for DBFlow. To
 * save, it writes the four string fields into ContentValues or binds them by position to a
 * prepared insert. To load, it reads them back from a cursor, and it finds a row by its peerId
 * key. The column order peerId, localTag, remoteTag, callId must be the same in the insert SQL,
 * the bind positions and the table class's property list, or values land in the wrong columns.
 */
package com.daltedex.andes.model.metainfo;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;

public final class PJSIPCallMetaInfo_Adapter extends ModelAdapter<PJSIPCallMetaInfo> {
    public PJSIPCallMetaInfo_Adapter(DatabaseHolder holder) {

    }

    @Override
    public final Class<PJSIPCallMetaInfo> getModelClass() {
        return PJSIPCallMetaInfo.class;
    }

    @Override
    public final String getTableName() {
        // The name is backtick-quoted, the same form used in the insert and creation SQL.
        return "`PJSIPCallMetaInfo`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return PJSIPCallMetaInfo_Table.getAllColumnProperties();
    }

    /**
     * A null field is written through putNull, so its key is still present and holds SQL NULL. It
     * is not left out of the values.
     */
    @Override
    public final void bindToInsertValues(android.content.ContentValues contentValues, PJSIPCallMetaInfo model) {
        if (model.peerId != null) {
            contentValues.put(PJSIPCallMetaInfo_Table.peerId.getCursorKey(), model.peerId);
        } else {
            contentValues.putNull(PJSIPCallMetaInfo_Table.peerId.getCursorKey());
        }
        if (model.localTag != null) {
            contentValues.put(PJSIPCallMetaInfo_Table.localTag.getCursorKey(), model.localTag);
        } else {
            contentValues.putNull(PJSIPCallMetaInfo_Table.localTag.getCursorKey());
        }
        if (model.remoteTag != null) {
            contentValues.put(PJSIPCallMetaInfo_Table.remoteTag.getCursorKey(), model.remoteTag);
        } else {
            contentValues.putNull(PJSIPCallMetaInfo_Table.remoteTag.getCursorKey());
        }
        if (model.callId != null) {
            contentValues.put(PJSIPCallMetaInfo_Table.callId.getCursorKey(), model.callId);
        } else {
            contentValues.putNull(PJSIPCallMetaInfo_Table.callId.getCursorKey());
        }
    }

    /**
     * Update values are the same as insert values, and they include the peerId key column.
     */
    @Override
    public final void bindToContentValues(android.content.ContentValues values, PJSIPCallMetaInfo model) {
        bindToInsertValues(values, model);
    }

    /**
     * Binds positions start+1 to start+4, which match the four placeholders of the insert SQL.
     * With start 0, peerId goes to index 1 and callId to index 4. A null field binds NULL, so the
     * placeholder count never changes.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, PJSIPCallMetaInfo model, int start) {
        if (model.peerId != null) {
            statement.bindString(start + 1, model.peerId);
        } else {
            statement.bindNull(start + 1);
        }
        if (model.localTag != null) {
            statement.bindString(start + 2, model.localTag);
        } else {
            statement.bindNull(start + 2);
        }
        if (model.remoteTag != null) {
            statement.bindString(start + 3, model.remoteTag);
        } else {
            statement.bindNull(start + 3);
        }
        if (model.callId != null) {
            statement.bindString(start + 4, model.callId);
        } else {
            statement.bindNull(start + 4);
        }
    }

    /**
     * Offset 0 is used because the compiled insert holds only this table's four placeholders.
     */
    @Override
    public final void bindToStatement(DatabaseStatement databaseStatement, PJSIPCallMetaInfo model) {
        bindToInsertStatement(databaseStatement, model, 0);
    }

    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `PJSIPCallMetaInfo`(`peerId`,`localTag`,`remoteTag`,`callId`) VALUES (?,?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `PJSIPCallMetaInfo`(`peerId`,`localTag`,`remoteTag`,`callId`) VALUES (?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // peerId is the primary key, so inserting a second row with the same non-null peerId
        // conflicts with the existing row.
        return "CREATE TABLE IF NOT EXISTS `PJSIPCallMetaInfo`(`peerId` TEXT,`localTag` TEXT,`remoteTag` TEXT,`callId` TEXT, PRIMARY KEY(`peerId`));";
    }

    /**
     * Every field is reset. A column that is absent from the cursor (index -1) or holds NULL sets
     * its field to null, so a reused model keeps no stale value.
     */
    @Override
    public final void loadFromCursor(android.database.Cursor cursor, PJSIPCallMetaInfo model) {
        int index_peerId = cursor.getColumnIndex("peerId");
        if (index_peerId != -1 && !cursor.isNull(index_peerId)) {
            model.peerId = cursor.getString(index_peerId);
        } else {
            model.peerId = null;
        }
        int index_localTag = cursor.getColumnIndex("localTag");
        if (index_localTag != -1 && !cursor.isNull(index_localTag)) {
            model.localTag = cursor.getString(index_localTag);
        } else {
            model.localTag = null;
        }
        int index_remoteTag = cursor.getColumnIndex("remoteTag");
        if (index_remoteTag != -1 && !cursor.isNull(index_remoteTag)) {
            model.remoteTag = cursor.getString(index_remoteTag);
        } else {
            model.remoteTag = null;
        }
        int index_callId = cursor.getColumnIndex("callId");
        if (index_callId != -1 && !cursor.isNull(index_callId)) {
            model.callId = cursor.getString(index_callId);
        } else {
            model.callId = null;
        }
    }

    /**
     * Runs a COUNT query with the peerId clause. Any count above zero means the row exists.
     */
    @Override
    public final boolean exists(PJSIPCallMetaInfo model) {
        return new Select(Method.count()).from(PJSIPCallMetaInfo.class).where(getPrimaryConditionClause(model)).count() > 0;
    }

    @Override
    public final ConditionGroup getPrimaryConditionClause(PJSIPCallMetaInfo model) {
        ConditionGroup clause = ConditionGroup.clause();
        clause.and(PJSIPCallMetaInfo_Table.peerId.eq(model.peerId));
        return clause;
    }

    @Override
    public final PJSIPCallMetaInfo newInstance() {
        return new PJSIPCallMetaInfo();
    }

    @Override
    public final BaseProperty getProperty(String columnName) {
        // Name lookup goes to PJSIPCallMetaInfo_Table, which throws for a name outside this table.
        return PJSIPCallMetaInfo_Table.getProperty(columnName);
    }
}
