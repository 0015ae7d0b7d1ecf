/*
 * Shows a profile screen for a stranger peer met through echo seeking, and lets the user upvote,
 * chat by voice and emoji, and accept or reject an echo request. Profile fields come from intent
 * extras, and each empty one falls back to the cached echo-seek result for the same peer id.
 * onCreate parses the intent first and wires views only when a peer id was found. Listeners and
 * receivers registered in onCreate are released in onDestroy, while the 3D emoticon listener is
 * paired between onResume and onPause. The echo-mate role extra decides which bottom bar is shown.
 */
package com.daltedex.andes.echoseeking.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.BlackListManager;
import com.daltedex.andes.actionmanager.chatmessage.IChatMessageChangeListener;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.echoseeking.EchoSeekManager;
import com.daltedex.andes.echoseeking.EchoSeekResult;
import com.daltedex.andes.echoseeking.EchoUtil;
import com.daltedex.andes.emoticon.EmoticonView;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.tools.TPBaseUnlockActivity;
import com.daltedex.andes.tools.component.SafeBroadcastReceiver;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.InterceptTouchLayout;
import com.daltedex.andes.tools.uitools.PeriscopeLayout;
import com.daltedex.andes.tools.uitools.TagView;
import com.daltedex.andes.ui.activity.chatmessage.ChatMessageAdapter;
import com.daltedex.andes.ui.widgets.chatpanel.ButtonSpeakerMode;
import com.daltedex.andes.ui.widgets.chatpanel.ButtonVoiceEmotion;
import com.daltedex.andes.ui.widgets.chatpanel.ChatPanelButtonBase;
import com.daltedex.andes.ui.widgets.chatpanel.ChatStatusDisplayManager;
import com.daltedex.andes.ui.widgets.chatpanel.ChatVolumeSeekBar;
import com.daltedex.andes.ui.widgets.chatpanel.EmojiRootTabLayout;
import com.daltedex.andes.ui.widgets.chatpanel.EmptyChatPanelActionDelegate;
import com.daltedex.andes.ui.widgets.emojiboard.ChatPanel3DEmoticonProxy;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.util.AudioUtils;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;

/**
 * Receives async user-info updates (rate count, tags) and chat message changes, and hands a
 * UserInfo to the record button on request.
 */
