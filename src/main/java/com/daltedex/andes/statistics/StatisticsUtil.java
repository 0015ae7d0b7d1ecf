/*
 * Starts GrowingIO analytics with the app's channel code and, when an account user id is stored,
 * attaches that user's profile fields to the session; web views can also be handed to GrowingIO
 * for tracking.
 */
package com.daltedex.andes.statistics;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.utils.ChannelCodeUtils;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;

public class StatisticsUtil {


    private static final String sProjectId = "YOUR_GROWINGIO_PROJECT_ID";
    private static final String sUrlScheme = "growing.YOUR_URL_SCHEME";

    public static void init(Context context) {
        // The context must be the Application object itself because it is cast directly; passing
        // an Activity throws ClassCastException.
        GrowingIO.startWithConfiguration((Application) context, new Configuration().useID()
                .setProjectId(sProjectId)
                .setURLScheme(sUrlScheme).trackAllFragments()
                .setChannel(ChannelCodeUtils.getChannelCode(context)));
        // The profile is uploaded right after startWithConfiguration, so its getInstance() call
        // always comes after the SDK has been started here.
        uploadUserProfile();
    }

    public static void uploadUserProfile() {
        String userId = PrefEssentialUtil.getKeyString("account_user_id", null);
        // A null or empty stored id sends nothing and leaves the profile fields as they were.
        if(!TextUtils.isEmpty(userId)){
            PersonalInfoManager personalInfoManager = PersonalInfoManager.getInst();
            String nickname = personalInfoManager.getNickname();
            String gender_id = personalInfoManager.getGenderId();
            String avatar_info = personalInfoManager.getAvatarInfo();
            GrowingIO instance = GrowingIO.getInstance();
            instance.setCS1("user_id", userId);
            instance.setCS3("user_name", nickname);
            instance.setCS4("sex", gender_id);
            instance.setCS5("avatar_info", avatar_info);

        }
    }

    public static void trackWebView(WebView webView, WebChromeClient webChromeClient) {
        GrowingIO.trackWebView(webView, webChromeClient);
    }
}
