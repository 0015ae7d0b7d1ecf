/*
 * Converts MessageReminderMetaInfo objects to and from rows of a three-column table keyed by
 * reminderKey, using DBFlow's ModelAdapter contract. Writes bind reminderKey, reminderType and
 * unreadDisplayCount in that order, through either ContentValues or a prepared statement. Reads
 * copy the named cursor columns back onto a supplied model. Column properties and name lookup come
 * from MessageReminderMetaInfo_Table.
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

public final class MessageReminderMetaInfo_Adapter extends ModelAdapter<MessageReminderMetaInfo> {
  public MessageReminderMetaInfo_Adapter(DatabaseHolder holder) {
  }

  @Override
  public final Class<MessageReminderMetaInfo> getModelClass() {
    return MessageReminderMetaInfo.class;
  }

  @Override
  public final String getTableName() {
    return "`MessageReminderMetaInfo`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return MessageReminderMetaInfo_Table.getAllColumnProperties();
  }

  /**
   * A null reminderKey is written as SQL NULL. The two int fields are always written, so a count
   * that was never set is stored as 0.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, MessageReminderMetaInfo model) {
    if (model.reminderKey != null) {
      values.put(MessageReminderMetaInfo_Table.reminderKey.getCursorKey(), model.reminderKey);
    } else {
      values.putNull(MessageReminderMetaInfo_Table.reminderKey.getCursorKey());
    }

    values.put(MessageReminderMetaInfo_Table.reminderType.getCursorKey(), model.reminderType);

    values.put(MessageReminderMetaInfo_Table.unreadDisplayCount.getCursorKey(), model.unreadDisplayCount);

  }

  @Override
  public final void bindToContentValues(ContentValues values, MessageReminderMetaInfo model) {
    bindToInsertValues(values, model);
  }

  /**
   * Indexes are 1-based and offset by start. With start 0, reminderType binds to the second
   * placeholder and unreadDisplayCount to the third, as in the INSERT column list.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement,
      MessageReminderMetaInfo model, int start) {
    if (model.reminderKey != null) {
      statement.bindString(1 + start, model.reminderKey);
    } else {
      statement.bindNull(1 + start);
    }

    statement.bindLong(2 + start, model.reminderType);

    statement.bindLong(3 + start, model.unreadDisplayCount);

  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, MessageReminderMetaInfo model) {
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `MessageReminderMetaInfo`(`reminderKey`,`reminderType`,`unreadDisplayCount`) VALUES (?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `MessageReminderMetaInfo`(`reminderKey`,`reminderType`,`unreadDisplayCount`) VALUES (?,?,?)";
  }

  /**
   * reminderKey is the primary key, so each non-null key identifies at most one row.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `MessageReminderMetaInfo`(`reminderKey` TEXT,`reminderType` INTEGER,`unreadDisplayCount` INTEGER, PRIMARY KEY(`reminderKey`));";
  }

  /**
   * If a column is missing from the cursor or holds NULL, the field falls back to null for the key
   * and to 0 for either int.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, MessageReminderMetaInfo model) {
    int indexreminderKey = cursor.getColumnIndex("reminderKey");
    if (indexreminderKey != -1 && !cursor.isNull(indexreminderKey)) {
      model.reminderKey = cursor.getString(indexreminderKey);
    } else {
      model.reminderKey = null;
    }

    int indexreminderType = cursor.getColumnIndex("reminderType");
    if (indexreminderType != -1 && !cursor.isNull(indexreminderType)) {
      model.reminderType = cursor.getInt(indexreminderType);
    } else {
      model.reminderType = 0;
    }

    int indexunreadDisplayCount = cursor.getColumnIndex("unreadDisplayCount");
    if (indexunreadDisplayCount != -1 && !cursor.isNull(indexunreadDisplayCount)) {
      model.unreadDisplayCount = cursor.getInt(indexunreadDisplayCount);
    } else {
      model.unreadDisplayCount = 0;
    }

  }

  /**
   * Counts the rows whose reminderKey equals the model's and returns true for any count above
   * zero.
   */
  @Override
  public final boolean exists(MessageReminderMetaInfo model) {
    return new Select(Method.count()).from(MessageReminderMetaInfo.class).where(getPrimaryConditionClause(model)).count() > 0;
  }


  @Override
  public final ConditionGroup getPrimaryConditionClause(MessageReminderMetaInfo model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(MessageReminderMetaInfo_Table.reminderKey.eq(model.reminderKey));
    return clause;
  }

  @Override
  public final MessageReminderMetaInfo newInstance() {
    return new MessageReminderMetaInfo();
  }

  /**
   * A name outside the three columns makes MessageReminderMetaInfo_Table.getProperty throw
   * IllegalArgumentException.
   */
  @Override
  public final BaseProperty getProperty(String propertyName) {
    return MessageReminderMetaInfo_Table.getProperty(propertyName);
  }

}
