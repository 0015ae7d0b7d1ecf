/*
 * Runs a SIP voice engine on its own thread. The thread loops, each pass either running one
 * handed-over task or driving the endpoint's event processing. A small status machine (stop,
 * registering, idle, network error) registers the account on its transitions, tells every tracked
 * call about connectivity, and reports online state to the notify listener. Calls and groups are
 * kept in a set plus a map keyed by peer or group ID, which incoming group messages, dismissals
 * and recovered calls use to find their target. Outgoing messages, queries and offline-voice
 * notices go out as SIP requests through the endpoint's account, most with JSON bodies, and
 * endpoint callbacks are forwarded to the listener.
 */
package com.daltedex.andes.voip.engine;

import android.content.Context;

import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.AppInfo;
import com.daltedex.andes.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.andes.voip.RawRequestCallbackInterface;
import com.daltedex.andes.voip.TalkStateChangeCallbackInterface;
import com.daltedex.andes.voip.UserInfo;
import com.daltedex.andes.voip.model.PJSIPCSeqManager;
import com.daltedex.andes.voip.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.pjsip.pjsua2.AudioRawDataParam;
import org.pjsip.pjsua2.SendArbitraryMessageParam;
import org.pjsip.pjsua2.SendQueryMessageParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipTxOption;

/**
 * The constructor starts the thread. The endpoint is created lazily on the first move to the
 * registering status, then kept and given a new account on later registrations.
 */
public class Kernel extends Thread implements EndpointListener, AudioRawDataListener {

    private static final String TAG = "Kernel";

    /**
     * Flags passed to notifyCalls and to the listener's online-state callback.
     */
    public static final boolean CONNECTED = true;
    public static final boolean DISCONNECTED = false;

    /**
     * Values held in mStatus; changeKernelStatus runs the leave and enter actions tied to them.
     */
    public static final int STATUS_STOP = 0;
    public static final int STATUS_REGISTERING = 1;
    public static final int STATUS_IDLE = 2;
    public static final int STATUS_NETWORK_ERROR = 3;

    private static final int EVENT_NONE = 0;
    private static final int EVENT_SET_ACCOUNT = 1;
    private static final int EVENT_POOL_NETWORK = 2;
    private static final int EVENT_REGISTERED = 3;
    private static final int EVENT_NETWORK_CHANGED = 4;
    private static final int EVENT_AUTHNTICATE_FAILED = 5;
    private static final int EVENT_CONNECTION_FAILED = 6;
    private static final int EVENT_TEMP_SERVICE_FAILED = 7;
    private static final int EVENT_SERVICE_UNAVAILABLE = 8;
    private static final int EVENT_TIMER = 9;
    private static final int EVENT_USER_MAKE_CALL = 10;

    private static final String CONTENT_TYPE_ARBITRARY_MESSAGE = "application/json;schema=andes-system";
    private static final String CONTENT_TYPE_OFFLINE_VOICE = "application/json;schema=talk";

    /**
     * Built under this object's lock in startRegisterTransaction and read under the same lock by
     * the work loop. It stays null until a first construction attempt succeeds.
     */
    private VoipEndpoint mEndpoint = null;
    private UserInfo mUserInfo;
    private Context mAppCtx;
    private AppInfo mAppInfo;
    /**
     * Starts at stop and is assigned only in changeKernelStatus, so each change runs the matching
     * enter action.
     */
    private int mStatus = STATUS_STOP;
    private IKernelNotify mNotifyListener = null;
    private boolean mForeGround = true;
    /**
     * Cancelled and cleared whenever the status enters idle.
     */
    private TimerHandler mRetryTimerHandle = null;
    /**
     * Single slot passed from runInWorkThread to the work loop; the loop sets it back to null once
     * it has taken the task.
     */
    private WorkThreadTask mWorkThreadTask;
    /**
     * Every call and group this kernel tracks; being a set, adding the same object twice keeps one
     * entry.
     */
    private Set<IKernelCall> mAllCalls = new HashSet<>();
    /**
     * Groups to rebuild when the endpoint is first created; set to null after restoreAllGroups so
     * the rebuild happens once.
     */
    private ArrayList<GroupMetaInfo> mRestoreGroupList;
    /**
     * Maps a micro call's peer-side ID or a group's ID to its call object; a later call with the
     * same key replaces the earlier entry.
     */
    private Map<String, IKernelCall> mAllCallsReversed = new HashMap<String, IKernelCall>();
    private final static int BASE_RETRY_INTERVAL = 15000;
    private final static int MAX_RETRY_INTERVAL = 240000;
    private final static int MAX_RETRY_COUNT = 10;

    /**
     * Last edge server handed to the account; updateEdgeServer compares against this pair to skip
     * repeated updates.
     */
    private String lastEdgeAddr = "";
    private int lastEdgePort = 0;

    /**
     * Type of the retry timer handle, whose cancel is called when the status enters idle.
     */
    public static interface TimerHandler extends Runnable {
        public void cancel();
    }

    /**
     * The thread starts at once. With no endpoint and no task yet, the loop waits on this object's
     * monitor until wakeup or runInWorkThread notifies it.
     */
    public Kernel(Context ctx, IKernelNotify listener, AppInfo appInfo, ArrayList<GroupMetaInfo> restoreGroupList) {
        mAppCtx = ctx;
        mAppInfo = appInfo;
        mNotifyListener = listener;
        mRestoreGroupList = restoreGroupList;

        start();
        LogUtil.d(TAG, "main thread: " + Thread.currentThread().getId() + ", create work thread:" + getId());
    }
    
    public boolean hasEndpoint() {
        return mEndpoint != null;
    }

