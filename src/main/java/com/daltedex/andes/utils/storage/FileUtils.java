/*
 * Wraps java.io file operations for the app's storage. Each IOException is caught and logged
 * through TLog, so callers see a null result, an empty file or nothing at all. copyStream is the
 * single byte loop behind the copy, write and read methods, and it never closes the streams it is
 * given, which lets unZipAssets write each zip entry while keeping the archive open. The class
 * also starts a chmod process and builds the package-installer intent.
 */
package com.daltedex.andes.utils.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.daltedex.andes.tools.debug.TLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers. Failures are logged, never thrown.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final int BUFFER_SIZE = 8192;

    public static boolean isFileExists(File file) {
        return file != null && file.exists();
    }

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * A missing file gives 0 rather than an error.
     */
    public static long getFileLength(String path) {
        return new File(path).length();
    }

    /**
     * A failed delete only logs a warning; a null or missing file is ignored.
     */
    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            TLog.w(TAG, "deleteFile: cannot delete %s", file);
        }
    }

    /** Deletes a directory with everything in it. */
    public static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        // Children are removed first because a directory must be empty to be deleted. listFiles
        // returns null for a plain file, which then falls through to deleteFile, so a file passed
        // here is deleted too.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDir(child);
                } else {
                    deleteFile(child);
                }
            }
        }
        deleteFile(dir);
    }

    /** Copies the stream to the end; neither stream is closed. */
    public static void copyFile(InputStream in, OutputStream out) {
        try {
            copyStream(in, out);
        } catch (IOException e) {
            TLog.printStackTrace(e);
        }
    }

    /**
     * Reads until -1, which for a ZipInputStream means the end of the current entry, not of the
     * archive; the 8 KB buffer bounds memory for any size.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    public static void copyFile(File src, File dst) {
        if (!isFileExists(src)) {
            TLog.w(TAG, "copyFile: no file %s", src);
            return;
        }
        // Missing parent directories of the destination are created first; an existing destination
        // is overwritten.
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copyFile(in, out);
        } catch (IOException e) {
            TLog.printStackTrace(e);
        }
    }

    public static void writeToFile(File file, InputStream in) {
        // Only the output file is closed; the input stream stays open for the caller, which
        // unZipAssets relies on.
        try (OutputStream out = new FileOutputStream(file)) {
            copyFile(in, out);
        } catch (IOException e) {
            TLog.printStackTrace(e);
        }
    }

    /** Closes the stream if there is one; a failure is logged. */
    public static void closeSilently(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                TLog.printStackTrace(e);
            }
        }
    }

    /** Writes the bytes to the file; null data (a voice still to be downloaded) leaves it empty. */
    public static void writeByteArrayToFile(File file, byte[] data) {
        // Opening the stream creates or truncates the file before any data is written.
        try (OutputStream out = new FileOutputStream(file)) {
            if (data != null) {
                out.write(data);
            }
        } catch (IOException e) {
            TLog.printStackTrace(e);
        }
    }

    /** The whole file, or null when it cannot be read. */
    public static byte[] readAudioBytesFromFile(File file) {
        // Reads any file into memory, not only audio; the whole length is buffered at once.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            return out.toByteArray();
        } catch (IOException e) {
            TLog.printStackTrace(e);
            return null;
        }
    }

    /** The file as UTF-8 text, or null when it cannot be read. */
    public static String readStringFromFile(File file) {
        // The bytes come through readAudioBytesFromFile, so a read failure after the existence
        // check also returns null.
        if (!isFileExists(file)) {
            return null;
        }
        byte[] data = readAudioBytesFromFile(file);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** The object serialized in the file, or null. */
    public static Object readObjectFromFile(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            TLog.printStackTrace(e);
            return null;
        }
    }

    /** Keeps only the last {@code size} bytes of the file. */
    public static void truncateFileFromEnd(String path, int size) {
        File file = new File(path);
        // Files no longer than size are left untouched. For a 10000-byte file and size 4000, bytes
        // 6000–9999 are read, written at offset 0, and the file is cut to 4000 bytes.
        long length = file.length();
        if (!file.exists() || length <= size) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // The kept tail is held in memory whole, so size sets the buffer size.
            byte[] tail = new byte[size];
            raf.seek(length - size);
            raf.readFully(tail);
            raf.seek(0);
            raf.write(tail);
            raf.setLength(size);
        } catch (IOException e) {
            TLog.printStackTrace(e);
        }
    }

    /** Extracts a zip from the assets into {@code outputDir}; existing files are kept unless {@code overwrite}. */
    public static void unZipAssets(Context context, String assetName, String outputDir, boolean overwrite) {
        File root = new File(outputDir);
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(root, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else if (overwrite || !target.exists()) {
                    target.getParentFile().mkdirs();
                    // writeToFile reads only to the end of this entry and leaves the zip stream
                    // open for getNextEntry.
                    writeToFile(target, zip);
                }
            }
        } catch (IOException e) {
            TLog.printStackTrace(e);
        }
    }

    public static void chmod(String mode, String path) {
        try {
            // waitFor blocks until the chmod process exits; its exit code is not checked.
            Runtime.getRuntime().exec(new String[]{"chmod", mode, path}).waitFor();
        } catch (IOException | InterruptedException e) {
            TLog.printStackTrace(e);
        }
    }

    public static Intent installIntent(String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
        // The new-task flag lets installApp start the installer from any Context, not only from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void installApp(Context context, String apkPath) {
        context.startActivity(installIntent(apkPath));
    }
}
