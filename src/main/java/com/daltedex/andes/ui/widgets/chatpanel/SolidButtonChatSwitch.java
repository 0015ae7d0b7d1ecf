/*
 * Chat panel button that hangs up a one-to-one call or calls setGroupSilent for a group call with
 * the current peer, and shows whether that action is available. A click passes guards on the
 * action delegate, may ask for confirmation in a dialog while video is playing or recording, and
 * then dispatches on the peer type. The enabled look (icon and label) is recomputed from the call
 * state when peer info changes, after a group action, or when updateButtonState is called. A click
 * reads mPeerInfo without a null check, so onPeerInfoUpdated must run before the first click.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.walkietalkie.R;

public class SolidButtonChatSwitch extends SolidButtonBase {
    private static final String TAG = "SolidButtonChatSwitch";

    private IChatPanelActionDelegate mChatPanelActionDelegate;

    private ImageView mImageView;

    /**
     * Confirm action shared by both video dialogs; it runs the same dispatch as a click that needs
     * no dialog.
     */
    private Runnable mChatSwitchButtonClickRunnable = new Runnable() {
        @Override
        public void run() {
            onChatSwitchButtonClicked();
        }
    };

    public SolidButtonChatSwitch(Context context) {
        super(context);
    }

    public SolidButtonChatSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SolidButtonChatSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts in the disabled look: hides the base layout's solid button and shows the disconnect
     * image until peer info arrives. This runs during the superclass constructor, before this
     * class's field initializers.
     */
    @Override
    protected void init() {
        super.init();

        View solidButton = findViewById(R.id.chat_panel_solid_btn);
        solidButton.setVisibility(View.INVISIBLE);
        mImageView = (ImageView) findViewById(R.id.chat_panel_solid_image);
        mImageView.setVisibility(View.VISIBLE);
        mImageView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.chat_disconnect_icon));
    }

    private void onChatSwitchButtonClicked() {
        // Peer types other than single and group do nothing.
        if(mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            onSwitchSingleChat();
        } else if(mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            onSwitchGroupChat();
        }
    }

    private void onSwitchSingleChat() {
        MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
        if(microCallInterface != null) {
            // Hangs up when this side placed the call or the call is not ringing. An incoming call
            // that is still ringing is not hung up from here.
            if(microCallInterface.isCaller() || microCallInterface.getMicroCallState() != MicroCallState.MICROCALL_STATE_RINGING) {
                MicroCallActionManager.getInst().hangup(mPeerInfo.peerId, null);
                setButtonEnableStatus(false);
                // usage
                UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_HANG_UP", "CLICK");
            }

            // The state is read again after the hangup call, and the panel is dismissed for any
            // state except disconnected, including an incoming ringing call that was not hung up.
            if(microCallInterface.getMicroCallState() != MicroCallState.MICROCALL_STATE_DISCONNECTED) {
                mChatPanelActionDelegate.dismissChatPanel();
            }
        } else {
            // no call with this peer
            mChatPanelActionDelegate.showChatPanelHint(IChatPanelActionDelegate.HINT_TYPE_SWITCH_CHAT_SINGLE);
        }
    }

    private void onSwitchGroupChat() {
        GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
        if(groupCallInterface != null) {
            // Nothing is requested while waiting to join. The usage record comes before
            // setGroupSilent, with TURN_ON when the group was already silent.
            if(groupCallInterface.getGroupCallState() != GroupCallState.WAIT_JOIN) {
                UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_SILENT", isGroupSilent() ? "TURN_ON" : "TURN_OFF");
                MicroCallActionManager.getInst().setGroupSilent(mPeerInfo.peerId, null);
            }
        }
        // Runs even when no group call exists, which then shows the disabled look.
        updateButtonState();
    }

    @Override
    void onClickButton() {
        // Clicks are dropped without a delegate, since the dialogs, dismissal and hints all go
        // through it.
        if (mChatPanelActionDelegate == null) {
            TLog.e(TAG, "onClickButton: mChatPanelActionDelegate is null");
            return;
        }

        // Clicks are also ignored while the speaker button is occupied.
        if (mChatPanelActionDelegate.isSpeakerButtonOccupied()) {
            TLog.w(TAG, "onClickButton: speaker button is occupied");
            return;
        }

        final Context context = getContext();
        // Playing video asks for confirmation only with a single peer, while recording asks for
        // any peer type. Confirming runs the dispatch through the runnable, and cancel passes
        // null.
        if (mChatPanelActionDelegate.isVideoSessionPlaying() && mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            DialogUtils.showDialogInChatPanel(mChatPanelActionDelegate.getType(),
                    mChatPanelActionDelegate.getDelegateContext(),
                    context.getString(R.string.panel_finish_with_video_title),
                    context.getString(R.string.panel_finish_with_video_for_playing),
                    2,
                    context.getString(R.string.video_back_alert_ok),
                    context.getString(R.string.video_back_alert_cancel),
                    mChatSwitchButtonClickRunnable,
                    null);
        } else if (mChatPanelActionDelegate.isVideoSessionRecording()) {
                DialogUtils.showDialogInChatPanel(mChatPanelActionDelegate.getType(),
                        mChatPanelActionDelegate.getDelegateContext(),
                        context.getString(R.string.panel_finish_with_video_title),
                        context.getString(R.string.panel_finish_with_video_for_record),
                        2,
                        context.getString(R.string.video_back_alert_ok),
                        context.getString(R.string.video_back_alert_cancel),
                        mChatSwitchButtonClickRunnable,
                        null);
        } else {
            onChatSwitchButtonClicked();
        }
    }

    /**
     * False when there is no peer info, the peer is not a group, or no group call exists; used
     * only to pick the usage label.
     */
    private boolean isGroupSilent() {
        if(mPeerInfo != null && mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
            if(groupCallInterface != null && groupCallInterface.isSilent()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate chatPanelActionDelegate) {
        mChatPanelActionDelegate = chatPanelActionDelegate;
    }

    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        super.onPeerInfoUpdated(peerInfo);

        // Each new peer info re-derives the enabled look.
        setButtonEnableStatus(canExecuteHangupAction());
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        if(pressed) {
            // Press feedback dims only the image, to half opacity.
            mImageView.setAlpha(0.5f);
        } else {
            mImageView.setAlpha(1.0f);
        }
    }

    public void updateButtonState() {
        boolean canHangup = canExecuteHangupAction();
        TLog.d(TAG, "updateButtonState, canHangup = " + canHangup);
        setButtonEnableStatus(canHangup);
    }

    /**
     * For a group, the result is true when a group call exists and is not silent. For a single
     * peer it is false with no call, when disconnected or idle, or when ringing on an incoming
     * call; it is true when ringing as the caller and in every other state. Any other peer type,
     * or null peer info, gives false.
     */
    private boolean canExecuteHangupAction() {
        boolean ret = false;

        if(mPeerInfo != null) {
            if(mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                ret = isCurrentGroupSilent();
            } else if(mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                MicroCallInterface call = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
                if(call != null) {
                    MicroCallState state = call.getMicroCallState();
                    if(state == MicroCallState.MICROCALL_STATE_DISCONNECTED) {
                        ret = false;
                    } else if(state == MicroCallState.MICROCALL_STATE_RINGING) {
                        if(call.isCaller()) {
                            ret = true;
                        }
                    } else if(state == MicroCallState.MICROCALL_STATE_IDLE) {
                        ret = false;
                    } else {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    private boolean isCurrentGroupSilent() {
        boolean ret = false;

        GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
        // A missing group call counts as unavailable, the same as a silent one.
        if(groupCallInterface != null && !groupCallInterface.isSilent()) {
            ret = true;
        }
        return ret;
    }

    /**
     * Only the icon and label change; the view stays clickable either way, so clicks are still
     * handled in the disabled look. button_text is looked up on each call and must exist in the
     * inflated layout.
     */
    private void setButtonEnableStatus(boolean bEnable) {
        if(bEnable) {
            mImageView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.chat_connect_icon));
            TextView tv = (TextView) findViewById(R.id.button_text);
            tv.setText(R.string.chat_panel_on_chat);
        } else {
            mImageView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.chat_disconnect_icon));
            TextView tv = (TextView) findViewById(R.id.button_text);
            tv.setText(R.string.chat_panel_no_chat);
        }
    }
}
