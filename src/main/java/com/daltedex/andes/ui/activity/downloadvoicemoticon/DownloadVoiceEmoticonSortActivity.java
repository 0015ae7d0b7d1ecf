/*
 * Shows a reorderable list of voice emoticon items or custom emoji and, when the header's sort
 * button is pressed, stores the order the user dragged them into. The SORT_TYPE extra picks the
 * source: values 0 and 1 load lists of maps from DownloadVoiceEmoticonManager, and 2 loads
 * EmojiData from the custom emoji manager. Each entry is inflated into a row, tagged with its
 * source object and added to the DragLinearLayout, which lets the user drag rows around. saveList
 * later reads the tags back in child order. Row images come from a local cache folder, or are
 * downloaded on a worker thread and applied on the main thread through the handler.
 */
package com.daltedex.andes.ui.activity.downloadvoicemoticon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.actionmanager.voiceemoticon.DownloadVoiceEmoticonManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseSettingUnlockActivity;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.ui.widgets.emojiboard.CustomEmojiActivty;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager;
import com.daltedex.andes.utils.AliyunUtil;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadVoiceEmoticonSortActivity extends TPBaseSettingUnlockActivity{
    /**
     * Intent extra key read in initData; a missing extra defaults to 0.
     */
    public static final String SORT_TYPE = "sort_type";
    private static final String TAG = "DownloadVoiceEmoticonSortActivity";

    /**
     * Message code that getRemoteImage sends when a download succeeds and that handleMessage
     * switches on.
     */
    private static final int GET_REMOTE_IMAGE = 0;

    /**
     * Holds one row per item; its child order after dragging is exactly what saveList persists.
     */
    private DragLinearLayout mMainView;

    /**
     * Row data for sort types 0 and 1; each map is read through its "type", "name", "image_path",
     * "sub_title", "size" and "flag" keys.
     */
    private List<Map<String, Object>> mData;
    /**
     * Set once in initData and read again by the empty-state branch and by saveList, so the rows
     * and the save target always come from the same manager.
     */
    private int mSortType;
    /**
     * Used only for sort type 2; it stays null for the other types.
     */
    private ArrayList<EmojiData> mEmojiData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be in place before init, because initHeader and initData find their
        // views by id.
        setContentView(R.layout.activity_sort_voice_emoticon);

        ScreenSizeUtil.initStatusBarBackground(this);

        init();
    }

    private void init() {
        initHeader();
        initData();
    }

    /**
     * Back returns RESULT_CANCELED without saving. The sort button saves the current order first
     * and then returns RESULT_OK, so the caller can tell the two outcomes apart.
     */
    private void initHeader() {
        AndesNormalHeadBar headBar = findViewById(R.id.head_bar);
        headBar.setTitle(getString(R.string.emoji_text_management));
        headBar.setBackIcon("1");
        headBar.resetSortIconText();
        headBar.setBackClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        headBar.setSortClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Saving comes before finish so the new order is stored before this screen closes.
                saveList();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void initData() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.container_scroll_view) ;
        mMainView = (DragLinearLayout) findViewById(R.id.main_view) ;
        // The scroll view that wraps the list is handed to the drag layout for its own use.
        mMainView.setContaierScrollView(scrollView);

        // 1: single downloaded, 0: group downloaded, 2: custom emoji
        mSortType = getIntent().getIntExtra(SORT_TYPE, 0);
        // Any other value leaves both mData and mEmojiData null and adds no rows.
        if (mSortType == 1) {
            mData = DownloadVoiceEmoticonManager.getInst().getmDownloadEmoticonData();
            initDataForDownloadData();
        } else if (mSortType == 0) {
            mData = DownloadVoiceEmoticonManager.getInst().getmDownloadedGroupVoiceEmoticonData();
            initDataForDownloadData();
        } else if (mSortType == 2){
            mEmojiData = EmojiModelManager.getInst().getCustomEmojiManager().getCustomEmojiList();
            initDataForCustomData();
        }
    }

    /**
     * Shared by the empty-state links. no_voice_emoticon_message opens the custom emoji screen and
     * closes this one. The goto links instead return RESULT_OK with a "back_with_action" extra of
     * "single" or "group" for the caller to read.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            switch (view.getId()) {
                case R.id.no_voice_emoticon_message:
                    Intent intent = new Intent(DownloadVoiceEmoticonSortActivity.this, CustomEmojiActivty.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    DownloadVoiceEmoticonSortActivity.this.finish();
                    break;
                case R.id.goto_single_emoticon:
                    Intent intentSingle = new Intent();
                    intentSingle.putExtra("back_with_action", "single");
                    DownloadVoiceEmoticonSortActivity.this.setResult(RESULT_OK, intentSingle);
                    DownloadVoiceEmoticonSortActivity.this.finish();
                    break;
                case R.id.goto_group_emoticon:
                    Intent intentGroup = new Intent();
                    intentGroup.putExtra("back_with_action", "group");
                    DownloadVoiceEmoticonSortActivity.this.setResult(RESULT_OK, intentGroup);
                    DownloadVoiceEmoticonSortActivity.this.finish();
                    break;
            }
        }
    };

    /**
     * Builds one text row per EmojiData in list order. An empty list hides the hint text and shows
     * an empty message that leads to the custom emoji screen when tapped.
     */
    private void initDataForCustomData() {
        for (EmojiData emojiData : mEmojiData) {
            View convertView = getLayoutInflater().inflate(
                    R.layout.text_voice_emoticon_item, null);
            TextView iconView = (TextView) convertView.findViewById(R.id.text_voice_emoticon_icon);
            iconView.setTypeface(TouchPalTypeface.ICON2);
            TextView nameTextView = (TextView) convertView.findViewById(R.id.text_of_voice_emoticon);
            String name = emojiData.title;
            nameTextView.setText(name);
            TextView statusTextView = (TextView) convertView.findViewById(R.id.voice_emoticon_status);
            statusTextView.setTypeface(TouchPalTypeface.ICON2);
            statusTextView.setText("C");
            // The tag is the only link from a row back to its data; saveList casts it back to
            // EmojiData.
            convertView.setTag(emojiData);
            mMainView.addView(convertView);
        }
        if (mEmojiData.size() == 0) {
            ((TextView) findViewById(R.id.show_message))
                    .setVisibility(View.GONE);
            View noShow = findViewById(R.id.no_voice_emoticon_message);
            noShow.setOnClickListener(mOnClickListener);
            noShow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the row layout by comparing the item's "type" value by reference against the
     * VoiceEmoticonItemType constants. An item of any other type is skipped by continue and never
     * becomes a row, so the list saveList builds from the rows leaves it out.
     */
    private void initDataForDownloadData() {
        for (Map<String, Object> item : mData) {
            View convertView;
            TextView iconView;
            Object keyType = item.get("type");
            if (keyType == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.ICON_VOICE_EMOTICON) {
                convertView = getLayoutInflater().inflate(
                        R.layout.icon_voice_emoticon_item, null);
                ImageView itemImage = (ImageView) convertView.findViewById(R.id.image_of_voice_emoticon);
                // The default icon shows until a cached or downloaded image replaces it, and it
                // stays when image_path is empty or the download does not succeed.
                itemImage.setImageResource(R.drawable.andes_icon);
                String imagePath = (String) item.get("image_path");
                if (!TextUtils.isEmpty(imagePath)) {
                    setItemImage(imagePath, itemImage);
                }
            } else if (keyType == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.TEXT_VOICE_EMOTICON) {
                convertView = getLayoutInflater().inflate(R.layout.text_voice_emoticon_item, null);
                iconView = (TextView) convertView.findViewById(R.id.text_voice_emoticon_icon);
                iconView.setTypeface(TouchPalTypeface.ICON1);
            } else if (keyType == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.GROUP_VOICE_EMOTICON) {
                convertView = getLayoutInflater().inflate(R.layout.group_voice_emoticon_item, null);
                setGroupItemView(item, convertView);
            } else {
                continue;
            }

            TextView nameTextView = (TextView) convertView.findViewById(R.id.text_of_voice_emoticon);
            String name = (String) item.get("name");

            // Only text items get the subtitle appended in 【】 brackets. For example, name "Hi"
            // with sub_title "cat" displays "Hi【cat】", and an empty or missing sub_title adds
            // nothing. Group rows show their subtitle in setGroupItemView instead.
            if (keyType == DownloadVoiceEmoticonManager.VoiceEmoticonItemType.TEXT_VOICE_EMOTICON) {
                String subTitle = (String) item.get("sub_title");
                if (!TextUtils.isEmpty(subTitle)) {
                    subTitle = "【" + subTitle +"】";
                } else {
                    subTitle = "";
                }
                nameTextView.setText(name + subTitle);
            } else {
                nameTextView.setText(name);
            }
            TextView statusTextView = (TextView) convertView.findViewById(R.id.voice_emoticon_status);
            statusTextView.setTypeface(TouchPalTypeface.ICON2);
            statusTextView.setText("C");

            // saveList casts this tag back to a map, so every row added here must carry its item
            // map.
            convertView.setTag(item);
            mMainView.addView(convertView);
        }
        // With no items, the hint is hidden and the empty message appears together with a link to
        // the other list. Sort type 0 offers goto_single_emoticon; the else branch can only be
        // type 1 here and offers goto_group_emoticon.
        if (mData.size() == 0) {
            ((TextView) findViewById(R.id.show_message))
                    .setVisibility(View.GONE);
            findViewById(R.id.no_voice_emoticon_message).setVisibility(View.VISIBLE);
            if (mSortType == 0) {
                TextView textView = (TextView) findViewById(R.id.goto_single_emoticon);
                textView.setVisibility(View.VISIBLE);
                textView.setOnClickListener(mOnClickListener);
            } else {
                TextView textView = (TextView) findViewById(R.id.goto_group_emoticon);
                textView.setVisibility(View.VISIBLE);
                textView.setOnClickListener(mOnClickListener);
            }

        }
    }

    /**
     * Rebuilds the list from mMainView's children from top to bottom, so the saved order is
     * whatever the drag layout left on screen. Types 0 and 1 hand the maps to their own save
     * method and then call updateData, while type 2 hands the EmojiData list to the custom emoji
     * manager. The casts rely on each row's tag having been set by the matching initData method.
     */
    private void saveList() {
        if (mSortType != 2) {
            List<Map<String, Object>> sortedList = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < mMainView.getChildCount(); i++) {
                View view = mMainView.getChildAt(i);
                sortedList.add((Map<String, Object>) view.getTag());
            }
            if (mSortType == 1) {
                DownloadVoiceEmoticonManager.getInst().saveSortedSingleEmoticonInfo(sortedList);
            } else if (mSortType == 0) {
                DownloadVoiceEmoticonManager.getInst().saveSortedGroupEmoticonInfo(sortedList);
            }

            DownloadVoiceEmoticonManager.getInst().updateData();
        } else {
            ArrayList<EmojiData> sortedList = new ArrayList<EmojiData>();
            for (int i = 0; i < mMainView.getChildCount(); i++) {
                View view = mMainView.getChildAt(i);
                sortedList.add((EmojiData)view.getTag());
            }
            EmojiModelManager.getInst().getCustomEmojiManager().saveEmojiList(sortedList);
        }

    }

    /**
     * Fills a group row with the image (loaded as in the icon case), a "sub_title/size" line and
     * at most one of the new and hot badges. For example, sub_title "Funny" and size 12 display
     * "Funny/12".
     */
    private void setGroupItemView(Map<String, Object> item, View convertView) {
        ImageView itemImage = (ImageView) convertView.findViewById(R.id.image_of_voice_emoticon);
        itemImage.setImageResource(R.drawable.andes_icon);
        String imagePath = (String) item.get("image_path");
        if (!TextUtils.isEmpty(imagePath)) {
            setItemImage(imagePath, itemImage);
        }

        TextView iconView = (TextView) convertView.findViewById(R.id.text_voice_emoticon_icon);
        iconView.setTypeface(TouchPalTypeface.ICON1);

        TextView subTitleView = (TextView) convertView.findViewById(R.id.sub_text_of_voice_emoticon);
        String size = String.valueOf(item.get("size"));
        String subTitle = String.valueOf(item.get("sub_title"));
        subTitleView.setText(subTitle + "/" + size);

        // String.valueOf turns a missing flag into "null", which matches neither badge, so both
        // stay hidden.
        String flag = String.valueOf(item.get("flag"));
        TextView flagNewView = (TextView) convertView.findViewById(R.id.group_emoticon_flag_new);
        TextView flagHotView = (TextView) convertView.findViewById(R.id.group_emoticon_flag_hot);
        // The comparison ignores case, so "NEW" or "Hot" also match.
        if (flag.toLowerCase().equals("new")) {
            flagNewView.setVisibility(View.VISIBLE);
            flagHotView.setVisibility(View.GONE);
        } else if (flag.toLowerCase().equals("hot")) {
            flagNewView.setVisibility(View.GONE);
            flagHotView.setVisibility(View.VISIBLE);
        } else {
            flagNewView.setVisibility(View.GONE);
            flagHotView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks for fileName in a ".images" folder under the voice_emoticon_downloaded storage
     * directory, creating that folder if it is absent. A cached file is decoded at once. Otherwise
     * the file is fetched from the remote image path plus fileName and written to the same cache
     * path.
     */
    private void setItemImage(String fileName, final ImageView imageView) {
        String imageDirName = StorageManager.getInst().getDirectory("voice_emoticon_downloaded").getAbsoluteFile() + File.separator + ".images";
        File imageDir = new File(imageDirName);
        if (!imageDir.exists()) {
            imageDir.mkdir();
        }
        // The cache path is also the download target, so once a download succeeds the next visit
        // finds the file locally.
        final String filePath = imageDirName + File.separator + fileName;
        File image = new File(filePath);
        if (image.exists()) {
            imageView.setImageBitmap(BitmapUtil.getBitmapFromFile(filePath));
        } else {
            String imageUrl = AliyunUtil.getTargetEmoticonImagePath() + fileName;
            getRemoteImage(imageUrl, filePath, imageView);
        }
    }

    /**
     * Runs the download on a new thread to keep it off the main thread. On success it sends the
     * file path and the target ImageView to handler, because the view must be updated on the UI
     * thread. On failure nothing is sent and the default icon remains.
     */
    private void getRemoteImage(final String url, final String filePath, final ImageView imageView) {
        new Thread() {
            @Override
            public void run() {
                boolean isSuccess = AliyunUtil.downloadFile(url, filePath);
                if (isSuccess) {
                    Message message = Message.obtain();
                    message.what = GET_REMOTE_IMAGE;
                    MessageObj messageObj = new MessageObj();
                    messageObj.filePath = filePath;
                    messageObj.imageView = imageView;
                    message.obj = messageObj;
                    handler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Carries the downloaded file path and its ImageView from the worker thread to handler in one
     * message object.
     */
    public class MessageObj {
        String filePath;
        ImageView imageView;
    }

    /**
     * Created during field initialization of the activity, so this Handler is bound to the main
     * thread's looper and handleMessage can safely set the bitmap.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_REMOTE_IMAGE:
                    MessageObj messageObj = (MessageObj) msg.obj;
                    ImageView imageView = messageObj.imageView;
                    imageView.setImageBitmap(BitmapUtil.getBitmapFromFile(messageObj.filePath));
                    break;
            }
        }
    };
}
