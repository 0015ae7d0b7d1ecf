/*
 * Content of an asynchronous voice message, holding duration, local file path and URL, converted
 * to and from a JSON string.
 */
package com.daltedex.andes.actionmanager.chatmessage;

import com.daltedex.andes.utils.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageContentAsyncVoice extends MessageContentBase {

    private static final String TAG = "MessageContentAsyncVoice";

    private static final String KEY_AUDIO_DURATION = "audio_duration";
    private static final String KEY_AUDIO_FILE_PATH = "audio_file_path";
    private static final String KEY_AUDIO_URL = "audio_url";

    public long audioDuration;
    public String audioFilePath;
    public String audioUrl;

    public MessageContentAsyncVoice(String audioFilePath, long audioDuration, String audioUrl) {
        this.audioDuration = audioDuration;
        this.audioFilePath = audioFilePath;
        this.audioUrl = audioUrl;
    }

    /**
     * An empty or null string throws IllegalArgumentException. Duration and URL are required: a
     * missing one raises JSONException, which is only printed, leaving fields read before it set
     * and the rest at their defaults. The file path is optional and stays null when absent.
     */
    public MessageContentAsyncVoice(String jsonMessageContent) {
        if (TextUtils.isEmpty(jsonMessageContent)) {
            throw new IllegalArgumentException("");
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonMessageContent);
            this.audioDuration = jsonObject.getLong(KEY_AUDIO_DURATION);
            this.audioFilePath = jsonObject.optString(KEY_AUDIO_FILE_PATH, null);
            this.audioUrl = jsonObject.getString(KEY_AUDIO_URL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Android's JSONObject.put removes the key when the value is null, so a null file path
            // is left out, and the parsing constructor reads it back as null.
            jsonObject.put(KEY_AUDIO_URL, this.audioUrl);
            jsonObject.put(KEY_AUDIO_FILE_PATH, this.audioFilePath);
            jsonObject.put(KEY_AUDIO_DURATION, this.audioDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "MessageContentAsyncVoice{" +
                "audioDuration=" + audioDuration +
                ", audioFilePath='" + audioFilePath + '\'' +
                ", audioUrl='" + audioUrl + '\'' +
                '}';
    }
}
