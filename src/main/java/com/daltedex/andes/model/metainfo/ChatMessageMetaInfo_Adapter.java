/*
 * Maps ChatMessageMetaInfo objects to and from the `ChatMessageMetaInfo` SQLite table for the
 * DBFlow runtime. Writes bind nine columns, either into ContentValues or into a prepared INSERT
 * whose placeholders follow the same column order; loadFromCursor reads them back by name into an
 * existing model. The primary key is timestamp alone, so getPrimaryConditionClause and exists
 * treat two messages with the same timestamp as one row. The boolean isUnread is stored as the
 * integer 1 or 0 and converted on both paths.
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

public final class ChatMessageMetaInfo_Adapter extends ModelAdapter<ChatMessageMetaInfo> {


    public ChatMessageMetaInfo_Adapter(DatabaseHolder holder) {
    }

    @Override
    public final Class<ChatMessageMetaInfo> getModelClass() {
        return ChatMessageMetaInfo.class;
    }

    @Override
    public final String getTableName() {
        return "`ChatMessageMetaInfo`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ChatMessageMetaInfo_Table.getAllColumnProperties();
    }

    /**
     * The four String fields are written as SQL NULL when null; the long and int fields are
     * primitives and always carry a number.
     */
    @Override
    public final void bindToInsertValues(ContentValues values, ChatMessageMetaInfo model) {
        values.put(ChatMessageMetaInfo_Table.timestamp.getCursorKey(), model.timestamp);

        if (model.peerId != null) {
            values.put(ChatMessageMetaInfo_Table.peerId.getCursorKey(), model.peerId);
        } else {
            values.putNull(ChatMessageMetaInfo_Table.peerId.getCursorKey());
        }

        if (model.senderId != null) {
            values.put(ChatMessageMetaInfo_Table.senderId.getCursorKey(), model.senderId);
        } else {
            values.putNull(ChatMessageMetaInfo_Table.senderId.getCursorKey());
        }

        // Stores the boolean as 1 or 0 because the column is INTEGER; loadFromCursor maps only 1
        // back to true.
        values.put(ChatMessageMetaInfo_Table.isUnread.getCursorKey(), model.isUnread ? 1 : 0);
        values.put(ChatMessageMetaInfo_Table.messageType.getCursorKey(), model.messageType);
        if (model.messageContent != null) {
            values.put(ChatMessageMetaInfo_Table.messageContent.getCursorKey(), model.messageContent);
        } else {
            values.putNull(ChatMessageMetaInfo_Table.messageContent.getCursorKey());
        }
        values.put(ChatMessageMetaInfo_Table.roomId.getCursorKey(), model.roomId);
        values.put(ChatMessageMetaInfo_Table.sentenceId.getCursorKey(), model.sentenceId);
        if (model.emoticonUrl != null) {
            values.put(ChatMessageMetaInfo_Table.emoticonUrl.getCursorKey(), model.emoticonUrl);
        } else {
            values.putNull(ChatMessageMetaInfo_Table.emoticonUrl.getCursorKey());
        }
    }

    /**
     * Updates reuse the insert mapping, so all nine columns, including the timestamp key, are
     * written.
     */
    @Override
    public final void bindToContentValues(ContentValues values, ChatMessageMetaInfo model) {
        bindToInsertValues(values, model);
    }

    /**
     * Placeholder indices run from start+1 to start+9, one per column in INSERT order; with start
     * 0, timestamp is ?1, isUnread ?4 and emoticonUrl ?9. Adding or moving a column needs the
     * query strings, this method, bindToInsertValues and the table's property list changed
     * together.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, ChatMessageMetaInfo model, int start) {
        statement.bindLong(start + 1, model.timestamp);

        if (model.peerId != null) {
            statement.bindString(start + 2, model.peerId);
        } else {
            statement.bindNull(start + 2);
        }

        if (model.senderId != null) {
            statement.bindString(start + 3, model.senderId);
        } else {
            statement.bindNull(start + 3);
        }

        // Same 1/0 encoding as bindToInsertValues, so both write paths store identical values.
        statement.bindLong(start + 4, model.isUnread ? 1 : 0);
        statement.bindLong(start + 5, model.messageType);
        if (model.messageContent != null) {
            statement.bindString(start + 6, model.messageContent);
        } else {
            statement.bindNull(start + 6);
        }
        statement.bindLong(start + 7, model.roomId);
        statement.bindLong(start + 8, model.sentenceId);
        if (model.emoticonUrl != null) {
            statement.bindString(start + 9, model.emoticonUrl);
        } else {
            statement.bindNull(start + 9);
        }
    }

    @Override
    public final void bindToStatement(DatabaseStatement statement, ChatMessageMetaInfo model) {
        // Offset 0 gives placeholders ?1 to ?9, matching SQLite's 1-based parameter indices.
        bindToInsertStatement(statement, model, 0);
    }

    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `ChatMessageMetaInfo`(`timestamp`,`peerId`,`senderId`,`isUnread`,`messageType`,`messageContent`,`roomId`,`sentenceId`,`emoticonUrl`) VALUES (?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Identical to the insert query, so the compiled statement binds the same way.
     */
    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `ChatMessageMetaInfo`(`timestamp`,`peerId`,`senderId`,`isUnread`,`messageType`,`messageContent`,`roomId`,`sentenceId`,`emoticonUrl`) VALUES (?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Timestamp is the sole key, so saving two messages with equal timestamps targets one row. IF
     * NOT EXISTS keeps an existing table as it is, so column changes here do not reach a table
     * already created.
     */
    @Override
    public final String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `ChatMessageMetaInfo`(`timestamp` INTEGER,`peerId` TEXT,`senderId` TEXT,`isUnread` INTEGER,`messageType` INTEGER,`messageContent` TEXT,`roomId` INTEGER,`sentenceId` INTEGER,`emoticonUrl` TEXT, PRIMARY KEY(`timestamp`));";
    }

    /**
     * Each column is found by name; when it is missing from the cursor (index -1) or NULL, the
     * field is reset to 0, false or null, so no value from a previous row survives in a reused
     * model.
     */
    @Override
    public final void loadFromCursor(Cursor cursor, ChatMessageMetaInfo model) {
        int index_timestamp = cursor.getColumnIndex("timestamp");
        if (index_timestamp != -1 && !cursor.isNull(index_timestamp)) {
            model.timestamp = cursor.getLong(index_timestamp);
        } else {
            model.timestamp = 0;
        }

        int index_peerId = cursor.getColumnIndex("peerId");
        if (index_peerId != -1 && !cursor.isNull(index_peerId)) {
            model.peerId = cursor.getString(index_peerId);
        } else {
            model.peerId = null;
        }

        int index_senderId = cursor.getColumnIndex("senderId");
        if (index_senderId != -1 && !cursor.isNull(index_senderId)) {
            model.senderId = cursor.getString(index_senderId);
        } else {
            model.senderId = null;
        }
        int index_isUnread = cursor.getColumnIndex("isUnread");
        // Only 1 reads as true; 0 or any other stored integer, such as 2, gives false.
        if (index_isUnread != -1 && !cursor.isNull(index_isUnread)) {
            model.isUnread = cursor.getInt(index_isUnread) == 1;
        } else {
            model.isUnread = false;
        }
        int index_messageType = cursor.getColumnIndex("messageType");
        if (index_messageType != -1 && !cursor.isNull(index_messageType)) {
            model.messageType = cursor.getInt(index_messageType);
        } else {
            model.messageType = 0;
        }

        int index_messageContent = cursor.getColumnIndex("messageContent");
        if (index_messageContent != -1 && !cursor.isNull(index_messageContent)) {
            model.messageContent = cursor.getString(index_messageContent);
        } else {
            model.messageContent = null;
        }
        int index_roomId = cursor.getColumnIndex("roomId");
        // roomId and sentenceId are read with getLong to keep their full 64-bit range.
        if (index_roomId != -1 && !cursor.isNull(index_roomId)) {
            model.roomId = cursor.getLong(index_roomId);
        } else {
            model.roomId = 0;
        }

        int index_sentenceId = cursor.getColumnIndex("sentenceId");
        if (index_sentenceId != -1 && !cursor.isNull(index_sentenceId)) {
            model.sentenceId = cursor.getLong(index_sentenceId);
        } else {
            model.sentenceId = 0;
        }

        int index_emoticonUrl = cursor.getColumnIndex("emoticonUrl");
        if (index_emoticonUrl != -1 && !cursor.isNull(index_emoticonUrl)) {
            model.emoticonUrl = cursor.getString(index_emoticonUrl);
        } else {
            model.emoticonUrl = null;
        }
    }

    /**
     * Counts rows whose timestamp equals the model's; a count above zero means a message with that
     * timestamp exists, whatever its other fields hold.
     */
    @Override
    public final boolean exists(ChatMessageMetaInfo model) {
        return new Select(Method.count()).from(ChatMessageMetaInfo.class).where(getPrimaryConditionClause(model)).count() > 0;
    }

    /**
     * The clause holds only timestamp, matching the PRIMARY KEY in getCreationQuery.
     */
    @Override
    public final ConditionGroup getPrimaryConditionClause(ChatMessageMetaInfo model) {
        ConditionGroup clause = ConditionGroup.clause();
        clause.and(ChatMessageMetaInfo_Table.timestamp.eq(model.timestamp));

        return clause;
    }

    @Override
    public final ChatMessageMetaInfo newInstance() {
        return new ChatMessageMetaInfo();
    }

    /**
     * Delegates to the table class; unknown names throw IllegalArgumentException there.
     */
    @Override
    public final BaseProperty getProperty(String name) {
        return ChatMessageMetaInfo_Table.getProperty(name);
    }
}
