/*
 * Singleton that keeps one live call object per peer or group id and routes user call actions to
 * it. A single map holds either MicroCallInterface (one-to-one) or GroupCallInterface (group)
 * instances, and lookups tell the two apart with instanceof. Most actions wrap their work in an
 * executor run by executeMicroCallAction, which brackets it with the listener's pre and post
 * callbacks on the calling thread. Starting, joining, declining and main-process quitting are sent
 * to MicroCallService as intent actions with a Bundle, while answer, hangup, talk and raw requests
 * call the mapped interface directly. Call setup, disconnect and app foreground/background changes
 * decide when the service is told to switch between foreground and background strategy.
 */
package com.daltedex.andes.actionmanager.microcall;

import android.os.Bundle;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.AppStateManager;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateDriver;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.conversation.FlowWindowDialog;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PackageUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ProcessUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.video.engine.VideoEngine;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.RawRequestType;
import com.daltedex.andes.voip.util.AudioUtils;
import com.daltedex.andes.voip.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.pjsip.pjsua2.ErrorCategory;

/**
 * Implements the app state listener so that foreground and background transitions feed into
 * applyMicroCallStrategy together with the call map.
 */
public class MicroCallActionManager implements IAppStateChangeListener {

    private static final String TAG = "MicroCallActionManager";
    /**
     * Created lazily by getInst and never reset, so every caller shares the same maps.
     */
    private static MicroCallActionManager sInstance = null;

    // map from peerid to call interface
    private HashMap<String, Object> mMicroCallInterfaceMap = new HashMap<>();

    // maintains recording info
    private HashMap<String, byte[]> mRecordVoiceMap = new HashMap<>();
    /**
     * Key set by startRecord; stopRecord acts only when it is given this same value, and then sets
     * it back to null.
     */
    private String mCurrentRecordingPhoneNumber;

    // disconnect time and state per peer
    private HashMap<String, DisconnectInfo> mDisconnectInfoMap = new HashMap<>();

    /**
     * Synchronized so two threads calling at the same time cannot each build a separate instance
     * with separate maps.
     */
    public static synchronized MicroCallActionManager getInst() {
        if (sInstance == null) {
            sInstance = new MicroCallActionManager();
        }
        return sInstance;
    }

    /**
     * Private so getInst is the only way to obtain the manager.
     */
    private MicroCallActionManager() {
    }

    /**
     * Returns null for an empty id, an unknown id or an id mapped to a group call; instanceof is
     * false for a missing (null) entry, so the cast is only reached for a real single call.
     */
    public MicroCallInterface getMicroCallInterface(String id) {
        MicroCallInterface microCallInterface = null;
        if (!TextUtils.isEmpty(id) && mMicroCallInterfaceMap.get(id) instanceof MicroCallInterface) {
            microCallInterface = (MicroCallInterface) mMicroCallInterfaceMap.get(id);
        }
        return microCallInterface;
    }

    /**
     * Mirror of getMicroCallInterface: null unless the id maps to a GroupCallInterface.
     */
    public GroupCallInterface getGroupCallInterface(String id) {
        GroupCallInterface groupCall = null;
        if (!TextUtils.isEmpty(id) && mMicroCallInterfaceMap.get(id) instanceof GroupCallInterface) {
            groupCall = (GroupCallInterface) mMicroCallInterfaceMap.get(id);
        }
        return groupCall;
    }

    /**
     * Returns only members whose isSilent is false, and an empty list, not null, when the id has
     * no group call.
     */
    public ArrayList<IGroupMember> getGroupOnlineMemberList(String groupid) {
        ArrayList<IGroupMember> onlineGroupMemberList = new ArrayList<IGroupMember>();
        GroupCallInterface groupCallInterface = getGroupCallInterface(groupid);
        if (groupCallInterface != null) {
            IGroupMember[] members = groupCallInterface.getAllMembers();
            for (IGroupMember member : members) {
                if (!member.isSilent()) {
                    onlineGroupMemberList.add(member);
                }
            }
        }
        return onlineGroupMemberList;
    }

