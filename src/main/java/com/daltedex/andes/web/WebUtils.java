/*
 * Holds static helpers for the app's web pages: reading stored account values, turning JSON text
 * into maps and lists, sending links that leave the loaded page's host to an outside app, and
 * moving files over HTTP. The JS handler classes call the account getters and getMapFromJson for
 * page script. uploadFile and downloadFile check the network on the calling thread, then do the
 * transfer in an AsyncTask, through the proxy from ProxyProvider when one is set. Results come
 * back through ICallback: on the caller's thread when there is no network, otherwise on the
 * background thread.
 */
package com.daltedex.andes.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.looop.SockAddr;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebUtils {
	/**
	 * Pulls the auth_token value out of the stored cookie string; for "a=1; auth_token=xyz; b=2"
	 * it starts just past "auth_token=" and stops at the next ";", giving "xyz". With no later ";"
	 * the rest of the string is taken, and when the pattern is absent an empty string comes back.
	 */
	public static String getAuthToken() {
		String seattle_cookie = PrefEssentialUtil.getKeyString("seattle_tp_cookie", "");
		if (seattle_cookie == null) {
			return "";
		}
		String pattern = "auth_token=";
		int start = seattle_cookie.indexOf(pattern);
		if (start < 0) {
			return "";
		}
		start += pattern.length();
		int end = seattle_cookie.indexOf(";", start);
		if (end < 0) {
			end = seattle_cookie.length();
		}
		return seattle_cookie.substring(start, end);
	}
	
	/** Opens a link off the host of the page that the app loaded in the browser, so that no other site gets the page's native calls; false for a link on that host. */
	public static boolean openOutsideIfElsewhere(Context context, String pageUrl, String url) {
		// Hosts are compared case-insensitively; a url with no host is treated as off-host and
		// sent out, while a null pageUrl keeps every link inside.
		String host = Uri.parse(url).getHost();
		if (pageUrl == null || host != null && host.equalsIgnoreCase(Uri.parse(pageUrl).getHost())) {
			return false;
		}
		// True is returned even when no activity handles the intent; that failure is only logged.
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			TLog.printStackTrace(e);
		}
		return true;
	}

	public static String getSecret() {
		return PrefEssentialUtil.getKeyString("seattle_tp_secret", "");
	}
	
	public static String getAccountPhone() {
		return PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
	}
	
	/**
	 * Copies the top-level keys into a HashMap; values keep their org.json types, so nested
	 * objects and arrays stay JSONObject and JSONArray and JSON null becomes JSONObject.NULL. Any
	 * parse error, such as text that is not an object, is logged and yields null rather than a
	 * partial map.
	 */
	public static Map<String, Object> getMapFromJson(String jsonStr) {
		JSONObject json;
		Map<String, Object> map;
		try {
			json = new JSONObject(jsonStr);
			Iterator<String> keyIter = json.keys();
			map = new HashMap<String, Object>();
			while(keyIter.hasNext()){
				String key = keyIter.next();
				Object value = json.get(key);
				map.put(key, value);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			TLog.e("WebUtils", ex.getMessage(), ex);
			return null;
		}
		return map;
	}
	
	/**
	 * Each array element must be a JSON object: any other element fails the cast and the whole
	 * call then returns null. Elements are written back to text and run through getMapFromJson, so
	 * each entry is a map as described there; an empty array gives an empty list.
	 */
	public static List<Map<String, Object>> getListFromJson(String jsonStr) {
		JSONArray jsonArray;
		List<Map<String, Object>> list;
		try {
			jsonArray = new JSONArray(jsonStr);
			list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = (JSONObject)jsonArray.get(i);
				list.add(getMapFromJson(json.toString()));
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			TLog.e("WebUtils", ex.getMessage(), ex);
			return null;
		}
		return list;
	}
	
	/**
	 * Receives one call per upload or download request.
	 */
	public interface ICallback {
		public 	void callback(boolean success);
	}

	/**
	 * Posts the file at filePath as a multipart/form-data part named "voice" under the given
	 * fileName, with phoneName percent-encoded in a PhoneName header. Success means the response
	 * body is exactly "success"; any other body, HTTP error or I/O failure reports false.
	 */
	public static void uploadFile(final String uploadUrl, final String fileName,
			final String filePath, final String phoneName, final ICallback callback) {

		TLog.i("WebUtils", "uploadFile:" + fileName);
		TLog.i("WebUtils", "uploadFile phone name:" + phoneName);
		
		if (!NetworkUtil.isNetworkAvailable() ) {
			if (callback != null) {
				callback.callback(false);
			}
			return;
		}
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				FileInputStream fis = null;
				DataOutputStream dos = null;
				InputStream is = null;
				HttpURLConnection con = null;
				try {
					String end = "\r\n";
			        String twoHyphens = "--";
			        String boundary = "*****"; 
					URL url = new URL(uploadUrl);
			        
					// Goes through the app's HTTP proxy when ProxyProvider supplies one, otherwise
					// connects directly.
					SockAddr addr = ProxyProvider.getHttpProxy();
					Proxy proxy = addr != null ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(addr.ip, addr.port)) : Proxy.NO_PROXY;
					con = (HttpURLConnection) url.openConnection(proxy);
			        con.setDoInput(true);  
			        con.setDoOutput(true);  
			        con.setUseCaches(false);  
			        con.setRequestMethod("POST");  
			        con.setRequestProperty("Connection", "Keep-Alive");   
			        con.setRequestProperty("Charset", "utf-8");   
			        // This boundary must match the one written around the part below, or the
			        // server cannot split the body.
			        con.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
			        con.setRequestProperty("PhoneName", Uri.encode(phoneName, "utf-8"));
			        
			        dos = new DataOutputStream(con.getOutputStream());
			        // Part layout: "--" plus boundary, the part headers, a blank line, the raw
			        // file bytes, CRLF, then "--" boundary "--" to close the body.
			        dos.writeBytes(twoHyphens + boundary + end);
			        StringBuilder sb = new StringBuilder();
			        sb.append("Content-Disposition: form-data; name=");
			        sb.append("\"voice\"");
			        sb.append(";");
			        sb.append("filename=");
			        sb.append("\"");
			        sb.append(fileName);
			        sb.append("\"");
			        sb.append(end);
			        dos.writeBytes(sb.toString());
			        sb = new StringBuilder();
			        sb.append("Content-type: application/octet-stream; charset=utf-8" + end); 
			        dos.writeBytes(sb.toString());
			        dos.writeBytes(end);
			        
			        // fileName为音频文件名
			        fis = new FileInputStream(filePath);        
			        int bytesRead, bufferSize;  
			        byte[] buffer;  
	
			        // 写入上传文件的内容  
			        bufferSize = 1024;        
			        buffer = new byte[bufferSize];  
			        bytesRead = fis.read(buffer);  
			        while (bytesRead != -1) {          
			            dos.write(buffer, 0, bytesRead);          
			            bytesRead = fis.read(buffer);        
			        }  
			        dos.writeBytes(end);  
	
			        // 写入分割符  
			        dos.writeBytes(twoHyphens + boundary + twoHyphens + end);  
	
			        fis.close();  
			        dos.flush();  
			        is = con.getInputStream();  
			       StringBuffer b =  new StringBuffer();  
			        // Each byte becomes one char, so only an ASCII reply such as "success"
			        // compares reliably.
			        for (int ss; (ss = is.read()) != -1;)  
			        {  
			        	b.append( (char) ss);
			        }  
			        TLog.i("uploadFile", b.toString());
			        dos.close();  
			        is.close();  
			  
			        if (b.toString().equals("success")) {
			        	if (callback != null) {
				        	callback.callback(true);
				        }
			        	return null;
			        } 
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// These closes cover the paths where an exception skipped the explicit closes
					// above.
					FileUtils.closeSilently(fis);
					FileUtils.closeSilently(dos);
					FileUtils.closeSilently(is);
					if (con != null) {
						con.disconnect();
					}
				}
				if (callback != null) {
					callback.callback(false);
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Fetches url with a GET and writes the body to filePath. An existing file at filePath counts
	 * as success with no request made, so it is reused as it stands. Any status other than 200
	 * reports false.
	 */
	public static void downloadFile(final String url, final String filePath, final ICallback callback) {
		
		if (!NetworkUtil.isNetworkAvailable() ) {
			if (callback != null) {
				callback.callback(false);
			}
			return;
		}
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				File file = new File(filePath);
				if (file.exists()) {
					if (callback != null) {
						callback.callback(true);
					}
				} else {
					TLog.i("WebUtils", "download file from:" + url);
					InputStream in = null;
					FileOutputStream fos = null;
					try {
						//下载文件
						HttpClient client = new DefaultHttpClient();
						
						SockAddr addr = ProxyProvider.getHttpProxy();
						if (addr != null) {
							HttpHost proxy = new HttpHost(addr.ip, addr.port);
							client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
						}
						
						HttpGet request = new HttpGet(url);
						HttpResponse response = client.execute(request);
						if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						    in = response.getEntity().getContent();
						    fos = new FileOutputStream(filePath);
						    byte[] b = new byte[100];
						    int len = -1;
						    // Copies in 100-byte chunks until the stream ends.
						    while ((len = in.read(b)) != -1) {
						    	fos.write(b, 0, len);
						    }
						    if (callback != null) {
								callback.callback(true);
								return null;
							}
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						// Once the output file has been opened, an I/O error deletes it, so a
						// later call does not take a partial file as a finished one.
						if (fos != null) {
							file.delete();
						}
					} finally {
						if (in != null) {
							try {
								in.close();
								if (fos != null) {
									fos.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					
					if (callback != null) {
						callback.callback(false);
					}
				}
				return null;
			}
		}.execute();
	}
}
