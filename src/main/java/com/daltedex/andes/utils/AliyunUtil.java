/*
 * Builds URLs on a remote host for the voice-emotion images and fetches files over HTTP with the
 * Apache client, routing through the proxy from ProxyProvider when one is set. downloadSoundConfig
 * reads a line-based volume table from the host and hands each line to AssetsUtil.readSoundValues,
 * which stores the matching volumes in preferences. downloadFile saves the body of any URL to a
 * local path. Each request makes its own client and shuts down its connection manager when done,
 * so no connection state is kept between calls.
 */
package com.daltedex.andes.utils;


import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.looop.SockAddr;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressWarnings("unused")
public class AliyunUtil {
    private static final String TAG = "AliyunUtil";

    /**
     * Base of every URL built here; it is read only through targetUrl so that the system property
     * can replace it.
     */
    private static final String TARGET_URL = "http://cdn.storage.example/";

    private static final String TARGET_UPDATE_BUCKET = "android/andes/version/";
    private static final String DEFAULT_VERSION = "default.ver";

    /**
     * Joined after the base and before TARGET_SOUND_CONFIG to form the sound table URL, so the
     * default gives the base followed by android/andes/config/sound_config.
     */
    private static final String TARGET_BUCKET = "android/andes/config/";
    private static final String TARGET_SOUND_CONFIG = "sound_config";

    private static final String TARGET_EMOTICON_BUCKET = "android/andes/voice_emotion/";
    private static final String IMAGES_PATH = "images/";

    /**
     * The base plus the emoticon bucket plus images/, ending in a slash so that a file name can be
     * appended directly.
     */
    public static String getTargetEmoticonImagePath() {
        return targetUrl() + TARGET_EMOTICON_BUCKET + IMAGES_PATH;
    }

    public static String getTargetEmoticonBucket() {
        return targetUrl() + TARGET_EMOTICON_BUCKET;
    }

    /** The CDN host; the setting "andes.cdn" points it elsewhere (a stand-in on this machine). */
    private static String targetUrl() {
        return System.getProperty("andes.cdn", TARGET_URL);
    }

    /**
     * 下载默认音量值
     */
    public static boolean downloadSoundConfig() {

        // result is what the caller gets back; isEOF is cleared on any failure and drives the
        // retry condition at the end of the loop.
        boolean result = true;
        boolean isEOF = true;
        int retry = 0;
        do {
            BufferedReader bufferedReader = null;
            HttpClient httpClient = null;
            try {
                httpClient = new DefaultHttpClient();

                // The proxy is looked up again on each pass; when it is null the client connects
                // directly.
                SockAddr proxy = ProxyProvider.getHttpProxy();
                if (proxy != null) {
                    HttpHost host = new HttpHost(proxy.ip, proxy.port);
                    httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
                }
                String strUrl = String.format("%s%s%s", targetUrl(),
                        TARGET_BUCKET, TARGET_SOUND_CONFIG);
                HttpGet httpGet = new HttpGet(strUrl);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                String line;
                // Only a 200 response is read, and any other status counts as a failed pass.
                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    // Reading stops at the end of the stream or at the first empty line, so any
                    // lines after a blank one are ignored.
                    while ((line = bufferedReader.readLine()) != null && !android.text.TextUtils.isEmpty(line)) {
                        // A malformed line, such as one with a non-numeric volume or a missing
                        // second value, is skipped without aborting the rest of the table; these
                        // exceptions come out of readSoundValues.
                        try {
                            AssetsUtil.readSoundValues(line);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    result = false;
                    isEOF = false;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                result = false;
                isEOF = false;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
                isEOF = false;
            } finally {
                // Closing the reader and shutting down the connection manager run on every pass,
                // success or failure, because each pass builds a new client.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        } while (!isEOF && ++retry < 3);
        return result;
    }

    /**
     * Returns false without any request when NetworkUtil reports no network, and also on a non-200
     * status or any I/O error. It returns true only after the whole body has been written to
     * fullPathFile, which FileOutputStream creates or truncates.
     */
    public static boolean downloadFile(String url, String fullPathFile) {
        boolean result = false;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        HttpClient httpClient = null;
        if (NetworkUtil.isNetworkAvailable()) {
            try {
                httpClient = new DefaultHttpClient();

                SockAddr proxy = ProxyProvider.getHttpProxy();
                if (proxy != null) {
                    HttpHost host = new HttpHost(proxy.ip, proxy.port);
                    httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
                }

                HttpGet httpGet = new HttpGet(url);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        inputStream = httpResponse.getEntity().getContent();
                        fileOutputStream = new FileOutputStream(fullPathFile);
                        // Copies the body in 100-byte chunks and writes only the count each read
                        // returns, so a short final read of 37 bytes writes exactly 37.
                        byte[] buffer = new byte[100];
                        int end = 0;
                        while ((end = inputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, end);
                        }
                        result = true;
                } else {
                    result = false;
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
                result = false;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The input and the output are closed in separate try blocks, so a failure closing
                // one still lets the other close.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }

        return result;
    }
}
