/*
 * Shows the downloadable voice emoticons and lets the user audition each one, downloading it first
 * when no local copy exists. onCreate starts a background refresh of the remote info.json, builds
 * the list from DownloadVoiceEmoticonManager's data and version, and routes item clicks to
 * playback or download. Worker threads report back through EventHandler messages, which are
 * dropped while the activity is paused. The isActivityPaused flag is set in onPause, cleared in
 * onResume, and also polled by downloadFile to abandon a transfer. onResume must run before
 * onPause and onDestroy, because it assigns the mediaPlayerUtil that those two stop and destroy.
 */
package com.daltedex.andes.ui.activity.downloadvoicemoticon;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.ILocalAudioPlayListener;
import com.daltedex.andes.actionmanager.engine.LocalAudioPlayer;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.actionmanager.playback.LocalAudioType;
import com.daltedex.andes.actionmanager.voiceemoticon.DownloadVoiceEmoticonManager;
import com.daltedex.andes.tools.TPBaseSettingActivity;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.AliyunUtil;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.utils.storage.ExternalStorage;
import com.daltedex.andes.voip.util.MediaPlayerUtil;
import com.daltedex.walkietalkie.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadVoiceEmoticonShowActvity extends TPBaseSettingActivity {

    /**
     * Rows from the manager, each a key/value map; this class reads "file_name" and writes
     * "status", and the adapter reads the rest.
     */
    private List<Map<String, Object>> voiceEmoticonData;
    /**
     * Path segment placed between the bucket and the file name in each download URL; refreshed
     * together with the data.
     */
    private String version;
    private ListView voiceEmoticonListView;
    private DownloadVoiceMoticonAdapter pieceAdapter;
    /**
     * Message codes shared by the worker threads and EventHandler; updateInfoFile sends a literal
     * 0, which is this value.
     */
    private static final int MESSAGE_WHAT_UPDATE_LIST_VIEW = 0;
    private static final int MESSAGE_WHAT_DOWNLOAD_FAILED = 1;
    private static final int MESSAGE_WHAT_DOWNLOAD_SUCCESSED = 2;
    private MediaPlayerUtil mediaPlayerUtil;
    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there and may touch views.
     */
    private final EventHandler handler = new EventHandler(this);
    /**
     * Set and cleared on the main thread and read by download threads, which stop early once it is
     * true.
     */
    private boolean isActivityPaused;

    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity alive.
     */
    private static class EventHandler extends Handler {
        private final WeakReference<DownloadVoiceEmoticonShowActvity> mActivity;

        public EventHandler(DownloadVoiceEmoticonShowActvity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // A message that arrives after the activity is gone or while it is paused is discarded
            // with no retry.
            if (mActivity.get() != null && !mActivity.get().isActivityPaused()) {
                if (msg.what == MESSAGE_WHAT_UPDATE_LIST_VIEW) {
                    mActivity.get().updateListView();
                } else if (msg.what == MESSAGE_WHAT_DOWNLOAD_SUCCESSED) {
                    // On success, stop the spinner, bring back the status text, play the new file
                    // at once, then mark its row.
                    MessageObj messageObj = (MessageObj)msg.obj;
                    messageObj.animationDrawable.stop();
                    messageObj.downloadingIV.setVisibility(View.GONE);
                    messageObj.statusTV.setVisibility(View.VISIBLE);
                    mActivity.get().playAuditionFile(messageObj.filePath, messageObj.statusTV);
                    ToastUtil.forceToShowToast(TPApplication.getAppContext().getString(R.string.download_finish_message));
                    mActivity.get().updateItemView(messageObj.position);
                } else if (msg.what == MESSAGE_WHAT_DOWNLOAD_FAILED) {
                    ToastUtil.forceToShowToast(TPApplication.getAppContext().getString(R.string.download_failed_message));
                    MessageObj messageObj = (MessageObj)msg.obj;
                    messageObj.animationDrawable.stop();
                    messageObj.downloadingIV.setVisibility(View.GONE);
                    messageObj.statusTV.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    /**
     * Reloads the manager's data and version, hands the new list to the adapter and redraws;
     * called from onResume and after info.json is refreshed.
     */
    private void updateListView() {
        DownloadVoiceEmoticonManager.getInst().updateData();
        voiceEmoticonData = DownloadVoiceEmoticonManager.getInst().getmVoiceEmoticonData();
        this.version = DownloadVoiceEmoticonManager.getInst().getmEmoticonVersion();
        ((DownloadVoiceMoticonAdapter) voiceEmoticonListView.getAdapter()).setData(voiceEmoticonData);
        ((DownloadVoiceMoticonAdapter) voiceEmoticonListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Writes "3", the same status string the playback listener leaves after playback ends; with no
     * notifyDataSetChanged, the row picks it up on its next redraw.
     */
    private void updateItemView(int position) {
        voiceEmoticonData.get(position).put("status", "3");
        ((DownloadVoiceMoticonAdapter) voiceEmoticonListView.getAdapter()).setData(voiceEmoticonData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_voice_emoticon);
        initHeadView();
        voiceEmoticonListView = (ListView) findViewById(R.id.more_voice_emoticon_list_view);
        // Runs asynchronously: the list first shows the manager's current data and is rebuilt when
        // the refresh posts MESSAGE_WHAT_UPDATE_LIST_VIEW.
        updateInfoFile();
        DownloadVoiceEmoticonManager.getInst().updateData();
        voiceEmoticonData = DownloadVoiceEmoticonManager.getInst().getmVoiceEmoticonData();
        this.version = DownloadVoiceEmoticonManager.getInst().getmEmoticonVersion();

        pieceAdapter = new DownloadVoiceMoticonAdapter(this, voiceEmoticonData, null);
        voiceEmoticonListView.setAdapter(pieceAdapter);
        voiceEmoticonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Map<String, Object> pieceInfo = voiceEmoticonData.get(position);
                // Only item rows carry a ViewHolder tag; title and separator rows are disabled by
                // the adapter and never reach this listener.
                DownloadVoiceMoticonAdapter.ViewHolder viewHolder = (DownloadVoiceMoticonAdapter.ViewHolder) view.getTag();
                String fileName = (String) pieceInfo.get("file_name");
                // For example, version "2" and file "a.mp3" give the bucket followed by "2/a.mp3".
                String url = AliyunUtil.getTargetEmoticonBucket() + version
                        + File.separator + fileName;
                onItemClicked(view, url, fileName, viewHolder);
            }
        });
    }

    /**
     * Plays the local copy if the file exists; otherwise downloads only when DialogUtils reports
     * the network is not poor.
     */
    private void onItemClicked(View view, String url, String fileName, DownloadVoiceMoticonAdapter.ViewHolder viewHolder) {
        String path = DownloadVoiceEmoticonManager.getInst().getDownloadFilePath(fileName);
        File file = new File(path);
        TextView statusTV = viewHolder.statusTextView;
        ImageView downloadingIV = viewHolder.downloadingAnimImageView;

        if (file.exists()) {
            playAuditionFile(path, statusTV);
        } else {
        	Boolean isPoorNetwork = DialogUtils.ShowDialogAndCheckIfBadNetwork(view.getContext());
        	if(!isPoorNetwork){
        		onDownloadFile(url, path, statusTV, downloadingIV, viewHolder.position);
        	}
        	
        }
    }

    /**
     * Swaps the status text for an animated spinner, then downloads on a new thread; the result
     * message carries the animation and views so the handler can undo the spinner on the main
     * thread.
     */
    private void onDownloadFile(String url, String filePath, TextView statusTV, ImageView downloadingIV, int position) {
        downloadingIV.setVisibility(View.VISIBLE);
        statusTV.setVisibility(View.GONE);
        downloadingIV.setBackgroundResource(R.drawable.downloading);
        final AnimationDrawable anim = (AnimationDrawable) downloadingIV.getBackground();
        anim.start();
        new Thread() {
            @Override
            public void run() {
                // Blocks this worker thread until the transfer ends or is abandoned.
                if (downloadFile(url, filePath)) {
                    Message m = Message.obtain();
                    m.what = MESSAGE_WHAT_DOWNLOAD_SUCCESSED;
                    MessageObj msgObj = new MessageObj();
                    msgObj.animationDrawable = anim;
                    msgObj.statusTV = statusTV;
                    msgObj.downloadingIV = downloadingIV;
                    msgObj.filePath = filePath;
                    msgObj.position = position;
                    m.obj = msgObj;
                    handler.sendMessage(m);

                } else if (!isActivityPaused){
                    Message m = Message.obtain();
                    m.what = MESSAGE_WHAT_DOWNLOAD_FAILED;
                    MessageObj msgObj = new MessageObj();
                    msgObj.animationDrawable = anim;
                    msgObj.statusTV = statusTV;
                    msgObj.downloadingIV = downloadingIV;
                    msgObj.filePath = filePath;
                    m.obj = msgObj;
                    handler.sendMessage(m);
                }
            }
        }.start();
    }

    public boolean isActivityPaused ()  {
        return isActivityPaused;
    }
    /**
     * Reads the whole file into memory, passes the bytes to the shared LocalAudioPlayer with a
     * listener that updates this row's status text, and records a usage event.
     */
    private void playAuditionFile(String filePath, TextView statusTV) {

        if (!TextUtils.isEmpty(filePath)) {
            byte[] audioBytes = getFilebuffer(filePath);

            LocalAudioPlayListener localAudioPlayListener = new LocalAudioPlayListener(statusTV);
            LocalAudioPlayer localAudioPlayer = StateEngine.getInst().getLocalAudioPlayer();
            localAudioPlayer.startPlayAudioBytes(LocalAudioType.VOICE_EMOTION, "0", audioBytes, localAudioPlayListener);
            String fileName = new File(filePath).getName();
            // File name without its extension, for example "abc.mp3" gives "abc".
            String fileId = fileName.substring(0, fileName.lastIndexOf('.'));
            if (!TextUtils.isEmpty(fileId)) {
                UsageUtils.record("/UI/VOICE_EMOTION_CENTER/", "VOICE_EMOTION_TRIAL", fileId);
            }
        }
    }

    /**
     * Allocates the array to the file's length; on an IOException, such as a missing file, the
     * method returns what it holds at that point, which is empty if the file could not be opened.
     */
    private byte[] getFilebuffer(String filePath) {
        byte[] buffer = new byte[0];
        try {
            File file = new File(filePath);
            try (FileInputStream is = new FileInputStream(file)) {
                buffer = new byte[(int) file.length()];
                is.read(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Downloads info.json to tmp.json first, so a failed download leaves the previous info.json
     * untouched; after a success it replaces the old file and asks for a list rebuild.
     */
    private void updateInfoFile() {
        new Thread() {
            @Override
            public void run() {
                File emoticonDir = ExternalStorage.getDirectory("voice_emoticon_downloaded", true);
                String tmpFileName = emoticonDir.getAbsolutePath() + File.separator + "tmp.json";
                String url = AliyunUtil.getTargetEmoticonBucket()
                        + "info.json";
                boolean isSuccess = AliyunUtil.downloadFile(url, tmpFileName);
                if (isSuccess) {
                    String infoJsonFilePath = emoticonDir.getAbsoluteFile() + File.separator + "info.json";
                    File infoJsonFile = new File(infoJsonFilePath);
                    File tmpFile = new File(tmpFileName);
                    // Clears the target before the rename moves tmp.json into its place.
                    if (infoJsonFile.exists()) {
                        infoJsonFile.delete();
                    }
                    tmpFile.renameTo(infoJsonFile);
                    Message message = new Message();
                    message.what = 0;
                    handler.sendMessage(message);
                }
            }
        }.start();
    }

    @Override
    protected void onPause() {
        // Stops playback and raises the flag, which makes running downloads return and the handler
        // drop their messages.
        mediaPlayerUtil.stop();
        isActivityPaused = true;
        super.onPause();
        // Refreshes the manager's data when the screen is left.
        DownloadVoiceEmoticonManager.getInst().updateData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityPaused = false;
        // Assigned here, so onPause and onDestroy rely on onResume having run first.
        mediaPlayerUtil = MediaPlayerUtil.getInstance(TPApplication.getAppContext());
        updateListView();
    }

    @Override
    protected void onDestroy() {
        mediaPlayerUtil.destroy();
        super.onDestroy();
    }

    /**
     * The back icon closes the screen; the action icon opens the management screen and records a
     * usage event.
     */
    private void initHeadView() {
        AndesNormalHeadBar headBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        headBar.setActionIcon("q");
        headBar.setTitle(getString(R.string.emoji_download_title));
        headBar.setBackIcon("1");
        headBar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headBar.setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DownloadVoiceMoticonManagementActivity.class);
                startActivity(intent);
                UsageUtils.record("/UI/VOICE_EMOTION_CENTER/", "VOICE_EMOTION_MANAGE", "CLICK");
            }
        });
    }

    /**
     * Streams an HTTP GET body into filePath in 100-byte chunks and returns true only after a 200
     * response has been copied in full. It returns false at once with no network, and returns
     * early at each checkpoint once the activity is paused.
     */
    public boolean downloadFile(String url, String filePath) {
        InputStream in = null;
        FileOutputStream fos = null;
        boolean isSuccess = false;
        if (NetworkUtil.isNetworkAvailable()) {

            try {
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(url);
                if (isActivityPaused) {
                    return isSuccess;
                }
                // Blocks until the server responds, so the pause flag is checked again right
                // after.
                HttpResponse response = client.execute(request);
                {
                    if (isActivityPaused) {
                        return isSuccess;
                    }
                    if (response != null && response.getStatusLine().getStatusCode() == 200) {
                        in = response.getEntity().getContent();
                        if (isActivityPaused) {
                            return isSuccess;
                        }
                        fos = new FileOutputStream(filePath);
                        byte[] buffer = new byte[100];
                        int len;
                        while ((len = in.read(buffer)) != -1) {

                            fos.write(buffer, 0, len);

                        }
                        isSuccess = true;
                    }
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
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
                // Removes a partly written file, but only when the output stream had been opened.
                if (!isSuccess && fos != null) {
                    new File(filePath).delete();
                }

            }
        }
        return isSuccess;
    }

    /**
     * Drives the row's status text for one playback: one string and colour while playing, another
     * when playback ends or fails.
     */
    private class LocalAudioPlayListener implements ILocalAudioPlayListener {
        private TextView statusTV;

        public LocalAudioPlayListener(TextView textView) {
            this.statusTV = textView;
        }

        @Override
        public void onLocalAudioPlayStart(LocalAudioInfo localAudioInfo) {
            statusTV.setText("W");
            statusTV.setTextColor(getResources().getColor(R.color.play_button_color));
        }

        @Override
        public void onLocalAudioPlayCompleted(LocalAudioInfo localAudioInfo) {
            statusTV.setText("3");
            statusTV.setTextColor(getResources().getColor(R.color.andes_highlight));
        }

        @Override
        public void onLocalAudioPlayFailed(LocalAudioInfo localAudioInfo) {
            statusTV.setText("3");
            statusTV.setTextColor(getResources().getColor(R.color.andes_highlight));

        }

        @Override
        public void onProgressUpdated(LocalAudioInfo localAudioInfo, int curPos, int totalDuration) {

        }
    }

    /**
     * Payload that lets a worker thread hand views and its result to the main-thread handler.
     */
    public static class MessageObj {
        public AnimationDrawable animationDrawable;
        public TextView statusTV;
        public ImageView downloadingIV;
        String filePath;
        int position;
    }
}
