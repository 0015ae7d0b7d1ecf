/*
 * Hosts one web page in a WebView under a head bar that shows the page title, with the layout
 * built in code. onCreate wires the clients, the optional HTTP proxy and the WebJSInterface
 * bridge, then loads the start URL. The bridge follows the activity's resume, pause and destroy,
 * and can ask the activity to open the contact picker, whose result comes back once through
 * onActivityResult.
 */
package com.daltedex.andes.web;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.daltedex.andes.contactpicker.PickerActivity;
import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.net.WebViewProxy;
import com.daltedex.andes.presentation.PresentationClient;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.looop.SockAddr;
import com.daltedex.walkietalkie.R;

/**
 * Shows a web page of the service with the head bar and the native calls of {@link WebJSInterface}.
 * Extras: "url", "EXTRA_HEAD_BAR_EXIST" (default true), "EXTRA_REQUEST_TOKEN" (append the auth token),
 * "EXTRA_FROM_PRESENTATION" (report the page to the presentation client).
 */
public class WebActivity extends TPBaseActivity {
    private static final String TAG = "WebActivity";
    private static final int REQUEST_PICKER = 1;

    public interface IPickerCallback {
        void callback(String text, String phonename);
    }

    private WebView mWebView;
    private WebJSInterface mJSInterface;
    private IPickerCallback mPickerCallback;
    private boolean mFromPresentation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mFromPresentation = intent.getBooleanExtra("EXTRA_FROM_PRESENTATION", false);

        // The head bar gets a fixed height and the WebView weight 1 with zero height, so the page
        // fills all remaining space.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final AndesNormalHeadBar headBar = new AndesNormalHeadBar(this);
        headBar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Hiding uses GONE so the bar takes no space and the page fills the screen.
        if (!intent.getBooleanExtra("EXTRA_HEAD_BAR_EXIST", true)) {
            headBar.setVisibility(View.GONE);
        }
        root.addView(headBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.head_bar_height)));
        mWebView = new WebView(this);
        root.addView(mWebView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links are judged against the start URL. When WebUtils opens a link outside, the
                // WebView does not navigate; otherwise the link loads in this same view.
                if (WebUtils.openOutsideIfElsewhere(WebActivity.this, getIntent().getStringExtra("url"), url)) {
                    return true;
                }
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mFromPresentation && PresentationClient.isInitialized()) {
                    PresentationClient.getInstance().webPageLoaded(url);
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                headBar.setTitle(title);
            }
        });
        // Requests from this WebView go through the app's HTTP proxy when one is set.
        SockAddr addr = ProxyProvider.getHttpProxy();
        if (addr != null) {
            WebViewProxy.enable(this, mWebView, addr.ip, addr.port);
        }
        mJSInterface = new WebJSInterface(this, mWebView, headBar);
        // Pages reach the native calls through the name AndesJSHandler. It is registered before
        // the first loadUrl, since an added interface only appears in pages loaded after it is
        // added.
        mWebView.addJavascriptInterface(mJSInterface, "AndesJSHandler");

        String url = intent.getStringExtra("url");
        // The missing-URL check comes after all setup, so onDestroy still finds the WebView and
        // the bridge created.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        if (intent.getBooleanExtra("EXTRA_REQUEST_TOKEN", false)) {
            // The token is added as a query parameter: page gives page?_token=…, and page?a=1
            // gives page?a=1&_token=….
            url += (url.contains("?") ? "&" : "?") + "_token=" + WebUtils.getAuthToken();
        }
        if (mFromPresentation && PresentationClient.isInitialized()) {
            PresentationClient.getInstance().webPageOpened(url);
        }
        TLog.d(TAG, "load %s", url);
        mWebView.loadUrl(url);
    }

    /** Lets the user pick one contact; the callback gets the number and the name (empty when cancelled). */
    public void startPicker(IPickerCallback callback) {
        // Only one pending callback is kept; a second call before the result arrives replaces the
        // first.
        mPickerCallback = callback;
        Intent intent = new Intent(this, PickerActivity.class);
        intent.putExtra(PickerActivity.FROM, PickerActivity.FROM_WEB_ACTIVITY);
        startActivityForResult(intent, REQUEST_PICKER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The callback is cleared after use, so a later result without a new startPicker call
        // reaches no one.
        if (requestCode == REQUEST_PICKER && mPickerCallback != null) {
            boolean picked = resultCode == RESULT_OK && data != null;
            mPickerCallback.callback(picked ? data.getStringExtra(PickerActivity.PHONE) : "",
                    picked ? data.getStringExtra(PickerActivity.PHONE_NAME) : "");
            mPickerCallback = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
        mJSInterface.onResume();
    }

    @Override
    protected void onPause() {
        // The bridge is paused before the WebView and resumed after it, mirroring the order in
        // onResume.
        mJSInterface.onPause();
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The bridge is torn down before the WebView is destroyed, since it was built around that
        // WebView.
        mJSInterface.onDestory(true);
        mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and leaves the activity only when there is none.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
