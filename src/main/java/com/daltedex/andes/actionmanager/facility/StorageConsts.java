/*
 * Holds the fixed directory and file names that the storage and bug-report code combine into
 * paths; each value is a relative name, and StorageManager decides whether it ends up under
 * external storage or under the app's internal files directory.
 */
package com.daltedex.andes.actionmanager.facility;

public class StorageConsts {
    // log
    public static final String DIR_NAME_LOG_OUTPUT = "log";
    // log file
    public static final String HISTORIC_LOG_FILE_SUFFIX = ".hist";
    public static final String LOG_FILE_ANDES_LOGCAT = "andeslog.txt";
    public static final String LOG_FILE_LOG_UTIL = "logutil.txt";
    public static final String LOG_FILE_LOOOP = "loooplog.txt";
    public static final String SYSTEM_TRACE_FILE = "traces.txt";
    public static final String CRASH_INFO_FILE = "crash.txt";
    // downloaded voice emoticon
    public static final String DIR_NAME_VOICE_EMOTICON_DOWNLOADED = "voice_emoticon_downloaded";
    public static final String DIR_NAME_VOICE_EMOTICON_DOWNLOADED_IMAGES = ".images";
    public static final String DIR_NAME_VOICE_EMOTICON_3D = ".emoticon";
    public static final String FILE_EMOTICON_VERSION_JSON = "version.json";
    public static final String FILE_EMOTICON_INFO_JSON = "info.json";
    public static final String FILE_EMOTICON_TMP_JSON = "tmp.json";
    // custom voice emotion
    public static final String DIR_NAME_VOICE_CUSTOM_EMOTION = "custom_voice_emotion";
    public static final String FILE_EMOTION_CUSTOM_JSON = "custom.json";
    // dir name for output (include logs, attachments and so on)
    public static final String DIR_NAME_OUTPUT = "output";
    // web music and recorder
    public static final String DIR_NAME_WEB_RECORDER = "web_recorder";
    public static final String DIR_NAME_WEB_MUSIC = "web_music";
    // avatar
    public static final String DIR_NAME_AVATAR = "avatar";
    public static final String FILE_NAME_USER_AVATAR = "avatar.png";
    public static final String FILE_NAME_CAPTURED_AVATAR = "capture.png";

    public static final String DIR_NAME_PLAYBACK_AUDIO = "playback";

}
