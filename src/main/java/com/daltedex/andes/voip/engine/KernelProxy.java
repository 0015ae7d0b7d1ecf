/*
 * Bridges the app's VoIP API to a Kernel engine that runs on its own work thread. Outgoing
 * requests such as setting the account, placing or joining calls, messaging, recording and
 * playback are wrapped in Runnables and handed to Kernel.runInWorkThread. Engine notifications
 * arrive through the IKernelNotify methods and are re-posted to the ModelManager handler, so the
 * MicroCoreNotifyCallback is called on that thread. Call and group objects from the engine are
 * wrapped in MicroCallProxy or GroupCallProxy before the app sees them. Group invites are held in
 * a map keyed by group ID until joinGroup or declineGroupInvite consumes them.
 */
package com.daltedex.andes.voip.engine;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.TempPivot;
import com.daltedex.andes.actionmanager.playback.PlaybackProgressChangeListener;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.voip.AppInfo;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.IGroupNotifyCallback;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.andes.voip.MicroCoreNotifyCallback;
import com.daltedex.andes.voip.RawRequestCallbackInterface;
import com.daltedex.andes.voip.TalkStateChangeCallbackInterface;
import com.daltedex.andes.voip.UserInfo;
import com.daltedex.andes.voip.util.EdgeSelector;
import com.daltedex.andes.voip.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.TalkAudioJNI;

public class KernelProxy implements IVoipCore, IKernelNotify, AudioRawDataListener {
    private static final String TAG = "KernelProxy";
    /**
     * Created once in the constructor with this object as its notify sink; every engine request in
     * this class goes through it.
     */
    private final Kernel mKernel;
    private MicroCoreNotifyCallback mVoipCoreNotifyCallback;
    private Context mAppCtx;
    private MicroCallStateChangeCallbackInterface mCallStateCallback;
    /**
     * Written only inside a task posted by onOnlineStateChange, so isOnline returns false until
     * the first online-state notification has run.
     */
    private boolean mIsOnline = false;
    /**
     * PendingIntent that both alarm helpers schedule to fire 90 seconds after they are called.
     */
    private PendingIntent mCpuLockIntent = null; // Intent sent on CPU lock timer

    /**
     * Proxies for group invites not yet answered, keyed by GroupCallProxy.getGroupID(). The map is
     * created on the first invite, filled on the handler thread, and emptied entry by entry by
     * joinGroup and declineGroupInvite.
     */
    private HashMap<String, GroupCallProxy> mMapRxInviteGroupProxy = null;

    public KernelProxy(Context appCtx,
                       MicroCoreNotifyCallback voipCoreNotifyCallback,
                       MicroCallStateChangeCallbackInterface callStatusCallback,
                       AppInfo appCallback) {

        mAppCtx = appCtx;
        mVoipCoreNotifyCallback = voipCoreNotifyCallback;
        mCallStateCallback = callStatusCallback;
        // The list of groups to restore is built before the Kernel exists, because the constructor
        // argument needs it.
        mKernel = new Kernel(appCtx, this, appCallback, getNeedRestoredGroups());
    }

    /**
     * Keeps every stored group whose status is not GROUP_STATUS_MISSED. For example, three stored
     * groups with one missed give a two-item list. With no stored groups the result is an empty
     * list, not null.
     */
    private ArrayList<GroupMetaInfo> getNeedRestoredGroups() {
        ArrayList<GroupMetaInfo> needRestoredGroups = new ArrayList<>();

        ArrayList<GroupMetaInfo> allGroups = GroupMetaInfoManager.getInst().getAllGroupMetaInfo();
        for (GroupMetaInfo groupMetaInfo : allGroups) {
            TLog.d(TAG, "getNeedRestoredGroups: groupMetaInfo = " + groupMetaInfo);
            if (groupMetaInfo.groupStatus != GroupMetaInfo.GROUP_STATUS_MISSED) {
                needRestoredGroups.add(groupMetaInfo);
            }
        }
        return needRestoredGroups;
    }

