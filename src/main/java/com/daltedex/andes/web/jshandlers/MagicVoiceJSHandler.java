/*
 * Bridges page script to the app's voice recording and playback. Audio moves between page and
 * native code as URL-safe Base64 text without line breaks, and answers go back by loading a
 * javascript: URL that calls the function name the page passed in. The native proxy holds the
 * current recording and the web view proxy runs those callbacks. playAud also asks
 * MicroCallService for the clip's duration, which returns through PlayDurationResultHandler.
 */
package com.daltedex.andes.web.jshandlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.playback.LocalAudioType;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.web.IWebViewProxy;
import com.daltedex.andes.web.WebUtils;
import com.daltedex.andes.web.nativeproxy.IMagicVoiceNativeProxy;

public class MagicVoiceJSHandler implements IJSHandler {
    private static final String TAG = "MagicVoiceJSHandler";
    /**
     * Key and result code that PlayDurationResultHandler expects in the reply to its
     * ResultReceiver.
     */
    public static final String AUDIO_FILE_DURATION_RESULT = "audio_file_duration_result";
    public static final int RESULT_CODE_AUDIO_DURATION = 0;
    private final IWebViewProxy mWebViewProxy;
    private final IMagicVoiceNativeProxy mNativeProxy;
	  
	public MagicVoiceJSHandler(IWebViewProxy webViewProxy, IMagicVoiceNativeProxy nativeProxy) {
		super();
        mWebViewProxy = webViewProxy;
        mNativeProxy = nativeProxy;
	}

	@JavascriptInterface
	public void getSourceAud(String func) {
	    // The URL-safe alphabet uses '-' and '_' in place of '+' and '/', so the page must decode
	    // with the same alphabet; NO_WRAP keeps the text on one line, inside a single JavaScript
	    // string literal.
	    String audioBase64 = Base64.encodeToString(mNativeProxy.getCurrentFileBuffer(), Base64.NO_WRAP | Base64.URL_SAFE);
        // func is spliced in as is, so it must name a function callable in the page's scope.
        String url = "javascript:" + func + "(\"" + audioBase64 + "\");";
		TLog.i(TAG, "getSourceAud ");
        mWebViewProxy.loadUrl(url);
	}
	
	@JavascriptInterface
	public void playAud(String base64string, final String func) {
		TLog.i(TAG, "playAud");
	
		byte fileBuffer[] = Base64.decode(base64string, Base64.NO_WRAP | Base64.URL_SAFE);
		
		// Playback starts at once, while the service works out the duration separately and reports
		// it later.
		StateEngine.getInst().getLocalAudioPlayer().startPlayAudioBytes(LocalAudioType.VOICE_EMOTION, "custom", fileBuffer);
		
		Bundle args = new Bundle();
		args.putByteArray("audio_file_buffer", fileBuffer);
		// new Handler() binds to the calling thread's Looper, and the receiver's onReceiveResult
		// runs there.
		args.putParcelable("audio_file_buffer_result_handler", new PlayDurationResultHandler(new Handler(), func));
		MicroCallService.startVoipService(TPApplication.getAppContext(), "com.daltedex.andes.voip.action.AUDIO_DURATION", args);
	}
	
	@JavascriptInterface
	public void stopPlayAud() {
		TLog.i(TAG, "stopPlayAud");
		StateEngine.getInst().getLocalAudioPlayer().stopPlayLocalAudio();
	}
	
	@JavascriptInterface
	public void recordRetry() {
		TLog.i(TAG, "recordRetry");
		mNativeProxy.resetCurrentState();
	}
	
	@JavascriptInterface
	public void recordSave(String base64string) {
		// Expects the same URL-safe Base64 form that getSourceAud produces.
		byte fileBuffer[] = Base64.decode(base64string, Base64.NO_WRAP | Base64.URL_SAFE);
		mNativeProxy.save(fileBuffer);
	}
	
	@JavascriptInterface
	public String getLoginPhone() {
		return WebUtils.getAccountPhone();
	}	
	
	@JavascriptInterface
	public String getToken() {
		return WebUtils.getAuthToken();
	}

	
	/**
	 * Only result code RESULT_CODE_AUDIO_DURATION with non-null data calls the page back; a
	 * missing key reads as 0. The value goes as a quoted string, so a duration of 3200 arrives as
	 * func("3200").
	 */
	private class PlayDurationResultHandler extends ResultReceiver {
        private String mCallback;
        public PlayDurationResultHandler(Handler handler, String callback) {
            super(handler);
            mCallback = callback;
        }
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
        	if (resultCode == RESULT_CODE_AUDIO_DURATION) {
        		if (resultData != null) {
        			long duration = resultData.getLong(AUDIO_FILE_DURATION_RESULT);
        			mWebViewProxy.loadUrl("javascript:" + mCallback + "(\"" + String.valueOf(duration) + "\");");
        		}
        	}
        }
    }
}
