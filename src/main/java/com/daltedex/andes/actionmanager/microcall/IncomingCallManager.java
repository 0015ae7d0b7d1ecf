package com.daltedex.andes.actionmanager.microcall;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.TalkResponseState;

import java.util.HashMap;
import java.util.HashSet;

// keeps the incoming calls and group invites that wait for an answer (the bar and ringtone are StateEngine's)
public class IncomingCallManager implements MicroCallUIResponder.IMicroCallUIStateChangeListener {
    private static final String TAG = "IncomingCallManager";

    private static IncomingCallManager sInstance;

    // peer or group id -> time the invite came in
    private final HashMap<String, Long> mPendingIncoming = new HashMap<>();

    public static synchronized IncomingCallManager getInst() {
        if (sInstance == null) {
            sInstance = new IncomingCallManager();
        }
        return sInstance;
    }

    private IncomingCallManager() {
    }

    private void onIncoming(String id) {
        if (id != null) {
            mPendingIncoming.put(id, System.currentTimeMillis());
            TLog.d(TAG, "incoming: id = " + id + ", pending = " + mPendingIncoming.size());
        }
    }

    private void onIncomingHandled(String id, String how) {
        Long since = id == null ? null : mPendingIncoming.remove(id);
        if (since != null) {
            TLog.d(TAG, "incoming " + how + ": id = " + id + " after " + (System.currentTimeMillis() - since) + "ms");
        }
    }

    @Override
    public void onIncomingCall(MicroCallInterface inputCall) {
        if (inputCall != null) {
            onIncoming(inputCall.getPeersideId());
        }
    }

    @Override
    public void onMicroCallStateChanged(MicroCallInterface microCallInterface, MicroCallState prevState, MicroCallState currentState) {
        if (microCallInterface != null && !microCallInterface.isCaller()) {
            if (currentState == MicroCallState.MICROCALL_STATE_TALK) {
                onIncomingHandled(microCallInterface.getPeersideId(), "answered");
            } else if (currentState == MicroCallState.MICROCALL_STATE_DISCONNECTED) {
                onIncomingHandled(microCallInterface.getPeersideId(), "ended");
            }
        }
    }

    @Override
    public void onUserAnswerCall(String peerId) {
        onIncomingHandled(peerId, "answered");
    }

    @Override
    public void onUserHangup(String peerId) {
        onIncomingHandled(peerId, "hung up");
    }

    @Override
    public void onTalkStateChange(MicroCallInterface microCallInterface, MicroCallTalkState prevState, MicroCallTalkState currentState, TalkResponseState talkResponseState) {
    }

    @Override
    public void onRecordSoundCallback(MicroCallInterface microCallInterface, byte[] soundStream, long timeSeconds, long duration) {
    }

    @Override
    public void onUserQuitGroup(String groupid) {
        onIncomingHandled(groupid, "quit");
    }

    @Override
    public void onUserDeclineGroup(String groupid) {
        onIncomingHandled(groupid, "declined");
    }

    @Override
    public void onUserJoinGroup(String groupid) {
        onIncomingHandled(groupid, "joined");
    }

    @Override
    public void onGroupTalkStateChange(GroupCallInterface groupCall, MicroCallTalkState prevState, MicroCallTalkState currentState, TalkResponseState talkResponseState, String[] talkers) {
    }

    @Override
    public void onGroupInvite(GroupCallInterface group, IGroupMember inviter) {
        if (group != null) {
            onIncoming(group.getGroupID());
        }
    }

    @Override
    public void onGroupStateChange(GroupCallInterface group, GroupCallState preState, GroupCallState curState) {
        if (group != null && (curState == GroupCallState.MEMBER || curState == GroupCallState.QUIT)) {
            onIncomingHandled(group.getGroupID(), curState == GroupCallState.MEMBER ? "joined" : "ended");
        }
    }

    @Override
    public void onMemberJoin(GroupCallInterface group, IGroupMember[] member) {
    }

    @Override
    public void onMemberLeave(GroupCallInterface group, IGroupMember[] member) {
    }

    @Override
    public void onGroupProfileChange(GroupCallInterface group, HashSet<Integer> changeFields) {
    }

    @Override
    public void onMemberStatusChange(GroupCallInterface group, IGroupMember[] member) {
    }

    @Override
    public void onGroupRestore(GroupCallInterface groupCallInterface) {
    }
}