    @Override
    public void setAccountInfo(UserInfo userInfo) {
        // The work-thread task gets a new UserInfo built from the argument, not the caller's own
        // object.
        final UserInfo ui = new UserInfo(userInfo);
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.setAccountInfo(ui);
            }
        }, false);
    }

    @Override
    public void setBusyStatus(final boolean isUserBusy) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.setBusyStatus(isUserBusy);
            }
        }, false);
    }

    @Override
    public void notifyNetworkChange() {

    }

    @Override
    public void setEdgeServers(final EdgeSelector.StunServer[] servers) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                // Only the first server is used: its trimmed host name and its port. An empty
                // array makes servers[0] throw inside the work-thread task, not in this caller.
                mKernel.updateEdgeServer(servers[0].mAddress.getHostName().trim(), servers[0].mAddress.getPort());
            }
        }, false);
    }

    @Override
    public void accountError() {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.eventAuthenticateFailed();
            }
        }, false);
    }

    @Override
    public void deinitCore() {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.deinitCore();
            }
        }, false);
    }

    @Override
    public MicroCallInterface makeMicroCall(final String userId, final String phoneNumber,
                                            final MicroCallStateChangeCallbackInterface microCallStateChangeCallback,
                                            final TalkStateChangeCallbackInterface talkStateChangeCallback,
                                            final RawRequestCallbackInterface rawRequestCallback,
                                            final OutgoingCallOptions options) {
        // The proxy and its three app-facing callbacks are set up on the caller's thread before
        // the engine call exists. The same proxy is then given to the kernel as all three
        // engine-side callback sinks.
        final MicroCallProxy proxy = new MicroCallProxy(this, mKernel);
        proxy.setMicroCallStateChangeCallback(microCallStateChangeCallback);
        proxy.setTalkStateChangeCallback(talkStateChangeCallback);
        proxy.setRawRequestCallback(rawRequestCallback);

        // Mutable holder for the result, because the anonymous Runnable can only capture final
        // locals.
        class CallMaker {
            public MicroCall call;
        }
        final CallMaker cm = new CallMaker();
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                // The next line reads cm.call right after runInWorkThread returns, so the call
                // object is only set there if the true flag makes this task finish first.
                cm.call = mKernel.makeMicroCall(userId, phoneNumber, proxy, proxy, proxy);
            }
        }, true);

        proxy.setInnterCall(cm.call);

        // Dialing is queued without the flag only after the proxy holds its inner call, so proxy
        // methods always have a call to act on. A null options makes options.isEchoSeek throw on
        // the work thread.
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                CallOpParam prm = new CallOpParam();
                // When echo seek is requested, the INVITE carries an extra X-echo-seek header with
                // value 1.
                if (options.isEchoSeek) {
                    SipHeader echoSeekHeader = new SipHeader();
                    echoSeekHeader.setHName("X-echo-seek");
                    echoSeekHeader.setHValue("1");
                    prm.getTxOption().getHeaders().add(echoSeekHeader);
                }
                cm.call.dialOut(prm);
            }
        }, false);

        return proxy;
    }

    @Override
    public GroupCallInterface makeGroupCall(final String[] memberNumbers, final String groupName,
                                            final IGroupNotifyCallback groupStateCallback,
                                            OutgoingCallOptions options) {
        final GroupCallProxy proxy = new GroupCallProxy(this, mKernel);
        proxy.setGroupStateCallback(groupStateCallback);
        // The kernel task gets a fresh array of new String objects, so later changes to the
        // caller's array do not reach it.
        final String[] members = new String[memberNumbers.length];
        for (int i = 0; i < memberNumbers.length; ++i) {
            members[i] = new String(memberNumbers[i]);
        }

        class CallMaker {
            public GroupCall call;
        }
        final CallMaker cm = new CallMaker();
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                cm.call = mKernel.makeGroupCall(groupName, members, proxy);
            }
        }, true);
        proxy.setInnerCall(cm.call);

        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                cm.call.dialOut();
            }
        }, false);
        return proxy;
    }

    @Override
    public GroupCallInterface joinGroup(final String groupID, IGroupNotifyCallback groupStateCallback) {
        // A pending invite for this group ID is removed from the map whether or not a proxy was
        // found. A found proxy gets the new callback, has its inner call added, and joins, and no
        // new kernel call is made.
        if (mMapRxInviteGroupProxy != null) {
            GroupCallProxy invitedProxy = mMapRxInviteGroupProxy.get(groupID);
            mMapRxInviteGroupProxy.remove(groupID);
            if (invitedProxy != null) {
                invitedProxy.setGroupStateCallback(groupStateCallback);
                invitedProxy.addInnerCall();
                invitedProxy.join();
                return invitedProxy;
            }
        }
        // With no stored invite, a new proxy is built, the kernel's group call is created with the
        // true flag, and joining is queued afterwards. This is the same create-then-dial order as
        // makeGroupCall.
        final GroupCallProxy proxy = new GroupCallProxy(this, mKernel);
        proxy.setGroupStateCallback(groupStateCallback);
        class CallMaker {
            public GroupCall call;
        }
        final CallMaker cm = new CallMaker();
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                cm.call = mKernel.joinGroupCall(groupID, proxy);
            }
        }, true);
        proxy.setInnerCall(cm.call);

        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                cm.call.join();
            }
        }, false);
        return proxy;
    }

    @Override
    public void declineGroupInvite(final String groupID) {
        // The stored invite proxy is dropped before the kernel is told, so a later joinGroup for
        // this ID takes the fresh-join path.
        if (mMapRxInviteGroupProxy != null) {
            mMapRxInviteGroupProxy.remove(groupID);
        }
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.declineGroupInvite(groupID);
            }
        }, false);
    }

    @Override
    public boolean isOnline() {
        return mIsOnline;
    }

    @Override
    public void moveForeGround() {
        // Before the kernel has an endpoint the foreground event is simply dropped, not queued.
        // moveBackGround follows the same rule.
        if (mKernel.hasEndpoint()) {
            mKernel.runInWorkThread(new Runnable() {
                @Override
                public void run() {
                    mKernel.eventForeGround();
                }
            }, false);
        }
    }

    @Override
    public void moveBackGround() {
        if (mKernel.hasEndpoint()) {
            mKernel.runInWorkThread(new Runnable() {
                @Override
                public void run() {
                    mKernel.eventBackGround();
                }
            }, false);
        }
    }

    @Override
    public void notifyCpuAcquired() {

        LogUtil.d("VOIPENGINE", "onCpuAcquired");
        if (mKernel != null) {
            // Uses the true flag, so onCpuAcquired runs on the work thread as part of this request
            // rather than being left queued.
            mKernel.runInWorkThread(new Runnable() {
                @Override
                public void run() {
                    mKernel.onCpuAcquired();
                }
            }, true);
        }
    }

    private void acquireBeforeAPI19() {
        LogUtil.d("VOIPENGINE", "acquireBeforeAPI19");
        AlarmManager am = (AlarmManager) mAppCtx.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts from boot and can wake a sleeping device. 90000 ms puts
        // the alarm 90 seconds from now.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 90000L, mCpuLockIntent);
    }

    /**
     * setExact exists from API 19 on, where plain set may be delivered inexactly. That is why
     * there are two variants.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void acquireAfterAPI19() {
        LogUtil.d("VOIPENGINE", "acquireAfterAPI19");
        AlarmManager am = (AlarmManager) mAppCtx.getSystemService(Context.ALARM_SERVICE);
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 90000L, mCpuLockIntent);
    }

    /**
     * Calls wakeup directly on the current thread, then posts itself to the ModelManager handler
     * to run again 60 seconds later. Each outside call starts its own repeating chain; for
     * example, two calls give two wakeups every minute.
     */
    public void timerWakeup() {
        LogUtil.d("VOIPENGINE", "timerWakeup");
        if (mKernel != null) {
            mKernel.wakeup();
        }
        ModelManager.getInst().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                timerWakeup();
            }
        }, 60000L);
    }

    /**
     * Every engine-to-app notification in this class passes through here, so listeners run on the
     * ModelManager handler's thread.
     */
    public void runInUiThread(Runnable r) {
        ModelManager.getInst().getHandler().post(r);
    }

    @Override
    public void onIncomingCall(MicroCall c) {
        final MicroCallProxy proxy = new MicroCallProxy(this, mKernel);
        proxy.setMicroCallStateChangeCallback(mCallStateCallback);
        // All three engine-side callbacks of the incoming call point at the proxy, while the proxy
        // forwards state changes to the state callback given to the constructor.
        c.setMicroCallStateChangeCallback(proxy);
        c.setTalkStateChangeCallback(proxy);
        c.setRawRequestCallback(proxy);
        proxy.setInnterCall(c);

        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onIncomingMicroCall(proxy);
            }
        });
    }

    @Override
    public void onOnlineStateChange(final boolean isOnline) {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is set on the handler thread just before the listener runs, so a
                // listener that calls isOnline sees the new value.
                KernelProxy.this.mIsOnline = isOnline;
                mVoipCoreNotifyCallback.onOnlineStatusChanged(isOnline);
            }
        });
    }

    @Override
    public int startPlayRecordSoundLocal(byte[] soundStream, int callId, PlaybackProgressChangeListener playbackListener) throws Exception {
        // Only one listener is kept: a second playback replaces the first one's listener, and
        // onPlaybackComplete notifies whichever was set last.
        mPlaybackListener = playbackListener;
        StartPlayRunnable startPlayRunnable = new StartPlayRunnable(soundStream, callId);
        mKernel.runInWorkThread(startPlayRunnable, true);
        // The return code comes from TalkAudioJNI.startPlay on the work thread. If the task has
        // not run, this returns the int default of 0.
        return startPlayRunnable.getRetCode();
    }

    @Override
    public void stopPlayRecordSoundLocal() throws Exception {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                TalkAudioJNI.stopPlay();
            }
        }, false);
    }

    /**
     * Carries the stream and call ID into the work thread and keeps the native return code so it
     * can be read after the task runs.
     */
    private class StartPlayRunnable implements Runnable {

        public StartPlayRunnable(byte[] soundStream, int callId) {
            mSoundStream = soundStream;
            mCallId = callId;
        }

        public int getRetCode() {
            return retCode;
        }

        @Override
        public void run() {
            retCode = TalkAudioJNI.startPlay(mSoundStream, mCallId);
        }

        private byte[] mSoundStream;
        private int retCode;
        private int mCallId;

    }

    private PlaybackProgressChangeListener mPlaybackListener;

    @Override
    public void onPlaybackComplete() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPlaybackListener != null) {
                    mPlaybackListener.onComplete();
                }
            }
        });
    }

    @Override
    public void startRecord(final String userData) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.startRecord(userData);
            }
        }, false);
    }

    @Override
    public void stopRecord() {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mKernel.stopRecord();
            }
        }, false);
    }

    /**
     * Keeps the bytes returned by TalkAudioJNI.stopRecord so they can be read after the task has
     * run on the work thread.
     */
    private class StopRecordRunnable implements Runnable {

        @Override
        public void run() {
            mAudioBytes = TalkAudioJNI.stopRecord();
        }

        public byte[] getAudioBytes() {
            return mAudioBytes;
        }

        private byte[] mAudioBytes;
    }

    @Override
    public void sendMessage(String recipient, String message) {
        // Without headers the runnable keeps its own empty HashMap, so the kernel always gets a
        // non-null map from this overload.
        SendMessageRunnable smr = new SendMessageRunnable();
        smr.mRecipient = recipient;
        smr.mContent = message;
        mKernel.runInWorkThread(smr, false);
    }

    @Override
    public void sendMessage(String recipient, String message, Map<String, String> additional_headers) {
        SendMessageRunnable smr = new SendMessageRunnable();
        smr.mRecipient = recipient;
        smr.mContent = message;
        // The caller's map object itself is passed, so changes made to it before the work thread
        // runs the task are sent too.
        smr.mAdditionalHeaders = additional_headers;
        mKernel.runInWorkThread(smr, false);
    }

    @Override
    public void sendOfflineVoice(String recipient, String pullUrl, int duration,
                                 long roomId, long sentenceId, int senderRole) {

        // The arguments are copied into runnable fields because the method parameters are not
        // final and cannot be captured by an anonymous class.
        SendOfflineVoiceRunnable sovr = new SendOfflineVoiceRunnable();
        sovr.mRecipient = recipient;
        sovr.mPullUrl = pullUrl;
        sovr.mDuration = duration;
        sovr.mRoomId = roomId;
        sovr.mSentenceId = sentenceId;
        sovr.mSenderRole = senderRole;

        mKernel.runInWorkThread(sovr, false);
    }

    private class SendOfflineVoiceRunnable implements Runnable {

        public String mRecipient = "";
        public String mPullUrl = "";
        public int mDuration = 0;
        public long mRoomId = 0;
        public long mSentenceId = 0;
        public int mSenderRole = 0;

        @Override
        public void run() {
            mKernel.sendOfflineVoiceMsg(mRecipient, mPullUrl, mDuration, mRoomId, mSentenceId, mSenderRole);
        }
    }

    @Override
    public void setAudioRawData(int sampleRate, short[] sampleData, int sampleCount) {
        // Runs on the caller's thread; unlike the other requests it is not posted to the kernel
        // work thread.
        mKernel.setAudioRawData(sampleRate, sampleData, sampleCount);
    }

    @Override
    public void onInviteJoinGroup(final GroupCall kGroup, final IGroupMember inviter) {
        // Building, storing and announcing the proxy all happen on the handler thread, so the map
        // is filled there. A second invite with the same group ID replaces the earlier proxy in
        // the map.
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                GroupCallProxy g = new GroupCallProxy(KernelProxy.this, mKernel);
                g.setInnerCall(kGroup);
                if (mMapRxInviteGroupProxy == null) {
                    mMapRxInviteGroupProxy = new HashMap<>();
                }
                mMapRxInviteGroupProxy.put(g.getGroupID(), g);
                mVoipCoreNotifyCallback.onGroupInvite(g, inviter);
            }
        });
    }

    @Override
    public void onRestoreGroup(GroupCall kGroup) {
        // The proxy is built on the calling thread, and TempPivot is registered as its state
        // callback through the work-thread setter, all before the app is told about the restored
        // group.
        final GroupCallProxy g = new GroupCallProxy(KernelProxy.this, mKernel);
        g.setInnerCall(kGroup);
        g.setGroupStateCallbackInWorkThread(TempPivot.getInst());

        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onGroupRestore(g);
            }
        });
    }

    @Override
    public void onBadPassword() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onBadPassword();
            }
        });
    }

    @Override
    public void onUnsupportedVersion() {
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onUnsupportedVersion();
            }
        });
    }

    @Override
    public void onConnectionLost() {
        // Instead of reconnecting here, the VoIP service is started with a reconnect action string
        // and no extra data.
        MicroCallService.startVoipService(TPApplication.getAppContext(),
                "com.daltedex.andes.voip.action.LOOOP_CONNECT_SERVER", null);
    }

    @Override
    public void onRecordStatus(final int status, final String userData, final int duration, final byte[] stream) {
        // The stream is cloned into a new array before posting, so the listener gets its own copy.
        // A null stream throws here on the notifying thread.
        final byte[] mStream = stream.clone();
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onRecordStatus(status, userData, duration, mStream);
            }
        });
    }

    @Override
    public void onReceiveOfflineVoice(String peerId, String owner, String pullUrl, long timestamp, int duration,
                                      final long roomId, final long sentenceId, int senderRole) {

        LogUtil.d("VOIPENGINE",
                "onReceiveOfflineVoice peerId:%s, owner:%s, pullUrl:%s, timestamp:%d, duration:%d, roomId:%d, sentenceId:%d",
                peerId, owner, pullUrl, timestamp, duration, roomId, sentenceId);

        // Final copies let the anonymous Runnable capture the non-final parameters. roomId and
        // sentenceId are already final and are used directly.
        final String mPeerId = peerId;
        final String mOwner = owner;
        final String mPullUrl = pullUrl;
        final long mTimestamp = timestamp;
        final int mDuration = duration;
        final int mSenderRole = senderRole;

        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onOfflineVoice(mPeerId, mOwner, mPullUrl, mTimestamp, mDuration,
                        roomId, sentenceId, mSenderRole);
            }
        });
    }

    @Override
    public void onReceiveMessage(String peerId, String arMsg, final Map<String, String> additional_headers) {
        // Final copies for capture. The headers map is passed on as the same object.
        final String mPeerID = peerId;
        final String mContent = arMsg;
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onArbitraryMessage(mPeerID, mContent, additional_headers);
            }
        });
    }

    @Override
    public void onReceive3rdPartyVideoMessage(String peerID, String message) {
        final String mPeerID = peerID;
        final String mContent = message;
        runInUiThread(new Runnable() {
            @Override
            public void run() {
                mVoipCoreNotifyCallback.onReceive3rdPartyVideoMessage(mPeerID, mContent);
            }
        });
    }

    private class SendMessageRunnable implements Runnable {

        public String mRecipient = "";
        public String mContent = "";
        public Map<String, String> mAdditionalHeaders = new HashMap<String, String>();

        @Override
        public void run() {
            mKernel.sendMessage(mRecipient, mContent, mAdditionalHeaders);
        }
    }

    @Override
    public long getAudioDuration(byte[] audioBytes) {
        // Runs with the true flag and then reads the result. If the task did not run, the
        // constructor's initial 0 is returned.
        GetAudioDurationRunnable runnable = new GetAudioDurationRunnable(audioBytes);
        mKernel.runInWorkThread(runnable, true);
        return runnable.getDuration();
    }

    private class GetAudioDurationRunnable implements Runnable {

        public GetAudioDurationRunnable(byte[] audioBytes) {
            mSoundStream = audioBytes;
            duration = 0;
        }

        public long getDuration() {
            return duration;
        }

        @Override
        public void run() {
            // The measuring is done by the kernel on its work thread; this task only stores the
            // result for getDuration.
            duration = mKernel.getAudioDuration(mSoundStream);
        }

        private byte[] mSoundStream;
        private long duration;
    }
}
