/*
 * Saves one object to a file in the app's private internal storage with Java serialization and
 * reads it back later. write and read share only the file name, so read returns whatever the last
 * successful write under that name stored. Both methods report failure through their return value
 * and a logged stack trace instead of throwing the I/O exceptions they catch.
 */
package com.daltedex.andes.utils.debug;

import android.content.Context;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;

public class SerializeUtil {

    /**
     * Returns true only once writeObject has finished; a write that fails after the file is opened
     * leaves a partial file, which read later logs as a stream error and answers with null.
     */
    public static boolean write(String targetFileName, Object object) {
        boolean result = false;
        ObjectOutputStream writer = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name; the object and everything it
            // references must be Serializable, or writeObject throws NotSerializableException, an
            // IOException caught below.
            writer = new ObjectOutputStream(TPApplication.getAppContext().openFileOutput(targetFileName, Context.MODE_PRIVATE));
            if (writer != null) {
                writer.writeObject(object);
                result = true;
            }
        } catch (FileNotFoundException e) {
            TLog.printStackTrace(e);
        } catch (IOException e) {
            TLog.printStackTrace(e);
        } finally {
            // Closed on every path so the file descriptor is released; a close failure does not
            // change the result.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    //ignored
                }
            }
        }
        return result;
    }

    /**
     * Returns null when nothing was saved under this name, when null itself was saved, or when
     * decoding fails; callers cast the result to the type they wrote.
     */
    public static Object read(String targetFileName) {
        Object result = null;
        ObjectInputStream reader = null;
        try {
            reader = new ObjectInputStream(TPApplication.getAppContext().openFileInput(targetFileName));
            if (reader != null) {
                // The stored class must still be loadable and compatible, otherwise
                // ClassNotFoundException or a stream exception is logged and null returned.
                result = reader.readObject();
            }
        } catch (FileNotFoundException e) {
            //nothing saved yet
        } catch (StreamCorruptedException e) {
            TLog.printStackTrace(e);
        } catch (OptionalDataException e) {
            TLog.printStackTrace(e);
        } catch (ClassNotFoundException e) {
            TLog.printStackTrace(e);
        } catch (IOException e) {
            TLog.printStackTrace(e);
        } catch (IllegalArgumentException e) {
            // openFileInput throws this for a name containing a path separator.
            TLog.printStackTrace(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    //ignored
                }
            }
        }
        return result;
    }
}
