/*
 * Holds one shared copy of the nickname, sex and avatar path, loaded from preferences when first
 * created. Setters change only memory. syncToPrefs writes all three fields back, and syncFromPrefs
 * reloads them, discarding any unsaved edits. A missing key reads as an empty string rather than
 * null.
 */
package com.daltedex.andes.ui.activity.personalinfo;

import com.daltedex.andes.utils.PrefUtil;

/**
 * Class for saving/getting personal information and sync it with {@link PrefUtil}.
 */
public class PersonalInfo {
    private static PersonalInfo sInst = null;

    private String mNickname;
    private String mSex;
    private String mAvatarPath;

    /**
     * Synchronized so concurrent first calls create a single instance, which loads preferences
     * once in its constructor.
     */
    public static synchronized PersonalInfo getInst() {
        if (sInst == null) {
            sInst = new PersonalInfo();
        }
        return sInst;
    }

    private PersonalInfo() {
        // Private constructor for the singleton
        syncFromPrefs();
    }

    /**
     * Overwrites all three fields from preferences, replacing any values set but not yet written.
     */
    public void syncFromPrefs() {
        mNickname = PrefUtil.getKeyString("personal_nickname", "");
        mSex = PrefUtil.getKeyString("personal_sex", "");
        mAvatarPath = PrefUtil.getKeyString("personal_avatar_path", "");
    }

    /**
     * Writes all three fields together, including any that are null or unchanged.
     */
    public void syncToPrefs() {
        PrefUtil.setKey("personal_nickname", mNickname);
        PrefUtil.setKey("personal_sex", mSex);
        PrefUtil.setKey("personal_avatar_path", mAvatarPath);
    }

    public String getNickname() {
        return mNickname;
    }

    public String getSex() {
        return mSex;
    }

    public String getAvatarPath() {
        return mAvatarPath;
    }

    public void setNickname(String mNickname) {
        this.mNickname = mNickname;
    }

    public void setSex(String mSex) {
        this.mSex = mSex;
    }

    public void setAvatarPath(String mAvatarPath) {
        this.mAvatarPath = mAvatarPath;
    }
}
