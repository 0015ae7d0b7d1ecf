/*
 * Extends the basic script bridge so the page can open another URL in a new WebActivity.
 */
package com.daltedex.andes.web.jshandlers;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.web.WebActivity;

public class LiveVoteJSHandler extends BasicJSHandler implements IJSHandler {
	private static final String TAG = "LiveVoteJSHandler";

	private Context mContext;

	public LiveVoteJSHandler(Context context) {
		super();
		this.mContext = context;
	}

	/**
	 * Starts WebActivity through the context given at construction, passing the url unchecked and
	 * asking for no head bar.
	 */
	@JavascriptInterface
	public void openUrl(String url) {
		TLog.d(TAG, "openUrl: url=[%s]", url);
		Intent intent = new Intent(mContext, WebActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("EXTRA_HEAD_BAR_EXIST", false);
		mContext.startActivity(intent);
	}
}
