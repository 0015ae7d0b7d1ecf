/*
 * Sends text, web page and image shares to WeChat through the OpenSDK IWXAPI. Each public entry
 * point funnels into share. share picks a media object by type code and adds an optional title,
 * description and 150x150 thumbnail. It then registers the caller's callback in
 * WXShareCallbackManger under a new transaction id and sends the request with that same id. A
 * response that carries the id can then be matched to its callback.
 */
package com.daltedex.andes.share.wechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.share.IShareCallback;
import com.daltedex.andes.utils.BitmapUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXApiHelper {
    /**
     * The scene prefix is joined with the current milliseconds to form transaction ids, e.g.
     * "WXSceneSession_12345".
     */
    static final String WXSceneSession = "WXSceneSession_";
    static final String WXSceneTimeline = "WXSceneTimeline_";
    /**
     * Type codes that share switches on to choose the media object.
     */
    static final int SHARE_TEXT = 0;
    static final int SHARE_URL = 1;
    static final int SHARE_IMAGE = 2;

    private IWXAPI mWXApi;

    /**
     * The app is registered with WeChat here, before any sendReq call can happen.
     */
    public WXApiHelper(Context context) {
        mWXApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
        mWXApi.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * Text only: share sends nothing if text is empty.
     */
    public void shareText(String text, boolean circleOfFriends, IShareCallback callback) {
        share(null, text, null, null, circleOfFriends, callback, SHARE_TEXT);
    }

    public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
        mWXApi.handleIntent(intent, handler);
    }

    public boolean isWXInstalled() {
        return mWXApi.isWXAppInstalled();
    }

    /**
     * When thumbDrawableId is 0, nothing is shared at all, not even a share without a thumbnail. A
     * decode failure other than OutOfMemoryError leaves thumb null, and the share still goes out
     * without a thumbnail.
     */
    public void shareUrl(String url, String title, String text, int thumbDrawableId, boolean circleOfFriends, IShareCallback callback) {
        if (thumbDrawableId != 0) {
            Bitmap thumb = null;
            try {
                thumb = BitmapFactory.decodeResource(TPApplication.getAppContext().getResources(), thumbDrawableId);
            } catch (OutOfMemoryError e) {
                // retry with a downsampled bitmap
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 4 decodes a quarter of the width and height, so an 800x800 drawable
                // becomes 200x200. If this retry also runs out of memory, the error propagates.
                options.inSampleSize = 4;
                options.inJustDecodeBounds = false;
                thumb = BitmapFactory.decodeResource(TPApplication.getAppContext().getResources(), thumbDrawableId, options);
            } catch (Exception e) {
                //unknown exception
            }
            share(title, text, thumb, url, circleOfFriends, callback, SHARE_URL);
        }
    }

    public void shareUrl(String url, String title, String text, Bitmap thumb, boolean circleOfFriends, IShareCallback callback) {
        share(title, text, thumb, url, circleOfFriends, callback, SHARE_URL);
    }

    /**
     * The bitmap is both the shared image and, after scaling, its thumbnail. A null bitmap means
     * nothing is sent.
     */
    public void shareImage(String title, String text, Bitmap thumb, boolean circleOfFriends, IShareCallback callback) {
        share(title, text, thumb, null, circleOfFriends, callback, SHARE_IMAGE);
    }

    private void share(String title, String text, Bitmap thumb, String url, boolean circleOfFriends, IShareCallback callback, int type) {
        WXMediaMessage.IMediaObject obj = null;
        switch (type) {
            case SHARE_TEXT:
                obj = getTextMediaObject(text);
                break;
            case SHARE_URL:
                obj = getWebpageMediaObject(url);
                break;
            case SHARE_IMAGE:
                obj = getImageMediaObject(thumb);
                break;
            default:
                break;
        }
        // A null object means the input for the chosen type was empty or null. Nothing is sent and
        // no callback is registered.
        if (obj == null)
            return;
        WXMediaMessage msg = new WXMediaMessage(obj);
        if (!TextUtils.isEmpty(title))
            msg.title = title;
        if (!TextUtils.isEmpty(text))
            msg.description = text;
        if (thumb != null) {
            // Scales to exactly 150x150 without keeping the aspect ratio, so a 300x600 bitmap is
            // squashed to 150x150.
            Bitmap bmp = Bitmap.createScaledBitmap(thumb, 150, 150, true);
            if (bmp != null) {
                byte[] thumbData = BitmapUtil.bitmapToByteArray(bmp);
                msg.thumbData = thumbData;
            }
        }
        // The callback is stored before sendReq, so it is already in the map when a response
        // arrives. If the callback is null, registration returns false, but the request is still
        // sent.
        String transation = WXShareCallbackManger.getInst().generateTransaction(circleOfFriends?WXSceneTimeline:WXSceneSession);
        WXShareCallbackManger.getInst().registerCallback(transation, callback);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transation;
        req.message = msg;
        req.scene = circleOfFriends ? SendMessageToWX.Req.WXSceneTimeline: SendMessageToWX.Req.WXSceneSession;
        req.openId = "";
        mWXApi.sendReq(req);
    }

    private WXTextObject getTextMediaObject(String text) {
        if (TextUtils.isEmpty(text))
            return null;
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;
        return textObject;
    }

    private WXWebpageObject getWebpageMediaObject(String url) {
        if (TextUtils.isEmpty(url))
            return null;
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        return webpage;
    }

    private WXImageObject getImageMediaObject(Bitmap thumb) {
        if (thumb == null)
            return null;
        return new WXImageObject(thumb);
    }
}
