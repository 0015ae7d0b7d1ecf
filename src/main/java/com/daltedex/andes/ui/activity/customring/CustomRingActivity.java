/*
 * Lets the user pick a notification ring from the default sound or audio files found by a scan,
 * previewing each choice, and returns the pick as an activity result. CustomRingViewManager scans
 * and, as an Observable, passes each found CustomRingItem to update, which adds it and re-sorts
 * the list; a null update hides the scan overlay. mLastIndex holds the choice: -2 for none yet, -1
 * for the default header row, otherwise an index into mItems, and setResultData turns it into
 * RING_CHANGE, RING_NAME and RING_PATH. One MediaPlayer at a time plays the preview, paused and
 * resumed with the activity.
 */
package com.daltedex.andes.ui.activity.customring;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.utils.CustomRingUtil;
import com.daltedex.andes.utils.LangUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class CustomRingActivity extends TPBaseActivity implements Observer {

    /**
     * Result extra keys; RING_PATH is also read from the launching intent as the ring currently
     * set.
     */
    public static final String RING_CHANGE = "ringChange";
    public static final String RING_NAME = "ringName";
    public static final String RING_PATH = "ringPath";

    static final Collator mCollator = Collator.getInstance(Locale.CHINA);
    /**
     * Orders by sort key with '#' after every other key and other keys by char value, so an item
     * keyed 'A' precedes one keyed 'B', which precedes one keyed '#'. Within one key a null name
     * comes first and named items follow the collator order.
     */
    static Comparator<CustomRingItem> mComparator = new Comparator<CustomRingItem>() {
        @Override
        public int compare(CustomRingItem params1, CustomRingItem params2) {
            // sort number to the end
            int result;
            if (params1.getSortKey() == params2.getSortKey()) {
                if (params1.getName() == null && params2.getName() == null) {
                    result = 0;
                } else if(params1.getName() == null) {
                    result = -1;
                } else if (params2.getName() == null) {
                    result = 1;
                } else {
                    return mCollator.compare(params1.getName(), params2.getName());
                }
            } else if ('#' == params1.getSortKey()) {
                result = 1;
            } else if ('#' == params2.getSortKey()) {
                result = -1;
            } else {
                if (params1.getSortKey() >= params2.getSortKey()) {
                    result = 1;
                } else {
                    result = -1;
                }
            }
            return result;
        }
    };

    private CustomRingViewManager mCustomRingViewManager;
    private ListView mListView;
    private CustomRingAdapter mAdapter;
    private List<CustomRingItem> mItems;
    private View mScanLayout;
    private TextView mDefaultChooseView;
    private TextView mDefaultTextView;
    private TextView mScanProgressText;
    private MediaPlayer mMediaPlayer;

    private String mExistSongPath; // 最开始，传进来的欲设置的提醒音的path
    /**
     * The scanned item whose path matches mExistSongPath; it is marked as the existing song and
     * unmarked at the first tap on any row.
     */
    private CustomRingItem mExistRingItem;
    /**
     * Starts at -2 so that leaving without a tap reports RING_CHANGE false.
     */
    private int mLastIndex = -2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_ring_layout);
        ScreenSizeUtil.initStatusBarBackground(this);
        initView();
    }

    private void initView() {
        mCustomRingViewManager = new CustomRingViewManager(this);
        mCustomRingViewManager.addObserver(this);

        AndesNormalHeadBar headBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        headBar.setBackClickListener(mClickListener);
        headBar.setTitle(getString(R.string.ring_config));

        mScanLayout = findViewById(R.id.scan_layout);
        TextView cancelText = (TextView) findViewById(R.id.scan_cancel);
        cancelText.setOnClickListener(mClickListener);
        mScanProgressText = (TextView) mScanLayout.findViewById(R.id.ring_scan_progress_text);

        mListView = (ListView) findViewById(R.id.custom_ring_list_view);
        mItems = new ArrayList<>();
        mAdapter = new CustomRingAdapter(this, mItems);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        View headView = getLayoutInflater().inflate(R.layout.custom_ring_item_layout, null);
        mDefaultTextView = (TextView) headView.findViewById(R.id.ring_item_name_text);
        TextView defaultIconView = (TextView) headView.findViewById(R.id.ring_item_icon);
        mDefaultChooseView = (TextView) headView.findViewById(R.id.ring_item_choose_icon);

        defaultIconView.setTypeface(TouchPalTypeface.ICON2);
        mDefaultChooseView.setTypeface(TouchPalTypeface.ICON1);

        mDefaultTextView.setText(getString(R.string.ring_tang_default_ring));

        mExistSongPath = getIntent().getStringExtra(RING_PATH);
        // The header row starts chosen when no ring path was passed or it equals the default path.
        if (TextUtils.isEmpty(mExistSongPath) || mExistSongPath.equals(CustomRingUtil.DEFAULT_RING_PATH)) {
            mDefaultChooseView.setVisibility(View.VISIBLE);
            mDefaultTextView.setTextColor(getResources().getColor(R.color.andes_highlight));
        }

        // With the header added, list position 0 is the default row and position p maps to mItems
        // index p - 1.
        mListView.addHeaderView(headView);

        // Scanning starts only after the observer is registered and every view that update touches
        // exists.
        mCustomRingViewManager.initCustomRings();
    }

    /**
     * Set only when onPause paused a playing preview, so onResume restarts just that preview and
     * not one that had already ended.
     */
    private boolean mPause = false;
    @Override
    protected void onResume() {
        super.onResume();
        if (mMediaPlayer != null && mPause) {
            mMediaPlayer.start();
            mPause = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPause = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches from the manager and stops its scan, then frees the preview player.
        mCustomRingViewManager.deleteObserver(this);
        mCustomRingViewManager.stopScan();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The result is set before the default back handling finishes the activity, so it is in
        // place when the activity closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResultData();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Example: mLastIndex -2 gives RING_CHANGE false only; -1 gives true with the default name and
     * DEFAULT_RING_PATH; 3 gives true with the name and path of mItems.get(3). The result code is
     * RESULT_OK in every case.
     */
    private void setResultData() {
        Intent intent = new Intent();
        if (-2 == mLastIndex) {
            intent.putExtra(RING_CHANGE, false);
        } else {
            intent.putExtra(RING_CHANGE, true);
            if (-1 == mLastIndex) {
                intent.putExtra(RING_NAME, getString(R.string.ring_tang_default_ring));
                intent.putExtra(RING_PATH, CustomRingUtil.DEFAULT_RING_PATH);
            } else {
                CustomRingItem item = mItems.get(mLastIndex);
                intent.putExtra(RING_NAME, item.getName());
                intent.putExtra(RING_PATH, item.getPath());
            }
        }
        setResult(RESULT_OK, intent);
    }

    @Override
    public void update(Observable observable, final Object data) {
        // Posted to the UI thread so mItems, the adapter and the views change only there, whatever
        // thread the manager notifies from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (data == null) {
                    mScanLayout.setVisibility(View.GONE);
                } else if (data instanceof CustomRingItem) {
                    CustomRingItem item = (CustomRingItem) data;
                    if (item.getPath().equals(mExistSongPath)) {
                        item.setIsExistSong(true);
                        mExistRingItem = item;
                    }
                    // Sorting reorders mItems, so the chosen item is taken before the insert and
                    // found again afterwards: if it was at index 2 and the new item sorts ahead of
                    // it, mLastIndex becomes 3.
                    CustomRingItem selected = mLastIndex >= 0 ? mItems.get(mLastIndex) : null;
                    mItems.add(item);
                    sortItems();
                    if (selected != null) {
                        mLastIndex = mItems.indexOf(selected);
                    }
                    mAdapter.notifyDataSetChanged();

                    // The counter shows how many rings have been found so far.
                    String text = String.format(getString(R.string.ring_tang_scan_progress), mItems.size());
                    mScanProgressText.setText(text);
                }
            }
        });
    }

    /**
     * Recomputes every item's sort key and re-sorts the whole list. The key comes from the first
     * letter or digit of the name: a digit, an empty name or a name with neither gives '#', and a
     * letter is passed to LangUtil.getFirstLetter. For example "  _Rain" skips ahead to 'R', while
     * "007" and "!!" both get '#'.
     */
    private void sortItems() {
        for (CustomRingItem ringItem : mItems) {
            if (ringItem != null) {
                String songName = ringItem.getName();
                char sort = '#';// 数字，空格或特殊字符，#

                if (!TextUtils.isEmpty(songName)) {
                    int i = 0;
                    char sortString = songName.charAt(i);
                    // skip leading characters that are neither letters nor digits
                    while (!Character.isLetterOrDigit(sortString)) {
                        i++;
                        if (i >= songName.length()) {
                            sortString = '#';
                            break;
                        }
                        sortString = songName.charAt(i);
                    }
                    if (!Character.isDigit(sortString)) {
                        sort = LangUtil.getFirstLetter(sortString);
                    }
                }
                ringItem.setSortKey(sort);
            }
        }
        if (mItems != null) {
            Collections.sort(mItems, mComparator);
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        @Instrumented
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            VdsAgent.onItemClick(this, parent, view, pos, id);
            // First undoes the previous choice: the default row loses its mark, or the previous
            // item is set to STOP.
            if (-2 == mLastIndex) {
                // nothing selected yet
            } else if (-1 == mLastIndex) {
                mDefaultChooseView.setVisibility(View.GONE);
                mDefaultTextView.setTextColor(getResources().getColor(R.color.black_transparency_500));
            } else {
                mItems.get(mLastIndex).setStatus(CustomRingItem.STOP);
            }
            // The existing-song mark is cleared on the first tap, whichever row it hits.
            if (mExistRingItem != null) {
                mExistRingItem.setIsExistSong(false);
                mExistRingItem = null;
            }

            // The old player is released before a new one is made, so at most one preview plays.
            if ( mMediaPlayer != null) {
                mMediaPlayer.release();
            }

            // Header position 0 becomes -1, matching the offset set up with addHeaderView.
            mLastIndex = pos - 1;

            if ( -1 == mLastIndex) {
                // select default select
                mDefaultChooseView.setVisibility(View.VISIBLE);
                mDefaultTextView.setTextColor(getResources().getColor(R.color.andes_highlight));

                mAdapter.notifyDataSetChanged();

                try {
                    mMediaPlayer = new MediaPlayer();
                    // The default row previews the beep_incoming raw resource through a file
                    // descriptor, which can be closed once setDataSource has taken it; a failure
                    // here is only printed.
                    AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.beep_incoming);
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // select ring item
                mDefaultChooseView.setVisibility(View.GONE);
                mDefaultTextView.setTextColor(getResources().getColor(R.color.black_transparency_500));
                CustomRingItem item = mItems.get(mLastIndex);
                item.setStatus(CustomRingItem.PLAYING);

                mAdapter.notifyDataSetChanged();

                // The preview plays from the item's file path; prepare blocks until the player is
                // ready.
                try {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(item.getPath());
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.forceToShowToast(getString(R.string.ring_tang_is_broken));
                    item.setStatus(CustomRingItem.STOP);
                    mAdapter.notifyDataSetChanged();

                    mLastIndex = -1;
                    mDefaultChooseView.setVisibility(View.VISIBLE);
                    mDefaultTextView.setTextColor(getResources().getColor(R.color.andes_highlight));
                }
            }
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            // Back sets the result and finishes like the back key; scan_cancel stops the scan and
            // hides the overlay, keeping the items already found.
            switch (view.getId()) {
                case R.id.back:
                    setResultData();
                    finish();
                    break;
                case R.id.scan_cancel:
                    mCustomRingViewManager.stopScan();
                    mScanLayout.setVisibility(View.GONE);
                    break;
            }
        }
    };

}
