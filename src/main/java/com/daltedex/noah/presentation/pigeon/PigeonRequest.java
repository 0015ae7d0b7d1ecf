/*
 * Holds the fields of a token upload request and turns them into the POST target and body used by
 * PigeonRegistration. Subclasses fill the fields and override onRequestResult to react to the
 * outcome. Either getter returns null when its required fields are empty, which makes the
 * registration skip the request.
 */
package com.daltedex.noah.presentation.pigeon;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PigeonRequest {

    private static final String UPLOAD_TOKEN_SERVER_URL = "http://ws2.upload.example";
    public static final String TYPE_BIND = "bind";
    public static final String TYPE_UNBIND = "unbind";
    public static final String MODULE_NAME = "/statistic/upload_token";
    private static final String PLATFORM = "platform";
    private static final String THIRDPARTY_TOKEN = "thirdparty_token";
    private static final String ACCESS_ID = "access_id";

    /**
     * Left for subclasses to set before the request is sent.
     */
    protected String serverUrl;
    protected String bindType;
    protected String userToken;
    protected String platform;
    protected String thirdpartyToken;
    protected String accessId;

    /**
     * Needs bindType and userToken. For example, server "S", type "bind" and token "t" give
     * "S/statistic/upload_token?type=bind&auth_token=t", with the values appended exactly as
     * given.
     */
    protected String getUrl(){
        StringBuffer buffer = null;
        if(!TextUtils.isEmpty(bindType) && !TextUtils.isEmpty(userToken)){
            buffer = new StringBuffer();
            // An empty serverUrl falls back to the built-in upload address.
            if(!TextUtils.isEmpty(serverUrl)){
                buffer.append(serverUrl);
            }else{
                buffer.append(UPLOAD_TOKEN_SERVER_URL);
            }
            buffer.append(MODULE_NAME);
            buffer.append("?");
            buffer.append("type");
            buffer.append("=");
            buffer.append(bindType);
            buffer.append("&");
            buffer.append("auth_token");
            buffer.append("=");
            buffer.append(userToken);
            return buffer.toString();
        }
        return null;
    }

    /**
     * Needs platform, third-party token and access id, and returns a flat JSON object of those
     * three under the keys platform, thirdparty_token and access_id.
     */
    protected String getBody(){
        if(!TextUtils.isEmpty(platform) && !TextUtils.isEmpty(thirdpartyToken) && !TextUtils.isEmpty(accessId)){
            try {
                JSONObject object = new JSONObject();
                object.put(PLATFORM, platform);
                object.put(THIRDPARTY_TOKEN, thirdpartyToken);
                object.put(ACCESS_ID, accessId);
                return object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Called on the worker thread with true only when the server accepted the request; it does
     * nothing here.
     */
    protected void onRequestResult(Boolean result){

    }
}