    /**
     * Each pass takes at most one handed-over task under the lock. A task with waitFinish set runs
     * while the lock is held, so the caller in runInWorkThread cannot return before it ends. Any
     * other task runs after the lock is released and is followed by a zero-timeout endpoint pass,
     * so pending events are still processed. With no task the endpoint gets a long timed run. With
     * neither task nor endpoint, the thread waits for a notify.
     */
    @Override
    public void run() {
        while (true) {
            Runnable workTask = null;
            VoipEndpoint localEndpoint = null;
            synchronized (this) {
                if (mWorkThreadTask != null) {
                    if (!mWorkThreadTask.waitFinish) {
                        workTask = mWorkThreadTask.runnable;
                    } else {
                        mWorkThreadTask.runnable.run();
                    }
                    // Setting canContinue and notifying releases the caller looping in
                    // runInWorkThread. The endpoint is copied into a local so it can be driven
                    // after the lock is dropped.
                    mWorkThreadTask.canContinue = true;
                    mWorkThreadTask = null;
                    localEndpoint = mEndpoint;
                    notify();
                } else {
                    if (mEndpoint == null) {
                        try {
                            // Interrupts are ignored; the continue re-checks for a task or a newly
                            // created endpoint.
                            wait();
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                    localEndpoint = mEndpoint;
                }
            }

            if (workTask != null) {
                workTask.run();
                if (null != localEndpoint) {
                    localEndpoint.run(0);
                }
            } else if (null != localEndpoint){
                localEndpoint.run(1000000);
            }
        }
    }

    /**
     * Applies a new edge server only when the address or port differs, or when the status is
     * network error, and then restarts registration. Example: the same pair while idle only logs
     * "No change"; the same pair during network error is applied again and the status moves to
     * registering. An exception from setEdgeServer, including one caused by a missing endpoint, is
     * printed and leaves the stored pair unchanged.
     */
    public void updateEdgeServer(String address, int port) {
        try {
            LogUtil.i(TAG, "updateEdgeServer address: " + address + ", port:" + port);

            if (TextUtils.equals(address, lastEdgeAddr) && port == lastEdgePort && mStatus != STATUS_NETWORK_ERROR) {
                LogUtil.i(TAG, "No change in edge");
            } else {
                mEndpoint.getAccount().setEdgeServer(address, port);
                lastEdgeAddr = address;
                lastEdgePort = port;
                changeKernelStatus(STATUS_REGISTERING);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized because notify needs the monitor. With an endpoint present, the endpoint's own
     * wakeup is used instead, since the work loop then sits in the endpoint's run call rather than
     * in wait.
     */
    public synchronized void wakeup() {
        if (mEndpoint != null) {
            mEndpoint.wakeup();
        } else {
            notify();
        }
    }

    public void onCpuAcquired() {
        if (mEndpoint != null) {
            mEndpoint.onCpuAcquired();
        }
    }

    /**
     * Every call restarts registration through the registering status, even for the same user.
     * startRegisterTransaction reads the stored user info.
     */
    public void setAccountInfo(UserInfo userInfo) {
        LogUtil.i(TAG, "user setAccountInfo name:" + userInfo.getUserName());
        mUserInfo = userInfo;
        changeKernelStatus(STATUS_REGISTERING);
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public void setBusyStatus(boolean busy) {
        if (mEndpoint != null) {
            mEndpoint.setBusyStatus(busy);
        }
    }

    /**
     * Reached from onRegisterStateChanged(true). Entering idle reports online state and cancels
     * the retry timer.
     */
    private void eventRegistered() {
        LogUtil.i(TAG, "eventRegistered, mStatus:" + mStatus);
        changeKernelStatus(STATUS_IDLE);
    }

    /**
     * The account is deleted and the status set to stop before the listener hears onBadPassword.
     */
    @Override
    public void eventAuthenticateFailed() {
        LogUtil.i(TAG, "eventAuthenticateFailed, mStatus:" + mStatus);
        deinitCore();
        mNotifyListener.onBadPassword();
    }

    /** The account and its registration end: the password was refused or the user signed out. */
    public void deinitCore() {
        // Deletion happens under the lock the work loop uses to read the endpoint. The endpoint
        // object is kept, so the next registration takes the newAccount path.
        synchronized (this) {
            if (null != mEndpoint) {
                mEndpoint.deleteAccount();
            }
        }
        //reset Cseq manager when authenticate failed
        PJSIPCSeqManager.getInst().resetCSeq();
        // From idle, calls receive two disconnected notices, one from leaveIdle and one from
        // enterStop. enterStop sends its notice only when an endpoint exists.
        changeKernelStatus(STATUS_STOP);
    }

    /**
     * Moves to stop without deleting the account, unlike deinitCore.
     */
    @Override
    public void eventUnsupportedVersion() {
        LogUtil.i(TAG, "eventUnsupportedVersion, mStatus:" + mStatus);
        changeKernelStatus(STATUS_STOP);
        mNotifyListener.onUnsupportedVersion();
    }

    /**
     * Each dismissed ID is looked up in the reverse map. Only group calls are told to quit; IDs
     * with no entry, or an entry of another type, are just logged.
     */
    @Override
    public void eventGroupDismissed(String[] dismissedGroupIDs) {
        for (String groupID : dismissedGroupIDs) {
            IKernelCall call = mAllCallsReversed.get(groupID);

            if (call != null) {
                if (call instanceof GroupCall) {
                    GroupCall result = (GroupCall) call;
                    result.quitAfterServerDeleted();
                    LogUtil.i(TAG, "Group %s cleared", groupID);
                } else {
                    LogUtil.e(TAG, "Bug! %s in reverse map is not a group call!", groupID);
                }
            } else {
                LogUtil.i(TAG, "Group %s not found", groupID);
            }
        }
    }

    /**
     * The listener hears of the lost connection before the status changes. Leaving idle this way
     * also reports the offline state through leaveIdle.
     */
    private void eventConnectionFailed() {
        mNotifyListener.onConnectionLost();
        changeKernelStatus(STATUS_NETWORK_ERROR);
    }

    /**
     * Used after a call or group is created. From registering this moves straight to idle; from
     * idle it re-runs the leave and enter actions.
     */
    private void eventUserMakeCall() {
        LogUtil.i(TAG, "eventUserMakeCall, mStatus:" + mStatus);
        changeKernelStatus(STATUS_IDLE);
    }

    /**
     * Re-entering idle from idle runs leaveIdle then enterIdle, so calls and the listener get a
     * disconnected notice followed by a connected one. In any other status nothing happens.
     */
    public void eventForeGround() {
        if (mStatus == STATUS_IDLE) {
            changeKernelStatus(STATUS_IDLE);
        }
    }

    /**
     * Performs the same idle re-entry as eventForeGround.
     */
    public void eventBackGround() {
        if (mStatus == STATUS_IDLE) {
            changeKernelStatus(STATUS_IDLE);
        }
    }

    /**
     * Cancelling here leaves no retry pending once the account is registered.
     */
    private void enterIdle() {
        LogUtil.i(TAG, "enterIdle, mStatus:" + mStatus);
        notifyCalls(CONNECTED);
        mNotifyListener.onOnlineStateChange(CONNECTED);
        if (mRetryTimerHandle != null) {
            mRetryTimerHandle.cancel();
            mRetryTimerHandle = null;
        }
    }

    /**
     * Runs on every change away from idle, including a change from idle back to idle.
     */
    private void leaveIdle() {
        LogUtil.i(TAG, "leaveIdle, mStatus:" + mStatus);
        notifyCalls(DISCONNECTED);
        mNotifyListener.onOnlineStateChange(DISCONNECTED);
    }

    private void enterRegistering() {
        LogUtil.i(TAG, "enterRegistering");
        startRegisterTransaction();
    }

    private void enterNetworkError() {
        LogUtil.i(TAG, "enterNetworkError");
        notifyCalls(DISCONNECTED);
    }

    private void enterStop() {
        LogUtil.i(TAG, "enterStop");
        if (mEndpoint != null) {
            notifyCalls(DISCONNECTED);
        }
    }

    /**
     * On first use this builds the endpoint from the current user and app info, then restores
     * saved groups. A timeout or any other failure calls eventConnectionFailed, so the status
     * being entered turns into network error before changeKernelStatus returns. On later uses the
     * endpoint is asked for a new account, and when newAccount returns false the existing account
     * registers again. Everything runs under the lock, so the work loop cannot drive the endpoint
     * before the groups are restored.
     */
    private void startRegisterTransaction() {
        LogUtil.i(TAG, "startRegisterTransaction");
        synchronized (this) {
            if (mEndpoint == null) {
                LogUtil.i(TAG, "[TID:" + Thread.currentThread().getId() + "]create Kernel");
                try {
                    mEndpoint = new VoipEndpoint(mAppCtx, this, mUserInfo, mAppInfo);
                    restoreAllGroups();
                } catch (IVoipCore.VoipTimeoutException vte) {
                    eventConnectionFailed();
                    LogUtil.printStackTrace(vte);
                } catch (Exception e) {
                    LogUtil.e(TAG, "create VoipEndpoint failed:" + e.getMessage());
                    eventConnectionFailed();
                    LogUtil.printStackTrace(e);
                }
            } else {
                try {
                    boolean newAccount = mEndpoint.newAccount(mAppCtx, this, mUserInfo, mAppInfo);
                    LogUtil.i(TAG, "registration: " + (!newAccount));
                    if (!newAccount) {
                        //existing account: register again
                        mEndpoint.getAccount().registration();
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "set Registration failed:" + e.getMessage());
                    eventConnectionFailed();
                }
            }
        }
    }

    private void notifyCalls(boolean connected) {
        LogUtil.e(TAG, "notifyCalls:" + connected);
        for (IKernelCall imcall : mAllCalls) {
            if (null == imcall) {
                LogUtil.e(TAG, "Invalid call: "+imcall);
                continue;
            }
            if (connected) {
                imcall.onNotifyConnected();
            } else {
                imcall.onNotifyDisconnected();
            }
        }
    }

    /**
     * Hands one task to the work loop and blocks until the loop takes it. wait(100) releases the
     * monitor so the loop can enter. Each 100 ms timeout without canContinue logs a warning and
     * wakes the loop again. With waitFinish set, the task has finished when this returns; without
     * it, the task may still be running. If the work thread itself called this, nothing would take
     * the task and the loop would never end.
     */
    public synchronized void runInWorkThread(Runnable r, boolean waitFinish) {
        assert mWorkThreadTask == null;
        WorkThreadTask task = new WorkThreadTask(r, waitFinish);
        mWorkThreadTask = task;
        while (true) {
            wakeup();
            try {
                wait(100);
            } catch (InterruptedException e) {
            }
            if (task.canContinue) {
                break;
            }
            LogUtil.w(TAG, "runInWorkThread Timeout");
        }
    }

    /**
     * Successful registration moves to idle; a false state is handled as a connection failure.
     */
    @Override
    public void onRegisterStateChanged(boolean registered) {
        if (registered) {
            eventRegistered();
        } else {
            eventConnectionFailed();
        }
    }

    /**
     * Returns null when stopped, in network error, or without an endpoint. Otherwise the call is
     * tracked, keyed by its peer-side ID when that is non-empty, and the status moves to idle.
     */
    public MicroCall makeMicroCall(String userId, String phoneNumber,
            MicroCallStateChangeCallbackInterface microCallStateChangeCallback,
            TalkStateChangeCallbackInterface talkStateChangeCallback,
            RawRequestCallbackInterface rawRequestCallback) {
        MicroCall microcall = null;
        if (mStatus != STATUS_STOP && mStatus != STATUS_NETWORK_ERROR) {
            if (mEndpoint == null) {
                LogUtil.e(TAG, "NULL mEndpoint:" + mEndpoint);
            } else {
                microcall = new MicroCall(this, mEndpoint.getAccount(), userId, phoneNumber);
                microcall.setMicroCallStateChangeCallback(microCallStateChangeCallback);
                microcall.setTalkStateChangeCallback(talkStateChangeCallback);
                microcall.setRawRequestCallback(rawRequestCallback);
                addCall(microcall);
                eventUserMakeCall();
            }
        }
        return microcall;
    }

    /**
     * Starts a new group call.
     *
     * @param groupName    new group's name
     * @param initMembers  the initial members of the group
     * @param groupCallback a callback object that will receive group events
     * @return the created group call object
     */
    public GroupCall makeGroupCall(String groupName, final String[] initMembers,
            IKernelGroupNotify groupCallback) {
        GroupCall group = null;

        if (mStatus == STATUS_STOP || mStatus == STATUS_NETWORK_ERROR) {
            return group;
        }

        if (mEndpoint == null) {
            LogUtil.e(TAG, "NULL mEndpoint:" + mEndpoint);
        } else {
            // Whether the new group enters the reverse map depends on its group ID being non-empty
            // at this point; it is always added to the set.
            group = new GroupCall(this, mEndpoint.getAccount(), groupName, initMembers);
            group.setGroupCallback(groupCallback);
            addCall(group);
            eventUserMakeCall();
        }

        return group;
    }

    /**
     * Accepts a group invitation.
     *
     * @param groupID the group ID of the group
     * @param groupCallback a callback object that will receive group events
     * @return a group call object for the current user
     */
    public GroupCall joinGroupCall(String groupID, IKernelGroupNotify groupCallback) {
        GroupCall group = null;

        if (mEndpoint == null) {
            LogUtil.e(TAG, "NULL mEndpoint:" + mEndpoint);
        } else {
            group = new GroupCall(this, mEndpoint.getAccount(), groupID);
            group.setGroupCallback(groupCallback);
            addCall(group);
            // Unlike makeGroupCall, the group is created and tracked even while stopped or in
            // network error; only the move to idle is skipped then.
            if (mStatus != STATUS_STOP && mStatus != STATUS_NETWORK_ERROR) {
                eventUserMakeCall();
            }
        }

        return group;
    }

    /**
     * Declines a group invitation.
     *
     * @param groupID the group ID of the group to be declined
     */
    public void declineGroupInvite(String groupID) {
        if (mEndpoint == null) {
            LogUtil.e(TAG, "NULL mEndpoint:" + mEndpoint);
        } else {
            /* No callback is set for declining an invitation */
            GroupCall group = new GroupCall(this, mEndpoint.getAccount(), groupID);
            // This temporary group is never added to the tracked calls, so nothing refers to it
            // after the decline.
            group.decline();
        }
    }

    /**
     * The call is tracked before the listener sees it, so lookups and removeCall made from the
     * listener find it.
     */
    @Override
    public void onIncomingCall(int call_id) {
        if (mEndpoint == null) {
            LogUtil.e(TAG, "NULL mEndpoint:" + mEndpoint);
        } else {
            MicroCall newCall = new MicroCall(this, mEndpoint.getAccount(), call_id);
            addCall(newCall);
            mNotifyListener.onIncomingCall(newCall);
        }
    }

    /**
     * Callback method when an existing PJSUA call is recovered.
     *
     * @param call_id the call_id of the PJSUA call
     * @param isGroupCall if the call is a group call
     * @param peerId the peer ID (sip URI) of the call
     */
    @Override
    public void onRecoveredCall(int call_id, boolean isGroupCall, String peerId) {
        // A recovered call is matched by peer ID in the reverse map. Example: a group-call
        // recovery whose ID maps to a micro call is logged as a type mismatch and dropped.
        if (mEndpoint == null) {
            LogUtil.e(TAG, "NULL mEndpoint");
            return;
        }

        IKernelCall callToBeFilled = mAllCallsReversed.get(peerId);

        if (callToBeFilled != null) {
            // Make sure call type matches
            String origPeerId;
            if ((callToBeFilled instanceof MicroCall) && !isGroupCall) {
                origPeerId = ((MicroCall) callToBeFilled).getPeersideId();
            } else if ((callToBeFilled instanceof GroupCall) && isGroupCall) {
                origPeerId = ((GroupCall) callToBeFilled).getGroupID();
            } else {
                LogUtil.e(TAG, "Call type mismatch! call_id: %d, peerId: %s, isGroupCall: %s",
                        call_id, peerId, isGroupCall);
                return;
            }

            // A wrapper is attached only when the matched call reports the same ID as its key and
            // has no wrapper yet; otherwise the recovery is logged and ignored.
            if (origPeerId != null && !TextUtils.isEmpty(origPeerId)
                    && origPeerId.equals(peerId)) {
                if (callToBeFilled.hasCallWrapper()) {
                    // Normally this shouldn't happen
                    LogUtil.e(TAG, "Bug! PJSUA call with the same peer exists, peerId: %s", peerId);
                } else {
                    CallWrapper cw;
                    if (callToBeFilled instanceof MicroCall) {
                        cw = new CallWrapper(
                                (MicroCall) callToBeFilled,
                                mEndpoint.getAccount(),
                                call_id);
                    } else {
                        cw = new CallWrapper(
                                (GroupCall) callToBeFilled,
                                mEndpoint.getAccount(),
                                call_id);
                    }

                    callToBeFilled.replaceCallWrapper(cw);
                }
            } else {
                LogUtil.e(TAG, "Peer ID mismatch! call_id: %s, peerId: %s, origPeerId: %s",
                        call_id, peerId, origPeerId);
                return;
            }
        } else {
            LogUtil.i(TAG, "callToBeFilled not found, peerId: %s", peerId);
        }
    }

    /**
     * A "sip:" prefix is added to the target, so destUri is passed without a scheme. For
     * destinations under one fixed domain, an X-operate header carries the body's "operate" field;
     * for example, a body with operate "join" adds X-operate: join. Send exceptions are logged,
     * not thrown.
     */
    public void sendMessage(String destUri, String content) {
        SendArbitraryMessageParam prm = new SendArbitraryMessageParam();
        SipTxOption txOption = prm.getTxOption();
        txOption.setTargetUri("sip:"+destUri);
        txOption.setContentType(CONTENT_TYPE_ARBITRARY_MESSAGE);
        txOption.setMsgBody(content);


        if (destUri.endsWith("@live.voip.example")){
            SipHeader sipHeader = new SipHeader();
            sipHeader.setHName("X-operate");
            sipHeader.setHValue(getOperateValue(content));
            txOption.getHeaders().add(sipHeader);
        }

        try {
            mEndpoint.getAccount().sendArbitraryMessage(prm);
        } catch (Exception e) {
            LogUtil.e(TAG, "sendMessage exception: " + e.getMessage());
        }
    }

    /**
     * Returns an empty string when the body is not JSON or lacks "operate", since optString
     * defaults to empty.
     */
    private String getOperateValue(String content) {
        String operate = "";
        try {
            operate = new JSONObject(content).optString("operate");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return operate;
    }

    /**
     * Only keys starting with "X-" become headers. Example: X-trace=1 and Priority=2 send X-trace
     * and drop Priority with a warning. extraHeaders must be non-null, because this loop runs
     * outside the try block.
     */
    public void sendMessage(String destUri, String content, Map<String, String> extraHeaders) {
        SendArbitraryMessageParam prm = new SendArbitraryMessageParam();
        SipTxOption txOption = prm.getTxOption();
        txOption.setTargetUri("sip:" + destUri);
        txOption.setContentType(CONTENT_TYPE_ARBITRARY_MESSAGE);
        txOption.setMsgBody(content);

        for (String key: extraHeaders.keySet()) {
            if (!key.startsWith("X-")) {
                LogUtil.w(TAG, "App-specific SIP headers must start with X-. Dropping: %s", key);
                continue;
            }
            SipHeader currentHeader = new SipHeader();
            currentHeader.setHName(key);
            currentHeader.setHValue(extraHeaders.get(key));
            txOption.getHeaders().add(currentHeader);
        }

        if (destUri.endsWith("@live.voip.example")){
            SipHeader sipHeader = new SipHeader();
            sipHeader.setHName("X-operate");
            sipHeader.setHValue(getOperateValue(content));
            txOption.getHeaders().add(sipHeader);
        }

        try {
            mEndpoint.getAccount().sendArbitraryMessage(prm);
        } catch (Exception e) {
            LogUtil.e(TAG, "sendMessage exception: " + e.getMessage());
        }
    }

    /**
     * Sends a query message.
     *
     * @param destUri the destination URI (e.g. sip:query@talk.voip.example)
     * @param body    the body content of the message
     */
    public void sendQueryMessage(String destUri, String body) {
        // destUri is used exactly as given; unlike sendMessage, no "sip:" prefix is added.
        SendQueryMessageParam prm = new SendQueryMessageParam();
        prm.setDestUri(destUri);
        prm.setContent(body);

        try {
            mEndpoint.getAccount().sendQueryMessage(prm);
        } catch (Exception e) {
            LogUtil.e(TAG, "sendQueryMessage exception: " + e.getMessage());
        }
    }

    /**
     * Sends a query message asking information about the given peer IDs.
     *
     * @param isGroup       Whether information about groups is requested
     * @param peerIDs       an array of peer IDs
     */
    public void sendQueryMessage(boolean isGroup, String[] peerIDs) {
        // Select the query URI
        String destUri;
        // Picks one of two fixed query URIs and sends a JSON body with version, operate "query"
        // and "peers-id" holding the stripped IDs. An empty input still sends an empty array.
        if (isGroup) {
            destUri = "sip:query@group.voip.example";
        } else {
            destUri = "sip:query@talk.voip.example";
        }

        // Generate query JSON
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();

        for (String peerID: peerIDs) {
            // Strip the domain from peerID
            String peerIdNoDomain;
            // The greedy pattern captures everything before the last "@". Example: "alice@host"
            // gives "alice", "a@b@c" gives "a@b", and "bob", with no "@", is sent unchanged.
            Pattern pattern = Pattern.compile("(.*)@");
            Matcher matcher = pattern.matcher(peerID);

            if (matcher.find()) {
                peerIdNoDomain = matcher.group(1);
            } else {
                // No domain part
                arr.put(peerID);
                continue;
            }

            arr.put(peerIdNoDomain);
        }

        try {
            obj.put("version", "1.0");
            obj.put("operate", "query");
            obj.put("peers-id", arr);
        } catch (JSONException je) {
            LogUtil.e(TAG, "Unable to generate JSON body: %s", je.getMessage());
        }

        String jsonBody = obj.toString();

        // And finally send the query
        sendQueryMessage(destUri, jsonBody);
    }
    
    /**
     * Builds the offline-voice notice. owner is the account's full URI, timestamp is the current
     * time in milliseconds as a string, and room-id and sentence-id appear only when above zero.
     * Example: roomId 0 with sentenceId 7 sends only sentence-id 7. An exception while building,
     * such as one from a missing endpoint, returns without sending. The sender role is also sent
     * as the X-echo-seek header.
     */
    public void sendOfflineVoiceMsg(String destUri, String downloadUrl, int duration, long roomId, long sentenceId, int senderRole) {

        LogUtil.d("VOIPENGINE", "sendOfflineVoiceMsg, recipient: %s", destUri);
        final String OFFLINE_VOICE_NOTIFY = "offline-message";
        JSONObject obj = new JSONObject();

        try {
            String uriArray[] = mEndpoint.getAccount().getInfo().getUri().split("<sip:|<sips:|;transport=|>");
            String uri = "";
            if (uriArray.length >= 2) {
                uri = uriArray[1];
            }

            obj.put("version", "1.0");
            obj.put("operate", OFFLINE_VOICE_NOTIFY);
            obj.put("download-url", downloadUrl);
            obj.put("duration", duration);
            obj.put("owner", mEndpoint.getAccount().getInfo().getUri());
            obj.put("sender-role", senderRole);
            obj.put("timestamp", String.valueOf(System.currentTimeMillis()));

            if ( roomId > 0 )
                obj.put("room-id", roomId );
            if( sentenceId > 0 )
                obj.put("sentence-id", sentenceId );

        } catch (Exception e) {
            LogUtil.d("VOIPENGINE", "Exception in sendOfflineVoiceMsg: %s", e.getMessage());
            return;
        }

        SendArbitraryMessageParam prm = new SendArbitraryMessageParam();
        SipTxOption txOption = prm.getTxOption();
        txOption.setTargetUri("sip:" + destUri);
        txOption.setContentType(CONTENT_TYPE_OFFLINE_VOICE);

        String result = obj.toString();
        txOption.setMsgBody(result);
        SipHeader sipHeader = new SipHeader();
        sipHeader.setHName("X-echo-seek");
        sipHeader.setHValue(String.valueOf(senderRole));
        txOption.getHeaders().add(sipHeader);

        LogUtil.d("VOIPENGINE", "result: %s", result);

        try {
            mEndpoint.getAccount().sendArbitraryMessage(prm);
        } catch (Exception e) {
            LogUtil.e(TAG, "sendOfflineVoiceMsg exception: " + e.getMessage());
        }
    }

    @Override
    public void onReceiveOfflineVoice(String contact, String owner, String downloadUrl, long date, int duration, long roomId, long sentenceId, int senderRole) {
        mNotifyListener.onReceiveOfflineVoice(contact, owner, downloadUrl, date, duration, roomId, sentenceId, senderRole);
    }

    @Override
    public void onConnectionLost() {
        eventConnectionFailed();
    }

    /**
     * Keeps the set and the reverse map in step. A call without a non-empty ID sits only in the
     * set and cannot be found by ID. A second call with the same ID replaces the first in the map,
     * while both stay in the set.
     */
    public void addCall(IKernelCall c) {
        boolean isNew = mAllCalls.add(c);
        LogUtil.d(TAG, "mAllCalls.add returns %s", String.valueOf(isNew));
        if (isNew) {
            LogUtil.d(TAG, "All calls map now contains: %s", mAllCalls.toString());
        }
        String peerId = null;

        if (c instanceof MicroCall) {
            peerId = ((MicroCall) c).getPeersideId();
        } else if (c instanceof GroupCall) {
            peerId = ((GroupCall) c).getGroupID();
        }

        LogUtil.d(TAG, "peerId is %s", String.valueOf(peerId));
        if (peerId != null && !TextUtils.isEmpty(peerId)) {
            mAllCallsReversed.put(peerId, c);
            LogUtil.d(TAG, "Reverse map now contains: %s", mAllCallsReversed.toString());
        }
    }

    /**
     * The map entry is removed by ID alone. If another call has since taken the same key, that
     * other call's entry is the one removed.
     */
    public void removeCall(IKernelCall c) {
        boolean isRemoved = mAllCalls.remove(c);
        LogUtil.d(TAG, "mAllCalls.remove returns %s", String.valueOf(isRemoved));
        if (isRemoved) {
            LogUtil.d(TAG, "All calls map now contains: %s", mAllCalls.toString());
        }

        String peerId = null;

        if (c instanceof MicroCall) {
            peerId = ((MicroCall) c).getPeersideId();
        } else if (c instanceof GroupCall) {
            peerId = ((GroupCall) c).getGroupID();
        }

        LogUtil.d(TAG, "peerId is %s", String.valueOf(peerId));
        if (peerId != null && !TextUtils.isEmpty(peerId)) {
            mAllCallsReversed.remove(peerId);
            LogUtil.d(TAG, "Reverse map now contains: %s", mAllCallsReversed.toString());
        }
    }

    /**
     * Both recording methods use mEndpoint without a null check, so an endpoint must already
     * exist.
     */
    public void startRecord(String userData) {
        mEndpoint.startRecordOfflineVoice(userData);
    }

    public void stopRecord() {
        mEndpoint.stopRecordOfflineVoice();
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public void onPlaybackComplete() {
        mNotifyListener.onPlaybackComplete();
    }

    /**
     * Takes the group ID from the contact by splitting on the scheme, transport and closing-angle
     * markers. Example: "<sip:g7@host;transport=tcp>" splits into "", "g7@host" and "tcp", so the
     * ID is "g7@host". Messages with no ID or an unparsable body are dropped. The operate value is
     * compared case-insensitively.
     */
    @Override
    public void onReceiveGroupMessage(String contact, String msgBody) {
        if (mEndpoint == null) {
            LogUtil.e(TAG, "NULL mEndpoint:" + mEndpoint);
            return;
        }
        String groupId = "";
        String uriArray[] = contact.split("<sip:|<sips:|;transport=|>");
        if (uriArray.length >= 2) {
            groupId = uriArray[1];
        }
        if (groupId.isEmpty()) {
            LogUtil.e(TAG, "Invalid groupId:" + groupId + ", contact:" + contact);
            return;
        }

        LogUtil.d(TAG, "groupId:" + groupId);

        JSONObject jsonObject;
        try {
            jsonObject = (JSONObject) new JSONTokener(msgBody).nextValue();
        } catch (JSONException e) {
            LogUtil.printStackTrace(e);
            return;
        }

        String operate = jsonObject.optString("operate");
        
        if (operate.equalsIgnoreCase("invite")) {
            doOnReceiveGroupInvite(groupId, jsonObject);
        } else if (operate.equalsIgnoreCase("set-profile")) {
            doOnReceiveGroupUserNotSilent(groupId, jsonObject);
        } else if (operate.equalsIgnoreCase("invitee-decline")) {
            doOnReceiveGroupDecline(groupId, jsonObject);
        } else {
            LogUtil.e(TAG, "Invalid operate:" + operate);
        }
    }

    @Override
    public void onReceiveMessage(String contact, String msgBody, Map<String, String> xHeaders) {
        mNotifyListener.onReceiveMessage(contact, msgBody, xHeaders);
    }

    @Override
    public void onRecordStatus(int status, String userData, int duration, byte[] soundStream) {
        mNotifyListener.onRecordStatus(status, userData, duration, soundStream);
    }

    /**
     * Runs leaveIdle whenever the old status is idle, even when the new one is idle again, then
     * stores the new status and runs its enter action. An enter action can fail back into
     * eventConnectionFailed, so a change to registering may end as network error before this
     * returns.
     */
    private void changeKernelStatus(int newStatus) {
        switch (mStatus) {
            case STATUS_IDLE:
                leaveIdle();
                break;
            default:
                break;
        }
        mStatus = newStatus;
        switch (mStatus) {
            case STATUS_STOP:
                enterStop();
                break;
            case STATUS_REGISTERING:
                enterRegistering();
                break;
            case STATUS_IDLE:
                enterIdle();
                break;
            case STATUS_NETWORK_ERROR:
                enterNetworkError();
                break;
            default:
                break;
        }
    }

    /**
     * Called only right after the endpoint is first built. Each saved group with at least one
     * non-empty user ID becomes a tracked group whose members have WAIT status and the group's
     * silent flag, and its ID is queued. One group query for all queued IDs is then sent. Example:
     * users "u1", "" and "u2" give two members; a group whose users are all empty is skipped and
     * not queried.
     */
    private void restoreAllGroups() {
        if (mEndpoint != null && mRestoreGroupList != null) {

            List<String> groupIdList = new LinkedList<>();

            for (GroupMetaInfo groupMetaInfo : mRestoreGroupList) {
                String groupId = groupMetaInfo.groupId;
                boolean isSilent = groupMetaInfo.isSilent;

                ArrayList<String> userIds = groupMetaInfo.getUserIdList(GroupMetaInfo.LIST_TYPE_ALL_USERS);
                String[] userIdList = userIds.toArray(new String[userIds.size()]);

                // Construct the group initial member list
                String groupName = groupMetaInfo.groupName;
                HashMap<String, GroupMember> initMembers = new HashMap<>();
                for (String userId : userIdList) {
                    if (!TextUtils.isEmpty(userId)) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // Each member key is the user ID with a fixed domain appended; the
                            // same string goes into the member JSON and the map key.
                            String memberId = String.format("%s@user.voip.example", userId);
                            jsonObject.put("id", memberId);
                            jsonObject.put("status", "WAIT");
                            jsonObject.put("silent", isSilent);
                            GroupMember groupMember = new GroupMember(jsonObject);
                            TLog.d(TAG, "restore group: groupMember = " + groupMember);
                            initMembers.put(memberId, groupMember);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                ArrayList<String> pendingUserIds = groupMetaInfo.getUserIdList(GroupMetaInfo.LIST_TYPE_PENDING_RESPOND_USERS);
                String[] pendingJoinList = pendingUserIds.toArray(new String[pendingUserIds.size()]);

                // Create the group object
                if (!initMembers.isEmpty()) {
                    GroupCall group = new GroupCall(
                            this, mEndpoint.getAccount(), groupId, initMembers, pendingJoinList);
                    group.setGroupName(groupName);
                    group.setSilent(isSilent);
                    addCall(group);
                    mNotifyListener.onRestoreGroup(group);

                    LogUtil.d(TAG, "restoreAllGroups: groupMetaInfo = " + groupMetaInfo);

                    // Add this group to the list of group IDs that are to be queried
                    groupIdList.add(groupId);
                }
            }

            String [] groupIdArray = new String[groupIdList.size()];
            groupIdArray = groupIdList.toArray(groupIdArray);

            /* Query the server about the restored groups. */
            sendQueryMessage(true, groupIdArray);

            // Clear the existing list
            mRestoreGroupList = null;
        } else {
            LogUtil.e(TAG, "restoreAllGroups: mEndpoint:" + mEndpoint + ", mRestoreGroupList = " + mRestoreGroupList);
        }
    }

    private String[] parseGroupUserIdList(String groupUserList) {

        ArrayList<String> userList = new ArrayList<>();
        if (!TextUtils.isEmpty(groupUserList)){
            String splitRet[] = groupUserList.split(";");
            for (String uri : splitRet){
                if (!TextUtils.isEmpty(uri)){
                    userList.add(uri);
                }
            }
        }
        return userList.toArray(new String[userList.size()]);
    }

    /**
     * Builds an untracked group from the invite and drops the invite silently when
     * setGroupRevision rejects its revision. Members with empty URIs are logged and skipped.
     * operator stays null when invitor_id is empty. The listener then receives the group and the
     * operator.
     */
    public void doOnReceiveGroupInvite(String groupId, JSONObject jsonObject) {
        GroupCall group = null;
        GroupMember operator = null;

        group = new GroupCall(this, mEndpoint.getAccount(), groupId);
        if (group != null) {
            // First check group revision to make sure we are up-to-date
            long revision = jsonObject.optLong("revision");
            if (!group.setGroupRevision(revision)) {
                // Ignore the message if revision is not up-to-date
                return;
            }

            // And now it's finally okay to start processing the invite
            JSONArray memberArray = jsonObject.optJSONArray("members");
            if (memberArray != null) {
                int memberCount = memberArray.length();
                JSONObject member;
                GroupMember groupMember;
                for (int i = 0; i < memberCount; i++) {
                    member = (JSONObject) memberArray.opt(i);

                    if (member == null) {
                        LogUtil.e(TAG, "Invalid group member:" + member);
                        continue;
                    }

                    groupMember = new GroupMember(member);
                    if (!groupMember.getUri().isEmpty()) {
                        group.insertMember(groupMember.getUri(), groupMember);
                    } else {
                        LogUtil.e(TAG, "Invalid group member:" + member);
                    }
                }
            }

            // Set group name
            group.setGroupName(jsonObject.optString("name"));

            // Get group invitor info
            String invitorUri = jsonObject.optString("invitor_id");
            String invitorPhoneNumber = jsonObject.optString("invitor_phone");

            if (TextUtils.isEmpty(invitorUri)) {
                LogUtil.e(TAG, "Invalid inviter id:" + invitorUri
                        + ", phone:" + invitorPhoneNumber);
            } else {
                operator = new GroupMember(invitorUri, invitorPhoneNumber);
            }
        }

        if (group != null && mNotifyListener != null) {
            mNotifyListener.onInviteJoinGroup(group, operator);
        } else {
            LogUtil.e(TAG, "Bug, invalid groupCall:" + group + ", mNotifyListener:" + mNotifyListener);
        }
    }

    /**
     * Only the first entry of "members" is used, and only when its "silent" flag is false or
     * missing, since optBoolean defaults to false. Example: a first entry with silent true is
     * ignored.
     */
    private void doOnReceiveGroupUserNotSilent(String groupId, JSONObject jsonObject) {

        JSONArray jsonArray = jsonObject.optJSONArray("members");
        if (jsonArray != null && jsonArray.length() > 0) {
            JSONObject obj = (JSONObject) jsonArray.opt(0);
            if (obj.optBoolean("silent") == false) {
                GroupMember groupMember = new GroupMember(obj);
                if (!groupMember.getUri().isEmpty()) {
                    IKernelCall call = mAllCallsReversed.get(groupId);

                    if (call != null && call instanceof GroupCall) {
                        ((GroupCall) call).onGroupUserNotSilent(groupMember);
                    } else {
                        LogUtil.w(TAG, "GroupCall %s not found!", groupId);
                    }
                } else {
                    LogUtil.e(TAG, "Invalid group member:" + groupMember);
                }
            }
        } else {
            LogUtil.e(TAG, "Bug, set-profile Message have no members, groupId:" + groupId + ", members:" + jsonArray);
        }
    }

    /**
     * Null entries and members with empty URIs are skipped. When the group is tracked, it receives
     * the remaining members, which may be an empty array.
     */
    private void doOnReceiveGroupDecline(String groupId, JSONObject jsonObject) {
        // Get the members that decline to join the group
        JSONArray memberArray = jsonObject.optJSONArray("members");
        if (memberArray == null) {
            LogUtil.w(TAG, "No members. msgBody:" + jsonObject);
            return;
        }

        // Parse each member
        List<GroupMember> declinedMembers;
        declinedMembers = new ArrayList<GroupMember>();

        int memberCount = memberArray.length();

        for (int i = 0; i < memberCount; i++) {
            // Get the i-th member of the array
            Object objMember = memberArray.opt(i);
            if (objMember == null) {
                continue;
            }

            JSONObject memberObject = (JSONObject) objMember;

            // Extract information of the i-th member
            GroupMember currentMember = new GroupMember(memberObject);
            if (currentMember.getUri().isEmpty()) {
                /* The member has no uri info, so we ignore it */
                LogUtil.w(TAG, "Empty member URI. msgBody:" + jsonObject);
                continue;
            }

            declinedMembers.add(currentMember);
        }

        IKernelCall call = mAllCallsReversed.get(groupId);

        if (call != null && call instanceof GroupCall) {
            GroupMember[] memberArrayForInterface;
            memberArrayForInterface = declinedMembers.toArray(new GroupMember[declinedMembers.size()]);
            ((GroupCall) call).onMemberDecline(memberArrayForInterface);
        } else {
            LogUtil.w(TAG, "GroupCall %s not found!", groupId);
        }
    }

    /**
     * Packs each 16-bit sample low byte first and sets the length in bytes, not samples. Example:
     * len 160 gives a 320-byte buffer, and the sample 0x1234 becomes bytes 0x34, 0x12.
     */
    @Override
    public void setAudioRawData(int sampleRate, short[] rawBuf, int len) {
        AudioRawDataParam prm = new AudioRawDataParam();
        prm.setAudioSampleRate(sampleRate);
        prm.setAudioBufLen(len * 2);
        byte audioShortToByte[] = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            audioShortToByte[i * 2] = (byte) rawBuf[i];
            audioShortToByte[i * 2 + 1] = (byte) (rawBuf[i] >> 8);
        }
        prm.setAudioBuf(audioShortToByte);
        mEndpoint.setAudioRawData(prm);
    }

    /**
     * Callback of receiving 3rd party video message
     *
     * @param uri contact uri
     * @param msgBody message body
     */
    @Override
    public void onReceive3rdPartyVideoMessage(String uri, String msgBody) {
        mNotifyListener.onReceive3rdPartyVideoMessage(uri, msgBody);
    }

    /**
     * Get the duration of the audio stream.
     *
     * @param soundStream byte array containing the voice message
     * @return the duration, or 0 when there is no endpoint
     */
    public long getAudioDuration(byte[] soundStream) {
        if (mEndpoint == null) {
            LogUtil.w(TAG, "mEndpoint is null");
            return 0;
        }

        AudioRawDataParam prm = new AudioRawDataParam();
        prm.setAudioBuf(soundStream);
        return mEndpoint.getAudioDuration(prm);
    }
}
