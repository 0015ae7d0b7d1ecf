/*
 * Converts PJSIPCSeqRecord objects to and from a two-column table whose primary key is recordType,
 * following DBFlow's ModelAdapter contract. Both write paths bind recordType and then valueOfCSeq,
 * matching the INSERT column order. loadFromCursor copies both values back by column name.
 * Property lookup is delegated to PJSIPCSeqRecord_Table.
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

public final class PJSIPCSeqRecord_Adapter extends ModelAdapter<PJSIPCSeqRecord> {
  public PJSIPCSeqRecord_Adapter(DatabaseHolder holder) {
  }

  @Override
  public final Class<PJSIPCSeqRecord> getModelClass() {
    return PJSIPCSeqRecord.class;
  }

  @Override
  public final String getTableName() {
    return "`PJSIPCSeqRecord`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return PJSIPCSeqRecord_Table.getAllColumnProperties();
  }

  /**
   * recordType is written as NULL when it is unset. valueOfCSeq is always written and is 0 for a
   * model whose value was never assigned.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, PJSIPCSeqRecord model) {
    if (model.recordType != null) {
      values.put(PJSIPCSeqRecord_Table.recordType.getCursorKey(), model.recordType);
    } else {
      values.putNull(PJSIPCSeqRecord_Table.recordType.getCursorKey());
    }

    values.put(PJSIPCSeqRecord_Table.valueOfCSeq.getCursorKey(), model.valueOfCSeq);

  }

  @Override
  public final void bindToContentValues(ContentValues values, PJSIPCSeqRecord model) {
    bindToInsertValues(values, model);
  }

  /**
   * With start 0, recordType binds to placeholder 1 and valueOfCSeq to placeholder 2. A nonzero
   * start shifts both by the same amount.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, PJSIPCSeqRecord model,
      int start) {
    if (model.recordType != null) {
      statement.bindString(1 + start, model.recordType);
    } else {
      statement.bindNull(1 + start);
    }

    statement.bindLong(2 + start, model.valueOfCSeq);

  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, PJSIPCSeqRecord model) {
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `PJSIPCSeqRecord`(`recordType`,`valueOfCSeq`) VALUES (?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `PJSIPCSeqRecord`(`recordType`,`valueOfCSeq`) VALUES (?,?)";
  }

  /**
   * Keyed on recordType, so each non-null record type has at most one stored value.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `PJSIPCSeqRecord`(`recordType` TEXT,`valueOfCSeq` INTEGER, PRIMARY KEY(`recordType`));";
  }

  /**
   * A missing or NULL column gives null for recordType and 0 for valueOfCSeq.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, PJSIPCSeqRecord model) {
    int indexrecordType = cursor.getColumnIndex("recordType");
    if (indexrecordType != -1 && !cursor.isNull(indexrecordType)) {
      model.recordType = cursor.getString(indexrecordType);
    } else {
      model.recordType = null;
    }

    int indexvalueOfCSeq = cursor.getColumnIndex("valueOfCSeq");
    if (indexvalueOfCSeq != -1 && !cursor.isNull(indexvalueOfCSeq)) {
      model.valueOfCSeq = cursor.getInt(indexvalueOfCSeq);
    } else {
      model.valueOfCSeq = 0;
    }

  }

  /**
   * Returns true when a COUNT over the rows with the model's recordType is above zero.
   */
  @Override
  public final boolean exists(PJSIPCSeqRecord model) {
    return new Select(Method.count()).from(PJSIPCSeqRecord.class).where(getPrimaryConditionClause(model)).count() > 0;
  }


  @Override
  public final ConditionGroup getPrimaryConditionClause(PJSIPCSeqRecord model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(PJSIPCSeqRecord_Table.recordType.eq(model.recordType));
    return clause;
  }

  @Override
  public final PJSIPCSeqRecord newInstance() {
    return new PJSIPCSeqRecord();
  }

  /**
   * A name outside the two columns makes PJSIPCSeqRecord_Table.getProperty throw
   * IllegalArgumentException.
   */
  @Override
  public final BaseProperty getProperty(String propertyName) {
    return PJSIPCSeqRecord_Table.getProperty(propertyName);
  }

}
