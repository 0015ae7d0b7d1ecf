/*
 * Chat panel button that hangs up the call for a single peer (peerType 0) or silences the call for
 * a group peer (peerType 1). The peer arrives through onPeerInfoUpdated and is stored in
 * mPeerInfo, and every state check reads it. The text colour or glyph shows whether the action can
 * run right now. Clicks go through an optional IChatPanelClickReaction, which can veto the click
 * and is told afterwards.
 */
package com.daltedex.andes.assistant.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.IPressableTouchListener;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelActionDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelClickReaction;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelWidget;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.walkietalkie.R;

public class SolidButtonHangup  extends RelativeLayout implements IChatPanelWidget{

    private static final String TAG = "SolidButtonHangup";

    private PeerInfo mPeerInfo;
    private IChatPanelClickReaction mChatPanelClickReaction;

    public SolidButtonHangup(Context context) {
        super(context);
        init();
    }

    public SolidButtonHangup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SolidButtonHangup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The action delegate is ignored; this button works directly through MicroCallActionManager.
     */
    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate actionDelegate) {
    }

    /**
     * Runs from every constructor. mPeerInfo is still null at this point, so
     * canExecuteHangupAction returns false and the button starts in the disabled single-peer
     * colour.
     */
    protected void init() {
        inflate(getContext(), R.layout.chat_panel_solid_btn, this);

        setOnTouchListener(new IPressableTouchListener(){
            @Override
            public void onPerformClick(){
                onClickButton();
            }
        });

        TextView textContent = (TextView) findViewById(R.id.chat_panel_solid_btn);
        // The label is an icon glyph drawn with the ICON1 typeface rather than readable text.
        textContent.setTypeface(TouchPalTypeface.ICON1);
        textContent.setText("l");

        setButtonEnableStatus(canExecuteHangupAction());
    }

    // peerType 0 is a single peer, 1 is a group peer
    void onClickButton(){
        // If the reaction vetoes the click, the method returns at once, so neither the call action
        // nor onClickReaction runs.
        if(mChatPanelClickReaction != null && !mChatPanelClickReaction.shouldRespondWidgetClick()){
            return;
        }

        // Peer types other than 0 and 1 trigger no action, but the button state is still re-read
        // from the call interfaces.
        if(mPeerInfo != null) {
            if(mPeerInfo.peerType == 0) {
                MicroCallActionManager.getInst().hangup(mPeerInfo.peerId, null);
            } else if(mPeerInfo.peerType == 1) {
                MicroCallActionManager.getInst().setGroupSilent(mPeerInfo.peerId, null);
            }
            updateButtonState();
        }

        // The reaction is told about the click even when no peer info has been set yet.
        if(mChatPanelClickReaction != null) {
            mChatPanelClickReaction.onClickReaction();
        }
    }

    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo){
        if(peerInfo != null) {
            mPeerInfo = peerInfo;
            // Only a group peer gets a different glyph; after this, setButtonEnableStatus may
            // replace the group glyph again.
            if(peerInfo.peerType == 1) {
                ((TextView) this.findViewById(R.id.chat_panel_solid_btn)).setText("r");
            } else if(peerInfo.peerType == 0) {
                TextView textContent = (TextView) this.findViewById(R.id.chat_panel_solid_btn);
                textContent.setText("l");
            }
            setButtonEnableStatus(canExecuteHangupAction());
        }
    }

    public void updateButtonState(){
        boolean canHangup = canExecuteHangupAction();
        TLog.d(TAG, "updateButtonState, canHangup = " + canHangup);

        setButtonEnableStatus(canHangup);
    }

    public void setChatPanelOnClickReaction(IChatPanelClickReaction clickReaction){
        this.mChatPanelClickReaction = clickReaction;
    }

    /**
     * For a group peer, the action is allowed when a group call interface exists and is not
     * silent. For a single peer, it is allowed when a microcall interface exists and its state is
     * neither DISCONNECTED nor IDLE. Every other case returns false, including a null peer and
     * unknown peer types.
     */
    private boolean canExecuteHangupAction(){
        boolean ret = false;

        if(mPeerInfo != null) {
            if(mPeerInfo.peerType == 1) {
                GroupCallInterface groupCall =
                        MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
                if(groupCall != null) {
                    if(!groupCall.isSilent()) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                } else {
                    ret = false;
                }
            } else if(mPeerInfo.peerType == 0) {
                MicroCallInterface microCallInterface =
                        MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
                if(microCallInterface != null) {
                    MicroCallState callState = microCallInterface.getMicroCallState();
                    if(callState != MicroCallState.MICROCALL_STATE_DISCONNECTED &&
                            callState != MicroCallState.MICROCALL_STATE_IDLE){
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
     * A null or single peer shows availability through colour alone. A group peer always keeps the
     * normal colour and instead swaps between two glyphs.
     */
    private void setButtonEnableStatus(boolean enable){
        TextView textContent = (TextView) findViewById(R.id.chat_panel_solid_btn);
        if(mPeerInfo == null || mPeerInfo.peerType == 0) {
            if(enable) {
                textContent.setTextColor(getResources().getColor(R.color.incoming_topbar_hangup_color));
            } else {
                textContent.setTextColor(getResources().getColor(R.color.incoming_topbar_hangup_color_disabled));
            }
        } else {
            textContent.setTextColor(getResources().getColor(R.color.incoming_topbar_hangup_color));
            if(enable) {
                textContent.setText("J");
            } else {
                textContent.setText("B");
            }
        }
    }
}