    /**
     * Registers a newly set-up call under its peer id (single) or group id (group), replacing any
     * single call already held for that id.
     */
    public void onMicroCallEstablished(Object interfaceInstance) {
        // Size is read before the insert so the strategy step below can tell whether this is the
        // first call; e.g. map 0 -> 1 with the app in background sends the foreground strategy
        // action, while 1 -> 2 sends nothing.
        int oldMapSize = mMicroCallInterfaceMap.size();
        if (interfaceInstance != null) {
            String peerid = null;
            if (isMicroCallInterface(interfaceInstance)) {
                peerid = ((MicroCallInterface)interfaceInstance).getPeersideId();
            } else {
                peerid = ((GroupCallInterface)interfaceInstance).getGroupID();
            }
            TLog.d(TAG, "onMicroCallEstablished: peerId = " + peerid);
            if (!TextUtils.isEmpty(peerid)) {
                // Only an existing single call triggers the replacement: the old one is hung up
                // and removed, and the new instance is answered automatically; if any step throws,
                // the trace is printed and the new instance is still stored below.
                Object oldInterfaceInstance = mMicroCallInterfaceMap.get(peerid);
                if (oldInterfaceInstance != null && oldInterfaceInstance instanceof MicroCallInterface) {
                    try {
                        // only for single call
                        TLog.d(TAG, "hangup the existing call and answer automatically");
                        ((MicroCallInterface)oldInterfaceInstance).hangup();
                        mMicroCallInterfaceMap.remove(peerid);
                        ((MicroCallInterface)interfaceInstance).answer();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A plain put, so whatever was under this id (including a group entry) is
                // overwritten.
                mMicroCallInterfaceMap.put(peerid, interfaceInstance);
            }
        }

        if (oldMapSize == 0) {
            if (mMicroCallInterfaceMap.size() > 0 && !AppStateManager.getInst().isAppAtForeground()) {
                applyMicroCallStrategy(true);
            }
        }
    }

    /**
     * Drops a single call from the map when it ends, and moves to background strategy once no call
     * is left while the app is in background.
     */
    public void onMicroCallDisconnected(MicroCallInterface microCallInterface) {
        if (microCallInterface != null) {
            String peerid = microCallInterface.getPeersideId();
            TLog.d(TAG, "onMicroCallDisconnected: peerId = " + peerid);
            // Identity comparison, not equals: a late disconnect from a call already replaced in
            // onMicroCallEstablished finds a different instance in the map and leaves the newer
            // call in place.
            if (peerid != null
                    && mMicroCallInterfaceMap.get(peerid) == microCallInterface) {
                VideoEngine.getInst().removeSession(peerid);
                mMicroCallInterfaceMap.remove(peerid);
            } else {
                TLog.w(TAG, "onMicroCallDisconnected: interface in map: " + mMicroCallInterfaceMap.get(peerid));
            }
        }
        // Checked even when the argument was null or not removed, so an already empty map still
        // re-sends the background action while the app is in background.
        if (mMicroCallInterfaceMap.size() == 0) {
            if (!AppStateManager.getInst().isAppAtForeground()) {
                applyMicroCallStrategy(false);
            }
        }
    }


    /**
     * False when there is no single call for the number, including when the id belongs to a group
     * call.
     */
    public boolean isCallerToNumber(String phoneNumber) {
        boolean ret = false;
        MicroCallInterface microCallInterface = getMicroCallInterface(phoneNumber);
        if (microCallInterface != null) {
            ret = microCallInterface.isCaller();
        }
        return ret;
    }

    /**
     * Works for both call kinds; returns null when nothing is mapped, and any exception from the
     * interface is logged and also yields null.
     */
    public MicroCallTalkState getMicroTalkState(String key) {
        MicroCallTalkState ret = null;
        try {
            Object callInterface = mMicroCallInterfaceMap.get(key);
            if (callInterface != null) {
                if (isMicroCallInterface(callInterface)) {
                    ret = ((MicroCallInterface) callInterface).getMicroTalkState();
                } else {
                    ret = ((GroupCallInterface) callInterface).getMicroTalkState();
                }
            }
        } catch (Exception e) {
            LogUtil.e("VOIP", "getMicroTalkState exception:" + e.getMessage());
        }
        return ret;
    }





    /**
     * Only sends the invite action with callee id and number to the service; nothing is added to
     * the call map here.
     */
    public void makeMicroCall(final String peerId, final String phoneNumber, IMicroCallActionListener actionListener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                TLog.d(TAG, "makeMicroCall: peerId = " + peerId + ", phoneNumber = " + phoneNumber);
                Bundle data = new Bundle();
                data.putString("microcall_callee_id", peerId);
                data.putString("microcall_callee_phone_number", phoneNumber);
                MicroCallService.startVoipService(
                        TPApplication.getAppContext(),
                        "com.daltedex.andes.voip.action.MICROCALL_INVITE",
                        data
                );
            }
        }, actionListener);
    }

    /**
     * Just records which number is being recorded and reports false.
     */
    public boolean startRecord(String phoneNumber) {
        mCurrentRecordingPhoneNumber = phoneNumber;
        LogUtil.d(TAG, "startRecord: mCurrentRecordingPhoneNumber = " + mCurrentRecordingPhoneNumber);
        return false;
    }

    public void stopRecord(String phoneNumber) {
        LogUtil.d(TAG, "releaseRecord: mCurrentRecordingPhoneNumber = "
                + mCurrentRecordingPhoneNumber + ", phoneNumber = " + phoneNumber);
        byte[] result = null;

        // A stop for any other number, or with no recording started, leaves both the stored bytes
        // and the current number untouched.
        if (mCurrentRecordingPhoneNumber != null && mCurrentRecordingPhoneNumber.equals(phoneNumber)) {
            mRecordVoiceMap.remove(phoneNumber);
            LogUtil.d(TAG, "releaseRecord: recordContent = " + result);
            if (null != result) {
                mRecordVoiceMap.put(phoneNumber, result);
            }
            mCurrentRecordingPhoneNumber = null;
        }
    }

    /**
     * Answers the mapped single call; if answering throws, StateEngine and the UI responder are
     * still told the user answered, but nothing at all happens when no call is mapped.
     */
    public void answer(final String peerId ,IMicroCallActionListener actionListener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                MicroCallInterface microCallInterface = getMicroCallInterface(peerId);
                if (microCallInterface != null) {
                    try{
                        TLog.d(TAG, "answer: peerId = " + peerId);
                        microCallInterface.answer();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    StateEngine.getInst().onUserAnswer(peerId);
                    MicroCallUIResponder.getInst().onUserAnserCall(peerId);
                }
            }
        }, actionListener);
    }

    /**
     * Delegates with a null reason.
     */
    public void hangup(final String peerId, IMicroCallActionListener actionListener) {
        hangup(peerId, actionListener, null);
    }

    /**
     * The video session is removed before the call is hung up, and StateEngine is told even if
     * hangup throws; the map entry itself stays until onMicroCallDisconnected sees the disconnect.
     */
    public void hangup(final String peerId, IMicroCallActionListener actionListener, final String reason) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                MicroCallInterface microCallInterface = getMicroCallInterface(peerId);
                if (microCallInterface != null) {
                    try{
                        TLog.d(TAG, "hangup: peerId = " + peerId);
                        VideoEngine.getInst().removeSession(peerId);
                        microCallInterface.hangup(reason);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    StateEngine.getInst().onUserHangup(peerId);
                }
            }
        }, actionListener);
    }

    /**
     * Plays caller-supplied bytes into either a single or a group call for the key, then discards
     * any bytes stored for that key; a null stream or an unknown key does nothing.
     */
    public void playRecordedSoundRealtime(final String key, final byte[] soundStream, IMicroCallActionListener actionListener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                Object callInterface = mMicroCallInterfaceMap.get(key);
                if (callInterface != null) {
                    LogUtil.d(TAG, "playRecordedSoundRealTime: soundStream = " + soundStream + ", phoneNumber = " + key);
                    if (soundStream != null) {
                        try {
                            if (isMicroCallInterface(callInterface)) {
                                ((MicroCallInterface) callInterface).playRecordedSoundRealtime(soundStream, true);
                            } else {
                                ((GroupCallInterface) callInterface).playRecordedSoundRealtime(soundStream, true);
                            }

                            if (mRecordVoiceMap.containsKey(key)) {
                                mRecordVoiceMap.remove(key);
                            }
                        } catch (Exception e) {
                            LogUtil.e("VOIP", "playRecordedSoundRealTime exception:" + e.getMessage());

                        }
                    }
                }
            }
        }, actionListener);
    }

    /**
     * Plays the bytes previously stored for a single call's number; with nothing stored, nothing
     * is played.
     */
    public void playRecordedSoundRealTime(final String phoneNumber, IMicroCallActionListener actionListener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                MicroCallInterface microCallInterface = getMicroCallInterface(phoneNumber);
                if (microCallInterface != null) {
                    byte[] soundStream = mRecordVoiceMap.get(phoneNumber);
                    LogUtil.d(TAG, "playRecordedSoundRealTime: soundStream = " + soundStream + ", phoneNumber = " + phoneNumber);
                    if (soundStream != null) {
                        try {
                            microCallInterface.playRecordedSoundRealtime(soundStream, false);
                            // Removed only after a successful play call, so if playing throws the
                            // bytes stay stored and a later call can try again.
                            mRecordVoiceMap.remove(phoneNumber);
                        } catch (Exception e) {
                            LogUtil.e("VOIP", "playRecordedSoundRealTime exception:" + e.getMessage());
                        }
                    }
                }
            }
        }, actionListener);
    }

    /**
     * Stops playback on the single call and drops its stored bytes; an unknown number only logs.
     */
    public void stopPlayRecordedSound(final String phoneNumber, IMicroCallActionListener actionListener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                MicroCallInterface microCallInterface = getMicroCallInterface(phoneNumber);
                LogUtil.d(TAG, "stopPlayRecordedSound: phoneNumber = " + phoneNumber
                        + ", microCallInterface = " + microCallInterface);
                if (microCallInterface != null) {
                    try {
                        microCallInterface.stopPlayRecordedSoundRealtime();
                        mRecordVoiceMap.remove(phoneNumber);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "stopPlayRecordedSound exception:" + e.getMessage());
                    }
                }
            }
        }, actionListener);
    }

    /**
     * The permission check runs before executeMicroCallAction, so on denial the listener's pre and
     * post callbacks are never invoked; instead an audio-device error is reported to StateDriver
     * for this peer as a single-type peer.
     */
    public void applyTalk(final String peerId, IMicroCallActionListener actionListener) {
        if (PackageUtil.isAudioRecordPermissionDeny()) {
            TLog.d(TAG, "applyTalk permisssion deny =" + peerId);
            PeerInfo info = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, peerId);
            StateDriver.getInst().onAudioErrorReport(info, ErrorCategory.ERROR_CATEGORY_AUDIO_DEVICE);
            return;
        }
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                // Called before the lookup, so it runs even when no single call is mapped for the
                // id.
                AudioUtils.recordWillStart();
                MicroCallInterface microCallInterface = getMicroCallInterface(peerId);
                if (microCallInterface != null) {
                    try {
                        LogUtil.d(TAG, "applyTalk: phoneNumber = " + peerId);
                        microCallInterface.applyTalk();
                    } catch (Exception e) {
                        LogUtil.e(TAG, "applyTalk exception:" + e.getMessage());
                    }
                }
            }
        }, actionListener);
    }

    /**
     * Releases the talk turn on the single call; an unknown id or a group id does nothing.
     */
    public void releaseTalk(final String phoneNumber, IMicroCallActionListener actionListener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                MicroCallInterface microCallInterface = getMicroCallInterface(phoneNumber);
                if (microCallInterface != null) {
                    try {
                        LogUtil.d(TAG, "releaseTalk: phoneNumber = " + phoneNumber);
                        microCallInterface.releaseTalk();
                    } catch (Exception e) {
                        LogUtil.e(TAG, "releaseTalk exception:" + e.getMessage());
                    }
                }
            }
        }, actionListener);
    }

    /**
     * Sends type and content through the single call only; group ids go through
     * sendGroupRawRequest.
     */
    public void sendRawRequest(final String peerId, IMicroCallActionListener actionListener, final RawRequestType type, final String content) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                MicroCallInterface microCallInterface = getMicroCallInterface(peerId);
                if (microCallInterface != null) {
                    try{
                        LogUtil.d(TAG, "sendRawRequest: peerId = " + peerId);
                        microCallInterface.sendRawRequest(type, content);
                    }catch (Exception e){
                        LogUtil.e(TAG, "sendRawRequest exception:" + e.getMessage());
                    }

                }
            }
        }, actionListener);
    }

    /**
     * Callback holding the body of one action, so every public action shares the listener
     * bracketing in executeMicroCallAction.
     */
    private interface IMicroCallActionExecutor {
        void executeMicroCallAction();
    }

    /**
     * Runs the action synchronously on the caller's thread between onPreExecuteAction and
     * onPostExecuteAction; if the body threw, the post callback would be skipped, which is why
     * each body catches its own exceptions.
     */
    private void executeMicroCallAction(IMicroCallActionExecutor executor, IMicroCallActionListener actionListener) {
        if (actionListener != null) {
            actionListener.onPreExecuteAction();
        }

        if (executor != null) {
            executor.executeMicroCallAction();
        }

        if (actionListener != null) {
            actionListener.onPostExecuteAction();
        }
    }


    // AppStateChangeListener

    @Override
    public void onAppMoveToForeground() {
        // Sends the foreground strategy action on every move to foreground, whether or not a call
        // is active.
        applyMicroCallStrategy(true);
    }

    @Override
    public void onAppMoveToBackground() {
        // background strategy only when no single call and no unmuted group call is active
        boolean toApply = true;
        // Example: a map holding only a silent group call keeps toApply true and sends the
        // background action; any single call or any non-silent group call sets it to false and
        // sends nothing.
        if(mMicroCallInterfaceMap.size() != 0) {
            // Iterates over a copy of the values rather than the live map view.
            ArrayList<Object> kernelList = new ArrayList<Object>(mMicroCallInterfaceMap.values());
            for (Object kernel : kernelList) {
                if (kernel instanceof GroupCallInterface) {
                    GroupCallInterface gci = (GroupCallInterface) kernel;
                    if (gci.isSilent() == false) {
                        toApply = false;
                        break;
                    }
                } else if (kernel instanceof MicroCallInterface) {
                    toApply = false;
                    break;
                }
            }
        }

        if(toApply)
            applyMicroCallStrategy(false);
    }

    /**
     * Sends one of two strategy actions to the service with no extras; true means foreground,
     * false means background.
     */
    private void applyMicroCallStrategy(boolean isForeground) {
        TLog.d(TAG, "applyMicroCallStrategy: isForeground = " + isForeground);
        String action = "com.daltedex.andes.voip.action.APPLY_FOREGROUND_STRATEGY";
        if (!isForeground) {
            action = "com.daltedex.andes.voip.action.APPLY_BACKGROUND_STRATEGY";
        }
        MicroCallService.startVoipService(
                TPApplication.getAppContext(),
                action,
                null
        );
    }

    // group call

    public void onGroupCallQuit(String groupid) {

        // Does no call teardown itself; quitGroup calls it after quitting, and it only clears
        // local state.
        TLog.d(TAG, "onGroupCallQuit: groupId = " + groupid);

        // An empty id is ignored; otherwise the map entry and any preference stored under the
        // group id as key are both removed.
        if (!TextUtils.isEmpty(groupid)){
            mMicroCallInterfaceMap.remove(groupid);

            if (PrefUtil.containsKey(groupid)) {
                PrefUtil.deleteKey(groupid);
            }
        }
    }

    public void makeGroupCall(final String[] inviteeIds,final String groupName, boolean makeByShare, IMicroCallActionListener actionListener) {

        // A null invitee array returns before executeMicroCallAction, so the listener receives no
        // callbacks.
        if(inviteeIds != null){
            boolean backDoorMode = true;
            if((inviteeIds!=null && inviteeIds.length == 1) &&
                    !backDoorMode
                    && !makeByShare){
                ContactItem contactInfoProj = ContactManager.getInst().getFriendByUserId(inviteeIds[0]);
                makeMicroCall(inviteeIds[0],contactInfoProj.getNormalizedNumber(), actionListener);
                return;
            }

            // The service receives the invitee id array and the group name; the resulting group
            // call object is not added to the map here.
            executeMicroCallAction(new IMicroCallActionExecutor() {
                @Override
                public void executeMicroCallAction() {
                    Bundle data = new Bundle();
                    data.putStringArray("groupcall_members_id", inviteeIds);
                    data.putString("groupcall_name", groupName);
                    MicroCallService.startVoipService(
                            TPApplication.getAppContext(),
                            "com.daltedex.andes.voip.action.GROUPCALL_INVITE",
                            data
                    );
                }
            }, actionListener);
        }
    }

    /**
     * Only asks the service to decline the group; the map is not touched.
     */
    public void declineGroup(final String groupid, IMicroCallActionListener actionListener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                Bundle data = new Bundle();
                data.putString("groupcall_groupid", groupid);
                MicroCallService.startVoipService(TPApplication.getAppContext(),
                        "com.daltedex.andes.voip.action.GROUPCALL_DECLINE",
                        data);
            }
        }, actionListener);
    }

    /**
     * Only asks the service to join; the map is not touched here.
     */
    public void joinGroup(final String groupid, IMicroCallActionListener actionListener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                Bundle data = new Bundle();
                data.putString("groupcall_groupid", groupid);
                MicroCallService.startVoipService(TPApplication.getAppContext(),
                        "com.daltedex.andes.voip.action.GROUPCALL_JOIN",
                        data);
            }
        }, actionListener);
    }

    /**
     * Like applyTalk, a denied audio permission reports a device error (group peer type) and skips
     * the listener callbacks.
     */
    public void applyGroupTalk(final String groupid, IMicroCallActionListener actionListener) {
        if (PackageUtil.isAudioRecordPermissionDeny()) {
            PeerInfo info = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, groupid);
            StateDriver.getInst().onAudioErrorReport(info, ErrorCategory.ERROR_CATEGORY_AUDIO_DEVICE);
            return;
        }
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                AudioUtils.recordWillStart();
                GroupCallInterface groupCallInterface = getGroupCallInterface(groupid);
                // Example: a group call with 1 member shows the flow window dialog for the group
                // instead of asking to talk; with 3 members and isSilent false it calls applyTalk;
                // a silent group, or no group call, does nothing.
                if (groupCallInterface != null &&
                        groupCallInterface.getAllMembers() != null &&
                        groupCallInterface.getAllMembers().length < 2) {
                    TLog.i("tester", "no group member");
                    FlowWindowDialog dlg = new FlowWindowDialog(groupid);
                    dlg.showFlowDialogViewInWindow();
                } else if (groupCallInterface != null && !groupCallInterface.isSilent()) {
                    try {
                        LogUtil.d(TAG, "applyTalk: groupid = " + groupid);
                        groupCallInterface.applyTalk();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }, actionListener);
    }

    /**
     * No silence check here, unlike applyGroupTalk, so a release goes to the group call in either
     * state.
     */
    public void releaseGroupTalk(final String groupid, IMicroCallActionListener actionListener) {

        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                GroupCallInterface groupCallInterface = getGroupCallInterface(groupid);
                if (groupCallInterface != null) {
                    try {
                        LogUtil.d(TAG, "releaseTalk: groupid = " + groupid);
                        groupCallInterface.releaseTalk();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }, actionListener);
    }

    /**
     * Picks the path from the current process.
     */
    public void quitGroup(final String groupid, IMicroCallActionListener actionListener) {
        quitGroup(groupid, actionListener, ProcessUtil.isMainProcess());
    }

    /** @param fromMainProcess true: ask MicroCallService (the call process), which quits with false */
    public void quitGroup(final String groupid, IMicroCallActionListener actionListener, boolean fromMainProcess) {
        // The main-process path bypasses executeMicroCallAction, so the listener gets no callbacks
        // here; only the service action is sent.
        if (fromMainProcess) {
            Bundle data = new Bundle();
            data.putString("groupcall_groupid", groupid);
            MicroCallService.startVoipService(
                    TPApplication.getAppContext(),
                    "com.daltedex.andes.voip.action.GROUPCALL_QUIT",
                    data
            );

        } else {
            executeMicroCallAction(new IMicroCallActionExecutor() {
                @Override
                public void executeMicroCallAction() {
                    // In the call process the quit, the UI and StateEngine notifications and
                    // onGroupCallQuit all run even if no group call is mapped, so local state is
                    // cleared regardless.
                    GroupCallInterface groupCallInterface = getGroupCallInterface(groupid);
                    if (groupCallInterface != null) {
                        try{
                            LogUtil.d(TAG, "quitGroup: groupid = " + groupid);
                            VideoEngine.getInst().removeSession(groupid);
                            groupCallInterface.quit();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    MicroCallUIResponder.getInst().onUserQuitGroup(groupid);
                    StateEngine.getInst().onUserQuitGroup(groupid);
                    onGroupCallQuit(groupid);
                }
            }, actionListener);
        }
    }

    /**
     * Toggles rather than sets: a silent group becomes unsilent and vice versa, so two calls
     * restore the starting state.
     */
    public void setGroupSilent(final String groupid, IMicroCallActionListener actionListener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                GroupCallInterface groupCallInterface = getGroupCallInterface(groupid);
                if (groupCallInterface != null) {
                    try{
                        LogUtil.d(TAG, "setGroupSilent: groupCall = " + groupCallInterface);
                        groupCallInterface.setSilent(!groupCallInterface.isSilent());
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }, actionListener);
    }

    /**
     * Renames the mapped group call; an unknown id does nothing.
     */
    public void setGroupName(final String groupId, final String groupName, IMicroCallActionListener actionListener) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                GroupCallInterface groupCallInterface = getGroupCallInterface(groupId);
                if (groupCallInterface != null) {
                    try{
                        LogUtil.d(TAG, "setGroupName: groupId = " + groupId + "   group name = " + groupName);
                        groupCallInterface.setGroupName(groupName);
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }
            }
        }, actionListener);
    }

    /**
     * Group counterpart of sendRawRequest; exceptions are logged, not rethrown.
     */
    public void sendGroupRawRequest(final String groupId, IMicroCallActionListener actionListener, final RawRequestType type, final String content) {
        executeMicroCallAction(new IMicroCallActionExecutor() {
            @Override
            public void executeMicroCallAction() {
                GroupCallInterface groupCallInterface = getGroupCallInterface(groupId);
                if (groupCallInterface != null) {
                    try{
                        LogUtil.d(TAG, "sendGroupRawRequest: groupId = " + groupId);
                        groupCallInterface.sendRawRequest(type, content);
                    } catch(Exception e){
                        LogUtil.e(TAG, "sendGroupRawRequest exception:" + e.getMessage());
                    }

                }
            }
        }, actionListener);
    }

    /**
     * False for null and for group calls, so callers treat every other non-null value as a group
     * call.
     */
    public boolean isMicroCallInterface(Object inter){

        if(inter instanceof MicroCallInterface)
            return true;
        else
            return false;
    }

    /**
     * False both for group ids and for ids with no entry.
     */
    public boolean isSingleId(String id) {

        Object o = mMicroCallInterfaceMap.get(id);
        return isMicroCallInterface(o);
    }

    /**
     * Returns -1 for an empty or unknown id: an unknown id fails isSingleId, the group branch
     * casts the null entry (a null cast is allowed) and the null check leaves ret at -1.
     */
    public int getCallId(String id) {

        int ret = -1;

        if (!TextUtils.isEmpty(id)){
            if (isSingleId(id)){

                MicroCallInterface microCallInterface = (MicroCallInterface) mMicroCallInterfaceMap.get(id);
                if (microCallInterface != null) {
                    ret = microCallInterface.getCallId();
                }
            } else {

                GroupCallInterface groupCallInterface = (GroupCallInterface) mMicroCallInterfaceMap.get(id);
                if(groupCallInterface != null){
                    ret = groupCallInterface.getCallId();
                }
            }
        }
        return ret;
    }

    /**
     * For each mapped call, tells StateEngine the user quit or hung up and removes its talking
     * ball by id; the calls themselves are not hung up and the map is not cleared here.
     */
    public void onLogout(){
        TLog.d(TAG, "onLogout");
        // Copy of the values, so iteration does not depend on the live map view.
        ArrayList<Object> kernelList = new ArrayList<Object>(mMicroCallInterfaceMap.values());
        for(Object kernel : kernelList){
            if(kernel instanceof  GroupCallInterface ){
                StateEngine.getInst().onUserQuitGroup(((GroupCallInterface) kernel).getGroupID());
                FlowWindowModelManager.getInst().deleteTalkingBall(((GroupCallInterface) kernel).getGroupID());
            } else if (kernel instanceof MicroCallInterface){
                StateEngine.getInst().onUserHangup(((MicroCallInterface) kernel).getPeersideId());
                FlowWindowModelManager.getInst().deleteTalkingBall(((MicroCallInterface) kernel).getPeersideId());
            }
        }
    }

    //record disconnect info for later query
    public void recordDisconnectInfo(PeerInfo peerInfo, MicroCallDisconnectedState disconnectedState) {
        // Keeps only the latest disconnect per peer id, overwriting any earlier one; the timestamp
        // is wall-clock milliseconds, and a null peerInfo records nothing.
        if (peerInfo != null) {
            DisconnectInfo disconnectInfo = new DisconnectInfo();
            disconnectInfo.disconnectTimestamp = System.currentTimeMillis();
            disconnectInfo.disconnectedState = disconnectedState;
            mDisconnectInfoMap.put(peerInfo.peerId, disconnectInfo);
        }
    }

    /**
     * Null for a null peerInfo or a peer with no recorded disconnect.
     */
    public DisconnectInfo getDisconnectInfo(PeerInfo peerInfo) {
        return peerInfo == null ? null : mDisconnectInfoMap.get(peerInfo.peerId);
    }

    /**
     * Inner (non-static) class, so every instance is tied to the manager; its fields are filled by
     * recordDisconnectInfo.
     */
    public class DisconnectInfo {
        public long disconnectTimestamp;
        public MicroCallDisconnectedState disconnectedState;
    }
}
