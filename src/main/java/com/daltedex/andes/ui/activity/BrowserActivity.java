/*
 * Shows one web page in an in-app WebView under a header bar that holds a title, a back button and
 * a refresh button. onCreate reads the URL, title and flags from the intent, configures the
 * WebView, attaches a JavaScript bridge, routes traffic through an HTTP proxy when one is
 * available, and then loads the URL. The refresh button and any broadcast with the action
 * "refresh" both reload whatever URL the WebView currently shows. The WebViewClient starts and
 * stops the refresh animation and swaps the WebView out on load or SSL errors. The WebViewClient
 * and WebChromeClient share the title rules and the mReload and mError flags.
 */
package com.daltedex.andes.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.net.PresentationJSHandler;
import com.daltedex.andes.net.WebViewProxy;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.statistics.StatisticsUtil;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.DialerBaseWebView;
import com.daltedex.andes.ui.widgets.RefreshButton;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.web.WebUtils;
import com.daltedex.looop.SockAddr;
import com.daltedex.walkietalkie.R;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends TPBaseActivity {

    private static final String TAG = "BrowserActivity";

    public static final String EXTRA_STYLE = "style";

    public static final String EXTRA_TARGET_FORWARD_URL = "target_forward_url";
    public static final String EXTRA_TARGET_FORWARD_TITLE = "target_forward_title";

    public static final String EXTRA_CALLLOG_WATCH = "calllog_watch";

    public static final String FROM_NEW_GUIDE = "new_guide";
    public static final String EXTRA_DISABLE_QUICK_BACK = "extra_disable_quick_back";

    public static final String EXTRA_ENABLE_REFRESH_PAGE_TITLE = "extra_enable_refresh_page_title";

    public static final String EXTRA_IS_FROM_NOTIFICATION = "is_from_notification";

    public static final int STYLE_WHITE = 0x00;
    public static final int STYLE_GREEN = 0x01;
    public static final int STYLE_ORANGE = 0x02;

    public static final int REQUEST_FORWARD = 0;
    public static final int RESULT_CLOSE_ALL = 2;
    public static final String ACTION_REFRESH = "refresh";

    private TextView mTitleView;
    private View mBar;
    private DialerBaseWebView mWebView;

    private TextView mBackView;
    private View mWebError;
    private RefreshButton mRefreshButton;

    private boolean mReload = false;
    private boolean mError;
    private String mTitle;
    private String mFrom;
    private boolean mCallLogWatch;
    private String mTargetUrl;
    private String mStatisticTargetUrl;
    /**
     * Starts true, but onCreate overwrites it with the intent extra, which defaults to false,
     * whenever an intent is present.
     */
    private boolean mIsQuickBackDisabled = true;
    private boolean mRefreshPageTitleEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clears any proxy before the base class sets up the activity; a proxy is enabled again
        // further down only when ProxyProvider supplies an address.
        WebViewProxy.disable(this, this.getApplicationInfo().className);
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            mIsQuickBackDisabled = getIntent().getBooleanExtra(EXTRA_DISABLE_QUICK_BACK, false);
            mRefreshPageTitleEnabled = getIntent().getBooleanExtra(EXTRA_ENABLE_REFRESH_PAGE_TITLE, false);
        }
        setContentView(SkinManager.getInst().inflate(this, R.layout.scr_browser));

        mBar = findViewById(R.id.head_bar);

        mTitleView = findViewById(R.id.title);

        mBackView = findViewById(R.id.back);
        mBackView.setTypeface(TouchPalTypeface.ICON1);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        mRefreshButton = findViewById(R.id.refresh);
        mRefreshButton.setIcon(TouchPalTypeface.ICON1, "H", DimentionUtil.getTextSize(R.dimen.basic_text_size_1));
        mRefreshButton.setIconColor(SkinManager.getInst().getColor(R.color.black_transparency_300));

        // The caller's title is shown at once; when it is null the title stays empty until a page
        // title arrives in onReceivedTitle.
        mTitle = getIntent().getStringExtra(EXTRA_TARGET_FORWARD_TITLE);
        mTitleView.setText(mTitle);

        mCallLogWatch = getIntent().getBooleanExtra(EXTRA_CALLLOG_WATCH, false);

        mFrom = getIntent().getStringExtra(FROM_NEW_GUIDE);

        mWebView = findViewById(R.id.browser);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.getSettings().setJavaScriptEnabled(true);
        //提高渲染的优先级
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setAppCacheEnabled(true);
        String appCacheDir = this.getApplicationContext().getDir("timeline_cache", Context.MODE_PRIVATE).getPath();
        mWebView.getSettings().setAppCachePath(appCacheDir);
        // Pages are always fetched from the network even though a private app cache directory is
        // configured just above.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAllowFileAccess(true);
        // Must run before the loadUrl call below, which loads mTargetUrl.
        initExtraTargetUrl();
        // Appends a marker to the existing default user agent instead of replacing it.
        mWebView.getSettings().setUserAgentString(mWebView.getSettings().getUserAgentString() + " Proxy/cootekservice");

        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);

        StatisticsUtil.trackWebView(mWebView, mWebChromeClient);

        mWebView.setLongClickable(false);
        mWebView.setHapticFeedbackEnabled(false);
        // Page scripts reach the bridge under the global name DialerJavaScriptHandler.
        mWebView.addJavascriptInterface(new PresentationJSHandler( this, mWebView, false), "DialerJavaScriptHandler");
        //更换代理
        SockAddr addr = ProxyProvider.getHttpProxy();
        // With no proxy address, the page loads over a direct connection.
        if (addr != null) {
            WebViewProxy.enable(this, mWebView, addr.ip, addr.port);
        }
        mWebView.loadUrl(mTargetUrl);

        mRefreshButton.setOnRefreshStartListener(new RefreshButton.IOnRefreshStartListener() {
            @Override
            public void onRereshStart() {
                // Reloads the WebView's current URL rather than the original extra, so after
                // in-page navigation a refresh reloads the page the user is on; it also makes the
                // WebView visible again after an error hid it.
                if (mWebView != null) {
                    mWebView.setVisibility(View.VISIBLE);
                    mTargetUrl = mWebView.getUrl();
                    if (mTargetUrl != null) {
                        mWebView.loadUrl(mTargetUrl);
                    }
                }
            }
        });
        // Presses the refresh button programmatically once setup is done.
        mRefreshButton.click();
        ScreenSizeUtil.initStatusBarBackground(this);
        // Paired with the unregisterReceiver call in onDestroy.
        registerGeneralReceiver();
    }

    private void registerGeneralReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_REFRESH);
        registerReceiver(generalReceiver, intentFilter);
    }

    /**
     * Uses the same reload steps as the refresh listener, so another component can refresh this
     * page by broadcasting ACTION_REFRESH.
     */
    BroadcastReceiver generalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (ACTION_REFRESH.equals(action)) {
                    if (mWebView != null) {
                        mWebView.setVisibility(View.VISIBLE);
                        mTargetUrl = mWebView.getUrl();
                        if (mTargetUrl != null) {
                            mWebView.loadUrl(mTargetUrl);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        try {
            // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered, so the failure is caught and logged and super.onDestroy still runs.
            unregisterReceiver(generalReceiver);
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
        super.onDestroy();
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each page load animates the refresh button until onPageFinished stops it.
            mRefreshButton.startAnimate();
        }

        public void onPageFinished(WebView view, String url) {
            mRefreshButton.stopAnimate();

            // When mReload is set, finishing a load only re-shows the WebView and clears the flag;
            // otherwise the header may take the page title.
            if (mReload) {
                mWebView.setVisibility(View.VISIBLE);
                mReload = false;
            } else {
                // Only pages with a non-empty title replace the header text, and only when the
                // intent enabled title refreshing.
                if (mRefreshPageTitleEnabled) {
                    String title = view.getTitle();
                    if (!TextUtils.isEmpty(title)) {
                        mTitleView.setText(title);
                    }
                }
            }
        }

        @Override
        @TargetApi(11)
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the WebView, shows the error view if one exists, and blanks the WebView's old
            // content so it does not reappear with stale content when a refresh makes it visible
            // again.
            mWebView.setVisibility(View.GONE);
            if (mWebError != null) {
                mWebError.setVisibility(View.VISIBLE);
            }
            mWebView.clearView();
            mError = true;
            mReload = false;
        }

        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            mWebView.setVisibility(View.GONE);
            if (mWebError != null) {
                mWebError.setVisibility(View.VISIBLE);
            }
            mWebView.clearView();
            mError = true;
            mReload = false;
            // Cancelling rejects the certificate, so the page stays unloaded and the error state
            // set above stands.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // WebUtils decides from the starting URL and the new URL whether the link opens
            // outside this activity; if it does, the WebView ignores the navigation.
            if (WebUtils.openOutsideIfElsewhere(BrowserActivity.this, mTargetUrl, url)) {
                return true;
            }
            view.loadUrl(url);
            return false;
        }
    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true marks every page console message as handled, so none reach the
            // default log.
            return true;
        }

        public void onProgressChanged(WebView view, int progress) {

        }

        // With refreshing enabled, any non-empty page title replaces the header. Without it, the
        // page title is used only when the intent gave no title: extra "News" keeps "News", while
        // a missing extra lets a page titled "Home" show "Home".
        public void onReceivedTitle(WebView view, String title) {
            if (mRefreshPageTitleEnabled) {
                if (!TextUtils.isEmpty(title)) {
                    mTitleView.setText(title);
                }
                return;
            }
            if (TextUtils.isEmpty(mTitle)) {
                mTitleView.setText(title);
            }
        }


    };

    public BrowserActivity() {
    }

    /**
     * Reads the target URL from the intent; a missing extra leaves mTargetUrl null.
     */
    private void initExtraTargetUrl() {
        mTargetUrl = getIntent().getStringExtra(EXTRA_TARGET_FORWARD_URL);
    }
}
