/*
 * Describes one SQLite database for the DBFlow library. The constructor registers nine model
 * classes with the shared holder, files each model under its table name and adapter, and lists
 * schema migrations keyed by version number. The overridden methods then supply fixed settings, a
 * version of 14 and a name, which the base definition and the open helper read when the database
 * is created or upgraded. The maps and lists being filled are inherited from the base class and
 * are populated once, during construction.
 */
package com.raizlabs.android.dbflow.config;

import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Adapter;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo_Adapter;
import com.daltedex.andes.model.metainfo.CustomRingMetaInfo;
import com.daltedex.andes.model.metainfo.CustomRingMetaInfo_Adapter;
import com.daltedex.andes.model.metainfo.GlideRequestMetaInfo;
import com.daltedex.andes.model.metainfo.GlideRequestMetaInfo_Adapter;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.model.metainfo.GroupMetaInfo_Adapter;
import com.daltedex.andes.model.metainfo.MessageReminderMetaInfo;
import com.daltedex.andes.model.metainfo.MessageReminderMetaInfo_Adapter;
import com.daltedex.andes.model.metainfo.PJSIPCSeqRecord;
import com.daltedex.andes.model.metainfo.PJSIPCSeqRecord_Adapter;
import com.daltedex.andes.model.metainfo.PJSIPCallMetaInfo;
import com.daltedex.andes.model.metainfo.PJSIPCallMetaInfo_Adapter;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo_Adapter;
import com.daltedex.andes.model.migration.MigrationToVersion10;
import com.daltedex.andes.model.migration.MigrationToVersion12;
import com.daltedex.andes.model.migration.MigrationToVersion2;
import com.daltedex.andes.model.migration.MigrationToVersion6;
import com.daltedex.andes.model.migration.MigrationToVersion7;
import com.daltedex.andes.model.migration.MigrationToVersion8;
import com.daltedex.andes.model.migration.MigrationToVersion9;
import com.raizlabs.android.dbflow.sql.migration.Migration;
import com.raizlabs.android.dbflow.structure.database.FlowSQLiteOpenHelper;
import com.raizlabs.android.dbflow.structure.database.OpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class TPAndesDatabaseandes_Database extends BaseDatabaseDefinition {
  /**
   * Each putDatabaseForTable call maps a model class to this definition so the holder can find the
   * database that owns that table. The same nine classes later receive adapters, so a new model
   * must be added in both places.
   */
  public TPAndesDatabaseandes_Database(final DatabaseHolder holder) {
    holder.putDatabaseForTable(GlideRequestMetaInfo.class, this);
    holder.putDatabaseForTable(PJSIPCSeqRecord.class, this);
    holder.putDatabaseForTable(CustomRingMetaInfo.class, this);
    holder.putDatabaseForTable(UserMetaInfo.class, this);
    holder.putDatabaseForTable(ChatMessageMetaInfo.class, this);
    holder.putDatabaseForTable(CallLogMetaInfo.class, this);
    holder.putDatabaseForTable(MessageReminderMetaInfo.class, this);
    holder.putDatabaseForTable(GroupMetaInfo.class, this);
    holder.putDatabaseForTable(PJSIPCallMetaInfo.class, this);
    // Each migration list is stored in migrationMap before it is filled. Because the map holds the
    // list reference, adding to the list afterwards still reaches the stored entry. Keys are
    // schema versions, and here each holds one migration bound to the table it alters.
    List<Migration> migrations2 = new ArrayList<>();
    migrationMap.put(2, migrations2);
    migrations2.add(new MigrationToVersion2(GroupMetaInfo.class));
    List<Migration> migrations6 = new ArrayList<>();
    migrationMap.put(6, migrations6);
    migrations6.add(new MigrationToVersion6(ChatMessageMetaInfo.class));
    List<Migration> migrations7 = new ArrayList<>();
    migrationMap.put(7, migrations7);
    migrations7.add(new MigrationToVersion7(GroupMetaInfo.class));
    List<Migration> migrations8 = new ArrayList<>();
    migrationMap.put(8, migrations8);
    migrations8.add(new MigrationToVersion8(CallLogMetaInfo.class));
    List<Migration> migrations9 = new ArrayList<>();
    migrationMap.put(9, migrations9);
    migrations9.add(new MigrationToVersion9(UserMetaInfo.class));
    List<Migration> migrations10 = new ArrayList<>();
    migrationMap.put(10, migrations10);
    migrations10.add(new MigrationToVersion10(ChatMessageMetaInfo.class));
    // Versions 3 to 5, 11, 13 and 14 have no entry. For example, a store at version 8 has only
    // keys 9, 10 and 12 above it that are no higher than the current version 14.
    List<Migration> migrations12 = new ArrayList<>();
    migrationMap.put(12, migrations12);
    migrations12.add(new MigrationToVersion12(UserMetaInfo.class));
    // The string key is the name by which modelTableNames resolves a table back to its class. The
    // models list keeps the order in which the classes were registered.
    models.add(GlideRequestMetaInfo.class);
    modelTableNames.put("GlideRequestMetaInfo", GlideRequestMetaInfo.class);
    modelAdapters.put(GlideRequestMetaInfo.class, new GlideRequestMetaInfo_Adapter(holder));

    models.add(PJSIPCSeqRecord.class);
    modelTableNames.put("PJSIPCSeqRecord", PJSIPCSeqRecord.class);
    modelAdapters.put(PJSIPCSeqRecord.class, new PJSIPCSeqRecord_Adapter(holder));

    models.add(CustomRingMetaInfo.class);
    modelTableNames.put("CustomRingMetaInfo", CustomRingMetaInfo.class);
    modelAdapters.put(CustomRingMetaInfo.class, new CustomRingMetaInfo_Adapter(holder));

    models.add(UserMetaInfo.class);
    modelTableNames.put("UserMetaInfo", UserMetaInfo.class);
    modelAdapters.put(UserMetaInfo.class, new UserMetaInfo_Adapter(holder));

    models.add(ChatMessageMetaInfo.class);
    modelTableNames.put("ChatMessageMetaInfo", ChatMessageMetaInfo.class);
    modelAdapters.put(ChatMessageMetaInfo.class, new ChatMessageMetaInfo_Adapter(holder));

    models.add(CallLogMetaInfo.class);
    modelTableNames.put("CallLogMetaInfo", CallLogMetaInfo.class);
    modelAdapters.put(CallLogMetaInfo.class, new CallLogMetaInfo_Adapter(holder));

    models.add(MessageReminderMetaInfo.class);
    modelTableNames.put("MessageReminderMetaInfo", MessageReminderMetaInfo.class);
    modelAdapters.put(MessageReminderMetaInfo.class, new MessageReminderMetaInfo_Adapter(holder));

    models.add(GroupMetaInfo.class);
    modelTableNames.put("GroupMetaInfo", GroupMetaInfo.class);
    modelAdapters.put(GroupMetaInfo.class, new GroupMetaInfo_Adapter(holder));

    models.add(PJSIPCallMetaInfo.class);
    modelTableNames.put("PJSIPCallMetaInfo", PJSIPCallMetaInfo.class);
    modelAdapters.put(PJSIPCallMetaInfo.class, new PJSIPCallMetaInfo_Adapter(holder));

  }

  /**
   * The helper receives this definition and the listener inherited from the base class, and it
   * reads the settings returned below.
   */
  @Override
  public final OpenHelper createHelper() {
    return new FlowSQLiteOpenHelper(this, internalHelperListener);
  }

  /**
   * Returning false here and in the next three overrides leaves foreign keys, in-memory storage,
   * backup and consistency checks all turned off for a file-backed database.
   */
  @Override
  public final boolean isForeignKeysSupported() {
    return false;
  }

  @Override
  public final boolean isInMemory() {
    return false;
  }

  @Override
  public final boolean backupEnabled() {
    return false;
  }

  @Override
  public final boolean areConsistencyChecksEnabled() {
    return false;
  }

  /**
   * Raising this number is what marks an existing database file as outdated. Any new migration
   * belongs under a key no higher than this value.
   */
  @Override
  public final int getDatabaseVersion() {
    return 14;
  }

  /**
   * This is the base name of the database file. Changing it would point at a different file rather
   * than the existing data.
   */
  @Override
  public final String getDatabaseName() {
    return "andes";
  }
}
