/*
 * Static helpers that copy files and Android asset trees, delete directory trees and run external
 * commands such as chmod. copyFile and copyAssetFile pass bytes through transferStream, which
 * reads and writes 4096 bytes at a time. copyAssetDir walks an asset folder recursively and
 * rebuilds it under a destination directory. It decides whether an entry is a file or a folder by
 * whether opening it succeeds. Errors are printed and not rethrown, so void methods return
 * quietly, boolean ones return false, and runCommand returns an empty string.
 */
package com.daltedex.usage;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class FileUtil {
    /**
     * Bytes moved per loop pass in transferStream, so a 10,000-byte stream takes three passes:
     * 4096, 4096 and 1808.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Reads the whole error stream before standard output, so the result is stderr, then a
     * newline, then stdout. If the process cannot start, the result is "" rather than null.
     */
    private static String runCommand(String[] command) {
        String result = null;
        ProcessBuilder builder = new ProcessBuilder(command);
        Process process = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        InputStream errorStream = null;
        try {
            byte[] buff;
            int data;
            outputStream = new ByteArrayOutputStream();
            process = builder.start();
            errorStream = process.getErrorStream();
            // read() returns one byte at a time, or -1 at the end of the stream.
            while ((data = errorStream.read()) != -1) {
                outputStream.write(data);
            }
            // The separator is written even when both streams are empty, so a silent command
            // yields "\n".
            outputStream.write('\n');
            inputStream = process.getInputStream();
            while ((data = inputStream.read()) != -1) {
                outputStream.write(data);
            }
            buff = ((ByteArrayOutputStream) outputStream).toByteArray();
            // Decodes the bytes with the platform default charset.
            result = new String(buff);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (errorStream != null) {
                    errorStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs in finally, so the process is ended whether reading succeeded or threw.
            if (process != null) {
                process.destroy();
            }
        }

        return result == null ? "" : result;
    }

    /**
     * Depth-first: children are deleted before their directory, because a directory must be empty
     * before it can be deleted.
     */
    private static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File item : files) {
                deleteRecursively(item);
            }
        }
        file.delete();
    }

    /**
     * Does nothing when src is missing. Otherwise dest is created if needed, then overwritten from
     * its start, because FileOutputStream truncates it.
     */
    static void copyFile(File src, File dest) {
        if (src.exists()) {
            if (!dest.exists()) {
                try {
                    dest.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(src);
                outputStream = new FileOutputStream(dest);
                transferStream(inputStream, outputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Copies until read returns -1 or 0, then flushes. It closes neither stream, so the caller
     * must close both.
     */
    private static void transferStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /**
     * Mode and path go in as separate arguments, so no shell parses them. The command's output is
     * discarded.
     */
    private static void chmod(String mode, String path) {
        runCommand(new String[] {"chmod", mode, path});
    }

    /**
     * filename is an asset path appended to destination, so "a/b.txt" with "/d" is written to
     * "/d/a/b.txt". That parent folder must already exist. Returns true only if no IOException
     * occurred.
     */
    private static boolean copyAssetFile(AssetManager assetManager, String filename, String destination) {
        boolean result = false;
        try {
            InputStream in = assetManager.open(filename);
            OutputStream out = new FileOutputStream(destination + File.separator + filename);
            transferStream(in, out);
            out.close();
            in.close();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static boolean copyAssetDir(AssetManager assetManager, String path, String destination) {
        boolean result = false;
        try {
            String[] files = assetManager.list(path);
            // An empty list means a plain file or an empty folder. Either way the method returns
            // false, and a caller that gets false stops its own copy.
            if (files.length == 0) {
                // nothing listed under this path
                return result;
            }

            // The folder is created before its entries are copied, so copyAssetFile always finds
            // its parent directory.
            File dir = new File(destination + File.separator + path);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // Entries are copied in list order, and the loop stops at the first failure. Entries
            // already copied stay on disk.
            for (String file : files) {
                String file_path = path + File.separator + file;
                try {
                    // to check whether a file or directory
                    assetManager.open(file_path).close();
                    if (!copyAssetFile(assetManager, file_path, destination)) {
                        return result;
                    }
                } catch (Exception e) {
                    // it should be a directory
                    if (!copyAssetDir(assetManager, file_path, destination)) {
                        return result;
                    }
                }
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
