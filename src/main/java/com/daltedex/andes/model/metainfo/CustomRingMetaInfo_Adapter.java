/*
 * Maps CustomRingMetaInfo objects to and from rows of the CustomRingMetaInfo table for DBFlow. The
 * table has four text columns, keyed by userId. The binding methods write the fields in one fixed
 * column order, which must match the placeholders in the insert query. loadFromCursor reads the
 * fields back by column name. exists and getPrimaryConditionClause locate a row by userId alone.
 * The column properties and the name lookup come from CustomRingMetaInfo_Table.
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

public final class CustomRingMetaInfo_Adapter extends ModelAdapter<CustomRingMetaInfo> {
  
  public CustomRingMetaInfo_Adapter(DatabaseHolder holder) {
    
  }

  @Override
  public final Class<CustomRingMetaInfo> getModelClass() {
    return CustomRingMetaInfo.class;
  }

  @Override
  public final String getTableName() {
    // The table name is wrapped in backticks, the same quoting the SQL strings below use.
    return "`CustomRingMetaInfo`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return CustomRingMetaInfo_Table.getAllColumnProperties();
  }

  /**
   * Each field goes under its column key. A null field is written as an explicit SQL NULL rather
   * than left out, so an update built from these values also clears that column.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, CustomRingMetaInfo model) {
    if (model.userId != null) {
      values.put(CustomRingMetaInfo_Table.userId.getCursorKey(), model.userId);
    } else {
      values.putNull(CustomRingMetaInfo_Table.userId.getCursorKey());
    }

    if (model.normalizedPhone != null) {
      values.put(CustomRingMetaInfo_Table.normalizedPhone.getCursorKey(), model.normalizedPhone);
    } else {
      values.putNull(CustomRingMetaInfo_Table.normalizedPhone.getCursorKey());
    }

    if (model.ringName != null) {
      values.put(CustomRingMetaInfo_Table.ringName.getCursorKey(), model.ringName);
    } else {
      values.putNull(CustomRingMetaInfo_Table.ringName.getCursorKey());
    }

    if (model.ringPath != null) {
      values.put(CustomRingMetaInfo_Table.ringPath.getCursorKey(), model.ringPath);
    } else {
      values.putNull(CustomRingMetaInfo_Table.ringPath.getCursorKey());
    }
  }

  /**
   * Insert and update share one binding, so an update also writes the userId key column.
   */
  @Override
  public final void bindToContentValues(ContentValues values, CustomRingMetaInfo model) {
    bindToInsertValues(values, model);
  }

  /**
   * Statement parameters are 1-based and shifted by start. With start 0, userId binds to index 1,
   * normalizedPhone to 2, ringName to 3 and ringPath to 4. This order must match the column list
   * in getInsertStatementQuery.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, CustomRingMetaInfo model,
      int start) {
    if (model.userId != null) {
      statement.bindString(start + 1, model.userId);
    } else {
      statement.bindNull(start + 1);
    }

    if (model.normalizedPhone != null) {
      statement.bindString(start + 2, model.normalizedPhone);
    } else {
      statement.bindNull(start + 2);
    }

    if (model.ringName != null) {
      statement.bindString(start + 3, model.ringName);
    } else {
      statement.bindNull(start + 3);
    }

    if (model.ringPath != null) {
      statement.bindString(start + 4, model.ringPath);
    } else {
      statement.bindNull(start + 4);
    }
  }

  /**
   * Binds the whole model from the first parameter onward.
   */
  @Override
  public final void bindToStatement(DatabaseStatement statement, CustomRingMetaInfo model) {
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `CustomRingMetaInfo`(`userId`,`normalizedPhone`,`ringName`,`ringPath`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // This is a plain INSERT, so SQLite rejects a second row whose non-null userId matches an
    // existing one.
    return "INSERT INTO `CustomRingMetaInfo`(`userId`,`normalizedPhone`,`ringName`,`ringPath`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS lets this run without error when the table is already there. userId is the
    // single-column primary key.
    return "CREATE TABLE IF NOT EXISTS `CustomRingMetaInfo`(`userId` TEXT,`normalizedPhone` TEXT,`ringName` TEXT,`ringPath` TEXT, PRIMARY KEY(`userId`));";
  }

  /**
   * Each column is looked up by name, so a cursor holding only some of the columns, or holding
   * them in another order, still loads. A column that is absent (index -1) or holds SQL NULL sets
   * its field to null, which overwrites any earlier value on a reused model.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, CustomRingMetaInfo model) {
    int indexuserId = cursor.getColumnIndex("userId");
    if (indexuserId != -1 && !cursor.isNull(indexuserId)) {
      model.userId = cursor.getString(indexuserId);
    } else {
      model.userId = null;
    }
    int indexnormalizedPhone = cursor.getColumnIndex("normalizedPhone");
    if (indexnormalizedPhone != -1 && !cursor.isNull(indexnormalizedPhone)) {
      model.normalizedPhone = cursor.getString(indexnormalizedPhone);
    } else {
      model.normalizedPhone = null;
    }
    int indexringName = cursor.getColumnIndex("ringName");
    if (indexringName != -1 && !cursor.isNull(indexringName)) {
      model.ringName = cursor.getString(indexringName);
    } else {
      model.ringName = null;
    }
    int indexringPath = cursor.getColumnIndex("ringPath");
    if (indexringPath != -1 && !cursor.isNull(indexringPath)) {
      model.ringPath = cursor.getString(indexringPath);
    } else {
      model.ringPath = null;
    }
  }

  @Override
  public final boolean exists(CustomRingMetaInfo model) {
    // Counts the rows whose userId equals the model's userId and reports true for any count above
    // zero.
    return new Select(Method.count()).from(CustomRingMetaInfo.class).where(getPrimaryConditionClause(model)).count() > 0L;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(CustomRingMetaInfo model) {
    // The clause tests userId only, matching the table's primary key.
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(CustomRingMetaInfo_Table.userId.eq(model.userId));
    return clause;
  }

  @Override
  public final CustomRingMetaInfo newInstance() {
    return new CustomRingMetaInfo();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // Delegates to the table class, which throws IllegalArgumentException for a name that is not
    // one of the four columns.
    return CustomRingMetaInfo_Table.getProperty(name);
  }

  
}
