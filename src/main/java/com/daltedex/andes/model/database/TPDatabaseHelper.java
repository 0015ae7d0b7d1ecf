/*
 * Manages the app's single SQLite database through one lazily created helper per process. On first
 * open the framework calls onCreate, which builds a contact table and four tables whose names
 * depend on the current account value. When an older schema version is found, the framework calls
 * onUpgrade, which adds the newer columns. generateCreateTableSqlClause builds every table from
 * name/type pairs with CREATE TABLE IF NOT EXISTS. Because of that, calling the public
 * createUserSensitiveTables again, for example after the account value changes, creates only the
 * tables that are missing.
 */
package com.daltedex.andes.model.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.model.database.TPDatabaseTableColumns.ColumnTypes;
import com.daltedex.andes.model.database.TPDatabaseTableColumns.ColumnsCallLog;
import com.daltedex.andes.model.database.TPDatabaseTableColumns.ColumnsContact;
import com.daltedex.andes.model.database.TPDatabaseTableColumns.ColumnsGroupInfo;
import com.daltedex.andes.model.database.TPDatabaseTableColumns.ColumnsUserInfo;
import com.daltedex.andes.model.database.TPDatabaseTables.UserSensitiveTables;
import com.daltedex.andes.tools.debug.TLog;

import java.security.InvalidParameterException;

