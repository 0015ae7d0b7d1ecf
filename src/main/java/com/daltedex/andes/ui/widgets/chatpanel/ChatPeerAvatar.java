/*
 * Shows the current chat peer's avatar in the chat panel: a contact photo for a single peer, or a
 * composite group avatar for a group. The peer arrives through onPeerInfoUpdated, which loads the
 * matching avatar and then rebuilds a PeerAvatarStateMachine. That machine starts in a state
 * worked out from the peer's playback, recorded-audio and micro-call status. As the machine's
 * delegate, the view gets onStateChange, which switches which avatar view is visible and sets the
 * invite label. Tapping the avatar opens GroupInfoActivity for the peer, and also dismisses the
 * panel when the host delegate is an activity.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.LocalAudioPlayer;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.actionmanager.playback.PlaybackAudioManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.CircleView;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.tools.uitools.GroupAvatar;
import com.daltedex.andes.ui.activity.groupinfo.GroupInfoActivity;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;

public class ChatPeerAvatar extends RelativeLayout implements PeerAvatarStateMachine.IStateChangeDelegate, IChatPanelWidget {
    private static final String TAG = "ChatPeerAvatar";

    /**
     * Stays null until setChatPanelActionDelegate is called; avatar taps are ignored and logged
     * while it is null.
     */
    private IChatPanelActionDelegate mChatPanelActionDelegate;
    /**
     * Null until onPeerInfoUpdated; getInitState returns NORMAL and the avatar loaders do nothing
     * while it is null.
     */
    private PeerInfo mPeerInfo;
    private ContactPhotoView mSingleAvatar;
    private GroupAvatar mGroupAvatar;

    /**
     * Replaced on every peer update, so a reference obtained earlier from getStateMachine keeps
     * pointing at the old machine.
     */
    private PeerAvatarStateMachine mPeerAvatarStateMachine;

    /**
     * All three constructors run init, so the layout is inflated whether the view is built in code
     * or from XML.
     */
    public ChatPeerAvatar(Context context) {
        super(context);
        init();
    }

    public ChatPeerAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatPeerAvatar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PeerAvatarStateMachine getStateMachine(){
        return mPeerAvatarStateMachine;
    }

    private void init(){
        // Attaches the layout's children to this RelativeLayout; every findViewById below depends
        // on this running first.
        inflate(getContext(), R.layout.chat_peer_avatar, this);

        CircleView bg = findViewById(R.id.panel_photo_bg);
        bg.setColor(SkinManager.getInst().getColor(R.color.chat_panel_peer_avatar_border_color));
        bg.setBoderColor(SkinManager.getInst().getColor(R.color.chat_panel_circle_bordercolor), DimentionUtil.getDimen(R.dimen.border_width));

        mSingleAvatar = findViewById(R.id.photo_view_single);
        // The photo_action view is the tap target; VdsAgent.onClick hands the click to the
        // GrowingIO SDK before it is handled.
        findViewById(R.id.photo_action).setOnClickListener(new OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onPeerAvatarClick();
            }
        });
        mSingleAvatar.setPhotoTextTextSize(DimentionUtil.getDimen(R.dimen.basic_text_size_1));

        mGroupAvatar = findViewById(R.id.photo_view_group);

        // mPeerInfo is still null here, so this first machine always starts in NORMAL until
        // onPeerInfoUpdated replaces it.
        mPeerAvatarStateMachine = new PeerAvatarStateMachine(this, getInitState());
    }

    /**
     * Needs both the delegate and the peer; if either is missing it logs an error and opens
     * nothing.
     */
    private void onPeerAvatarClick() {
        if(null == mChatPanelActionDelegate) {
            TLog.e(TAG, "onPeerAvatarClick: mChatPanelActionDelegate is null");
            return;
        }
        if(null == mPeerInfo) {
            TLog.e(TAG, "onPeerAvatarClick: mPeerInfo is null");
            return;
        }

        // 打开群组名单界面
        Intent it = new Intent(getContext(), GroupInfoActivity.class);
        // For a single peer, the member list pairs the local account id (empty if the preference
        // is unset) with the peer id. For a group, only the group id is passed. Any other peer
        // type starts the activity with neither extra.
        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            ArrayList<String> members = new ArrayList<>();
            members.add(PrefEssentialUtil.getKeyString("account_user_id", ""));
            members.add(mPeerInfo.peerId);
            it.putStringArrayListExtra("group_member_normalized_list", members);
            UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_SETTINGS_SINGLE", "CLICK");
        } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            it.putExtra("intent_extra_groupid", mPeerInfo.peerId);
            UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_SETTINGS_GROUP", "CLICK");
        }
        // NEW_TASK lets startActivity work even when the view's context is not an Activity.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(it);

        // when hosted in an activity, dismiss chat panel after opening the settings screen
        if (mChatPanelActionDelegate.getType() == ChatPanelControlDelegateType.ACTIVITY) {
            mChatPanelActionDelegate.dismissChatPanel();
        }
    }

    /**
     * Group peers always get GROUP. For other peers, playback of this peer's audio wins. Otherwise
     * recorded audio picks HALO over NORMAL, and each has a LISTENING variant. For example, a peer
     * with recorded audio, an active micro call in LISTENING and nothing playing gets
     * HALO_LISTENING.
     */
    private PeerAvatarState getInitState(){
        PeerAvatarState initState = PeerAvatarState.NORMAL;
        if(mPeerInfo != null){
            if(mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP){
                initState = PeerAvatarState.GROUP;
            } else {
                PlaybackAudioManager audioManager = StateEngine.getInst().getPlaybackAudioManager();
                LocalAudioPlayer audioPlayer = StateEngine.getInst().getLocalAudioPlayer();

                MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
                boolean hasRecordVoice = audioManager.hasRecordedPlaybackAudio(mPeerInfo);
                // Counts as listening only when a micro-call interface exists for this peer and
                // its talk state is LISTENING.
                boolean isListening = (microCallInterface != null
                        && microCallInterface.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING);
                LocalAudioInfo currentPlaybackAudio = audioPlayer.getCurrentPlayingAudio();
                // Matches the playing audio's voiceId against the peer id; with no current audio,
                // null is compared instead.
                boolean isPlayingBack = TextUtils.equals(currentPlaybackAudio != null ? currentPlaybackAudio.voiceId : null, mPeerInfo.peerId);

                if(isPlayingBack){
                    initState = PeerAvatarState.PLAYING_BACK;
                } else {
                    if(hasRecordVoice){
                        if(isListening){
                            initState = PeerAvatarState.HALO_LISTENING;
                        } else {
                            initState = PeerAvatarState.HALO;
                        }
                    } else {
                        if(isListening){
                            initState = PeerAvatarState.NORMAL_LISTENING;
                        }else{
                            initState = PeerAvatarState.NORMAL;
                        }
                    }
                }
            }
        }
        TLog.d(TAG, "getInitState: initState = " + initState);
        return initState;
    }

    /**
     * Only GROUP shows the group avatar; every other state shows the single avatar. All three
     * label branches set the same icon glyph and text.
     */
    private void updatePhotoViewState(PeerAvatarState state){
        TLog.d(TAG, "updatePhotoViewState, state = " + state);
        mSingleAvatar.setVisibility(state == PeerAvatarState.GROUP? GONE:VISIBLE);
        mGroupAvatar.setVisibility(state == PeerAvatarState.GROUP? VISIBLE:GONE);

        if (state == PeerAvatarState.GROUP){
            TextView invitePhoto = (TextView) findViewById(R.id.invite_photo);
            invitePhoto.setTypeface(TouchPalTypeface.ICON2);
            invitePhoto.setText("m");
            TextView inviteText = (TextView)findViewById(R.id.invite_text);
            inviteText.setText(R.string.chatpanel_photo_text);
        } else {
            if(mPeerInfo != null &&
                    UserMetaInfoManager.getInst().isFriend(mPeerInfo.peerId)) {
                TextView invitePhoto = (TextView) findViewById(R.id.invite_photo);
                invitePhoto.setTypeface(TouchPalTypeface.ICON2);
                invitePhoto.setText("m");
                TextView inviteText = (TextView)findViewById(R.id.invite_text);
                inviteText.setText(R.string.chatpanel_photo_text);
            }else {
                TextView invitePhoto = (TextView) findViewById(R.id.invite_photo);
                invitePhoto.setTypeface(TouchPalTypeface.ICON2);
                invitePhoto.setText("m");
                TextView inviteText = (TextView)findViewById(R.id.invite_text);
                inviteText.setText(R.string.chatpanel_photo_text);

            }
        }

        // The single avatar's border is reset to the application background colour on every state
        // change.
        mSingleAvatar.setBorderColor(getResources().getColor(R.color.application_bg));
    }

    /**
     * Fills the photo view with the friend record looked up by the peer's user id.
     */
    private void showAvatarSingle(){
        if(mPeerInfo != null){
            mSingleAvatar.setContactItem(ContactManager.getInst().getFriendByUserId(mPeerInfo.peerId));
        }
    }

    private void showAvatarGroup(){
        TLog.d(TAG, "showAvatarGroup, mPeerInfo = " + mPeerInfo);
        if(mPeerInfo != null){
            String groupId = mPeerInfo.peerId;
            mGroupAvatar.setBgColor(SkinManager.getInst().getColor(R.color.grey_50));
            // The group's member ids decide what the composite avatar draws; the background colour
            // is set before the members.
            String[] memberIds = GroupMetaInfoManager.getInst().getGroupUserIds(groupId);
            mGroupAvatar.setGroupMembers(memberIds);
        }
    }

    @Override
    public void onStateChange(PeerAvatarState currentState) {
        updatePhotoViewState(currentState);
    }

    /**
     * Progress updates from the state machine do not change this view.
     */
    @Override
    public void onProgressChanged(int currentProgress, int totalProgress) {
    }

    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate chatPanelActionDelegate) {
        mChatPanelActionDelegate = chatPanelActionDelegate;
    }

    /**
     * mPeerInfo must be stored before getInitState runs, because that method reads it to choose
     * the starting state.
     */
    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        mPeerInfo = peerInfo;
        if(mPeerInfo != null){
            if(mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE){
                showAvatarSingle();
            }else if(mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP){
                showAvatarGroup();
            }
        }
        // A fresh machine is created on every update, so state from the previous peer does not
        // carry over.
        mPeerAvatarStateMachine = new PeerAvatarStateMachine(this, getInitState());
    }
}
