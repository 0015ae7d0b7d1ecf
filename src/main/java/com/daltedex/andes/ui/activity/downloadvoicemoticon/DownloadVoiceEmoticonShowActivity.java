/*
 * Runs the voice emoticon center, a three-page ViewPager of group, single and custom voice
 * emoticon lists, with clickable tab headers kept in step with the pager. On create it fetches a
 * remote version.json in the background; if DownloadVoiceEmoticonManager then reports that data
 * needs updating, info.json is fetched and the lists reload. Tapping a single emoticon plays its
 * local file, or first downloads it on a worker thread and reports back through EventHandler,
 * which plays it and marks the row. The isActivityPaused flag is set in onPause and cleared in
 * onResume, and is read by the worker threads and the handler so downloads stop at checkpoints and
 * UI updates are skipped while paused.
 */
package com.daltedex.andes.ui.activity.downloadvoicemoticon;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.ILocalAudioPlayListener;
import com.daltedex.andes.actionmanager.engine.LocalAudioPlayer;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.actionmanager.playback.LocalAudioType;
import com.daltedex.andes.actionmanager.voiceemoticon.DownloadVoiceEmoticonManager;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseSettingUnlockActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.ui.widgets.emojiboard.CustomEmojiActivty;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.AliyunUtil;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.voip.util.MediaPlayerUtil;
import com.daltedex.looop.SockAddr;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The TAB_GROUP, TAB_SINGLE and TAB_CUSTOM page indices must match the order in which onCreate
 * adds the page views to mListViews.
 */
public class DownloadVoiceEmoticonShowActivity extends TPBaseSettingUnlockActivity {
    private static final String TAG = "DownloadVoiceEmoticonShowActivity";

    /**
     * Built during construction on the main thread, so messages sent from worker threads are
     * handled on the main thread. The handler holds the activity only weakly.
     */
    private final EventHandler handler = new EventHandler(this);

    private ViewPager mViewPager;

    private TextView mVoiceSingleHeader;
    private TextView mVoiceGroupHeader;
    private TextView mVoiceCustomHeader;
    private View mVoiceCustomHeaderHint;
    /**
     * Row data for the single and group pages. Each row is a map read by key: "file_name" names
     * the download, and "status" is rewritten after a download. updateListView replaces these
     * whole lists on the UI thread.
     */
    private List<Map<String, Object>> mVoiceEmoticonData;
    private List<Map<String, Object>> mGroupVoiceEmoticonData;
    private ArrayList<EmojiData> mCustomVoiceEmoticonData;
    /**
     * Remote emoticon version as reported by the manager. It is set only when updateListView
     * finishes, then used in single-item download object names and passed to the group detail
     * screen.
     */
    private String mVersion;
    /**
     * Obtained in onResume and used by onPause and onDestroy, so those two depend on onResume
     * having run first.
     */
    private MediaPlayerUtil mediaPlayerUtil;
    /**
     * Written on the main thread, read by download threads and by EventHandler. While true,
     * downloadFile returns false at its checkpoints and handleMessage drops every message.
     */
    private boolean isActivityPaused;
    /**
     * What-codes for EventHandler. DOWNLOAD_SUCCESSED and DOWNLOAD_FAILED carry a MessageObj; the
     * other two carry no payload.
     */
    private static final int MESSAGE_WHAT_UPDATE_LIST_VIEW = 0;
    private static final int MESSAGE_WHAT_DOWNLOAD_FAILED = 1;
    private static final int MESSAGE_WHAT_DOWNLOAD_SUCCESSED = 2;
    private static final int MESSAGE_WHAT_NEED_UPDATE_FILE = 3;

    /**
     * Launch extra key. When its value equals INTENT_FROM_NOTIFICATION, onResume chooses the first
     * page from the SHOW_TYPE extra.
     */
    final public static String INTENT_FROM = "from";

    final public static String INTENT_FROM_NOTIFICATION = "notification";

    final public static String SHOW_TYPE = "show";

    final public static String BACK_TO_GROUP = "group";

    final public static String BACK_TO_SINGLE = "single";

    final public static String BACK_TO_CUSTOM = "custom";

    /**
     * Used both as the extra sent to the management screen, where it holds the current page index
     * as an int, and as the key of the string reply read in onActivityResult.
     */
    final public static String BACK_WITH_ACTION = "back_with_action";

    /**
     * Request code that onActivityResult matches to accept the management screen's reply.
     */
    public static final int MANGEMENT_ACTIVITY_REQUEST = 213;

    /**
     * Page indices follow the order of mListViews (group 0, single 1, custom 2), not the order in
     * which they are declared here.
     */
    public static final int TAB_CUSTOM = 2;

