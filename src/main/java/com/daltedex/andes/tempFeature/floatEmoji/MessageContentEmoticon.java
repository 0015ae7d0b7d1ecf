/*
 * Converts emoticon chat message content between JSON text and public fields: emoticon id, group
 * id, title, URL and duration. Parsing reads each key only when it is present, and serializing
 * writes all five fields back under the same keys.
 */
package com.daltedex.andes.tempFeature.floatEmoji;

import com.daltedex.andes.actionmanager.chatmessage.MessageContentBase;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageContentEmoticon extends MessageContentBase {
    private final static String TAG = "MessageContentEmoticon";
    private static final String KEY_EMOTICON_ID = "emoticon_id";
    private static final String KEY_EMOTICON_GROUP_ID = "emoticon_group_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_EMOTION_URL = "emotion_url";
    private static final String KEY_DURATION = "duration";

    public String emoticonId;
    public String emoticonGroupId;
    public long duration;
    public String emotionUrl;
    public String title;

    /**
     * Null input yields empty strings and a zero duration; keys absent from the JSON leave their
     * fields null, or 0 for duration.
     */
    public MessageContentEmoticon(String jsonMessageContent) {
        if (jsonMessageContent != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonMessageContent);
                if (jsonObject.has(KEY_EMOTICON_ID))
                    emoticonId = jsonObject.getString(KEY_EMOTICON_ID);
                if (jsonObject.has(KEY_EMOTICON_GROUP_ID))
                    emoticonGroupId = jsonObject.getString(KEY_EMOTICON_GROUP_ID);
                if (jsonObject.has(KEY_TITLE))
                    title = jsonObject.getString(KEY_TITLE);
                if (jsonObject.has(KEY_EMOTION_URL))
                    emotionUrl = jsonObject.getString(KEY_EMOTION_URL);
                if (jsonObject.has(KEY_DURATION))
                    duration = jsonObject.getLong(KEY_DURATION);
            } catch (JSONException e) {
                // On malformed JSON or a value of the wrong type, the error is printed; fields
                // read before the error keep their values and the rest stay null.
                e.printStackTrace();
            }
        } else {
            emoticonId = "";
            emoticonGroupId = "";
            title = "";
            emotionUrl = "";
        }
    }

    /**
     * Stores the values exactly as given, with no defaults for null.
     */
    public MessageContentEmoticon(String emoticonId, String emoticonGroupId, String title, String emotionUrl, long duration) {
        this.emoticonId = emoticonId;
        this.emoticonGroupId = emoticonGroupId;
        this.title = title;
        this.emotionUrl = emotionUrl;
        this.duration = duration;
    }

    @Override
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null field is left out of the output, because JSONObject.put with a null value
            // removes the key, and parsing the output back keeps that field null.
            jsonObject.put(KEY_EMOTICON_ID, emoticonId);
            jsonObject.put(KEY_EMOTICON_GROUP_ID, emoticonGroupId);
            jsonObject.put(KEY_TITLE, title);
            jsonObject.put(KEY_EMOTION_URL, emotionUrl);
            jsonObject.put(KEY_DURATION, duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put fails, the JSON built so far is still returned, with the keys added before the
        // failure.
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "MessageContentEmoticon{" +
                "emoticonId=" + emoticonId +
                ", emoticonGroupId=" + emoticonGroupId +
                ", duration=" + duration +
                ", emotionUrl=" + emotionUrl +
                ", title=" + title +
                '}';
    }
}
