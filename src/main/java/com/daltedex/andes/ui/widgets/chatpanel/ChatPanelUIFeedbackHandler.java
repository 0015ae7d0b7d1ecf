/*
 * Listens for micro-call UI events and turns an unexpected disconnect into an error dialog, while
 * every other callback of the listener interface has an empty body. Only onMicroCallStateChanged
 * acts: when the new state is disconnected, it reads the reason from the call object and shows
 * either a poor-network dialog or a network-access dialog. The context given to the constructor
 * hosts those dialogs.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;

import com.daltedex.andes.actionmanager.microcall.MicroCallUIResponder;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.TalkResponseState;

import java.util.HashSet;

public class ChatPanelUIFeedbackHandler implements MicroCallUIResponder.IMicroCallUIStateChangeListener {
    /**
     * Held for the handler's lifetime and passed to DialogUtils as the host of each dialog shown.
     */
    private Context mContext;

    public ChatPanelUIFeedbackHandler(Context context) {
        mContext = context;
    }

    /**
     * Empty body, so incoming calls give no feedback here; the same holds for every other callback
     * except the state change below.
     */
    @Override
    public void onIncomingCall(MicroCallInterface microCallInterface) {

    }

    @Override
    public void onUserHangup(String userName) {

    }

    @Override
    public void onUserAnswerCall(String userName) {

    }

    @Override
    public void onMicroCallStateChanged(MicroCallInterface microCallInterface, MicroCallState prevState, MicroCallState curState) {
        // Only the current state is checked and prevState is ignored, so each notification that
        // lands on disconnected shows a dialog again.
        if (curState == MicroCallState.MICROCALL_STATE_DISCONNECTED) {
            // The reason comes from the call object, not from the callback arguments.
            MicroCallDisconnectedState disconnectedReason = microCallInterface.getMicroCallDisconnectedState();
            if (disconnectedReason == MicroCallDisconnectedState.POOR_NETWORK) {
                DialogUtils.showPoorNetworkDialog(mContext);
            } else if (disconnectedReason == MicroCallDisconnectedState.UNREACHABLE) {
                DialogUtils.showNetworkAccessErrorDialog(mContext);
            }
        }
    }

    @Override
    public void onTalkStateChange(MicroCallInterface iMicroCall, MicroCallTalkState preState, MicroCallTalkState curState, TalkResponseState state) {

    }

    @Override
    public void onRecordSoundCallback(MicroCallInterface microcall, byte[] record, long startTime, long len) {

    }

    @Override
    public void onGroupStateChange(GroupCallInterface iGroupCall, GroupCallState preState, GroupCallState curState) {

    }

    @Override
    public void onGroupTalkStateChange(GroupCallInterface iGroupCall, MicroCallTalkState preState, MicroCallTalkState curState, TalkResponseState state, String[] trackIds) {

    }

    @Override
    public void onGroupInvite(GroupCallInterface groupCall, IGroupMember inviter) {

    }

    @Override
    public void onMemberStatusChange(GroupCallInterface groupCall, IGroupMember[] members) {

    }

    @Override
    public void onMemberJoin(GroupCallInterface groupCall, IGroupMember[] members) {

    }

    @Override
    public void onMemberLeave(GroupCallInterface groupCall, IGroupMember[] members) {

    }

    @Override
    public void onUserJoinGroup(String groupId) {

    }

    @Override
    public void onUserDeclineGroup(String invitor) {

    }

    @Override
    public void onUserQuitGroup(String groupId) {

    }

    @Override
    public void onGroupProfileChange(GroupCallInterface iGroupCall, HashSet<Integer> ceTypes) {

    }

    @Override
    public void onGroupRestore(GroupCallInterface iGroupCall) {

    }
}
