/*
 * Maps UserMetaInfo objects to and from rows of the UserMetaInfo table for DBFlow. To save, it
 * goes through either ContentValues or a prepared insert bound by position. To load, it fills a
 * model from a cursor, and exists and getPrimaryConditionClause find a row by its userId key. The
 * twelve columns must keep the same order in the insert SQL and the bind positions, or values land
 * in the wrong columns.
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

public final class UserMetaInfo_Adapter extends ModelAdapter<UserMetaInfo> {
    public UserMetaInfo_Adapter(DatabaseHolder holder) {

    }

    @Override
    public final Class<UserMetaInfo> getModelClass() {
        return UserMetaInfo.class;
    }

    @Override
    public final String getTableName() {
        // The name is backtick-quoted, the same form used in the insert and creation SQL.
        return "`UserMetaInfo`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        // Delegates to UserMetaInfo_Table, so the adapter and the table class share one column
        // list.
        return UserMetaInfo_Table.getAllColumnProperties();
    }

    /**
     * A null string field is written as SQL NULL through putNull. The int and long fields have no
     * null branch and are always written, so a number that was never set is stored as 0, not NULL.
     */
    @Override
    public final void bindToInsertValues(android.content.ContentValues contentValues, UserMetaInfo model) {
        if (model.userId != null) {
            contentValues.put(UserMetaInfo_Table.userId.getCursorKey(), model.userId);
        } else {
            contentValues.putNull(UserMetaInfo_Table.userId.getCursorKey());
        }
        contentValues.put(UserMetaInfo_Table.userType.getCursorKey(), model.userType);
        if (model.userAvatarPath != null) {
            contentValues.put(UserMetaInfo_Table.userAvatarPath.getCursorKey(), model.userAvatarPath);
        } else {
            contentValues.putNull(UserMetaInfo_Table.userAvatarPath.getCursorKey());
        }
        if (model.userGender != null) {
            contentValues.put(UserMetaInfo_Table.userGender.getCursorKey(), model.userGender);
        } else {
            contentValues.putNull(UserMetaInfo_Table.userGender.getCursorKey());
        }
        if (model.userNickname != null) {
            contentValues.put(UserMetaInfo_Table.userNickname.getCursorKey(), model.userNickname);
        } else {
            contentValues.putNull(UserMetaInfo_Table.userNickname.getCursorKey());
        }
        if (model.contactPhoneNumber != null) {
            contentValues.put(UserMetaInfo_Table.contactPhoneNumber.getCursorKey(), model.contactPhoneNumber);
        } else {
            contentValues.putNull(UserMetaInfo_Table.contactPhoneNumber.getCursorKey());
        }
        // contactId and contactPhotoId go in as long values. A model built without them stores 0
        // in both.
        contentValues.put(UserMetaInfo_Table.contactId.getCursorKey(), model.contactId);
        contentValues.put(UserMetaInfo_Table.contactPhotoId.getCursorKey(), model.contactPhotoId);
        if (model.contactName != null) {
            contentValues.put(UserMetaInfo_Table.contactName.getCursorKey(), model.contactName);
        } else {
            contentValues.putNull(UserMetaInfo_Table.contactName.getCursorKey());
        }
        contentValues.put(UserMetaInfo_Table.userIdentifier.getCursorKey(), model.userIdentifier);
        contentValues.put(UserMetaInfo_Table.rateCount.getCursorKey(), model.rateCount);
        if (model.constellation != null) {
            contentValues.put(UserMetaInfo_Table.constellation.getCursorKey(), model.constellation);
        } else {
            contentValues.putNull(UserMetaInfo_Table.constellation.getCursorKey());
        }
    }

    @Override
    public final void bindToContentValues(android.content.ContentValues values, UserMetaInfo model) {
        // Update values are the same as insert values, and they include the userId key column.
        bindToInsertValues(values, model);
    }

    /**
     * Positions start+1 to start+12 follow the column order of the insert SQL. With start 0,
     * userId binds at 1, userType at 2, contactId at 7, contactName at 9 and constellation at 12.
     * A null string binds NULL, so each placeholder still gets a value.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, UserMetaInfo model, int start) {
        if (model.userId != null) {
            statement.bindString(start + 1, model.userId);
        } else {
            statement.bindNull(start + 1);
        }
        // The int field is bound through bindLong, which widens it to long without loss.
        statement.bindLong(start + 2, model.userType);
        if (model.userAvatarPath != null) {
            statement.bindString(start + 3, model.userAvatarPath);
        } else {
            statement.bindNull(start + 3);
        }
        if (model.userGender != null) {
            statement.bindString(start + 4, model.userGender);
        } else {
            statement.bindNull(start + 4);
        }
        if (model.userNickname != null) {
            statement.bindString(start + 5, model.userNickname);
        } else {
            statement.bindNull(start + 5);
        }
        if (model.contactPhoneNumber != null) {
            statement.bindString(start + 6, model.contactPhoneNumber);
        } else {
            statement.bindNull(start + 6);
        }
        // Both long ids bind as they are, and an unset id binds 0 rather than NULL.
        statement.bindLong(start + 7, model.contactId);
        statement.bindLong(start + 8, model.contactPhotoId);
        if (model.contactName != null) {
            statement.bindString(start + 9, model.contactName);
        } else {
            statement.bindNull(start + 9);
        }
        // userIdentifier and rateCount are ints bound as longs at positions 10 and 11.
        statement.bindLong(start + 10, model.userIdentifier);
        statement.bindLong(start + 11, model.rateCount);
        if (model.constellation != null) {
            statement.bindString(start + 12, model.constellation);
        } else {
            statement.bindNull(start + 12);
        }
    }

    @Override
    public final void bindToStatement(DatabaseStatement databaseStatement, UserMetaInfo model) {
        // Offset 0 is used because the compiled insert holds only this table's twelve
        // placeholders.
        bindToInsertStatement(databaseStatement, model, 0);
    }

    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `UserMetaInfo`(`userId`,`userType`,`userAvatarPath`,`userGender`,`userNickname`,`contactPhoneNumber`,`contactId`,`contactPhotoId`,`contactName`,`userIdentifier`,`rateCount`,`constellation`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `UserMetaInfo`(`userId`,`userType`,`userAvatarPath`,`userGender`,`userNickname`,`contactPhoneNumber`,`contactId`,`contactPhotoId`,`contactName`,`userIdentifier`,`rateCount`,`constellation`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // userId is the primary key. The number fields are INTEGER columns and the rest are TEXT,
        // which matches the bindLong and bindString calls above.
        return "CREATE TABLE IF NOT EXISTS `UserMetaInfo`(`userId` TEXT,`userType` INTEGER,`userAvatarPath` TEXT,`userGender` TEXT,`userNickname` TEXT,`contactPhoneNumber` TEXT,`contactId` INTEGER,`contactPhotoId` INTEGER,`contactName` TEXT,`userIdentifier` INTEGER,`rateCount` INTEGER,`constellation` TEXT, PRIMARY KEY(`userId`));";
    }

    /**
     * Each column is looked up by name, so the cursor's column order does not matter. A column
     * that is missing (index -1) or NULL resets its field: strings become null and numbers become
     * 0. For example, a query that selects only userId and contactName leaves userType, contactId
     * and rateCount at 0 on the model.
     */
    @Override
    public final void loadFromCursor(android.database.Cursor cursor, UserMetaInfo model) {
        int index_userId = cursor.getColumnIndex("userId");
        if (index_userId != -1 && !cursor.isNull(index_userId)) {
            model.userId = cursor.getString(index_userId);
        } else {
            model.userId = null;
        }
        int index_userType = cursor.getColumnIndex("userType");
        if (index_userType != -1 && !cursor.isNull(index_userType)) {
            model.userType = cursor.getInt(index_userType);
        } else {
            model.userType = 0;
        }
        int index_userAvatarPath = cursor.getColumnIndex("userAvatarPath");
        if (index_userAvatarPath != -1 && !cursor.isNull(index_userAvatarPath)) {
            model.userAvatarPath = cursor.getString(index_userAvatarPath);
        } else {
            model.userAvatarPath = null;
        }
        int index_userGender = cursor.getColumnIndex("userGender");
        if (index_userGender != -1 && !cursor.isNull(index_userGender)) {
            model.userGender = cursor.getString(index_userGender);
        } else {
            model.userGender = null;
        }
        int index_userNickname = cursor.getColumnIndex("userNickname");
        if (index_userNickname != -1 && !cursor.isNull(index_userNickname)) {
            model.userNickname = cursor.getString(index_userNickname);
        } else {
            model.userNickname = null;
        }
        int index_contactPhoneNumber = cursor.getColumnIndex("contactPhoneNumber");
        if (index_contactPhoneNumber != -1 && !cursor.isNull(index_contactPhoneNumber)) {
            model.contactPhoneNumber = cursor.getString(index_contactPhoneNumber);
        } else {
            model.contactPhoneNumber = null;
        }
        int index_contactId = cursor.getColumnIndex("contactId");
        if (index_contactId != -1 && !cursor.isNull(index_contactId)) {
            // getLong reads back the full 64-bit value that bindLong wrote.
            model.contactId = cursor.getLong(index_contactId);
        } else {
            model.contactId = 0;
        }
        int index_contactPhotoId = cursor.getColumnIndex("contactPhotoId");
        if (index_contactPhotoId != -1 && !cursor.isNull(index_contactPhotoId)) {
            model.contactPhotoId = cursor.getLong(index_contactPhotoId);
        } else {
            model.contactPhotoId = 0;
        }
        int index_contactName = cursor.getColumnIndex("contactName");
        if (index_contactName != -1 && !cursor.isNull(index_contactName)) {
            model.contactName = cursor.getString(index_contactName);
        } else {
            model.contactName = null;
        }
        int index_userIdentifier = cursor.getColumnIndex("userIdentifier");
        if (index_userIdentifier != -1 && !cursor.isNull(index_userIdentifier)) {
            model.userIdentifier = cursor.getInt(index_userIdentifier);
        } else {
            model.userIdentifier = 0;
        }
        int index_rateCount = cursor.getColumnIndex("rateCount");
        if (index_rateCount != -1 && !cursor.isNull(index_rateCount)) {
            model.rateCount = cursor.getInt(index_rateCount);
        } else {
            model.rateCount = 0;
        }
        int index_constellation = cursor.getColumnIndex("constellation");
        if (index_constellation != -1 && !cursor.isNull(index_constellation)) {
            model.constellation = cursor.getString(index_constellation);
        } else {
            model.constellation = null;
        }
    }

    @Override
    public final boolean exists(UserMetaInfo model) {
        // Runs a COUNT query with the userId clause and returns true when at least one row
        // matches.
        return new Select(Method.count()).from(UserMetaInfo.class).where(getPrimaryConditionClause(model)).count() > 0;
    }

    @Override
    public final ConditionGroup getPrimaryConditionClause(UserMetaInfo model) {
        ConditionGroup clause = ConditionGroup.clause();
        clause.and(UserMetaInfo_Table.userId.eq(model.userId));
        return clause;
    }

    @Override
    public final UserMetaInfo newInstance() {
        // Returns a blank model whose string fields are null and whose number fields are 0.
        return new UserMetaInfo();
    }

    @Override
    public final BaseProperty getProperty(String columnName) {
        // Name lookup is delegated to UserMetaInfo_Table.
        return UserMetaInfo_Table.getProperty(columnName);
    }
}
