/*
 * Shows the message history of one peer, single or group, whose id arrives as an intent extra, in
 * a ListView backed by ChatMessageAdapter, with a speaker-mode button and a volume bar beside it.
 * onCreate reads the peer first, then builds the views, registers the adapter with the
 * StateEngine's chat message and async voice managers, and registers the headset, Bluetooth and
 * volume broadcast receivers. onDestroy undoes each of those registrations and closes the adapter.
 * onResume and onPause work in matching pairs: the screen-state flag, the micro speaker button,
 * reminder data and audio focus. Back, the exit button and a tap on the head bar all start
 * ChatPanelActivity with the same PeerInfo.
 */
package com.daltedex.andes.ui.activity.chatmessage;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.asyncmessage.AsyncVoiceNotificationHelper;
import com.daltedex.andes.actionmanager.chatmessage.ChatMessageType;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.messagereminder.MessageReminderManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo_Table;
import com.daltedex.andes.tools.TPBaseUnlockActivity;
import com.daltedex.andes.tools.component.SafeBroadcastReceiver;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.ui.activity.chatmessage.microspeaker.MicroSpeakerButton;
import com.daltedex.andes.ui.widgets.chatpanel.ButtonSpeakerMode;
import com.daltedex.andes.ui.widgets.chatpanel.ChatStatusTextView;
import com.daltedex.andes.ui.widgets.chatpanel.ChatVolumeSeekBar;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.util.AudioUtils;
import com.daltedex.walkietalkie.R;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.List;

public class ChatMessageActivity extends TPBaseUnlockActivity {
    /**
     * Intent extra key read by parseIntentInfo; its string value is passed to
     * PeerInfo.generatePeerInfo to build mPeerInfo.
     */
    public static final String INTENT_EXTRA_PEER_ID = "peer_id";
    private static final String TAG = "ChatMessageActivity";

    private ChatMessageAdapter mChatMessageAdapter;
    private ListView mChatMessageListView;
    private MessagePageExitButton mExitButton;
    private MicroSpeakerButton mMicroSpeakerButton;

    private ChatStatusTextView mChatStatusTextView;

    /**
     * Built from the intent at the start of onCreate; most later methods read mPeerInfo.peerId, so
     * parseIntentInfo has to run before any of them.
     */
    private PeerInfo mPeerInfo;

    /**
     * The head bar view; a tap on it calls exitActivity.
     */
    private View mTransparentArea;

    private ChatVolumeSeekBar mVolumeBar;
    private ButtonSpeakerMode mButtonSpeakerMode;

    /**
     * Keeps the volume bar in step with system volume changes made outside this page.
     */
    private final MyVolumeReceiver myVolumeReceiver = new MyVolumeReceiver();
    /**
     * Handles both headset plug and Bluetooth connection-state broadcasts: it recomputes ear mode,
     * updates the speaker button and the bar's speaker visibility, then re-reads the volume.
     */
    private final SafeBroadcastReceiver mHeadSetReceiver =
            new SafeBroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    mButtonSpeakerMode.setEarPhone(ChatMessageActivity.this.isEarMode());
                    mVolumeBar.setSpeakerVisibility(ChatMessageActivity.this.isEarMode());
                    mVolumeBar.adjustVolume();
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TLog.d(TAG, "onCreate");

        // Must come before the adapter and checkInitPeerState, which both use mPeerInfo.peerId.
        parseIntentInfo(getIntent());

        setContentView(R.layout.activity_chat_message);
        ScreenSizeUtil.initStatusBarBackground(this);

        // Also registers the three broadcast receivers that onDestroy unregisters.
        initSpeakerVolumeButton();

        mChatMessageListView = (ListView) findViewById(R.id.message_list_view);
        mChatMessageAdapter = new ChatMessageAdapter(this, mPeerInfo.peerId);
        // Both registrations are undone in onDestroy, next to the adapter's onDismiss, which
        // closes its cursor.
        StateEngine.getInst().getChatMessageManager().registerMessageChangeListener(mChatMessageAdapter);
        StateEngine.getInst().getAsyncVoiceManager().registerUIListener((mChatMessageAdapter));
        mChatMessageListView.setAdapter(mChatMessageAdapter);
        // An empty footer as tall as the bottom bar plus the status text view and its margin, so
        // the last message can scroll clear of the bottom area those dimensions describe.
        TextView placeHolderFooterView = new TextView(this);
        int footerHeight = (int)(getResources().getDimension(R.dimen.chat_message_bottom_bar_height))
                + (int)(getResources().getDimension(R.dimen.chat_message_bottom_chat_status_textview_height))
                + (int)(getResources().getDimension(R.dimen.chat_message_bottom_chat_status_textview_margin));
        placeHolderFooterView.setHeight(footerHeight);
        mChatMessageListView.addFooterView(placeHolderFooterView);

