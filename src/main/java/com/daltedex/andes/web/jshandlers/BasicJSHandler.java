/*
 * Exposes methods to page script through @JavascriptInterface: the stored login phone and auth
 * token, a forced toast, a version number and usage logging. Usage event ids are recorded with a
 * "/WEB/" prefix.
 */
package com.daltedex.andes.web.jshandlers;

import android.webkit.JavascriptInterface;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.web.WebUtils;

import java.util.Map;

public class BasicJSHandler {
	
	@JavascriptInterface
	public String getLoginPhone() {
		return WebUtils.getAccountPhone();
	}
	
	@JavascriptInterface
	public String getToken() {
		return WebUtils.getAuthToken();
	}
	
	@JavascriptInterface
	public void showToast(String s) {
		ToastUtil.forceToShowToast(s);
	}
	
	@JavascriptInterface
	public int getApiLevel() {
		return TPApplication.getCurVersionCode();
	}
	
	@JavascriptInterface
	public void usageRecord(String id, String type, String category) {
		UsageUtils.record("/WEB/" + id, type, category);
	}
	
	/**
	 * params must be a JSON object string; when getMapFromJson cannot parse it the event is
	 * dropped and the page is not told.
	 */
	@JavascriptInterface
	public void usageRecordDict(String id, String type, String params) {
		Map<String, Object> map = WebUtils.getMapFromJson(params);
		if (map != null) {
			UsageUtils.record("/WEB/" + id, type, map);
		}
	}
}
