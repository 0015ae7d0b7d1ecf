/*
 * Forwards a share request from intent extras to QQ or QZone through QQApiHelper and reports the
 * outcome to QQShareCallbackManager. init reads title, content, url, imageUrl and approach;
 * without QQ installed it shows a toast and finishes. The share result comes back in
 * onActivityResult, which hands it to Tencent.onActivityResultData with mUiListener and then
 * finishes the activity.
 */
package com.daltedex.walkietalkie.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.daltedex.andes.share.qq.QQApiHelper;
import com.daltedex.andes.share.qq.QQShareCallbackManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QQEntryActivity extends Activity {

    private QQApiHelper mQQApiHelper;

    /**
     * Each outcome is reported under an empty key with a status string, shareSuccessed, shareFail
     * or shareCancel; only onError also finishes, via runOnUiThread.
     */
    private IUiListener mUiListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            QQShareCallbackManager.getInst().runCallback("", "shareSuccessed");
        }

        @Override
        public void onError(UiError uiError) {
            TLog.e("QQEntryActivity", uiError.errorMessage);
            QQShareCallbackManager.getInst().runCallback("", "shareFail");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        @Override
        public void onCancel() {
            QQShareCallbackManager.getInst().runCallback("", "shareCancel");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets Tencent route the result to mUiListener; finish() then runs whatever the outcome.
        Tencent.onActivityResultData(requestCode ,resultCode,data,mUiListener);
        finish();
    }

    private void init() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String url = intent.getStringExtra("url");
        String imageUrl = intent.getStringExtra("imageUrl");
        String approach = intent.getStringExtra("approach");
        mQQApiHelper = new QQApiHelper(this, mUiListener);
        // Checked before any share call, so a missing QQ app ends the activity with a forced toast
        // and no share callback.
        if(!mQQApiHelper.isQQInstalled()){
            ToastUtil.forceToShowToast(getString(R.string.no_qq_installed));
            finish();
            return;
        }
        if("qq".equals(approach)){
            mQQApiHelper.shareToQQ(this, title, content, url, imageUrl);
        } else if("qzone".equals(approach)) {
            ArrayList<String> arrayList = new ArrayList<>();
            // An empty or missing imageUrl sends null instead of an empty list; for example
            // imageUrl "" gives null, while a set URL gives a one-element list.
            if(TextUtils.isEmpty(imageUrl)){
                arrayList = null;
            } else {
                arrayList.add(imageUrl);
            }
            mQQApiHelper.shareToQZone(this, title, content, url, arrayList);
        } else {
            // Any approach other than qq or qzone, including a missing one, is only logged.
            TLog.e("QQEntryActivity", "no approach found " + approach);
        }
    }
}
