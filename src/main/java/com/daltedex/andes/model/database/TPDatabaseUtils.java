/*
 * Copies a database file byte for byte from the app data directory to a timestamp-named .sqlite
 * file in a tpandesdata folder on external storage. The copy happens only when external storage is
 * writable and the source file exists. Any exception is logged and swallowed, and both channels
 * are closed in finally with close errors ignored.
 */
package com.daltedex.andes.model.database;

import android.os.Environment;

import com.daltedex.andes.tools.debug.TLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

public class TPDatabaseUtils {
    public static void backupDatabase(String dbName) {
        FileChannel src = null;
        FileChannel dst = null;
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                // java.io.File collapses the doubled separators, so this is the tpandesdata
                // directory directly under external storage.
                File exportDir = new File(sd, "//tpandesdata//");
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }
                // The source path is resolved against Environment.getDataDirectory() under a fixed
                // package directory, with dbName as the file name.
                String currentDBPath = "//data//com.daltedex.walkietalkie//databases//" + dbName;
                long timeStamp = new Date().getTime();
                // The current time in milliseconds names the copy, so each call writes a new file
                // instead of overwriting an earlier backup.
                String backupDBPath = timeStamp + ".sqlite";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(exportDir, backupDBPath);


                if (currentDB.exists()) {
                    src = new FileInputStream(currentDB).getChannel();
                    dst = new FileOutputStream(backupDB).getChannel();
                    // Requests the whole source size, starting at position 0 of the destination.
                    dst.transferFrom(src, 0, src.size());
                }
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
        } finally {
            // Each channel is checked for null and for being open, because either may never have
            // been opened when an earlier step failed or the source was missing.
            try {
                if (src != null && src.isOpen()) {
                    src.close();
                }

                if (dst != null && dst.isOpen()) {
                    dst.close();
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }
}
