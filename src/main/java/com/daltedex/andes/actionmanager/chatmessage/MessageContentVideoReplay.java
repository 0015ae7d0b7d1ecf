/*
 * Content of a video replay message: replay URL, screen URL and duration, with conversion to and
 * from JSON.
 */
package com.daltedex.andes.actionmanager.chatmessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageContentVideoReplay extends MessageContentBase {

    private static final String TAG = "MessageContentVideoReplay";

    private static final String KEY_REPLAY_URL = "replay_url";
    private static final String KEY_DURATION = "duration";
    private static final String KEY_SCREEN_URL = "screen_url";

    public String replayUrl;
    public long duration;
    public String screenUrl;

    public MessageContentVideoReplay(String replayUrl, String screenUrl, long duration) {
        this.replayUrl = replayUrl;
        this.screenUrl = screenUrl;
        this.duration = duration;
    }

    /**
     * A null string gives empty URLs and zero duration. Each key is optional and a missing one
     * keeps its default, so an absent URL stays null, not empty as in the null case. Malformed
     * JSON is printed, and fields read before the error keep their values.
     */
    public MessageContentVideoReplay(String jsonMessageContent) {
        if (jsonMessageContent != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonMessageContent);
                if(jsonObject.has(KEY_REPLAY_URL)) {
                    this.replayUrl = jsonObject.getString(KEY_REPLAY_URL);
                }
                if(jsonObject.has(KEY_SCREEN_URL)) {
                    this.screenUrl = jsonObject.getString(KEY_SCREEN_URL);
                }
                if(jsonObject.has(KEY_DURATION)) {
                    this.duration = jsonObject.getLong(KEY_DURATION);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            this.replayUrl = "";
            this.screenUrl = "";
        }
    }

    @Override
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Null URLs are left out of the output by Android's JSONObject.put, so the parsing
            // constructor reads them back as null.
            jsonObject.put(KEY_REPLAY_URL, this.replayUrl);
            jsonObject.put(KEY_SCREEN_URL, this.screenUrl);
            jsonObject.put(KEY_DURATION, this.duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "MessageContentVideoReplay{" +
                "replayUrl=" + replayUrl +
                ", duration=" + duration +
                ", screenUrl='" + screenUrl + '\'' +
                '}';
    }
}
