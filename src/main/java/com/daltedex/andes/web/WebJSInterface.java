/*
 * Bridges JavaScript in a WebView page to native features: each @JavascriptInterface method can be
 * called by the page, and results go back by building a "javascript:name(args);" string that is
 * loaded into the WebView, mostly through callbackToJS on the UI thread. It records and plays
 * voice files in the "web_recorder" directory, downloads and plays music into "web_music", opens
 * share, confirm and friend-picker dialogs, and forwards usage events and group-call joins. Shared
 * state covers one player for recordings, a URL-keyed map of music players, recording flags, a
 * motion listener and stored callback names. The host activity must forward onPause, onResume and
 * onDestory so that sensors, playback and recording stop and restart with the page.
 */
package com.daltedex.andes.web;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.share.IShareCallback;
import com.daltedex.andes.share.ShareConfig;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ShareUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebJSInterface {
    private static final String TAG = "WebJSInterface";

    static final String JS_CALLBACK = "jsCallback";
    static final int WHAT_JS_CALLBACK = 1;

    /**
     * Created by startMoveListener; stopSensor and startSensor stop and restart it on pause and
     * resume, and onDestory drops the reference.
     */
    public MoveListener mMoveListener;
    private WebActivity mWebActivity;
    private WebView mWebView;
    private AndesNormalHeadBar mHeadBar;
    /**
     * Name of the JS function that mClickListener calls when the head bar share button is tapped;
     * set by enableHeadbarShare.
     */
    private String mHeadbarShareCallback;
    private String mHadebarUploadCallback;
    /**
     * The single player for recorded voice files: playRecord replaces it, and completion,
     * stopPlayRecord, onPause and onDestory release it and clear it.
     */
    private MediaPlayer mMediaPlayer;
    private boolean mPausePlaying = false;

    /**
     * Gate for finished music downloads: playWebMusic and onResume set it, onPause and onDestory
     * clear it, and a download callback plays only while it is true, so a download that ends after
     * the page paused stays silent.
     */
    private boolean mIsAsyncProcessing = false;

    /**
     * True from startRecord until stopRecord; onPause and onDestory use it to end a recording that
     * is still running.
     */
    private boolean mIsRecording = false;
    private WebRecorder mWebRecorder;
    private String mCurrentRecordFilePath;
    /**
     * Last callback name passed to stopRecord; onPause and onDestory call it when they end a
     * recording themselves.
     */
    private String mRecordStopCallback;

    /**
     * Pairs a music player with a cross-page flag: flagged entries survive
     * onStopWebMediaPlayer(false), are only stopped on pause, and are prepared and started again
     * in onResume.
     */
    public class MediaplayerWrapper {
        public MediaPlayer mediaPlayer;
        public boolean isCrossPagePlay;

        public MediaplayerWrapper(MediaPlayer mediaPlayer, boolean isCrossPagePlay) {
            this.mediaPlayer = mediaPlayer;
            this.isCrossPagePlay = isCrossPagePlay;
        }
    }

    /**
     * Music players keyed by the exact URL given to playWebMusic; an entry is removed on
     * completion, by stopPlayWebMusic, or when onStopWebMediaPlayer or onDestory release it.
     */
    private HashMap<String, MediaplayerWrapper> mWebMediaPlayer = new HashMap<>();

    /**
     * True while the friend picker is open, so the pause and resume caused by the picker leave web
     * music alone.
     */
    private boolean mIsInPicker = false;

    public WebJSInterface(WebActivity webActivity, WebView webView, AndesNormalHeadBar headBar) {
        mWebActivity = webActivity;
        mWebView = webView;
        mHeadBar = headBar;
    }

    @JavascriptInterface
    public void finish() {
        mWebActivity.finish();
    }

    @JavascriptInterface
    public String getLoginPhone() {
        return WebUtils.getAccountPhone();
    }

    @JavascriptInterface
    public String getToken() {
        return WebUtils.getAuthToken();
    }

    @JavascriptInterface
    public void showToast(String msg) {
        ToastUtil.forceToShowToast(msg);
    }

    /**
     * Bridge calls arrive off the UI thread, so the listener is installed through a post to the
     * head bar; calling again only replaces the stored callback name.
     */
    @JavascriptInterface
    public void enableHeadbarShare(String callback) {
        mHeadbarShareCallback = callback;
        mHeadBar.post(new Runnable() {
            @Override
            public void run() {
                mHeadBar.setShareClickListener(mClickListener);
            }
        });
    }

    @JavascriptInterface
    public void enableHeadbarUpload(String callback) {
        mHadebarUploadCallback = callback;
        mHeadBar.post(new Runnable() {
            @Override
            public void run() {
                mHeadBar.setUploadClickListener(mClickListener);
            }
        });
    }

    /**
     * Returns the app's version code from TPApplication, not the Android API level.
     */
    @JavascriptInterface
    public int getApiLevel() {
        return TPApplication.getCurVersionCode();
    }

    @JavascriptInterface
    public void usageRecord(final String id, final String type, final String category) {
        // Page ids are namespaced, e.g. id "banner" is recorded as "/WEB/banner".
        String event = "/WEB/" + id;

        UsageUtils.record(event, type, category);
    }

    @JavascriptInterface
    public void usageRecordDict(final String id, final String type, final String params) {
        String event = "/WEB/" + id;
        // params is a JSON object string; when WebUtils returns no map, nothing is recorded.
        Map<String, Object> map = WebUtils.getMapFromJson(params);
        if (map != null) {
            UsageUtils.record(event, type, map);
        }
    }

    @JavascriptInterface
    public int getAndesFriendCount() {
        return ContactManager.getInst().getAndesFriendCount();
    }

    @JavascriptInterface
    public void showShareOnlyToSocialPlatform(String title, String desc, String url, String shortUrlForSMS, String shortUrlForCopy, String iconUrl, String source, String callback) {
        // Calls the ten-argument baseShare directly, so even a "FRIEND_SHARE" source gets the
        // regular dialog, limited to social platforms.
        baseShare(title, desc, url, shortUrlForSMS, shortUrlForCopy, iconUrl, source, callback, false, true);
    }

    @JavascriptInterface
    public void showShareToFriend(String title, String desc, String url, String shortUrlForSMS, String shortUrlForCopy, String iconUrl, String source, String callback) {
        // Goes through the nine-argument baseShare: a "FRIEND_SHARE" source opens the invite
        // dialog, any other source opens the share dialog in friend-only mode.
        baseShare(title, desc, url, shortUrlForSMS, shortUrlForCopy, iconUrl, source, callback, true);
    }

    @JavascriptInterface
    public void showShare(String title, String desc, String url, String shortUrlForSMS, String shortUrlForCopy, String iconUrl, String source, String callback) {
        baseShare(title, desc, url, shortUrlForSMS, shortUrlForCopy, iconUrl, source, callback, false);
    }

    @JavascriptInterface
    public void share(final String title, final String desc, final String url, final String shortUrl, final String shortUrlForCopy, final String iconUrl, final String callback) {
        // Same as showShare with the source fixed to "WEBPAGE", so it always reaches the regular
        // share dialog.
        showShare(title, desc, url, shortUrl, shortUrlForCopy, iconUrl, "WEBPAGE", callback);
    }

    @JavascriptInterface
    public void startMoveListener(final String moveCallback) {
        // Each call builds and starts a new listener; the sensor values are passed as plain
        // numbers, e.g. cb(0.1,9.8,0.0).
        mMoveListener = new MoveListener(mWebActivity);
        mMoveListener.setOnMoveListener(new MoveListener.OnMoveListener() {
            @Override
            public void onMove(float x, float y, float z) {
                if (!TextUtils.isEmpty(moveCallback)) {
                    String js = "javascript:" + moveCallback + "(" + x + "," + y + "," + z + ");";
                    callbackToJS(js);
                }
            }
        });

        mMoveListener.start();
    }

    @JavascriptInterface
    public void stopMoveListener() {
        // The reference is kept, so the next onResume restarts the listener through startSensor.
        if (mMoveListener != null) {
            mMoveListener.stop();
        }
    }

    @JavascriptInterface
    public void pickerFriend(final String callback) {
        // Set before the picker opens so the onPause that follows does not stop web music; the
        // callback clears it again.
        mIsInPicker = true;
        mWebActivity.startPicker(new WebActivity.IPickerCallback() {
            @Override
            public void callback(String text, String phonename) {
                mIsInPicker = false;
                if (!TextUtils.isEmpty(callback)) {
                    // Both values sit inside double-quoted JS literals and are escaped first, e.g.
                    // a name a"b arrives as "a\"b".
                    String js = "javascript:" + callback + "(\"" + escapeJsString(text) + "\"," + "\"" + escapeJsString(phonename) + "\");";
                    callbackToJS(js);
                }
            }
        });
    }

    @JavascriptInterface
    public void startRecord(String userPhone, String callback) {
        // Every earlier file in web_recorder is deleted first, so only the newest recording stays
        // on disk.
        deleteRecordFile();
        File fileDir = StorageManager.getInst().getDirectory("web_recorder", true);
        // Name built from both phones with "+86" removed plus the current millis, e.g. login
        // "+86111", userPhone "222", time 1000 gives "111_222_1000.wav"; userPhone must not be
        // null.
        String fileName = getLoginPhone().replace("+86", "") +  "_" + userPhone.replace("+86", "") + "_" + String.valueOf(System.currentTimeMillis()) + ".wav";
        // A userPhone that makes the name resolve outside web_recorder aborts the call before any
        // state changes, and no callback is made.
        if (resolveRecordFile(fileDir, fileName) == null) {
            return;
        }
        mCurrentRecordFilePath = fileDir.getAbsolutePath() + File.separator +  fileName;
        mWebRecorder = WebRecorder.getInstanse(false);
        mIsRecording = true;
        mWebRecorder.startRecord(fileDir.getAbsolutePath() + File.separator, fileName);
        if (!TextUtils.isEmpty(callback)) {
            // The page gets only the bare file name, which it later passes to playRecord or
            // uploadVoiceFile.
            String js= "javascript:" + callback + "(\"" + fileName + "\");";
            callbackToJS(js);
        }
    }

    @JavascriptInterface
    public void stopRecord(String callback) {
        // The name is only stored here; it is called later only if onPause or onDestory has to end
        // a recording.
        mRecordStopCallback = callback;
        if (mWebRecorder != null) {
            mWebRecorder.stopRecord();
            mIsRecording = false;
        }

        if (TextUtils.isEmpty(callback)) {
        }
    }

    @JavascriptInterface
    public void playRecord(final String fileName, final String callback) {
        File fileDir = StorageManager.getInst().getDirectory("web_recorder", true);
        final String filePath = fileDir.getAbsolutePath() + File.separator + fileName;
        // The name must resolve to an existing file inside web_recorder; otherwise the call does
        // nothing and the callback never fires.
        File file = resolveRecordFile(fileDir, fileName);
        if (file != null && file.exists()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.release();
                        }
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setDataSource(filePath);
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.release();
                                // Clears the field only if it still holds this player, so a newer
                                // playback started in the meantime is not lost.
                                if (mMediaPlayer == mediaPlayer) {
                                    mMediaPlayer = null;
                                }
                                if (!TextUtils.isEmpty(callback)) {
                                    String js= "javascript:" + callback + "();";
                                    callbackToJS(js);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }
    }

    @JavascriptInterface
    public void showConfirm(final String message, final String positive, final String negative) {
        // positive and negative are JS function names; each button dismisses the dialog before
        // calling its function with no arguments.
        final TDialog dialog = TDialog.getDefaultDialog(mWebActivity, 2, mWebActivity.getString(R.string.bibi_hint), message);
        dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                dialog.dismiss();
                String js= "javascript:" + positive + "();";
                callbackToJS(js);
            }
        });

        dialog.setOnNegativeBtnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                dialog.dismiss();
                String js= "javascript:" + negative + "();";
                callbackToJS(js);
            }
        });

        dialog.show();
    }

    @JavascriptInterface
    public void playWebMusic(String url, boolean isLoop, boolean isPlayInBackground, final String callback) {
        // The file name is the last URL segment in lower case, e.g. ".../a/Song.MP3?x=1" gives
        // "song.mp3?x=1", which passes the check and is saved under that name in web_music; any
        // other URL is ignored.
        String [] strs = url.split("/");
        final String fileName = strs[strs.length - 1].toLowerCase();
        if ((fileName.contains(".wav") || fileName.contains(".mp3"))) {
            File dstDir = StorageManager.getInst().getDirectory("web_music", true);
            final String dstFile = dstDir.getAbsolutePath() + File.separator +  fileName;

            // Opens the gate before the download; a pause before the download finishes closes it,
            // and the finished file is not played.
            mIsAsyncProcessing = true;
            final boolean loop = isLoop;
            final boolean isCrossPages = isPlayInBackground;

            WebUtils.downloadFile(url, dstFile, new WebUtils.ICallback() {
                @Override
                public void callback(boolean success) {
                    TLog.i(TAG, "mIsAsyncProcessing:" + mIsAsyncProcessing);
                    if (mIsAsyncProcessing && success) {
                        try {
                            // Releases and removes every player that is not cross-page; if this
                            // URL already has a cross-page player still running, it returns so the
                            // music is not started twice.
                            onStopWebMediaPlayer(false);
                            if (mWebMediaPlayer.containsKey(url)) {
                                MediaplayerWrapper wrapper = mWebMediaPlayer.get(url);
                                if (wrapper.isCrossPagePlay) {
                                    return;
                                }
                            }
                            final MediaPlayer currentMediaPlayer = new MediaPlayer();
                            currentMediaPlayer.setDataSource(dstFile);
                            currentMediaPlayer.setLooping(loop);
                            currentMediaPlayer.prepare();
                            currentMediaPlayer.start();
                            currentMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    mediaPlayer.release();
                                    mWebMediaPlayer.remove(url);
                                    if (!TextUtils.isEmpty(callback)) {
                                        String js= "javascript:" + callback + "();";
                                        callbackToJS(js);
                                    }
                                }
                            });
                            // Stored only after start() succeeds; any exception above is logged,
                            // and nothing is added to the map.
                            mWebMediaPlayer.put(url, new MediaplayerWrapper(currentMediaPlayer, isCrossPages));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void stopPlayWebMusic(String url) {
        // Releases the player whatever its cross-page flag; an unknown URL does nothing.
        if (mWebMediaPlayer.containsKey(url)) {
            MediaplayerWrapper player = mWebMediaPlayer.get(url);
            if (player.mediaPlayer != null) {
                player.mediaPlayer.release();
            }
        }
        mWebMediaPlayer.remove(url);
    }

    @JavascriptInterface
    public void stopPlayRecord() {
        // stop() comes before release(), and the field is cleared so the lifecycle methods skip
        // it.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    @JavascriptInterface
    public void uploadVoiceFile(final String fileName, final String toPhone, final String callback) {
        File fileDir = StorageManager.getInst().getDirectory("web_recorder", true);
        final String filePath = fileDir.getAbsolutePath() + File.separator + fileName;
        // Same rule as playRecord: a missing or outside name ends the call without any callback.
        File file = resolveRecordFile(fileDir, fileName);
        if (file != null && file.exists()) {
            // The timestamp is in seconds, and the login token from getToken goes into the query
            // string.
            long timestamp = System.currentTimeMillis() / 1000;
            String url = "http://api.service.example/upload/voice_card?_v=1&_token=" + getToken() + "&timestamp=" + timestamp;
            WebUtils.uploadFile(url, fileName, filePath, toPhone, new WebUtils.ICallback() {
                @Override
                public void callback(boolean success) {
                    // The page's callback gets "success" or "fail" as its only argument.
                    if (success) {
                        if (!TextUtils.isEmpty(callback)) {
                            String js= "javascript:" + callback + "(\"success\");";
                            callbackToJS(js);
                        }
                    } else {
                        if (!TextUtils.isEmpty(callback)) {
                            String js= "javascript:" + callback + "(\"fail\");";
                            callbackToJS(js);
                        }
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void joinGroup(String groupdId) {
        TLog.i("tamsin", "joinGroup:" + groupdId);
        // An empty id is ignored; otherwise the VoIP service is started with the join action and
        // the id under "groupcall_groupid".
        if(!TextUtils.isEmpty(groupdId)){
            Bundle bundle = new Bundle();
            bundle.putString("groupcall_groupid", groupdId);
            MicroCallService.startVoipService(TPApplication.getAppContext(), "com.daltedex.andes.voip.action.GROUPCALL_JOIN", bundle);
        }
    }

    @JavascriptInterface
    public void openUrl(final String link) {
        TLog.d(TAG, "openUrl: url=[%s]", link);
        // The load is posted to the UI thread because bridge calls arrive on another thread; the
        // link replaces the current page in this same WebView.
        mWebActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(link);
            }
        });
    }


    /**
     * One listener serves both head bar buttons and picks the stored callback by the view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            // The click is handed to VdsAgent before the script is built.
            VdsAgent.onClick(this, v);
            String js = "";
            switch (v.getId()) {
                case R.id.share:
                    js = "javascript:" + mHeadbarShareCallback + "();";
                    break;

                case R.id.upload:
                    js= "javascript:" + mHadebarUploadCallback + "();";
                    break;

                default:
                    break;
            }
            final String runJs = js;
            // Posted to the WebView so the script runs on the UI thread.
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(runJs);
                }
            });
        }
    };

    /**
     * Non-cross-page players are always released and removed; cross-page players are stopped only
     * when isFlagStope is true (on pause) and are kept either way.
     */
    private void onStopWebMediaPlayer(boolean isFlagStope) {
        List<String> needRemoveItems = new ArrayList<>();
        Iterator iterator = mWebMediaPlayer.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, MediaplayerWrapper> entry = (Map.Entry)iterator.next();
            if (entry.getValue().isCrossPagePlay) {
                if (isFlagStope) {
                    entry.getValue().mediaPlayer.stop();
                }
            } else {
                MediaPlayer player = entry.getValue().mediaPlayer;
                if (player != null) {
                    player.release();
                }
                // Keys are collected and removed after the loop, because removing from the map
                // during entrySet iteration would throw ConcurrentModificationException.
                needRemoveItems.add(entry.getKey());
            }
        }

        iterator = needRemoveItems.iterator();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            mWebMediaPlayer.remove(key);
        }
    }

    private void deleteRecordFile() {
        File fileDir = StorageManager.getInst().getDirectory("web_recorder", true);
        try {
            // Deletes each file listed in web_recorder; if listFiles returns null, the loop throws
            // inside the try and the error is only logged.
            if (fileDir.isDirectory()) {
                File [] files = fileDir.listFiles();
                for (File f : files) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        // Closes the download gate first, so a download that finishes during the pause does not
        // start music.
        mIsAsyncProcessing = false;
        stopSensor();

        if (mMediaPlayer != null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mIsRecording) {
            // stopRecord is given the stored name, so the stored callback stays the same; the page
            // is then told the recording ended.
            stopRecord(mRecordStopCallback);
            if (!TextUtils.isEmpty(mRecordStopCallback)) {
                String js= "javascript:" + mRecordStopCallback + "();";
                callbackToJS(js);
            }
        }

        // Skipped while the picker is open, so its screen does not stop the music.
        if(!mIsInPicker) {
            onStopWebMediaPlayer(true);
        }
    }

    public void onResume() {
        // Reopens the download gate and restarts any motion listener that stopSensor paused.
        mIsAsyncProcessing = true;
        startSensor();

        if (!mIsInPicker) {
            // start the audio cross pages
            Iterator iterator = mWebMediaPlayer.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, MediaplayerWrapper> entry = (Map.Entry)iterator.next();
                if (entry.getValue().isCrossPagePlay) {
                    try {
                        MediaPlayer mediaPlayer = entry.getValue().mediaPlayer;
                        // Cross-page players were stopped in onPause, and a stopped MediaPlayer
                        // must be prepared again before start(); a failure is logged and only
                        // skips that player.
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * isReal true releases every music player, cross-page ones included, and empties the map;
     * false releases only non-cross-page ones and leaves cross-page music playing.
     */
    public void onDestory(boolean isReal) {
        mIsAsyncProcessing = false;

        stopSensor();
        mMoveListener = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mIsRecording) {
            stopRecord(mRecordStopCallback);
            // Here, unlike onPause, the unfinished recording and every other file in web_recorder
            // are deleted.
            deleteRecordFile();
            if (!TextUtils.isEmpty(mRecordStopCallback)) {
                String js= "javascript:" + mRecordStopCallback + "();";
                callbackToJS(js);
            }
        }

        if (isReal) {
            Iterator iterator = mWebMediaPlayer.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, MediaplayerWrapper> entry = (Map.Entry)iterator.next();
                MediaPlayer player = entry.getValue().mediaPlayer;
                if (player != null) {
                    player.release();
                }
            }
            mWebMediaPlayer.clear();
        } else {
            onStopWebMediaPlayer(false);
        }
    }

    private void startSensor() {
        if (mMoveListener != null) {
            mMoveListener.start();
        }
    }

    private void stopSensor() {
        if(mMoveListener != null) {
            mMoveListener.stop();
        }
    }

    // Returns the file with the given name inside dir, or null if the name leads outside of dir.
    private static File resolveRecordFile(File dir, String fileName) {
        if (dir == null || fileName == null) {
            return null;
        }
        try {
            // Canonical paths resolve "..", so for dir /d/web_recorder the name "a.wav" is
            // accepted while "../x.wav" becomes /d/x.wav and returns null.
            String base = dir.getCanonicalPath();
            File file = new File(dir, fileName);
            // The base is followed by a separator, so a sibling such as /d/web_recorder2 does not
            // pass the prefix check.
            if (file.getCanonicalPath().startsWith(base + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Escapes a value so it can be placed inside a double-quoted JS string literal.
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled; e.g. a\"b becomes a\\\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void callbackToJS(String callback) {
        // The full script is logged, including any argument values.
        TLog.i(TAG, callback);
        final String finalCallback = callback;
        if(mWebActivity != null){
            // A "javascript:" URL runs the script in the current page; loading it is posted to the
            // UI thread because bridge and player callbacks arrive on other threads.
            mWebActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(finalCallback);
                }
            });
        }
    }

    private void baseShare(final String title, final String desc, final String url, final String shortUrlForSMS, final String shortUrlForCopy, final String iconUrl, final String source, final String callback, final boolean jusForFriend) {
        // For "FRIEND_SHARE" the invite dialog is opened with the fixed tag "WEB_SHARE", and the
        // title, texts, urls and icon are not used.
        if (!TextUtils.isEmpty(source) && source.equals("FRIEND_SHARE")) {
            IShareCallback shareCallback = new IShareCallback() {
                @Override
                public void onShareSuccessed() {
                    if (!TextUtils.isEmpty(callback)) {
                        String js = "javascript:" + callback + "(\"success\");";
                        callbackToJS(js);
                    }
                }

                @Override
                public void onShareFail() {
                    if (!TextUtils.isEmpty(callback)) {
                        String js = "javascript:" + callback + "(\"fail\");";
                        mWebView.loadUrl(js);
                    }
                }

                @Override
                public void onShareCancel() {
                    if (!TextUtils.isEmpty(callback)) {
                        String js = "javascript:" + callback + "(\"cancel\");";
                        callbackToJS(js);
                    }
                }

                @Override
                public void onNoResult() {
                    if (!TextUtils.isEmpty(callback)) {
                        String js = "javascript:" + callback + "(\"noResult\");";
                        callbackToJS(js);
                    }
                }
            };
            ShareUtil.showInviteShareDialog(mWebActivity, null, false, shareCallback, "WEB_SHARE");
        } else {
            baseShare(title, desc, url, shortUrlForSMS, shortUrlForCopy, iconUrl, source, callback, jusForFriend, false);
        }
    }

    private void baseShare(final String title, final String desc, final String url, final String shortUrlForSMS, final String shortUrlForCopy, final String iconUrl, final String source, final String callback, final boolean jusForFriend, final boolean onlyForSocialPlatform) {
        // title and desc are each passed three times in pairs, next to the fixed "native_Web" tag
        // and the page's source.
        ShareConfig config = new ShareConfig(title, desc, title, desc, title, desc,
                url, shortUrlForSMS, shortUrlForCopy, iconUrl, "native_Web", "", source);
        IShareCallback shareCallback = new IShareCallback() {
            @Override
            public void onShareSuccessed() {
                if (!TextUtils.isEmpty(callback)) {
                    String js= "javascript:" + callback + "(\"success\");";
                    callbackToJS(js);
                }
            }

            @Override
            public void onShareFail() {
                if (!TextUtils.isEmpty(callback)) {
                    String js= "javascript:" + callback + "(\"fail\");";
                    mWebView.loadUrl(js);
                }
            }

            @Override
            public void onShareCancel() {
                if (!TextUtils.isEmpty(callback)) {
                    String js= "javascript:" + callback + "(\"cancel\");";
                    callbackToJS(js);
                }
            }

            @Override
            public void onNoResult() {
                if (!TextUtils.isEmpty(callback)) {
                    String js= "javascript:" + callback + "(\"noResult\");";
                    callbackToJS(js);
                }
            }
        };

        // jusForFriend and onlyForSocialPlatform choose the dialog mode; results reach the page
        // through the same four callback words.
        ShareUtil.showShareDialog(mWebActivity, config, null, jusForFriend, shareCallback, false, null, onlyForSocialPlatform);
    }
}
