/*
 * Receives core events for one-to-one and group calls, does any app-side work each event needs,
 * and relays most of them to a list of UI listeners. That work includes registering calls with
 * MicroCallActionManager, answering a call that moves out of ringing, opening the chat panel or an
 * invite dialog, reporting public-group joins and exits to the server, broadcasting online state
 * and posting a missed-message notification. Every relay goes through notifyListeners, which walks
 * the single shared listener list in registration order. For incoming calls, invites and restores,
 * setup runs before listeners hear of the call; for member joins and leaves, listeners hear first
 * and local handling follows.
 */
package com.daltedex.andes.actionmanager.microcall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.TempPivot;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.model.basic.LocalGroupInviteData;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.HappyDialogActivity;
import com.daltedex.andes.ui.activity.ShowDialogActivity;
import com.daltedex.andes.utils.InviteUtil;
import com.daltedex.andes.utils.NotificationCenter;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.IGroupNotifyCallback;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.MicroCoreNotifyCallback;
import com.daltedex.andes.voip.RawRequestType;
import com.daltedex.andes.voip.TalkPromptType;
import com.daltedex.andes.voip.TalkResponseState;
import com.daltedex.andes.voip.TalkStateChangeCallbackInterface;
import com.daltedex.walkietalkie.R;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.pjsip.pjsua2.ErrorCategory;

/**
 * 实现后台核心事件接口实例，供核心事件回调
 */
