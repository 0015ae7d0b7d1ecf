/*
 * Opens the legacy SQLite database through one shared helper, upgrades its old schema and moves
 * its tables into DBFlow. getInstance creates the helper lazily with the application context.
 * DatabaseConverter calls back into the same helper for the writable database when it drops
 * tables. handoverDatabaseToDBFlow runs the three table conversions and records completion in
 * preferences.
 */
package com.daltedex.andes.model.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;

/**
 * Class that's responsible to interact with full DB (version, migrations, etc.)
 */
public class TPDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "TPDatabaseHelper";

    /**
     * onUpgrade handles only old versions 1 and 2, so raising this number needs a matching case
     * there, or opening an existing database throws.
     */
    static final int DATABASE_VERSION = 3;

    public static final String DATABASE_NAME = "touchpalandes.db";

    private static TPDatabaseHelper sSingleton = null;

    private DatabaseConverter mDatabaseConverter;

    protected TPDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mDatabaseConverter = new DatabaseConverter(context);
    }

    public static synchronized TPDatabaseHelper getInstance() {
        if (sSingleton == null) {
            sSingleton = new TPDatabaseHelper(TPApplication.getAppContext());
        }

        return sSingleton;
    }

    /**
     * Creates no tables; a new database file is left empty apart from its version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        TLog.d(TAG, "onCreate TPDatabaseHelper");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TLog.d(TAG, "onUpgrade TPDatabaseHelper, oldVersion = " + oldVersion + ", newVersion = " + newVersion);
        // Case 1 has no break and falls through into case 2, so upgrading from 1 adds both avatar
        // columns and then user_type; upgrading from 2 adds only user_type.
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE contact_table ADD contact_avatar_path TEXT;");
                db.execSQL("ALTER TABLE " + TPDatabaseTables.UserSensitiveTables.USER_INFO.getTableName() +
                        " ADD user_avatar_path TEXT;");
            case 2:
                db.execSQL("ALTER TABLE " + TPDatabaseTables.UserSensitiveTables.USER_INFO.getTableName() +
                        " ADD user_type LONG;");
                break;
            default:
                throw new IllegalStateException(
                        "onUpgrade() with unexpected oldVersion: " + oldVersion);
        }
    }

    /**
     * Only logs, overriding SQLiteOpenHelper's default of throwing on a downgrade, so a database
     * with a higher stored version keeps its schema as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TLog.d(TAG, "onDowngrade TPDatabaseHelper, oldVersion = " + oldVersion + ", newVersion = " + newVersion);
    }

    /**
     * 将数据库由原始的通讯录，添加成员表等过渡到DBFlow里面来管理
     * @return 返回是否有表被转移
     */
    public boolean handoverDatabaseToDBFlow() {
        boolean hasHandOverFinished = false;
        // The three conversions run in the order users, call log, groups, each one
        // unconditionally, so an empty table does not skip the others.
        if (!PrefUtil.getKeyBoolean("has_updated_to_dbflow", false)) {
            if (mDatabaseConverter.convertUserInfoTable()) {
                hasHandOverFinished = true;
            }

            if (mDatabaseConverter.convertCallLogTable()){
                hasHandOverFinished = true;
            }

            if (mDatabaseConverter.convertGroupInfoTable()) {
                hasHandOverFinished = true;
            }

            // The flag is stored only when some rows moved; if every legacy table was empty, later
            // calls run the conversions again.
            if (hasHandOverFinished) {
                PrefUtil.setKey("has_updated_to_dbflow", true);
            }
        }

        return hasHandOverFinished;
    }
}
