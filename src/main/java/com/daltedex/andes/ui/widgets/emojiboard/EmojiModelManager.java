/*
 * Builds and serves the emoji lists shown in an emoji board: built-in icon, 3D and amused lists
 * from LocalEmoji, a recent-use list saved with Java serialization in app-private storage, custom
 * emoji from EmojiCustomManager, and downloaded voice emoticon groups from
 * DownloadVoiceEmoticonManager. The lazily created singleton runs prepareData in its constructor,
 * which restores the recent list from disk. saveEmojiItem changes that list only in memory, so
 * saveEmojiList must be called for a change to outlive the process. getEmojiGroups assembles the
 * board's tabs in a fixed order, and getFileBuffer turns an emoji into sound bytes from a 3D
 * source, a raw resource or a downloaded file, depending on which fields are set.
 * updateEmojiVersionFile refreshes a downloaded version.json on a background thread and sets the
 * next check for a day later.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.actionmanager.voiceemoticon.DownloadVoiceEmoticonManager;
import com.daltedex.andes.emoticon.EmoticonManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.AliyunUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.walkietalkie.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EmojiModelManager {
    private final String TAG = EmojiModelManager.class.getSimpleName();
    private List<EmojiData> mEmojiIconList;
    private List<EmojiData> mEmoji3DList;
    private List<EmojiData> mEmojiAmusedList;
    /**
     * Newest entry first; saveEmojiItem keeps it at MAX_RECENT_EMOJI_COUNT entries by replacing
     * the list, so other holders of the old reference are not trimmed.
     */
    private List<EmojiData> mRecentUseList;
    /**
     * Also shown as the recent group's subtitle in getEmojiGroups.
     */
    private final int MAX_RECENT_EMOJI_COUNT = 8;
    private static final String EMOJI_RECENT_PATH = "emoji_recent.temp";
    private EmojiCustomManager mCustomManager;
    /**
     * Volatile so that the double-checked locking in getInst never hands out a reference to an
     * instance that is only partly built.
     */
    private static volatile EmojiModelManager sInst;
    private static final String PATH_CUSTOM_PATH = "custom_emoji";
    public final static String ID_EMOJI_CONTENT_RECENT = "recent";
    public final static String ID_EMOJI_CONTENT_DEFAULT = "default";
    public final static String ID_EMOJI_CONTENT_MORE = "more";
    public final static String ID_EMOJI_CONTENT_CUSTOM = "custom";
    public final static String ID_EMOJI_CONTENT_3D = "3d";
    public final static String EMOJI_GROUP_SUBTITLE_CUSTOM_EMOJI = "CUSTOM_EMOJI";


    public static EmojiModelManager getInst() {
        if (null == sInst) {
            synchronized (EmojiModelManager.class) {
                if (null == sInst) {
                    sInst = new EmojiModelManager();
                }
            }
        }
        return sInst;
    }

    /**
     * Construction reads the recent-list file synchronously through prepareData, so the first
     * getInst call does file I/O on the calling thread.
     */
    public EmojiModelManager() {
        mCustomManager = new EmojiCustomManager();
        prepareData();
    }

    public EmojiCustomManager getCustomEmojiManager(){
        return mCustomManager;
    }

    /**
     * The three built-in lists are fixed-size Arrays.asList views over the LocalEmoji arrays, so
     * they cannot be added to or removed from.
     */
    public void prepareData() {

        mEmojiIconList = Arrays.asList(LocalEmoji.sEmojiIcon);
        mEmoji3DList = Arrays.asList(LocalEmoji.sEmoji3DIcon);
        mEmojiAmusedList = Arrays.asList(LocalEmoji.sEmojiAmuse);
        List<EmojiData> tmp = restoreEmojiList(EMOJI_RECENT_PATH);
        TLog.d(TAG, "prepareData restoreEmojiList=" + tmp);
        // Both a null result and an empty restored list fall back to the LocalEmoji default-use
        // set.
        if (tmp == null || tmp.size() == 0) {
            tmp = Arrays.asList(LocalEmoji.sEmojiDefaultUse);
        }else {
            // Restored entries are deserialized objects, so their image and sound resource ids are
            // overwritten from the current built-in entry with the same id; entries with no
            // built-in match, such as downloaded or 3D ones, keep their saved values, and the
            // inner loop has no break, so with duplicate ids the last match wins.
            List<EmojiData> localEmojis = new ArrayList<>(mEmojiIconList);
            localEmojis.addAll(mEmojiAmusedList);
            for (EmojiData item : tmp) {
                for(EmojiData localEmoji : localEmojis){
                    if(item.id.equals(localEmoji.id)) {
                        TLog.d(TAG,"user current image="+item.id);
                        item.imageResId = localEmoji.imageResId;
                        item.soundId = localEmoji.soundId;
                    }
                }
            }
        }

        // Copied into an ArrayList because the Arrays.asList fallback is fixed-size and
        // saveEmojiItem inserts and removes.
        mRecentUseList = new ArrayList<>(tmp);
    }

    /**
     * groupId is not used; the icon list is searched before the amused list and the first id match
     * wins, so 3D and downloaded emoji give null.
     */
    public EmojiData getEmojiDataFromId(String groupId, String id) {
        for (EmojiData data : mEmojiIconList) {
            if (data.id.equals(id)) {
                return data;
            }
        }
        for (EmojiData data : mEmojiAmusedList) {
            if (data.id.equals(id)) {
                return data;
            }
        }
        return null;
    }

    /**
     * Move-to-front: an existing entry with the same id is removed, breaking at once so the loop
     * never continues over a modified list and avoids ConcurrentModificationException. The given
     * object itself is then inserted at index 0. With 8 entries and a new id the list briefly
     * holds 9, and subList(0, 8) drops the oldest; with a repeated id the size stays the same.
     */
    public void saveEmojiItem(EmojiData data) {
        TLog.d(TAG, "saveEmojiItem = " + data.title+",dataszie="+mRecentUseList.size()+",id="+data.id);
        for (EmojiData tmp : mRecentUseList) {
            if (tmp.id.equals(data.id)) {
                TLog.d(TAG, "TMP=" + tmp.id);
                mRecentUseList.remove(tmp);
                break;
            }
        }
        mRecentUseList.add(0,data);
        TLog.d(TAG, "saveEmojiItem add finish="+mRecentUseList.size());
        if (mRecentUseList.size() > MAX_RECENT_EMOJI_COUNT){
            TLog.d(TAG, "saveEmojiItem remove last");
            mRecentUseList = new ArrayList<>(mRecentUseList.subList(0,MAX_RECENT_EMOJI_COUNT));
        }
    }

    /**
     * Drops downloaded entries whose sound file no longer exists; it iterates over a copy so that
     * removing from mRecentUseList does not break the loop, then returns the internal list itself
     * rather than the copy.
     */
    public List<EmojiData> getRecentUse() {
        List<EmojiData> tmp = new ArrayList<>(mRecentUseList);
        for (EmojiData data : tmp) {
            if (data.type == EmojiData.DownloadType.DOWNLOAD) {
                TLog.d(TAG, "data = " + data.toString());
                File file = new File(data.soundPath);
                if (!file.exists()) {
                    mRecentUseList.remove(data);
                }
            }
        }
        TLog.d(TAG, "prepareData =" + mRecentUseList.size());
        return mRecentUseList;
    }

    /**
     * Rebuilt on every call from the icon and amused lists plus a new EmojiData for each non-null
     * download map, read from its id, name, icon_text, image_path and file_name keys.
     */
    private List<EmojiData> getChooseEmoji() {

        List<EmojiData> emojis = new ArrayList<>(mEmojiIconList);
        emojis.addAll(mEmojiAmusedList);
        List<Map<String, Object>> downloads = DownloadVoiceEmoticonManager.getInst().getmDownloadEmoticonData();
        for (Map<String, Object> object : downloads) {
            if (object != null) {
                String id = object.get("id").toString();
                String title = object.get("name").toString();
                String icon_text = object.get("icon_text").toString();
                String image_path = object.get("image_path").toString();
                String soundPath = object.get("file_name").toString();
                EmojiData data = new EmojiData(id, icon_text, image_path, title, EmojiData.DownloadType.DOWNLOAD, true,
                        soundPath);
                emojis.add(data);
            }
        }
        return emojis;
    }

    /**
     * Tabs come in the order recent, default, 3D, custom, then one per downloaded group; the
     * default and recent ids also select how getFileBuffer resolves a sound path.
     */
    public ArrayList<EmojiGroup> getEmojiGroups() {
        ArrayList<EmojiGroup> emojis = new ArrayList<>();
        EmojiGroup group = new EmojiGroup();
        group.id = ID_EMOJI_CONTENT_RECENT;
        group.name = TPApplication.getAppContext().getString(R.string.emoji_text_recent);
        group.subTitile =  String.valueOf(MAX_RECENT_EMOJI_COUNT);
        group.typeface = TouchPalTypeface.ICON1;
        group.items = getRecentUse();
        group.reminder = false;
        group.type = EmojiData.DownloadType.PREINSTALL;
        emojis.add(group);


        EmojiGroup group1 = new EmojiGroup();
        group1.id = ID_EMOJI_CONTENT_DEFAULT;
        group1.name = TPApplication.getAppContext().getString(R.string.emoji_text_choose);
        group1.subTitile = "9";
        group1.typeface = TouchPalTypeface.ICON1;
        group1.reminder = false;
        group1.items = getChooseEmoji();
        group1.type = EmojiData.DownloadType.PREINSTALL;
        emojis.add(group1);

        //3d emoji
        EmojiGroup group2 = new EmojiGroup();
        group2.id = ID_EMOJI_CONTENT_3D;
        group2.name = TPApplication.getAppContext().getString(R.string.emoji_text_3d);
        group2.subTitile = "M";
        group2.typeface = TouchPalTypeface.ICON2;
        // needRemind gives true until the preference for this group is stored as false.
        group2.reminder = needRemind(ID_EMOJI_CONTENT_3D);
        group2.items = mEmoji3DList;
        group2.type = EmojiData.DownloadType.PREINSTALL;
        emojis.add(group2);

        EmojiGroup group3 = new EmojiGroup();
        group3.id = ID_EMOJI_CONTENT_CUSTOM;
        group3.name = TPApplication.getAppContext().getString(R.string.emoji_text_custom);
        group3.subTitile = EMOJI_GROUP_SUBTITLE_CUSTOM_EMOJI;
        group3.type= EmojiData.DownloadType.CUSTOM;
        group3.reminder = needRemind(ID_EMOJI_CONTENT_CUSTOM);
        group3.items = getCustomAndMoreEmoji();
        emojis.add(group3);

        ArrayList<EmojiGroup> groups = getDownLoadGroups();
        if (groups != null && groups.size() > 0) {
            emojis.addAll(groups);
        }
        return emojis;
    }


    /**
     * Inner (non-static) class, so each group keeps a reference to the manager; a plain holder
     * filled by getEmojiGroups and getDownLoadGroups.
     */
    public class EmojiGroup {
        public String id;
        public String subTitile;
        public String name;
        public List<EmojiData> items;
        public Typeface typeface;
        public boolean reminder;
        public String iconPath;
        public String flag;
        public EmojiData.DownloadType type;
    }

    /**
     * The key is the prefix followed by the group id, for example show_emoji_tab_new_flag3d for
     * the 3D tab; a missing key reads as true.
     */
    private boolean needRemind(String groupId) {
        return PrefUtil.getKeyBoolean("show_emoji_tab_new_flag" + groupId, true);
    }

    /**
     * Each non-null map becomes one group: its image_path is appended to AliyunUtil's emoticon
     * image path, and its items entry is cast unchecked to a list of maps and converted by
     * getGroupEmoji.
     */
    private ArrayList<EmojiGroup> getDownLoadGroups() {
        ArrayList<EmojiGroup> emojis = new ArrayList<>();
        List<Map<String, Object>> downloads = DownloadVoiceEmoticonManager.getInst()
                .getmDownloadedGroupVoiceEmoticonData();
        for (Map<String, Object> object : downloads) {
            if (object != null) {
                EmojiGroup group = new EmojiGroup();
                group.id = object.get("id").toString();
                group.name = object.get("name").toString();
                group.subTitile = object.get("sub_title").toString();
                group.iconPath = AliyunUtil.getTargetEmoticonImagePath() + object.get("image_path").toString();
                group.typeface = TouchPalTypeface.ICON1;
                List<Map<String, Object>> items = (List<Map<String, Object>>) object.get("items");
                group.items = getGroupEmoji(items);
                group.type = EmojiData.DownloadType.DOWNLOAD;
                emojis.add(group);
            }
        }
        return emojis;
    }

    /**
     * Works on a copy of the custom list and puts the "more" entry first unless the list already
     * starts with it; an empty custom list gives a list holding only "more", while a list whose
     * first entry has a different id gets "more" inserted before it.
     */
    private ArrayList<EmojiData> getCustomAndMoreEmoji() {
        ArrayList<EmojiData> customEmoji = mCustomManager.getCustomEmojiList();
        ArrayList<EmojiData> emojiDatas = new ArrayList<>(customEmoji);
        if (emojiDatas.size() == 0 || !emojiDatas.get(0).id.equals(ID_EMOJI_CONTENT_MORE)) {
            EmojiData moreData = new EmojiData(ID_EMOJI_CONTENT_MORE, R.drawable.play,
                    TPApplication.getAppContext().getString(R.string.emoji_item_customize), R.raw.emotion_wanan,
                    EmojiData.DownloadType.CUSTOM, true,EmojiData.AnimationType.TYPE_NONE);
            emojiDatas.add(0, moreData);
        }
        return emojiDatas;
    }

    /**
     * Uses the same key-to-field mapping as getChooseEmoji; null maps are skipped, and every
     * result is marked as a DOWNLOAD type.
     */
    private ArrayList<EmojiData> getGroupEmoji(List<Map<String, Object>> items) {
        ArrayList<EmojiData> emojis = new ArrayList<>();
        for (Map<String, Object> object : items) {
            if (object != null) {
                String id = object.get("id").toString();
                String title = object.get("name").toString();
                String icon_text = object.get("icon_text").toString();
                String image_path = object.get("image_path").toString();
                String soundPath = object.get("file_name").toString();
                EmojiData data = new EmojiData(id, icon_text, image_path, title, EmojiData.DownloadType.DOWNLOAD, true,
                        soundPath);
                emojis.add(data);
            }
        }
        return emojis;
    }

    /**
     * A fresh ArrayList is written so that the stored object matches the ArrayList cast in
     * restoreEmojiList. Opening the stream truncates the old file first, and any IOException,
     * including one from an element that is not Serializable, is only logged.
     */
    public void saveEmojiList() {
        TLog.d(TAG, "saveEmojiList = " + mRecentUseList.size());
        try {
            File file = TPApplication.getAppContext().getFileStreamPath(EMOJI_RECENT_PATH);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(new ArrayList<>(mRecentUseList));
                oos.flush();
                oos.close();
            }
            TLog.d(TAG, "saveEmojiList success ");
        } catch (FileNotFoundException e) {
            TLog.d(TAG, "FileNotFoundException.... " + e.getMessage());
        } catch (IOException e) {
            TLog.d(TAG, "IOException.... " + e.getMessage());
        }
    }

    /**
     * Only ClassCastException is caught, and readObjectFromFile's result is returned as is;
     * prepareData treats null or empty as no saved history. The generic element type is not
     * checked by the cast.
     */
    private ArrayList<EmojiData> restoreEmojiList(String path) {
        ArrayList<EmojiData> list = new ArrayList<>();
        try {
            File file = TPApplication.getAppContext().getFileStreamPath(path);
            list = (ArrayList<EmojiData>) FileUtils.readObjectFromFile(file);
            TLog.d(TAG, "Serializable EMOJI list restore succeed");
        } catch (ClassCastException e) {
            TLog.printStackTrace(e);
        }
        return list;
    }

    /**
     * The stored time defaults to 0, so the first call always starts the thread. The next check is
     * then set a day later whether or not the download succeeded.
     */
    public static void updateEmojiVersionFile() {
        final long updateTime = PrefUtil.getKeyLong("emoji_next_update_time", 0);
        if (updateTime < System.currentTimeMillis()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File emoticonDir = StorageManager.getInst().getDirectory(
                            "voice_emoticon_downloaded");
                    // A leftover tmp.json is deleted so that only this download's content can be
                    // renamed over version.json.
                    String tmpFileName = emoticonDir.getAbsolutePath() + File.separator + "tmp.json";
                    File file = new File(tmpFileName);
                    if (file.exists()) {
                        file.delete();
                    }

                    String url = AliyunUtil.getTargetEmoticonBucket() + "version.json";
                    // Downloading into tmp.json first means that a failed download leaves the
                    // existing version.json in place.
                    if (AliyunUtil.downloadFile(url, tmpFileName)) {
                        String versionJsonFilePath = emoticonDir.getAbsoluteFile() + File.separator
                                + "version.json";
                        File versionJsonFile = new File(versionJsonFilePath);
                        File tmpFile = new File(tmpFileName);
                        if (versionJsonFile.exists()) {
                            versionJsonFile.delete();
                        }
                        tmpFile.renameTo(versionJsonFile);
                        // If the refreshed data needs an update, the show_emoji_more_new_flag
                        // preference is set to true.
                        if(DownloadVoiceEmoticonManager.getInst().needUpdateData()){
                            PrefUtil.setKey("show_emoji_more_new_flag",true);
                        }
                    }
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int arithmetic
                    // before it widens to long.
                    long nextUpdate = System.currentTimeMillis() + 1000 * 60 * 60 * 24;
                    TLog.d(EmojiModelManager.class,"update="+updateTime+",next="+nextUpdate+",cuuren="+System.currentTimeMillis());
                    PrefUtil.setKey("emoji_next_update_time", nextUpdate);
                }}).start();
        }
    }

    /**
     * 取得表情对应的文件buffer
     * @param emojiData 表情
     * @param groupId 表情组id
     * @return 表情元数据产生的音频buffer
     */
    public byte[] getFileBuffer(EmojiData emojiData, String groupId) {
        // Null for a null emoji or an empty groupId; an empty array when no branch applies or an
        // IOException is caught; otherwise the bytes read.
        byte[] soundBuffer;
        if ((emojiData == null) || TextUtils.isEmpty(groupId)) {
            TLog.w(TAG, "getFileBuffer, illegal arguments: data=[%s], groupId=[%s]", emojiData, groupId);
            soundBuffer = null;
        } else {
            soundBuffer = new byte[0];
            try {
                EmojiData dataCopy = emojiData.copyEmoji();

                // Branch order matters: the 3D check runs first, then a nonzero raw resource id,
                // and soundPath is used only when both fail.
                if (EmoticonManager.is3DEmoticon(emojiData)) {
                    soundBuffer = EmoticonManager.getInst().getFileBuffer(emojiData.soundId);
                } else if(emojiData.soundId != 0) {
                    // 本地表情
                    try (AssetFileDescriptor afd = TPApplication.getAppContext().getResources().openRawResourceFd(emojiData.soundId);
                         FileInputStream fis = afd.createInputStream()) {
                        // Buffer length comes from the asset descriptor and is narrowed to int.
                        soundBuffer = new byte[(int)afd.getLength()];
                        fis.read(soundBuffer);
                    }
                } else if (!TextUtils.isEmpty(emojiData.soundPath)) {
                    // group表情

                    String audioDirName = StorageManager.getInst()
                            .getDirectory("voice_emoticon_downloaded").getAbsoluteFile().toString();
                    // Path resolution, with soundPath x.amr: group default gives
                    // <downloadDir>/x.amr; group recent uses soundPath unchanged as the full path;
                    // any other group, say abc, gives <downloadDir>/abc/x.amr.
                    if (groupId.equals(ID_EMOJI_CONTENT_DEFAULT)) {
                        audioDirName += File.separator + emojiData.soundPath;
                    } else if (groupId.equals(ID_EMOJI_CONTENT_RECENT)) {
                        audioDirName = emojiData.soundPath;
                    } else {
                        audioDirName += File.separator + groupId + File.separator + emojiData.soundPath;
                    }

                    dataCopy.soundPath = audioDirName;

                    File audio = new File(audioDirName);
                    try (FileInputStream fis = new FileInputStream(audio)) {
                        // Buffer size is the file length narrowed to int; a missing file throws
                        // FileNotFoundException, which is caught below and leaves the empty array.
                        soundBuffer = new byte[(int) audio.length()];
                        fis.read(soundBuffer);
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return soundBuffer;
    }

    /**
     * Resolves sound the same way as getFileBuffer but has no argument check, so it never returns
     * null; a null emojiData throws, and a null groupId throws only when the soundPath branch is
     * reached.
     */
    public byte[] getFilebufferFromSoundPath(EmojiData emojiData, String groupId) {
        byte[] soundBuffer = new byte[0];
        try {
            EmojiData dataCopy = emojiData.copyEmoji();

            if (EmoticonManager.is3DEmoticon(emojiData)) {
                soundBuffer = EmoticonManager.getInst().getFileBuffer(emojiData.soundId);
            } else if(emojiData.soundId != 0) {
                // 本地表情
                try (AssetFileDescriptor afd = TPApplication.getAppContext().getResources().openRawResourceFd(emojiData.soundId);
                     FileInputStream fis = afd.createInputStream()) {
                    soundBuffer = new byte[(int)afd.getLength()];
                    fis.read(soundBuffer);
                }
            } else if (!TextUtils.isEmpty(emojiData.soundPath)) {
                // group表情

                String audioDirName = StorageManager.getInst()
                        .getDirectory("voice_emoticon_downloaded").getAbsoluteFile().toString();
                if (groupId.equals(ID_EMOJI_CONTENT_DEFAULT)) {
                    audioDirName += File.separator + emojiData.soundPath;
                } else if (groupId.equals(ID_EMOJI_CONTENT_RECENT)) {
                    audioDirName = emojiData.soundPath;
                } else {
                    audioDirName += File.separator + groupId + File.separator + emojiData.soundPath;
                }

                dataCopy.soundPath = audioDirName;

                File audio = new File(audioDirName);
                try (FileInputStream fis = new FileInputStream(audio)) {
                    soundBuffer = new byte[(int) audio.length()];
                    fis.read(soundBuffer);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return soundBuffer;
    }
    /**
     * Linear search of the 3D list that returns the first entry with a matching id that is also an
     * Emoji3DData, or null when none is found.
     */
    public Emoji3DData get3DEmojiDataById(String id) {
        for(EmojiData emojiData: mEmoji3DList) {
            if (emojiData.id.equals(id) && emojiData instanceof Emoji3DData) {
                return (Emoji3DData)emojiData;
            }
        }
        return null;
    }
}
