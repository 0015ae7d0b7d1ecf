/*
 * Maps GroupMetaInfo objects to and from rows of the GroupMetaInfo SQLite table through DBFlow's
 * ModelAdapter contract. Writes go through either ContentValues or a prepared DatabaseStatement.
 * Both paths bind the same seven columns in the order of the INSERT text. Reads copy cursor
 * columns back onto a model the caller supplies. Column metadata and name lookup are delegated to
 * GroupMetaInfo_Table, and groupId is the one key used by the primary clause, by exists and by the
 * table definition.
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

public final class GroupMetaInfo_Adapter extends ModelAdapter<GroupMetaInfo> {
  public GroupMetaInfo_Adapter(DatabaseHolder holder) {
  }

  @Override
  public final Class<GroupMetaInfo> getModelClass() {
    return GroupMetaInfo.class;
  }

  @Override
  public final String getTableName() {
    return "`GroupMetaInfo`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return GroupMetaInfo_Table.getAllColumnProperties();
  }

  /**
   * Null strings are written as explicit SQL NULLs rather than skipped, so each of the seven keys
   * is present in the values after this call.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, GroupMetaInfo model) {
    if (model.groupId != null) {
      values.put(GroupMetaInfo_Table.groupId.getCursorKey(), model.groupId);
    } else {
      values.putNull(GroupMetaInfo_Table.groupId.getCursorKey());
    }

    if (model.groupName != null) {
      values.put(GroupMetaInfo_Table.groupName.getCursorKey(), model.groupName);
    } else {
      values.putNull(GroupMetaInfo_Table.groupName.getCursorKey());
    }

    // The boolean is stored as the integer 1 or 0 to suit the INTEGER column type, and
    // loadFromCursor turns it back into a boolean.
    values.put(GroupMetaInfo_Table.isSilent.getCursorKey(), model.isSilent ? 1 : 0);

    if (model.groupUserIdList != null) {
      values.put(GroupMetaInfo_Table.groupUserIdList.getCursorKey(), model.groupUserIdList);
    } else {
      values.putNull(GroupMetaInfo_Table.groupUserIdList.getCursorKey());
    }

    if (model.inviterUserId != null) {
      values.put(GroupMetaInfo_Table.inviterUserId.getCursorKey(), model.inviterUserId);
    } else {
      values.putNull(GroupMetaInfo_Table.inviterUserId.getCursorKey());
    }

    values.put(GroupMetaInfo_Table.groupStatus.getCursorKey(), model.groupStatus);

    if (model.pendingRespondInviteeIdList != null) {
      values.put(GroupMetaInfo_Table.pendingRespondInviteeIdList.getCursorKey(), model.pendingRespondInviteeIdList);
    } else {
      values.putNull(GroupMetaInfo_Table.pendingRespondInviteeIdList.getCursorKey());
    }

  }

  /**
   * Reuses bindToInsertValues, so writes through ContentValues touch the same columns as an
   * insert, including groupId.
   */
  @Override
  public final void bindToContentValues(ContentValues values, GroupMetaInfo model) {
    bindToInsertValues(values, model);
  }

  /**
   * Parameter indexes are 1-based and shifted by start, so a caller binding into a larger
   * statement passes the number of placeholders already used. With start 0, groupStatus lands on
   * the sixth placeholder, which matches its position in the column list of
   * getInsertStatementQuery.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, GroupMetaInfo model,
      int start) {
    if (model.groupId != null) {
      statement.bindString(1 + start, model.groupId);
    } else {
      statement.bindNull(1 + start);
    }

    if (model.groupName != null) {
      statement.bindString(2 + start, model.groupName);
    } else {
      statement.bindNull(2 + start);
    }

    statement.bindLong(3 + start, model.isSilent ? 1L : 0L);

    if (model.groupUserIdList != null) {
      statement.bindString(4 + start, model.groupUserIdList);
    } else {
      statement.bindNull(4 + start);
    }

    if (model.inviterUserId != null) {
      statement.bindString(5 + start, model.inviterUserId);
    } else {
      statement.bindNull(5 + start);
    }

    statement.bindLong(6 + start, model.groupStatus);

    if (model.pendingRespondInviteeIdList != null) {
      statement.bindString(7 + start, model.pendingRespondInviteeIdList);
    } else {
      statement.bindNull(7 + start);
    }

  }

  /**
   * Binds at offset zero, which lines up with the seven placeholders of the INSERT texts below.
   */
  @Override
  public final void bindToStatement(DatabaseStatement statement, GroupMetaInfo model) {
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `GroupMetaInfo`(`groupId`,`groupName`,`isSilent`,`groupUserIdList`,`inviterUserId`,`groupStatus`,`pendingRespondInviteeIdList`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `GroupMetaInfo`(`groupId`,`groupName`,`isSilent`,`groupUserIdList`,`inviterUserId`,`groupStatus`,`pendingRespondInviteeIdList`) VALUES (?,?,?,?,?,?,?)";
  }

  /**
   * IF NOT EXISTS makes repeated creation a no-op. Because groupId is the primary key, a second
   * row with the same non-null groupId conflicts with the first.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `GroupMetaInfo`(`groupId` TEXT,`groupName` TEXT,`isSilent` INTEGER,`groupUserIdList` TEXT,`inviterUserId` TEXT,`groupStatus` INTEGER,`pendingRespondInviteeIdList` TEXT, PRIMARY KEY(`groupId`));";
  }

  /**
   * Each column is looked up by name rather than by position. If the cursor lacks a column or
   * holds NULL in it, that field falls back to null for strings, false for isSilent and 0 for
   * groupStatus.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, GroupMetaInfo model) {
    int indexgroupId = cursor.getColumnIndex("groupId");
    if (indexgroupId != -1 && !cursor.isNull(indexgroupId)) {
      model.groupId = cursor.getString(indexgroupId);
    } else {
      model.groupId = null;
    }

    int indexgroupName = cursor.getColumnIndex("groupName");
    if (indexgroupName != -1 && !cursor.isNull(indexgroupName)) {
      model.groupName = cursor.getString(indexgroupName);
    } else {
      model.groupName = null;
    }

    int indexisSilent = cursor.getColumnIndex("isSilent");
    if (indexisSilent != -1 && !cursor.isNull(indexisSilent)) {
      // Only the value 1 reads as true, so a stored 2 or -1 comes back as false.
      model.isSilent = cursor.getInt(indexisSilent) == 1;
    } else {
      model.isSilent = false;
    }

    int indexgroupUserIdList = cursor.getColumnIndex("groupUserIdList");
    if (indexgroupUserIdList != -1 && !cursor.isNull(indexgroupUserIdList)) {
      model.groupUserIdList = cursor.getString(indexgroupUserIdList);
    } else {
      model.groupUserIdList = null;
    }

    int indexinviterUserId = cursor.getColumnIndex("inviterUserId");
    if (indexinviterUserId != -1 && !cursor.isNull(indexinviterUserId)) {
      model.inviterUserId = cursor.getString(indexinviterUserId);
    } else {
      model.inviterUserId = null;
    }

    int indexgroupStatus = cursor.getColumnIndex("groupStatus");
    if (indexgroupStatus != -1 && !cursor.isNull(indexgroupStatus)) {
      model.groupStatus = cursor.getInt(indexgroupStatus);
    } else {
      model.groupStatus = 0;
    }

    int indexpendingRespondInviteeIdList = cursor.getColumnIndex("pendingRespondInviteeIdList");
    if (indexpendingRespondInviteeIdList != -1 && !cursor.isNull(indexpendingRespondInviteeIdList)) {
      model.pendingRespondInviteeIdList = cursor.getString(indexpendingRespondInviteeIdList);
    } else {
      model.pendingRespondInviteeIdList = null;
    }

  }

  /**
   * Runs a COUNT query filtered by the primary clause and returns true when at least one row
   * matches the model's groupId.
   */
  @Override
  public final boolean exists(GroupMetaInfo model) {
    return new Select(Method.count()).from(GroupMetaInfo.class).where(getPrimaryConditionClause(model)).count() > 0;
  }


  /**
   * Matches on groupId alone, the same column that getCreationQuery declares as the primary key.
   */
  @Override
  public final ConditionGroup getPrimaryConditionClause(GroupMetaInfo model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(GroupMetaInfo_Table.groupId.eq(model.groupId));
    return clause;
  }

  @Override
  public final GroupMetaInfo newInstance() {
    return new GroupMetaInfo();
  }

  /**
   * An unknown name raises IllegalArgumentException from GroupMetaInfo_Table.getProperty.
   */
  @Override
  public final BaseProperty getProperty(String propertyName) {
    return GroupMetaInfo_Table.getProperty(propertyName);
  }

}
