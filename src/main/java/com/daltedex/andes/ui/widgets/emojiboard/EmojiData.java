/*
 * Describes one emoji: its id and title, an icon or image, its sound as a resource id or file
 * path, its origin and its animation style. It is serialized as-is into the custom emoji file.
 * Each of the three constructors fills the fields that one source needs and leaves the rest at
 * their defaults.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import java.io.Serializable;

public class EmojiData implements Serializable {
    /**
     * Changing this number makes lists already saved with Java serialization fail to load.
     */
    private static final long serialVersionUID = 2L;
    public String id;
    public String iconStr;
    public int imageResId;
    public String imagePath;
    public String title;
    public int soundId;
    public String soundPath;
    public boolean hasDownloaded;
    public enum DownloadType {
        PREINSTALL,
        DOWNLOAD,
        CUSTOM
    }
    public DownloadType type;
    public long createTime;
    public enum AnimationType{
        TYPE_NONE,
        TYPE_NORMAL,
        TYPE_TYPER
    }

    public AnimationType animationType = AnimationType.TYPE_NONE;

    public EmojiData(String id, int imageResId, String title,
                     int soundId, DownloadType type, boolean hasDownloaded, AnimationType animationType) {
        this.id = id;
        this.imageResId = imageResId;
        this.title = title;
        this.soundId = soundId;
        this.type = type;
        this.hasDownloaded = hasDownloaded;
        this.animationType = animationType;
    }

    /**
     * Used for custom recordings: the sound comes from a file path and createTime records when it
     * was made; type is left null.
     */
    public EmojiData(String id, int imageResId, String title, String soundPath, long createTime) {
        this.id = id;
        this.imageResId = imageResId;
        this.title = title;
        this.soundPath = soundPath;
        this.createTime = createTime;
    }

    public EmojiData(String id, String iconStr, String imagePath, String title,
                     DownloadType type, boolean hasDownloaded, String soundPath) {
        this.id = id;
        this.iconStr = iconStr;
        this.imagePath = imagePath;
        this.title = title;
        this.type = type;
        this.hasDownloaded = hasDownloaded;
        this.soundPath = soundPath;
        this.soundId = 0;
    }

    public EmojiData copyEmoji() {
        // The copy keeps images and sound but not createTime, which becomes 0, or animationType,
        // which falls back to TYPE_NONE.
        EmojiData tmp = new EmojiData(id, iconStr, imagePath, title, type, hasDownloaded, soundPath);
        tmp.soundId = soundId;
        tmp.imageResId = imageResId;
        return tmp;
    }
}
