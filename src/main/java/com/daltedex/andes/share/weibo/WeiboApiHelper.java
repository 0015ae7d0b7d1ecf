/*
 * Sends multi-part messages to Weibo through the Weibo share API, which is created and registered
 * in the constructor. Both public share methods build a WeiboMultiMessage from optional text,
 * image and media parts. They wrap it in a request whose transaction is the current milliseconds
 * and pass it to the private shareToWeibo. handleResponse gives an incoming Intent to the SDK,
 * which reports the result to the given Response handler.
 */
package com.daltedex.andes.share.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

public class WeiboApiHelper {
    private IWeiboShareAPI mWeiboShareApi;


    public WeiboApiHelper(Context context) {
        mWeiboShareApi = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        mWeiboShareApi.registerApp();
    }

    public boolean isWeiboInstalled(){
        return mWeiboShareApi.isWeiboAppInstalled();
    }

    public void handleResponse(Intent intent, IWeiboHandler.Response response){
        mWeiboShareApi.handleWeiboResponse(intent,response);
    }

    /**
     * This private overload is told apart from the public shareToWeibo by its parameter list.
     */
    private void shareToWeibo(Activity activity, SendMultiMessageToWeiboRequest request){
        mWeiboShareApi.sendRequest(activity,request);
    }

    /**
     * Each part is added only if its input is present: non-empty text, a non-null bitmap, a
     * non-empty url. title, pagePreview and webPageDescription are used only inside the web page
     * object, so they are dropped when url is empty. For example, passing only a url gives a
     * message that holds just the web page object.
     */
    public void shareWebPageToWeibo(Activity activity, String title, String text, Bitmap bitmap, Bitmap pagePreview, String url, String webPageDescription){
        WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();
        if (!TextUtils.isEmpty(text)) {
            TextObject textObject = new TextObject();
            textObject.text = text;
            weiboMultiMessage.textObject = textObject;
        }

        if (bitmap != null) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(bitmap);
            weiboMultiMessage.imageObject = imageObject;
        }

        if (!TextUtils.isEmpty(url)) {
            WebpageObject webpageObject = new WebpageObject();
            // A new GUID is made on every call, so no two web page objects share an identify
            // value.
            webpageObject.identify = Utility.generateGUID();
            webpageObject.actionUrl = url;
            webpageObject.title = title;
            webpageObject.description = webPageDescription;
            webpageObject.setThumbImage(pagePreview);
            weiboMultiMessage.mediaObject = webpageObject;
        }

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The transaction is a bare milliseconds string. Nothing is registered with
        // WeiboShareCallbackManager here.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMultiMessage;
        shareToWeibo(activity,request);
    }

    /**
     * Uses the same rules for optional parts as shareWebPageToWeibo, but takes a ready-made media
     * object. A null object leaves mediaObject unset.
     */
    public void shareToWeibo(Activity activity, String text, Bitmap bitmap, BaseMediaObject object){
        WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();
        if (!TextUtils.isEmpty(text)) {
            TextObject textObject = new TextObject();
            textObject.text = text;
            weiboMultiMessage.textObject = textObject;
        }

        if (bitmap != null) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(bitmap);
            weiboMultiMessage.imageObject = imageObject;
        }

        if (object != null){
            weiboMultiMessage.mediaObject = object;
        }

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMultiMessage;
        shareToWeibo(activity,request);
    }
}
