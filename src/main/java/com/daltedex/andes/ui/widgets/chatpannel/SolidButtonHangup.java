/*
 * Drives a chat panel button that acts on the current peer. For peerType 0 a click hangs up the
 * micro call, and for peerType 1 it calls setGroupSilent on the group. canExecuteHangupAction
 * derives an enabled flag from the call or group state held by MicroCallActionManager.
 * setButtonEnableStatus shows that flag as a text color for type 0 or no peer, and as a glyph swap
 * otherwise. The flag is refreshed in init, on each non-null peer update and after each click, and
 * an optional IChatPanelClickReaction can veto clicks.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.IMicroCallActionListener;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.walkietalkie.R;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelClickReaction;

public class SolidButtonHangup extends SolidButtonBase {
    private static final String TAG = "SolidButtonHangup";
    private IChatPanelClickReaction mChatPanelClickReaction;

    public SolidButtonHangup(Context context) {
        super(context);
    }

    public SolidButtonHangup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SolidButtonHangup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();
        TextView textContent = (TextView) findViewById(R.id.chat_panel_solid_btn);
        textContent.setTypeface(TouchPalTypeface.ICON1);
        textContent.setText("l");
        // mPeerInfo is still null at this point, so this always applies the disabled color.
        setButtonEnableStatus(canExecuteHangupAction());
    }

    @Override
    void onClickButton() {
        // With no reaction set, every click is handled; otherwise the reaction decides, and it is
        // notified only for clicks it allowed.
        if (mChatPanelClickReaction == null || mChatPanelClickReaction.shouldRespondWidgetClick()) {
            if (mPeerInfo != null) {
                if (mPeerInfo.peerType == 0) {
                    MicroCallActionManager.getInst().hangup(mPeerInfo.peerId, null);
                    UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_HANG_UP", "CLICK");
                } else if (mPeerInfo.peerType == 1) {
                    MicroCallActionManager.getInst().setGroupSilent(mPeerInfo.peerId, new IMicroCallActionListener() {
                        @Override
                        public void onPreExecuteAction() {
                            // isCurrentGroupSilent is true when the group call exists and is not
                            // silent, and that case is recorded as TURN_ON before the action runs.
                            String state;
                            if (isCurrentGroupSilent())
                                state = "TURN_ON";
                            else
                                state = "TURN_OFF";
                            UsageUtils.record("/UI/CHAT_PANEL/", "BUTTON_SILENT", state);
                        }

                        @Override
                        public void onPostExecuteAction() {

                        }
                    });
                }
                // Runs right after the action is dispatched, for every non-null peer, including
                // types that match neither branch.
                updateButtonState();
            }

            if (mChatPanelClickReaction != null) {
                mChatPanelClickReaction.onClickReaction();
            }
        }
    }

    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        super.onPeerInfoUpdated(peerInfo);
        // A null peer is still stored by the superclass but leaves the glyph and color as they
        // were.
        if (peerInfo != null) {
            if (peerInfo.peerType == 1) {
                ((TextView) findViewById(R.id.chat_panel_solid_btn)).setText("r");
            } else if (peerInfo.peerType == 0) {
                ((TextView) findViewById(R.id.chat_panel_solid_btn)).setText("l");
            }
            // For type 1 this call sets the glyph again from the group state, replacing the text
            // set just above.
            setButtonEnableStatus(canExecuteHangupAction());
        }
    }

    public void updateButtonState() {
        boolean canHangup = canExecuteHangupAction();
        TLog.d(TAG, "updateButtonState, canHangup = " + canHangup);
        setButtonEnableStatus(canHangup);
    }

    public void setChatPanelOnClickReaction(IChatPanelClickReaction clickReaction) {
        mChatPanelClickReaction = clickReaction;
    }

    /**
     * A null peer or an unknown type gives false. Type 1 is enabled while its group call exists
     * and is not silent. Type 0 is enabled while its call interface exists and its state is
     * neither DISCONNECTED nor IDLE, so a missing interface gives false.
     */
    private boolean canExecuteHangupAction() {
        boolean ret = false;
        if (mPeerInfo != null) {
            if (mPeerInfo.peerType == 1) {
                ret = isCurrentGroupSilent();
            } else if (mPeerInfo.peerType == 0) {
                MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
                if (microCallInterface != null) {
                    MicroCallState callState = microCallInterface.getMicroCallState();
                    if (callState != MicroCallState.MICROCALL_STATE_DISCONNECTED && callState != MicroCallState.MICROCALL_STATE_IDLE) {
                        ret = true;
                    } else {
                        ret = false;
                    }

                }
            }
        }
        return ret;
    }

    /**
     * Reads mPeerInfo.peerId without a null check, so callers must have a peer set; returns true
     * only when a group call interface exists and reports not silent.
     */
    private boolean isCurrentGroupSilent() {
        GroupCallInterface groupCall = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
        return groupCall != null && !groupCall.isSilent();
    }

    private void setButtonEnableStatus(boolean enable) {
        TextView textContent = (TextView) findViewById(R.id.chat_panel_solid_btn);
        // A null peer takes the color branch, which is the path used from init.
        if (mPeerInfo == null || mPeerInfo.peerType == 0) {
            if (enable) {
                textContent.setTextColor(getResources().getColor(R.color.incoming_topbar_hangup_color));
            } else {
                textContent.setTextColor(getResources().getColor(R.color.incoming_topbar_hangup_color_disabled));
            }
        } else {
            // group peers swap the icon glyph instead of dimming the color
            textContent.setTextColor(getResources().getColor(R.color.incoming_topbar_hangup_color));
            if (enable) {
                textContent.setText("r");
            } else {
                textContent.setText("B");
            }
        }
    }

}
