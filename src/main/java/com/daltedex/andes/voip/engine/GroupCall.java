/*
 * Keeps one push-to-talk group session running on a PJSIP call wrapper. It creates, joins,
 * restores, declines and leaves the group by sending SIP requests that carry a JSON body. It turns
 * native callbacks (call state, talk state, group info, recorded audio, talker notices) into
 * events for the registered IKernelGroupNotify. The status integer mGroupStatus is the state
 * shared by these methods. Callers see it as a GroupCallState through toUiCallState. The dialog's
 * call id and tags are stored through PJSIPCallMetaInfoManager once the call is confirmed, and
 * deleted on quit, so a restored instance can rebuild its wrapper with checkPJSUACall instead of
 * sending a new INVITE. The callback should be set before native events arrive, because several
 * handlers drop events or report nothing without it.
 */
package com.daltedex.andes.voip.engine;

import android.content.ContentValues;
import android.text.TextUtils;

import com.daltedex.andes.model.metainfo.PJSIPCallMetaInfo;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.RawRequestType;
import com.daltedex.andes.voip.TalkPromptType;
import com.daltedex.andes.voip.TalkResponseState;
import com.daltedex.andes.voip.model.PJSIPCallMetaInfoManager;
import com.daltedex.andes.voip.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSendRequestParam;
import org.pjsip.pjsua2.On3rdPartyVideoParam;
import org.pjsip.pjsua2.OnCallRecycledParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnErrorReportParam;
import org.pjsip.pjsua2.OnGroupInfoParam;
import org.pjsip.pjsua2.OnNotifyTalkerParam;
import org.pjsip.pjsua2.OnRecordAudioParam;
import org.pjsip.pjsua2.OnSendRecordAudioParam;
import org.pjsip.pjsua2.OnSyncGroupProfileParam;
import org.pjsip.pjsua2.OnTalkPromptParam;
import org.pjsip.pjsua2.OnTalkStateParam;
import org.pjsip.pjsua2.SipCallMetadata;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.TalkAudioJNI;
import org.pjsip.pjsua2.TalkOpParam;
import org.pjsip.pjsua2.TalkOperate;
import org.pjsip.pjsua2.daltedex_talk_state;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class GroupCall implements IKernelCall {
    /**
     * Values for mGroupStatus. setGroupCallState accepts only the contiguous range
     * STATUS_EMPTY..STATUS_RESTORED, so a new value must extend that range. toUiCallState reports
     * both CALLING and WAITING as WAIT_JOIN.
     */
    public static final int STATUS_EMPTY = 0;
    public static final int STATUS_WAITING = 1;
    public static final int STATUS_CALLING = 2;
    public static final int STATUS_MEMBER = 3;
    public static final int STATUS_QUIT = 4;
    public static final int STATUS_RESTORED = 5;

    private final String TAG = "GroupCall";

    private Kernel mKernel;
    /**
     * Current status. It normally changes only through changeGroupState, which runs the enter
     * hooks and notifies the callback. init and setGroupCallState write it directly and notify
     * nobody.
     */
    private int mGroupStatus;
    /**
     * Fixed at construction. onInvStateChanged reads it so that a disconnected restored instance
     * goes back to RESTORED to be rejoined, while any other instance is closed.
     */
    private int mInitialStatus;
    /**
     * Empty by default. It is set by setGroupName or by incoming group data, and sent as "name" in
     * each INVITE body that doMakeGroupCall builds.
     */
    private String mGroupName = "";
    /**
     * Local copy of the silent profile flag. sendSetSilent and set-profile responses update it,
     * and onSyncGroupProfile sends it back to the server.
     */
    boolean mIsSilent = false;
    /**
     * For the outgoing-group constructor init sets this to null. onCallState later fills it from
     * the Contact header of the first call state change.
     */
    private String mGroupID = "";

    private Account mAccount;

    /**
     * Members keyed by GroupMember.getUri(). onReceiveGroupInfoData replaces the whole map, but
     * only when it finds a difference.
     */
    private HashMap<String, GroupMember> mMembers;

    private String mInvitorID = null;
    /**
     * The last known talker. onTalkState and onNotifyTalker set it, onRecordAudio uses it as a
     * fallback and then clears it.
     */
    private String mCurrentTalkerId = null;

    /**
     * Maps a "roomId_sentenceId" key, for example "3_17", to a talker id. onNotifyTalker fills it
     * and onRecordAudio removes each entry once its audio has been delivered.
     */
    private HashMap<String, String> mTalkers = new HashMap<>();

    private String mInvitorNumber = null;
    /**
     * Bare user ids with no domain. doMakeGroupCall and doChangeMember append the users domain to
     * each id when they build member_ids.
     */
    private HashSet<String> mInviteeIds = new HashSet<>();

    /**
     * Moves forward only through setGroupRevision and is sent as client_revision in outgoing
     * bodies.
     */
    private long mGroupRevision;

    private IKernelGroupNotify mGroupStatusCallback = null;
    /**
     * The talk state last reported to the callback. onTalkState passes it as the old state before
     * it overwrites it.
     */
    private MicroCallTalkState mTalkState = MicroCallTalkState.MICROCALL_TALK_STATE_IDLE;       // local state in given micro kernelCall instance

    /**
     * Null before the wrapper is restored, after pjDelete, or after a failed recovery.
     * checkPJSUACall rebuilds it, and doMakeGroupCall creates a fresh one.
     */
    private CallWrapper mCall  = null;

    /**
     * mLocalTag, mRemoteTag and mCallId describe the SIP dialog. After the restoring constructor
     * they are either all non-empty or all null. join treats a non-empty mCallId as proof that the
     * dialog still exists.
     */
    private String mLocalTag = null;
    private String mRemoteTag = null;
    private String mCallId = null;

    public String getGroupName(){
        return mGroupName;
    }

    public void setGroupName(String groupName){
        this.mGroupName = groupName;
    }

    public long getGroupRevision(){
        return this.mGroupRevision;
    }

    /**
     * Accepts a revision equal to or newer than the stored one. With stored 7, an incoming 7 or 9
     * returns true and is kept, while 6 returns false and leaves the value at 7.
     * onReceiveGroupInfoData stops processing when this returns false.
     */
    public boolean setGroupRevision(long groupRevision){
        if (groupRevision >= this.mGroupRevision) {
            this.mGroupRevision = groupRevision;
            return true;
        } else {
            LogUtil.i("VOIPENGINE", "Group already updated, revision is old, "
                    + "revision:" + groupRevision + "<=client revision:"
                    + this.mGroupRevision);
            return false;
        }
    }

    public String getGroupID(){
        return mGroupID;
    }


    /**
     * Returns the live map itself, so callers that change it change this call's member set.
     */
    public HashMap<String,GroupMember> getMembers(){
        return mMembers;
    }

    public HashSet<String> getInviteeIds(){
        return mInviteeIds;
    }

    public void setInvitor(String invitorID, String invitorNumber){
        mInvitorID = invitorID;
        mInvitorNumber = invitorNumber;
    }

    /**
     * Does nothing while the member map is null or the user id is empty.
     */
    public void insertMember(String userID, GroupMember member){
        if (mMembers != null & !userID.isEmpty()){
            mMembers.put(userID, member);
        }
    }

    /**
     * Invite a group call
     */
    public void dialOut(){
        // Acts only on a fresh instance, so repeated calls after the first dial do nothing. If the
        // kernel is not idle, the group goes straight to QUIT with an ERROR reason and no INVITE
        // is sent.
        if (mGroupStatus == STATUS_EMPTY) {
            int kernelStatus = mKernel.getStatus();
            if (kernelStatus == Kernel.STATUS_IDLE){
                // Request make group call
                changeGroupState(STATUS_CALLING, MicroCallDisconnectedState.NONE);

                // Dial "new" group call
                String targetUri = "";
                // A debug preference switches the target to the same server with an explicit port.
                // Otherwise the default target has no port.
                if (PrefUtil.getKeyBoolean("use_debug_edge_server", false)) {
                    targetUri = String.format("sip:%s@%s", "new", "group.talk.example:5544");
                } else {
                    targetUri = String.format("sip:%s@%s", "new", "group.talk.example");
                }
                // The stored invitees become member_ids. doMakeGroupCall skips empty ids and
                // returns without dialing if none are left.
                doMakeGroupCall(targetUri, "add-member", mInviteeIds);
            } else {
                changeGroupState(STATUS_QUIT,
                        MicroCallDisconnectedState.ERROR);

                LogUtil.e(TAG, "Quit because kernelStatus:" + kernelStatus);
            }
        }
    }

    /**
     * Accept call or restore group call
     */
    public void join(){
        // Only a fresh or restored instance may join. Any other status is only logged.
        if (mGroupStatus == STATUS_EMPTY || mGroupStatus == STATUS_RESTORED) {
            // mCallId survives only when all three stored dialog values were complete, so the
            // dialog is assumed to still exist. The status moves straight to MEMBER, and the
            // wrapper is recovered from the tags by checkPJSUACall on first use.
            if (mCallId != null && !TextUtils.isEmpty(mCallId)) {
                LogUtil.i(TAG, "join(): No need to send INVITE");
                changeGroupState(STATUS_MEMBER,
                        MicroCallDisconnectedState.NONE);
                return;
            }

            int kernelStatus = mKernel.getStatus();
            // Joining needs an idle kernel, just as dialOut does. A busy kernel ends the group
            // with QUIT and ERROR.
            if (kernelStatus == Kernel.STATUS_IDLE){
                // Request make group call
                changeGroupState(STATUS_CALLING,
                        MicroCallDisconnectedState.NONE);

                // Join group call
                if (mGroupID != null && !mGroupID.isEmpty()) {
                    // The group id itself is the request target. No member list is passed, so the
                    // body has no member_ids. If the id is empty, the status is left at CALLING
                    // and only an error is logged.
                    String targetUri = String.format("sip:%s", mGroupID);
                    doMakeGroupCall(targetUri, "add-member", null);
                }else{
                    LogUtil.e(TAG, "Invalid group id:" + mGroupID);
                }
            } else {
                changeGroupState(STATUS_QUIT,
                        MicroCallDisconnectedState.ERROR);

                LogUtil.e(TAG, "Quit because kernelStatus:" + kernelStatus);
            }
        }else{
            LogUtil.e(TAG, "Invalid mGroupStatus:" + mGroupStatus);
        }
    }

    /**
     * Reject call
     */
    public void decline(){
        // A decline needs a known group id because doDecline sends it to that group's URI.
        if (mGroupID != null && !mGroupID.isEmpty()){
            doDecline();
        } else {
            LogUtil.e(TAG, "Decline invite group name:" + mGroupName + ", group id:" + mGroupID);
        }
    }

    /**
     * Hang up and quit the call.
     */
    public void quit(){
        LogUtil.d(TAG, "GroupCall hangup");

        // Calling quit again after QUIT only logs. Otherwise the wrapper is recovered first, so
        // that a restored instance has a call object that close can delete.
        if (mGroupStatus == STATUS_QUIT) {
            LogUtil.i("VOIPENGINE", "GroupCall already quit, status:" + mGroupStatus);
        } else {
            checkPJSUACall();

            // QUIT is set before close. onEnterStatusQuit deletes the stored dialog metadata while
            // mGroupID is still set, and then close deletes the wrapper and removes the call from
            // the kernel.
            changeGroupState(STATUS_QUIT, MicroCallDisconnectedState.HANGUP);
            close();
        }
    }

    /**
     * Unlike quit, this does not recover the wrapper, since the server no longer has the call. It
     * reports CALL_NOT_EXIST as the reason.
     */
    public void quitAfterServerDeleted() {
        LogUtil.d(TAG, "GroupCall hangup");

        if (mGroupStatus == STATUS_QUIT) {
            LogUtil.i("VOIPENGINE", "GroupCall already quit, status:" + mGroupStatus);
        } else {
            changeGroupState(STATUS_QUIT, MicroCallDisconnectedState.CALL_NOT_EXIST);
            close();
        }
    }

    /**
     * Invite group members
     * @param members Members to be invited
     */
    public void addMember(String[] members){
        // The ids are kept in mInviteeIds even though the INFO request may fail. The request is
        // sent only for a known group id and a non-empty array.
        if (members != null && members.length > 0 && mGroupID != null && !mGroupID.isEmpty()){
            for (String id : members) {
                mInviteeIds.add(id);
            }
            doChangeMember("add-member", members);
        }else{
            LogUtil.e("GroupCall", "Adding member, invalid members:" + members
                    + ", group name:" + mGroupName + ", group id:" + mGroupID);
        }
    }

    /**
     * Apply talk
     */
    public void applyTalk(){
        // Asks for the floor only as a member whose native talk state is idle. The native call
        // runs asynchronously and the outcome arrives through onTalkState. Exceptions are only
        // logged.
        checkPJSUACall();
        if( mGroupStatus == STATUS_MEMBER){
            if (getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_IDLE) {
                TalkOpParam op = new TalkOpParam();
                op.setOperate(TalkOperate.TALK_OPERATE_ACQUIRE);
                try {
                    mCall.applyTalk(op);
                } catch (Exception e) {
                    LogUtil.e(TAG, "exception in applyTalk: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Release talk
     */
    public void releaseTalk(){
        // Release is allowed while applying for the floor or while talking. In any other talk
        // state this does nothing.
        checkPJSUACall();
        if( mGroupStatus == STATUS_MEMBER){
            MicroCallTalkState callState = getMicroTalkState();
            if (   callState ==  MicroCallTalkState.MICROCALL_TALK_STATE_APPLYTALK
                || callState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING ) {
                TalkOpParam op = new TalkOpParam();
                op.setOperate(TalkOperate.TALK_OPERATE_RELEASE);
                try {
                    mCall.applyTalk(op);
                } catch (Exception e) {
                    LogUtil.e(TAG, "exception in applyTalk: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Get current talk state
     */
    public MicroCallTalkState getMicroTalkState() {
        // The state is read from the native CallInfo each time, not from mTalkState. Any
        // exception, including one caused by a missing wrapper, returns IDLE.
        checkPJSUACall();
        if( mGroupStatus != STATUS_MEMBER){
            return MicroCallTalkState.MICROCALL_TALK_STATE_IDLE;
        }else {
            CallInfo info = null;
            try {
                info = mCall.getInfo();
            } catch (Exception e) {
                return MicroCallTalkState.MICROCALL_TALK_STATE_IDLE;
            }
            return convertTalkState(info.getTalkState());
        }
    }

    /**
     * Recreate the call wrapper from the stored SIP metadata when it is missing
     */
    private void checkPJSUACall() {
        if (mCall == null) {
            mCall = new CallWrapper(this, mAccount);
            try {
                AccountInfo ai = mAccount.getInfo();
                mCall.recoverCall(ai.getUri(), mLocalTag, "sip:" + mGroupID, mRemoteTag, mCallId);
            } catch (Exception e) {
                e.printStackTrace();
                mCall = null;
            }
        }
    }

    /**
     * Constructor for a call that starts as EMPTY with a group id. The wrapper is created
     * immediately, so join can dial without recovery.
     */
    public GroupCall(Kernel kernel, Account account, String groupID) {
        mCall = new CallWrapper(this, account);
        init(kernel, account, groupID, STATUS_EMPTY, new HashMap<String, GroupMember>());
    }

    /**
     * Re-constructs a member group call from the database, restoring the
     * stored SIP call metadata if it is complete.
     */
    public GroupCall(Kernel kernel, Account account, String groupID, HashMap<String,GroupMember> members, String[] InviteeIds) {
        init(kernel, account, groupID, STATUS_RESTORED, members);

        if (InviteeIds != null) {
            for (String id : InviteeIds) {
                mInviteeIds.add(id);
            }
        }

        PJSIPCallMetaInfo pcmi = PJSIPCallMetaInfoManager.getInst().getPJSIPCallMetaInfo(getGroupID());
        // Stored metadata is used only when its peerId matches this group id. Otherwise the dialog
        // values stay null and join will send a new INVITE.
        if (pcmi != null && pcmi.peerId != null && pcmi.peerId.equals(getGroupID())) {
            mLocalTag = pcmi.localTag;
            mRemoteTag = pcmi.remoteTag;
            mCallId = pcmi.callId;
            LogUtil.d(getClass(), "SIP call metadata from DB: cid = %s, ltag = %s, rtag = %s",
                    mCallId, mLocalTag, mRemoteTag);

            // A partial dialog cannot be recovered, so all three values are cleared together. This
            // makes join send a fresh INVITE instead of skipping it.
            if (mLocalTag == null || TextUtils.isEmpty(mLocalTag)
                    || mRemoteTag == null || TextUtils.isEmpty(mRemoteTag)
                    || mCallId == null || TextUtils.isEmpty(mCallId)) {
                LogUtil.d(getClass(), "Incomplete metadata, should retry join()");
                mLocalTag = null;
                mRemoteTag = null;
                mCallId = null;
            }
        } else {
            LogUtil.d(getClass(), "SIP call metadata not found for %s", getGroupID());
        }
    }

    /**
     * Create a outgoing group call
     */
    public GroupCall(Kernel kernel, Account account, String groupName, String[] members){
        mCall = new CallWrapper(this, account);
        init(kernel, account, null, STATUS_EMPTY, new HashMap<String, GroupMember>());
        // A new group starts at revision 0, which is what the first INVITE sends as
        // client_revision.
        mGroupRevision = 0;

        for (String id : members) {
            mInviteeIds.add(id);
        }
    }

    /**
     * Initialize group call settings
     */
    private void init(Kernel kernel, Account account, String groupId, int groupStatus, HashMap<String, GroupMember> members) {
        mKernel = kernel;
        mAccount = account;
        mInitialStatus = groupStatus;
        mGroupStatus = groupStatus;
        mMembers = members;
        mGroupID = groupId;
    }

    /**
     * Entry point for native INVITE session state changes. Any exception, including a missing
     * wrapper, is logged and the event is dropped.
     */
    public void onCallState(OnCallStateParam prm) {
        try {
            CallInfo ci = this.mCall.getInfo();
            LogUtil.i("VOIPENGINE pjcall voipcallstat", "onCallState " + ci.getStateText() + " "
                + ci.getLastReason() + ", contact:" + prm.getContact());
            // If the user already quit while the INVITE was still live, the call is hung up
            // instead of processed, so a late CONFIRMED cannot turn the group back into MEMBER.
            if (this.mGroupStatus == STATUS_QUIT && ci.getState() != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                mCall.hangup(new CallOpParam());
            } else {
                // For a new group the first non-empty Contact gives the group id. For example,
                // "<sip:g1@h;transport=tcp>" split on the pattern gives ["", "g1@h", "tcp"], and
                // index 1 becomes the id.
                if (!prm.getContact().isEmpty() && (mGroupID == null || TextUtils.isEmpty(mGroupID))){
                    mGroupID = prm.getContact();
                    String[] strArray = mGroupID.split("<sip:|<sips:|;transport=|>");
                    if (strArray.length >= 2) {
                        mGroupID = strArray[1];

                        // The call is registered with the kernel only when a bare id could be
                        // parsed. Otherwise mGroupID keeps the raw Contact text.
                        mKernel.addCall(this);
                    }

                    LogUtil.d("VOIPENGINE", "group id:" + mGroupID);
                }

                onInvStateChanged(ci, prm);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "exception in onCallState: " + e.getMessage());
        }

    }


    /**
     * Maps the native INVITE state onto the group status. CONFIRMED leads to MEMBER, DISCONNECTED
     * or NULL lead to QUIT or RESTORED, and the early states lead to CALLING. Other states change
     * nothing.
     */
    private void onInvStateChanged(CallInfo callInfo, OnCallStateParam prm) {
        LogUtil.d(TAG, callInfo.getStateText() + ":" + callInfo.getState() + "   " + callInfo.getLastReason());

        MicroCallDisconnectedState disconnectedState = MicroCallDisconnectedState.NONE;
        if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            changeGroupState(STATUS_MEMBER, disconnectedState);

            // The dialog values are read and stored so a later restored instance can recover this
            // call without a new INVITE. If reading fails, nulls are stored, and the restoring
            // constructor treats nulls as incomplete.
            try {
                SipCallMetadata scmd = mCall.getSipMetaData();
                mRemoteTag = scmd.getRemoteTag();
                mLocalTag = scmd.getLocalTag();
                mCallId = scmd.getCallId();
            } catch (Exception e) {
                e.printStackTrace();
                mRemoteTag = null;
                mLocalTag = null;
                mCallId = null;
            }

            LogUtil.d(getClass(), "SIP call meta data: cid = %s, ltag = %s, rtag = %s", mCallId, mLocalTag, mRemoteTag);

            PJSIPCallMetaInfo pcmi = new PJSIPCallMetaInfo();
            pcmi.peerId = getGroupID();
            pcmi.localTag = mLocalTag;
            pcmi.remoteTag = mRemoteTag;
            pcmi.callId = mCallId;
            PJSIPCallMetaInfoManager.getInst().addOrUpdatePJSIPCallRecord(getGroupID(), pcmi);

        } else if ((callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED || callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_NULL)) {
            // Chooses the reason reported with the disconnect. 481 means the call no longer
            // exists, 408 means timeout, and 480 means the callee is unavailable. A 500 whose
            // reason is "Too Many Member" means the server does not allow more members. Any other
            // 5xx, for example 503 (503 / 100 = 5), becomes ERROR. All other codes keep NONE.
            if(callInfo.getLastStatusCode() == pjsip_status_code.PJSIP_SC_CALL_TSX_DOES_NOT_EXIST) {
                disconnectedState = MicroCallDisconnectedState.CALL_NOT_EXIST;
            } else if (callInfo.getLastStatusCode() == pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT) {
                disconnectedState =  MicroCallDisconnectedState.REQUEST_TIMEOUT;
            } else if (callInfo.getLastStatusCode() == pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE){
                disconnectedState = MicroCallDisconnectedState.CALLEE_TEMPORARILY_UNAVAILABLE;
            } else if (callInfo.getLastStatusCode() == pjsip_status_code.PJSIP_SC_INTERNAL_SERVER_ERROR
                    && "Too Many Member".equalsIgnoreCase(callInfo.getLastReason())) {
                disconnectedState = MicroCallDisconnectedState.SERVER_NOT_ALLOWED;
            } else if ((callInfo.getLastStatusCode().swigValue() / 100) == 5){
                disconnectedState = MicroCallDisconnectedState.ERROR;
            } else {
                LogUtil.d("VOIPENGINE", "Last status code is %d", callInfo.getLastStatusCode().swigValue());
            }

            // A restored group that disconnects for any reason other than call-not-exist returns
            // to RESTORED, so onNotifyConnected can rejoin it. Since the status was already
            // RESTORED, the UI state does not change and no callback fires.
            if (mInitialStatus == STATUS_RESTORED && disconnectedState != MicroCallDisconnectedState.CALL_NOT_EXIST) {
                // Group call restored, but call state invalid
                // set the group status to RESTORED, will be rejoined later
                changeGroupState(STATUS_RESTORED, disconnectedState);
            } else {
                // Not a restored group, or an expired restored group
                close();
                changeGroupState(STATUS_QUIT, disconnectedState);
            }
        } else if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING
                || callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING
                || callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            changeGroupState(STATUS_CALLING, disconnectedState);
        }
    }

    /**
     * Change the group call state
     * @param newStatus New state to switch to
     */
    private void changeGroupState(int newStatus, MicroCallDisconnectedState disconnectedState){
        GroupCallState oldState = toUiCallState(mGroupStatus);
        mGroupStatus = newStatus;
        GroupCallState newState = toUiCallState(mGroupStatus);

        switch (newStatus) {
            case STATUS_MEMBER:
                onEnterStatusMember();
                break;
            case STATUS_QUIT:
                onEnterStatusQuit();
                break;
            default:
                break;
        }

        LogUtil.d(TAG, "changeGroupState: oldState = " + oldState
                + ", newState = " + newState + ", mGroupStatusCallback = " + mGroupStatusCallback);

        if (mGroupStatusCallback != null && oldState != newState) {
            mGroupStatusCallback.onGroupStateChange(oldState, newState, disconnectedState);
        }
    }

    private void onEnterStatusMember() {

    }

    /**
     * Deleting the stored dialog metadata means a later restore of this group finds no tags and
     * must send a new INVITE.
     */
    private void onEnterStatusQuit() {
        // clean up SIP meta data
        PJSIPCallMetaInfoManager.getInst().deletePJSIPCallRecord(getGroupID());
    }

    /**
     * Turns a native talk state change into a callback with a response result. Without a callback
     * the event is dropped, and in that case mTalkState is not updated either.
     */
    public void onTalkState(OnTalkStateParam prm) {
        if (mGroupStatusCallback == null) {
            LogUtil.e(TAG, "Invalid mGroupStatusCallback:" + mGroupStatusCallback);
            return;
        }

        LogUtil.d("VOIPENGINE", "isRxResponse: " + prm.getIsRxResponse());
        if (prm.getIsRxResponse()) {
            LogUtil.d("VOIPENGINE", "code: " + prm.getCode() + ", reason: " + prm.getReason());
        }

        try {
            String msgBody = prm.getMsgBody();
            MicroCallTalkState newState = convertTalkState(prm.getTalkState());
            TalkResponseState r = null;
            // TALKING or LISTENING means the floor request succeeded. APPLYTALK and PLAYING_SOUND
            // leave the result null.
            if (newState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING || newState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                r = TalkResponseState.TALK_RESPONSE_STATE_SUCCESS;
            } else if (newState == MicroCallTalkState.MICROCALL_TALK_STATE_IDLE) {
                // An IDLE state that comes with a response explains why an acquire failed, using
                // the response code. Without a response, the release status explains why the floor
                // was lost.
                if (prm.getIsRxResponse()) {
                    if (prm.getCode() == pjsip_status_code.PJSIP_SC_OTHER_ACQUIRED.swigValue()) {
                        r = TalkResponseState.TALK_RESPONSE_STATE_OCCUPIED;
                    } else if (prm.getCode() == pjsip_status_code.PJSIP_SC_BUSY_HERE.swigValue()) {
                        r = TalkResponseState.TALK_RESPONSE_STATE_BUSY;
                    } else if (prm.getCode() == pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT.swigValue()) {
                        r = TalkResponseState.TALK_RESPONSE_STATE_TIMEOUT;
                    } else if (prm.getCode() == pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE.swigValue()) {
                        r = TalkResponseState.TALK_RESPONSE_STATE_TIMEOUT;
                    } else {
                        r = TalkResponseState.TALK_RESPONSE_STATE_NONE;
                    }
                } else {
                    if (prm.getReleaseStatus() == pjsip_status_code.PJSIP_SC_BUSY_HERE.swigValue()) {
                        r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_BUSY;
                    } else if (prm.getReleaseStatus() == pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT.swigValue()) {
                        r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_UNAVAILABLE;
                    } else if (prm.getReleaseStatus() == pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.swigValue()) {
                        r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_TIMEOUT;
                    } else if (prm.getReleaseStatus() == pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE.swigValue()) {
                        r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_NOT_ONLINE;
                    } else if (prm.getReleaseStatus() == pjsip_status_code.PJSIP_SC_GONE.swigValue()) {
                        r = TalkResponseState.TALK_RESPONSE_RELEASE_STATE_INTERRUPT;
                    } else {
                        r = TalkResponseState.TALK_RESPONSE_STATE_NONE;
                    }
                }
            }

            // The first listed talker becomes the current talker. onRecordAudio falls back to it
            // when a sentence has no entry in mTalkers.
            ArrayList<String> talkList = getTalkerList(msgBody, newState);
            mCurrentTalkerId = talkList.size() > 0 ? talkList.get(0) : null;
            // The previous mTalkState is passed as the old state, and it is overwritten only after
            // the callback.
            mGroupStatusCallback.onTalkStateChange(mTalkState, newState, r, talkList.toArray(new String[0]));

            if (mTalkState != newState) {
                mTalkState = newState;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While talking, the local user is the only talker. Otherwise the JSON "owner" field, either a
     * string or an array, lists the talkers, each cut at '@'. For example, {"owner":"u1@d"} gives
     * [u1] and {"owner":["u1@d","u2@d"]} gives [u1, u2]. An empty body gives an empty list.
     */
    private ArrayList<String> getTalkerList(String messageBody, MicroCallTalkState currentTalkState) {
        ArrayList<String> talkers = new ArrayList<>();
        if (currentTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
            talkers.add(mKernel.getUserInfo().getUserName());
        } else {
            if (!messageBody.isEmpty()) {
                LogUtil.d("GroupCall", "msg body:" + messageBody);
                JSONObject jsonObject = null;
                String owner = null;
                try {
                    jsonObject = (JSONObject) new JSONTokener(messageBody).nextValue();
                    // owner holds a string only when "owner" is not an array. An absent field
                    // gives "", which leads to the array branch, and that branch finds nothing.
                    owner = jsonObject.optJSONArray("owner") == null ? jsonObject.optString("owner") : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (owner != null && !owner.isEmpty()) {
                    String[] ownerArray = owner.split("@");
                    if (ownerArray.length >= 1) {
                        talkers.add(ownerArray[0]);
                    }
                } else {
                    if (jsonObject != null && jsonObject.optJSONArray("owner") != null) {
                        JSONArray ownerList = jsonObject.optJSONArray("owner");
                        for (int i = 0; i < ownerList.length(); i++) {
                            String ownerItem = ownerList.optString(i);
                            // Empty array entries are logged and skipped, so the list holds only
                            // non-empty ids.
                            if (TextUtils.isEmpty(ownerItem)) {
                                LogUtil.e("VOIPENGINE", "Invalid owner:" + ownerItem);
                            } else {
                                String[] ownerArray = ownerItem.split("@");
                                if (ownerArray.length >= 1) {
                                    talkers.add(ownerArray[0]);
                                }
                            }
                        }
                    }
                }
            }
        }
        return talkers;
    }

    /**
     * Any value outside the defined constants is reported as QUIT.
     */
    private GroupCallState toUiCallState(int kernelGroupStatus) {
        GroupCallState state;
        switch(kernelGroupStatus) {
            case STATUS_EMPTY:
                state = GroupCallState.EMPTY;
                break;
            case STATUS_CALLING:
            case STATUS_WAITING:
                state = GroupCallState.WAIT_JOIN;
                break;
            case STATUS_MEMBER:
                state = GroupCallState.MEMBER;
                break;
            case STATUS_QUIT:
                state = GroupCallState.QUIT;
                break;
            case STATUS_RESTORED:
                state = GroupCallState.RESTORED;
                break;
            default:
                state = GroupCallState.QUIT;
                break;
        }
        return state;
    }

    /**
     * Make a group call, for creating or joining a group.
     */
    private void doMakeGroupCall(String targetUri, String operate, HashSet<String> members){
        if (targetUri == null || operate == null || mGroupName == null){
            LogUtil.e(TAG, "Invalid targetUri:" + targetUri + ", operate:" + operate
            + ", groupName:" + mGroupName + ", members:" + members);
            return;
        }

        // A missing wrapper is recreated here without recovery, because this request starts a new
        // dialog.
        if (mCall == null) {
            mCall = new CallWrapper(this, mAccount);
        }

        if (targetUri.isEmpty() || operate.isEmpty()){
            LogUtil.e(TAG, "Invalid targetUri:" + targetUri + ", operate:" + operate
                    + ", groupName:" + mGroupName);
            return;
        }

        CallOpParam prm = new CallOpParam();
        prm.getOpt().setAudioCount(1);
        prm.getOpt().setVideoCount(0);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.0");
            jsonObject.put("operate", operate);
            jsonObject.put("name", mGroupName);

            if (members != null && members.size() > 0){
                JSONArray jsonArray = new JSONArray();
                Iterator<String> memIter = members.iterator();
                while (memIter.hasNext()) {
                    String member = memIter.next();
                    // Empty ids are skipped. If every id is empty, the method returns without
                    // sending, instead of sending an empty member_ids array.
                    if(member.isEmpty())
                        continue;

                    member = member + "@" + "users.talk.example";
                    jsonArray.put(member);
                }

                if (jsonArray.length() <= 0) {
                    LogUtil.e(TAG, "No members:" + members);
                    return;
                }

                jsonObject.put("member_ids", jsonArray);
            }
            // Sent on every INVITE, including a join with no member list, so the server can
            // compare it with its own revision.
            jsonObject.put("client_revision", this.mGroupRevision);
        }catch (Exception e) {
            LogUtil.e(TAG, "exception" + e.getMessage());
            return;
        }

        SipHeader sipHeader = new SipHeader();
        sipHeader.setHName("Accept");
        sipHeader.setHValue("application/json;schema=group");
        prm.getTxOption().getHeaders().add(sipHeader);
        prm.getTxOption().setContentType("application/json;schema=group");
        prm.getTxOption().setMsgBody(jsonObject.toString());

        LogUtil.d(TAG, "body: " + jsonObject);

        try {
            LogUtil.d(TAG, "make or join group, targetUri:" + targetUri);
            mCall.makeMicroCall(targetUri, prm);
        } catch (java.lang.Exception e) {
            LogUtil.e(TAG, "exception" + e.getMessage());
        }
    }

    /**
     * Change member of the group call
     * @param operate Group operation
     * @param members List of remote party
     */
    private void doChangeMember(String operate, String[] members){
        // An INFO request needs an existing dialog, so a restored instance first recovers its
        // wrapper.
        checkPJSUACall();
        CallSendRequestParam prm = new CallSendRequestParam();
        prm.setMethod("INFO");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.0");
            jsonObject.put("operate", operate);

            if (members != null && members.length > 0){
                JSONArray jsonArray = new JSONArray();
                for (String member : members) {
                    if(member.isEmpty())
                        continue;

                    member = member + "@" + "users.talk.example";
                    jsonArray.put(member);
                }

                if (jsonArray.length() <= 0) {
                    LogUtil.e(TAG, "No members:" + members);
                    return;
                }

                jsonObject.put("member_ids", jsonArray);
                jsonObject.put("client_revision", this.mGroupRevision);
            }
        }catch (Exception e) {
            LogUtil.e(TAG, "exception" + e.getMessage());
            return;
        }

        SipHeader sipHeader = new SipHeader();
        sipHeader.setHName("Accept");
        sipHeader.setHValue("application/json;schema=group");
        prm.getTxOption().getHeaders().add(sipHeader);
        prm.getTxOption().setContentType("application/json;schema=group");
        prm.getTxOption().setMsgBody(jsonObject.toString());

        LogUtil.d(TAG, "body: " + jsonObject);

        try {
            LogUtil.d(TAG, "change group member, group id:" + mGroupID);
            mCall.sendRequestUseAccRoute(prm);
        } catch (java.lang.Exception e) {
            LogUtil.e(TAG, "exception" + e.getMessage());
        }
    }

    /**
     * The decline body carries only version and operate. It is sent to the group URI through the
     * wrapper's decline path, not as an INFO request.
     */
    private void doDecline() {
        checkPJSUACall();

        CallOpParam prm = new CallOpParam();
        prm.getOpt().setAudioCount(1);
        prm.getOpt().setVideoCount(0);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.0");
            jsonObject.put("operate", "decline");
        }catch (Exception e) {
            LogUtil.e(TAG, "exception" + e.getMessage());
            return;
        }

        SipHeader sipHeader = new SipHeader();
        sipHeader.setHName("Accept");
        sipHeader.setHValue("application/json;schema=group");
        prm.getTxOption().getHeaders().add(sipHeader);
        prm.getTxOption().setContentType("application/json;schema=group");
        prm.getTxOption().setMsgBody(jsonObject.toString());

        LogUtil.d(TAG, "body: " + jsonObject);

        try {
            String targetUri = String.format("sip:%s", mGroupID);
            LogUtil.d(TAG, "change group member, targetUri:" + targetUri);
            mCall.declineGroupInvite(targetUri, prm);
        } catch (Exception e) {
            LogUtil.e(TAG, "exception" + e.getMessage());
        }
    }

    /**
     * Maps each native talk state to a MicroCallTalkState one to one. An unknown value fails the
     * assert only when assertions are enabled, and otherwise becomes IDLE.
     */
    private MicroCallTalkState convertTalkState(daltedex_talk_state s) {
        MicroCallTalkState state;
        if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE) {
            state = MicroCallTalkState.MICROCALL_TALK_STATE_IDLE;
        } else  if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_APPLYTALK) {
            state = MicroCallTalkState.MICROCALL_TALK_STATE_APPLYTALK;
        } else  if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_LISTENING) {
            state = MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING;
        } else  if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_TALKING) {
            state = MicroCallTalkState.MICROCALL_TALK_STATE_TALKING;
        } else  if (s == daltedex_talk_state.DALTEDEX_TALK_STATE_RECORD_PLAYING) {
            state = MicroCallTalkState.MICRO_CALL_TALK_STATE_PLAYING_SOUND;
        } else {
            assert (false);
            state = MicroCallTalkState.MICROCALL_TALK_STATE_IDLE;
        }
        return state;
    }

    /**
     * When the kernel reconnects, only RESTORED groups rejoin. join then either marks the group
     * MEMBER from the stored dialog or sends a fresh INVITE.
     */
    @Override
    public void onNotifyConnected() {
        if (mGroupStatus == STATUS_RESTORED) {
            join();
        }
    }

    @Override
    public void onNotifyDisconnected() {
    }

    @Override
    public boolean hasCallWrapper() {
        return mCall != null;
    }

    /**
     * Adopts a wrapper created elsewhere. Any wrapper still held is deleted first so that two
     * native call objects are never attached to this group.
     */
    @Override
    public void replaceCallWrapper(CallWrapper cw) {
        if (mCall != null) {
            LogUtil.w(TAG, "replaceCallWrapper expects mCall to be null, but it is %s", mCall.toString());
            mCall.delete();
            mCall = null;
        }

        mCall = cw;

        try {
            LogUtil.i(TAG, "Call wrapper replaced, mCall ID: %d, mCall peer: %s, proxy peer: %s",
                    mCall.getId(), mCall.getInfo().getRemoteUri(), ((GroupCallProxy)mGroupStatusCallback).getGroupID());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set a group callback
     * @param callback group callback
     */
    public void setGroupCallback(IKernelGroupNotify callback){
        mGroupStatusCallback = callback;
    }

    public boolean isSilent() {
        return mIsSilent;
    }

    public void setSilent(boolean isSilent) {
        this.mIsSilent = isSilent;
    }


    public GroupCallState getGroupCallState(){
        return toUiCallState(mGroupStatus);
    }

    public GroupCallState getInitialGroupCallState(){
        return toUiCallState(mInitialStatus);
    }

    /**
     * Sets the status without running the enter hooks and without notifying the callback. Values
     * outside 0..5 are rejected with a warning.
     */
    public void setGroupCallState(int groupStatus){
        if (groupStatus >= STATUS_EMPTY && groupStatus <= STATUS_RESTORED)
            mGroupStatus = groupStatus;
        else
            LogUtil.w(TAG, "Invalid groupStatus:" + groupStatus);
    }

    public MicroCallTalkState getGroupTalkState(){
        return mTalkState;
    }

    /**
     * Sends the silent flag as a set-profile request. The callback hears of the change only when
     * the flag differs, and mIsSilent is updated before sending, whether or not the send succeeds.
     */
    public void sendSetSilent(boolean isSilent) {
        checkPJSUACall();

        CallOpParam prm = new CallOpParam();
        prm.getOpt().setAudioCount(1);
        prm.getOpt().setVideoCount(0);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.0");
            jsonObject.put("operate", "set-profile");
            jsonObject.put("name", "");
            jsonObject.put("icon", "");
            jsonObject.put("silent", isSilent);
            if (mGroupStatusCallback != null && isSilent != mIsSilent) {
                ContentValues contentValues = new ContentValues();
                // The key is the string form of 5, and the value is the new silent flag for the
                // profile listener.
                contentValues.put(String.valueOf(5), isSilent);
                mGroupStatusCallback.onGroupProfileChanged(contentValues);
            }

            mIsSilent = isSilent;
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
            return;
        }

        SipHeader sipHeader = new SipHeader();
        sipHeader.setHName("Accept");
        sipHeader.setHValue("application/json;schema=group");
        sipHeader.setHValue("application/json;schema=group");
        prm.getTxOption().getHeaders().add(sipHeader);
        prm.getTxOption().setContentType("application/json;schema=group");
        prm.getTxOption().setMsgBody(jsonObject.toString());

        LogUtil.d(TAG, "body: " + jsonObject);

        try {
            String userUri = mAccount.getInfo().getUri();
            LogUtil.d(TAG, "set slient, mGroupID:" + mGroupID + ", userUri:" + userUri);
            mCall.setGroupUserProfile(isSilent, prm);
        } catch (java.lang.Exception e) {
            LogUtil.e(TAG, "exception" + e.getMessage());
        }
    }

    /**
     * Rejects null, empty and whitespace-only names. mGroupName is not changed here, because the
     * new name arrives later through group info data.
     */
    public void sendSetGroupName(String groupName){
        checkPJSUACall();
        if (groupName == null || groupName.isEmpty() || TextUtils.isEmpty(groupName.trim())){
            LogUtil.e(TAG, "setGroupName, invalid groupName:" + groupName);
            return;
        }

        CallSendRequestParam prm = new CallSendRequestParam();
        prm.setMethod("INFO");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.0");
            jsonObject.put("operate", "set");
            jsonObject.put("name", groupName);
        }catch (Exception e) {
            LogUtil.e(TAG, "exception" + e.getMessage());
            return;
        }
        SipHeader sipHeader = new SipHeader();
        sipHeader.setHName("Accept");
        sipHeader.setHValue("application/json;schema=group");
        sipHeader.setHValue("application/json;schema=group");
        prm.getTxOption().getHeaders().add(sipHeader);
        prm.getTxOption().setContentType("application/json;schema=group");
        prm.getTxOption().setMsgBody(jsonObject.toString());
        LogUtil.d(TAG, "body: " + jsonObject);
        try {
            mCall.sendRequestUseAccRoute(prm);
        } catch (java.lang.Exception e) {
            LogUtil.e(TAG, "exception" + e.getMessage());
        }
    }

    public void playRecordedSoundRealtime(byte[] soundStream, boolean playLocal){
        // Plays sound only as a member with an idle floor, so it never competes with live talking
        // or a pending request.
        if (mGroupStatus != STATUS_MEMBER) {
            LogUtil.i(TAG, "Invalid mGroupStatus:" + mGroupStatus);
            return;
        }

        MicroCallTalkState talkState = getMicroTalkState();
        if (talkState != MicroCallTalkState.MICROCALL_TALK_STATE_IDLE) {
            LogUtil.i(TAG, "Invalid talkState:" + talkState);
            return;
        }

        checkPJSUACall();
        // The native player is addressed by the wrapper id. playLocal is passed straight through.
        TalkAudioJNI.startPlayRemote(mCall.getId(), soundStream, playLocal, "");
    }

    public void stopPlayRecordedSoundRealtime() throws Exception{
    }

    /**
     * Ends the native call and removes this group from the kernel. Without a wrapper (id -1) only
     * the no-op pjDelete runs before removal.
     */
    private void close() {
        if (this.getId() == -1) {
            LogUtil.d(TAG, "finally delete a Call");
            pjDelete();
        } else {
            try {
                pjsip_inv_state state = mCall.getInfo().getState();
                // When the native call is already in the NULL state, deletion is left to
                // onCallRecycled, and this return also skips removal from the kernel.
                if (state == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
                    LogUtil.d(TAG, "schedule delete Call: " + mCall.getId());
                    return;
                } else {
                    LogUtil.d(TAG, "finally delete Call " + mCall.getId());
                    pjDelete();
                }
            } catch (Exception e) {
                // If reading the state throws, the wrapper is kept but the group is still removed
                // from the kernel.
                LogUtil.e(TAG, "exception in PjCall.delete. " + e.getMessage());
            }
        }

        mKernel.removeCall(this);
    }

    /**
     * After this, mCall is null and getId returns -1, so a repeated call only logs.
     */
    private void pjDelete() {
        LogUtil.d(TAG, "GroupCall.pjDelete, mGroupID: %s", mGroupID);
        if (mCall != null) {
            CallOpParam cp = new CallOpParam();
            mCall.setOpParamOfDel(cp);
            mCall.delete();
            mCall = null;
        } else {
            LogUtil.d(TAG, "mCall is already null");
        }
    }

    /**
     * Only 200 responses are handled. The body is dispatched on its "operate" field, ignoring
     * case: "data" updates members and name, and "set-profile" updates the silent flag. Any other
     * body is logged.
     */
    public void onReceiveGroupInfo(OnGroupInfoParam prm){
        LogUtil.i(TAG, "onReceiveGroupInfo begin");
        if (prm.getCode() != pjsip_status_code.PJSIP_SC_OK.swigValue()) {
            LogUtil.i(TAG, "Response not OK, code:" + prm.getCode() + ", reason:" + prm.getReason());
            return;
        }

        try {
            String msgBody = new String(prm.getMsgBody());
            LogUtil.i(TAG, "msg body:" + msgBody);

            JSONObject jsonObject = (JSONObject) new JSONTokener(msgBody).nextValue();
            String operate = jsonObject.optString("operate");
            if (operate.equalsIgnoreCase("data")) {
                onReceiveGroupInfoData(jsonObject);
            } else if (operate.equalsIgnoreCase("set-profile")) {
                onReceiveGroupUserProfileRsp(jsonObject);
            } else {
                LogUtil.i(TAG, "No process msgBody:" + msgBody);
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
    }

    /**
     * Call internally on receiving group info data
     * @param jsonObject data to be process
     */
    private void onReceiveGroupInfoData(JSONObject jsonObject) {
        String invitorId = "";
        HashMap<String, GroupMember> tempMembers = new HashMap<>();
        try {
            String operate = jsonObject.optString("operate");
            if (operate != null && !operate.equalsIgnoreCase("data")){
                LogUtil.e(TAG, "Invalid msgBody:" + jsonObject);
                return;
            }

            // revision may be absent; only check it when present
            if(!jsonObject.isNull("revision")) {
                long revision = jsonObject.optLong("revision");
                if (setGroupRevision(revision) == false) {
                    return;
                }
            }

            invitorId = jsonObject.optString("invitor_id");

            JSONArray memberArray = jsonObject.optJSONArray("members");
            if (memberArray != null){
                int arrayLength = memberArray.length();
                for (int i = 0; i < arrayLength; i++ ) {
                    JSONObject member = (JSONObject)memberArray.get(i);
                    GroupMember groupMember = new GroupMember(member);
                    // Members with an empty URI are skipped because the URI is the map key.
                    if (!groupMember.getUri().isEmpty()) {
                        tempMembers.put(groupMember.getUri(), groupMember);
                    } else {
                        LogUtil.e(TAG, "Invalid group member:" + member);
                    }
                }
            }

            String groupName = jsonObject.optString("name");
            // The name is reported even when no member changed. The key is the string form of 2.
            if (groupName != null && !groupName.equals(mGroupName)) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(String.valueOf(2), groupName);

                mGroupName = groupName;
                mGroupStatusCallback.onGroupProfileChanged(contentValues);
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
            return;
        }

        // Check group member changes
        ArrayList<GroupMember> newMembers    = new ArrayList<>();
        ArrayList<GroupMember> changedMembers = new ArrayList<>();
        ArrayList<GroupMember> leaveMembers  = new ArrayList<>();

        Set<Map.Entry<String, GroupMember>> memberSet = tempMembers.entrySet();
        Iterator<Map.Entry<String, GroupMember>> memberIter = memberSet.iterator();
        while (memberIter.hasNext()) {
            Map.Entry<String, GroupMember> entryItem = memberIter.next();
            String memberKey = entryItem.getKey();
            GroupMember memberValue = entryItem.getValue();
            if (mMembers.containsKey(memberKey)) {
                GroupMember oldMember = mMembers.get(memberKey);
                if (!memberValue.equals(oldMember)) {
                    GroupMember member = new GroupMember(memberValue);
                    // New and changed members are added only when their copy is not null. Leaving
                    // members are copied without that check.
                    if (!member.isNull()) {
                        changedMembers.add(member);
                    }
                }

                continue;
            }

            GroupMember member = new GroupMember(memberValue);
            if (!member.isNull()) {
                newMembers.add(member);
            }
        }

        Iterator<Map.Entry<String, GroupMember>> oldMemberIter = mMembers.entrySet().iterator();
        while (oldMemberIter.hasNext()) {
            Map.Entry<String, GroupMember> entryItem = oldMemberIter.next();
            String memberKey = entryItem.getKey();
            GroupMember memberValue = entryItem.getValue();
            if (tempMembers.containsKey(memberKey)) {
                continue;
            }

            GroupMember member = new GroupMember(memberValue);
            leaveMembers.add(member);
        }

        LogUtil.d(TAG, "onReceiveGroupInfoData: newMembers:" + newMembers
                + ", changedMembers:" + changedMembers
                + ", leaveMembers:" + leaveMembers
                + ", invitorId:" + invitorId);

        // The map is replaced only when something differs, and only after the callback has seen
        // the three lists. The invitor id is passed without its domain.
        if (!newMembers.isEmpty() || !changedMembers.isEmpty() || !leaveMembers.isEmpty()){
            GroupMember[] tempMemberArray = {};
            mGroupStatusCallback.onMemberChanged(newMembers.toArray(tempMemberArray), changedMembers.toArray(tempMemberArray), leaveMembers.toArray(tempMemberArray), pruneUserIdSuffix(invitorId));
            mMembers = tempMembers;
        }
    }

    /**
     * Drops everything from the first '@'. For example, "u1@d" becomes "u1". A null id or one
     * without '@' is returned unchanged.
     */
    private String pruneUserIdSuffix(String userId) {
        String ret = userId;
        if (userId != null && userId.contains("@")) {
            ret = userId.split("@")[0];
        }

        return ret;
    }

    /**
     * Call internally when group profile changed
     * @param jsonObject data to be process
     */
    private void onReceiveGroupUserProfileRsp(JSONObject jsonObject) {
        String userUri = "";
        try {
            userUri = mAccount.getInfo().getUri();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] strArray = userUri.split("<sip:|<sips:|;transport=|>");
        if (strArray.length >= 2) {
            userUri = strArray[1];
        }

        GroupMember groupMember = mMembers.get(userUri);
        if (groupMember == null) {
            LogUtil.i(TAG, "Response not OK, msgBody:" + jsonObject + ", userUri:" + userUri);
        } else {
            if (jsonObject.has("silent")) {
                boolean isSilent = jsonObject.optBoolean("silent");
                if (isSilent != mIsSilent) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(String.valueOf(5), isSilent);

                    // The callback is notified before mIsSilent is updated, which is the same
                    // order sendSetSilent uses.
                    mGroupStatusCallback.onGroupProfileChanged(contentValues);
                    mIsSilent = isSilent;
                }
            }
        }
    }

    /**
     * Resends the current name and silent flag as a set-profile request when the native side asks
     * for a sync. The requested sync fields are only logged.
     */
    public void onSyncGroupProfile(OnSyncGroupProfileParam prm) {
        LogUtil.d(TAG, "onSyncGroupProfile, syncFields:" + prm.getSyncFields());
        CallOpParam callOpParam = new CallOpParam();
        callOpParam.getOpt().setAudioCount(1);
        callOpParam.getOpt().setVideoCount(0);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.0");
            jsonObject.put("operate", "set-profile");
            jsonObject.put("name", mGroupName);
            jsonObject.put("icon", "");
            jsonObject.put("silent", mIsSilent);
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
            return;
        }

        SipHeader sipHeader = new SipHeader();
        sipHeader.setHName("Accept");
        sipHeader.setHValue("application/json;schema=group");
        sipHeader.setHValue("application/json;schema=group");
        callOpParam.getTxOption().getHeaders().add(sipHeader);
        callOpParam.getTxOption().setContentType("application/json;schema=group");
        callOpParam.getTxOption().setMsgBody(jsonObject.toString());

        LogUtil.d(TAG, "body: " + jsonObject);

        try {
            String userUri = mAccount.getInfo().getUri();
            LogUtil.d(TAG, "set slient, mGroupID:" + mGroupID + ", userUri:" + userUri);
            mCall.setGroupUserProfile(mIsSilent, callOpParam);
        } catch (java.lang.Exception e) {
            LogUtil.e(TAG, "exception" + e.getMessage());
        }
    }

    public void onTalkPrompt(OnTalkPromptParam prm) {
        LogUtil.d(TAG, "onTalkPrompt, msgBody: %s", prm.getMsgBody());
        // Only the body "local" leads to a prompt. Any other body is ignored.
        if (prm.getMsgBody().equals("local")) {
            mGroupStatusCallback.onTalkPrompt(TalkPromptType.CONTINUE_LISTEN_AFTER_NO_RTP);
        }
    }

    /**
     * Passes a recorded sentence to the callback. Audio that fails the quality check is dropped
     * before any talker bookkeeping, so its mTalkers entry stays.
     */
    public void onRecordAudio(OnRecordAudioParam prm) {
        if (!prm.getQualityPassed()) {
            LogUtil.i("VOIPENGINE", "Poor audio quality, ignore it");
            return;
        }

        if (mGroupStatusCallback != null) {
            byte[] soundStream = prm.getAudioBuf();
            if (soundStream != null && soundStream.length > 0) {
                // The talker comes from the onNotifyTalker entry for this room and sentence. For
                // example, room 3 and sentence 17 look up "3_17". If there is no entry, the last
                // current talker is used.
                String talkerKey = String.format("%d_%d", prm.getRoomId(), prm.getSentenceId());
                String talkerId = mTalkers.get(talkerKey);
                if (talkerId == null) {
                    talkerId = mCurrentTalkerId;
                }

                // The native start time is scaled by 1000 before it is passed on. For example, 12
                // becomes 12000. The long literal keeps large values from overflowing int.
                long startTime = prm.getStartTime() * 1000L;

                mGroupStatusCallback.onRecordSoundCallback(talkerId, soundStream, startTime, prm.getDuration(),
                        !prm.getPlayed(), prm.getIsMine(), prm.getRoomId(), prm.getSentenceId(),
                        prm.getQualityPassed());

                // Clearing both the fallback talker and the entry keeps a later sentence from
                // inheriting this talker.
                mCurrentTalkerId = null;
                mTalkers.remove(talkerKey);
            } else {
                LogUtil.e("VOIPENGINE",
                        "Fatal, get null record audio data. startTime:%u, duration:%u",
                        prm.getStartTime(), prm.getDuration());
            }
        }
    }

    public void onSendRecordAudio(OnSendRecordAudioParam prm) {
        if (mGroupStatusCallback != null) {
            // Both room and sentence ids must be positive. Otherwise the event is logged and not
            // forwarded.
            if (prm.getRoomId() > 0 && prm.getSentenceId() > 0) {
                mGroupStatusCallback.onSendRecordSoundCallback(prm.getRoomId(), prm.getSentenceId(), prm.getNeedUpload());
            } else {
                LogUtil.e("VOIPENGINE", "Fatal, invalid roomId:"
                        + prm.getRoomId() + ", sentenceId:" + prm.getSentenceId());
            }
        }
    }

    /**
     * Records who holds the floor. The current talker always updates. The room and sentence entry
     * and the callback happen only for busy notices or when both ids are positive. For example,
     * room 0 and sentence 0 without a busy notice update only mCurrentTalkerId.
     */
    public void onNotifyTalker(OnNotifyTalkerParam prm) {
        if (mGroupStatusCallback != null) {
            String talkerId = null;
            // Cuts the talker at '@'. For example, "u1@d" gives "u1".
            String[] talkerArray = prm.getTalker().split("@");
            if (talkerArray.length >= 1) {
                talkerId = talkerArray[0];
            }

            mCurrentTalkerId = talkerId;

            if (prm.getIsNotifyWhenBusy() || (prm.getRoomId() > 0 && prm.getSentenceId() > 0)) {

                String talkerKey = String.format("%d_%d", prm.getRoomId(), prm.getSentenceId());
                mTalkers.put(talkerKey, talkerId);

                mGroupStatusCallback.onNotifyTalker(talkerId, prm.getRoomId(), prm.getSentenceId(), prm.getIsNotifyWhenBusy());
            }
        }
    }

    public void onGroupUserNotSilent(GroupMember member) {
        if (mGroupStatusCallback != null) {
            mGroupStatusCallback.onGroupUserNotSilent(member);
        }
    }

    public void onMemberDecline(GroupMember[] invitees) {
        if (mGroupStatusCallback != null) {
            LogUtil.d(TAG, "onMemberDecline, invitees count: %d", invitees.length);
            mGroupStatusCallback.onMemberDecline(invitees);
        }
    }

    public String getCurrentTalkerId() {
        return this.mCurrentTalkerId;
    }

    public void onErrorReport(OnErrorReportParam prm) {
        if (mGroupStatusCallback != null) {
            LogUtil.d("VOIPENGINE", "onErrorReport category:" + prm.getCategory()
                    + ", orgErrorCode:"+ prm.getOrgErrorCode()
                    + ", pjErrorCode:" + prm.getPjErrorCode());
            mGroupStatusCallback.onErrorReport(prm.getCategory(), prm.getOrgErrorCode(), prm.getPjErrorCode());
        }
    }

    /**
     * Only VIDEO requests are sent, through the wrapper. Other types are ignored, and exceptions,
     * including a missing wrapper, are printed.
     */
    public void sendRawRequest(RawRequestType type, String content) {
        LogUtil.d(getClass(), "sendRawRequest, content: %s", content);
        if (type == RawRequestType.VIDEO) {
            try {
                mCall.send3rdPartyVideoRequest(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Incoming third-party video bodies follow the same path as raw VIDEO requests.
     */
    public void on3rdPartyVideo(On3rdPartyVideoParam prm) {
        onReceiveRawRequest(RawRequestType.VIDEO, prm.getJsonBody());
    }

    public void onReceiveRawRequest(RawRequestType type, String content) {
        LogUtil.d(this.getClass(), "onReceiveRawRequest, type: %s content: %s", type.toString(), content);

        if (mGroupStatusCallback != null) {
            mGroupStatusCallback.onReceiveRawRequest(type, content);
        }
    }

    /**
     * Returns -1 when there is no wrapper. close uses -1 to tell that case apart.
     */
    public int getId() {
        return mCall != null ? mCall.getId() : -1;
    }

    /**
     * The native side has recycled the call, so the wrapper is deleted here. This finishes the
     * deletion that close left open when the state was NULL.
     */
    public void onCallRecycled(OnCallRecycledParam prm) {
        LogUtil.d(this.getClass(), "onCallRecycled, peerId: %s", this.mGroupID);
        pjDelete();
    }
}
