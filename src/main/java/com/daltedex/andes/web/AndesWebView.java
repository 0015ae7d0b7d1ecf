/*
 * Hosts a JavaScript-enabled WebView under a full-size overlay that shows either a spinning
 * loading image or a no-network hint. The overlay is added to this RelativeLayout after the
 * WebView, so it draws on top. loadUrl may be called from any thread: calls off the main Looper
 * are posted to a Handler, and doLoadUrl then either shows the hint and keeps the URL (offline) or
 * hides the overlay and loads. The WebViewClient drives the overlay from page events, with
 * mLoadFailed carrying an error from onReceivedError to onPageFinished so the hint stays up. The
 * hint's retry button reloads the kept URL once the network is back.
 */
package com.daltedex.andes.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.net.WebViewProxy;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.statistics.StatisticsUtil;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.web.jshandlers.IJSHandler;
import com.daltedex.looop.SockAddr;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class AndesWebView extends RelativeLayout implements IWebViewProxy {
    private static final String TAG = "AndesWebView";
    public static final String TEST_URL = "http://test.service.example/andes/sound_transform.html";
    public static final String MAGIC_VOICE_URL = "http://www.service.example/andes/sound_transform.html";
    private WebView mWebView;
    private LoadingOrErrorView mLoadingView;
    private Handler mHandler;
    /**
     * Last URL given to doLoadUrl, javascript: calls included; the retry button in the no-network
     * hint passes it back to loadUrl.
     */
    private String mUrl;
    private String mPageUrl; // the last page loaded, not a javascript: call made on it
    /**
     * Set on a load error and cleared when the next page starts, so onPageFinished hides the
     * overlay only for loads that had no error.
     */
    private boolean mLoadFailed;
    public AndesWebView(Context context) {
        super(context);
        init(context);
    }

    public AndesWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AndesWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        setBackgroundColor(SkinManager.getInst().getColor(R.color.white));
        mWebView = new WebView(getContext());
        mWebView.setWebViewClient(mWebViewClient);
        VdsAgent.setWebChromeClient(mWebView, mWebChromeClient);

        mWebView.getSettings().setJavaScriptEnabled(true);

        // A proxy is applied only when ProxyProvider returns an address; otherwise the WebView
        // keeps its default connection.
        SockAddr addr = ProxyProvider.getHttpProxy();
        if (addr != null) {
            WebViewProxy.enable(getContext(), mWebView, addr.ip, addr.port);
        }
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDefaultFontSize(DimentionUtil.getDimen(R.dimen.basic_text_size_5));
        mWebView.setHorizontalScrollbarOverlay(true);

        addView(mWebView, LayoutParaUtil.fullPara());

        StatisticsUtil.trackWebView(mWebView, mWebChromeClient);
        mLoadingView = new LoadingOrErrorView(getContext());
        // Added after the WebView so it covers the page whenever it is VISIBLE.
        addView(mLoadingView,LayoutParaUtil.fullPara());
        // The no-argument Handler binds to the Looper of the thread running the constructor, and
        // loadUrl posts to it from other threads.
        mHandler = new Handler();
    }

    /**
     * The object is exposed to page scripts under the name AndesJSHandler; a WebView makes a newly
     * added interface available only from the next page load, so set it before loadUrl.
     */
    public void setJSHandler(IJSHandler jsHandler){
        mWebView.addJavascriptInterface(jsHandler, "AndesJSHandler");
    }

    public void onWebViewResume(){
        mWebView.onResume();
    }

    public void onWebViewPause(){
        mWebView.onPause();
    }

    public void destroy(){
        mWebView.destroy();
    }

    @Override
    public void loadUrl(final String url) {
        // WebView must be driven from the UI thread, so other threads hand the URL over through
        // mHandler instead of calling doLoadUrl directly.
        if (Looper.myLooper() == Looper.getMainLooper()){ // main
            doLoadUrl(url);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    doLoadUrl(url);
                }
            });
        }
    }

    private void doLoadUrl(String url){
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable();
        TLog.d(TAG, "loadUrl: url=[%s], isNetworkAvailable=[%s]", url, isNetworkAvailable);
        // A javascript: URL runs inside the current page, so it must not replace mPageUrl, which
        // shouldOverrideUrlLoading compares links against.
        if (!url.startsWith("javascript:")) {
            mPageUrl = url;
        }

        // Offline, nothing is loaded; the URL is kept in mUrl so the retry button can replay it,
        // e.g. a javascript:f() call is re-run once the network returns.
        if (!isNetworkAvailable) {
            mLoadingView.setVisibility(VISIBLE);
            mLoadingView.setNoNetwork();
            mUrl = url;
        } else {
            mLoadingView.setVisibility(GONE);
            mUrl = url;
            mWebView.loadUrl(url);
        }
    }

    /**
     * Field initializers run before the constructor body reaches init, so this client already
     * exists when init installs it.
     */
    private WebViewClient mWebViewClient = new WebViewClient(){
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mLoadFailed = true;
            mLoadingView.setVisibility(VISIBLE);
            mLoadingView.setNoNetwork();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links that WebUtils.openOutsideIfElsewhere takes over, judged against mPageUrl, are
            // consumed here; all others load in this same WebView without passing through
            // doLoadUrl, so mPageUrl and mUrl keep their earlier values.
            if (WebUtils.openOutsideIfElsewhere(getContext(), mPageUrl, url)) {
                return true;
            }
            view.loadUrl(url);//在加载网页的时候调用WebView自己
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mLoadingView.setVisibility(VISIBLE);
            // Reset for each page so an error from the previous load does not keep the overlay up
            // after this one succeeds.
            mLoadFailed = false;
            mLoadingView.startLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mLoadingView.clearAnimation();
            mLoadingView.stopLoading();
            if (!mLoadFailed) {
                mLoadingView.setVisibility(GONE);
            }
        }
    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }
    };

    /**
     * Inner, not static, so the retry button can call the enclosing loadUrl with mUrl;
     * mRootContentView holds one child at a time, the spinner or the hint.
     */
    private class LoadingOrErrorView extends LinearLayout{
        private RelativeLayout mRootContentView;
        private ImageView mImageView;
        private View mNoNetworkView;

        public LoadingOrErrorView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setBackgroundColor(SkinManager.getInst().getColor(R.color.white));
            initLayout();
        }

        private void initLayout(){
            mRootContentView = new RelativeLayout(getContext());
            // Weight 1 gives the content area all the vertical space of this LinearLayout.
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ll.weight = 1;
            addView(mRootContentView,ll);

            mImageView = new ImageView(getContext());
            mImageView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.loading_circle));
            mImageView.setScaleType(ImageView.ScaleType.CENTER);

            // Inflated once and reused each time setNoNetwork swaps it in.
            mNoNetworkView = SkinManager.getInst().inflate(getContext(), R.layout.web_no_network_hint);
            mNoNetworkView.findViewById(R.id.action).setOnClickListener(new OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // While still offline the tap does nothing and the hint stays in place.
                    if (NetworkUtil.isNetworkAvailable())
                        loadUrl(mUrl);
                }
            });
        }

        public void setNoNetwork(){
            // Clearing first keeps a child from being added twice, which would fail because a View
            // can have only one parent.
            mRootContentView.removeAllViews();
            mRootContentView.addView(mNoNetworkView,LayoutParaUtil.fullPara());
        }

        public void startLoading(){
            mRootContentView.removeAllViews();
            mRootContentView.addView(mImageView,LayoutParaUtil.fullPara());
            // A new animation is started on each call, on the image just swapped in; stopLoading
            // clears it.
            mImageView.startAnimation(getLoadingAnimation());
        }

        public void stopLoading(){
            mImageView.clearAnimation();
        }
    }

    /**
     * One full turn about the image centre every 1000 ms at constant speed, restarting endlessly
     * until clearAnimation is called.
     */
    private RotateAnimation getLoadingAnimation(){
        RotateAnimation rt = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rt.setInterpolator(new LinearInterpolator());
        rt.setRepeatMode(Animation.RESTART);
        rt.setRepeatCount(Animation.INFINITE);
        rt.setDuration(1000);
        return rt;
    }
}
