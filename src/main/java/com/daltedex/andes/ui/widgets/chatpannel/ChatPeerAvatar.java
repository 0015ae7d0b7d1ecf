/*
 * Shows the chat peer's avatar, switching between a single contact photo and a group avatar and
 * overlaying playback, halo and listening indicators. A PeerAvatarStateMachine holds the current
 * PeerAvatarState and reports back through onStateChange, which sets child view visibility, and
 * through onProgressChanged, which moves the progress border. onPeerInfoUpdated stores the peer,
 * fills the matching avatar and rebuilds the state machine from getInitState. getInitState reads
 * live playback and call state from StateEngine and MicroCallActionManager. Tapping the single
 * photo starts playback of the peer's recorded audio, and tapping the circular control stops local
 * playback.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.engine.LocalAudioPlayer;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.playback.LocalAudioInfo;
import com.daltedex.andes.actionmanager.playback.PlaybackAudioManager;
import com.daltedex.andes.actionmanager.playback.PlaybackAudioSequence;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.tools.uitools.GroupAvatar;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.walkietalkie.R;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelWidget;
import com.daltedex.andes.ui.widgets.chatpanel.PeerAvatarState;
import com.daltedex.andes.ui.widgets.chatpanel.PeerAvatarStateMachine;
import com.daltedex.andes.ui.widgets.chatpanel.PlaybackControlCircularView;

/**
 * UI widget for showing contact peer avatar in ChatPanel
 */

public class ChatPeerAvatar extends RelativeLayout implements PeerAvatarStateMachine.IStateChangeDelegate, IChatPanelWidget {
    private final static String TAG = "ChatPeerAvatar";

    private ContactPhotoView mSingleAvatar;
    private GroupAvatar mGroupAvatar;

    private PlaybackControlCircularView mControlCircularView;
    private PlaybackProgressBorder mProgressBorder;
    private ImageView mPeerAvatarHalo;
    /**
     * Replaced on every onPeerInfoUpdated, so getStateMachine returns whichever machine is current
     * at the time of the call.
     */
    private PeerAvatarStateMachine mPeerAvatarStateMachine;

    /**
     * Null until onPeerInfoUpdated runs; while null, the photo click, showAvatarSingle and
     * showAvatarGroup do nothing and getInitState yields NORMAL.
     */
    private PeerInfo mPeerInfo;

    private View mGroupControlView;
    private ContactPhotoView mDismissGroupInfoViewIcon;

    public PeerAvatarStateMachine getStateMachine() {
        return mPeerAvatarStateMachine;
    }

    public ChatPeerAvatar(Context context) {
        super(context);
        init();
    }

    public ChatPeerAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatPeerAvatar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Attaches the layout to this view; every findViewById below depends on this having run
        // first.
        inflate(getContext(), R.layout.chat_peer_avatar, this);
        mSingleAvatar = (ContactPhotoView) findViewById(R.id.photo_view_single);
        mSingleAvatar.setPhotoTextTextSize(DimentionUtil.getDimen(R.dimen.basic_text_size_1));
        mGroupAvatar = (GroupAvatar) findViewById(R.id.photo_view_group);
        mControlCircularView = (PlaybackControlCircularView)findViewById(R.id.control_circular_view);
        mProgressBorder = (PlaybackProgressBorder)findViewById(R.id.progress_border);
        mPeerAvatarHalo = (ImageView)findViewById(R.id.peer_avatar_halo);
        mGroupControlView = (View)findViewById(R.id.group_control_view);
        mDismissGroupInfoViewIcon = (ContactPhotoView) findViewById(R.id.dismiss_group_info_icon);

