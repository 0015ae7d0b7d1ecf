/*
 * Shows one voice emoticon group, plays its preview audio, and lets the user download or delete
 * the group. onCreate picks the group's data map from DownloadVoiceEmoticonManager, either by list
 * position or, when opened from a notification, by id on a background thread. initViews then fills
 * the screen, and playback starts one second after the first open. Playback, downloads and image
 * fetches run on worker threads and report back through MyHandler, which holds the activity weakly
 * and ignores most results while it is paused. mIsStop is shared by the play/pause toggle, the
 * scrolling-label loop and the progress ticker, and must be updated before them.
 */
package com.daltedex.andes.ui.activity.downloadvoicemoticon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.actionmanager.voiceemoticon.DownloadVoiceEmoticonManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseSettingUnlockActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.AliyunUtil;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ShareUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.utils.ZipCompressor;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.andes.voip.util.MediaPlayerUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for one emoticon group; mCurrentItem must be set before initViews, and initViews must run
 * before any click, playback or handler message that touches its views.
 */
public class DownloadVoiceEmoticonGroupDetailActivity extends TPBaseSettingUnlockActivity {
    public static final String CURRENT_POSITION = "position";
    public static final String FROM = "from";
    public static final String FROM_MANAGEMENT = "fromManagementActivity";
    public static final String FROM_SHOW = "fromShowActivity";
    public static final String INTNET_ITEM_ID = "itemId";
    public static final String INTENT_FROM_NOTIFICATION = "notification";
    public static final String TAG = "DownloadVoiceEmoticonGroupDetailActivity";
    public static final String VERSION = "version";
    /**
     * Fallback fill colours for groups without an image; initViews picks one by hashing the group
     * id, so a group always gets the same colour.
     */
    public static final int[] RANDOM_COLOR = {
            R.color.emoji_icon_failed_1_color, R.color.emoji_icon_failed_2_color,
            R.color.emoji_icon_failed_3_color, R.color.emoji_icon_failed_4_color,
            R.color.emoji_icon_failed_5_color, R.color.emoji_icon_failed_6_color,
    };
    /**
     * Message codes handled by MyHandler; worker threads send them so that view changes happen on
     * the main thread.
     */
    private static final int MSG_DOWNLOAD_IMAGE = 0;
    private static final int MSG_FIRE_TANMU = 1;
    private static final int MSG_DOWNLOAD_WAVE = 2;
    private static final int MSG_WAVE_PROGRESS = 3;
    private static final int MSG_DOWNLOAD_SUCCESS = 4;
    private static final int MSG_DOWNLOAD_FAILED = 5;
    private static final int MSG_UNZIP_FAILED = 6;
    private TextView mPlayButton;
    private RoundProgressBar mRoundProgressBar;
    /**
     * Key/value data of the shown group from the manager; "status" is written back here after a
     * successful download and read again by the status button.
     */
    private Map<String, Object> mCurrentItem;
    /**
     * Entries of the group, used for the scrolling labels and for checking whether every file of
     * the group is on disk; replaced on the main thread if it has to be fetched.
     */
    private List<Map<String, Object>> mSubItems;
    private MyHandler mHandler;
    private MediaPlayer mMediaPlayer;
    /**
     * Length of the loaded audio in seconds, the divisor for the progress percentage.
     */
    private float mDuration;
    private MediaPlayerUtil mMediaaPlayUtil;
    /**
     * Makes the delayed auto-play happen only once per activity; onDestroy clears it.
     */
    private boolean mIsFirstOpen;
    /**
     * True when no playback is wanted; starts true so the first click on the progress bar plays,
     * and TanmuThread loops while it is false.
     */
    private boolean mIsStop;
    private TextView mStatusTextView;
    private ImageView mStatusDownloadingImageView;
    private String mVersion;
    private int mValidHeightSpace;
    /**
     * Set between onPause and onResume; MyHandler drops label, progress, audio and download-result
     * messages while it is true.
     */
    private boolean mIsPaused;
    private RelativeLayout mTanmyLayout;
    /**
     * One-second ticker that counts playing seconds; a new instance is made for each fresh
     * playback, so its count restarts at zero.
     */
    private UpdateWavProgressThread mUpdateWavProgressThread;
    /**
     * Posted by checkFirstToPlay with a one-second delay, and removed in onDestroy so it cannot
     * run after the screen is gone.
     */
    private Runnable mFirstPlayRunnable = new Runnable() {
        @Override
        public void run() {
            clickToPlay();
        }
    };
    /**
     * Runs on a worker thread when the group map carries no entries: downloads the group's JSON
     * description and builds one map per entry.
     */
    private Runnable mLoadSubItemsRunnable = new Runnable() {
        @Override
        public void run() {
            String filePath = (String) mCurrentItem.get("item_url");
            // The JSON path is appended straight to the bucket base, without the version folder
            // that the zip and audio URLs use.
            String url = AliyunUtil.getTargetEmoticonBucket() + filePath;
            String downloadPath = DownloadVoiceEmoticonManager.getInst()
                    .getDownloadFilePath(filePath);
            // On download or parse failure nothing is posted, so mSubItems stays the empty list
            // set by initViews.
            if (DownloadVoiceEmoticonManager.getInst().downloadFile(url, downloadPath)) {
                try {
                    String data = FileUtils.readStringFromFile(new File(downloadPath));
                    JSONObject mainObject = new JSONObject(data);
                    JSONArray itemsArray = mainObject.getJSONArray("items");
                    final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                    for (int i = 0; i < itemsArray.length(); i++) {
                        JSONObject itemObject = (JSONObject) itemsArray.get(i);
                        Iterator<String> keys = itemObject.keys();
                        Map<String, Object> map = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            map.put(key, itemObject.get(key));
                        }
                        // Every parsed entry gets status "E", the same value the status button
                        // treats as downloadable.
                        map.put("status", "E");
                        items.add(map);
                    }
                    // The list is assigned on the main thread, the thread that reads mSubItems for
                    // labels and the download check.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSubItems = items;
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * The progress bar toggles pause and play according to mIsStop; the status view starts a
     * download or a delete depending on the group's stored status.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            switch (v.getId()) {
                case R.id.play_round_progressbar:
                    if (!mIsStop) {
                        clickToPause();

                    } else {
                        clickToPlay();
                    }

                    break;
                case R.id.voice_emoticon_status:

                    // The status object is compared by reference with the literals, so only values
                    // that are these same literal strings pick a branch; any other status does
                    // nothing.
                    Object status = mCurrentItem.get("status");
                    if (status == "E") {
                        clickToDownload();
                    } else if (status == "D") {
                        clickToDelete();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Three entry paths: from the browse list, from the management list, or from a notification
     * carrying an item id. If no group is found, the activity finishes without building its views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_emoticon_detail);
        initHeadView();
        mIsFirstOpen = true;
        mIsStop = true;
        mHandler = new MyHandler(this);
        Intent intent = getIntent();
        String from = intent.getStringExtra(FROM);
        // Any "from" value other than the notification one, including a missing one, takes the
        // position-based path.
        if (TextUtils.isEmpty(from) || !from.equals(INTENT_FROM_NOTIFICATION)) {
            int currentItemPosotion = intent.getIntExtra(CURRENT_POSITION, -1);
            mVersion = intent.getStringExtra(VERSION);
            final DownloadVoiceEmoticonManager manager = DownloadVoiceEmoticonManager
                    .getInst();

            // The position indexes the browse list for FROM_SHOW and the downloaded list for
            // FROM_MANAGEMENT; any other value leaves mCurrentItem null, so the activity finishes.
            if (FROM_SHOW.equals(from)) {
                mCurrentItem = manager.getmGroupVoiceEmoticonDataItem(currentItemPosotion);
            } else if (FROM_MANAGEMENT.equals(from)) {
                mCurrentItem = manager
                        .getmDownloadedGroupVoiceEmoticonDataItem(currentItemPosotion);
            }
            if (mCurrentItem == null) {
                finish();
            } else {
                initViews();
                UsageUtils.record("/UI/VOICE_EMOTION_CENTER/","VOICE_EMOTION_GROUP_SHOW",(String)mCurrentItem.get("id"));
                checkFirstToPlay();
            }
        } else {
            // Notification path: the item is looked up by id after the version file is updated,
            // off the main thread, and the version string comes from the manager instead of the
            // intent.
            final String itemId = intent.getStringExtra(INTNET_ITEM_ID);
            if (TextUtils.isEmpty(itemId)) {
                this.finish();
            }
            final DownloadVoiceEmoticonManager manager = DownloadVoiceEmoticonManager
                    .getInst();
            // mCurrentItem is written on the worker thread and read in the posted runnable, so
            // initViews and auto-play only run once the lookup is done.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    manager.updateVersionFile();
                    mCurrentItem = manager.findGroupEmoticonItemById(itemId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mCurrentItem == null) {
                                DownloadVoiceEmoticonGroupDetailActivity.this.finish();
                            } else {
                                mVersion = manager.getmEmoticonVersion();
                                initViews();
                                UsageUtils.record("/UI/VOICE_EMOTION_CENTER/","VOICE_EMOTION_GROUP_NOTIFICATION_SHOW",(String)mCurrentItem.get("id"));
                                checkFirstToPlay();
                            }

                        }
                    });

                }
            }).start();

        }

    }

    /**
     * Schedules a single automatic play one second after the views are ready; later calls do
     * nothing because the flag is cleared here.
     */
    private void checkFirstToPlay() {
        if (mIsFirstOpen) {
            mHandler.postDelayed(mFirstPlayRunnable, 1000);
            mIsFirstOpen = false;
        }
    }

    /**
     * Binds mCurrentItem to the layout and starts the entry fetch when the map has no "items"
     * list. Every image without a local path gets a fixed colour chosen from the id.
     */
    private void initViews() {
        mSubItems = (List<Map<String, Object>>) mCurrentItem.get("items");
        // An empty list is put in place before the fetch starts, so checks and label loops see
        // size zero instead of null until the fetch finishes.
        if (mSubItems == null || mSubItems.size() == 0) {
            mSubItems = new ArrayList<Map<String, Object>>();
            new Thread(mLoadSubItemsRunnable).start();

        }
        mTanmyLayout = (RelativeLayout) findViewById(R.id.emoticon_danmu_layout);
        mRoundProgressBar = (RoundProgressBar) findViewById(R.id.play_round_progressbar);
        mPlayButton = (TextView) findViewById(R.id.emoticon_play_text);
        mPlayButton.setTypeface(TouchPalTypeface.ICON2);
        mRoundProgressBar.setOnClickListener(mOnClickListener);
        mRoundProgressBar.setVisibility(View.VISIBLE);
        ImageView imageOfVoiceEmoticon = (ImageView) findViewById(R.id.image_of_voice_emoticon);
        // A missing image_path becomes the empty string, which selects the colour fallback below.
        String imageDownloaded = mCurrentItem.get("image_path") == null ? "" : String.valueOf(mCurrentItem.get("image_path"));
        String id = (String) mCurrentItem.get("id");
        if (!TextUtils.isEmpty(imageDownloaded)) {
            setItemImage(imageDownloaded, imageOfVoiceEmoticon);
            imageOfVoiceEmoticon.setAlpha(1.0f);
        } else {


            imageOfVoiceEmoticon.setImageDrawable(null);
            // Colour index is the absolute id hash modulo six; for example a hash of -13 gives 13
            // % 6 = 1, the second colour, dimmed to half alpha.
            imageOfVoiceEmoticon.setBackgroundColor(SkinManager.getInst().getColor(RANDOM_COLOR[Math.abs(id.hashCode()) % RANDOM_COLOR.length]));
            imageOfVoiceEmoticon.setAlpha(0.5f);
        }

        TextView titleTextView = (TextView) findViewById(R.id.text_of_voice_emoticon);
        titleTextView.setText(String.valueOf(mCurrentItem.get("name")));
        TextView subTextTextView = (TextView) findViewById(R.id.sub_text_of_voice_emoticon);
        String fileSize = String.valueOf(mCurrentItem.get("size"));
        String subTitle = String.valueOf(mCurrentItem.get("sub_title"));
        // Shown as "sub_title/size"; String.valueOf turns a missing key into the text "null".
        subTextTextView.setText(subTitle + "/" + fileSize);

        TextView flagNew = (TextView) findViewById(R.id.group_emoticon_flag_new);
        TextView flagHot = (TextView) findViewById(R.id.group_emoticon_flag_hot);
        String flag = (String) mCurrentItem.get("flag");
        // The flag check ignores case, so "New" and "HOT" also match; any other value hides both
        // badges.
        if (flag.toLowerCase().equals("new")) {
            flagNew.setVisibility(View.VISIBLE);
            flagHot.setVisibility(View.GONE);
        } else if (flag.toLowerCase().equals("hot")) {
            flagNew.setVisibility(View.GONE);
            flagHot.setVisibility(View.VISIBLE);
        } else {
            flagNew.setVisibility(View.GONE);
            flagHot.setVisibility(View.GONE);
        }
        mStatusTextView = (TextView) findViewById(R.id.voice_emoticon_status);
        mStatusTextView.setTypeface(TouchPalTypeface.ICON1);
        mStatusTextView.setText((String) mCurrentItem.get("status"));
        mStatusTextView.setOnClickListener(mOnClickListener);
        mStatusDownloadingImageView = (ImageView) findViewById(R.id.voice_emoticon_downloading_anim);
        // Same fallback as the group image, but the background is kept fainter: 0.7 alpha with an
        // image, 0.3 with the colour.
        String bgPath = mCurrentItem.get("bg_path") == null ? "" : String.valueOf(mCurrentItem.get("bg_path"));
        ImageView bgImageView = (ImageView) findViewById(R.id.emoticon_image_bg);
        if (!TextUtils.isEmpty(bgPath)) {
            setItemImage(bgPath, bgImageView);
            bgImageView.setAlpha(0.7f);
        } else {
            bgImageView.setAlpha(0.3f);
            bgImageView.setImageDrawable(null);
            bgImageView.setBackgroundColor(SkinManager.getInst().getColor(RANDOM_COLOR[Math.abs(id.hashCode()) % RANDOM_COLOR.length]));
        }
    }

    /**
     * A fresh MediaPlayerUtil instance is taken on each resume because onPause destroys the
     * previous one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMediaaPlayUtil = MediaPlayerUtil.getInstance(getBaseContext());
        mIsPaused = false;
    }

    /**
     * Marks the screen paused first so that handler messages already queued are dropped, then
     * pauses any playing audio.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mIsPaused = true;
        // Also sets mIsStop, which ends the label loop after its current pass and makes the next
        // progress-bar click play again.
        clickToPause();
        if (mMediaaPlayUtil != null) {
            mMediaaPlayUtil.destroy();
        }
    }

    /**
     * Releases the player and removes the pending auto-play so that no playback starts after the
     * screen has closed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }

        mIsFirstOpen = false;
        if (mHandler != null)
            mHandler.removeCallbacks(mFirstPlayRunnable);
    }

    /**
     * Head bar with a back action that finishes the screen and a share action that opens the
     * invite dialog.
     */
    private void initHeadView() {
        AndesNormalHeadBar andesNormalHeadBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        andesNormalHeadBar.setTitle(getString(R.string.emoticon_group));
        andesNormalHeadBar.setBackIcon("1");
        andesNormalHeadBar.setBackClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                DownloadVoiceEmoticonGroupDetailActivity.this.finish();
            }
        });
        andesNormalHeadBar.setActionIcon(TouchPalTypeface.ICON1, "v");
        andesNormalHeadBar.setActionClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                ShareUtil.showInviteShareDialog(DownloadVoiceEmoticonGroupDetailActivity.this, null, false, null, "GROUP_SHARE");
            }
        });
    }

    /**
     * Asks for confirmation; on confirm the group is deleted through the manager, the manager's
     * data is refreshed, the action is recorded and the screen closes.
     */
    private void clickToDelete() {
        String groupName = (String) mCurrentItem.get("name");
        DialogUtils.showDeleteVoiceEmoticonDialog(this, groupName, new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                String vid = (String) mCurrentItem.get("id");
                DownloadVoiceEmoticonManager.getInst().deleteVoiceEmoticonGroupItem(vid);
                DownloadVoiceEmoticonManager.getInst().updateData();
                UsageUtils.record("/UI/VOICE_EMOTION_GROUP_DETAIL/","VOICE_EMOTION_DELETE",vid);
                DownloadVoiceEmoticonGroupDetailActivity.this.finish();
            }
        }, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                String vid = (String) mCurrentItem.get("id");
                UsageUtils.record("/UI/VOICE_EMOTION_GROUP_DETAIL/","VOICE_EMOTION_DELETE_CANCEL",vid);
            }
        });

    }

    /**
     * Downloads the group's zip and unpacks it into the download directory, unless every entry
     * file is already present.
     */
    private void clickToDownload() {

        if (!checkFileDownloaded()) {
            String fileName = (String) mCurrentItem.get("zip_file");
            final String downloadPath = DownloadVoiceEmoticonManager.getInst()
                    .getDownloadFilePath(fileName);

            // Zip URL is bucket base + version + separator + zip file name, so mVersion must be
            // set, from the intent or the manager, before a download.
            final String url = AliyunUtil.getTargetEmoticonBucket() + mVersion + File.separator + fileName;
            // The dialog helper both warns and reports a poor network; in that case nothing is
            // started and the status view stays as it was.
            Boolean isPoorNetwork = DialogUtils
                    .ShowDialogAndCheckIfBadNetwork(getBaseContext());
            if (!isPoorNetwork) {
                mStatusTextView.setVisibility(View.GONE);
                mStatusDownloadingImageView.setVisibility(View.VISIBLE);
                mStatusDownloadingImageView.setBackgroundResource(R.drawable.downloading);
                AnimationDrawable animationDrawable = (AnimationDrawable) mStatusDownloadingImageView
                        .getBackground();
                animationDrawable.start();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Message message = Message.obtain();
                        if (DownloadVoiceEmoticonManager.getInst().downloadFile(url,
                                downloadPath)) {
                            String zipFolderPath = DownloadVoiceEmoticonManager
                                    .getInst().getDownloadFileDirctory();
                            // Result codes: both steps succeed gives MSG_DOWNLOAD_SUCCESS, a
                            // failed unzip gives MSG_UNZIP_FAILED, a failed download gives
                            // MSG_DOWNLOAD_FAILED; each ends the spinner via updateDownloadStatus.
                            if (ZipCompressor.unZip(downloadPath, zipFolderPath, true, true)) {
                                message.what = MSG_DOWNLOAD_SUCCESS;
                            } else {
                                message.what = MSG_UNZIP_FAILED;
                            }

                        } else {
                            message.what = MSG_DOWNLOAD_FAILED;
                        }
                        mHandler.sendMessage(message);
                    }
                }).start();
                String vid =  (String) mCurrentItem.get("id");
                UsageUtils.record("/UI/VOICE_EMOTION_GROUP_DETAIL/","VOICE_EMOTION_DOWNLOAD",vid);
            }
        }
    }

    /**
     * Counts how many entry files exist under the download directory plus the group id. True only
     * when there is at least one entry and every one is found; for example, 3 of 4 files present
     * returns false.
     */
    private boolean checkFileDownloaded() {
        int result = 0;

        String dirctory = DownloadVoiceEmoticonManager.getInst().getDownloadFileDirctory() + File.separator + mCurrentItem.get("id");
        for (Map<String, Object> item : mSubItems) {
            String fileName = (String) item.get("file_name");
            String filePath = dirctory + File.separator + fileName;
            File file = new File(filePath);
            if (file.exists()) {
                result++;
            }
        }

        // An empty entry list counts as not downloaded, so a group whose entries failed to load
        // still starts the zip download.
        return !mSubItems.isEmpty() && result == mSubItems.size();
    }

    /**
     * Stops the spinner and shows the status view again; only on success is the stored status
     * replaced and shown.
     */
    private void updateDownloadStatus(boolean result) {
        AnimationDrawable animationDrawable = (AnimationDrawable) mStatusDownloadingImageView
                .getBackground();
        animationDrawable.stop();
        mStatusDownloadingImageView.setVisibility(View.GONE);
        if (result) {
            // Writing "3" into the map means neither click branch matches any more, so a second
            // download cannot be started from this screen.
            mCurrentItem.put("status", "3");
            mStatusTextView.setText((String) mCurrentItem
                    .get("status"));
        }
        mStatusTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets mIsStop even when nothing is playing, so onPause and the toggle always leave the screen
     * in the stopped state.
     */
    private void clickToPause() {
        mIsStop = true;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mPlayButton.setText("4");
            mHandler.removeCallbacks(mUpdateWavProgressThread);
            mMediaPlayer.pause();
        }
    }

    /**
     * Resumes an existing player, or else loads the preview: it plays the local file directly, or
     * downloads it first and plays it once MSG_DOWNLOAD_WAVE arrives.
     */
    private void clickToPlay() {
        mIsStop = false;
        // Resume reuses the same ticker instance, so its second count carries on from where the
        // pause left it.
        if (mMediaPlayer != null) {
            mPlayButton.setText("1");
            mHandler.postDelayed(mUpdateWavProgressThread, 1000);
            mMediaPlayer.start();
            new Thread(new TanmuThread()).start();
        } else {
            // The button text is cleared and the bar pulses while the file is fetched;
            // stopWavAnimation ends the pulse on every outcome.
            mPlayButton.setText("");
            loadWavAnimation();
            final String fileName = String.valueOf(mCurrentItem
                    .get("file_name"));
            final String filePath = DownloadVoiceEmoticonManager.getInst()
                    .getDownloadFilePath(fileName);
            File file = new File(filePath);
            // The audio file lives in the download directory under its own name; if it is missing,
            // it is fetched from bucket + version + name.
            if (!file.exists()) {
                Boolean isPoorNetwork = DialogUtils
                        .ShowDialogAndCheckIfBadNetwork(getBaseContext());
                if (!isPoorNetwork) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Download runs off the main thread; the failure branch resets mIsStop
                            // and the button on the main thread because it changes views.
                            String url = AliyunUtil.getTargetEmoticonBucket() + mVersion + File.separator + fileName;
                            if (DownloadVoiceEmoticonManager.getInst().downloadFile(url,
                                    filePath)) {
                                Message msg = Message.obtain();
                                msg.what = MSG_DOWNLOAD_WAVE;
                                MessageObj msgObj = new MessageObj();
                                msgObj.filePath = filePath;
                                msg.obj = msgObj;
                                mHandler.sendMessage(msg);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mIsStop = true;
                                        stopWavAnimation();
                                        mPlayButton.setText("4");
                                        ToastUtil.forceToShowToast(getString(R.string.download_failed_message));
                                    }
                                });
                            }

                        }
                    }).start();
                } else {
                    mIsStop = true;
                    stopWavAnimation();
                    mPlayButton.setText("4");
                }
            } else {
                playAudio(filePath);
            }
        }

    }

    /**
     * Shows an image from the hidden ".images" folder under the emoticon storage directory, or
     * downloads it there and shows it through MSG_DOWNLOAD_IMAGE.
     */
    private void setItemImage(final String fileName, ImageView itemView) {
        String imagePath = StorageManager.getInst()
                .getDirectory("voice_emoticon_downloaded").getAbsoluteFile()
                + File.separator + ".images";
        File imageDirctory = new File(imagePath);
        if (!imageDirctory.exists()) {
            // mkdir creates only the last folder, so this relies on the storage directory itself
            // already existing.
            imageDirctory.mkdir();
        }
        String path = imagePath + File.separator + fileName;
        File file = new File(path);
        if (file.exists()) {
            itemView.setImageBitmap(BitmapUtil.getBitmapFromFile(path));
        } else {
            String remoteFilePath = AliyunUtil.getTargetEmoticonImagePath() + fileName;
            getRemoteImage(remoteFilePath, path, itemView);
        }
    }

    /**
     * fileName is the remote path and filePath the local target; on failure nothing is posted and
     * the view keeps its current content.
     */
    private void getRemoteImage(final String fileName, final String filePath,
                                final ImageView itemView) {

        new Thread() {
            @Override
            public void run() {
                boolean result = AliyunUtil.downloadFile(fileName, filePath);
                if (result) {
                    Message msg = Message.obtain();
                    msg.what = MSG_DOWNLOAD_IMAGE;
                    MessageObj msgObj = new MessageObj();
                    msgObj.imageView = itemView;
                    msgObj.filePath = filePath;
                    msg.obj = msgObj;
                    mHandler.sendMessage(msg);
                }
            }

        }.start();
    }

    /**
     * Adds one floating label with the entry's name at index currentItem, moves it from the
     * layout's right edge to one screen width left of the origin, and removes it when the motion
     * ends.
     */
    private void showTanmu(int currentItem) {
        String text = String.valueOf(mSubItems.get(currentItem).get("name"));
        final TextView textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(R.dimen.tanmu_text_size));
        textView.setText(text);
        textView.setPadding(0, DimentionUtil.getDimen(R.dimen.echo_label_padding), 0, DimentionUtil.getDimen(R.dimen.echo_label_padding));
        textView.setTextColor(getTanmuColor());
        textView.setBackgroundResource(R.drawable.tanmu_bg);
        /* Start offset of the text: the right edge of the danmu layout */
        int viewWidth = mTanmyLayout.getRight() - mTanmyLayout.getLeft() - mTanmyLayout.getPaddingLeft();
        // A random vertical slot, so successive labels do not all run along the same line.
        int topMargin = getRandomTopMargin();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.topMargin = topMargin;
        textView.setLayoutParams(layoutParams);
        // Start and end are X offsets from the label's own position at the parent's left, so it
        // enters at the right edge and fully leaves on the left.
        Animation animation = getTranslateAnimation(viewWidth, -ScreenSizeUtil.getScreenSize().widthPixels);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each label removes itself, so at most a few stay in the layout however long
                // playback runs.
                mTanmyLayout.removeView(textView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        textView.startAnimation(animation);
        mTanmyLayout.addView(textView);
    }

    /**
     * Picks a top margin between zero and the layout's inner height less 70 px, the room kept for
     * the label itself; the height is measured once and then cached.
     */
    private int getRandomTopMargin() {
        if (mValidHeightSpace == 0) {
            // Random.nextInt needs a positive bound, so the layout must be laid out and taller
            // than its padding plus 70 px before the first label.
            mValidHeightSpace = mTanmyLayout.getBottom() - mTanmyLayout.getTop() - mTanmyLayout.getPaddingTop() - mTanmyLayout.getPaddingBottom() - 70;
        }
        Random random = new Random(System.currentTimeMillis());
        return random.nextInt(mValidHeightSpace);
    }

    /**
     * Duration scales with distance: a full screen width takes 4 s. For example, a 900 px layout
     * on a 1080 px screen moves |-1080 - 900| = 1980 px, giving 1980 / 1080 * 4000, about 7333 ms.
     */
    private Animation getTranslateAnimation(int start, int target) {
        TranslateAnimation translateAnimation = new TranslateAnimation(start, target, 0f, 0f);
        long duration = (long) (Math.abs(target - start) * 1.0f / ScreenSizeUtil.getScreenSize().widthPixels * 4000.0f);
        translateAnimation.setDuration(duration);
        translateAnimation.setInterpolator(new DecelerateAccelerateInterpolator());
        // Fill-after keeps the label at its end position until onAnimationEnd removes it, so it
        // does not jump back at the finish.
        translateAnimation.setFillAfter(true);
        return translateAnimation;
    }

    /**
     * Picks one of two label colours from the parity of a random number from 0 to 99.
     */
    private int getTanmuColor() {
        Random random = new Random(System.currentTimeMillis());
        int num = random.nextInt(100);
        int color = getResources().getColor(R.color.voice_emoticon_tanmu_color_1);
        switch (num % 2) {
            case 0:
                color = getResources().getColor(R.color.voice_emoticon_tanmu_color_1);
                break;
            case 1:
                color = getResources().getColor(R.color.voice_emoticon_tanmu_color_2);
                break;
            default:
                break;
        }
        return color;
    }

    /**
     * currentTime is in seconds like mDuration; for a 5000 ms clip at tick 2 the bar shows 2 / 5.0
     * * 100 = 40 percent.
     */
    private void updateWavProgress(int currentTime) {
        int progress = (int) ((currentTime / mDuration) * 100);
        mRoundProgressBar.setCurrentProgress(progress);
    }

    /**
     * Creates a new player for the local file, counts its length in seconds, starts playback with
     * the progress ticker and the label loop, and records the trial by file name.
     */
    private void playAudio(String filePath) {

        if (!TextUtils.isEmpty(filePath)) {
            stopWavAnimation();
            updateWavProgress(0);
            File file = new File(filePath);
            if (file != null && file.exists()) {

                mMediaPlayer = MediaPlayer.create(getBaseContext(), Uri.fromFile(new File(
                        filePath)));
                if (mMediaPlayer == null) {
                    TLog.d(TAG, "create media player failed for file path : " + filePath);
                } else {
                    // getDuration is in milliseconds; dividing by 1000 matches the one-second
                    // ticks of UpdateWavProgressThread.
                    mDuration = (float) mMediaPlayer.getDuration() / 1000.0f;
                    mMediaPlayer
                            .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                // On completion the player is released and set to null, so the
                                // next play call goes through the load path and starts counting
                                // from zero again.
                                public void onCompletion(MediaPlayer mp) {
                                    mIsStop = true;
                                    updateWavProgress(100);
                                    mPlayButton.setText("4");
                                    mHandler.removeCallbacks(mUpdateWavProgressThread);
                                    mMediaPlayer.release();
                                    mMediaPlayer = null;
                                }
                            });
                    mPlayButton.setText("1");
                    // A new ticker resets the second count, and its first tick comes one second
                    // after playback starts.
                    mUpdateWavProgressThread = new UpdateWavProgressThread();
                    mHandler.postDelayed(mUpdateWavProgressThread, 1000);
                    mMediaPlayer.start();
                    new Thread(new TanmuThread()).start();

                    String fileName = new File(filePath).getName();
                    // The id recorded for usage is the file name without its last extension; for
                    // example "abc.mp3" gives "abc".
                    String vid = fileName.substring(0, fileName.lastIndexOf('.'));
                    if(!TextUtils.isEmpty(vid)) {
                        UsageUtils.record("/UI/VOICE_EMOTION_GROUP_DETAIL/", "VOICE_EMOTION_TRIAL", vid);
                    }
                }

            } else {
                TLog.d(TAG, "play audio file : " + filePath + " is not exist");
            }
        }
    }

    /**
     * Pulses the progress bar, fully visible to invisible over 2 s and back, with a loading text;
     * the animation is kept in the view's tag so stopWavAnimation can cancel it.
     */
    private void loadWavAnimation() {
        mRoundProgressBar.setIsTextShow(true);
        mRoundProgressBar.setText(getString(R.string.emoticon_loading));
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
        alphaAnimation.setDuration(2000);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        mRoundProgressBar.setAnimation(alphaAnimation);
        alphaAnimation.start();
        mRoundProgressBar.setTag(alphaAnimation);
    }

    /**
     * Cancels the pulse stored in the tag, hides the text and fades the bar back in over one
     * second.
     */
    private void stopWavAnimation() {
        TLog.i(TAG, "stopWavAnimation");
        mRoundProgressBar.setIsTextShow(false);
        mRoundProgressBar.setText("");
        AlphaAnimation alphaAnimation = (AlphaAnimation) mRoundProgressBar.getTag();
        if (alphaAnimation != null) {
            alphaAnimation.cancel();
        }
        AlphaAnimation anotherAlphaAnimation = new AlphaAnimation(0f, 1f);
        anotherAlphaAnimation.setDuration(1000);
        anotherAlphaAnimation.setRepeatCount(0);
        mRoundProgressBar.setAnimation(anotherAlphaAnimation);
        anotherAlphaAnimation.start();
    }


    /**
     * Runs worker results on the main thread. The weak reference lets a closed activity be
     * collected while messages are still queued; except for image results, messages are ignored
     * once it is gone or paused.
     */
    private static class MyHandler extends Handler {

        private WeakReference<DownloadVoiceEmoticonGroupDetailActivity> mWeakRefer;

        public MyHandler(DownloadVoiceEmoticonGroupDetailActivity activity) {
            mWeakRefer = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FIRE_TANMU:
                    if (mWeakRefer.get() != null && !mWeakRefer.get().mIsPaused) {
                        int currentItem = msg.arg1;
                        mWeakRefer.get().showTanmu(currentItem);
                    }
                    break;
                // Image results hold their own ImageView and file path, so the bitmap is set even
                // while paused or after the activity has closed.
                case MSG_DOWNLOAD_IMAGE:
                    MessageObj msgObj = (MessageObj) msg.obj;
                    ImageView imageView = msgObj.imageView;
                    Bitmap bm = BitmapUtil.getBitmapFromFile(msgObj.filePath);
                    imageView.setImageBitmap(bm);
                    break;
                case MSG_DOWNLOAD_WAVE:
                    MessageObj messageObj = (MessageObj) msg.obj;
                    if (mWeakRefer.get() != null && !mWeakRefer.get().mIsPaused) {
                        mWeakRefer.get().playAudio(messageObj.filePath);
                    }
                    break;
                case MSG_WAVE_PROGRESS:
                    int currentTime = msg.arg1;
                    if (mWeakRefer.get() != null && !mWeakRefer.get().mIsPaused) {
                        mWeakRefer.get().updateWavProgress(currentTime);
                    }
                    break;
                // Download results toast through the application context and update the status
                // view only while the screen is active; otherwise the spinner keeps running.
                case MSG_DOWNLOAD_SUCCESS:
                    if (mWeakRefer.get() != null && !mWeakRefer.get().mIsPaused) {
                        ToastUtil.forceToShowToast(TPApplication.getAppContext()
                                .getString(R.string.download_finish_message));
                        mWeakRefer.get().updateDownloadStatus(true);
                    }
                    break;
                case MSG_DOWNLOAD_FAILED:
                    if (mWeakRefer.get() != null && !mWeakRefer.get().mIsPaused) {
                        ToastUtil.forceToShowToast(TPApplication.getAppContext()
                                .getString(R.string.download_failed_message));
                        mWeakRefer.get().updateDownloadStatus(false);
                    }
                    break;
                case MSG_UNZIP_FAILED:
                    if (mWeakRefer.get() != null && !mWeakRefer.get().mIsPaused) {
                        ToastUtil.forceToShowToast(TPApplication.getAppContext()
                                .getString(R.string.unzip_failed_message));
                        mWeakRefer.get().updateDownloadStatus(false);
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Label loop on its own thread: it asks for one label per entry, two seconds apart, and
     * repeats while playback is wanted.
     */
    private class TanmuThread implements Runnable {

        @Override
        public void run() {
            // The entry count is read once, so entries that arrive from a later fetch are not used
            // until the next playback.
            int itemCount = mSubItems.size();
            // mIsStop is checked only between full passes, so a pass started before a pause still
            // sends its remaining labels, which the handler drops only while paused.
            while (!mIsStop) {
                for (int i = 0; i < itemCount; i++) {
                    mHandler.obtainMessage(MSG_FIRE_TANMU, i, 0).sendToTarget();
                    SystemClock.sleep(2000);
                }
            }
        }
    }

    /**
     * Carries the file path, and for images the target view, from a worker thread to MyHandler.
     */
    public class MessageObj {
        String filePath;
        ImageView imageView;

    }

    /**
     * Posts the elapsed playing seconds to the handler and reschedules itself every second until
     * removed by pause or completion.
     */
    private class UpdateWavProgressThread implements Runnable {
        /**
         * Seconds counted by this instance; it persists across pause and resume because the same
         * object is posted again.
         */
        private int currentTime = 0;

        public UpdateWavProgressThread() {
        }

        @Override
        public void run() {
            currentTime++;
            Message msg = Message.obtain();
            msg.what = MSG_WAVE_PROGRESS;
            msg.arg1 = currentTime;
            mHandler.sendMessage(msg);
            // Reposting itself keeps the tick going; removeCallbacks with this same instance is
            // what stops it.
            mHandler.postDelayed(this, 1000);
        }
    }

    /**
     * Easing for labels: fast at the start and end, slower in the middle.
     */
    public class DecelerateAccelerateInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            // Maps 0 to tan(-π/4)/2 + 0.5 = 0, 0.5 to 0.5 and 1 to 1; the slope is π/4 at the
            // middle and π/2 at the ends.
            return (float) (Math.tan((input * 2 - 1.0f) / 4 * Math.PI) / 2 + 0.5f);
        }
    }

}
