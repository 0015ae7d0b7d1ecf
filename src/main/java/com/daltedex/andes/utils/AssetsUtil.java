/*
 * Loads per-device volume settings from a sound config table, taking its lines either from a copy
 * of the bundled asset in the app's files directory or from a download. readSoundTimes copies the
 * asset there on first use, then feeds each line to readSoundValues, which writes the listen and
 * talk volumes of a line matching this device into PrefUtil. AliyunUtil sends downloaded lines
 * through the same method, so whichever source is read last sets the stored values.
 */
package com.daltedex.andes.utils;

import android.os.Build;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.utils.storage.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetsUtil {

    public final static String SOUND_CONFIG = "soundconfig";

    /**
     * 将assets下的文件复制到应用的文件目录
     *
     * @param assetFileName assets下的文件名
     */
    static void copyLocalMessageToFile(String assetFileName) {

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        File file = TPApplication.getAppContext().getFileStreamPath(assetFileName);
        try {
            inputStream = TPApplication.getAppContext().getAssets().open(assetFileName);
            fileOutputStream = new FileOutputStream(file);
            FileUtils.copyFile(inputStream, fileOutputStream);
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
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Keeps the listen and talk volumes of a sound config line that names this phone's maker and model. */
    static void readSoundValues(String line) {
        // The character right after the maker name is taken as the separator. For example, with
        // maker MAKER and model X1, the line MAKER;X1;0.5,0.9 gives the separator ';' and the rest
        // X1;0.5,0.9, so 0.5 and 0.9 are stored. A line for model X10 fails the check because the
        // character after X1 is '0'.
        if (line.startsWith(Build.MANUFACTURER)) {
            char separator = line.charAt(Build.MANUFACTURER.length());
            line = line.substring(Build.MANUFACTURER.length() + 1);
            if (line.startsWith(Build.MODEL) && line.length() > Build.MODEL.length()
                    && line.charAt(Build.MODEL.length()) == separator) {
                line = line.substring(Build.MODEL.length() + 1);
                // Text after the second value is ignored. A missing second value or a non-number
                // throws an exception that is left to the caller.
                String listenSoundValue = line.split(",")[0];
                String talkSoundValue = line.split(",")[1];
                float listenSoundValueFloat = Float.valueOf(listenSoundValue);
                float talkSoundValueFloat = Float.valueOf(talkSoundValue);
                PrefUtil.setKey("listen_sound_value", listenSoundValueFloat);
                PrefUtil.setKey("talk_sound_value", talkSoundValueFloat);
            }
        }
    }

    public static void readSoundTimes() {
        File soundFile = TPApplication.getAppContext().getFileStreamPath(SOUND_CONFIG);
        if (soundFile == null) {
            return;
        }
        // The asset is copied only when no local copy exists, so a copy already in place is read
        // instead.
        if (!soundFile.exists()) {
            AssetsUtil.copyLocalMessageToFile(SOUND_CONFIG);
            soundFile = TPApplication.getAppContext().getFileStreamPath(SOUND_CONFIG);
        }
        if (soundFile != null && soundFile.exists()) {
            BufferedReader bis = null;
            String line;
            try {
                bis = new BufferedReader(new InputStreamReader(new FileInputStream(soundFile)));
                // Reading stops at the first empty line, and each matching line overwrites the
                // volumes stored by an earlier one.
                while ((line = bis.readLine()) != null && !android.text.TextUtils.isEmpty(line)) {
                    readSoundValues(line);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
