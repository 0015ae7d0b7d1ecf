/*
 * Keeps the user's custom voice emojis. They persist as one Java-serialized ArrayList in
 * custom.json under the custom_voice_emotion directory, with each recording's audio beside it as
 * <name>.aud. The constructor loads that list once; mCustomEmojiList holds display order and
 * mEmojiMap indexes the same EmojiData objects by id. Each change through saveEmotionByte,
 * removeEmotionFile, exchangeBothEmoji or saveEmojiList updates memory first and then rewrites the
 * whole file.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import android.text.TextUtils;

import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.walkietalkie.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmojiCustomManager {
    private ArrayList<EmojiData> mCustomEmojiList;
    private HashMap<String, EmojiData> mEmojiMap;

    public EmojiCustomManager() {
        List<EmojiData> datas = loadCustomEmojiFromFile();
        mEmojiMap = new HashMap<>();
        if (datas != null && datas.size() != 0) {
            for (int i = 0; i < datas.size(); i++) {
                EmojiData emojiData = datas.get(i);
                // Loaded entries always get the play drawable, whatever image id they were saved
                // with.
                emojiData.imageResId = R.drawable.play;
                // If the file holds duplicate ids, the map keeps the last one while the list still
                // holds all of them.
                mEmojiMap.put(emojiData.id, emojiData);
            }
        }
        // A missing or unreadable file gives an empty list rather than null, so later add and
        // remove calls can use the list directly.
        if (datas == null) {
            mCustomEmojiList = new ArrayList<>();
        } else {
            mCustomEmojiList = new ArrayList<>(datas);
        }
    }

    private List<EmojiData> loadCustomEmojiFromFile() {
        File customEmotionDir = StorageManager.getInst().getDirectory("custom_voice_emotion");
        String fileName = customEmotionDir.getAbsolutePath() + File.separator + "custom.json";
        File customFile = new File(fileName);
        if (!customFile.exists()) {
            return null;
        }
        return readCustomEmojiFromFile(customFile);
    }

    private List<EmojiData> readCustomEmojiFromFile(File file) {
        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            objectInputStream = new ObjectInputStream(fileInputStream);
            ArrayList<EmojiData> dataList = (ArrayList<EmojiData>) objectInputStream.readObject();
            objectInputStream.close();
            return dataList;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Closing the object stream also closes the file stream beneath it; the file stream is
            // closed on its own only when the object stream could not be created.
            FileUtils.closeSilently(objectInputStream != null ? objectInputStream : fileInputStream);
        }
        // Any I/O or class-loading error ends here with null, which the constructor treats like a
        // missing file.
        return null;
    }

    private void writeCustomEmojiToFile(ArrayList<EmojiData> customList, File file) {
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(customList);
            objectOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeSilently(objectOutputStream != null ? objectOutputStream : fileOutputStream);
        }
    }

    private void saveCustomData() {
        File customEmotionDir = StorageManager.getInst().getDirectory("custom_voice_emotion");
        String fileName = customEmotionDir.getAbsolutePath() + File.separator + "custom.json";
        File customFile = new File(fileName);
        // FileOutputStream truncates existing content, so each save replaces the whole stored list
        // rather than appending to it.
        if (!customFile.exists()) {
            try {
                customFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writeCustomEmojiToFile(mCustomEmojiList, customFile);
    }

    private void addCustomEmoji(EmojiData emojiData) {
        if (emojiData != null) {
            mEmojiMap.put(emojiData.id, emojiData);
            // Inserting at index 0 keeps the newest recording first. Adding an id that already
            // exists replaces it in the map but leaves the old object in the list too.
            mCustomEmojiList.add(0, emojiData);
            saveCustomData();
        }
    }

    private void deleteCustomEmoji(String emojiId) {
        if (emojiId != null && mEmojiMap.containsKey(emojiId)) {
            EmojiData emojiData = mEmojiMap.get(emojiId);
            mEmojiMap.remove(emojiId);
            // List removal matches with equals, which EmojiData does not override, so it removes
            // the very object the map held.
            mCustomEmojiList.remove(emojiData);
            this.saveCustomData();
        }
    }

    public void saveEmojiList(ArrayList<EmojiData> datas) {
        // Only the list is replaced; mEmojiMap keeps its current entries.
        mCustomEmojiList = new ArrayList<>(datas);
        this.saveCustomData();
    }

    public void exchangeBothEmoji(EmojiData data1, EmojiData data2) {
        // indexOf also compares by identity, so both arguments must be the objects held in this
        // list; if either is absent, nothing changes.
        int loc1 = mCustomEmojiList.indexOf(data1);
        int loc2 = mCustomEmojiList.indexOf(data2);
        if (loc1 != -1 && loc2 != -1) {
            long tmp = data1.createTime;
            data1.createTime = data2.createTime;
            data2.createTime = tmp;
            // Each remove/add pair keeps the size unchanged, so loc2 still points at the right
            // slot: with [A, B, C], swapping A and C gives [C, B, C] after the first pair and [C,
            // B, A] after the second.
            mCustomEmojiList.remove(loc1);
            mCustomEmojiList.add(loc1, data2);
            mCustomEmojiList.remove(loc2);
            mCustomEmojiList.add(loc2, data1);
            this.saveCustomData();
        }
    }

    /**
     * Returns the live list, not a copy, so edits made by callers are written out on the next
     * save.
     */
    public ArrayList<EmojiData> getCustomEmojiList() {
        return mCustomEmojiList;
    }

    public HashMap<String, EmojiData> getCustomEmojiData() {
        return mEmojiMap;
    }

    public void saveEmotionByte(byte[] buffer, String emotionName) {
        long createMillis = System.currentTimeMillis();
        String path = null;
        if (null == buffer) {
            return;
        }
        File customEmotionDir = StorageManager.getInst().getDirectory("custom_voice_emotion");
        // The name serves as file name, id and title, which is why removeEmotionFile and
        // hasSameName can look entries up by it.
        String filePath = customEmotionDir.getAbsolutePath() + File.separator + emotionName + ".aud";
        if (customEmotionDir != null) {
            File emotionFile = new File(filePath);
            FileUtils.writeByteArrayToFile(emotionFile, buffer);
            path = emotionFile.getAbsolutePath();
        }
        this.addCustomEmoji(new EmojiData(emotionName, R.drawable.play, emotionName, path, createMillis));
    }

    public void removeEmotionFile(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        File customEmotionDir = StorageManager.getInst().getDirectory("custom_voice_emotion");
        String filePath = customEmotionDir.getAbsolutePath() + File.separator + uuid + ".aud";
        File f = new File(filePath);
        // Audio is deleted first, then the entry is removed by id and the list file rewritten; an
        // id missing from the map leaves the list file untouched.
        FileUtils.deleteFile(f);
        this.deleteCustomEmoji(uuid);
    }

    public boolean hasSameName(String name) {
        // Checks ids rather than titles; for recordings made by saveEmotionByte the two are the
        // same string.
        return mEmojiMap.keySet().contains(name);
    }
}
