/*
 * An in-memory Properties map backed by one file in the app's files directory. get and put touch
 * only memory, so load must run first to see stored values and save must run to keep changes.
 */
package com.daltedex.nativejsapis;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/** A key/value store for web pages, kept in a file of the app. */
public class NativeLocalStorage {
    private static final String TAG = "NativeLocalStorage";

    private final File mFile;
    private final Properties mItems = new Properties();

    public NativeLocalStorage(Context context, String fileName) {
        mFile = new File(context.getFilesDir(), fileName);
    }

    /** The value, or null when the key is not stored. */
    public String get(String key) {
        return mItems.getProperty(key);
    }

    public void put(String key, String value) {
        mItems.setProperty(key, value);
    }

    public void load() {
        if (!mFile.exists()) {
            return;
        }
        try (FileInputStream in = new FileInputStream(mFile)) {
            // Properties.load merges into the map: keys put before load are kept unless the file
            // also has them.
            mItems.load(in);
        } catch (IOException e) {
            Log.w(TAG, "load " + mFile + " failed: " + e);
        }
    }

    public void save() {
        // Opening the stream truncates the file first, so a failed store can leave the file empty
        // or partial.
        try (FileOutputStream out = new FileOutputStream(mFile)) {
            mItems.store(out, null);
        } catch (IOException e) {
            Log.w(TAG, "save " + mFile + " failed: " + e);
        }
    }
}
