/*
 * Maps CallLogMetaInfo objects to and from the `CallLogMetaInfo` SQLite table for the DBFlow
 * runtime. Writes go through bindToInsertValues for ContentValues or bindToInsertStatement for a
 * prepared statement, and both bind the five columns in the order of the INSERT query. Reads go
 * through loadFromCursor, which fills an existing model. peerId is the primary key, so
 * getPrimaryConditionClause and exists identify a row by that field alone. Column properties and
 * name lookups are delegated to CallLogMetaInfo_Table.
 */
package com.daltedex.andes.model.metainfo;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;

public final class CallLogMetaInfo_Adapter extends ModelAdapter<CallLogMetaInfo> {

    public CallLogMetaInfo_Adapter(DatabaseHolder holder) {
    }

    @Override
    public final Class<CallLogMetaInfo> getModelClass() {
        return CallLogMetaInfo.class;
    }

    @Override
    public final String getTableName() {
        return "`CallLogMetaInfo`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return CallLogMetaInfo_Table.getAllColumnProperties();
    }

    /**
     * A null peerId is written as an explicit SQL NULL; the four numeric fields are primitives and
     * always carry a number, 0 when never set.
     */
    @Override
    public final void bindToInsertValues(ContentValues values, CallLogMetaInfo model) {
        if (model.peerId != null) {
            values.put(CallLogMetaInfo_Table.peerId.getCursorKey(), model.peerId);
        } else {
            values.putNull(CallLogMetaInfo_Table.peerId.getCursorKey());
        }

        values.put(CallLogMetaInfo_Table.peerType.getCursorKey(), model.peerType);
        values.put(CallLogMetaInfo_Table.callLogStatus.getCursorKey(), model.callLogStatus);
        values.put(CallLogMetaInfo_Table.lastTalkTimestamp.getCursorKey(), model.lastTalkTimestamp);
        values.put(CallLogMetaInfo_Table.callLogDisplayType.getCursorKey(), model.callLogDisplayType);
    }

    /**
     * Update values use the same five columns as inserts, so an update also writes peerId.
     */
    @Override
    public final void bindToContentValues(ContentValues values, CallLogMetaInfo model) {
        bindToInsertValues(values, model);
    }

    /**
     * Binds the five columns to placeholders start+1 through start+5 in the INSERT column order;
     * with start 0, peerId goes to ?1 and callLogDisplayType to ?5. Reordering the query columns
     * without changing these indices would store values in the wrong columns.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, CallLogMetaInfo model, int start) {
        if (model.peerId != null) {
            statement.bindString(start + 1, model.peerId);
        } else {
            statement.bindNull(start + 1);
        }

        statement.bindLong(start + 2, model.peerType);
        statement.bindLong(start + 3, model.callLogStatus);
        // lastTalkTimestamp is a long and is bound without narrowing; the int fields widen to
        // long.
        statement.bindLong(start + 4, model.lastTalkTimestamp);
        statement.bindLong(start + 5, model.callLogDisplayType);
    }

    @Override
    public final void bindToStatement(DatabaseStatement statement, CallLogMetaInfo model) {
        // Offset 0 makes the first placeholder index 1, as SQLite parameters are 1-based.
        bindToInsertStatement(statement, model, 0);
    }

    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `CallLogMetaInfo`(`peerId`,`peerType`,`callLogStatus`,`lastTalkTimestamp`,`callLogDisplayType`) VALUES (?,?,?,?,?)";
    }

    /**
     * Same SQL text as getInsertStatementQuery, so compiled and plain inserts bind identically.
     */
    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `CallLogMetaInfo`(`peerId`,`peerType`,`callLogStatus`,`lastTalkTimestamp`,`callLogDisplayType`) VALUES (?,?,?,?,?)";
    }

    /**
     * IF NOT EXISTS leaves an existing table untouched, so a changed column list here does not
     * alter a table already on disk.
     */
    @Override
    public final String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `CallLogMetaInfo`(`peerId` TEXT,`peerType` INTEGER,`callLogStatus` INTEGER,`lastTalkTimestamp` INTEGER,`callLogDisplayType` INTEGER, PRIMARY KEY(`peerId`));";
    }

    /**
     * Looks each column up by name, so cursor column order does not matter; a column absent from
     * the cursor (index -1) or holding NULL resets the field to null or 0, overwriting whatever
     * the model held before.
     */
    @Override
    public final void loadFromCursor(Cursor cursor, CallLogMetaInfo model) {
        int index_peerId = cursor.getColumnIndex("peerId");
        if (index_peerId != -1 && !cursor.isNull(index_peerId)) {
            model.peerId = cursor.getString(index_peerId);
        } else {
            model.peerId = null;
        }

        int index_peerType = cursor.getColumnIndex("peerType");
        if (index_peerType != -1 && !cursor.isNull(index_peerType)) {
            model.peerType = cursor.getInt(index_peerType);
        } else {
            model.peerType = 0;
        }

        int index_callLogStatus = cursor.getColumnIndex("callLogStatus");
        if (index_callLogStatus != -1 && !cursor.isNull(index_callLogStatus)) {
            model.callLogStatus = cursor.getInt(index_callLogStatus);
        } else {
            model.callLogStatus = 0;
        }

        int index_lastTalkTimestamp = cursor.getColumnIndex("lastTalkTimestamp");
        if (index_lastTalkTimestamp != -1 && !cursor.isNull(index_lastTalkTimestamp)) {
            // Read with getLong so timestamps beyond the int range survive.
            model.lastTalkTimestamp = cursor.getLong(index_lastTalkTimestamp);
        } else {
            model.lastTalkTimestamp = 0;
        }

        int index_callLogDisplayType = cursor.getColumnIndex("callLogDisplayType");
        if (index_callLogDisplayType != -1 && !cursor.isNull(index_callLogDisplayType)) {
            model.callLogDisplayType = cursor.getInt(index_callLogDisplayType);
        } else {
            model.callLogDisplayType = 0;
        }
    }

    /**
     * Runs a COUNT filtered by the peerId clause; any count above zero means the row is present.
     */
    @Override
    public final boolean exists(CallLogMetaInfo model) {
        return new Select(Method.count()).from(CallLogMetaInfo.class).where(getPrimaryConditionClause(model)).count() > 0;
    }

    /**
     * Single-column key: two models with the same peerId match the same row.
     */
    @Override
    public final ConditionGroup getPrimaryConditionClause(CallLogMetaInfo model) {
        ConditionGroup clause = ConditionGroup.clause();
        clause.and(CallLogMetaInfo_Table.peerId.eq(model.peerId));

        return clause;
    }

    @Override
    public final CallLogMetaInfo newInstance() {
        return new CallLogMetaInfo();
    }

    /**
     * Delegates to the table class, which throws IllegalArgumentException for an unknown column
     * name.
     */
    @Override
    public final BaseProperty getProperty(String name) {
        return CallLogMetaInfo_Table.getProperty(name);
    }
}