    public static final int TAB_GROUP = 0;

    public static final int TAB_SINGLE = 1;

    /**
     * Carries the tapped row's views from the download thread to EventHandler. The handler uses
     * filePath and position only on success; the failure path leaves position unset.
     */
    public static class MessageObj {
        public AnimationDrawable animationDrawable;

        public ImageView downloadingIV;

        public TextView statusTV;

        String filePath;

        int position;
    }

    /**
     * Shows one row's playback state on its status label. Start switches to the ICON2 glyph in
     * play_button_color. Completion and failure both restore the ICON1 glyph in andes_highlight,
     * so a failed play does not leave the row looking active. Progress updates are ignored.
     */
    private class LocalAudioPlayListener implements ILocalAudioPlayListener {
        private TextView statusTV;

        public LocalAudioPlayListener(TextView tv) {
            this.statusTV = tv;
        }

        @Override
        public void onLocalAudioPlayStart(LocalAudioInfo audio) {
            statusTV.setText("4");
            statusTV.setTypeface(TouchPalTypeface.ICON2);
            statusTV.setTextColor(getResources().getColor(R.color.play_button_color));
        }

        @Override
        public void onLocalAudioPlayCompleted(LocalAudioInfo audio) {
            statusTV.setText("3");
            statusTV.setTypeface(TouchPalTypeface.ICON1);
            statusTV.setTextColor(getResources().getColor(R.color.andes_highlight));
        }

        @Override
        public void onLocalAudioPlayFailed(LocalAudioInfo audio) {
            statusTV.setText("3");
            statusTV.setTypeface(TouchPalTypeface.ICON1);
            statusTV.setTextColor(getResources().getColor(R.color.andes_highlight));
        }

        @Override
        public void onProgressUpdated(LocalAudioInfo audio, int progress, int timestamp) {
        }
    }

    /**
     * Static, holding only a weak reference, so a queued message does not keep a finished activity
     * alive. Every branch runs on the main thread and changes row views directly.
     */
    private static class EventHandler extends Handler {
        private final WeakReference<DownloadVoiceEmoticonShowActivity> mActivity;

        public EventHandler(DownloadVoiceEmoticonShowActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            //Avoid refreshing listview when activity is not active!
            if (mActivity == null || mActivity.get() == null || mActivity.get().isActivityPaused()) {
                // A dropped message is not replayed on resume. The spinner and label of that row
                // stay as they were until the list rebinds them.
                return;
            }

            if (msg.what == MESSAGE_WHAT_UPDATE_LIST_VIEW) {
                mActivity.get().updateListView();
            } else if (msg.what == MESSAGE_WHAT_DOWNLOAD_SUCCESSED) {
                // On success: stop the spinner, show the status label, play the new file at once,
                // toast, and then mark the row downloaded.
                MessageObj obj = (MessageObj) msg.obj;
                obj.animationDrawable.stop();
                obj.downloadingIV.setVisibility(View.GONE);
                obj.statusTV.setVisibility(View.VISIBLE);
                mActivity.get().playAuditionFile(obj.filePath, obj.statusTV);
                ToastUtil.forceToShowToast(
                        TPApplication.getAppContext().getString(R.string.download_finish_message)
                );
                // The position comes from the adapter's ViewHolder at tap time, so it indexes the
                // single list as it was when the row was tapped.
                mActivity.get().updateItemView(obj.position);
            } else if (msg.what == MESSAGE_WHAT_DOWNLOAD_FAILED) {
                ToastUtil.forceToShowToast(
                        TPApplication.getAppContext().getString(R.string.download_failed_message)
                );
                // Failure only puts the row's views back. No data changes, so a later tap tries
                // the download again.
                MessageObj obj = (MessageObj) msg.obj;
                obj.animationDrawable.stop();
                obj.downloadingIV.setVisibility(View.GONE);
                obj.statusTV.setVisibility(View.VISIBLE);
            } else if (msg.what == MESSAGE_WHAT_NEED_UPDATE_FILE) {
                // Starts the info.json fetch. When that succeeds, it posts
                // MESSAGE_WHAT_UPDATE_LIST_VIEW back to this handler.
                mActivity.get().updateInfoFile();
            }
        }
    }

    private View mViewListGroup;

    private View mViewListSingle;

    private View mViewListCustom;

    /**
     * Lets onResume pick the starting page only on the first resume after onCreate. Later resumes
     * keep the page the user is on.
     */
    private boolean mIsFirstLoad;

