/*
 * Shows a strip of emoji-group tabs above a ViewPager with one page per group, and keeps the
 * selected tab, the pager position and mPageSelectedIndex in step whether the user swipes or taps
 * a tab. Tapping an emoji loads its sound bytes from a raw resource or a downloaded file. It then
 * checks the inherited mPeerInfo, the 3D emoticon state and the micro-call talk state to decide
 * whether to play it locally, send it in real time, hand it to MicroCallService as an offline or
 * history message, or show a wait toast. Long-pressing only previews the sound locally. The
 * mAsyncEmojiSending flag, set by local playback callbacks, blocks overlapping sends.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.engine.ILocalAudioPlayListener;
import com.daltedex.andes.actionmanager.engine.LocalAudioPlayer;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.actionmanager.playback.LocalAudioType;
import com.daltedex.andes.emoticon.EmoticonManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tempFeature.floatEmoji.TempEmojiUtil;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.downloadvoicemoticon.DownloadVoiceEmoticonShowActivity;
import com.daltedex.andes.ui.widgets.emojiboard.CustomEmojiActivty;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiContentBaseLayout;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiRootViewLayout;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiTabButton;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.PushMessageUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.video.engine.VideoEngine;
import com.daltedex.andes.video.engine.VideoLiveSession;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Page i of the pager, tab button i and mTabItems.get(i) all refer to the same emoji group, and
 * several methods rely on that index match.
 */
public class EmojiRootTabLayout extends EmojiContentBaseLayout {

    private static final String TAG = "EmojiRootTabLayout";

    private ViewPager mPager;
    private HorizontalScrollView mTabScrollView;
    private ArrayList<EmojiTabButton> mTabButtons;
    private IChatPanelActionDelegate mChatPanelActionDelegate;
    /**
     * Set by the tab click listener just before it changes the pager page, and read and then
     * cleared in onPageSelected. While it is true, the slide-in direction stays fixed and the tab
     * strip does not auto-scroll.
     */
    private boolean mUserClickTab;

    public EmojiRootTabLayout(Context context) {
        super(context);
        init();
    }

