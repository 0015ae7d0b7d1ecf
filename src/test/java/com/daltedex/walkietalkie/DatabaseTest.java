/*
 * Robolectric tests of the DBFlow database named by TPAndesDatabase. They cover its creation when
 * the app starts, the upgrade of a version-1 file, the hand-over of a legacy per-account database
 * at login, and the content types of two providers. andes returns DBFlow's writable database, and
 * user reads one UserMetaInfo row by id. Tests that need an old file write it with plain
 * SQLiteDatabase calls and close it before FlowManager.init or login opens it. That way the app's
 * upgrade code sees the version stored in the file.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.model.database.TPAndesDatabase;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.model.metainfo.GroupMetaInfo_Table;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo_Table;
import com.daltedex.andes.model.provider.CallLogInfoProvider;
import com.daltedex.andes.model.provider.ChatMemberInfoProvider;
import com.daltedex.andes.model.provider.DatabaseUriHelper;
import com.daltedex.andes.net.Backend;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The DBFlow database: created at the app's start, migrated from an older file, and the legacy database handed over at login. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Fetches the writable database DBFlow holds for TPAndesDatabase; opening it runs creation or
     * upgrade when they are due.
     */
    private static SQLiteDatabase andes() {
        return FlowManager.getDatabase(TPAndesDatabase.DATABASE_NAME).getWritableDatabase();
    }

    /**
     * Returns null when no row has that user id.
     */
    private static UserMetaInfo user(String userId) {
        return SQLite.select().from(UserMetaInfo.class).where(UserMetaInfo_Table.userId.eq(userId)).querySingle();
    }

    /** The app's start creates the database at the version TPAndesDatabase gives, with every table; rows read back. */
    @Test
    public void startCreatesTheDatabaseWithEveryTable() {
        new AppHost();
        SQLiteDatabase db = andes();
        assertEquals(TPAndesDatabase.VERSION, db.getVersion());
        // The file sits in the app's database directory, under the database name plus ".db".
        assertEquals(AppHost.app().getDatabasePath(TPAndesDatabase.DATABASE_NAME + ".db").getPath(), db.getPath());
        // SQL gives AND priority over OR, so the count is every table whose name ends in "Info"
        // plus any object named PJSIPCSeqRecord.
        assertEquals(9, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name LIKE '%Info' OR name = 'PJSIPCSeqRecord'", null));

        // Saves a user with id, nickname and type 6 and null for the two middle values; both
        // fields read back from the table.
        UserMetaInfoManager.getInst().addUserMetaInfoToDatabase("u7", "Ann", null, null, 6);
        assertEquals("Ann", user("u7").userNickname);
        assertEquals(6, user("u7").userType);
    }

    /** A file an old version wrote (version 1) is brought up to the current version, keeping its rows. */
    @Test
    public void anOlderDatabaseIsMigratedKeepingItsRows() {
        new AppHost();
        File file = AppHost.app().getDatabasePath(TPAndesDatabase.DATABASE_NAME + ".db");
        // Deletes the file the host created, so the old schema can be written in its place.
        AppHost.app().deleteDatabase(file.getName());
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version-1 schema lacks columns written after the upgrade, such as constellation,
        // inviterUserId and emoticonUrl.
        old.execSQL("CREATE TABLE UserMetaInfo(userId TEXT, userType INTEGER, userAvatarPath TEXT, userGender TEXT, userNickname TEXT,"
                + " contactPhoneNumber TEXT, contactId INTEGER, contactPhotoId INTEGER, contactName TEXT, PRIMARY KEY(userId))");
        old.execSQL("CREATE TABLE GroupMetaInfo(groupId TEXT, groupName TEXT, isSilent INTEGER, groupUserIdList TEXT, PRIMARY KEY(groupId))");
        old.execSQL("CREATE TABLE CallLogMetaInfo(peerId TEXT, peerType INTEGER, callLogStatus INTEGER, lastTalkTimestamp INTEGER, PRIMARY KEY(peerId))");
        old.execSQL("CREATE TABLE ChatMessageMetaInfo(timestamp INTEGER, peerId TEXT, senderId TEXT, isUnread INTEGER, messageType INTEGER,"
                + " messageContent TEXT, PRIMARY KEY(timestamp))");
        old.execSQL("INSERT INTO UserMetaInfo(userId, userType, userNickname) VALUES (?, ?, ?)", new Object[]{"u8", 6, "Bob"});
        old.execSQL("INSERT INTO GroupMetaInfo(groupId, groupName) VALUES (?, ?)", new Object[]{"g1", "Hikers"});
        // Marking the file as version 1 makes DBFlow upgrade it when it is next opened.
        old.setVersion(1);
        old.close();

        // Reinitializing DBFlow reopens the file and runs the upgrade to TPAndesDatabase.VERSION.
        FlowManager.init(AppHost.app());
        assertEquals(TPAndesDatabase.VERSION, andes().getVersion());
        UserMetaInfo bob = user("u8");
        assertEquals("Bob", bob.userNickname);
        // Saving a column the version-1 table lacked shows the upgrade added it while keeping the
        // old row.
        bob.constellation = "leo";
        bob.save();
        assertEquals("leo", user("u8").constellation);
        GroupMetaInfo group = SQLite.select().from(GroupMetaInfo.class).where(GroupMetaInfo_Table.groupId.eq("g1")).querySingle();
        assertEquals("Hikers", group.groupName);
        group.inviterUserId = "u8";
        group.save();
        ChatMessageMetaInfo message = new ChatMessageMetaInfo();
        message.peerId = "u8";
        message.emoticonUrl = "local://wow.gif";
        message.save();
        assertEquals("local://wow.gif", SQLite.select().from(ChatMessageMetaInfo.class).queryList().get(0).emoticonUrl);
        // The call-log table existed but held no rows, and after the upgrade it is still empty.
        assertTrue(SQLite.select().from(CallLogMetaInfo.class).queryList().isEmpty());
    }

    /** A legacy database (version 1) is upgraded and its tables are copied through the providers at login. */
    @Test
    public void loginHandsTheLegacyDatabaseOver() {
        new AppHost();
        // Legacy tables carry the account number in their names, so login as that number must find
        // them.
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(AppHost.app().getDatabasePath("touchpalandes.db"), null);
        legacy.execSQL("CREATE TABLE contact_table(_id INTEGER PRIMARY KEY, name TEXT)");
        legacy.execSQL("CREATE TABLE table_user_info_13800138000(user_id TEXT, phone_number TEXT, user_name TEXT)");
        legacy.execSQL("CREATE TABLE table_call_log_13800138000(call_log_identifier TEXT, call_type INTEGER, call_log_status INTEGER,"
                + " last_talk_timestamp INTEGER)");
        legacy.execSQL("CREATE TABLE table_group_info_13800138000(group_identifier TEXT, user_list TEXT, group_name TEXT, group_attitude INTEGER)");
        legacy.execSQL("INSERT INTO table_user_info_13800138000 VALUES (?, ?, ?)", new Object[]{"u9", "+8613900000009", "Cy"});
        legacy.execSQL("INSERT INTO table_call_log_13800138000 VALUES (?, ?, ?, ?)", new Object[]{"u9", 0, 5, 1234});
        // group_attitude 1 must become isSilent true in the copied group.
        legacy.execSQL("INSERT INTO table_group_info_13800138000 VALUES (?, ?, ?, ?)", new Object[]{"7@group.chubao.cn", "u9", "Old", 1});
        // Version 1 here; after login the file is at version 3.
        legacy.setVersion(1);
        legacy.close();

        // Login copies the legacy tables into DBFlow and records the backend user id as the
        // account id.
        String userId = Backend.login("13800138000").userid;
        assertEquals(userId, PrefEssentialUtil.getKeyString("account_user_id", ""));
        assertEquals("Cy", user("u9").userNickname);
        assertEquals("+8613900000009", user("u9").contactPhoneNumber);
        CallLogMetaInfo log = SQLite.select().from(CallLogMetaInfo.class).queryList().get(0);
        assertEquals(1234, log.lastTalkTimestamp);
        GroupMetaInfo group = SQLite.select().from(GroupMetaInfo.class).queryList().get(0);
        assertEquals("Old", group.groupName);
        assertTrue(group.isSilent);
        // This preference marks the hand-over as done.
        assertTrue(PrefUtil.getKeyBoolean("has_updated_to_dbflow", false));
        legacy = SQLiteDatabase.openDatabase(AppHost.app().getDatabasePath("touchpalandes.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(3, legacy.getVersion());
        // No table matching 'table_%' is left, so the legacy tables were dropped after the copy.
        try (Cursor tables = legacy.rawQuery("SELECT name FROM sqlite_master WHERE name LIKE 'table_%'", null)) {
            assertFalse(tables.moveToFirst());
        }
        legacy.close();
    }

    /** The user table and the call log each keep their own content type, the one of their own provider. */
    @Test
    public void theUserTableAndTheCallLogKeepTheirOwnContentTypes() {
        new AppHost();
        // The stored account number decides which tables the URIs point to.
        PrefEssentialUtil.setKey("touchpal_phonenumber_account", "13800138000");
        DatabaseUriHelper uris = new DatabaseUriHelper();
        // Each URI's type must contain the authority of its own provider, the user table's and the
        // call log's.
        assertTrue(AppHost.app().getContentResolver().getType(uris.getContentUriForUser()).contains(ChatMemberInfoProvider.AUTHORITY));
        assertTrue(AppHost.app().getContentResolver().getType(uris.getContentUriForCallLogRaw()).contains(CallLogInfoProvider.AUTHORITY));
    }
}
