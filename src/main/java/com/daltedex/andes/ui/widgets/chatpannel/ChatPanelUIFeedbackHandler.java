/*
 * Turns micro call state changes into user feedback for the chat panel. When a micro call becomes
 * disconnected, it asks the call for the reason and shows a poor-network or network-access dialog
 * through DialogUtils. Every other listener callback in the class has an empty body, so those
 * events produce no feedback here.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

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
     * Context passed to DialogUtils, so it must be able to host a dialog when a disconnect
     * arrives.
     */
    private Context mContext;

    public ChatPanelUIFeedbackHandler(Context context) {
        mContext = context;
    }

    @Override
    public void onMicroCallStateChanged(MicroCallInterface microCallInterface, MicroCallState preState, MicroCallState curState) {
        // Only the transition into the disconnected state is handled; preState is ignored, so
        // reaching disconnected from any state gives the same result.
        if (curState == MicroCallState.MICROCALL_STATE_DISCONNECTED){
            MicroCallDisconnectedState disconnectedState = microCallInterface.getMicroCallDisconnectedState();
            // Disconnect reasons other than POOR_NETWORK and UNREACHABLE show no dialog.
            if (disconnectedState == MicroCallDisconnectedState.POOR_NETWORK) {
                DialogUtils.showPoorNetworkDialog(mContext);
            } else if(disconnectedState == MicroCallDisconnectedState.UNREACHABLE) {
                DialogUtils.showNetworkAccessErrorDialog(mContext);
            }
        }
    }

    /**
     * This callback and all that follow have empty bodies, so these call and group events pass
     * through this handler unchanged.
     */
    @Override
    public void onTalkStateChange(MicroCallInterface callInterface, MicroCallTalkState preTalkState, MicroCallTalkState currentTalkState, TalkResponseState talkResponseState) {

    }

    @Override
    public void onIncomingCall(MicroCallInterface microCallInterface) {

    }

    @Override
    public void onUserHangup(String s) {

    }

    @Override
    public void onUserAnswerCall(String s) {

    }

    @Override
    public void onRecordSoundCallback(MicroCallInterface microCallInterface, byte[] bytes, long l, long l1) {

    }

    @Override
    public void onGroupStateChange(GroupCallInterface iGroupCall, GroupCallState prestate, GroupCallState nowstate) {

    }

    @Override
    public void onGroupTalkStateChange(GroupCallInterface iGroupCall, MicroCallTalkState preTalkState, MicroCallTalkState nowTalkState, TalkResponseState talkResponseState, String[] strings) {

    }

    @Override
    public void onGroupInvite(GroupCallInterface iGroupCall, IGroupMember inviter) {

    }

    @Override
    public void onMemberStatusChange(GroupCallInterface iGroupCall, IGroupMember[] members) {

    }

    @Override
    public void onMemberJoin(GroupCallInterface iGroupCall, IGroupMember[] members) {

    }

    @Override
    public void onMemberLeave(GroupCallInterface iGroupCall, IGroupMember[] members) {

    }

    @Override
    public void onUserJoinGroup(String groupid) {

    }

    @Override
    public void onUserDeclineGroup(String groupid) {

    }

    @Override
    public void onUserQuitGroup(String groupid) {

    }

    @Override
    public void onGroupProfileChange(GroupCallInterface iGroupCall, HashSet<Integer> hashSet) {

    }

    @Override
    public void onGroupRestore(GroupCallInterface iGroupCall) {

    }
}
