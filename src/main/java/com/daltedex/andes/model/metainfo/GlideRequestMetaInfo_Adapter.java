/*
 * Maps GlideRequestMetaInfo objects to and from the GlideRequestMetaInfo table for DBFlow: two
 * text columns and one integer timestamp, keyed by requestKey. The bind methods write the fields
 * in a fixed order that matches the insert query's placeholders. loadFromCursor reads them back by
 * column name. exists and getPrimaryConditionClause find a row by requestKey. Column properties
 * and name lookup come from GlideRequestMetaInfo_Table.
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

public final class GlideRequestMetaInfo_Adapter extends ModelAdapter<GlideRequestMetaInfo> {
  
  public GlideRequestMetaInfo_Adapter(DatabaseHolder holder) {
    
  }

  @Override
  public final Class<GlideRequestMetaInfo> getModelClass() {
    return GlideRequestMetaInfo.class;
  }

  @Override
  public final String getTableName() {
    return "`GlideRequestMetaInfo`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return GlideRequestMetaInfo_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, GlideRequestMetaInfo model) {
    if (model.requestKey != null) {
      values.put(GlideRequestMetaInfo_Table.requestKey.getCursorKey(), model.requestKey);
    } else {
      values.putNull(GlideRequestMetaInfo_Table.requestKey.getCursorKey());
    }

    if (model.requestSignature != null) {
      values.put(GlideRequestMetaInfo_Table.requestSignature.getCursorKey(), model.requestSignature);
    } else {
      values.putNull(GlideRequestMetaInfo_Table.requestSignature.getCursorKey());
    }

    // The timestamp is a primitive long, so it has no null branch and is always written, even when
    // it is 0.
    values.put(GlideRequestMetaInfo_Table.signatureUpdateTimestamp.getCursorKey(), model.signatureUpdateTimestamp);
  }

  @Override
  public final void bindToContentValues(ContentValues values, GlideRequestMetaInfo model) {
    // Insert and update share this binding, so the requestKey column is written on updates too.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, GlideRequestMetaInfo model,
      int start) {
    // Parameters are 1-based and offset by start: with start 0, requestKey goes to 1,
    // requestSignature to 2 and the timestamp to 3. This order must match the column list of
    // getInsertStatementQuery.
    if (model.requestKey != null) {
      statement.bindString(start + 1, model.requestKey);
    } else {
      statement.bindNull(start + 1);
    }

    if (model.requestSignature != null) {
      statement.bindString(start + 2, model.requestSignature);
    } else {
      statement.bindNull(start + 2);
    }

    statement.bindLong(start + 3, model.signatureUpdateTimestamp);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, GlideRequestMetaInfo model) {
    // Binds the full model starting at the first parameter.
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `GlideRequestMetaInfo`(`requestKey`,`requestSignature`,`signatureUpdateTimestamp`) VALUES (?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // A plain INSERT, so SQLite rejects a duplicate non-null requestKey.
    return "INSERT INTO `GlideRequestMetaInfo`(`requestKey`,`requestSignature`,`signatureUpdateTimestamp`) VALUES (?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // The timestamp is stored as an INTEGER column, and requestKey is the sole primary key.
    return "CREATE TABLE IF NOT EXISTS `GlideRequestMetaInfo`(`requestKey` TEXT,`requestSignature` TEXT,`signatureUpdateTimestamp` INTEGER, PRIMARY KEY(`requestKey`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, GlideRequestMetaInfo model) {
    // Columns are found by name, so a partial or reordered cursor still loads. An absent column or
    // SQL NULL resets a string field to null.
    int indexrequestKey = cursor.getColumnIndex("requestKey");
    if (indexrequestKey != -1 && !cursor.isNull(indexrequestKey)) {
      model.requestKey = cursor.getString(indexrequestKey);
    } else {
      model.requestKey = null;
    }
    int indexrequestSignature = cursor.getColumnIndex("requestSignature");
    if (indexrequestSignature != -1 && !cursor.isNull(indexrequestSignature)) {
      model.requestSignature = cursor.getString(indexrequestSignature);
    } else {
      model.requestSignature = null;
    }
    int indexsignatureUpdateTimestamp = cursor.getColumnIndex("signatureUpdateTimestamp");
    if (indexsignatureUpdateTimestamp != -1 && !cursor.isNull(indexsignatureUpdateTimestamp)) {
      model.signatureUpdateTimestamp = cursor.getLong(indexsignatureUpdateTimestamp);
    } else {
      // A NULL or missing timestamp becomes 0, since the primitive field cannot hold null.
      model.signatureUpdateTimestamp = 0;
    }
  }

  @Override
  public final boolean exists(GlideRequestMetaInfo model) {
    // True when at least one row has the model's requestKey.
    return new Select(Method.count()).from(GlideRequestMetaInfo.class).where(getPrimaryConditionClause(model)).count() > 0L;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(GlideRequestMetaInfo model) {
    ConditionGroup clause = ConditionGroup.clause();
    // Matches on requestKey only, the table's primary key.
    clause.and(GlideRequestMetaInfo_Table.requestKey.eq(model.requestKey));
    return clause;
  }

  @Override
  public final GlideRequestMetaInfo newInstance() {
    return new GlideRequestMetaInfo();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // Throws IllegalArgumentException for names outside the three columns.
    return GlideRequestMetaInfo_Table.getProperty(name);
  }

  
}
