/*
 * Builds a Volley byte-array request for a URL, delivering its result through the given future.
 */
package com.daltedex.andes.integration.glide.volley;

import com.android.volley.Request;

import java.io.InputStream;
import java.util.Map;

public interface VolleyRequestFactory {
		Request<byte[]> create(String url, VolleyRequestFuture<InputStream> future, Request.Priority priority, Map<String, String> extraHeaders);
}