        mExitButton = (MessagePageExitButton) findViewById(R.id.exit_button);
        mExitButton.setLinkedActivity(this);
        mTransparentArea = findViewById(R.id.head_bar);
        mTransparentArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });

        mMicroSpeakerButton = (MicroSpeakerButton) findViewById(R.id.button_micro_speaker);
        mChatStatusTextView = (ChatStatusTextView) findViewById(R.id.chat_status_text_view);

        // Runs last because it needs the adapter; if a call for this peer is already listening,
        // the live row is added at once rather than on the next talk-status callback.
        checkInitPeerState();
    }

    /**
     * For a group the talker shown is the group call's current talker; for a single peer it is the
     * peer itself, and the call must also be in the talk state. Any other peer type adds nothing.
     */
    private void checkInitPeerState() {
        // peer type 1 is a group, 0 a single peer
        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
            if (groupCallInterface != null && groupCallInterface.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                mChatMessageAdapter.onTalkStatusChange(mPeerInfo.peerId, groupCallInterface.getCurrentTalkerId(), true);
            }
        } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE){
            MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
            if (microCallInterface != null && microCallInterface.getMicroCallState() == MicroCallState.MICROCALL_STATE_TALK
                    && microCallInterface.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                mChatMessageAdapter.onTalkStatusChange(mPeerInfo.peerId, mPeerInfo.peerId, true);
            }
        }
    }

    /**
     * Links the speaker-mode button and the volume bar: a click on the button toggles the bar,
     * opening it in the button's mode, and a speaker toggle on the bar sets the button's mode.
     */
    private void initSpeakerVolumeButton() {
        mButtonSpeakerMode = (ButtonSpeakerMode) findViewById(R.id.button_speaker_mode);
        mButtonSpeakerMode.setButtonClickListenner(new ButtonSpeakerMode.IButtonSpeaker() {
            @Override
            public void onClick(int mode) {
                TLog.d(TAG, "Speaker onClick = " + mode);
                if (mVolumeBar.getVisibility() == View.VISIBLE) {
                    mVolumeBar.setVisibility(View.INVISIBLE);
                } else {
                    mVolumeBar.setMode(mode);
                    mVolumeBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onModeChanged(int mode) {
                TLog.d(TAG, "onModeChanged = %s" + mVolumeBar);
                mVolumeBar.setMode(mode);
            }
        });
        mVolumeBar = (ChatVolumeSeekBar) findViewById(R.id.volume_bar);
        mVolumeBar.setOnSeekBarListenner(new ChatVolumeSeekBar.IVolumeSeekBar() {
            @Override
            public void onProcess(int process) {}

            @Override
            public void onSpeaker(boolean speaker) {
                TLog.d(TAG, "onSpeaker...");
                mButtonSpeakerMode.setMode(speaker ? AudioUtils.USER_MODE_SPEAKER : AudioUtils.USER_MODE_NORMAL);
            }
        });
        // Starts the bar in the button's current mode.
        mVolumeBar.setMode(mButtonSpeakerMode.getMode());
        mHeadSetReceiver.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Bluetooth connection changes go to the same receiver as headset plugs, since isEarMode
        // counts Bluetooth too.
        mHeadSetReceiver.registerReceiver(this, new IntentFilter("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED"));
        myVolumeReceiver.registerReceiver(this, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }

    /**
     * If the intent is null, mPeerInfo is left unassigned.
     */
    private void parseIntentInfo(Intent intent) {
        if (intent != null) {
            String peerId = intent.getStringExtra(INTENT_EXTRA_PEER_ID);
            mPeerInfo = PeerInfo.generatePeerInfo(peerId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TLog.d(TAG, "onDestroy");
        mChatMessageAdapter.onDismiss();
        myVolumeReceiver.unregisterReceiver(this);
        mHeadSetReceiver.unregisterReceiver(this);
        // On close, marks this peer's unread system notices as read.
        clearSystemUnreadMessage();
        StateEngine stateEngine = StateEngine.getInst();
        stateEngine.getLocalAudioPlayer().stopPlayLocalAudio();
        stateEngine.getChatMessageManager().unregisterMessageChangeListener(mChatMessageAdapter);
        stateEngine.getAsyncVoiceManager().unregisterUIListener(mChatMessageAdapter);
        stateEngine.getChatMessageManager().setLocalAudioPlayUiListener(null);
    }

    /**
     * Selects this peer's rows that are unread and of the group notice type, then sets isUnread to
     * false and saves each row one at a time; a null or empty result does nothing.
     */
    private void clearSystemUnreadMessage() {
        List<ChatMessageMetaInfo> messageMetaInfoList = SQLite
                .select()
                .from(ChatMessageMetaInfo.class)
                .where(ChatMessageMetaInfo_Table.peerId.eq(mPeerInfo.peerId))
                .and(ChatMessageMetaInfo_Table.isUnread.eq(true))
                .and(ChatMessageMetaInfo_Table.messageType.eq(ChatMessageType.MESSAGE_TYPE_GROUP_NOTICE)).queryList();
        if (messageMetaInfoList != null && messageMetaInfoList.size() > 0) {
            for (ChatMessageMetaInfo messageMetaInfo : messageMetaInfoList) {
                messageMetaInfo.isUnread = false;
                messageMetaInfo.save();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (mVolumeBar.getVisibility() == View.VISIBLE) {
                Rect outRect = new Rect();
                mVolumeBar.getGlobalVisibleRect(outRect);
                Rect speakerRect = new Rect();
                mButtonSpeakerMode.getGlobalVisibleRect(speakerRect);
                boolean inBar = outRect.contains((int)ev.getRawX(), (int)ev.getRawY());
                boolean inSpeaker = speakerRect.contains((int)ev.getRawX(), (int)ev.getRawY());
                if (!inBar && !inSpeaker) {
                    TLog.d(TAG, "onTouchEvent...Hidden");
                    mVolumeBar.setVisibility(View.INVISIBLE);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume key events return true for both down and up, so neither reaches default handling;
        // only the down event changes the volume, through the bar.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mVolumeBar.backgroundAdjustVolume(event.getKeyCode());
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is true exactly between onResume and onPause.
        ScreenStateUtil.setsChatMessageActivity(true);
        // Dismisses the chat panel floating window unless the ChatPanelActivity flag is set.
        if (!ScreenStateUtil.isChatPanelActivity()) {
            FlowWindowModelManager.getInst().dismissChatPanelWindow();
        }
        if (mMicroSpeakerButton != null) {
            mMicroSpeakerButton.onShown(mPeerInfo);
        }
        mChatStatusTextView.onPeerInfoUpdated(mPeerInfo);
        MessageReminderManager.updateMessageReminderData(mPeerInfo.peerId);
        AsyncVoiceNotificationHelper.cancelNotification(mPeerInfo.peerId);
        // Paired with the release in onPause.
        AudioUtils.requestAudioFocus(AudioUtils.FOCUS_MODE_GAIN);

        UsageUtils.record("/UI/CHAT_MESSAGE_PAGE/", "CHAT_MESSAGE_PAGE", "SHOW");
    }

    @Override
    protected void onPause() {
        super.onPause();

        ScreenStateUtil.setsChatMessageActivity(false);
        if (mMicroSpeakerButton != null) {
            mMicroSpeakerButton.onDismiss();
        }

        // Reminder data for this peer is refreshed on both resume and pause.
        MessageReminderManager.updateMessageReminderData(mPeerInfo.peerId);
        mChatStatusTextView.onChatPanelDismiss();
        AudioUtils.releaseAudioFocus(AudioUtils.FOCUS_MODE_GAIN);
    }

    /**
     * Ear mode counts both a wired earphone and an available Bluetooth route.
     */
    private boolean isEarMode() {
        return AudioUtils.isEarPhone(this) ||
                AudioUtils.canBluetooth(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back also returns to the chat panel for the same peer.
        startChatPanelActivity();
    }

    public void exitActivity() {
        finish();
        startChatPanelActivity();
    }

    /**
     * Starts the activity from the application context, which needs FLAG_ACTIVITY_NEW_TASK, and
     * passes mPeerInfo as the "peer_info" extra.
     */
    private void startChatPanelActivity() {
        Context context = TPApplication.getAppContext();
        Intent intent = new Intent(context, ChatPanelActivity.class);
        intent.putExtra("peer_info", mPeerInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * Re-reads the volume into the bar, but only for the volume-changed action it was registered
     * for.
     */
    private class MyVolumeReceiver extends SafeBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                mVolumeBar.adjustVolume();
            }
        }
    }
}