public class StrangerProfileActivity extends TPBaseUnlockActivity
        implements EchoSeekManager.IEchoSeekUserInfoAsyncLoadListener, IChatMessageChangeListener,
                EchoSeekingRecordButton.IUserInfoProvider
{
    private static final String TAG = "StrangerProfileActivity";

    /**
     * Only the peer id is required; parseIntentInfo finishes the screen without it, and every
     * other extra is optional.
     */
    public static final String EXTRA_PEER_ID = "peer_id";
    public static final String EXTRA_NICK_NAME = "nick_name";
    public static final String EXTRA_PHONE_NUMBER = "phone_number";
    public static final String EXTRA_AVATAR = "avatar";
    public static final String EXTRA_GENDER = "gender";
    public static final String EXTRA_CONSTELLATION = "constellation";
    public static final String EXTRA_UPVOTE_COUNT = "upvote_count";
    public static final String EXTRA_PERSONAL_TAGS = "personal_tags";
    public static final String EXTRA_ECHO_MATE_ROLE = "echo_mate_role";
    public static final String EXTRA_SUPPORT_ECHO   = "support_echo";

    /**
     * Values accepted for EXTRA_ECHO_MATE_ROLE; any other value leaves both bottom bars at their
     * layout defaults.
     */
    public static final int ECHO_MATE_ROLE_INVITER = 0;
    public static final int ECHO_MATE_ROLE_INVITEE = 1;

    /**
     * Handed to ChatMessageAdapter as the message count limit for this peer's list.
     */
    private static final int STRANGER_MESSAGE_COUNT_LIMIT = 3;

    private ProfileHeaderForStranger mProfileHeader;
    private TextView mNickNameTextView;
    private TagView mConstellationAndGenderTag;
    private ImageView mUpvoteButton;
    private TextView mRateCountTextView;
    private PeriscopeLayout mVoteHeartView;
    private ListView mChatMessageListView;
    private ChatMessageAdapter mChatMessageAdapter;
    private EchoSeekingRecordButton mEchoSeekingRecorderButton;
    private EchoSeekChatDisplayTextView mChatStatusTextView;
    private EmojiRootTabLayout mEmojiRootTabLayout;
    private ButtonVoiceEmotion mVoiceEmotionButton;
    private Button mEchoRequestReject;
    private Button mEchoRequestAccept;
    private RelativeLayout mEmptyChatMessageHint;

    private ChatVolumeSeekBar mVolumeBar;
    private ButtonSpeakerMode mButtonSpeakerMode;

    private ChatPanel3DEmoticonProxy mChatPanel3DEmoticonProxy;

    /**
     * Stays -1 only if parseIntentInfo never reaches its end; otherwise it defaults to the inviter
     * role when the extra is absent.
     */
    private int mEchoMateRole = -1;
    private boolean mSupportEcho = true;

    private PeerInfo mPeerInfo;
    private String mNickName;
    private String mPhoneNumber;
    private String mAvatar;
    private String mConstellation;
    private String mGender;
    /**
     * Seeded from the intent or the cached result, then raised locally on each upvote tap; server
     * updates in onRateCountUpdated are ignored, so this local value is what is shown.
     */
    private int    mRateCount;

    private ArrayList<String> mPersonalTags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stranger_profile);
        ScreenSizeUtil.initStatusBarBackground(this);
        parseIntentInfo(getIntent());
        // finish() inside parseIntentInfo does not stop onCreate, so this return keeps the view
        // setup below from dereferencing a null mPeerInfo.
        if (mPeerInfo == null) {
            return;
        }

        mProfileHeader = (ProfileHeaderForStranger) findViewById(R.id.stranger_profile_header);
        mProfileHeader.setupHeader(this, mAvatar, mPersonalTags);

        mNickNameTextView = (TextView) findViewById(R.id.stranger_nick_name);
        mConstellationAndGenderTag = (TagView)findViewById(R.id.stranger_constellation_and_gender_tag);
        mUpvoteButton = (ImageView) findViewById(R.id.upvote_button);
        mRateCountTextView = (TextView) findViewById(R.id.rate_count_number);
        mVoteHeartView = (PeriscopeLayout) findViewById(R.id.vote_heart_view);

        // With no nickname, the phone number is normalized and then masked for display; the status
        // text below still receives the raw nickname.
        String displayName = mNickName;
        if (TextUtils.isEmpty(displayName)) {
            String cleanPhoneNumber = PhoneNumberUtil.getCleanedNormalized(mPhoneNumber);
            displayName = PhoneNumberUtil.getMaskedPhoneNumber(cleanPhoneNumber);
        }
        mNickNameTextView.setText(displayName);
        mConstellationAndGenderTag.setText(PersonalInfoUtils.getConstellationAndGenderDisplayText(this, mConstellation, mGender));
        mRateCountTextView.setText(mRateCount + "");

        // Each tap animates a heart, bumps the local count and label, and reports one increment
        // for this peer; nothing here limits repeated taps.
        mUpvoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                mVoteHeartView.addHeart();
                mRateCount++;
                mRateCountTextView.setText(mRateCount + "");
                StateEngine.getInst().getEchoSeekManager().increaseRateCount(mPeerInfo.peerId);
            }
        });

        mChatMessageListView = (ListView) findViewById(R.id.message_list_view);
        // The adapter is tied to this peer id and registered as the async voice UI listener, while
        // this activity takes chat message changes and forwards them; both registrations are
        // undone in onDestroy.
        mChatMessageAdapter = new ChatMessageAdapter(this, mPeerInfo.peerId, STRANGER_MESSAGE_COUNT_LIMIT, false);
        StateEngine.getInst().getChatMessageManager().registerMessageChangeListener(this);
        StateEngine.getInst().getAsyncVoiceManager().registerUIListener(mChatMessageAdapter);
        mChatMessageListView.setAdapter(mChatMessageAdapter);

        // An empty footer pads the list so its last rows can scroll clear of the bottom controls.
        // Each dimension is truncated to int before summing, so 10.5 + 20.5 + 4.5 gives 34 rather
        // than 35.
        TextView placeHolderFooterView = new TextView(this);
        int footerHeight = (int)getResources().getDimension(R.dimen.chat_message_bottom_bar_height)
                + (int)getResources().getDimension(R.dimen.chat_message_bottom_chat_status_textview_height)
                + (int)getResources().getDimension(R.dimen.chat_message_bottom_chat_status_textview_margin);
        placeHolderFooterView.setHeight(footerHeight);
        mChatMessageListView.addFooterView(placeHolderFooterView);

        // The recorder learns whether echo seeking is supported and pulls profile data through
        // getUserInfo when it needs it.
        mEchoSeekingRecorderButton = (EchoSeekingRecordButton) findViewById(R.id.button_micro_speaker);
        mEchoSeekingRecorderButton.setSupportEchoSeeking(mSupportEcho);
        mEchoSeekingRecorderButton.setUserInfoProvider(this);
        mChatStatusTextView = (EchoSeekChatDisplayTextView) findViewById(R.id.chat_status_text_view);
        mChatStatusTextView.setDisplayText(mNickName);

        mVoiceEmotionButton = (ButtonVoiceEmotion) findViewById(R.id.voice_emotion_button);
        mEmojiRootTabLayout = (EmojiRootTabLayout) findViewById(R.id.emoji_layout);
        // Closing the emoji panel with back also clears the status display manager's tab name and
        // restores the default status for this peer.
        mEmojiRootTabLayout.setBackKeyClickListener(new EmojiRootTabLayout.IBackActionListener() {
            @Override
            public void onBackKeyClick() {
                mEmojiRootTabLayout.setVisibility(View.GONE);
                ChatStatusDisplayManager chatStatusDisplayManager = StateEngine.getInst().getChatStatusDisplayManager();
                chatStatusDisplayManager.setEmojiTabName(null);
                chatStatusDisplayManager.updateDefaultChatStatusType(mPeerInfo);
            }
        });

        // The emoji panel opens only after the user's own personal info is complete; otherwise a
        // dialog asks them to complete it.
        mVoiceEmotionButton.setButtonClickListener(new ChatPanelButtonBase.IButtonClickListener() {
            @Override
            public void onClick() {
                if (!EchoUtil.hasCompletedPersonalInfo()) {
                    DialogUtils.showCompletePersonalInfoDialog(StrangerProfileActivity.this);
                } else {
                    mEmojiRootTabLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        EmoticonView emoticonView = (EmoticonView) findViewById(R.id.view_emoticon);
        mChatPanel3DEmoticonProxy = new ChatPanel3DEmoticonProxy(emoticonView);
        mChatPanel3DEmoticonProxy.updatePeerInfo(mPeerInfo);

        // The delegate forwards emoji clicks and 3D emoticon state queries to the proxy built just
        // above, so the proxy must exist first.
        CustomizedChatPanelActionDelegate delegate = new CustomizedChatPanelActionDelegate();
        mEmojiRootTabLayout.setChatPanelActionDelegate(delegate);

        mEchoRequestReject = (Button)findViewById(R.id.reject_echo_request);
        // Rejecting blacklists the peer and closes the screen without sending any reply here.
        mEchoRequestReject.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                BlackListManager.getInst().addBlackList(mPeerInfo.peerId);
                finish();
            }
        });
        mEchoRequestAccept = (Button)findViewById(R.id.accept_echo_request);
        // Accepting sends the acceptance for this peer, records a usage event, then closes the
        // screen.
        mEchoRequestAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                StateEngine.getInst().getEchoSeekManager().acceptEchoSeekRequest(mPeerInfo.peerId);
                UsageUtils.record("/UI/ECHO_SEEKING/", "ADD_ECHO_MATE", "HAPPEN");
                finish();
            }
        });

        // Invitees get the accept/reject bar; inviters get the recorder bar, and the status text
        // is hidden.
        if (mEchoMateRole == ECHO_MATE_ROLE_INVITEE) {
            findViewById(R.id.bottom_bar_for_invitee).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_bar_for_inviter).setVisibility(View.GONE);
        } else if (mEchoMateRole == ECHO_MATE_ROLE_INVITER) {
            findViewById(R.id.bottom_bar_for_invitee).setVisibility(View.GONE);
            findViewById(R.id.bottom_bar_for_inviter).setVisibility(View.VISIBLE);
            mChatStatusTextView.setVisibility(View.GONE);
        } 
        
        // The empty-list hint is shown only when the adapter holds no messages at creation; the
        // two chat callbacks hide it on the first event for this peer, and nothing here shows it
        // again.
        mEmptyChatMessageHint = (RelativeLayout)findViewById(R.id.empty_chat_message_hint); 
        if (mChatMessageAdapter.getCount() == 0) {
            mEmptyChatMessageHint.setVisibility(View.VISIBLE);
        }
        // Volume controls also register broadcast receivers, which onDestroy unregisters.
        initSpeakerVolumeButton();
        StateEngine.getInst().getEchoSeekManager().registerAsyncLoadListener(this);
    }
    
    /**
     * For each field, a non-empty intent extra wins; if it is null or empty and a cached echo-seek
     * result exists, that result's value is used. A null intent leaves every field at its default
     * and mPeerInfo null.
     */
    private void parseIntentInfo(Intent intent) {
        if (intent != null) {
            String peerId = intent.getStringExtra(EXTRA_PEER_ID);
            if (TextUtils.isEmpty(peerId)) {
                TLog.d(TAG, "parseIntentInfo, mPeerId is empty!!");
                finish();
                return;
            }
            mPeerInfo = PeerInfo.generatePeerInfo(peerId);

            EchoSeekManager echoSeekManager = StateEngine.getInst().getEchoSeekManager();
            EchoSeekResult result = echoSeekManager.getEchoSeekResult(peerId);
            UserInfo userInfo = (result == null) ? null : result.userInfo;

            mNickName = intent.getStringExtra(EXTRA_NICK_NAME);
            if (userInfo != null && TextUtils.isEmpty(mNickName)) {
                mNickName = userInfo.nickName;
            }
            
            mAvatar = intent.getStringExtra(EXTRA_AVATAR);
            if (userInfo != null && TextUtils.isEmpty(mAvatar)) {
                mAvatar = userInfo.avatarImagePath;
            }
            
            mConstellation = intent.getStringExtra(EXTRA_CONSTELLATION);
            if (userInfo != null && TextUtils.isEmpty(mConstellation)) {
                mConstellation = userInfo.constellation;
            }
            
            mGender = intent.getStringExtra(EXTRA_GENDER);
            if (userInfo != null && TextUtils.isEmpty(mGender)) {
                mGender = userInfo.gender;
            }
            
            // A present extra wins even when it is 0; only a missing extra falls back, for example
            // to a cached rateCount of 12, and with no cached result the count is 0.
            mRateCount = intent.getIntExtra(EXTRA_UPVOTE_COUNT, (userInfo != null) ? userInfo.rateCount : 0);

            // Both a null and an empty tag list fall back to the cached sorted tag list.
            mPersonalTags = intent.getStringArrayListExtra(EXTRA_PERSONAL_TAGS);
            if (userInfo != null && (mPersonalTags == null || mPersonalTags.isEmpty())) {
                mPersonalTags = userInfo.sortedTagList;
            }

            mPhoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);
            if (userInfo != null && TextUtils.isEmpty(mPhoneNumber)) {
                mPhoneNumber = userInfo.phoneNumber;
            }

            mEchoMateRole = intent.getIntExtra(EXTRA_ECHO_MATE_ROLE, ECHO_MATE_ROLE_INVITER);  
            mSupportEcho = intent.getBooleanExtra(EXTRA_SUPPORT_ECHO, true);     //default is true
        }
    }

    /**
     * Events for other peers are ignored; a matching one hides the empty hint and is passed on to
     * the adapter.
     */
    @Override
    public void onTalkStatusChange(String peerId, String talkerId, boolean isListeningOrTalking) {
        if (TextUtils.equals(peerId, mPeerInfo.peerId)) {
            if (mEmptyChatMessageHint.getVisibility() == View.VISIBLE) {
                mEmptyChatMessageHint.setVisibility(View.GONE);
            }
            mChatMessageAdapter.onTalkStatusChange(peerId, talkerId, isListeningOrTalking);
        }
    }

    /**
     * Same rule as onTalkStatusChange: filter by peer id, hide the hint, then forward.
     */
    @Override
    public void onChatMessageChanged(String peerId, String talkerId) {
        if (TextUtils.equals(peerId, mPeerInfo.peerId)) {
            if (mEmptyChatMessageHint.getVisibility() == View.VISIBLE) {
                mEmptyChatMessageHint.setVisibility(View.GONE);
            }
            mChatMessageAdapter.onChatMessageChanged(peerId, talkerId);
        }
    }

    /**
     * The cache is re-read on every call, so the recorder gets the latest echo-seek data when it
     * exists. Otherwise a UserInfo is built from the parsed fields, with nulls for two arguments
     * and the locally bumped rate count.
     */
    @Override
    public UserInfo getUserInfo() {
        EchoSeekManager echoSeekManager = StateEngine.getInst().getEchoSeekManager();
        EchoSeekResult result = echoSeekManager.getEchoSeekResult(mPeerInfo.peerId);
        UserInfo userInfo = (result == null) ? null : result.userInfo;

        if (userInfo == null) {
            userInfo = new UserInfo(mPeerInfo.peerId, mNickName, mPhoneNumber, mAvatar, mGender,
                                    mConstellation, null, mRateCount, null);
        }
        return userInfo;
    }

    @Override
    public void onRateCountUpdated(String userId, int latestRateCount) {
        // use local cached rate count to display rate count number.
    }

    /**
     * Updates for other users are ignored, and so are empty or null lists, so a cleared list never
     * wipes the tags already shown in the header.
     */
    @Override
    public void onUserTagUpdated(String userId, ArrayList<String> userTagList) {
        if (TextUtils.equals(userId, mPeerInfo.peerId)) {
            if (userTagList == null || userTagList.isEmpty()) {
                TLog.w(TAG, "onUserTagUpdated: empty userTag list");
                return;
            }

            TLog.d(TAG, "onUserTagUpdated: userId=[%s]", userId);
            mProfileHeader.updateTagList(userTagList);
        }
    }

    /**
     * True when a wired earphone is present or Bluetooth audio is reported available.
     */
    private boolean isEarMode() {
        return AudioUtils.isEarPhone(this) || AudioUtils.isBluetoothAvailable(this);
    }

    /**
     * The speaker button's listener reads mVolumeBar only when a callback fires, which relies on
     * mVolumeBar being assigned below before any callback arrives.
     */
    private void initSpeakerVolumeButton() {
        mButtonSpeakerMode = (ButtonSpeakerMode) findViewById(R.id.button_speaker_mode);
        mButtonSpeakerMode.setButtonClickListenner(new ButtonSpeakerMode.IButtonSpeaker() {
            @Override
            public void onClick(int mode) {
                TLog.d(TAG, "Speaker onClick = " + mode);

                // A tap toggles the bar; before showing it, the bar is synced to the mode the
                // button reports.
                if (mVolumeBar.getVisibility() == View.VISIBLE) {
                    mVolumeBar.setVisibility(View.INVISIBLE);
                } else {
                    mVolumeBar.setMode(mode);
                    mVolumeBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onModeChanged(int mode) {
                TLog.d(TAG, "onModeChanged = %s" + String.valueOf(mVolumeBar));
                mVolumeBar.setMode(mode);
            }
        });

        mVolumeBar = (ChatVolumeSeekBar) findViewById(R.id.volume_bar);
        mVolumeBar.setOnSeekBarListenner(new ChatVolumeSeekBar.IVolumeSeekBar() {
            @Override
            public void onProcess(int process) {
            }

            @Override
            public void onSpeaker(boolean enabled) {
                TLog.d(TAG, "onSpeaker...");
                // Mode 0 is passed when the speaker is enabled and mode 3 otherwise, keeping the
                // button in step with the bar's own toggle.
                mButtonSpeakerMode.setMode(enabled ? 0 : 3);
            }
        });

        // Initial sync so the bar starts in the button's current mode before any click.
        mVolumeBar.setMode(mButtonSpeakerMode.getMode());
        setupVolumeBarDismissListener();
        // One receiver instance is registered for both wired headset plug and Bluetooth
        // connection-state broadcasts, and onDestroy unregisters it once.
        mHeadSetReceiver.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        mHeadSetReceiver.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));
        myVolumeReceiver.registerReceiver(this, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }

    /**
     * Re-reads the system volume into the bar whenever a volume-changed broadcast arrives, and
     * ignores any other action.
     */
    private final MyVolumeReceiver myVolumeReceiver = new MyVolumeReceiver();

    private class MyVolumeReceiver extends com.daltedex.andes.tools.component.SafeBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                mVolumeBar.adjustVolume();
            }
        }
    }

    /**
     * On either headset or Bluetooth broadcast, the ear mode is recomputed for both the button and
     * the bar's speaker control, then the volume is refreshed.
     */
    private final SafeBroadcastReceiver mHeadSetReceiver = new SafeBroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            mButtonSpeakerMode.setEarPhone(isEarMode());
            mVolumeBar.setSpeakerVisibility(isEarMode());
            mVolumeBar.adjustVolume();
        }
    };

    /**
     * Installs a touch interceptor on the root content view; if that view is missing, the bar is
     * never dismissed by outside taps.
     */
    private void setupVolumeBarDismissListener() {
        final InterceptTouchLayout rootContentView = (InterceptTouchLayout)findViewById(R.id.stranger_profile_content);
        if (rootContentView != null) {
            rootContentView.setInterceptTouchListener(new InterceptTouchLayout.InterceptTouchListener() {
                @Override
                public boolean onInterceptTouchEvent(MotionEvent ev) {
                    // Only a finger-up while the bar is visible is examined; all other events pass
                    // through untouched.
                    if (ev.getAction() == MotionEvent.ACTION_UP && mVolumeBar.getVisibility() == View.VISIBLE) {
                        Rect volumeBarLocation = new Rect();
                        mVolumeBar.getGlobalVisibleRect(volumeBarLocation);
                        // The hit rectangle is stretched down to the root's bottom. For example,
                        // with a bar spanning y 1200 to 1500 and a root bottom of 1800, a tap at y
                        // 1700 counts as a hit and keeps the bar open.
                        volumeBarLocation.bottom = rootContentView.getBottom();
                        boolean hitSeekBar = volumeBarLocation.contains((int)ev.getRawX(), (int)ev.getRawY());
                        if (!hitSeekBar) {
                            mVolumeBar.setVisibility(View.INVISIBLE);
                            // Returning true consumes the outside tap, so it only hides the bar
                            // and does not reach the view underneath.
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * A null adapter means onCreate returned early before anything was registered, so there is
     * nothing to release.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        TLog.d(TAG, "onDestroy");
        if (mChatMessageAdapter == null) {
            return;
        }
        mChatMessageAdapter.onDismiss();

        myVolumeReceiver.unregisterReceiver(this);
        mHeadSetReceiver.unregisterReceiver(this);

        StateEngine stateEngine = StateEngine.getInst();
        // Playback started from this screen is stopped before the listeners are dropped.
        stateEngine.getLocalAudioPlayer().stopPlayLocalAudio();
        stateEngine.getChatMessageManager().unregisterMessageChangeListener(this);
        stateEngine.getAsyncVoiceManager().unregisterUIListener(mChatMessageAdapter);
        // force set chat message voice play ui listener null
        stateEngine.getChatMessageManager().setLocalAudioPlayUiListener(null);
        StateEngine.getInst().getEchoSeekManager().unregisterAsyncLoadListener(this);
    }

    /**
     * Each return to the foreground refreshes the recorder, emoji panel and status text for this
     * peer, and re-registers the 3D emoticon proxy that onPause removes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TLog.d(TAG, "onResume");
        if (mEchoSeekingRecorderButton != null) {
            mEchoSeekingRecorderButton.onShown(mPeerInfo);
        }
        mEmojiRootTabLayout.onPeerInfoUpdated(mPeerInfo);
        mChatStatusTextView.onPeerInfoUpdated(mPeerInfo);
        mProfileHeader.onActivityResume();
        StateEngine.getInst().getEmoticonManager().register3DEmoticonListener(mChatPanel3DEmoticonProxy);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TLog.d(TAG, "onPause");
        // Clears the screen-state flag that marks a chat message screen as showing.
        ScreenStateUtil.setsChatMessageActivity(false);

        if (mEchoSeekingRecorderButton != null) {
            mEchoSeekingRecorderButton.onDismiss();
        }
        mChatStatusTextView.onChatPanelDismiss();
        mProfileHeader.onActivityPause();
        StateEngine.getInst().getEmoticonManager().unregister3DEmoticonListener(mChatPanel3DEmoticonProxy);
    }

    /**
     * Only the 3D emoticon state query and emoji clicks are overridden, both forwarded to the
     * proxy; every other panel action keeps the empty base behaviour.
     */
    private class CustomizedChatPanelActionDelegate extends EmptyChatPanelActionDelegate {
        @Override
        public int get3DEmoticonState() {
            return mChatPanel3DEmoticonProxy.get3DEmoticonState();
        }

        @Override
        public void onEmojiClicked(boolean reset, View coordView, EmojiData emoji) {
            mChatPanel3DEmoticonProxy.onClickedVoiceEmoticon(reset, coordView, emoji);
        }
    }
}
