/*
 * Extends EmojiData with repeatCount, frameTimeDelay and width values. Each constructor passes
 * PREINSTALL, true and, for the resource-based forms, TYPE_NONE to the superclass. A field that
 * the chosen constructor does not set stays 0.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

public class Emoji3DData extends EmojiData {

    /**
     * Set only by the two constructors that take it; otherwise 0.
     */
    public int repeatCount;

    public int frameTimeDelay;

    /**
     * Set only by the seven-argument constructor; otherwise 0.
     */
    public int width;

    /**
     * Path-based form that takes an icon string, image file path and sound path instead of
     * resource ids.
     */
    public Emoji3DData(String id, String iconStr, String imagePath, String title, String soundPath) {
        super(id, iconStr, imagePath, title, DownloadType.PREINSTALL, true, soundPath);
    }

    public Emoji3DData(String id, int imageResId, String title, int soundId, DownloadType type, boolean isDownloaded) {
        super(id, imageResId, title, soundId, DownloadType.PREINSTALL, true, AnimationType.TYPE_NONE);
    }

    public Emoji3DData(String id, int imageResId, String title, int soundId, DownloadType type, boolean isDownloaded, int repeatCount, int frameTimeDelay) {
        super(id, imageResId, title, soundId, DownloadType.PREINSTALL, true, AnimationType.TYPE_NONE);
        this.repeatCount = repeatCount;
        this.frameTimeDelay = frameTimeDelay;
    }

    /**
     * The only constructor that sets all three extra fields.
     */
    public Emoji3DData(String id, int imageResId, String title, int soundId, int repeatCount, int frameTimeDelay, int width) {
        super(id, imageResId, title, soundId, DownloadType.PREINSTALL, true, AnimationType.TYPE_NONE);
        this.repeatCount = repeatCount;
        this.frameTimeDelay = frameTimeDelay;
        this.width = width;
    }

}