        // mPeerInfo is always null at construction, so this first machine starts in NORMAL until
        // peer info arrives.
        mPeerAvatarStateMachine = new PeerAvatarStateMachine(this, getInitState());
        setupPhotoView();
        setupControlCircularView();
    }

    /**
     * Computes the starting state from live data. A group peer is GROUP without further checks.
     * For a single peer, playback of this peer's audio comes first, then recorded audio (HALO),
     * then none (NORMAL), and each of the last two has a listening variant.
     */
    private PeerAvatarState getInitState() {
        PeerAvatarState initState = PeerAvatarState.NORMAL;
        if (mPeerInfo != null) {
            // peerType 1 takes the group path, so playback and listening state are never read for
            // that peer.
            if (mPeerInfo.peerType == 1) {
                initState = PeerAvatarState.GROUP;
            } else {
                final PlaybackAudioManager audioManager = StateEngine.getInst().getPlaybackAudioManager();
                final LocalAudioPlayer audioPlayer = StateEngine.getInst().getLocalAudioPlayer();
                MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
                boolean hasRecordVoice = audioManager.hasRecordedPlaybackAudio(mPeerInfo);
                boolean isListening = microCallInterface != null
                        && microCallInterface.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING;
                LocalAudioInfo currentPlaybackAudio = audioPlayer.getCurrentPlayingAudio();
                String peerId = currentPlaybackAudio != null ? currentPlaybackAudio.voiceId : null;
                // Matches the voiceId of the audio now playing against this peer; with nothing
                // playing the compared value is null.
                boolean isPlayingBack = TextUtils.equals(peerId, mPeerInfo.peerId);
                // Example: a peer with recorded audio, in the listening talk state and not being
                // played back, ends in HALO_LISTENING. If the same peer's audio were playing,
                // PLAYING_BACK would win.
                if (isPlayingBack) {
                    initState = PeerAvatarState.PLAYING_BACK;
                } else if (hasRecordVoice) {
                    if (isListening) {
                        initState = PeerAvatarState.HALO_LISTENING;
                    } else {
                        initState = PeerAvatarState.HALO;
                    }
                } else {
                    if (isListening) {
                        initState = PeerAvatarState.NORMAL_LISTENING;
                    } else {
                        initState = PeerAvatarState.NORMAL;
                    }
                }
            }
        }
        TLog.d(TAG, "getInitState: initState = " + initState);
        return initState;
    }

    private void setupPhotoView() {
        mSingleAvatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TLog.d(TAG, "mSingleAvatar OnClickListener");
                if (mPeerInfo != null) {
                    final boolean hasRecordedPlaybackAudio = StateEngine.getInst().getPlaybackAudioManager().hasRecordedPlaybackAudio(mPeerInfo);
                    // only trigger when playback audio info exist
                    if (hasRecordedPlaybackAudio) {
                        // The sequence is looked up by peer id only after hasRecordedPlaybackAudio
                        // confirmed recorded audio for this peer.
                        final PlaybackAudioSequence sequence = StateEngine.getInst().getPlaybackAudioManager().getPlaybackSequence(mPeerInfo.peerId);
                        LocalAudioPlayer audioPlayer = StateEngine.getInst().getLocalAudioPlayer();
                        audioPlayer.startPlayAudioSequence(sequence);
                    }
                }
            }
        });

        mDismissGroupInfoViewIcon.setTextIcon("7", SkinManager.getInst().getColor(R.color.white));
        mDismissGroupInfoViewIcon.setTextIconColor(SkinManager.getInst().getColor(R.color.black_transparency_850));
    }

    private void setupControlCircularView() {
        mControlCircularView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TLog.d(TAG, "mControlCircularView OnClickListener");
                LocalAudioPlayer audioPlayer = StateEngine.getInst().getLocalAudioPlayer();
                // Stops whatever local audio is playing, not only this peer's sequence.
                audioPlayer.stopPlayLocalAudio();
            }
        });
    }

    /**
     * Each visibility is derived from the new state alone, so any transition hides indicators left
     * over from the previous state.
     */
    private void updatePhotoViewState(PeerAvatarState state) {

        TLog.d(TAG, "updatePhotoViewState, state = " + state);

        mSingleAvatar.setVisibility(state != PeerAvatarState.GROUP ? View.VISIBLE : View.GONE);
        mGroupAvatar.setVisibility(state == PeerAvatarState.GROUP ? View.VISIBLE : View.GONE);
        mGroupControlView.setVisibility(state == PeerAvatarState.GROUP ? View.VISIBLE : View.GONE);
        mControlCircularView.setVisibility(state == PeerAvatarState.PLAYING_BACK ? View.VISIBLE : View.GONE);
        mPeerAvatarHalo.setVisibility(state == PeerAvatarState.HALO || state == PeerAvatarState.HALO_LISTENING ? View.VISIBLE : View.GONE);
        // PLAYING_BACK shows the border without filling it, leaving its arc to onProgressChanged,
        // while HALO draws it full.
        if (state == PeerAvatarState.PLAYING_BACK || state == PeerAvatarState.HALO_LISTENING || state == PeerAvatarState.HALO) {
            mProgressBorder.setVisibility(View.VISIBLE);
            if (state == PeerAvatarState.HALO) {
                mProgressBorder.showFullProgressBorder();
            }
        } else {
            mProgressBorder.setVisibility(View.GONE);
        }
        // Listening states mark the photo border with the online color and fill the progress
        // border. HALO_LISTENING passes both this branch and the visible-border branch above.
        if (state == PeerAvatarState.NORMAL_LISTENING || state == PeerAvatarState.HALO_LISTENING) {
            mSingleAvatar.setBorderColor(getResources().getColor(R.color.avatar_online_status_border_line));
            mProgressBorder.showFullProgressBorder();
        } else {
            // Every non-listening state resets the photo border to the application background
            // color.
            mSingleAvatar.setBorderColor(getResources().getColor(R.color.application_bg));
        }
    }

    public interface OnGroupAvatarClickListener {
        public boolean onGroupAvatarClick();
    }

    /**
     * A null listener leaves any existing click listener on the group control in place. The
     * dismiss icon toggles only when onGroupAvatarClick returns true.
     */
    public void setGroupAvatarClickListener(final OnGroupAvatarClickListener onGroupAvatarClickListener) {
        if (onGroupAvatarClickListener != null) {
            mGroupControlView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onGroupAvatarClickListener != null
                            && onGroupAvatarClickListener.onGroupAvatarClick()) {
                        if (mDismissGroupInfoViewIcon.getVisibility() == View.VISIBLE) {
                            mDismissGroupInfoViewIcon.setVisibility(View.GONE);
                        } else {
                            mDismissGroupInfoViewIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    private void showAvatarSingle() {
        if (mPeerInfo != null) {
            // The contact is looked up by peer id at the moment of the call, so later contact
            // changes need another peer info update.
            mSingleAvatar.setContactItem(ContactManager.getInst().getFriendByUserId(mPeerInfo.peerId));
        }
    }

    private void showAvatarGroup() {

        TLog.d(TAG, "showAvatarGroup, mPeerInfo = " + mPeerInfo);
        if (mPeerInfo != null) {
            String groupId = mPeerInfo.peerId;
            mGroupAvatar.setBgColor(SkinManager.getInst().getColor(R.color.grey_50));
            // Member ids come from the current group call for this group id and are handed to the
            // group avatar as they are.
            String[] memberIds = MicroCallActionManager.getInst().getGroupCallMemberIds(groupId);
            mGroupAvatar.setGroupMembers(memberIds);
        }
    }

    @Override
    public void onStateChange(PeerAvatarState currentState) {
        updatePhotoViewState(currentState);
    }

    @Override
    public void onProgressChanged(int currentProgress, int totalProgress) {
        // Maps progress onto degrees of the border. For example, 30 of 120 gives 30 * 360 / 120 =
        // 90. totalProgress must be nonzero, because integer division by zero throws, and the
        // product is computed in int.
        mProgressBorder.setProgress(currentProgress * 360 / totalProgress);
    }

    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        mPeerInfo = peerInfo;
        if (mPeerInfo != null) {
            // peerType 0 fills the single avatar and 1 the group avatar. Any other value fills
            // neither, but the state machine is still rebuilt.
            if (mPeerInfo.peerType == 0) {
                showAvatarSingle();
            } else if (mPeerInfo.peerType == 1) {
                showAvatarGroup();
            }
        }

        // A fresh machine replaces the old one, so the state is recomputed from current playback
        // and call data rather than carried over.
        mPeerAvatarStateMachine = new PeerAvatarStateMachine(this, getInitState());
    }
}