public class MicroCallUIResponder implements MicroCallStateChangeCallbackInterface, TalkStateChangeCallbackInterface,
        MicroCoreNotifyCallback, IGroupNotifyCallback {
    /**
     * Action of the broadcast sent on every online or offline change; receivers must filter on
     * this exact string and read the boolean under ACTION_EXTRA_IS_ONLINE.
     */
    public static final String ACTION_ONLINE_STATE_CHANGE = "com.daltedex.andes.actionmanager.microcall.online_state_change";
    public static final String ACTION_EXTRA_IS_ONLINE = "is_online";

    private final static String TAG = "MicroCallUIResponder";

    /**
     * Listeners in registration order, with no entry repeated; every relay walks this list
     * directly, so the order here is the order listeners are called.
     */
    private ArrayList<IMicroCallUIStateChangeListener> mUIStateChangeListeners;

    /**
     * Application context taken once at construction and used to send broadcasts, so no activity
     * is kept alive by this singleton.
     */
    private Context mApplicationContext;

    /**
     * Callback set the UI side implements; one-to-one events pass a MicroCallInterface, group
     * events a GroupCallInterface, and the onUser* methods carry ids for actions relayed through
     * the public onUser* methods below.
     */
    public interface IMicroCallUIStateChangeListener {
        void onMicroCallStateChanged(MicroCallInterface microCallInterface, MicroCallState prevState, MicroCallState currentState);

        void onUserAnswerCall(String peerId);

        void onUserHangup(String peerId);

        void onTalkStateChange(MicroCallInterface microCallInterface, MicroCallTalkState prevState, MicroCallTalkState currentState, TalkResponseState talkResponseState);

        void onIncomingCall(MicroCallInterface inputCall);

        void onRecordSoundCallback(MicroCallInterface microCallInterface, byte[] soundStream, long timeSeconds, long duration);

        void onUserQuitGroup(String groupid);

        void onUserDeclineGroup(String groupid);

        void onUserJoinGroup(String groupid);

        void onGroupTalkStateChange(GroupCallInterface groupCall, MicroCallTalkState prevState, MicroCallTalkState currentState, TalkResponseState talkResponseState, String[] talkers);

        void onGroupInvite(GroupCallInterface group, IGroupMember inviter);

        void onGroupStateChange(GroupCallInterface group, GroupCallState preState, GroupCallState curState);

        void onMemberJoin(GroupCallInterface group, IGroupMember[] member);

        void onMemberLeave(GroupCallInterface group, IGroupMember[] member);

        void onGroupProfileChange(GroupCallInterface group, HashSet<Integer> changeFields);

        void onMemberStatusChange(GroupCallInterface group, IGroupMember[] member);

        void onGroupRestore(GroupCallInterface groupCallInterface);
    }

    /**
     * One call to make on a listener, so each relay only says which listener method to call and
     * notifyListeners owns the loop.
     */
    private interface IListenerNotifier {
        void onNotifyListener(IMicroCallUIStateChangeListener listener);
    }

    private static MicroCallUIResponder sInstance = null;

    /**
     * Lazily creates the single instance; synchronized so two first calls cannot build two
     * responders, each with its own listener list.
     */
    public static synchronized MicroCallUIResponder getInst() {
        if (sInstance == null) {
            sInstance = new MicroCallUIResponder();
        }
        return sInstance;
    }

    /**
     * Both managers are added first, so they are always called ahead of any listener registered
     * later.
     */
    private MicroCallUIResponder() {
        mUIStateChangeListeners = new ArrayList<>();
        mApplicationContext = TPApplication.getAppContext();

        registerUIStateChangeListener(IncomingCallManager.getInst());
        registerUIStateChangeListener(FlowWindowModelManager.getInst());
    }

    /**
     * Null is ignored, and a listener already in the list, compared by identity, is not added
     * again; example: registering the same object twice leaves one entry and one callback per
     * event.
     */
    public void registerUIStateChangeListener(IMicroCallUIStateChangeListener listener) {
        if (listener != null) {
            for (IMicroCallUIStateChangeListener l : mUIStateChangeListeners) {
                if (l == listener) return;
            }
            mUIStateChangeListeners.add(listener);
        }
    }

    /**
     * Removal goes through ArrayList.remove, which compares with equals, and a listener that is
     * not registered leaves the list unchanged.
     */
    public void unregisterUIStateChangeListener(IMicroCallUIStateChangeListener listener) {
        if (listener != null) {
            mUIStateChangeListeners.remove(listener);
        }
    }

    /**
     * A null call is ignored entirely, so listeners are never handed a null call.
     */
    @Override
    public void onMicroCallStateChange(final MicroCallInterface microCallInterface,
                                       MicroCallState prevState, MicroCallState currentState) {
        if (microCallInterface != null) {
            TLog.i(TAG, "onMicroCallStateChange microCallInterface = " + microCallInterface
                    + ", prevState = " + prevState + ", currentState = " + currentState);

            String peerId = microCallInterface.getPeersideId();

            // On disconnect the action manager is told before listeners, so by the time listeners
            // run, the manager has already processed the end of this call.
            if (currentState == MicroCallState.MICROCALL_STATE_DISCONNECTED) {
                MicroCallActionManager.getInst().onMicroCallDisconnected(microCallInterface);
            } else if (currentState == MicroCallState.MICROCALL_STATE_TALK) {
                // The auto-answer checks the call the action manager holds for this peer, not the
                // one passed in: it must exist, not be the caller, and still report RINGING;
                // example: an incoming call moving from RINGING to TALK while the managed copy
                // still shows RINGING leads to answer(peerId, null).
                if (prevState == MicroCallState.MICROCALL_STATE_RINGING && isUserRinging(peerId)) {
                    MicroCallActionManager.getInst().answer(peerId, null);
                }
            }

            // Listeners are told of every state change, including the disconnect and talk cases
            // handled above.
            notifyListenerCallStateChanged(microCallInterface, prevState, currentState);
        }
    }

    /**
     * True only when a managed call exists for the id, this side did not place it, and its own
     * state is RINGING; any other case, including no managed call, gives false.
     */
    private boolean isUserRinging(String userId) {
        MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(userId);
        return microCallInterface != null
                && !microCallInterface.isCaller()
                && microCallInterface.getMicroCallState() == MicroCallState.MICROCALL_STATE_RINGING;
    }

    @Override
    public void onTalkStateChange(final MicroCallInterface microCallInterface,
                                  final MicroCallTalkState prevTalkState, final MicroCallTalkState currentTalkState,
                                  final TalkResponseState talkResponseState) {
        if (microCallInterface != null) {
            // Listeners are called before the log line, so the log follows whatever the listeners
            // did.
            notifyListenerTalkStateChanged(microCallInterface, prevTalkState, currentTalkState, talkResponseState);

            TLog.i(TAG, "onTalkStateChange microCallInterface = " + microCallInterface
                    + ", prevTalkState = " + prevTalkState + ", currentTalkState = " + currentTalkState
                    + ", talkResponseState = " + talkResponseState);
        }
    }

    @Override
    public void onRecordSoundCallback(final MicroCallInterface microCallInterface,
                                      final byte[] soundStream, final long startTime, final long duration, boolean isUnread,
                                      boolean isMine, long roomId, long sentenceId, boolean isGoodQuality) {
        // Only the call, the audio bytes, the start time (delivered as the listener's timeSeconds)
        // and the duration reach listeners; the unread, ownership, room, sentence and quality
        // values are dropped here.
        if (microCallInterface != null) {
            notifyListeners(new IListenerNotifier() {
                @Override
                public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                    listener.onRecordSoundCallback(microCallInterface, soundStream, startTime, duration);
                }
            });
        }
    }

    /**
     * One-to-one requests for more offline voice produce no UI event.
     */
    @Override
    public void onNeedAdditionalOfflineVoice(MicroCallInterface microCallInterface, long roomId, long sentenceId, boolean needUpload) {

    }

    @Override
    public void onIncomingMicroCall(final MicroCallInterface callInterface) {
        if (callInterface != null) {
            TLog.d(TAG, "onIncomingMicroCall: number:" + callInterface.getPeersideNumber() +
                    ", userId = " + callInterface.getPeersideId());

            // Callbacks are wired and the call registered with the action manager before any
            // listener sees it, so listener code can already look the call up there.
            setupIncomingCallInterface(callInterface);

            notifyListeners(new IListenerNotifier() {
                @Override
                public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                    listener.onIncomingCall(callInterface);
                }
            });
        }
    }

    @Override
    public void onOnlineStatusChanged(boolean isOnline) {
        // Only a broadcast is sent; UI listeners get no callback for online changes.
        broadcastOnlineStateChange(isOnline);
    }

    @Override
    public void onGroupInvite(final GroupCallInterface group, final IGroupMember member) {
        if (group != null) {
            // Group invites are logged with the group id and its current member count.
            TLog.d(TAG, "onGroupInvite from:" + group.getGroupID() + "|||" + group.getAllMembers().length);

            // The invited group is registered with the action manager before listeners see the
            // invite, the same order used for incoming one-to-one calls.
            setupGroupCallInterface(group);

            notifyListeners(new IListenerNotifier() {
                @Override
                public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                    listener.onGroupInvite(group, member);
                }
            });
        }
    }

    @Override
    public void onGroupRestore(final GroupCallInterface groupCallInterface) {
        if (groupCallInterface != null) {
            TLog.d(TAG, "onGroupRestore: groupInterface = " + groupCallInterface);

            // A restored group is registered again with the action manager before listeners are
            // told, so they find it in place.
            setupGroupCallInterface(groupCallInterface);

            notifyListeners(new IListenerNotifier() {
                @Override
                public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                    listener.onGroupRestore(groupCallInterface);
                }
            });
        }
    }

    @Override
    public void onGroupUserNotSilent(GroupCallInterface group, IGroupMember member) {

    }

    @Override
    public void onNotifyTalker(final GroupCallInterface group, final String talkerId, final long roomId, final long sentenceId, final boolean notifyWhenBusy) {
        // Talker notices only log; the error level marks a missing group or talker id, and nothing
        // is relayed in either case.
        if (group != null && talkerId != null) {
            TLog.d(TAG, "onNotifyTalker, group = " + group + ", talkerId:" + talkerId + ", roomId:" + roomId + ", " +
                    "sentenceId:" + sentenceId + ", notifyWhenBusy:" + notifyWhenBusy);
        } else {
            TLog.e(TAG, "onNotifyTalker, group = " + group + ", talkerId:" + talkerId + ", roomId:" + roomId + ", " +
                    "sentenceId:" + sentenceId + ", notifyWhenBusy:" + notifyWhenBusy);
        }

    }

    @Override
    public void onBadPassword() {

    }

    @Override
    public void onUnsupportedVersion() {

    }

    /**
     * Only a playback failure while recording still works leads to action: the user is told a
     * message may have been missed; other categories and codes are ignored.
     */
    @Override
    public void onErrorReport(MicroCallInterface microCallInterface, ErrorCategory errCat, int orgErrorCode, int pjErrCode) {
        if (microCallInterface != null && errCat != null) {
            if (errCat == ErrorCategory.ERROR_CATEGORY_PLAYER_DEVICE_BUT_RECORDING_OK) {
                // 播放设备出错但录音正常，提示用户可能漏听了消息
                sendNotificationForMissedMessage();
            }
        }
    }

    /**
     * Group counterpart of the check above, with the same single category leading to the same
     * notice.
     */
    @Override
    public void onErrorReport(GroupCallInterface callInterface, ErrorCategory errCat, int orgErrorCode, int pjErrCode) {
        if (callInterface != null && errCat != null) {
            if (errCat == ErrorCategory.ERROR_CATEGORY_PLAYER_DEVICE_BUT_RECORDING_OK) {
                // 播放设备出错但录音正常，提示用户可能漏听了消息
                sendNotificationForMissedMessage();
            }
        }
    }

    @Override
    public void onArbitraryMessage(String from, String content, Map<String, String> xHeaders) {

    }

    @Override
    public void onOfflineVoice(String from, String owner, String pullUrl, long timestamp, int duration, long roomId, long sentenceId, int senderRole) {

    }

    @Override
    public void onRecordStatus(int status, String userData, int duration, byte[] stream) {

    }

    @Override
    public void onGroupStateChange(final GroupCallInterface group, GroupCallState preState, final GroupCallState curState, MicroCallDisconnectedState disconnectedState) {
        // The group and its state values are logged with the member count and the restore flag
        // before any state check.
        TLog.i(TAG, "onGroupStateChange group = " + group + ", groupid = " + group.getGroupID() + ", groupMembers = " + group.getAllMembers().length + ", prevState = " + preState + ", currentState = " + curState + ", isInitFromRestore = " + group.isInitFromRestore());
        // Groups rebuilt from a restore skip the join handling, so restoring does not re-register
        // them or reopen the chat panel.
        if (!group.isInitFromRestore()) {
            // Only the step from WAIT_JOIN to MEMBER counts as joining; example: WAIT_JOIN to
            // MEMBER on a group with three members registers the group and opens its chat panel,
            // while any other pair of states does neither.
            if (preState == GroupCallState.WAIT_JOIN && curState == GroupCallState.MEMBER) {
                MicroCallActionManager.getInst().onMicroCallEstablished(group);
                if (group.getAllMembers().length > 0)
                {
                    final PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, group.getGroupID());
                    ScreenStateUtil.showChatPanel(peerInfo);
                }
            }
        }

        // Listeners hear of every group state change, restored or not, joined or not.
        notifyListenerGroupStateChanged(group, preState, curState);
    }

    @Override
    public void onTalkStateChange(GroupCallInterface group, MicroCallTalkState preState, MicroCallTalkState curState, TalkResponseState talkResponseState, String[] talkers) {
        TLog.i(TAG, "onTalkStateChange group = " + group + ", prevTalkState = " + preState
                + ", currentTalkState = " + curState + ", talkers = " + talkers);

        // The talk change is logged even when the group is null, but listeners are only called for
        // a non-null group.
        if (group != null) {
            notifyListenerGroupTalkStateChanged(group, preState, curState, talkResponseState, talkers);
        }
    }

    @Override
    public void onTalkPrompt(MicroCallInterface microCallInterface, TalkPromptType type) {

    }

    @Override
    public void onTalkPrompt(GroupCallInterface groupCallInterface, TalkPromptType type) {

    }

    @Override
    public void onMemberStatusChange(GroupCallInterface group, IGroupMember[] member) {
        // Member status changes are logged and relayed without further handling.
        TLog.i(TAG, "onMemberStatusChange = " + group + ", groupid = " + group.getGroupID() + ", groupMembers = " + group.getAllMembers().length);

        notifyListenerGroupMemberStatusChange(group, member);
    }

    @Override
    public void onMemberJoin(final GroupCallInterface group, final IGroupMember[] member, String invitorId) {
        TLog.i(TAG, "onMemberJoin = " + group + ", groupid = " + group.getGroupID() + ", groupMembers = " + group.getAllMembers().length);

        // Listeners are told of the join before the local account's own join is handled below.
        notifyListenerGroupMemberJoin(group, member);

        for (IGroupMember gm : member) {
            // A member counts as the local user when its id equals the account id stored under
            // "account_user_id"; only the first such member is handled, because of the break at
            // the end.
            if (gm.getId().equals(PrefEssentialUtil.getKeyString("account_user_id", ""))) {

                TLog.i(TAG, "isPublicGroup = " + group.isPublicGroup());
                // A join event holding just the local user leads to the chat panel or share dialog
                // and to invitee bookkeeping; a join event that lists more members leads only to
                // the stored-invite check in the else branch.
                if (member.length == 1) {

                    LocalGroupInviteData localGroupInviteData = InviteUtil.getLocalGroupInviteData(group);
                    // Without stored invite data for this group the chat panel opens; with it, the
                    // share dialog is shown instead.
                    if (localGroupInviteData == null) {
                        final PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, group.getGroupID());
                        ScreenStateUtil.showChatPanel(peerInfo);
                    } else {
                        String shareAction = localGroupInviteData.groupAction;
                        String[] selectNumbers = localGroupInviteData.selectForSmsNumbers;
                        long id = localGroupInviteData.localid;

                        Context ctx = TPApplication.getAppContext();
                        // The dialog gets the group id, the numbers picked for SMS and the share
                        // action; NEW_TASK is required by Android to start an activity from the
                        // application context.
                        Intent intent = new Intent(ctx, ShowDialogActivity.class);
                        intent.putExtra("dialog_type", ShowDialogActivity.DIALOG_TYPE_GROUP_CALL_BY_SHARE);
                        intent.putExtra("group_id", group.getGroupID());
                        intent.putExtra("select_numbers", selectNumbers);
                        intent.putExtra("share_action", shareAction);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                        // The stored invite data is removed after the dialog starts, so a later
                        // join of the same group opens the chat panel instead.
                        InviteUtil.removeLocalGroupInviteData(id);
                    }

                    GroupMetaInfo groupMetaInfo = GroupMetaInfoManager.getInst().getGroupMetaInfo(group.getGroupID());
                    // Each invitee of the group is added to the pending-respond list in the
                    // group's metadata.
                    for (String invitee : group.getInvitees()) {
                        groupMetaInfo.addUserIdToList(GroupMetaInfo.LIST_TYPE_PENDING_RESPOND_USERS, invitee);
                    }

                    // The call log row whose peerId is this group id is read, if one exists, to
                    // update how it is shown.
                    CallLogMetaInfo callLogMetaInfo = SQLite.select()
                            .from(CallLogMetaInfo.class)
                            .where(CallLogMetaInfo_Table.peerId.is(group.getGroupID()))
                            .querySingle();
                    // The row is changed only when the metadata lists exactly one user among all
                    // users; example: a group where the local user is still alone gets display
                    // type 1 saved, while a group of two keeps its row as is.
                    if (callLogMetaInfo != null && groupMetaInfo.getUserIdList(GroupMetaInfo.LIST_TYPE_ALL_USERS).size() == 1) {
                        callLogMetaInfo.callLogDisplayType = 1;
                        callLogMetaInfo.save();
                    }
                } else {
                    // When the joined group matches the id stored under "invite_group_id", a join
                    // dialog is shown with a name built from the display name and member count,
                    // and the invite info is cleared, so it shows once.
                    String recordGroupId = PrefUtil.getKeyString("invite_group_id", "");
                    if (group.getGroupID().equals(recordGroupId)) {
                        Intent intent = new Intent(TPApplication.getAppContext(), HappyDialogActivity.class);
                        intent.putExtra("dialog_type", "type_join_group");
                        intent.putExtra("GROUP_NAME", InviteUtil.getGroupName(group.getDisplayName(), group.getAllMembers().length));
                        intent.putExtra("GROUP_ID", group.getGroupID());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        TPApplication.getAppContext().startActivity(intent);
                        InviteUtil.clearInviteInfo();
                    }
                }
                // For a public group the join is pushed to the server on a new thread, keeping the
                // network call off the thread that delivered the event.
                if(group.isPublicGroup()){
                    final String groupid = group.getGroupID();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            NetEngine.getInst().pushTalkGroupJoin(groupid);
                        }
                    }).start();
                }
                break;
            }
        }
    }

    @Override
    public void onMemberLeave(final GroupCallInterface group, IGroupMember[] member) {
        TLog.i(TAG, "onMemberLeave = " + group + ", groupid = " + group.getGroupID() + ", groupMembers = " + group.getAllMembers().length);

        // Listeners are told of the leave first; the server update for the local user follows.
        notifyListenerGroupMemberLeave(group, member);

        // Unlike the join handler there is no break, so every member entry matching the local
        // account in a public group starts its own exit push on its own thread.
        for (IGroupMember gm : member) {
            if(group.isPublicGroup()){

                if (gm.getId().equals(PrefEssentialUtil.getKeyString("account_user_id", ""))) {
                    final String groupid = group.getGroupID();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            NetEngine.getInst().pushTalkGroupExit(groupid);
                        }
                    }).start();
                }
            }
        }
    }

    @Override
    public void onGroupProfileChange(final GroupCallInterface group, final HashSet<Integer> changeFields) {

        if (group != null) {
            TLog.i(TAG, "onGroupProfileChange group name: " + group.getDisplayName() + ", silent:" + group.isSilent());
        } else {
            // With a null group only the field count is logged, and listeners are still called
            // below with the null group.
            TLog.i(TAG, "onGroupProfileChange group:" + group + ", changeFields:" + changeFields.size());
        }

        // Listeners are told of every profile change, whether or not the group is null.
        notifyListenerGroupProfileChange(group, changeFields);
    }

    @Override
    public void onMemberDecline(GroupCallInterface group, IGroupMember[] invitees) {
        // Declines are logged with format arguments and are not relayed to listeners.
        TLog.d(TAG, "onMemberDecline group ID: %s, invitee count: %d", group.getGroupID(), invitees.length);
    }

    @Override
    public void onGroupReceiveRawRequest(GroupCallInterface groupCallInterface, RawRequestType rawRequestType, String content) {

    }

    /**
     * Group voice recordings are not relayed; only the one-to-one variant reaches listeners.
     */
    @Override
    public void onRecordSoundCallback(GroupCallInterface groupCallInterface, String talkerId, byte[] soundStream, long startTime, long duration, boolean isUnread, boolean isMine, long roomId, long sentenceId, boolean isGoodQuality) {

    }

    @Override
    public void onNeedAdditionalOfflineVoice(GroupCallInterface groupCallInterface, long roomId, long sentenceId, boolean needUpload) {

    }

    @Override
    public void onReceive3rdPartyVideoMessage(String from, String content) {

    }

    /**
     * The onUser* methods relay actions taken on this side, given as group or peer ids, to each
     * listener in registration order.
     */
    public void onUserJoinGroup(final String groupid) {
        notifyListeners(new IListenerNotifier() {
            @Override
            public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                listener.onUserJoinGroup(groupid);
            }
        });
    }

    /**
     * Relays the answer of a one-to-one call by peer id to listener.onUserAnswerCall.
     */
    public void onUserAnserCall(final String psideId) {
        notifyListeners(new IListenerNotifier() {
            @Override
            public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                listener.onUserAnswerCall(psideId);
            }
        });
    }

    public void onUserDeclineGroup(final String groupid) {
        notifyListeners(new IListenerNotifier() {
            @Override
            public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                listener.onUserDeclineGroup(groupid);
            }
        });
    }

    public void onUserQuitGroup(final String groupid) {
        notifyListeners(new IListenerNotifier() {
            @Override
            public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                listener.onUserQuitGroup(groupid);
            }
        });
    }

    /**
     * Each notifyListener* helper captures its arguments in an IListenerNotifier and hands it to
     * notifyListeners; this one relays one-to-one state changes.
     */
    private void notifyListenerCallStateChanged(final MicroCallInterface microCallInterface, final MicroCallState prevState,
                                                final MicroCallState currentState) {
        notifyListeners(new IListenerNotifier() {
            @Override
            public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                listener.onMicroCallStateChanged(microCallInterface, prevState, currentState);
            }
        });
    }

    private void notifyListenerTalkStateChanged(final MicroCallInterface microCallInterface,
                                                final MicroCallTalkState prevState, final MicroCallTalkState currentState, final TalkResponseState talkResponseState) {
        notifyListeners(new IListenerNotifier() {
            @Override
            public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                listener.onTalkStateChange(microCallInterface, prevState, currentState, talkResponseState);
            }
        });
    }

    /**
     * Passes the talkers array on as received, so listeners see the same array the core delivered.
     */
    private void notifyListenerGroupTalkStateChanged(final GroupCallInterface groupCall, final MicroCallTalkState prevState,
                                                     final MicroCallTalkState currentState, final TalkResponseState talkResponseState, final String[] talkers) {
        notifyListeners(new IListenerNotifier() {
            @Override
            public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                listener.onGroupTalkStateChange(groupCall, prevState, currentState, talkResponseState, talkers);
            }
        });
    }

    private void notifyListenerGroupStateChanged(final GroupCallInterface group, final GroupCallState preState,
                                                 final GroupCallState curState) {
        notifyListeners(new IListenerNotifier() {
            @Override
            public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                listener.onGroupStateChange(group, preState, curState);
            }
        });
    }

    private void notifyListenerGroupMemberJoin(final GroupCallInterface group, final IGroupMember[] members) {
        notifyListeners(new IListenerNotifier() {
            @Override
            public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                listener.onMemberJoin(group, members);
            }
        });
    }

    private void notifyListenerGroupMemberLeave(final GroupCallInterface group, final IGroupMember[] members) {
        notifyListeners(new IListenerNotifier() {
            @Override
            public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                listener.onMemberLeave(group, members);
            }
        });
    }

    private void notifyListenerGroupProfileChange(final GroupCallInterface group, final HashSet<Integer> changeFields) {
        notifyListeners(new IListenerNotifier() {
            @Override
            public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                listener.onGroupProfileChange(group, changeFields);
            }
        });
    }

    private void notifyListenerGroupMemberStatusChange(final GroupCallInterface group, final IGroupMember[] members) {
        notifyListeners(new IListenerNotifier() {
            @Override
            public void onNotifyListener(IMicroCallUIStateChangeListener listener) {
                listener.onMemberStatusChange(group, members);
            }
        });
    }

    /**
     * All three callbacks on the incoming call are set to TempPivot's instance before the call is
     * handed to the action manager.
     */
    private void setupIncomingCallInterface(MicroCallInterface microCallInterface) {
        microCallInterface.setMicroCallStateChangeCallback(TempPivot.getInst());
        microCallInterface.setTalkStateChangeCallback(TempPivot.getInst());
        microCallInterface.setRawRequestCallback(TempPivot.getInst());

        MicroCallActionManager.getInst().onMicroCallEstablished(microCallInterface);
    }

    /**
     * Group calls get no callbacks set here, only registration with the action manager.
     */
    private void setupGroupCallInterface(GroupCallInterface groupCall) {
        MicroCallActionManager.getInst().onMicroCallEstablished(groupCall);
    }

    /**
     * The loop walks the shared list itself, not a copy, so a listener must not register or
     * unregister from inside a callback: changing an ArrayList while iterating it throws
     * ConcurrentModificationException.
     */
    private void notifyListeners(IListenerNotifier listenerNotifier) {
        ArrayList<IMicroCallUIStateChangeListener> listeners = mUIStateChangeListeners;
        for (IMicroCallUIStateChangeListener listener : listeners) {
            listenerNotifier.onNotifyListener(listener);
        }
    }

    private void broadcastOnlineStateChange(boolean isOnline) {
        TLog.d(TAG, "broadcastOnlineStateChange: isOnline = " + isOnline);
        // The intent has no target component, so any receiver registered for
        // ACTION_ONLINE_STATE_CHANGE gets it with the boolean under ACTION_EXTRA_IS_ONLINE.
        Intent intent = new Intent();
        intent.setAction(ACTION_ONLINE_STATE_CHANGE);
        intent.putExtra(ACTION_EXTRA_IS_ONLINE, isOnline);
        mApplicationContext.sendBroadcast(intent);
    }

    private void sendNotificationForMissedMessage() {
        // Tapping the notice starts the component named by this string in the app's own package as
        // a MAIN action in a new task.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(TPApplication.getAppContext().getPackageName(), "com.daltedex.andes.chats"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // String.format with no arguments still parses percent signs, so these three strings must
        // not contain a stray % sequence.
        String ticker = String.format(TPApplication.getAppContext().getString(R.string.miss_message_noti_ticker));
        String title = String.format(TPApplication.getAppContext().getString(R.string.miss_message_noti_title));
        String subtitle = String.format(TPApplication.getAppContext().getString(R.string.miss_message_noti_subtitle));

        // The same number is cancelled and then used again for the new notice, so a repeated error
        // leaves one notice, not a growing stack.
        NotificationCenter.cancelNotification(704);
        NotificationCenter.generalNotification(704, ticker, title, subtitle, intent, true);
    }
}
