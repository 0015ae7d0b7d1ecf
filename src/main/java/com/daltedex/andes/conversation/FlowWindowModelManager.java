/*
 * Keeps an ordered list of active conversation keys (single-call peer ids and group ids) in step
 * with call, group, video and user-info events, and pushes that list to the floating window of
 * cells. Listener callbacks all funnel into addTalkingBall, deleteTalkingBall and riseTalkingBall,
 * which change mList and then call notifyDataChange. While a cell is pressed, list refreshes are
 * held back through mNeedRefreshAfterPressed and rises through mNeedToRiseList; the first is
 * replayed by setCellPressed(false), the second by checkNumberToRise when a talk goes idle. The
 * list size also drives the VoIP service foreground/background switch and the screen "doing
 * talking" flag. Talk-state changes are routed to three sub-managers: the cell window, the talking
 * popup and the chat panel.
 */
package com.daltedex.andes.conversation;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.WakeLockManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallUIResponder;
import com.daltedex.andes.model.metainfo.IUserMetaInfoChangeListener;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.voice.VibrateManager;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.ui.widgets.chatpanel.ChatAssembleViewHolder;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.NotificationCenter;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.video.engine.VideoEngine;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.TalkResponseState;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.pjsip.pjsua2.ErrorCategory;

/**
 * The connect state manager is dealing with the business logic of multiple cell in talking state
 * It is responsible for switching from cell to pop up window and pop the window up to top of the cell.
 */

public class FlowWindowModelManager implements MicroCallUIResponder.IMicroCallUIStateChangeListener, IUserMetaInfoChangeListener, VideoEngine.IVideoLiveListener {
    private static final String TAG = "FlowWindowModelManager";

    /**
     * Keys currently shown as cells, in display order; the last element is the most recently added
     * or risen one, and FlowWindowQuickSpeak targets it. addTalkingBall checks contains first, so
     * a key appears at most once.
     */
    private LinkedList<String> mList;
    /**
     * Counted together with mList when checkMicroCallServiceState decides whether the service goes
     * to foreground or background.
     */
    private LinkedList<String> mIncomingList;

    /**
     * Keys whose move to the end of mList was asked for while a cell was pressed;
     * checkNumberToRise drains it in insertion order and clears it.
     */
    private ArrayList<String> mNeedToRiseList;
    /**
     * Set by setCellPressed; while true, notifyDataChange and readyToRise defer their work instead
     * of reordering the window.
     */
    private boolean mCellPressed = false;
    /**
     * Marks that at least one refresh was skipped during a press, so setCellPressed(false) sends
     * exactly one refresh afterwards.
     */
    private boolean mNeedRefreshAfterPressed = false;

    private FlowWindowManager mConnectedWindowManager;
    private FlowWindowTalkingManager mTalkingWindowManager;
    private FlowWindowChatPanelManager mFlowWindowChatPaneManager;

    /**
     * Registers with the video engine and the user meta info manager, then runs the service check
     * with both lists empty: the combined size is 0 and isAdd is false, so the service is sent the
     * background action at creation.
     */
    private FlowWindowModelManager() {
        mList = new LinkedList<>();
        mIncomingList = new LinkedList<>();
        mNeedToRiseList = new ArrayList<>();

        mConnectedWindowManager = new FlowWindowManager();
        mTalkingWindowManager = new FlowWindowTalkingManager();
        mFlowWindowChatPaneManager = new FlowWindowChatPanelManager();
        VideoEngine.getInst().registerVideoLiveListener(this);
        UserMetaInfoManager.getInst().registerInfoChangeListener(this);

        checkMicroCallServiceState(false);
    }

    public static FlowWindowModelManager sInst = null;

    /**
     * Lazily creates the single shared instance; every caller works on the same lists and
     * sub-managers.
     */
    public static synchronized FlowWindowModelManager getInst() {
        if (sInst == null) {
            synchronized (FlowWindowModelManager.class) {
                if (sInst == null) {
                    sInst = new FlowWindowModelManager();
                }
            }
        }
        return sInst;
    }

