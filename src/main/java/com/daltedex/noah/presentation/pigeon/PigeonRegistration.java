/*
 * Sends PigeonRequest bind and unbind calls to the server on one background HandlerThread.
 * runRegistration posts the request as a message, and WorkingHandler takes it on the "pigeon"
 * thread. There it POSTs the request's JSON body to its URL and reports success or failure through
 * request.onRequestResult. initialize must run before getInstance, which otherwise returns null,
 * and requests are handled one at a time in the order posted.
 */
package com.daltedex.noah.presentation.pigeon;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.daltedex.presentation.service.PresentationSystem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Send the token and data to server
 */
public class PigeonRegistration {

    /**
     * Set by initialize and read without locking by getInstance.
     */
    private static PigeonRegistration sInstance;

    private HandlerThread mThread;
    private WorkingHandler mWorkingHandler;
    private final int WHAT_REQUEST = 1;

    public static void initialize(){
        if(sInstance == null){
            synchronized (PigeonRegistration.class){
                sInstance = new PigeonRegistration();
            }
        }
    }

    /**
     * Returns null until initialize has run.
     */
    public static PigeonRegistration getInstance(){
        return sInstance;
    }

    /**
     * Starts the worker thread at once so its Looper exists before the handler is built on it.
     */
    private PigeonRegistration(){
        mThread = new HandlerThread("pigeon");
        mThread.start();
        mWorkingHandler = new WorkingHandler(mThread.getLooper());
    }

    /**
     * Returns immediately; the network work and the onRequestResult callback happen later on the
     * worker thread, not on the caller's thread.
     */
    public void runRegistration(PigeonRequest request){
        Message msg = mWorkingHandler.obtainMessage(WHAT_REQUEST,request);
        mWorkingHandler.sendMessage(msg);
    }

    class WorkingHandler extends Handler {
        WorkingHandler(Looper looper){
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {

            // Catches everything so that an exception from one request does not escape the worker
            // thread's looper.
            try {
                if(msg.what == WHAT_REQUEST) {
                    PigeonRequest request = (PigeonRequest) msg.obj;
                    runRegistration(request);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        private void runRegistration(PigeonRequest request){
            // A request with no URL or no body is dropped without any onRequestResult call; for
            // example, an empty userToken makes getUrl return null.
            if(request.getBody()!=null && request.getUrl()!=null){
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
                    // Waits up to 15 seconds to connect and 10 seconds for each read.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.connect();
                    OutputStream os = conn.getOutputStream();
                    os.write(request.getBody().getBytes("utf-8"));
                    os.flush();
                    os.close();

                    // Only a 200 reply goes on to parse the body; any other code reports false.
                    int retCode = conn.getResponseCode();
                    if(PresentationSystem.DUMPINFO){
                        Log.i("devtag","retCode: "+retCode);
                    }
                    if(retCode == HttpURLConnection.HTTP_OK){
                        int length = -1;
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        // Copies the response in 4096-byte chunks until read returns -1 at the end
                        // of the stream.
                        while((length = is.read(buffer)) > 0){
                            baos.write(buffer,0,length);
                        }
                        baos.flush();
                        is.close();
                        String responseBody = baos.toString("utf-8");
                        if(PresentationSystem.DUMPINFO){
                            Log.i("devtag","response: "+responseBody);
                        }
                        JSONObject obj = new JSONObject(responseBody);
                        // The reply must be JSON with an integer "error_code", and only 2000
                        // counts as success; a missing key throws into the catch below, which
                        // reports false.
                        int errorCode = obj.getInt("error_code");
                        if(errorCode != 2000){
                            request.onRequestResult(false);
                        }else {
                            request.onRequestResult(true);
                        }
                    }else {
                        request.onRequestResult(false);
                    }
                }catch (Exception e){
                    // Any I/O or JSON failure is reported as false.
                    e.printStackTrace();
                    request.onRequestResult(false);
                }finally {
                    // Disconnects on every path, including failures.
                    if(conn != null){
                        conn.disconnect();
                    }
                }
            }
        }
    }
}
