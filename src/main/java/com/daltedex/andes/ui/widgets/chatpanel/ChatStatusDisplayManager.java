/*
 * Turns call, talk, group and voice-record events into a chat status type plus optional argument
 * text, and pushes it to the registered display delegates. Events arrive through the
 * IKernelStatusChangeListener callbacks and the public event methods, and each one maps its state
 * to a ChatStatusType. All sends go through the three-argument updateChatStatusType, which
 * notifies every registered delegate and then records the status for the peer. onPeerInfoUpdated
 * rebuilds a peer's status from its live call or group call object, or from the recorded status
 * when that status carries the reserved flag.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.GroupStatusChangeInfo;
import com.daltedex.andes.actionmanager.engine.GroupStatusChangeType;
import com.daltedex.andes.actionmanager.engine.IKernelStatusChangeListener;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.TalkResponseState;

import java.util.HashMap;

public class ChatStatusDisplayManager implements IKernelStatusChangeListener {

    private static final String TAG = "ChatStatusDisplayManager";

    /**
     * Last status sent for each peerId, written by recordChatStatus after every send and read by
     * getChatStatus when onPeerInfoUpdated decides whether to replay a reserved status.
     */
    private HashMap<String,ChatStatusType > mChatStatusRecordMap = new HashMap<>();

    /**
     * At most one delegate per peerId; the key comes from the delegate's own PeerInfo at
     * registration time.
     */
    private HashMap<String, IChatStatusDisplayDelegate> mChatStatusDisplayDelegateMap = new HashMap<>();

    /**
     * When non-empty, default updates show EMOJI_TITLE with this text instead of SHOW_NAME with
     * the delegate's default text.
     */
    private String mEmojiTabName;

    public void registerChatStatusDisplayDelegate(IChatStatusDisplayDelegate chatStatusDisplayDelegate) {
        if (chatStatusDisplayDelegate == null || chatStatusDisplayDelegate.getPeerInfo() == null) {
            return;
        }
        String peerId = chatStatusDisplayDelegate.getPeerInfo().peerId;
        // The first delegate registered for a peerId is kept; a later delegate for the same peer
        // is ignored until the first is unregistered.
        if (!mChatStatusDisplayDelegateMap.containsKey(peerId)) {
            mChatStatusDisplayDelegateMap.put(peerId, chatStatusDisplayDelegate);
        }
    }

    public void unregisterChatStatusDisplayDelegate(IChatStatusDisplayDelegate chatStatusDisplayDelegate) {
        if (chatStatusDisplayDelegate == null || chatStatusDisplayDelegate.getPeerInfo() == null) {
            return;
        }
        String peerId = chatStatusDisplayDelegate.getPeerInfo().peerId;
        // Removal is by peerId only, so any delegate whose PeerInfo has this peerId removes
        // whatever delegate is stored under it.
        if (mChatStatusDisplayDelegateMap.containsKey(peerId)) {
            mChatStatusDisplayDelegateMap.remove(peerId);
        }
    }

    /**
     * Sets the status from current state rather than from an event, so previous talk state and
     * response state are passed as null. Those nulls make updateTalkStatus fall back to the
     * default status for any talk state other than listening, talking or playing sound.
     */
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        TLog.d(TAG, String.format("onPeerInfoUpdated: peerInfo = [%s], mChatStatusDisplayDelegateMap = [%s]", peerInfo, mChatStatusDisplayDelegateMap));
        MicroCallActionManager actionManager = MicroCallActionManager.getInst();

        // peerType 0: one-to-one peer, 1: group peer
        if (peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            MicroCallInterface microCallInterface = actionManager.getMicroCallInterface(peerInfo.peerId);
            if (microCallInterface != null) {
                // In a talk-state call only the talk state is shown; every other call state goes
                // through the call-state mapping with the live disconnect reason and caller flag.
                if (microCallInterface.getMicroCallState() == MicroCallState.MICROCALL_STATE_TALK) {
                    updateTalkStatus(peerInfo, null, microCallInterface.getMicroTalkState(), null);
                } else {
                    onCallStatusChange(peerInfo, microCallInterface.getMicroCallState(), microCallInterface.getMicroCallDisconnectedState(), microCallInterface.isCaller());
                }
            } else {
                // With no live call, a recorded reserved status is replayed through the
                // two-argument update, so it is sent with null argument text. Any other recorded
                // status, or none, gives the default.
                ChatStatusType chatStatusType = getChatStatus(peerInfo);
                if (isReservedStatus(chatStatusType)) {
                    updateChatStatusType(peerInfo, chatStatusType);
                } else {
                    updateDefaultChatStatusType(peerInfo);
                }
            }
        } else if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            GroupCallInterface groupCallInterface = actionManager.getGroupCallInterface(peerInfo.peerId);
            if (groupCallInterface != null) {
                String currentTalkerId = groupCallInterface.getCurrentTalkerId();
                // A known current talker while listening shows that member's display name. This
                // check comes first, so it wins over the WAIT_JOIN, EMPTY and silent checks below.
                if (currentTalkerId != null && groupCallInterface.getMicroTalkState() == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                    String name = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(currentTalkerId).getDisplayName();
                    updateChatStatusType(peerInfo, ChatStatusType.GROUP_PEER_TALKING, name);
                } else if (groupCallInterface.getGroupCallState() == GroupCallState.WAIT_JOIN || groupCallInterface.getGroupCallState() == GroupCallState.EMPTY) {
                    updateChatStatusType(peerInfo, ChatStatusType.INITAIATE_CONNECT);
                } else {
                    // Silent mode hides the talk state. For example, a silent group in the talking
                    // state still shows GROUP_SET_SILENT.
                    if (groupCallInterface.isSilent()) {
                        updateChatStatusType(peerInfo, ChatStatusType.GROUP_SET_SILENT);
                    } else {
                        updateTalkStatus(peerInfo, null, groupCallInterface.getMicroTalkState(), null);
                    }
                }
            } else {
                updateDefaultChatStatusType(peerInfo);
            }
        }
    }

    // bit 0 of the property marks a status that is kept across peer info updates
    private boolean isReservedStatus(ChatStatusType status) {
        // A null status counts as not reserved, so a peer with nothing recorded falls through to
        // the default status.
        return status != null && (status.getProperty() & ChatStatusType.PROPERTY_RESERVED_STATUS) != 0;
    }

    @Override
    public void onCallStatusChange(PeerInfo peerInfo, MicroCallState prevState, MicroCallState currentState, MicroCallDisconnectedState disconnectedState, boolean isCaller) {
        TLog.d(TAG, String.format("onCallStatusChange: peerInfo = [%s], state:[%s->%s], disconnectedState = [%s]", peerInfo, prevState, currentState, disconnectedState));
        // The previous call state is only logged; the mapping depends on the current state, the
        // disconnect reason and the caller flag.
        onCallStatusChange(peerInfo, currentState, disconnectedState, isCaller);
    }

    @Override
    public void onTalkStatusChange(PeerInfo peerInfo, String currentSpeaker, MicroCallTalkState prevState, MicroCallTalkState currentState, TalkResponseState responseState) {
        TLog.d(TAG, String.format("onTalkStatusChange: peerInfo = [%s], currentSpeaker = [%s], state:[%s->%s], responseState = [%s]", peerInfo, currentSpeaker, prevState, currentState, responseState));
        // The speaker's name is shown only for group peers, only when a speaker id is given, and
        // only in the listening state. One-to-one peers and group events without a speaker go
        // through updateTalkStatus.
        if (!TextUtils.isEmpty(currentSpeaker) && peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP && currentState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING){
            UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(currentSpeaker);
            updateChatStatusType(peerInfo, ChatStatusType.GROUP_PEER_TALKING, userMetaInfo.getDisplayName());
        } else {
            updateTalkStatus(peerInfo, prevState, currentState, responseState);
        }
    }

    @Override
    public void onGroupStatusChange(PeerInfo peerInfo, GroupStatusChangeType changeType, GroupStatusChangeInfo info) {
        TLog.d(TAG, String.format("onGroupStatusChange: peerInfo = [%s], changeType = [%s], info = [%s]", peerInfo, changeType, info));

        // Change types without a case here send nothing and leave the recorded status unchanged.
        switch (changeType){
            case MEMBER_JOIN:
                String joinMemberString = getJoinMemberString(info);
                TLog.d(TAG, "joinMemberString = " + joinMemberString);
                // A join event whose member array is empty builds an empty string, so no join
                // status is sent.
                if (!TextUtils.isEmpty(joinMemberString)) {
                    updateChatStatusType(peerInfo, ChatStatusType.GROUP_PEER_JOIN, joinMemberString);
                }
                break;
            case MEMBER_LEAVE:
                // MEMBER_LEAVE and the name, unsilence and other-member cases below all resolve to
                // the default status, because the two-argument update maps SHOW_NAME and
                // GROUP_NAME_CHANGE there.
                updateChatStatusType(peerInfo, ChatStatusType.SHOW_NAME);
                break;
            case NAME_CHANGED:
                updateChatStatusType(peerInfo, ChatStatusType.GROUP_NAME_CHANGE);
                break;
            case ENABLE_SILENT:
                updateChatStatusType(peerInfo, ChatStatusType.GROUP_SET_SILENT);
                break;
            case DISABLE_SILENT:
                updateChatStatusType(peerInfo, ChatStatusType.GROUP_NAME_CHANGE);
                break;
            case GROUP_OTHER_MEMBER_STATE:
                updateChatStatusType(peerInfo, ChatStatusType.GROUP_NAME_CHANGE);
                break;
        }
    }

    // status 0: record started, 1: record failed, 2/3: record stopped or cancelled
    public void eventAsyncVoiceRecordStatusChange(PeerInfo peerInfo, int status) {
        switch (status){
            case 0:
                MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(peerInfo.peerId);
                // The 2G recording status needs both a 2G network and a live one-to-one call
                // object for the peer; with no call object it shows plain ASYNC_RECORDING even on
                // 2G.
                if (NetworkUtil.is2G(TPApplication.getAppContext()) && microCallInterface != null) {
                    updateChatStatusType(peerInfo, ChatStatusType.ASYNC_RECORDING_UNDER_2G);
                } else {
                    updateChatStatusType(peerInfo, ChatStatusType.ASYNC_RECORDING);
                }
                break;
            case 1:
                updateChatStatusType(peerInfo, ChatStatusType.ASYNC_RECORD_FAILED);
                break;
            case 2:
            case 3:
                updateChatStatusType(peerInfo, ChatStatusType.SHOW_NAME);
                break;
            // Any other status code sends nothing.
            default:
                break;
        }
    }

    /**
     * Joins the changed members' friend names, putting the separator before every name after the
     * first. For example, members named A and B give "A、B", and a single member gives just "A".
     */
    private String getJoinMemberString(GroupStatusChangeInfo changeInfo) {
        String ret = "";
        IGroupMember[] groupMembers = changeInfo.changedGroupMembers;
        for (int index=0;index<groupMembers.length;index++){
            if (index >= 1) ret = ret + "、";
            TLog.d(TAG, String.format("getJoinMemberString: groupMembers[%d].getId() = [%s]", index, groupMembers[index].getId()));
            ContactItem contactItem = ContactManager.getInst().getFriendByUserId(groupMembers[index].getId());
            ret = ret + contactItem.getName();
        }
        TLog.d(TAG, "getJoinMemberString: ret = " + ret);
        return ret;
    }

    /**
     * Maps a call state to a status. DECLINED and DECLINED_2G are shown only to the caller; the
     * callee in those cases, and any unlisted disconnect reason, gets the default status.
     */
    private void onCallStatusChange(PeerInfo peerInfo, MicroCallState currentState, MicroCallDisconnectedState disconnectedState, boolean isCaller) {
        if (currentState == MicroCallState.MICROCALL_STATE_CALLING) {
            updateChatStatusType(peerInfo, ChatStatusType.INITIATE_CALL);
        } else if (currentState == MicroCallState.MICROCALL_STATE_RINGING) {
            // Ringing means the peer is being alerted when this side is the caller, and an
            // incoming connection when it is not.
            updateChatStatusType(peerInfo, isCaller ? ChatStatusType.WAITING_PEER_ANSWER : ChatStatusType.INITAIATE_CONNECT);
        } else if (currentState == MicroCallState.MICROCALL_STATE_DISCONNECTED){
            if (disconnectedState == MicroCallDisconnectedState.ERROR) {
                updateChatStatusType(peerInfo, ChatStatusType.SERVER_ERROR);
            } else if (disconnectedState == MicroCallDisconnectedState.RING_TIMEOUT) {
                updateChatStatusType(peerInfo, ChatStatusType.TIMEOUT);
            } else if (disconnectedState == MicroCallDisconnectedState.DECLINED && isCaller) {
                updateChatStatusType(peerInfo, ChatStatusType.DECLINED);
            } else if (disconnectedState == MicroCallDisconnectedState.DECLINED_2G && isCaller) {
                updateChatStatusType(peerInfo, ChatStatusType.DECLINED_2G);
            } else if (disconnectedState == MicroCallDisconnectedState.CALLEE_TEMPORARILY_UNAVAILABLE) {
                updateChatStatusType(peerInfo, ChatStatusType.CALLEE_UNAVAILABLE);
            } else if (disconnectedState == MicroCallDisconnectedState.HANGUP) {
                updateChatStatusType(peerInfo, ChatStatusType.PEER_HANGUP);
            } else if (disconnectedState == MicroCallDisconnectedState.REQUEST_TIMEOUT) {
                updateChatStatusType(peerInfo, ChatStatusType.SERVER_CONNECT_FAILURE);
            } else {
                updateDefaultChatStatusType(peerInfo);
            }
        } else if (currentState == MicroCallState.MICROCALL_STATE_TALK) {
            // On entering the talk state, only the caller is shown that the peer accepted; the
            // callee sees the default name.
            if (isCaller) {
                updateChatStatusType(peerInfo, ChatStatusType.PEER_ACCEPT_CALL);
            } else {
                updateChatStatusType(peerInfo, ChatStatusType.SHOW_NAME);
            }
        } else {
            updateDefaultChatStatusType(peerInfo);
        }
    }

    /**
     * Listening, talking and playing sound each map straight to a status. Any other talk state is
     * decided by the response state and, for timeouts, by the previous talk state.
     */
    private void updateTalkStatus(PeerInfo peerInfo, MicroCallTalkState prevTalkState, MicroCallTalkState currentTalkState, TalkResponseState talkResponseState) {
        if (currentTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
            if (NetworkUtil.is2G(TPApplication.getAppContext())) {
                updateChatStatusType(peerInfo, ChatStatusType.LISTENING_NETWORK_2G);
            } else {
                updateChatStatusType(peerInfo, ChatStatusType.LISTENING);
            }
        } else if (currentTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
            // A release-unavailable response shows RELEASE_UNAVAILABLE even while the talk state
            // is still talking.
            if (talkResponseState == TalkResponseState.TALK_RESPONSE_RELEASE_STATE_UNAVAILABLE) {
                updateChatStatusType(peerInfo, ChatStatusType.RELEASE_UNAVAILABLE);
            } else {
                updateChatStatusType(peerInfo, ChatStatusType.TALKING);
            }
        } else if (currentTalkState == MicroCallTalkState.MICRO_CALL_TALK_STATE_PLAYING_SOUND) {
            updateChatStatusType(peerInfo, ChatStatusType.PLAYING_EMOTION);
        } else {
            // Tracks whether any response case sent a status, so that unmatched or null responses
            // fall back to the default once, at the end.
            boolean isChatStatusUpdated = false;
            if (talkResponseState != null) {
                switch (talkResponseState) {
                    case TALK_RESPONSE_STATE_BUSY:
                        updateChatStatusType(peerInfo, ChatStatusType.PEER_BUSY);
                        isChatStatusUpdated = true;
                        break;
                    case TALK_RESPONSE_RELEASE_STATE_BUSY:
                        updateChatStatusType(peerInfo, ChatStatusType.RELEASE_BUSY);
                        isChatStatusUpdated = true;
                        break;
                    case TALK_RESPONSE_STATE_TIMEOUT:
                        // A talk-request timeout means the peer is offline only when the previous
                        // state was APPLYTALK. For example, previous APPLYTALK with
                        // TALK_RESPONSE_STATE_TIMEOUT gives PEER_OFFLINE, while a null previous
                        // state gives the default.
                        if (prevTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_APPLYTALK) {
                            updateChatStatusType(peerInfo, ChatStatusType.PEER_OFFLINE);
                            isChatStatusUpdated = true;
                        }
                        break;
                    case TALK_RESPONSE_RELEASE_STATE_TIMEOUT:
                        // A release timeout is reported only when the previous state was TALKING.
                        if (prevTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
                            updateChatStatusType(peerInfo, ChatStatusType.RELEASE_TIMEOUT);
                            isChatStatusUpdated = true;
                        }
                        break;
                    case TALK_RESPONSE_RELEASE_STATE_UNAVAILABLE:
                        updateChatStatusType(peerInfo, ChatStatusType.RELEASE_UNAVAILABLE);
                        isChatStatusUpdated = true;
                        break;
                    case TALK_RESPONSE_RELEASE_STATE_NOT_ONLINE:
                        updateChatStatusType(peerInfo, ChatStatusType.RELEASE_NOT_ONLINE);
                        isChatStatusUpdated = true;
                        break;
                    // An interrupted release is shown with the same RELEASE_BUSY status as a busy
                    // release.
                    case TALK_RESPONSE_RELEASE_STATE_INTERRUPT:
                        updateChatStatusType(peerInfo, ChatStatusType.RELEASE_BUSY);
                        isChatStatusUpdated = true;
                        break;
                }
            }
            if (!isChatStatusUpdated) {
                updateDefaultChatStatusType(peerInfo);
            }
        }
    }

    /**
     * With no emoji tab name, the default needs a delegate registered for this exact peerId.
     * Without one, nothing is sent and the recorded status stays as it was.
     */
    public void updateDefaultChatStatusType(PeerInfo peerInfo) {
        if (peerInfo != null) {
            if (TextUtils.isEmpty(mEmojiTabName)) {
                IChatStatusDisplayDelegate delegate = mChatStatusDisplayDelegateMap.get(peerInfo.peerId);
                if (delegate != null) {
                    updateChatStatusType(peerInfo, ChatStatusType.SHOW_NAME, delegate.getDefaultDisplayText());
                }
            } else {
                updateChatStatusType(peerInfo, ChatStatusType.EMOJI_TITLE, mEmojiTabName);
            }
        }
    }

    /**
     * SHOW_NAME and GROUP_NAME_CHANGE are never sent as such; they become the default status, so
     * the record holds SHOW_NAME or EMOJI_TITLE instead. All other types are sent with null
     * argument text.
     */
    public void updateChatStatusType(PeerInfo peerInfo, ChatStatusType chatStatusType) {
        if (chatStatusType == ChatStatusType.SHOW_NAME || chatStatusType == ChatStatusType.GROUP_NAME_CHANGE) {
            updateDefaultChatStatusType(peerInfo);
        } else if (chatStatusType == ChatStatusType.EMOJI_TITLE) {
            updateChatStatusType(peerInfo, ChatStatusType.EMOJI_TITLE, mEmojiTabName);
        } else {
            updateChatStatusType(peerInfo, chatStatusType, null);
        }
    }

    /**
     * Every registered delegate receives the update, not only the one stored under
     * peerInfo.peerId, and each gets the peerInfo to compare against its own.
     */
    public void updateChatStatusType(PeerInfo peerInfo, ChatStatusType chatStatusType, String args) {
        if (mChatStatusDisplayDelegateMap != null) {
            for (String peerId : mChatStatusDisplayDelegateMap.keySet()) {
                IChatStatusDisplayDelegate delegate = mChatStatusDisplayDelegateMap.get(peerId);
                if (delegate != null) {
                    delegate.updateChatStatusType(peerInfo, chatStatusType, args);
                }
            }
        }
        // Recording happens after the delegates are notified and is skipped when peerInfo or the
        // status is null.
        recordChatStatus(peerInfo, chatStatusType);
    }

    /**
     * Overwrites the previous status for the peer, so only the latest status is kept.
     */
    private void recordChatStatus(PeerInfo peerInfo, ChatStatusType chatStatusType){
        if (peerInfo != null && chatStatusType != null){
            mChatStatusRecordMap.put(peerInfo.peerId, chatStatusType);
        }
    }

    /**
     * Returns null for a null peerInfo and for a peer with no recorded status.
     */
    public ChatStatusType getChatStatus(PeerInfo peerInfo){
        return peerInfo == null ? null : mChatStatusRecordMap.get(peerInfo.peerId);
    }

    /**
     * Releasing the speaker button resets the peer to the default status through the SHOW_NAME
     * mapping.
     */
    public void eventReleaseSpeakerButton(PeerInfo peerInfo) {
        updateChatStatusType(peerInfo, ChatStatusType.SHOW_NAME);
    }

    /**
     * Only affects later default updates; changing the name does not resend the status already
     * shown.
     */
    public void setEmojiTabName(String name) {
        mEmojiTabName = name;
    }
}