    /**
     * Appends the key unless the preference stored under that same key is false, the key is null,
     * or it is already listed. The preference defaults to true, so keys never written are added;
     * onGroupProfileChange is what writes it.
     */
    public void addTalkingBall(String key) {
        boolean needAddTalkingBall = PrefUtil.getKeyBoolean(key, true);
        if (!needAddTalkingBall) {
            TLog.d(TAG, "Don't need addTalkingBall, key: " + key);
            return;
        }

        if (key == null) {
            return;
        }
        if (mList.contains(key)) {
            return;
        }

        TLog.i(TAG, "addTalkingBall....." + key);
        // Taken before the add so the "doing talking" flag is set only on the change from zero
        // cells to one.
        boolean isFirstDeal = mList.size() == 0;
        mList.add(key);
        notifyDataChange();

        // With isAdd true, the service is switched to foreground only when the combined count has
        // just become exactly 1.
        checkMicroCallServiceState(true);

        if (isFirstDeal) {
            ScreenStateUtil.setsIsDoingTalking(true);
        }
    }

    /**
     * Moves an existing key to the end by removing and re-adding it; for example [A, B, C] with A
     * becomes [B, C, A]. Keys not in the list are ignored and trigger no refresh.
     */
    public void riseTalkingBall(String key) {
        TLog.i(TAG, "riseTalkingBall.....");
        if (key == null) {
            return;
        }

        if (mList.contains(key)) {
            mList.remove(key);
            mList.add(key);
            notifyDataChange();
        }
    }

    /**
     * Removes a listed key; when the list becomes empty it clears the talking flag, and the
     * service check sends the background action once the combined count is 0.
     */
    public void deleteTalkingBall(String key) {
        if (key == null) {
            return;
        }

        if (mList.contains(key)) {
            TLog.i(TAG, "deleteTalkingBall.....");
            mList.remove(key);

            if (mList.size() == 0) {
                ScreenStateUtil.setsIsDoingTalking(false);
            }

            notifyDataChange();

            checkMicroCallServiceState(false);
        }
    }

    /**
     * Returns the live internal list rather than a copy, so readers see every later change.
     */
    public List<String> getCurrentTalkingList() {
        return mList;
    }

    /**
     * Sends the whole list to the cell window, or, while a cell is pressed, only records that a
     * refresh is owed.
     */
    private void notifyDataChange() {
        TLog.i(TAG, "notifyDataChange.....");
        if (mCellPressed) {
            mNeedRefreshAfterPressed = true;
        } else {
            mConnectedWindowManager.notifyDataChange(mList);
        }
    }

    //region IMicroCallUIStateChangeListenner
    @Override
    public void onMicroCallStateChanged(MicroCallInterface microCallInterface, MicroCallState prevState, MicroCallState currentState) {
        // CALLING and TALK add the peer's cell; DISCONNECTED removes it and closes the chat panel
        // or talking popup when either is showing that same peer.
        TLog.i(TAG, "prev state: " + prevState + "    current state:" + currentState +
                "    isCaller:" + microCallInterface.isCaller() + "|||" + microCallInterface.getPeersideNumber());
        String id;
        switch (currentState) {
            case MICROCALL_STATE_CALLING:
                addTalkingBall(microCallInterface.getPeersideId());
                break;
            case MICROCALL_STATE_DISCONNECTED:
                id = microCallInterface.getPeersideId();
                if (id != null) {
                    deleteTalkingBall(id);
                    // A hang-up that arrives while the user is pressing a cell also gets a centred
                    // toast and the disconnect beep for the call's disconnect reason and role.
                    if (mCellPressed) {
                        ToastUtil.forceToShowToastInCenter(TPApplication.getAppContext().getString(R.string.chat_panel_toast_peer_hang_up));

                        StateEngine.getInst().getBeepSoundPlayer()
                                .playDisconnectedHint(microCallInterface.getMicroCallDisconnectedState(), microCallInterface.isCaller());
                    }
                    if (id.equals(mFlowWindowChatPaneManager.getCurrentKey())) {
                        mFlowWindowChatPaneManager.removeFlowChatPanel();
                    }
                    if (id.equals(mTalkingWindowManager.getCurrentKey())) {
                        mTalkingWindowManager.removeTalkingPopup(id);
                    }
                }

                // This class releases the wake lock on disconnect and on reaching TALK;
                // onIncomingCall is where it acquires the foreground lock.
                WakeLockManager.getInst().releaseWakeLock();
                break;
            case MICROCALL_STATE_TALK:
                if (!microCallInterface.isCaller()) {
                    addTalkingBall(microCallInterface.getPeersideId());
                } else {
                    addTalkingBall(microCallInterface.getPeersideId());
                }
                WakeLockManager.getInst().releaseWakeLock();
                break;
            default:
                break;
        }

    }