    /**
     * Holder objects are stored as tags on the page roots, but the activity reaches the list views
     * through its own holder fields.
     */
    public class ListSingleViewHolder {
        public VoiceEmoticonDragListView mVoiceEmoticonListView;
    }

    private ListSingleViewHolder mListSingleViewHolder;

    public class ListGroupViewHolder {
        public VoiceEmoticonDragListView mVoiceEmoticonListView;
    }

    private ListGroupViewHolder mListGroupViewHolder;

    public class ListCustomViewHolder {
        public VoiceEmoticonDragListView mVoiceEmoticonListView;

        public View mCustomGoMore;
    }

    private ListCustomViewHolder mListCustomViewHolder;

    /**
     * Page roots in pager order. MyListAdapter serves these same three views and never inflates
     * new ones.
     */
    private List<View> mListViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.download_voice_emoticon);

        mIsFirstLoad = true;

        // Header and tab views must be found here, because the page-change listener and
        // mClickListener set up later use those fields.
        initHeadView();
        initTabHeader();
        // Starts the background version check. Any follow-up arrives later through the handler,
        // after the pages below exist.
        updateVersionFile();

        // The single and group lists start empty; updateListView fills them from onResume. The
        // adapters are built over these instances and later receive replacement lists through
        // setData.
        mVoiceEmoticonData = new ArrayList<>();
        mGroupVoiceEmoticonData = new ArrayList<>();
        mCustomVoiceEmoticonData = EmojiModelManager.getInst().getCustomEmojiManager().getCustomEmojiList();

        mViewPager = (ViewPager) findViewById(R.id.voice_emoticon_page_viewer);

        mListSingleViewHolder = new ListSingleViewHolder();
        mViewListSingle = getLayoutInflater().inflate(R.layout.voice_emoticon_list_single, null);
        mListSingleViewHolder.mVoiceEmoticonListView = (VoiceEmoticonDragListView) mViewListSingle.findViewById(R.id.more_voice_emoticon_list_view);
        DownloadVoiceEmoticonAdapter pieceAdapter = new DownloadVoiceEmoticonAdapter(this, mVoiceEmoticonData, null);
        mListSingleViewHolder.mVoiceEmoticonListView.setAdapter(pieceAdapter);
        mListSingleViewHolder.mVoiceEmoticonListView.setLock(true);
        mListSingleViewHolder.mVoiceEmoticonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Each click handler reports the click to VdsAgent first, then does its own work.
                VdsAgent.onItemClick(this, adapterView, view, position, l);
                // Reads from the activity's current list, which updateListView may have replaced
                // since the adapter was built; both hold the same data after each reload.
                Map<String, Object> item = mVoiceEmoticonData.get(position);
                DownloadVoiceEmoticonAdapter.ViewHolder holder = (DownloadVoiceEmoticonAdapter.ViewHolder) view.getTag();

                String fileName = (String) item.get("file_name");

                // Example: with bucket prefix P, version "5" and file name "f1", the object name
                // is P + "5" + "/" + "f1", since the separator is '/' on Android.
                String objectName = AliyunUtil.getTargetEmoticonBucket() + mVersion + File.separator + fileName;

                onItemClicked(view, objectName, fileName, holder);
            }
        });
        mViewListSingle.setTag(mListSingleViewHolder);


        mListGroupViewHolder = new ListGroupViewHolder();
        mViewListGroup = getLayoutInflater().inflate(R.layout.voice_emoticon_list_group, null);
        mListGroupViewHolder.mVoiceEmoticonListView = (VoiceEmoticonDragListView) mViewListGroup.findViewById(R.id.more_voice_emoticon_group_list_view);
        DownloadVoiceEmoticonAdapter voiceMoticonAdapter = new DownloadVoiceEmoticonAdapter(this, mGroupVoiceEmoticonData, null);
        mListGroupViewHolder.mVoiceEmoticonListView.setAdapter(voiceMoticonAdapter);
        mListGroupViewHolder.mVoiceEmoticonListView.setLock(true);
        mListGroupViewHolder.mVoiceEmoticonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                VdsAgent.onItemClick(this, adapterView, view, position, l);
                // Group rows are not downloaded here. The detail screen receives the tapped
                // position, the current version and a fixed "from" marker.
                Intent i = new Intent(getApplicationContext(), DownloadVoiceEmoticonGroupDetailActivity.class);
                i.putExtra("position", position);
                i.putExtra("version", mVersion);
                i.putExtra("from", "fromShowActivity");
                startActivity(i);
            }
        });
        mViewListGroup.setTag(mListGroupViewHolder);

        mListCustomViewHolder = new ListCustomViewHolder();
        mViewListCustom = getLayoutInflater().inflate(R.layout.voice_emoticon_list_custom, null);
        mListCustomViewHolder.mVoiceEmoticonListView = (VoiceEmoticonDragListView) mViewListCustom.findViewById(R.id.more_voice_emoticon_list_view);

        // The more entry, with its icon glyph, is shown only while the custom list is non-empty
        // (see checkCustomNoDataView).
        mListCustomViewHolder.mCustomGoMore = mViewListCustom.findViewById(R.id.goto_custom_emoticon_more);
        TextView moreIcon = (TextView) mListCustomViewHolder.mCustomGoMore.findViewById(R.id.more_icon);
        moreIcon.setTypeface(TouchPalTypeface.ICON1);
        moreIcon.setText("5");
        mListCustomViewHolder.mCustomGoMore.setOnClickListener(mClickListener);

        CustomVoiceEmoticonAdapter customAdapter = new CustomVoiceEmoticonAdapter(this, mCustomVoiceEmoticonData, "3", null);
        mListCustomViewHolder.mVoiceEmoticonListView.setAdapter(customAdapter);
        mListCustomViewHolder.mVoiceEmoticonListView.setLock(true);
        mListCustomViewHolder.mVoiceEmoticonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                CustomVoiceEmoticonAdapter.ViewHolder holder = (CustomVoiceEmoticonAdapter.ViewHolder) view.getTag();
                // Custom emoticons play straight from their stored soundPath, with no download
                // step.
                playAuditionFile(mCustomVoiceEmoticonData.get(position).soundPath, holder.statusTextView);
            }
        });
        mViewListCustom.setTag(mListCustomViewHolder);

        // Must run after mCustomGoMore is assigned, because it toggles that view's visibility.
        checkCustomNoDataView();

        // The add order defines the page indices used throughout: group, single, custom.
        mListViews = new ArrayList<>();
        mListViews.add(mViewListGroup);
        mListViews.add(mViewListSingle);
        mListViews.add(mViewListCustom);

        MyListAdapter listAdapter = new MyListAdapter();
        mViewPager.setAdapter(listAdapter);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    protected void onPause() {
        // Playback stops before the flag is set. After super.onPause, the manager is asked to
        // refresh its data.
        mediaPlayerUtil.stop();
        // From here on, downloads give up at their next checkpoint and handler messages are
        // ignored.
        isActivityPaused = true;
        super.onPause();
        DownloadVoiceEmoticonManager.getInst().updateData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityPaused = false;
        // Obtained on every resume. onPause and onDestroy depend on this assignment.
        mediaPlayerUtil = MediaPlayerUtil.getInstance(TPApplication.getAppContext());

        // Reloads all three lists on every resume, so changes made in the detail, management or
        // custom screens appear on return.
        updateListView();
        checkCustomNoDataView();

        // Dismisses the floating chat panel window unless ScreenStateUtil reports a chat panel
        // activity.
        if (!ScreenStateUtil.isChatPanelActivity()) {
            FlowWindowModelManager.getInst().dismissChatPanelWindow();
        }

        // Example: from=notification with show=single opens TAB_SINGLE. From=notification with any
        // other or missing show value opens TAB_CUSTOM (show=group opens TAB_GROUP). Any other
        // launch opens TAB_GROUP.
        if (mIsFirstLoad) {
            Intent intent = getIntent();
            String from = intent.getStringExtra(INTENT_FROM);
            if (!TextUtils.isEmpty(from) && from.equals(INTENT_FROM_NOTIFICATION)) {
                String show = intent.getStringExtra(SHOW_TYPE);
                if (!TextUtils.isEmpty(show) && show.equals(BACK_TO_GROUP)) {
                    mViewPager.setCurrentItem(TAB_GROUP);
                } else if (!TextUtils.isEmpty(show) && show.equals(BACK_TO_SINGLE)){
                    mViewPager.setCurrentItem(TAB_SINGLE);
                } else {
                    mViewPager.setCurrentItem(TAB_CUSTOM);
                }
            } else {
                mViewPager.setCurrentItem(TAB_GROUP);
            }
            mIsFirstLoad = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player obtained in onResume.
        mediaPlayerUtil.destroy();
        super.onDestroy();
    }

    /**
     * Switches between the empty-state message and the more entry based on the custom list size.
     * In onResume it runs before the background reload posts new data, so it reflects the list
     * held at that moment.
     */
    private void checkCustomNoDataView() {
        if (mCustomVoiceEmoticonData.size() == 0) {
            mViewListCustom.findViewById(R.id.no_voice_emoticon_message).setVisibility(View.VISIBLE);
            mListCustomViewHolder.mCustomGoMore.setVisibility(View.GONE);
            // The listener is set again each time the list is found empty. Tapping the message
            // opens CustomEmojiActivty in a new task.
            mViewListCustom.findViewById(R.id.no_voice_emoticon_message).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    Intent intent = new Intent(DownloadVoiceEmoticonShowActivity.this, CustomEmojiActivty.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        } else {
            mViewListCustom.findViewById(R.id.no_voice_emoticon_message).setVisibility(View.GONE);
            mListCustomViewHolder.mCustomGoMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to the management request is handled. The string "single",
        // "group" or "custom" picks that tab, and any other value falls back to TAB_GROUP.
        if (requestCode == MANGEMENT_ACTIVITY_REQUEST && resultCode == RESULT_OK) {
            String result = data.getStringExtra("back_with_action");
            if (result.equals("single")) {
                mViewPager.setCurrentItem(TAB_SINGLE);
            } else if (result.equals("group")) {
                mViewPager.setCurrentItem(TAB_GROUP);
            } else if (result.equals("custom")) {
                mViewPager.setCurrentItem(TAB_CUSTOM);
            } else {    // default case will case to tab group
                mViewPager.setCurrentItem(TAB_GROUP);
            }
        }
    }

    /**
     * Back finishes the activity. The action icon opens the management screen for a result,
     * passing the current page, and records a usage event.
     */
    private void initHeadView() {
        AndesNormalHeadBar headBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        headBar.setActionIcon("q");
        headBar.setTitle(getString(R.string.emoji_download_title));
        headBar.setBackIcon("1");
        headBar.setBackClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
        headBar.setActionClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent i = new Intent(getApplicationContext(), DownloadVoiceEmoticonManagementActivity.class);
                // Sends the page index as an int under BACK_WITH_ACTION. The reply under the same
                // key is read back as a string.
                i.putExtra(BACK_WITH_ACTION, mViewPager.getCurrentItem());
                startActivityForResult(i, MANGEMENT_ACTIVITY_REQUEST);
                UsageUtils.record("/UI/VOICE_EMOTION_CENTER/", "VOICE_EMOTION_MANAGE", "CLICK");
            }
        });
    }

    /**
     * All three headers share mClickListener, which dispatches on the view id.
     */
    private void initTabHeader() {
        mVoiceSingleHeader = (TextView) findViewById(R.id.voice_emoticon_single_title);
        mVoiceGroupHeader = (TextView) findViewById(R.id.voice_emoticon_group_title);
        mVoiceCustomHeader = (TextView) findViewById(R.id.voice_emoticon_custom_title);
        mVoiceCustomHeaderHint = findViewById(R.id.emoticon_custom_hint);
        mVoiceSingleHeader.setOnClickListener(mClickListener);
        mVoiceGroupHeader.setOnClickListener(mClickListener);
        mVoiceCustomHeader.setOnClickListener(mClickListener);
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            TLog.i(TAG, "onPageSelected:" + position);

            switch (position) {
                case TAB_GROUP:
                    tabHeaderSwitch(mVoiceGroupHeader, new TextView[] { mVoiceSingleHeader, mVoiceCustomHeader });
                    break;
                case TAB_SINGLE:
                    tabHeaderSwitch(mVoiceSingleHeader, new TextView[] { mVoiceGroupHeader, mVoiceCustomHeader });
                    break;
                case TAB_CUSTOM:
                    tabHeaderSwitch(mVoiceCustomHeader, new TextView[] { mVoiceGroupHeader, mVoiceSingleHeader });
                    // Visiting the custom page turns the hint preference off permanently, so later
                    // updateListView calls keep the hint hidden.
                    PrefUtil.setKey("custom_voice_setting_hint", false);
                    mVoiceCustomHeaderHint.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * The selected header gets the bordered background and white text. Each unselected header gets
     * the unselected border and dimmer color. Any number of unselected headers is accepted.
     */
    private void tabHeaderSwitch(TextView selected, TextView[] unselected) {
        selected.setBackgroundResource(R.drawable.textview_bottom_border);
        selected.setTextColor(getResources().getColor(R.color.white));

        for (TextView view : unselected) {
            view.setBackgroundResource(R.drawable.textview_bottom_border_unselect);
            view.setTextColor(getResources().getColor(R.color.voice_emoticon_header_no_choice_text_color));
        }
    }

    /**
     * Plays the local copy if the target file already exists. Otherwise it checks the network
     * through DialogUtils.ShowDialogAndCheckIfBadNetwork and starts a download only when that
     * returns false.
     */
    private void onItemClicked(View root, String objectName, String fileName, DownloadVoiceEmoticonAdapter.ViewHolder holder) {
        // The local path depends only on the file name, so a file already downloaded under an
        // earlier version is played without a new download.
        String filePath = DownloadVoiceEmoticonManager.getInst().getDownloadFilePath(fileName);
        File destFile = new File(filePath);

        TextView statusTV = holder.statusTextView;
        ImageView downloadingIV = holder.downloadingAnimImageView;

        if (destFile.exists()) {
            playAuditionFile(filePath, statusTV);
        } else {
            Boolean isPoorNetwork = DialogUtils.ShowDialogAndCheckIfBadNetwork(root.getContext());

            if (!isPoorNetwork) {
                onDownloadFile(objectName, filePath, statusTV, downloadingIV, holder.position);
            }
        }
    }

    /**
     * Swaps the status label for a spinner on the UI thread, then downloads on a new thread and
     * reports the outcome through the handler, carrying the row's views in a MessageObj.
     */
    private void onDownloadFile(String objectName, String filePath, TextView statusTV, ImageView downloadingIV, int position) {
        //播放正在下载的动画
        downloadingIV.setVisibility(View.VISIBLE);
        statusTV.setVisibility(View.GONE);
        downloadingIV.setBackgroundResource(R.drawable.downloading);
        // The cast depends on R.drawable.downloading being an animation drawable, because
        // getBackground returns the resource set just above.
        final AnimationDrawable anim = (AnimationDrawable) downloadingIV.getBackground();
        anim.start();
        new Thread() {
            @Override
            public void run() {
                // downloadFile blocks this worker thread for the whole network fetch and file
                // write.
                if (downloadFile(objectName, filePath)) {
                    Message message = Message.obtain();
                    message.what = MESSAGE_WHAT_DOWNLOAD_SUCCESSED;

                    MessageObj obj = new MessageObj();
                    obj.animationDrawable = anim;
                    obj.statusTV = statusTV;
                    obj.downloadingIV = downloadingIV;
                    obj.filePath = filePath;
                    obj.position = position;

                    message.obj = obj;
                    // Success is always posted. handleMessage itself drops it if the activity has
                    // paused since.
                    handler.sendMessage(message);
                } else {
                    // A false result can come from pausing. Posting failure only while not paused
                    // means leaving the screen does not toast a download failure.
                    if (!isActivityPaused) {
                        Message message = Message.obtain();
                        message.what = MESSAGE_WHAT_DOWNLOAD_FAILED;

                        MessageObj obj = new MessageObj();
                        obj.animationDrawable = anim;
                        obj.statusTV = statusTV;
                        obj.downloadingIV = downloadingIV;
                        obj.filePath = filePath;

                        message.obj = obj;
                        handler.sendMessage(message);
                    }
                }
            }
        }.start();
    }

    /**
     * Read by EventHandler before it handles any message.
     */
    public boolean isActivityPaused() {
        return isActivityPaused;
    }

    /**
     * Reads the whole file into memory and plays the bytes through the shared LocalAudioPlayer,
     * with a listener bound to the row's label. It then records a trial event keyed by the file
     * name without its extension. An empty or null path does nothing.
     */
    private void playAuditionFile(String filePath, TextView statusTV) {
        if (!TextUtils.isEmpty(filePath)) {
            byte[] fileBuffer = getFilebuffer(filePath);

            ILocalAudioPlayListener listener = new LocalAudioPlayListener(statusTV);
            LocalAudioPlayer audioPlayer = StateEngine.getInst().getLocalAudioPlayer();
            audioPlayer.startPlayAudioBytes(LocalAudioType.VOICE_EMOTION, "0", fileBuffer, listener);

            String voiceEmotionId = new File(filePath).getName();
            // Example: "/dir/abc.ext" gives the name "abc.ext", and cutting at the last '.' leaves
            // "abc".
            voiceEmotionId = voiceEmotionId.substring(0, voiceEmotionId.lastIndexOf('.'));
            if (!TextUtils.isEmpty(voiceEmotionId)) {
                UsageUtils.record("/UI/VOICE_EMOTION_CENTER/", "VOICE_EMOTION_TRIAL", voiceEmotionId);
            }
        }
    }

    /**
     * The buffer is sized from file.length(). If an IOException comes from opening the file, the
     * empty array is returned; if it comes from the read, the already allocated buffer is
     * returned.
     */
    private byte[] getFilebuffer(String filePath) {
        byte[] buffer = new byte[0];
        try {
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            buffer = new byte[(int) file.length()];
            fis.read(buffer);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    /**
     * Fetches fileUrl with Apache HttpClient, through the app's HTTP proxy when ProxyProvider
     * supplies one, and streams the body into saveFile in 100-byte chunks. It returns false with
     * no network, on a non-200 status, on exceptions, or when the activity is paused at one of
     * three checkpoints before writing begins. Once the copy loop starts, pausing no longer stops
     * it.
     */
    public boolean downloadFile(String fileUrl, String saveFile) {
        if (NetworkUtil.isNetworkAvailable() == false) {
            return false;
        }

        HttpClient client = new DefaultHttpClient();
        InputStream is = null;
        FileOutputStream fos = null;
        SockAddr hp;

        try {
            // Use parameters for connection
            if ((hp = ProxyProvider.getHttpProxy()) != null) {
                HttpHost proxy = new HttpHost(hp.ip, hp.port);
                // "http.route.default-proxy" is the HttpClient route parameter for a default
                // proxy, so every request from this client goes through it.
                client.getParams().setParameter("http.route.default-proxy", proxy);
            }
            HttpGet getRequest = new HttpGet(fileUrl);
            if (isActivityPaused) {
                return false;
            }
            HttpResponse response = client.execute(getRequest);
            if (isActivityPaused) {
                return false;
            }
            // Only status 200 counts as success. Any other status, or a null response, returns
            // false before any file is created.
            if (response != null && (response.getStatusLine().getStatusCode() == 200)) {
                is = response.getEntity().getContent();
                if (isActivityPaused) {
                    return false;
                }
                fos = new FileOutputStream(saveFile);
                byte[] buf = new byte[100];
                int ch = -1;
                while ((ch = is.read(buf)) != -1) {
                    fos.write(buf, 0, ch);
                }
            } else {
                return false;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            // A partial file exists only if the output stream was opened, so that is the only case
            // that deletes saveFile.
            if (fos != null) {
                new File(saveFile).delete();
            }
            return false;
        } finally {
            // Close inputstream and outputstream stream
            if (is != null) {
                // fos is opened only after is is set, so closing it inside the is check still
                // reaches it whenever it was opened.
                try {
                    is.close();
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs on every exit, including the early returns for pausing, so the client's
            // connections are always released.
            client.getConnectionManager().shutdown();
        }

        // Reached only after the whole body has been copied.
        return true;
    }

    /**
     * Shows or hides the custom hint from its preference, which defaults to true. Then a worker
     * thread refreshes the manager and reads the three lists and the version, and the UI thread
     * swaps them into the fields and adapters together, so a click handler never sees a field list
     * that differs from its adapter's data.
     */
    private void updateListView() {
        if (PrefUtil.getKeyBoolean("custom_voice_setting_hint", true)) {
            mVoiceCustomHeaderHint.setVisibility(View.VISIBLE);
        } else {
            mVoiceCustomHeaderHint.setVisibility(View.GONE);
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                DownloadVoiceEmoticonManager.getInst().updateData();
                final List<Map<String, Object>> voiceData = DownloadVoiceEmoticonManager.getInst().getmVoiceEmoticonData();
                final List<Map<String, Object>> groupVoiceData = DownloadVoiceEmoticonManager.getInst().getmGroupVoiceEmoticonData();
                final ArrayList<EmojiData> customVoiceData = EmojiModelManager.getInst().getCustomEmojiManager().getCustomEmojiList();

                final String version = DownloadVoiceEmoticonManager.getInst().getmEmoticonVersion();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVoiceEmoticonData = voiceData;
                        mGroupVoiceEmoticonData = groupVoiceData;
                        mCustomVoiceEmoticonData = customVoiceData;
                        mVersion = version;
                        ((DownloadVoiceEmoticonAdapter) mListSingleViewHolder.mVoiceEmoticonListView.getAdapter()).setData(mVoiceEmoticonData);
                        ((DownloadVoiceEmoticonAdapter) mListSingleViewHolder.mVoiceEmoticonListView.getAdapter()).notifyDataSetChanged();

                        ((DownloadVoiceEmoticonAdapter) mListGroupViewHolder.mVoiceEmoticonListView.getAdapter()).setData(mGroupVoiceEmoticonData);
                        ((DownloadVoiceEmoticonAdapter) mListGroupViewHolder.mVoiceEmoticonListView.getAdapter()).notifyDataSetChanged();

                        ((CustomVoiceEmoticonAdapter) mListCustomViewHolder.mVoiceEmoticonListView.getAdapter()).setData(mCustomVoiceEmoticonData);
                        ((CustomVoiceEmoticonAdapter) mListCustomViewHolder.mVoiceEmoticonListView.getAdapter()).notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * 为adapter更新某一项的数据
     *
     * @param position
     */
    private void updateItemView(int position) {
        // Writes status "3" into the single list's row map at this position and passes the list to
        // the adapter again. No notifyDataSetChanged call follows here.
        mVoiceEmoticonData.get(position).put("status", "3");
        ((DownloadVoiceEmoticonAdapter) mListSingleViewHolder.mVoiceEmoticonListView.getAdapter()).setData(mVoiceEmoticonData);
    }

    /**
     * Downloads version.json into tmp.json in the download directory, then replaces version.json
     * by delete and rename, so a failed download leaves the old file untouched. If the manager
     * then reports that data needs updating, it posts MESSAGE_WHAT_NEED_UPDATE_FILE.
     */
    private void updateVersionFile() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                DownloadVoiceEmoticonManager.getInst(); // it reads the version on disk before the new one is saved
                File emoticonDir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded");
                String tmpFileName = emoticonDir.getAbsolutePath() + File.separator + "tmp.json";
                File file = new File(tmpFileName);
                // A leftover tmp.json is removed first so the downloaded file does not mix with
                // stale content.
                if (file.exists()) {
                    file.delete();
                }
                String objectName = AliyunUtil.getTargetEmoticonBucket() + "version.json";
                if (AliyunUtil.downloadFile(objectName, tmpFileName)) {
                    String versionJsonFilePath = emoticonDir.getAbsoluteFile() + File.separator + "version.json";
                    File jsonFile = new File(versionJsonFilePath);
                    File renameFile = new File(tmpFileName);

                    if (jsonFile.exists()) {
                        jsonFile.delete();
                    }
                    renameFile.renameTo(jsonFile);

                    // Checked only after the rename, so the manager compares against the newly
                    // saved version.json.
                    if (DownloadVoiceEmoticonManager.getInst().needUpdateData()) {
                        Message message = Message.obtain();
                        message.what = MESSAGE_WHAT_NEED_UPDATE_FILE;
                        handler.sendMessage(message);
                    }
                }
            }
        }).start();
    }

    /**
     * Same delete-and-rename pattern for info.json, followed by a list reload. It shares the
     * tmp.json name with updateVersionFile, but it starts only after that method has posted its
     * message, so the two writes never overlap in time.
     */
    private void updateInfoFile() {
        new Thread() {
            @Override
            public void run() {
                File emoticonDir = StorageManager.getInst().getDirectory("voice_emoticon_downloaded");
                String tmpFileName = emoticonDir.getAbsolutePath() + File.separator + "tmp.json";
                String objectName = AliyunUtil.getTargetEmoticonBucket() + "info.json";
                if (AliyunUtil.downloadFile(objectName, tmpFileName)) {
                    String infoJsonFilePath = emoticonDir.getAbsoluteFile() + File.separator + "info.json";
                    File jsonFile = new File(infoJsonFilePath);
                    File renameFile = new File(tmpFileName);

                    if (jsonFile.exists()) {
                        jsonFile.delete();
                    }
                    renameFile.renameTo(jsonFile);

                    Message message = new Message();
                    message.what = MESSAGE_WHAT_UPDATE_LIST_VIEW;
                    handler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Serves the fixed page views. instantiateItem returns the view itself as the page key, which
     * is why isViewFromObject compares by identity.
     */
    private class MyListAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mListViews.get(position));
            return mListViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view from the pager. The view stays in mListViews and is added
            // back when the page is instantiated again.
            container.removeView(mListViews.get(position));
        }

    }

    /**
     * Header clicks restyle the headers and move the pager, and onPageSelected repeats the styling
     * when the page actually changes. The more entry opens CustomEmojiActivty in a new task.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            switch (v.getId()) {
                case R.id.voice_emoticon_group_title:
                    tabHeaderSwitch(mVoiceGroupHeader, new TextView[] { mVoiceCustomHeader, mVoiceSingleHeader });
                    mViewPager.setCurrentItem(TAB_GROUP);
                    break;
                case R.id.voice_emoticon_single_title:
                    tabHeaderSwitch(mVoiceSingleHeader, new TextView[] { mVoiceCustomHeader, mVoiceGroupHeader });
                    mViewPager.setCurrentItem(TAB_SINGLE);
                    break;
                case R.id.voice_emoticon_custom_title:
                    tabHeaderSwitch(mVoiceCustomHeader, new TextView[] { mVoiceGroupHeader, mVoiceSingleHeader });
                    mViewPager.setCurrentItem(TAB_CUSTOM);
                    break;
                case R.id.goto_custom_emoticon_more:
                    Intent intent = new Intent(DownloadVoiceEmoticonShowActivity.this, CustomEmojiActivty.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
            }
        }
    };
}
