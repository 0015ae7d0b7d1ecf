/*
 * Builds share requests for QQ and QZone through a Tencent SDK instance made once in the
 * constructor. Each share method checks url and title, fills a Bundle with the SDK's keys and
 * posts the SDK call to the main handler. Results of both kinds of share go to the single listener
 * given at construction.
 */
package com.daltedex.andes.share.qq;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.daltedex.andes.utils.PackageUtil;
import com.tencent.open.utils.ThreadManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class QQApiHelper {
    private Tencent mTencent;
    /**
     * Passed to every shareToQQ and shareToQzone call, so one listener receives the results of
     * both kinds of share.
     */
    private IUiListener mUilistener;

    public QQApiHelper(Context context, IUiListener listener) {
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        mUilistener = listener;
    }

    public boolean isQQInstalled() {
        return PackageUtil.isPackageInstalled("com.tencent.mobileqq");
    }

    /**
     * Returns without sharing if url or title is empty. The text and imageUrl keys are left out of
     * the bundle when those values are empty, so only url and title are needed.
     */
    public void shareToQQ(final Activity activity, final String title, final String text, final String url, final String imageUrl) {
        if (TextUtils.isEmpty(url))
            return;
        if (TextUtils.isEmpty(title))
            return;
        final Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("targetUrl", url);
        if (!TextUtils.isEmpty(text))
            bundle.putString("summary", text);

        if (!TextUtils.isEmpty(imageUrl)) {
            bundle.putString("imageUrl", imageUrl);
        }
        bundle.putInt("cflag", 2);
        // Posting to the main handler means the SDK call runs on that thread whatever thread calls
        // this method. The bundle is final so the Runnable can capture it.
        ThreadManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                mTencent.shareToQQ(activity, bundle, mUilistener);
            }
        });

    }

    /**
     * Works like shareToQQ, but imageUrl holds a list and is added whenever the list is non-null,
     * even if it is empty. No cflag is set.
     */
    public void shareToQZone(final Activity activity, final String title, final String text, final String url, final ArrayList<String> imageUrls) {
        if (TextUtils.isEmpty(url))
            return;
        if (TextUtils.isEmpty(title))
            return;
        final Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("targetUrl", url);
        if (!TextUtils.isEmpty(text))
            bundle.putString("summary", text);
        if (imageUrls != null)
            bundle.putStringArrayList("imageUrl", imageUrls);
        ThreadManager.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                mTencent.shareToQzone(activity, bundle, mUilistener);
            }
        });

    }
}