public class TPDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Schema version handed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade
     * with the stored version, and the switch there must have a case for that version.
     */
    static final int DATABASE_VERSION = 3;

    public static final String DATABASE_NAME = "touchpalandes.db";

    private static final String TAG = "TPDatabaseHelper";

    /**
     * Fixed name that, unlike the account tables, does not depend on the stored account value.
     */
    private static final String TABLE_NAME_CONTACT = "contact_table";

    private static TPDatabaseHelper sSingleton = null;

    protected TPDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls create only one helper, built with the context
     * from TPApplication.getAppContext().
     */
    public static synchronized TPDatabaseHelper getInstance() {
        if (sSingleton == null) {
            sSingleton = new TPDatabaseHelper(TPApplication.getAppContext());
        }
        return sSingleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        TLog.d(TAG, "onCreate TPDatabaseHelper");
        // The contact table is created first. If the account value is empty at this moment, each
        // account table helper skips its table, so only the contact table exists.
        createTableContact(db);
        createUserSensitiveTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TLog.d(TAG, "onUpgrade TPDatabaseHelper, oldVersion = " + oldVersion + ", newVersion = " + newVersion);

        // Case 1 has no break and deliberately falls into case 2, so upgrades apply in steps. From
        // version 1, the two avatar-path columns are added and then user_type. From version 2,
        // only user_type is added.
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE " + TABLE_NAME_CONTACT + " ADD " + ColumnsContact.CONTACT_AVATAR_PATH + " TEXT;");
                db.execSQL("ALTER TABLE " + UserSensitiveTables.USER_INFO.getTableName() + " ADD " + ColumnsUserInfo.USER_AVATAR_PATH + " TEXT;");
            case 2:
                db.execSQL("ALTER TABLE " + UserSensitiveTables.USER_INFO.getTableName() + " ADD " + ColumnsUserInfo.USER_TYPE + " LONG;");
                break;
            // newVersion is never consulted. Any stored version other than 1 or 2 throws, so
            // raising DATABASE_VERSION beyond 3 needs a case for 3 here.
            default:
            throw new IllegalStateException("onUpgrade() with unexpected oldVersion: " + oldVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overriding this replaces the SQLiteOpenHelper default, which throws on a downgrade. Here
        // a downgrade only logs and leaves the existing tables as they are.
        TLog.d(TAG, "onDowngrade TPDatabaseHelper, oldVersion = " + oldVersion + ", newVersion = " + newVersion);
    }

    /**
     * getWritableDatabase can itself run onCreate or onUpgrade first, and that path already builds
     * these tables. IF NOT EXISTS makes the second creation harmless.
     */
    public void createUserSensitiveTables(){
        createUserSensitiveTables(getWritableDatabase());
    }

    /**
     * Each creator reads its table name at call time and skips the table when the name comes back
     * empty.
     */
    private void createUserSensitiveTables(final SQLiteDatabase db){
        createTableUserInfo(db);
        createTableGroupInfo(db);
        createTableCallLog(db);
        createTableKernelGroupInfo(db);
    }

    private void createTableContact(final SQLiteDatabase db) {
        // Unlike the account tables, this table has no _ID primary key column; every column is
        // declared as a plain type.
        String sqlCause = generateCreateTableSqlClause(TABLE_NAME_CONTACT, new String[]{
                ColumnsContact.CONTACT_ID, ColumnTypes.LONG,
                ColumnsContact.CONTACT_NAME, ColumnTypes.TEXT,
                ColumnsContact.CONTACT_NUMBER, ColumnTypes.TEXT,
                ColumnsContact.CONTACT_USER_ID, ColumnTypes.TEXT,
                ColumnsContact.CONTACT_NORMALIZED, ColumnTypes.TEXT,
                ColumnsContact.CONTACT_PHOTO_ID, ColumnTypes.LONG,
                ColumnsContact.CONTACT_AVATAR_PATH, ColumnTypes.TEXT,
                ColumnsContact.LAST_APPEAR_TIME, ColumnTypes.LONG});
        db.execSQL(sqlCause);
    }


    private void createTableGroupInfo(final SQLiteDatabase db){
        final String tableName = UserSensitiveTables.GROUP_INFO.getTableName();
        if(!TextUtils.isEmpty(tableName)) {
            final String sql = generateCreateTableSqlClause(tableName, new String[]{
                    BaseColumns._ID, ColumnTypes.INTEGER_PRIMARY,
                    ColumnsGroupInfo.GROUP_IDENTIFIER, ColumnTypes.TEXT_NOT_NULL,
                    ColumnsGroupInfo.GROUP_NAME, ColumnTypes.TEXT,
                    ColumnsGroupInfo.USER_LIST, ColumnTypes.TEXT_NOT_NULL,
                    ColumnsGroupInfo.GROUP_ATTITUDE, ColumnTypes.LONG,
                    ColumnsGroupInfo.JOIN_GROUP_TIMESTAMP, ColumnTypes.LONG
            });
            db.execSQL(sql);
        }
    }

    /**
     * Same layout as the group info table, except that the last column is the literal
     * group_attribute and there is no join timestamp.
     */
    private void createTableKernelGroupInfo(final SQLiteDatabase db){
        final String tableName = UserSensitiveTables.KERNEL_GROUP_INFO.getTableName();
        if(!TextUtils.isEmpty(tableName)) {
            final String sql = generateCreateTableSqlClause(tableName, new String[]{
                    BaseColumns._ID, ColumnTypes.INTEGER_PRIMARY,
                    ColumnsGroupInfo.GROUP_IDENTIFIER, ColumnTypes.TEXT_NOT_NULL,
                    ColumnsGroupInfo.GROUP_NAME, ColumnTypes.TEXT,
                    ColumnsGroupInfo.USER_LIST, ColumnTypes.TEXT_NOT_NULL,
                    "group_attribute", ColumnTypes.LONG
            });
            db.execSQL(sql);
        }
    }

    /**
     * Declares the avatar path and user_type columns directly, which onUpgrade adds for older
     * versions, so fresh and upgraded databases end up with the same columns.
     */
    private void createTableUserInfo(final SQLiteDatabase db){
        final String tableName = UserSensitiveTables.USER_INFO.getTableName();
        if(!TextUtils.isEmpty(tableName)) {
            final String sql = generateCreateTableSqlClause(tableName, new String[]{
                    BaseColumns._ID, ColumnTypes.INTEGER_PRIMARY,
                    ColumnsUserInfo.USER_ID, ColumnTypes.TEXT_NOT_NULL,
                    ColumnsUserInfo.PHONE_NUMBER, ColumnTypes.TEXT_NOT_NULL,
                    ColumnsUserInfo.USER_NAME, ColumnTypes.TEXT,
                    ColumnsUserInfo.USER_AVATAR_PATH, ColumnTypes.TEXT,
                    ColumnsUserInfo.USER_TYPE, ColumnTypes.LONG
            });
            db.execSQL(sql);
        }
    }

    private void createTableCallLog(final SQLiteDatabase db){
        final String tableName = UserSensitiveTables.CALL_LOG.getTableName();
        if(!TextUtils.isEmpty(tableName)) {
            final String sql = generateCreateTableSqlClause(tableName, new String[]{
                    BaseColumns._ID, ColumnTypes.INTEGER_PRIMARY,
                    ColumnsCallLog.CALL_LOG_IDENTIFIER, ColumnTypes.TEXT_NOT_NULL,
                    ColumnsCallLog.CALL_TYPE, ColumnTypes.INTEGER,
                    ColumnsCallLog.LAST_TALKER, ColumnTypes.TEXT,
                    ColumnsCallLog.HOST_ROLE, ColumnTypes.INTEGER,
                    ColumnsCallLog.CALL_LOG_STATUS, ColumnTypes.INTEGER,
                    ColumnsCallLog.LAST_TALK_TIMESTAMP, ColumnTypes.LONG
            });
            db.execSQL(sql);
        }
    }

    private String generateCreateTableSqlClause(String table, String[] kv){
        // kv must hold an even number of entries and at least one name/type pair. An odd count,
        // null or empty input throws InvalidParameterException before any SQL is built.
        if(table == null || table.length() <= 0 || kv == null || kv.length <=1 || kv.length % 2 != 0) {
            throw new InvalidParameterException();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        // kv alternates name and type. For example, table "t" with {"a","TEXT","b","LONG"} yields
        // "CREATE TABLE IF NOT EXISTS t (a TEXT,b LONG);".
        for(int i = 0; i < kv.length; i +=2){
            sb.append(kv[i]).append(" ").append(kv[i+1]);
            // A comma goes after every pair except the last, which ends at index kv.length-2.
            if(i < kv.length -2){
                sb.append(",");
            }
        }
        sb.append(");");
        TLog.d(TAG, "generateCreateTableSqlClause: " + sb.toString());
        return sb.toString();
    }

}