    public EmojiRootTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EmojiRootTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }



    /**
     * The order matters. mTabItems must be loaded before the saved page index is clamped against
     * its size, and both must exist before the pager and tab buttons are built from them.
     */
    private void init() {
        inflate(getContext(), R.layout.emoji_tab_layout, this);
        mTabScrollView = (HorizontalScrollView) findViewById(R.id.scroll_tab);
        initMoreAndBack();
        mTabItems = emojiTabItems();
        // The page restored from preferences defaults to 1. An index past the end, for example a
        // saved 7 when only 5 groups now exist, falls back to 1.
        mPageSelectedIndex = PrefUtil.getKeyInt("emoji_last_select_page", 1);
        if (mPageSelectedIndex >= mTabItems.size()) {
            mPageSelectedIndex = 1;
        }
        initViewPager();
        initTabButtonList();
        initEmojiHint();
    }

    /**
     * The hint is shown until the first emoji tap or long press hides it for good.
     */
    private View mEmojiHintView;
    private void initEmojiHint() {
        mEmojiHintView = findViewById(R.id.emoji_hint);
        if (!PrefUtil.getKeyBoolean("hide_emoji_hint", false)) {
            mEmojiHintView.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mEmojiHintView.getLayoutParams();
            // Vertical margin that centres the hint within one row of cells: rows =
            // getPageCount()/2, margin = (bodyHeight - cellHeight*rows)/rows/2. For example, a
            // body of 600, cells of 100 and a page count of 8 give 4 rows and (600-400)/4/2 = 25.
            // This needs getPageCount() to be at least 2 so the row count is not zero.
            int heightPadding = (getEmojiBodyHeight() - DimentionUtil.getDimen(R.dimen.emoji_amuse_cell_height) * (getPageCount() / 2)) / (getPageCount() / 2) / 2;
            // One and a half times the cell start padding in integer math, so 20 gives 30 and 15
            // gives 22.
            int leftPadding =  DimentionUtil.getDimen(R.dimen.emoji_amuse_cell_start_padding) * 3 / 2;
            rlp.setMargins(leftPadding, heightPadding, 0, heightPadding);
        }
    }


    /**
     * The preference is written before the view is checked, so the hint stays hidden on later
     * inits even if the view is null here. INVISIBLE hides it but keeps its layout space.
     */
    private void hideEmojiHint() {
        PrefUtil.setKey("hide_emoji_hint", true);
        if (mEmojiHintView != null && mEmojiHintView.getVisibility() == VISIBLE) {
            mEmojiHintView.setVisibility(INVISIBLE);
        }
    }

    private void initMoreAndBack() {
        // The "new" dot on the more button shows until the button is first clicked, which clears
        // this preference.
        boolean isShow = PrefUtil.getKeyBoolean("show_emoji_more_new_flag", true);
        findViewById(R.id.flag).setVisibility(isShow ?
                View.VISIBLE : View.GONE);

        EmojiTabButton moreVoiceEmotionButton = (EmojiTabButton) findViewById(R.id.more_emoji);
        //set typeface
        moreVoiceEmotionButton.setTextIcon("5", TouchPalTypeface.ICON1);
        moreVoiceEmotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                switchToDownloadVoiceEmotionActivity();
            }
        });

        findViewById(R.id.back_emoji).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The emoji list and the current page are saved before leaving, so the next init
                // reopens the same page. A registered back listener takes precedence over the chat
                // panel delegate.
                EmojiModelManager.getInst().saveEmojiList();
                PrefUtil.setKey("emoji_last_select_page", mPageSelectedIndex);
                if (mBackActionListener != null) {
                    mBackActionListener.onBackKeyClick();
                } else if (mChatPanelActionDelegate != null) {
                    mChatPanelActionDelegate.switchVoiceEmoticonPanel(false);
                }
            }
        });
    }

    public void setBackKeyClickListener(IBackActionListener backKeyClickListener) {
        mBackActionListener = backKeyClickListener;
    }

    /**
     * Builds one button per group in mTabItems order. The tag stores the position so the click
     * listener can map a button back to its pager page.
     */
    private void initTabButtonList() {
        mTabButtons = new ArrayList<>();
        LinearLayout layout = (LinearLayout) findViewById(R.id.tab_emoji);
        int i = 0;
        for (EmojiModelManager.EmojiGroup item : mTabItems) {
            EmojiTabButton button = new EmojiTabButton(getContext());
            // Icon choice: a preinstalled group with a subtitle gets a text glyph in its typeface,
            // a custom group with a subtitle gets the host contact's avatar, and every other group
            // gets the image at iconPath.
            if (item.subTitile != null && item.type == EmojiData.DownloadType.PREINSTALL) {
                button.setTextIcon(item.subTitile, item.typeface);
            } else if (item.subTitile != null && item.type == EmojiData.DownloadType.CUSTOM) {
                button.setContactItem(ContactManager.getInst().getHostContactItem());
            } else {
                button.setImageIcon(item.iconPath);
            }

            button.setTag(i);
            button.setGroupId(item.id);
            button.setReminderVisibility(item.reminder? View.VISIBLE : View.GONE);
            button.setOnClickListener(mTabButtonClickListenner);
            layout.addView(button, LayoutParaUtil.wrapPara());
            mTabButtons.add(button);

            // Only the initial selection is marked here. Later changes go through
            // setSelectedTabButton.
            if (mPageSelectedIndex == i) {
                button.setSelected(true);
            }
            i ++;
        }
    }

    /**
     * Does nothing when the index has not changed. Otherwise it updates mPageSelectedIndex and
     * marks only the matching button as selected.
     */
    private void setSelectedTabButton(int index) {
        if (mPageSelectedIndex != index) {
            mPageSelectedIndex = index;
            int i = 0;
            for (EmojiTabButton button : mTabButtons) {
                if (mPageSelectedIndex == i) {
                    button.setSelected(true);
                } else {
                    button.setSelected(false);
                }
                i ++;
            }

            // After a swipe, the strip scrolls so the selected tab starts at the left: x = index *
            // tabWidth, so index 3 with 48-pixel tabs scrolls to 144. A tapped tab is already
            // visible, so that case is skipped.
            if (!mUserClickTab) {
                int tabWidth = DimentionUtil.getDimen(R.dimen.emoji_tab_button_width);
                int x = mPageSelectedIndex * tabWidth;
                mTabScrollView.scrollTo(x, 0);
            }
        }
    }

    private View.OnClickListener mTabButtonClickListenner = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            int index = (int)v.getTag();
            // The flag must be set before setCurrentItem because the page-change callback reads
            // it. The false argument switches pages without animation.
            mUserClickTab = true;
            mPager.setCurrentItem(index, false);
            // Position 0 is the recent-use page and only records usage. Other tabs persist a
            // per-group "seen" flag, keyed by group id, and hide their reminder dot.
            if (index == 0) {
                UsageUtils.record("/UI/CHAT_PANEL/", "VOICE_EMOTION_RECENT", "CLICK");
            } else if (v instanceof EmojiTabButton) {
                EmojiTabButton btn = (EmojiTabButton) v;
                PrefUtil.setKey("show_emoji_tab_new_flag" + btn.getGroupId(), false);
                btn.setReminderVisibility(View.GONE);
            }
        }
    };

    private IBackActionListener mBackActionListener;
    /**
     * True from local playback start until it completes or fails. While it is set, new taps get a
     * wait toast or are refused instead of sending.
     */
    private boolean mAsyncEmojiSending;

    private ArrayList<EmojiModelManager.EmojiGroup> emojiTabItems() {
        // The same list serves as mTabItems, and the pager and tab buttons are built from it.
        return EmojiModelManager.getInst().getEmojiGroups();
    }

    MyTabPagerAdapter mPagerAdapter;
    /**
     * Creates a fresh adapter each time it is called, including from refreshData. The change
     * listener is attached after setCurrentItem, so restoring the initial page does not fire
     * onPageSelected while mTabButtons may still be null.
     */
    private void initViewPager() {
        mPager = (ViewPager) findViewById(R.id.emoji_content);
        List<EmojiRootViewLayout> listView = getEmojiLayoutList();

        mPagerAdapter = new MyTabPagerAdapter(listView);
        mPager.setAdapter(mPagerAdapter);

        mPager.setCurrentItem(mPageSelectedIndex, false);

        mPager.setOnPageChangeListener(mPageChangeListener);
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            EmojiRootViewLayout layout = mPagerAdapter.getPostion(position);
            // Uses the old mPageSelectedIndex, so this must run before setSelectedTabButton
            // overwrites it. The slide enters from the reverse side only for a swipe to a lower
            // page, for example from 3 to 2; tab taps always use the default direction.
            layout.slideEnter(mPageSelectedIndex > position && (!mUserClickTab));
            if (position == 0) {
                // The recent page is reloaded on every visit so newly used emojis appear.
                layout.setEmojis(EmojiModelManager.getInst().getRecentUse(), EmojiRootTabLayout.this);
            }
            if (!PrefUtil.getKeyBoolean("hide_emoji_hint", false)) {
                // While the hint has not been dismissed, it is hidden on page 2 and shown on every
                // other page.
                if (position == 2) {
                    mEmojiHintView.setVisibility(GONE);
                } else {
                    mEmojiHintView.setVisibility(VISIBLE);
                }
            }
            // Must run before mUserClickTab is cleared, because it reads that flag to decide
            // whether to auto-scroll the strip.
            setSelectedTabButton(position);

            mUserClickTab = false;

            // Publishes the selected group's name as the emoji tab name and as the chat status for
            // the current peer.
            if (mTabItems != null && position < mTabItems.size()) {
                EmojiModelManager.EmojiGroup emojiGroup = mTabItems.get(position);
                if (emojiGroup != null) {
                    String name = emojiGroup.name;
                    ChatStatusDisplayManager displayManager = StateEngine.getInst().getChatStatusDisplayManager();
                    displayManager.setEmojiTabName(name);
                    displayManager.updateChatStatusType(mPeerInfo, ChatStatusType.EMOJI_TITLE, name);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * One page per group in mTabItems order. Every page receives this layout as its click target,
     * so emoji taps land in onClick and onLongClick here.
     */
    private List<EmojiRootViewLayout> getEmojiLayoutList() {
        List<EmojiRootViewLayout> listView = new ArrayList<>();
        for (EmojiModelManager.EmojiGroup item : mTabItems) {
            EmojiRootViewLayout layout = new EmojiRootViewLayout(getContext());
            listView.add(layout);
            layout.setGroupId(item.id);
            layout.setEmojis(item.items, this);
        }
        return listView;
    }

    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate chatPanelActionDelegate) {
        mChatPanelActionDelegate = chatPanelActionDelegate;
    }

    /**
     * Checks run in a fixed order: peer present, the "more" item, a non-empty sound buffer, then
     * the 3D emoticon state. Only after these does it pick the send path from the micro-call
     * state.
     */
    @Override
    public void onClick(View view, final EmojiData data) {
        // The hint is hidden on any tap, even one that is later refused.
        hideEmojiHint();
        if (mPeerInfo == null) {
            ToastUtil.showToast(getResources().getString(R.string.emotion_untalk_wait), false, getContext());
            return;
        }
        // The item with id "more" opens the custom emoji screen instead of sending. NEW_TASK is
        // added because the view context may not be an activity.
        if (data != null && "more".equals(data.id)) {
            Intent intent = new Intent(getContext(), CustomEmojiActivty.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return;
        }
        // Passing true also saves the emoji item through EmojiModelManager once bytes were read.
        // An empty buffer means no sound source was found or reading failed.
        byte[] fileBuffer = getFilebuffer(data, true);
        if (fileBuffer == null || fileBuffer.length == 0) {
            TLog.d(TAG, String.format("onClick: fileBuffer is empty, data = [%s]", data));
            return;
        }

        //handle when 3D emoticon is playing.
        int threeDEmoticonState = EmoticonManager.STATE_EMOTICON_IDLE;
        // With no delegate, the 3D state is treated as idle and these checks pass.
        if (mChatPanelActionDelegate != null) {
            threeDEmoticonState = mChatPanelActionDelegate.get3DEmoticonState();
        }

        if (threeDEmoticonState == EmoticonManager.STATE_EMOTICON_LISTENING) {
            ToastUtil.forceToShowToastInCenter(getResources().getString(R.string.emotion_send_wait));
            return;
        }
        if (threeDEmoticonState == EmoticonManager.STATE_EMOTICON_TALKING) {
            ToastUtil.forceToShowToastInCenter(getResources().getString(R.string.emotion_send_wait_own));
            return;
        }


        //reset audio raw data when send voice emoticon.
        VideoEngine.getInst().setAudioRawDataEnable(false);

        MicroCallTalkState state = MicroCallActionManager.getInst().getMicroTalkState(mPeerInfo.peerId);
        boolean isOffline3DEmoticon = EmoticonManager.is3DEmoticon(data);
        // Four branches follow. First, while talking or playing a sound, show a wait toast.
        // Second, a 3D emoticon goes offline when there is no connection, or when connected with a
        // known state that is not listening. Third, a known state in a group that is not silent
        // sends in real time. Fourth, everything else, meaning a null state or a silent group,
        // sends offline. For example, a 3D emoticon to a connected single peer in the listening
        // state falls through to the third branch and gets a wait toast.
        boolean isConnectPeer = isConnectWithSinglePeer();

        //检测用户是否在发送或接收3D表情
        if (state == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING ||
                state == MicroCallTalkState.MICRO_CALL_TALK_STATE_PLAYING_SOUND) {
            ToastUtil.forceToShowToastInCenter(getResources().getString(R.string.emotion_send_wait_own));
        } else if (isOffline3DEmoticon && (isConnectPeer == false
                || (isConnectPeer && isConnectWithSinglePeer() && state != null && state != MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING))) {
            //判断是否3D表情，并且是否发送离线3D表情的情况
            if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                // Groups only get a toast. For a single peer with no network, nothing is sent and
                // no message is shown, but usage is still recorded below.
                ToastUtil.showToast(getResources().getString(R.string.group_does_not_support_3d_emoticon), false, getContext());
            } else if (NetworkUtil.isNetworkAvailable()) {
                sendOffline3DEmoticon(view, data);
            }
        } else if (state != null && !isGroupSilent()) {
            // A connected send is refused while the peer is speaking or a local async emoji is
            // still playing.
            if (state != MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING && !mAsyncEmojiSending) {
                // A single-peer emoji from the current group is treated as a floating emoji: the
                // animation, local playback, the floating send and the history entry all happen
                // here. Anything else is streamed through the micro call.
                if (EmojiModelManager.getInst().getEmojiDataFromId(currentGroupId(), data.id) != null && mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                    mChatPanelActionDelegate.onFloatEmojiPlay(data.title, data.animationType);
                    playLocalEmotion(data, fileBuffer);
                    TempEmojiUtil.sendFloatEmoticon(mPeerInfo, currentGroupId(), isConnectWithSinglePeer(), fileBuffer, data);
                    saveEmotionSentHistory(data, "", fileBuffer);
                } else {
                    MicroCallActionManager.getInst().playRecordedSoundRealtime(mPeerInfo.peerId, fileBuffer, null);
                }
            } else {
                ToastUtil.showToast(getResources().getString(R.string.emotion_send_wait), false, getContext());
            }
        } else {

            // The log only records why the live path was skipped; the offline handling below runs
            // in both cases.
            if (state == null) {
                TLog.d(TAG, String.format("onClick: micro call talk state is null, mPeerInfo = [%s], data = [%s]",
                        mPeerInfo, data));
            } else {
                TLog.d(TAG, String.format("onClick: group is silent, mPeerInfo = [%s], data = [%s]",
                        mPeerInfo, data));
            }

            //判断是否是可临时播放的悬浮窗表情
            if (mAsyncEmojiSending) {
                ToastUtil.forceToShowToastInCenter(getResources().getString(R.string.emotion_send_wait));
            } else if (EmojiModelManager.getInst().getEmojiDataFromId(currentGroupId(), data.id) != null && mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                mChatPanelActionDelegate.onFloatEmojiPlay(data.title, data.animationType);
                playLocalEmotion(data, fileBuffer);
                TempEmojiUtil.sendFloatEmoticon(mPeerInfo, currentGroupId(), isConnectWithSinglePeer(), fileBuffer, data);
                saveEmotionSentHistory(data, "", fileBuffer);
                sendOfflineEmoji(fileBuffer, true);
            } else {
                //其他表情离线发送并播放
                sendOfflineEmoji(fileBuffer, false);
                playLocalEmotion(data, fileBuffer);
            }
        }

        // Usage is recorded with the emoji id under a video-live path while a live session is
        // recording or playing. The chat-panel usage below is recorded for every tap that reaches
        // this point.
        VideoLiveSession session = VideoEngine.getInst().getLiveSession(mPeerInfo);

        if (session != null && (session.isRecordState() || session.isPlayState())) {
            UsageUtils.record(mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE ? "/UI/VIDEO_LIVE_SINGLE/" : "/UI/VIDEO_LIVE_GROUP/",
                    "EMOTION_PLAY",
                    data.id);
        }

        UsageUtils.record("/UI/CHAT_PANEL/", "VOICE_EMOTION_SEND", data.id);
    }

    /**
     * The callbacks tie mAsyncEmojiSending and the service's kernel-busy state to playback. Both
     * are set on start and cleared on completion or failure, so a player that reports neither
     * leaves sending blocked.
     */
    private void playLocalEmotion(EmojiData data, byte[] fileBuffer) {
        LocalAudioPlayer localAudioPlayer = StateEngine.getInst().getLocalAudioPlayer();
        localAudioPlayer.startPlayAudioBytes(LocalAudioType.VOICE_EMOTION, data.id, fileBuffer, new ILocalAudioPlayListener() {
            @Override
            public void onLocalAudioPlayStart(LocalAudioInfo localAudioInfo) {
                TLog.i(TAG, "async emoji play start");
                mAsyncEmojiSending = true;
                MicroCallService.setKernelBusy(getContext(), true);
            }

            @Override
            public void onLocalAudioPlayCompleted(LocalAudioInfo localAudioInfo) {
                mAsyncEmojiSending = false;
                TLog.i(TAG, "async emoji play complete");
                MicroCallService.setKernelBusy(getContext(), false);
            }

            @Override
            public void onLocalAudioPlayFailed(LocalAudioInfo localAudioInfo) {
                mAsyncEmojiSending = false;
                TLog.i(TAG, "async emoji play failed");
                MicroCallService.setKernelBusy(getContext(), false);
            }

            @Override
            public void onProgressUpdated(LocalAudioInfo audioInfo, int msec, int duration) {
                TLog.i(TAG, "async emoji play progress update : " + msec);
            }
        });
    }

    private String convertEmoticonIdPushContent(String emoticonId) {
        // Normalises the push id. Every "3d-" is removed, then the prefix is restored only for ids
        // in sEmoticonHas3dPrefixSet, and "yeah" maps to "zan". For example, "3d-hello" gives
        // "hello" and then "3d-hello"; "3d-smile" gives "smile"; "yeah" gives "zan".
        String newEmoticonId = emoticonId.replace("3d-", "");
        if (sEmoticonHas3dPrefixSet.contains(newEmoticonId)) {
            newEmoticonId = "3d-" + newEmoticonId;
        }

        if (newEmoticonId.equals("yeah")) {
            newEmoticonId = "zan";
        }

        return newEmoticonId;
    }

    /**
     * Stops silently when no URL can be built. The delegate is notified and the chat status
     * updated on the calling thread right away. The file read, push and history write run on a new
     * thread, and that thread reads currentGroupId() when it runs, so it reflects whatever tab is
     * selected at that moment.
     */
    private void sendOffline3DEmoticon(View view, final EmojiData data) {
        final String emoticonUrl = EmoticonManager.get3DEmoticonUrl(data);
        if (TextUtils.isEmpty(emoticonUrl)) {
            return;
        }

        mChatPanelActionDelegate.onEmojiClicked(false, view, data);
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] fileBuffer = EmoticonManager.getInst().getFileBuffer(data.soundId);
                PushMessageUtil.sendMessageRealTime(new String[] {mPeerInfo.peerId},
                        PushMessageUtil.getEmojiPushContent(currentGroupId(), convertEmoticonIdPushContent(data.id), data.title));
                saveEmotionSentHistory(data, emoticonUrl, fileBuffer);
            }
        }).start();
        ChatStatusDisplayManager displayManager = StateEngine.getInst().getChatStatusDisplayManager();
        // The status becomes playing when a connection exists and "async sent" otherwise.
        displayManager.updateChatStatusType(mPeerInfo, isConnectWithSinglePeer() ? ChatStatusType.PLAYING_EMOTION : ChatStatusType.ASYNC_EMOJI_SENT);
    }

    /**
     * Ids that keep their "3d-" prefix in push content.
     */
    private static HashSet<String> sEmoticonHas3dPrefixSet = new HashSet<String>() {{
        add("hello");
        add("wenwo");
        add("zaijian");
        add("xiexieni");
    }};

    /**
     * Sends the peer id, the pull URL and the sound bytes to the voip service under the
     * 3D-emoticon message action.
     */
    private void save3DEmotionSentHistory(String emoticonUrl, byte[] fileBuffer) {
        Bundle bundle = new Bundle();
        bundle.putString("peer_id", mPeerInfo.peerId);
        bundle.putString("pull_url", emoticonUrl);
        bundle.putByteArray("emoji_file_content", fileBuffer);
        MicroCallService.startVoipService(TPApplication.getAppContext(),
                "com.daltedex.andes.voip.action.SEND_MESSAGE_3D_EMOTICON", bundle);
    }

    /**
     * Hands the history record to MicroCallService as an intent extra bundle. pull_url is the 3D
     * emoticon URL, or an empty string for ordinary emojis.
     */
    private void saveEmotionSentHistory(EmojiData data, String emoticonUrl, byte[] fileBuffer) {
        Bundle bundle = new Bundle();
        bundle.putString("peer_id", mPeerInfo.peerId);
        bundle.putString("emoji_id", data.id);
        bundle.putString("emoji_title", data.title);
        bundle.putString("emoji_group_id", currentGroupId());
        bundle.putString("pull_url", emoticonUrl);
        bundle.putByteArray("emoji_file_content", fileBuffer);
        MicroCallService.startVoipService(TPApplication.getAppContext(),
                "com.daltedex.andes.voip.action.SEND_MESSAGE_EMOTICON", bundle);
    }


    /**
     * The isFloatingEmoji extra lets the service tell floating emojis apart from ordinary offline
     * emojis.
     */
    private void sendOfflineEmoji(byte[] fileBuffer, boolean isFloatingEmoji) {
        Bundle bundle = new Bundle();
        bundle.putString("microcall_callee_id", mPeerInfo.peerId);
        bundle.putBoolean("is_floating_emoji", isFloatingEmoji);
        bundle.putByteArray("emoji_file_content", fileBuffer);

        MicroCallService.startVoipService(getContext(), "com.daltedex.andes.voip.action.OFFLINE_EMOJI", bundle);
    }

    /**
     * For a group this means not silent; for a single peer it means a micro-call interface exists.
     * mPeerInfo must be non-null, which onClick checks before it gets here. The initial true is
     * always overwritten.
     */
    private boolean isConnectWithSinglePeer() {
        boolean isConnect = true;
        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            isConnect = !isGroupSilent();
        } else {
            isConnect = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId) != null;
        }
        return isConnect;
    }

    /**
     * Returns false for a null peer, a single peer, or a group with no call interface. Only a
     * group whose call interface reports silent gives true.
     */
    private boolean isGroupSilent() {
        boolean isSilent = false;
        if (mPeerInfo != null && mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
            if (groupCallInterface != null && groupCallInterface.isSilent()) {
                isSilent = true;
            }
        }
        return isSilent;
    }

    /**
     * Never returns null. It returns an empty array when data has neither a soundId nor a
     * soundPath. On an IOException it logs the trace and returns the buffer as it stands at that
     * point.
     */
    private byte[] getFilebuffer(EmojiData data, boolean isClick) {
        byte[] buffer = new byte[0];
        try {
            // The copy, not data, receives the resolved absolute path, so the item saved below
            // carries a full path while the page's own data is left unchanged.
            EmojiData tmp = data.copyEmoji();
            if (data.soundId != 0) {
                AssetFileDescriptor fileDescriptor = getResources().openRawResourceFd(data.soundId);
                FileInputStream is = fileDescriptor.createInputStream();
                // The raw resource length is cast to int, and the buffer is filled with a single
                // read call.
                buffer = new byte[(int) fileDescriptor.getLength()];
                try {
                    is.read(buffer);
                } finally {
                    is.close();
                    fileDescriptor.close();
                }
            } else if (!TextUtils.isEmpty(data.soundPath)) {
                String groupId = currentGroupId();
                String  audioDirName = StorageManager.getInst().getDirectory(
                        "voice_emoticon_downloaded").getAbsoluteFile().toString();

                // Path rules: the "default" group uses downloadDir/soundPath; the "recent" group
                // and any emoji with a positive createTime use soundPath as a full path; other
                // groups use downloadDir/groupId/soundPath. For example, group "g7" with soundPath
                // "a.amr" gives downloadDir/g7/a.amr.
                if (groupId.equals("default")) {
                    audioDirName += File.separator + data.soundPath;
                } else if (groupId.equals("recent")) {
                    audioDirName = data.soundPath;
                } else if (data.createTime > 0){
                    audioDirName = data.soundPath;
                }else {
                    audioDirName += File.separator + groupId + File.separator + data.soundPath;
                }
                tmp.soundPath = audioDirName;

                File file = new File(audioDirName);
                FileInputStream is = new FileInputStream(file);
                buffer = new byte[(int) file.length()];
                try {
                    is.read(buffer);
                } finally {
                    is.close();
                }
            }
            // Only a real tap (isClick) saves the item. Long-press previews do not.
            if (buffer.length > 0 && isClick ) {
                EmojiModelManager.getInst().saveEmojiItem(tmp);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    @Override
    public void onLongClick(View v, EmojiData data) {
        hideEmojiHint();
        if (data != null && "more".equals(data.id)) {
            return;
        }

        byte[] buffer = getFilebuffer(data, false);
        if (buffer == null || buffer.length == 0) {
            return;
        }

        if (mPeerInfo != null && MicroCallActionManager.getInst().getMicroTalkState(mPeerInfo.peerId) ==
                MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
            ToastUtil.forceToShowToast(getResources().getString(R.string.emotion_listening_wait));
        } else if (EmoticonManager.is3DEmoticon(data)) {
            // A 3D emoticon is handed to the delegate with true, which onClick's offline path
            // passes as false.
            if (mChatPanelActionDelegate != null) {
                mChatPanelActionDelegate.onEmojiClicked(true, v, data);
            }
        } else {
            if (EmojiModelManager.getInst().getEmojiDataFromId(currentGroupId(), data.id) != null && mChatPanelActionDelegate != null) {
                mChatPanelActionDelegate.onFloatEmojiPlay(data.title, data.animationType);
            }
            // Playback starts without a listener, so a preview never sets mAsyncEmojiSending or
            // the kernel-busy state.
            LocalAudioPlayer localAudioPlayer = StateEngine.getInst().getLocalAudioPlayer();
            localAudioPlayer.startPlayAudioBytes(LocalAudioType.VOICE_EMOTION, data.id, buffer);
        }

        UsageUtils.record("/UI/CHAT_PANEL/", "VOICE_EMOTION_TRIAL", data.id);
    }

    /**
     * Rebuilds the tabs and pages from the current groups while keeping the selected index when it
     * is still in range. The old buttons are removed first because initTabButtonList appends to
     * the same container.
     */
    public void refreshData() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.tab_emoji);
        layout.removeAllViews();
        mTabItems = emojiTabItems();
        if (mPageSelectedIndex >= mTabItems.size()) {
            mPageSelectedIndex = 1;
        }
        initViewPager();
        initTabButtonList();
    }

    /**
     * Clears the reminder dot, hides the "new" flag and persists that it was seen before
     * launching. The activity starts from the application context, which requires
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private void switchToDownloadVoiceEmotionActivity() {
        if (mChatPanelActionDelegate != null) {
            mChatPanelActionDelegate.clearReminderDot(IChatPanelActionDelegate.REMINDER_DOT_TYPE_VOICE_EMOTION);
        }
        findViewById(R.id.flag).setVisibility(View.GONE);
        PrefUtil.setKey("show_emoji_more_new_flag", false);
        Context ctx = TPApplication.getAppContext();
        Intent intent = new Intent();
        intent.setClass(ctx, DownloadVoiceEmoticonShowActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
        UsageUtils.record("/UI/CHAT_PANEL/", "VOICE_EMOTION_MORE", "CLICK");
    }

    @Override
    public String currentGroupId() {
        // Follows mPageSelectedIndex, which changes only in setSelectedTabButton and the clamps in
        // init and refreshData. It throws if the index is outside mTabItems.
        EmojiModelManager.EmojiGroup group = mTabItems.get(mPageSelectedIndex);
        return group.id;
    }

    public String currentGroupName() {
        EmojiModelManager.EmojiGroup group = mTabItems.get(mPageSelectedIndex);
        return group.name;
    }

    /**
     * The chat panel height minus the top padding, layout padding, indicator icon size and
     * indicator bottom margin.
     */
    private int getEmojiBodyHeight() {
        return ScreenSizeUtil.getChatPanelHeight() - DimentionUtil.getDimen(R.dimen.emoji_body_top_padding)
                - DimentionUtil.getDimen(R.dimen.emoji_layout_padding)
                - DimentionUtil.getDimen(R.dimen.emoji_layout_icon_size)
                - DimentionUtil.getDimen(R.dimen.emoji_cirecle_margin_bottom);

    }

    /**
     * Twice the number of whole cell rows that fit in the body, capped at MAX_PAGE_COUNT. For
     * example, a body of 650 with cells of 100 gives 6 rows and 12, then the cap applies.
     */
    public int getPageCount() {
        int pageLine = getEmojiBodyHeight() / DimentionUtil.getDimen(R.dimen.emoji_amuse_cell_height);
        int pageCount = pageLine * 2;
        if (pageCount > EmojiRootViewLayout.MAX_PAGE_COUNT) {
            pageCount = EmojiRootViewLayout.MAX_PAGE_COUNT;
        }
        return pageCount;
    }

    /**
     * Package-visible and shared by the pager listener, the tab buttons and the current-group
     * lookups.
     */
    int mPageSelectedIndex = 0;
    ArrayList<EmojiModelManager.EmojiGroup> mTabItems;

    /**
     * All pages are built up front and reused. instantiateItem attaches the prebuilt view and
     * destroyItem detaches it, so each page keeps its state across swipes.
     */
    private class MyTabPagerAdapter extends PagerAdapter {

        public List<EmojiRootViewLayout> mListViews;

        public MyTabPagerAdapter(List<EmojiRootViewLayout> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        /**
         * Lets onPageSelected reach a page's layout directly by its position.
         */
        public EmojiRootViewLayout getPostion(int position) {
            return mListViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key object.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mListViews.get(position));
        }

        @Override
        public EmojiRootViewLayout instantiateItem(ViewGroup container, int position) {
            EmojiRootViewLayout layout = mListViews.get(position);
            container.addView(layout, 0);
            return layout;
        }
    }

    /**
     * Registered through setBackKeyClickListener. When set, it replaces the delegate call on the
     * back button.
     */
    public interface IBackActionListener {
        void onBackKeyClick();
    }
}