    @Override
    public void onTalkStateChange(MicroCallInterface microCallInterface, MicroCallTalkState preTalkState, MicroCallTalkState currentTalkState, TalkResponseState talkResponseState) {
        TLog.i(TAG, "onTalkStateChange: preTalkState = " + preTalkState + ", currentTalkState = " + currentTalkState + ", isCaller = " + microCallInterface.isCaller());
        switch (currentTalkState) {
            case MICROCALL_TALK_STATE_TALKING:
                mTalkingWindowManager.updateTalkingPopupState(microCallInterface.getPeersideId());
                break;
            case MICROCALL_TALK_STATE_LISTENING:
                mConnectedWindowManager.beginTalkByOppisite(microCallInterface.getPeersideId());
                readyToRise(microCallInterface.getPeersideId());
                break;
            case MICROCALL_TALK_STATE_IDLE:
                mTalkingWindowManager.removeTalkingPopup(microCallInterface.getPeersideId());
                mConnectedWindowManager.endTalkByOppisite(microCallInterface.getPeersideId());
                checkNumberToRise();
                checkToShowToast(talkResponseState);
                // If the user is still long-pressing this peer's cell and the other side has just
                // stopped (LISTENING to IDLE), the talk request is sent now: for example, holding
                // B while B speaks applies talk for B as soon as B goes idle.
                if (!TextUtils.isEmpty(mConnectedWindowManager.getCurrentLongPressedKey())
                        && preTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING
                        && microCallInterface.getPeersideId().equals(mConnectedWindowManager.getCurrentLongPressedKey())) {
                    TLog.i(TAG, "on single talk change to idle to apply talk");
                    mConnectedWindowManager.beginTalking(microCallInterface.getPeersideId());

                    MicroCallActionManager.getInst().applyTalk(mConnectedWindowManager.getCurrentLongPressedKey(), null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same as the TALKING branch above, for callers outside the listener path.
     */
    public void changeStateToTalking(String peerId) {
        mTalkingWindowManager.updateTalkingPopupState(peerId);
    }

    /**
     * Same as the LISTENING branch above, including the deferred rise while a cell is pressed.
     */
    public void changeStateToListening(String peerId) {
        mConnectedWindowManager.beginTalkByOppisite(peerId);
        readyToRise(peerId);
    }

    /**
     * Same as the IDLE branch above but without the release toast or the automatic talk request.
     */
    public void changeStateToIdle(String peerId) {
        mTalkingWindowManager.removeTalkingPopup(peerId);
        mConnectedWindowManager.endTalkByOppisite(peerId);
        checkNumberToRise();
    }

    @Override
    public void onIncomingCall(MicroCallInterface microCallInterface) {
        WakeLockManager.getInst().acquireForegroundLock();
    }
    //endregion

    @Override
    public void onUserHangup(String phoneNumber) {
        deleteTalkingBall(phoneNumber);
    }

    @Override
    public void onUserAnswerCall(String phoneNumber) {
        addTalkingBall(phoneNumber);
    }

    @Override
    public void onRecordSoundCallback(MicroCallInterface microCallInterface, byte[] soundStream, long startTime, long duration) {

    }

    //region Group Call Method
    @Override
    public void onGroupStateChange(GroupCallInterface group, GroupCallState preState, GroupCallState curState) {
        TLog.i("chao", "group prev state: " + preState + "    current state:" + curState + " silent:" + group.isSilent());
        // Joining a group (WAIT_JOIN to MEMBER) shows its cell only when the group is not silent
        // and removes it otherwise; QUIT always removes it.
        if (preState == GroupCallState.WAIT_JOIN && curState == GroupCallState.MEMBER) {
            if (!group.isSilent()) {
                addTalkingBall(group.getGroupID());
            } else {
                deleteTalkingBall(group.getGroupID());
            }
        } else if (curState == GroupCallState.QUIT) {
            deleteTalkingBall(group.getGroupID());
        }
    }

    @Override
    public void onGroupInvite(GroupCallInterface groupCall, IGroupMember inviter) {
        WakeLockManager.getInst().acquireForegroundLock();
        WakeLockManager.getInst().releaseWakeLock();
    }

    @Override
    public void onGroupTalkStateChange(GroupCallInterface group, MicroCallTalkState preState,
                                       MicroCallTalkState curState, TalkResponseState talkResponseState, String[] talkers) {

        // Mirrors onTalkStateChange, keyed by group id, and uses applyGroupTalk for the automatic
        // talk request.
        switch (curState) {
            case MICROCALL_TALK_STATE_TALKING:
                mTalkingWindowManager.updateTalkingPopupState(group.getGroupID());
                break;
            case MICROCALL_TALK_STATE_LISTENING:
                mConnectedWindowManager.beginTalkByOppisite(group.getGroupID());
                readyToRise(group.getGroupID());
                break;
            case MICROCALL_TALK_STATE_IDLE:
                mTalkingWindowManager.removeTalkingPopup(group.getGroupID());
                mConnectedWindowManager.endTalkByOppisite(group.getGroupID());
                checkNumberToRise();
                checkToShowToast(talkResponseState);
                if (!TextUtils.isEmpty(mConnectedWindowManager.getCurrentLongPressedKey())
                        && preState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING
                        && group.getGroupID().equals(mConnectedWindowManager.getCurrentLongPressedKey())) {
                    TLog.i(FlowWindowModelManager.class, "on group talk change to idle to apply talk");
                    mConnectedWindowManager.beginTalking(group.getGroupID());

                    MicroCallActionManager.getInst().applyGroupTalk(mConnectedWindowManager.getCurrentLongPressedKey(), null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onMemberStatusChange(GroupCallInterface group, IGroupMember[] member) {
        // Nothing to do for a null group or an empty or null member array.
        if (group == null || member == null || member.length <= 0) {
            return;
        }

        for (IGroupMember groupMember : member) {
            // Only the entry for the local account, matched against the stored "account_user_id"
            // (empty when unset), decides: its silent flag removes or adds the group's cell, and
            // the loop stops at the first match.
            if (groupMember.getId().equals(PrefEssentialUtil.getKeyString("account_user_id", ""))) {
                if (groupMember.isSilent()) {
                    deleteTalkingBall(group.getGroupID());
                } else {
                    addTalkingBall(group.getGroupID());
                }
                return;
            }
        }

    }

    @Override
    public void onMemberJoin(GroupCallInterface group, IGroupMember[] member) {
        // A member change refreshes the cell's info and the chat panel icon for that group.
        mConnectedWindowManager.updateCellInfo(group.getGroupID());
        mFlowWindowChatPaneManager.refreshIcon(group.getGroupID());
    }

    @Override
    public void onMemberLeave(GroupCallInterface group, IGroupMember[] member) {
        mConnectedWindowManager.updateCellInfo(group.getGroupID());
        mFlowWindowChatPaneManager.refreshIcon(group.getGroupID());
    }

    @Override
    public void onUserJoinGroup(String groupid) {
        addTalkingBall(groupid);
    }

    @Override
    public void onUserDeclineGroup(String groupid) {
        deleteTalkingBall(groupid);
    }

    @Override
    public void onUserQuitGroup(String groupid) {
        deleteTalkingBall(groupid);
        // Also closes the chat panel or talking popup if either is showing the group that was
        // left.
        if (groupid.equals(mFlowWindowChatPaneManager.getCurrentKey())) {
            mFlowWindowChatPaneManager.removeFlowChatPanel();
        }
        if (groupid.equals(mTalkingWindowManager.getCurrentKey())) {
            mTalkingWindowManager.removeTalkingPopup(groupid);
        }
    }

    @Override
    public void onGroupRestore(GroupCallInterface groupCall) {
        if (groupCall == null) {
            return;
        }
        // A restored group gets a cell only when not silent; a silent one is left as it is.
        if (!groupCall.isSilent()) {
            addTalkingBall(groupCall.getGroupID());
        }
    }

    @Override
    public void onGroupProfileChange(GroupCallInterface group, HashSet<Integer> changeFields) {
        if (group == null || group.getGroupID() == null) {
            return;
        }
        // field 2: group name
        if (changeFields.contains(2)) {
            mConnectedWindowManager.updateCellName(group, group.getDisplayName());
        }
        // field 5: silent state
        if (changeFields.contains(5)) {
            // Stores "not silent" under the group id, the same key addTalkingBall reads. For
            // example, after group G goes silent the value is false, its cell is removed, and a
            // later onUserJoinGroup(G) adds nothing until G is unsilenced.
            PrefUtil.setKey(group.getGroupID(), !group.isSilent());
            if (group.isSilent()) {
                deleteTalkingBall(group.getGroupID());
            } else {
                addTalkingBall(group.getGroupID());
            }
        }
    }
    //endregion

    //region Interface to easy to operate the flow window state
    public FlowWindowManager getConnectWindowManager() {
        return mConnectedWindowManager;
    }

    public void showFlowWindow() {
        mConnectedWindowManager.showFlowWindow();
    }

    public void dismissFlowWindow() {
        mConnectedWindowManager.hideFlowWindow();
    }

    public void showTalkingPopup(int x, int y, String normalized) {
        mTalkingWindowManager.showTalkingPopup(x, y, normalized);
    }

    public void dismissTalkingPopup(String key) {
        mTalkingWindowManager.removeTalkingPopup(key);
    }

    public void showChatPanelWindow(String key) {
        mFlowWindowChatPaneManager.showFlowChatPanel(key);
    }

    public void dismissChatPanelWindow() {
        mFlowWindowChatPaneManager.removeFlowChatPanel();
    }

    /**
     * On release, sends one owed refresh so the window gets the list as it is now; queued rises
     * are not replayed here but in checkNumberToRise.
     */
    public void setCellPressed(boolean pressed) {
        mCellPressed = pressed;
        if (!mCellPressed && mNeedRefreshAfterPressed) {
            mNeedRefreshAfterPressed = false;
            notifyDataChange();
        }
    }

    /**
     * With fewer than two cells there is nothing to reorder; while a cell is pressed the key is
     * queued instead of moved.
     */
    private void readyToRise(String key) {
        if (mList.size() >= 2) {
            if (!mCellPressed) {
                riseTalkingBall(key);
            } else {
                mNeedToRiseList.add(key);
            }
        }
    }

    /**
     * Applies queued rises in order, so the last queued key ends up last: queue [A, B] on [A, B,
     * C] gives [B, C, A] and then [C, A, B], with a refresh per move.
     */
    private void checkNumberToRise() {
        if (!mCellPressed && mNeedToRiseList.size() > 0) {
            for (String key : mNeedToRiseList) {
                riseTalkingBall(key);
            }
            mNeedToRiseList.clear();
        }
    }
    //endregion

    private void checkMicroCallServiceState(boolean isAdd) {
        // Only edges send an intent: an add that makes the combined count 1 sends foreground, a
        // removal that makes it 0 sends background, and any other size sends nothing (for example,
        // a second add with count 2).
        int allSize = mList.size() + mIncomingList.size();
        TLog.i(TAG, "check micro call service state with actionAdd:" + isAdd + " with size: " + allSize);
        if (isAdd && allSize == 1) {
            MicroCallService.startVoipService(TPApplication.getAppContext(), "com.daltedex.andes.voip.action.APP_TO_FOREGROUND", null);
        } else if (!isAdd && allSize == 0)
            MicroCallService.startVoipService(TPApplication.getAppContext(), "com.daltedex.andes.voip.action.APP_TO_BACKGROUND", null);
    }

    /**
     * Forwards a hardware-key push-to-talk for the given key to the cell window.
     */
    public void applyTalk(String normalized) {
        TLog.i(FlowWindowModelManager.class, "apply talk by sensor");
        mConnectedWindowManager.applyTalk(normalized);
    }

    public void releaseTalk(String normalized) {
        TLog.i(FlowWindowModelManager.class, "release talk by sensor");
        mConnectedWindowManager.releaseTalk(normalized);
    }

    @Override
    public void onUserMetaInfoUpdateStarted() {

    }

    @Override
    public void onUserMetaInfoUpdateFinished() {

    }

    @Override
    public void onUserMetaInfoChanged() {
        // Any change to user meta info refreshes every cell's data.
        mConnectedWindowManager.updateAllCellData();
    }

    public void onAudioErrorReport(PeerInfo peerInfo, ErrorCategory errorCategory) {
        if (peerInfo == null) {
            return;
        }
        // The audio-failure dialog is shown only for audio-device errors, and only while the
        // talking popup is visible; peerInfo is otherwise used only for the null check.
        if (errorCategory == ErrorCategory.ERROR_CATEGORY_AUDIO_DEVICE && mTalkingWindowManager.isShowTalkingPopup()) {
            DialogUtils.showAudioFailedDialog(null);
        }
    }

    public void checkToShowToast(TalkResponseState talkResponseState) {
        // Toasts appear only while the cell window is showing. A release timeout also vibrates,
        // and only when a cell is long-pressed; busy and interrupt share one message.
        if (mConnectedWindowManager.isFlowWindowShowing()) {
            switch (talkResponseState) {
                case TALK_RESPONSE_RELEASE_STATE_TIMEOUT:
                    if (!TextUtils.isEmpty(mConnectedWindowManager.getCurrentLongPressedKey())) {
                        VibrateManager.getInst().startVibrate(VibrateManager.VibrateType.QUICK_VIBRATE);
                        ToastUtil.forceToShowTToastInCenter(TPApplication.getAppContext().getResources().getString(R.string.chat_panel_toast_release_timeout));
                    }
                    break;
                case TALK_RESPONSE_RELEASE_STATE_BUSY:
                case TALK_RESPONSE_RELEASE_STATE_INTERRUPT:
                    ToastUtil.forceToShowTToastInCenter(TPApplication.getAppContext().getResources().getString(R.string.chat_panel_toast_release_busy));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onVideoLiveStart(final PeerInfo peerInfo, String ownerId) {
        // Marks the cell with a video icon and raises it. The peer the user is viewing is taken
        // from the floating chat panel's key first, else from the in-app chat panel. A
        // notification is posted unless that is the same peer, and for groups only when
        // isMemberInNotificationMode returns true.
        mConnectedWindowManager.updateCellIconForVideo(peerInfo.peerId, true);
        riseTalkingBall(peerInfo.peerId);
        String peerId = null;
        if (!TextUtils.isEmpty(mFlowWindowChatPaneManager.getCurrentKey())) {
            peerId = mFlowWindowChatPaneManager.getCurrentKey();
        } else if (ChatAssembleViewHolder.getInst().getChatAssembleView().isChatPanelShown()) {
            PeerInfo info = ChatAssembleViewHolder.getInst().getChatAssembleView().getPeerInfo();
            if (info != null) {
                peerId = info.peerId;
            }
        }

        TLog.i("chao", "check to show video notification for self peerid : " + peerId + "  video id : " + peerInfo.peerId);
        boolean shouldNotifyGroupVideo = true;
        // peer type 1: group
        if (peerInfo.peerType == 1) {
            if (!StateEngine.getInst().getChatMessageManager().isMemberInNotificationMode(peerInfo.peerId)) {
                shouldNotifyGroupVideo = false;
            }
        }
        if (!TextUtils.isEmpty(peerId) && peerInfo.peerId.equals(peerId)) {
            //if current already in chatpanel, we don't show notification
        } else {
            if (shouldNotifyGroupVideo) {
                showVideoStartNotification(peerInfo, ownerId, peerId);
            }
        }
    }

    @Override
    public void onVideoLiveStop(final PeerInfo peerInfo) {
        // Clears the video icon on the peer's cell.
        mConnectedWindowManager.updateCellIconForVideo(peerInfo.peerId, false);
    }

    private void showVideoStartNotification(PeerInfo peerInfo, String ownerId, String peerId) {
        // Builds an intent that opens ChatPanelActivity for this peer in video mode;
        // FLAG_ACTIVITY_NEW_TASK is needed because it starts from the application context rather
        // than an activity.
        Context context = TPApplication.getAppContext();
        Intent intent = new Intent(context, ChatPanelActivity.class);
        intent.putExtra("peer_info", peerInfo);
        intent.putExtra("start_for_video", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String title = null;
        String subtitle = null;
        // The owner's friend name goes into the title; a peer type other than 0 or 1 leaves title
        // and subtitle null.
        String ownerName = ContactManager.getInst().getFriendByUserId(ownerId).getName();
        // peer type 0: single, 1: group
        if (peerInfo.peerType == 0) {
            title = TPApplication.getAppContext().getString(R.string.video_start_for_single_title, ownerName);
            subtitle = TPApplication.getAppContext().getString(R.string.video_start_for_single_subtitle);
        } else if (peerInfo.peerType == 1) {
            title = TPApplication.getAppContext().getString(R.string.video_start_for_group_title, ownerName);
            subtitle = TPApplication.getAppContext().getString(R.string.video_start_for_group_subtitle);
        }
        TLog.i("chao", "show video notification for self peerid : " + peerId + "  video id : " + peerInfo.peerId);
        NotificationCenter.generalNotification(707,
                title, title, subtitle, R.raw.beep_noti_push_bell, intent, true);
    }
}
