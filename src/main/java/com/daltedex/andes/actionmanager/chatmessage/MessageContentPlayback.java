/*
 * Content of a recorded voice playback message: duration and local file path, with conversion to
 * and from JSON.
 */
package com.daltedex.andes.actionmanager.chatmessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageContentPlayback extends MessageContentBase {

    private final static String TAG = "MessageContentPlayback";

    private static final String KEY_AUDIO_DURATION = "audio_duration";
    private static final String KEY_AUDIO_FILE_PATH = "audio_file_path";

    /**
     * Upper bound for audioDuration, applied only by the field constructor: 45 becomes 30, while
     * 12 stays 12.
     */
    private static final long MAX_RECORD_DURATION = 30L;

    public long audioDuration;
    public String audioFilePath;

    public MessageContentPlayback(String audioFilePath, long audioDuration) {
        this.audioFilePath = audioFilePath;
        this.audioDuration = audioDuration > MAX_RECORD_DURATION ? MAX_RECORD_DURATION : audioDuration;
    }

    /**
     * A null string gives an empty path and zero duration. Duration is optional and stays 0 when
     * absent. It is read before the path, so if the path key is missing the duration is kept and
     * the path stays null. Parsed durations are not capped.
     */
    public MessageContentPlayback(String jsonMessageContent) {
        if (jsonMessageContent != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonMessageContent);
                if (jsonObject.has(KEY_AUDIO_DURATION)) {
                    audioDuration = jsonObject.getLong(KEY_AUDIO_DURATION);
                }
                audioFilePath = jsonObject.getString(KEY_AUDIO_FILE_PATH);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            audioFilePath = "";
            audioDuration = 0l;
        }
    }

    @Override
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_AUDIO_DURATION, this.audioDuration);
            jsonObject.put(KEY_AUDIO_FILE_PATH, this.audioFilePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "MessageContentPlayback{" +
                "audioDuration=" + audioDuration +
                ", audioFilePath='" + audioFilePath + '\'' +
                '}';
    }
}
