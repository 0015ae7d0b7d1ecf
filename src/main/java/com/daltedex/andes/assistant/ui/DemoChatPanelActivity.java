/*
 * Hosts a chat panel aimed at the assistant peer and keeps it in step with a guide overlay and
 * with home and recent-apps broadcasts. On the first resume it posts a delayed launch of guide
 * screen 2, after telling guide delegates the guide is showing. While a guide is showing, which
 * userGuideDelegate tracks, pause leaves the beep sound and panel untouched. Otherwise pause, the
 * home key or the recent-apps key resets the panel and clears mFirstShowGuide, so the next resume
 * shows the guide again. A tap on the shadow view, the back key or the panel's dismiss callback
 * finishes the activity.
 */
package com.daltedex.andes.assistant.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.assistant.AssistantHelper;
import com.daltedex.andes.assistant.ui.widgets.ChatPanel;
import com.daltedex.andes.assistant.ui.widgets.ChatPanelControlDelegateType;
import com.daltedex.andes.assistant.ui.widgets.IChatPanelControlDelegate;
import com.daltedex.andes.assistant.ui.widgets.IUserGuideDelegate;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.walkietalkie.R;

public class DemoChatPanelActivity extends TPBaseActivity {

    public static final String TAG = "DemoChatPanelActivity";
    public static final String HAS_CONTACT = "hasContact";
    public static final String CONTACT_UID = "userId";
    private HomeKeyReceiver mHomeKeyReceiver;
    /**
     * Set once the delayed guide launch is posted in onResume. It is cleared on pause or on the
     * home or recent-apps keys, so the next resume posts the launch again.
     */
    private boolean mFirstShowGuide;
    /**
     * Written by the panel's dismiss callback and only logged in onPause.
     */
    private boolean mIsLastGuideShow;
    /**
     * Tracks guide visibility through userGuideDelegate; while true, onPause leaves the beep sound
     * and the panel state alone.
     */
    private boolean mIsUserGuideShow;

    private ChatPanel mChatPanelView;
    private View mShadowView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_activity_chat_panel);

        Intent intent = getIntent();

        boolean hasContact = intent.getBooleanExtra(HAS_CONTACT, false);
        String uid = intent.getStringExtra(CONTACT_UID);

        mChatPanelView = (ChatPanel) findViewById(R.id.chat_panel);
        mChatPanelView.setChatPanelControlDelegate(new ChatPanelControlDelegate());
        mChatPanelView.setHasContact(hasContact, uid);

        // The panel always talks to a single peer, identified by the assistant constant.
        PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, AssistantHelper.BIBI_ASSISTANT_ID);

        mChatPanelView.updatePeerInfo(peerInfo);

        mShadowView = findViewById(R.id.shadow_view);
        mShadowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TLog.i(TAG, "finish");
                finish();
            }
        });

        mFirstShowGuide = false;
        mIsLastGuideShow = false;
        mIsUserGuideShow = false;
        // Must be paired with the unregister in onDestroy, otherwise the singleton helper keeps
        // calling into this finished activity.
        UserGuideActionHelper.getIns().register(userGuideDelegate);
    }

    @Override
    protected void onDestroy() {

        TLog.i(TAG, "onDestroy");

        // The receiver exists only after onResume, so it may be null if the activity is destroyed
        // before it resumes.
        if( mHomeKeyReceiver != null ) {
            TLog.i(TAG, "unregister home key receiver");
            unregisterReceiver(mHomeKeyReceiver);
        }

        UserGuideActionHelper.getIns().unregister(userGuideDelegate);
        mChatPanelView.dismissSpeakButton();
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        TLog.i(TAG, "onPause, mIsLastGuideShow:" + mIsLastGuideShow);

        if (!mIsUserGuideShow) {
            StateEngine.getInst().getBeepSoundPlayer().stopPlay();
        }

        if (!mIsUserGuideShow) {  // 在显示引导页的时候不做任何动作
            mChatPanelView.dissmissSound();
            mFirstShowGuide = false;
            mChatPanelView.resetStatus();
            mChatPanelView.setmIsDismissed();
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            if ( mChatPanelView != null ) {
                mChatPanelView.dismissAll();
                finish();
                // Super is not called, so the default back handling is skipped after finishing.
                return false;
            }
        } else if ( keyCode == KeyEvent.KEYCODE_MENU ) {
            if ( mChatPanelView != null ) {
                mChatPanelView.dissmissSound();
                return false;
            }
        }

        // Reached for other keys, or when the panel is null.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {

        TLog.i(TAG, "onResume");

        super.onResume();

        if( mFirstShowGuide == false ) {
            mFirstShowGuide = true;

            ModelManager.getInst().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Notifying delegates before startActivity sets mIsUserGuideShow, so the pause
                    // caused by the guide screen opening skips the panel reset.
                    UserGuideActionHelper.getIns().showUserGuide();
                    Intent intent = new Intent(DemoChatPanelActivity.this, UserGuideActivity.class);
                    // Index 2 selects the guide image with the tap-to-call hint.
                    intent.putExtra(UserGuideActivity.GUIDE_INDEX, 2);
                    startActivity(intent);
                }
            }, 100);
        }

        // Registered at most once per instance; later resumes reuse it, and onDestroy unregisters
        // it.
        if( mHomeKeyReceiver == null ) {
            TLog.i(TAG, "register home key receiver");

            mHomeKeyReceiver = new HomeKeyReceiver(new IHomeKeyCallback() {
                @Override
                public void pressHomeKey() {
                    mChatPanelView.dissmissSound();
                    mFirstShowGuide = false;
                    mChatPanelView.resetStatus();
                    mChatPanelView.setmIsDismissed();
                }

                @Override
                public void pressRecentAppKey() {
                    mChatPanelView.dissmissSound();
                    mFirstShowGuide = false;
                    mChatPanelView.resetStatus();
                    mChatPanelView.setmIsDismissed();
                }
            });
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(mHomeKeyReceiver, intentFilter);
        }

        // Undoes the setmIsDismissed call made on pause or by the home or recent-apps keys.
        mChatPanelView.resetIsDismissed();
    }

    private IUserGuideDelegate userGuideDelegate = new IUserGuideDelegate() {

        @Override
        public void onUserGuideShow() {
            mIsUserGuideShow = true;
            TLog.i(TAG, "IsUserGuideSHow:" + mIsUserGuideShow);
        }

        @Override
        public void onUserGuideHide() {
            mIsUserGuideShow = false;
            TLog.i(TAG, "IsUserGuideSHow:" + mIsUserGuideShow);
        }
    };

    private class ChatPanelControlDelegate implements IChatPanelControlDelegate {

        @Override
        public void onChatPanelDismiss(boolean isLastGuideShow) {

            mIsLastGuideShow = isLastGuideShow;
            finish();
        }

        @Override
        public ChatPanelControlDelegateType getType() {
            // Tells the panel that an activity hosts it.
            return ChatPanelControlDelegateType.ACTIVITY;
        }
    }
}
