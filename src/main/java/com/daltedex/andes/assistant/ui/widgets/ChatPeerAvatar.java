/*
 * Shows the peer's avatar and switches its decorations (group control, halo, progress border,
 * playback stop control, online border colour) by PeerAvatarState. A PeerAvatarStateMachine is
 * built during inflation and rebuilt on every onPeerInfoUpdated. Its starting state comes from
 * getInitState, which reads the peer type, recorded playback audio, the micro call's talk state
 * and the local audio now playing. The machine calls back through onStateChange and
 * onProgressChanged, and taps on the stop control stop local playback and report the stop to the
 * machine.
 */
package com.daltedex.andes.assistant.ui.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.LocalAudioPlayer;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.actionmanager.playback.PlaybackAudioManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.GroupAvatar;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelActionDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelWidget;
import com.daltedex.andes.ui.widgets.chatpanel.PeerAvatarState;
import com.daltedex.andes.ui.widgets.chatpanel.PeerAvatarStateMachine;
import com.daltedex.andes.ui.widgets.chatpanel.PlaybackControlCircularView;
import com.daltedex.andes.ui.widgets.chatpanel.PlaybackProgressBorder;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class ChatPeerAvatar extends RelativeLayout
        implements PeerAvatarStateMachine.IStateChangeDelegate, IChatPanelWidget
{
    private static final String TAG = "ChatPeerAvatar";

    /**
     * Replaced whenever peer info changes, so callers of getStateMachine should not keep an old
     * reference.
     */
    private PeerAvatarStateMachine mPeerAvatarStateMachine;
    private PeerInfo mPeerInfo;
    private ContactPhotoView mSingleAvatar;
    private GroupAvatar mGroupAvatar;
    private PlaybackControlCircularView mControlCircularView;
    private PlaybackProgressBorder mProgressBorder;
    private ImageView mPeerAvatarHalo;

    /**
     * Only shown in the GROUP state; its click listener toggles the dismiss icon.
     */
    private View mGroupControlView; /**< 包含群头像和解散群信息按钮的combination view */
    private ContactPhotoView mDismissGroupInfoViewIcon; /**< 解散群信息按钮 */

    public ChatPeerAvatar(Context context)
    {
        super(context);
        init();
    }

    public ChatPeerAvatar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ChatPeerAvatar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PeerAvatarStateMachine getStateMachine()
    {
        return mPeerAvatarStateMachine;
    }

    private void init()
    {
        inflate(getContext(), R.layout.demo_chat_peer_avatar, this);
        mSingleAvatar = (ContactPhotoView) findViewById(R.id.photo_view_single);
        mSingleAvatar.setPhotoTextTextSize(DimentionUtil.getDimen(R.dimen.basic_text_size_1));
        mGroupAvatar = (GroupAvatar) findViewById(R.id.photo_view_group);
        mControlCircularView = (PlaybackControlCircularView) findViewById(R.id.control_circular_view);
        mProgressBorder = (PlaybackProgressBorder) findViewById(R.id.progress_border);
        mPeerAvatarHalo = (ImageView) findViewById(R.id.peer_avatar_halo);
        mGroupControlView = findViewById(R.id.group_control_view);
        mDismissGroupInfoViewIcon = (ContactPhotoView) findViewById(R.id.dismiss_group_info_icon);

        // mPeerInfo is still null during construction, so this first machine always starts in
        // NORMAL.
        mPeerAvatarStateMachine = new PeerAvatarStateMachine(this, getInitState());

        setupPhotoView();
        setupControlCircularView();
    }

    private PeerAvatarState getInitState()
    {
        // NORMAL is the result when no peer is set.
        PeerAvatarState initState = PeerAvatarState.NORMAL;

        if (null != mPeerInfo)
        {
            // peer type 1 is a group
            if(mPeerInfo.peerType == 1)
            {
                initState = PeerAvatarState.GROUP;
            }
            else
            {
                PlaybackAudioManager playbackAudioManager = StateEngine.getInst().getPlaybackAudioManager();
                LocalAudioPlayer localAudioPlayer = StateEngine.getInst().getLocalAudioPlayer();
                MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);

                // Playback of this peer wins first; otherwise recorded audio picks HALO or NORMAL,
                // and listening picks the _LISTENING form of either.
                boolean hasRecordVoice = playbackAudioManager.hasRecordedPlaybackAudio(mPeerInfo);
                boolean isListening = (null != microCallInterface) &&
                        (microCallInterface.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING);
                LocalAudioInfo localAudioInfo = localAudioPlayer.getCurrentPlayingAudio();
                // TextUtils.equals handles a null side, and the peer counts as playing back only
                // if the current audio's voiceId matches its peerId.
                boolean isPlayingBack = TextUtils.equals(null != localAudioInfo ? localAudioInfo.voiceId : null, mPeerInfo.peerId);

                if (isPlayingBack)
                {
                    initState = PeerAvatarState.PLAYING_BACK;
                }
                else if (hasRecordVoice)
                {
                    if (isListening)
                    {
                        initState = PeerAvatarState.HALO_LISTENING;
                    }
                    else
                    {
                        initState = PeerAvatarState.HALO;
                    }
                }
                else
                {
                    if (isListening)
                    {
                        initState = PeerAvatarState.NORMAL_LISTENING;
                    }
                    else
                    {
                        initState = PeerAvatarState.NORMAL;
                    }
                }
            }
        }
        TLog.d(TAG, "getInitState: initState = " + initState);

        return initState;
    }

    private void setupPhotoView()
    {
        mDismissGroupInfoViewIcon.setTextIcon("7",
                SkinManager.getInst().getColor(R.color.white));
        mDismissGroupInfoViewIcon.setTextIconColor(
                SkinManager.getInst().getColor(R.color.black_transparency_850));
    }

    private void setupControlCircularView()
    {
        // Stopping through the player alone does not change the avatar; the stop event moves the
        // machine out of playback.
        mControlCircularView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            @Instrumented
            public void onClick(View view)
            {
                VdsAgent.onClick(this, view);
                TLog.d(TAG, "mControlCircularView OnClickListener");
                LocalAudioPlayer localAudioPlayer = StateEngine.getInst().getLocalAudioPlayer();
                localAudioPlayer.stopPlayLocalAudio();
                mPeerAvatarStateMachine.eventPlaybackStop();
            }
        });
    }

    private void updatePhotoViewState(PeerAvatarState state)
    {
        TLog.d(TAG, "updatePhotoViewState, state = " + state);

        // The single and group avatars are exclusive: GROUP shows the group avatar and its
        // control, every other state shows the single avatar.
        mSingleAvatar.setVisibility((state == PeerAvatarState.GROUP) ? View.GONE : View.VISIBLE);
        mGroupAvatar.setVisibility((state == PeerAvatarState.GROUP) ? View.VISIBLE : View.GONE);
        mGroupControlView.setVisibility((state == PeerAvatarState.GROUP) ? View.VISIBLE : View.GONE);

        mControlCircularView.setVisibility((state == PeerAvatarState.PLAYING_BACK) ? View.VISIBLE : View.GONE);

        mPeerAvatarHalo.setVisibility((state == PeerAvatarState.HALO) || (state == PeerAvatarState.HALO_LISTENING)
                ? View.VISIBLE : View.GONE);

        // The progress border shows during playback and for both halo states; only HALO fills it
        // at once, while playback waits for onProgressChanged.
        if ((state == PeerAvatarState.PLAYING_BACK) || (state == PeerAvatarState.HALO_LISTENING)
                || (state == PeerAvatarState.HALO))
        {
            mProgressBorder.setVisibility(View.VISIBLE);
            if (state == PeerAvatarState.HALO)
            {
                mProgressBorder.showFullProgressBorder();
            }
        }
        else
        {
            mProgressBorder.setVisibility(View.GONE);
        }

        // Listening states use the online border colour and a full progress border, though
        // NORMAL_LISTENING keeps the border view hidden from the block above.
        if ((state == PeerAvatarState.NORMAL_LISTENING) || (state == PeerAvatarState.HALO_LISTENING))
        {
            mSingleAvatar.setBorderColor(getResources().getColor(R.color.avatar_online_status_border_line));
            mProgressBorder.showFullProgressBorder();
        }
        else
        {
            mSingleAvatar.setBorderColor(getResources().getColor(R.color.application_bg));
        }
    }

    public interface OnGroupAvatarClickListener
    {
        public boolean onGroupAvatarClick();
    }
    public void setGroupAvatarClickListener(final OnGroupAvatarClickListener onGroupAvatarClickListener)
    {
        // A null listener leaves any earlier click listener in place.
        if (onGroupAvatarClickListener != null)
        {
            mGroupControlView.setOnClickListener(new OnClickListener()
            {
                @Override
                @Instrumented
                public void onClick(View view)
                {
                    VdsAgent.onClick(this, view);
                    // The listener's result gates the toggle; ChatPanel returns false while its
                    // speaker button is pressed or talking.
                    if ((onGroupAvatarClickListener != null) && (onGroupAvatarClickListener.onGroupAvatarClick()))
                    {
                        if (mDismissGroupInfoViewIcon.getVisibility() == View.VISIBLE)
                        {
                            mDismissGroupInfoViewIcon.setVisibility(View.GONE);
                        }
                        else
                        {
                            mDismissGroupInfoViewIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    private void showAvatarSingle()
    {
        if (null != mPeerInfo)
        {
            mSingleAvatar.setContactItem(mPeerInfo);
        }
    }

    private void showAvatarGroup()
    {
        TLog.d(TAG, "showAvatarGroup, mPeerInfo = " + mPeerInfo);
        if (null != mPeerInfo)
        {
            // For groups, peerId is the group id used to look up member ids for the composite
            // avatar.
            String groupId = mPeerInfo.peerId;
            mGroupAvatar.setBgColor(SkinManager.getInst().getColor(R.color.grey_50));
            String[] groupUserIds = GroupMetaInfoManager.getInst().getGroupUserIds(groupId);
            mGroupAvatar.setGroupMembers(groupUserIds);
        }
    }

    @Override
    public void onStateChange(PeerAvatarState newState)
    {
        updatePhotoViewState(newState);
    }

    @Override
    public void onProgressChanged(int currentProgress, int duration)
    {
        // Converts progress to degrees, so duration must not be 0; for example 1500 of 3000 gives
        // 1500*360/3000 = 180, half a circle.
        mProgressBorder.setProgress(currentProgress * 360 / duration);
    }

    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate chatPanelActionDelegate)
    {

    }

    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo)
    {
        // Only types 0 and 1 refresh an avatar image; any type still gets a new machine below.
        mPeerInfo = peerInfo;
        if (null != mPeerInfo)
        {
            // peer type 0 is a single contact, 1 is a group
            if (mPeerInfo.peerType == 0)
            {
                showAvatarSingle();
            }
            else if (mPeerInfo.peerType == 1)
            {
                showAvatarGroup();
            }
        }
        // Recreated after mPeerInfo is stored so getInitState sees the new peer.
        mPeerAvatarStateMachine = new PeerAvatarStateMachine(this, getInitState());
    }
}
