/*
 * Shows a screen with three swipeable pages: downloaded voice emoticon groups, downloaded single
 * voice emoticons, and custom voice emoticons. Each page is a locked drag list with an empty-state
 * message. onResume reloads every list from the manager singletons, and updateView pushes those
 * lists into the adapters. A delete goes through a confirmation dialog, removes the item in the
 * manager and in the local list, then calls updateView. Tapping a single or custom row reads its
 * sound file into memory and plays it through the shared local audio player, whose listener
 * updates that row's status text. The "goto" links and results from the sort screen finish this
 * activity with a "back_with_action" extra that tells the caller which kind to show.
 */
package com.daltedex.andes.ui.activity.downloadvoicemoticon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.ILocalAudioPlayListener;
import com.daltedex.andes.actionmanager.engine.LocalAudioPlayer;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.actionmanager.playback.LocalAudioType;
import com.daltedex.andes.actionmanager.voiceemoticon.DownloadVoiceEmoticonManager;
import com.daltedex.andes.tools.TPBaseSettingUnlockActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.ui.widgets.emojiboard.CustomEmojiActivty;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.walkietalkie.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadVoiceEmoticonManagementActivity extends TPBaseSettingUnlockActivity {
    /**
     * Log tag, used only by onPageSelected.
     */
    private static final String TAG = "DownloadVoiceMoticonManagementActivity";
    /**
     * Set to false in onCreate. When true, onResume stamps every downloaded row's "status" with
     * "C", unlocks dragging on lists with more than one row, and removes the item-click listeners
     * from the single and group lists.
     */
    private boolean mInSortMode;
    private VoiceEmoticonDragListView mSingleListView;
    /**
     * Rows of the single page. onResume replaces this with the manager's list, and click and
     * delete positions index into it, so it must match the adapter's rows.
     */
    private List<Map<String, Object>> mDownLoadedSingleData;
    private VoiceEmoticonDragListView mGroupListView;
    /**
     * Rows of the group page. Row positions are passed to the group detail screen and used to find
     * the group id on delete.
     */
    private List<Map<String, Object>> mDownloadedGroupData;
    private ViewPager mViewPager;
    /**
     * Pager pages in fixed order: 0 is group, 1 is single, 2 is custom. Tab clicks, onPageSelected
     * and the sort_type extra all rely on this order.
     */
    private List<View> mListViews;
    private TextView mVoiceCustomHeader;
    private TextView mVoiceSingleHeader;
    private TextView mVoiceGroupHeader;
    private View mViewListSingle;
    private View mViewListGroup;
    private View mViewListCustom;
    private VoiceEmoticonDragListView mCustomListView;
    /**
     * Custom emoji rows from the custom emoji manager. Deletions go through the manager by id, not
     * through this list.
     */
    private ArrayList<EmojiData> mCustomEmojiData;

    /**
     * Resolves the row's "file_name" to its download path and plays it only if that file exists.
     * The row's ViewHolder supplies the status TextView that the play listener updates.
     */
    private AdapterView.OnItemClickListener onSingleItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Map<String, Object> data = mDownLoadedSingleData.get(position);
            DownloadVoiceEmoticonAdapter.ViewHolder holder =
                    (DownloadVoiceEmoticonAdapter.ViewHolder) view.getTag();
            String fileName = (String) data.get("file_name");
            String filePath = DownloadVoiceEmoticonManager.getInst().getDownloadFilePath(fileName);
            File file = new File(filePath);
            TextView statusText = holder.statusTextView;
            if (file.exists()) {
                playAuditionFile(filePath, statusText);
            }
        }
    };

    /**
     * Plays the custom emoji's soundPath directly, with no existence check here. If reading the
     * file fails, playAuditionFile returns without playing.
     */
    private AdapterView.OnItemClickListener onCustomEmojiItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CustomVoiceEmoticonAdapter.ViewHolder holder =
                    (CustomVoiceEmoticonAdapter.ViewHolder) view.getTag();
            final EmojiData data = mCustomEmojiData.get(position);
            if (data != null) {
                playAuditionFile(data.soundPath, holder.statusTextView);
            }
        }
    };

    /**
     * Opens the group detail screen with the row position rather than a group id. It also passes
     * the manager's current emoticon version and a "from" marker naming this screen.
     */
    private AdapterView.OnItemClickListener onGroupItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getApplicationContext(), DownloadVoiceEmoticonGroupDetailActivity.class);
            intent.putExtra("position",
                    position);
            intent.putExtra("version",
                    DownloadVoiceEmoticonManager.getInst().getmEmoticonVersion());
            intent.putExtra("from", "fromManagementActivity");
            startActivity(intent);
        }
    };
    /**
     * Shared by the single and group adapters. Both the confirm and cancel buttons record a usage
     * event with the row's "id"; only confirm deletes.
     */
    private DownloadVoiceEmoticonAdapter.onDeleteClickListener mDeleteClickListener =
            new DownloadVoiceEmoticonAdapter.onDeleteClickListener() {
        @Override
        public void onClick(final int position, final Map<String, Object> map) {
            final String name = (String) map.get("name");
            DialogUtils.showDeleteVoiceEmoticonDialog(DownloadVoiceEmoticonManagementActivity.this, name, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String fileName = (String) map.get("file_name");
                    Object type = map.get("type");
                    // The reference comparison works because the "type" value is compared with an
                    // enum constant, and each enum constant exists only once. Any row not tagged
                    // as a group is deleted as a single piece by file name.
                    if (type == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.GROUP_VOICE_EMOTICON) {
                        onDeleteGroupItem(position);
                    } else {
                        onDelteItem(fileName, position);
                    }

                    String fileId = (String) map.get("id");
                    UsageUtils.record("/UI/VOICE_EMOTION_CENTER/", "VOICE_EMOTION_DELETE", fileId);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String fileId = (String) map.get("id");
                    UsageUtils.record("/UI/VOICE_EMOTION_CENTER/", "VOICE_EMOTION_DELETE_CANCEL", fileId);
                }
            });
        }
    };

    /**
     * Confirm removes the emoji from the custom emoji manager by id, notifies the custom adapter
     * and refreshes all pages. Cancel does nothing.
     */
    private CustomVoiceEmoticonAdapter.onDeleteClickListener mCustomEmojiDeleteClickLisnter = new CustomVoiceEmoticonAdapter.onDeleteClickListener() {
        @Override
        public void onClick(int position, final EmojiData emojiData) {
            final String name = emojiData.title;
            final String dataId = emojiData.id;
            DialogUtils.showDeleteVoiceEmoticonDialog(DownloadVoiceEmoticonManagementActivity.this, name, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EmojiModelManager.getInst().getCustomEmojiManager().removeEmotionFile(dataId);
                    ((CustomVoiceEmoticonAdapter) mCustomListView.getAdapter()).notifyDataSetChanged();
                    updateView();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    };

    /**
     * Deletes the piece in the manager, then removes the same index from the local list, so
     * position must still point at the tapped row. The toast and updateView follow, and updateView
     * shows the empty message if this was the last row.
     */
    private void onDelteItem(String fileName, int position) {
        DownloadVoiceEmoticonManager.getInst().deleteVoiceEmoticonPiece(fileName);
        mDownLoadedSingleData.remove(position);
        ToastUtil.forceToShowToast(TPApplication.getAppContext().getString(R.string.delete_finish_message));
        updateView();
    }

    /**
     * The group id is read before removal, because afterwards position would name the next group.
     * For example, deleting row 1 of three groups reads row 1's id and then shifts row 2 into
     * index 1.
     */
    private void onDeleteGroupItem(int position) {
        String groupId = (String) mDownloadedGroupData.get(position).get("id");
        DownloadVoiceEmoticonManager.getInst().deleteVoiceEmoticonGroupItem(groupId);
        mDownloadedGroupData.remove(position);
        ToastUtil.forceToShowToast(TPApplication.getAppContext().getString(R.string.delete_finish_message));
        updateView();
    }

    /**
     * For each page, an empty list hides the list view and shows that page's empty message.
     * Otherwise the list view is shown, the message hidden, and the adapter re-pointed at the
     * current list and notified.
     */
    private void updateView() {
        if (mDownLoadedSingleData.size() == 0) {
            mSingleListView.setVisibility(View.GONE);
            View messageView = mViewListSingle.findViewById(R.id.no_voice_emoticon_message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            mSingleListView.setVisibility(View.VISIBLE);
            mViewListSingle.findViewById(R.id.no_voice_emoticon_message).setVisibility(View.GONE);
            ((DownloadVoiceEmoticonAdapter) mSingleListView.getAdapter()).setData(mDownLoadedSingleData);
            ((DownloadVoiceEmoticonAdapter) mSingleListView.getAdapter()).notifyDataSetChanged();
        }
        if (mDownloadedGroupData.size() == 0) {
            mGroupListView.setVisibility(View.GONE);
            View messageView = mViewListGroup.findViewById(R.id.no_voice_emoticon_message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            mGroupListView.setVisibility(View.VISIBLE);
            mViewListGroup.findViewById(R.id.no_voice_emoticon_message).setVisibility(View.GONE);
            ((DownloadVoiceEmoticonAdapter) mGroupListView.getAdapter()).setData(mDownloadedGroupData);
            ((DownloadVoiceEmoticonAdapter) mGroupListView.getAdapter()).notifyDataSetChanged();
        }
        if (mCustomEmojiData.size() == 0) {
            mCustomListView.setVisibility(View.GONE);
            View messageView = mViewListCustom.findViewById(R.id.no_custom_emoticon_message);
            messageView.setVisibility(View.VISIBLE);
        } else {
            mCustomListView.setVisibility(View.VISIBLE);
            mViewListCustom.findViewById(R.id.no_custom_emoticon_message).setVisibility(View.GONE);
            ((CustomVoiceEmoticonAdapter) mCustomListView.getAdapter()).setData(mCustomEmojiData);
            ((CustomVoiceEmoticonAdapter) mCustomListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Builds the header and tabs first, then each page: inflate, wire the "goto" link, lock
     * dragging, attach an adapter and click listener. The single and group adapters start empty
     * and are filled by the updateView call in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_voice_emoticon);
        initHeadView();
        initTabHeader();
        mInSortMode = false;

        mViewPager = (ViewPager) findViewById(R.id.voice_emoticon_page_viewer);

        mViewListSingle = getLayoutInflater().inflate(R.layout.voice_emoticon_list_single, null);
        TextView singleTextView = (TextView) mViewListSingle.findViewById(R.id.goto_single_emoticon);
        singleTextView.setOnClickListener(mClickListener);
        mSingleListView = (VoiceEmoticonDragListView) mViewListSingle.findViewById(R.id.more_voice_emoticon_list_view);
        // Dragging stays locked unless sort mode unlocks it in onResume.
        mSingleListView.setLock(true);
        mDownLoadedSingleData = new ArrayList<>();
        DownloadVoiceEmoticonAdapter singleAdapter =
                new DownloadVoiceEmoticonAdapter(this, mDownLoadedSingleData, mDeleteClickListener);
        mSingleListView.setAdapter(singleAdapter);
        mSingleListView.setOnItemClickListener(onSingleItemClickListener);

        mViewListGroup = getLayoutInflater().inflate(R.layout.voice_emoticon_list_group, null);
        TextView groupTextView = (TextView) mViewListGroup.findViewById(R.id.goto_group_emoticon);
        groupTextView.setOnClickListener(mClickListener);
        mGroupListView = (VoiceEmoticonDragListView) mViewListGroup.findViewById(R.id.more_voice_emoticon_group_list_view);
        mGroupListView.setLock(true);
        mDownloadedGroupData = new ArrayList<>();
        DownloadVoiceEmoticonAdapter groupAdapter =
                new DownloadVoiceEmoticonAdapter(this, mDownloadedGroupData, mDeleteClickListener);
        mGroupListView.setAdapter(groupAdapter);
        mGroupListView.setOnItemClickListener(onGroupItemClickListener);

        mViewListCustom = getLayoutInflater().inflate(R.layout.voice_emoticon_list_custom, null);
        TextView customTextView = (TextView) mViewListCustom.findViewById(R.id.goto_custom_emoticon);
        customTextView.setOnClickListener(mClickListener);
        mCustomListView = (VoiceEmoticonDragListView) mViewListCustom.findViewById(R.id.more_voice_emoticon_list_view);
        mCustomListView.setLock(true);
        // The custom list is loaded here at once, unlike the two download lists, and is reloaded
        // again in onResume.
        mCustomEmojiData = EmojiModelManager.getInst().getCustomEmojiManager().getCustomEmojiList();
        CustomVoiceEmoticonAdapter adapter = new CustomVoiceEmoticonAdapter(this,mCustomEmojiData,
                "D",mCustomEmojiDeleteClickLisnter);
        mCustomListView.setAdapter(adapter);
        mCustomListView.setOnItemClickListener(onCustomEmojiItemClickListener);

        // Page order here sets the indices 0 = group, 1 = single, 2 = custom used throughout the
        // activity.
        mListViews = new ArrayList<View>();

        //Add views into page sequentially
        mListViews.add(mViewListGroup);
        mListViews.add(mViewListSingle);
        mListViews.add(mViewListCustom);
        MyListAdapter listAdapter = new MyListAdapter();
        mViewPager.setAdapter(listAdapter);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);

        // The starting page comes from the int extra "back_with_action"; without it the default 0
        // opens the group page.
        int showPage = getIntent().getIntExtra("back_with_action", 0);
        mViewPager.setCurrentItem(showPage);
    }

    /**
     * Reloading every list on each resume picks up changes made in the detail, sort or custom
     * screens before updateView redraws.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //update data
        mDownLoadedSingleData = DownloadVoiceEmoticonManager.getInst().getmDownloadEmoticonData();
        mDownloadedGroupData = DownloadVoiceEmoticonManager.getInst().getmDownloadedGroupVoiceEmoticonData();
        mCustomEmojiData = EmojiModelManager.getInst().getCustomEmojiManager().getCustomEmojiList();

        updateView();

        // A list is unlocked only with at least two rows, since one row has nothing to reorder.
        // Clearing the item listeners stops taps from playing sounds or opening group details
        // during sorting.
        if (mInSortMode) {
            setStatusText(mDownLoadedSingleData,
                    "C");
            setStatusText(mDownloadedGroupData,
                    "C");
            if (mSingleListView.getAdapter().getCount() > 1) {
                mSingleListView.setLock(false);
            }
            if (mGroupListView.getAdapter().getCount() > 1) {
                mGroupListView.setLock(false);
            }
            mSingleListView.setOnItemClickListener(null);
            mGroupListView.setOnItemClickListener(null);
        }
    }

    /**
     * Has the download manager update its data when leaving; onResume reads fresh lists on return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DownloadVoiceEmoticonManager.getInst().updateData();
    }

    /**
     * Forwards a "back_with_action" string of "single", "group" or "custom" as this activity's own
     * result and finishes, so the caller learns which kind to show. Any non-null data here must
     * carry that string extra; other values leave the activity open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            String action = data.getStringExtra("back_with_action");
            if (action.equals("single")) {
                Intent intent = new Intent();
                intent.putExtra("back_with_action", "single");
                setResult(RESULT_OK, intent);
                finish();
            } else if (action.equals("group")) {
                Intent intent = new Intent();
                intent.putExtra("back_with_action", "group");
                setResult(RESULT_OK, intent);
                finish();
            } else if (action.equals("custom")) {
                Intent intent = new Intent();
                intent.putExtra("back_with_action", "custom");
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Sets the head bar title and back icon. Back finishes the activity. Sort opens the sort
     * screen for the current page with request code 101 and records a usage event.
     */
    private void initHeadView() {
        AndesNormalHeadBar headBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        headBar.setTitle(getString(R.string.emoji_text_management));
        headBar.setBackIcon("1");
        headBar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DownloadVoiceEmoticonManagementActivity.this.finish();
            }
        });
        headBar.setSortClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        DownloadVoiceEmoticonManagementActivity.this,
                        DownloadVoiceEmoticonSortActivity.class);
                // sort_type equals the page index. Page 2 (custom), or any other value, falls to
                // the else branch and sends 2.
                if (mViewPager.getCurrentItem() == 0) {
                    intent.putExtra("sort_type", 0);
                } else if (mViewPager.getCurrentItem() == 1) {
                    intent.putExtra("sort_type", 1);
                } else {
                    intent.putExtra("sort_type", 2);
                }
                startActivityForResult(intent, 101);
                UsageUtils.record("/UI/VOICE_EMOTION_CENTER/", "VOICE_EMOTION_ORDER", "CLICK");
            }
        });
    }

    /**
     * Overwrites the "status" entry of each map in place. It is called after updateView, so the
     * adapters already hold these same map objects.
     */
    private void setStatusText(List<Map<String, Object>> emoticonDataList, String status) {
        for (Map<String, Object> emoticonData : emoticonDataList) {
            emoticonData.put("status", status);
        }
    }

    /**
     * All three tab headers share mClickListener, which tells them apart by view id.
     */
    private void initTabHeader() {
        mVoiceSingleHeader = (TextView) findViewById(R.id.voice_emoticon_single_title);
        mVoiceGroupHeader = (TextView) findViewById(R.id.voice_emoticon_group_title);
        mVoiceCustomHeader = (TextView) findViewById(R.id.voice_emoticon_custom_title);
        mVoiceCustomHeader.setOnClickListener(mClickListener);
        mVoiceSingleHeader.setOnClickListener(mClickListener);
        mVoiceGroupHeader.setOnClickListener(mClickListener);
    }

    /**
     * Ignores an empty path. Reads the whole file into memory, and a null buffer from
     * getFilebuffer means the read failed, so nothing plays. Playback goes through the
     * StateEngine's LocalAudioPlayer as VOICE_EMOTION, with a listener tied to the row's status
     * text.
     */
    private void playAuditionFile(String auditionFile, TextView statusText) {
        if (!TextUtils.isEmpty(auditionFile)) {
            byte[] stream = getFilebuffer(auditionFile);
            if (stream == null) {
                return;
            }
            LocalAudioPlayListener localAudioPlayListener = new LocalAudioPlayListener(statusText);
            LocalAudioPlayer localAudioPlayer = StateEngine.getInst().getLocalAudioPlayer();
            localAudioPlayer.startPlayAudioBytes(LocalAudioType.VOICE_EMOTION, "0", stream, localAudioPlayListener);

            File file = new File(auditionFile);
            String fileName = file.getName();
            // The usage id is the file name up to its last dot; for example "abc.amr" gives "abc".
            // An empty id, as for ".amr", skips the record.
            String id = fileName.substring(0, fileName.lastIndexOf('.'));
            if (!TextUtils.isEmpty(id)) {
                UsageUtils.record("/UI/VOICE_EMOTION_CENTER/", "VOICE_EMOTION_TRIAL", id);
            }
        }
    }

    /**
     * Returns a buffer sized to the file length (cast to int), filled by one read call. Any
     * IOException, including a missing file, yields null. The stream is closed in finally even
     * when opening failed and fis is still null.
     */
    private byte[] getFilebuffer(String fileName) {
        byte[] buffer = new byte[0];
        File f = new File(fileName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            buffer = new byte[(int) f.length()];
            fis.read(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
        } finally {
            FileUtils.closeSilently(fis);
        }
        return buffer;
    }

    /**
     * The "goto" single and group links finish with a result string naming the kind to open. Tab
     * headers highlight themselves and move the pager to their page index. The custom link starts
     * the custom emoji screen in a new task and leaves this activity open.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.goto_single_emoticon:
                    Intent intent = new Intent();
                    intent.putExtra("back_with_action", "single");
                    setResult(RESULT_OK,intent);
                    finish();
                    break;
                case R.id.goto_group_emoticon:
                    Intent intentOne = new Intent();
                    intentOne.putExtra("back_with_action", "group");
                    setResult(RESULT_OK,intentOne);
                    finish();
                    break;
                // Group tab selects page 0, matching the order of mListViews.
                case R.id.voice_emoticon_group_title:
                    tabHeaderSwitch(mVoiceGroupHeader,
                            new TextView[]{mVoiceCustomHeader, mVoiceSingleHeader});
                    mViewPager.setCurrentItem(0);
                    break;
                case R.id.voice_emoticon_single_title:
                    tabHeaderSwitch(mVoiceSingleHeader,
                            new TextView[]{mVoiceCustomHeader, mVoiceGroupHeader});
                    mViewPager.setCurrentItem(1);
                    break;
                case R.id.voice_emoticon_custom_title:
                    tabHeaderSwitch(mVoiceCustomHeader,
                            new TextView[]{mVoiceSingleHeader, mVoiceGroupHeader});
                    mViewPager.setCurrentItem(2);
                    break;
                case R.id.goto_custom_emoticon:
                    Intent intentCustom = new Intent(DownloadVoiceEmoticonManagementActivity.this, CustomEmojiActivty.class);
                    intentCustom.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentCustom);
                    break;
            }
        }
    };

    /**
     * Keeps the tab highlight in step with swipes, using the same page-to-tab mapping as the tab
     * clicks.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            TLog.i(TAG,"onPageSelected:" + position);
            switch (position) {
                case 0:
                    tabHeaderSwitch(mVoiceGroupHeader,
                            new TextView[]{mVoiceCustomHeader, mVoiceSingleHeader});
                    break;
                case 1:
                    tabHeaderSwitch(mVoiceSingleHeader,
                            new TextView[]{mVoiceCustomHeader, mVoiceGroupHeader});
                    break;
                case 2:
                    // The order of the unselected tabs does not matter; each gets the same
                    // unselected style.
                    tabHeaderSwitch(mVoiceCustomHeader,
                            new TextView[]{mVoiceGroupHeader, mVoiceSingleHeader});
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
     * Gives the chosen tab the bordered background and white text, and resets every other tab to
     * the unselected background and header text color.
     */
    private void tabHeaderSwitch(TextView tabSelect, TextView[] tabTextViews) {
        tabSelect.setBackgroundResource(R.drawable.textview_bottom_border);
        tabSelect.setTextColor(getResources().getColor(R.color.white));
        for (TextView textView : tabTextViews) {
            textView.setBackgroundResource(R.drawable.textview_bottom_border_unselect);
            textView.setTextColor(
                    getResources().getColor(R.color.voice_emoticon_header_no_choice_text_color));
        }
    }

    /**
     * Serves the three prebuilt page views from mListViews. Each view is its own page key, so
     * isViewFromObject is an identity check. destroyItem only detaches the view, which stays in
     * mListViews to be added again later.
     */
    private class MyListAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mListViews.get(position));
            return mListViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mListViews.get(position));
        }
    }

    /**
     * Bound to the tapped row's status TextView. Start sets "4" in the play color; completion and
     * failure both restore "D" in the highlight color. Progress updates are ignored.
     */
    private class LocalAudioPlayListener implements ILocalAudioPlayListener {
        private TextView statusTV;

        public LocalAudioPlayListener(TextView statusTV) {
            this.statusTV = statusTV;
        }

        @Override
        public void onLocalAudioPlayStart(LocalAudioInfo audioInfo) {
            statusTV.setText("4");
            statusTV.setTextColor(getResources().getColor(R.color.play_button_color));
        }

        @Override
        public void onProgressUpdated(LocalAudioInfo audioInfo, int start, int end) {
        }

        @Override
        public void onLocalAudioPlayCompleted(LocalAudioInfo audioInfo) {
            statusTV.setText("D");
            statusTV.setTextColor(getResources().getColor(R.color.andes_highlight));
        }

        @Override
        public void onLocalAudioPlayFailed(LocalAudioInfo audioInfo) {
            statusTV.setText("D");
            statusTV.setTextColor(getResources().getColor(R.color.andes_highlight));
        }
    }
}
