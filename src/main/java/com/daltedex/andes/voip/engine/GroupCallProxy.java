/*
 * Wraps a kernel-side GroupCall and exposes it to callers through GroupCallInterface. Commands
 * such as join, quit, addMember and applyTalk are posted with Kernel.runInWorkThread and forwarded
 * to mInnerCall; if no inner call is attached, the work-thread task only logs an error. Kernel
 * notifications arrive through the IKernelGroupNotify methods. These copy or snapshot their
 * inputs, then post to KernelProxy.runInUiThread, where the cached fields are updated and the
 * event is passed to the IGroupNotifyCallback. setInnerCall must run first to fill the cached
 * state that the getters return.
 */
package com.daltedex.andes.voip.engine;

import android.content.ContentValues;

import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.IGroupNotifyCallback;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.RawRequestType;
import com.daltedex.andes.voip.TalkPromptType;
import com.daltedex.andes.voip.TalkResponseState;
import com.daltedex.andes.voip.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.pjsip.pjsua2.ErrorCategory;

/**
 * The same instance serves as the caller-facing handle and as the notifier handed to the inner
 * call. Every kernel event therefore passes through the methods below before it reaches
 * mGroupCallback.
 */
public class GroupCallProxy implements GroupCallInterface, IKernelGroupNotify {
    KernelProxy mKernelProxy = null;
    Kernel mKernel = null;
    /**
     * Stays null until setInnerCall receives a non-null call. Each forwarding task checks it on
     * the work thread, not when the command is issued.
     */
    GroupCall mInnerCall = null;
    IGroupNotifyCallback mGroupCallback = null;
    /**
     * isPublicGroup treats any group ID that starts with this prefix as a public group.
     */
    public static final String GROUP_TYPE_PREFIX_PUBLIC = "public";

    // GroupCallInfo
    String mGroupID = "";
    String mGroupName = "";
    /**
     * Keyed by member URI. setInnerCall and a change to MEMBER state replace the whole map with a
     * clone of the inner call's map; onMemberChanged edits it one entry at a time.
     */
    HashMap<String, GroupMember> mMembers = new HashMap<>();
    /**
     * Holds IDs that were invited but have not yet joined or declined. Entries are added by
     * addMember and setInnerCall, and removed by ID in onMemberChanged and onMemberDecline.
     */
    HashSet<String> mInviteeIds = new HashSet<>();
    /**
     * RESTORED here makes isInitFromRestore return true. onGroupStateChange resets it to EMPTY
     * once a restored call reaches MEMBER or QUIT.
     */
    GroupCallState mInitialGroupState;
    GroupCallState mGroupState;
    MicroCallTalkState mTalkState;
    boolean mIsSilent;

    @Override
    public String
    toString() {
        // When there are more than five members, only the member count is printed; otherwise the
        // whole map is printed.
        return "GroupCallProxy{" +
                "mGroupID='" + mGroupID + '\'' +
                ", mGroupName='" + mGroupName + '\'' +
                ", mIsSilent=" + mIsSilent +
                ", mMembers = " +
                (mMembers.size() > 5 ? mMembers.size() : mMembers.toString()) +
                '}';
    }

    public GroupCallProxy(KernelProxy kernelProxy, Kernel kernel) {
        this.mKernelProxy = kernelProxy;
        this.mKernel = kernel;
    }

    @Override
    public IGroupMember[] getAllMembers() {
        // Returns a new array, so later puts and removes do not affect it. The GroupMember objects
        // inside are the ones held in the map, and onMemberChanged can update them in place.
        return mMembers.values().toArray(new IGroupMember[0]);
    }

    @Override
    public HashSet<String> getInvitees() {
        // Returns the live set rather than a copy, so callers see later additions and removals.
        return mInviteeIds;
    }

    @Override
    public GroupCallState getGroupCallState() {
        return mGroupState;
    }

    @Override
    public MicroCallTalkState getMicroTalkState() {
        return mTalkState;
    }

    @Override
    public String getGroupID() {
        return mGroupID;
    }

    @Override
    public String getDisplayName() {
        return mGroupName;
    }

    @Override
    public String getCurrentTalkerId() {
        // Unlike the cached getters, this reads from the inner call on the caller's thread. It
        // returns null while no inner call is attached.
        return mInnerCall != null ? mInnerCall.getCurrentTalkerId() : null;
    }

    @Override
    public void join() {
        // Only getCallId passes true and reads a result right after the call. Fire-and-forget
        // commands such as this one pass false and use no result.
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerCall == null) {
                    LogUtil.e("VOIPENGINE", "join invalid mInnerCall:" + mInnerCall);
                } else {
                    mInnerCall.join();
                }
            }
        }, false);
    }

    @Override
    public void quit() {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerCall == null) {
                    LogUtil.e("VOIPENGINE", "quit invalid mInnerCall:" + mInnerCall);
                } else {
                    mInnerCall.quit();
                }
            }
        }, false);
    }

    @Override
    public void addMember(final String[] members) {
        // Copies the IDs into the runnable's own array, so later changes to the caller's array are
        // not sent. Invitee IDs are recorded at once on the caller's thread, so getInvitees shows
        // them before the work thread sends the invite.
        final String[] m = new String[members.length];
        for (int i = 0; i < members.length; i++) {
            m[i] = new String(members[i]);
            mInviteeIds.add(members[i]);
        }
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerCall == null) {
                    LogUtil.e("VOIPENGINE", "addMember invalid mInnerCall:" + mInnerCall);
                } else {
                    mInnerCall.addMember(m);
                }
            }
        }, false);
    }

    @Override
    public void applyTalk() {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerCall == null) {
                    LogUtil.e("VOIPENGINE", "applyTalk invalid mInnerCall:" + mInnerCall);
                } else {
                    mInnerCall.applyTalk();
                }
            }
        }, false);
    }

    @Override
    public void releaseTalk() {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerCall == null) {
                    LogUtil.e("VOIPENGINE", "releaseTalk invalid mInnerCall:" + mInnerCall);
                } else {
                    mInnerCall.releaseTalk();
                }
            }
        }, false);
    }

    @Override
    public GroupCallState getState() {
        return mGroupState;
    }

    @Override
    public void setSilent(final boolean isSilent) {
        // The flag is set before the task is posted, so isSilent reflects the request even before
        // the inner call is told.
        mIsSilent = isSilent;
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerCall == null) {
                    LogUtil.e("VOIPENGINE", "setSilent invalid mInnerCall:" + mInnerCall);
                } else {
                    mInnerCall.sendSetSilent(isSilent);
                }
            }
        }, false);
    }

    // should be called at WorkThread
    public void setSilentInWorkThread(boolean isSilent) {
        // Does the same as setSilent but without posting, so it runs on the caller's thread.
        mIsSilent = isSilent;
        if (mInnerCall == null) {
            LogUtil.e("VOIPENGINE", "setSilentInWorkThread invalid mInnerCall:" + mInnerCall);
        } else {
            mInnerCall.sendSetSilent(isSilent);
        }
    }

    @Override
    public boolean isSilent() {
        return mIsSilent;
    }

    @Override
    public void setGroupStateCallback(IGroupNotifyCallback callback) {
        // The inner call receives this proxy, not the callback. Its events therefore go through
        // the thread hop below before reaching mGroupCallback.
        this.mGroupCallback = callback;
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerCall == null) {
                    LogUtil.e("VOIPENGINE", "setGroupStateCallback invalid mInnerCall:" + mInnerCall);
                } else {
                    mInnerCall.setGroupCallback(GroupCallProxy.this);
                }
            }
        }, false);
    }

    // should be called at WorkThread
    public void setGroupStateCallbackInWorkThread(IGroupNotifyCallback callback) {
        this.mGroupCallback = callback;
        if (mInnerCall == null) {
            LogUtil.e("VOIPENGINE", "setGroupStateCallbackInWorkThread invalid mInnerCall:" + mInnerCall);
        } else {
            mInnerCall.setGroupCallback(GroupCallProxy.this);
        }
    }

    public void addInnerCall() {
        // Registers the attached inner call with the kernel on the work thread. If setInnerCall
        // has not attached one yet, the task only logs.
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerCall == null) {
                    LogUtil.e("VOIPENGINE", "addInnerCall invalid mInnerCall:" + mInnerCall);
                } else {
                    mKernel.addCall(mInnerCall);
                }
            }
        }, false);
    }

    @Override
    public boolean isInitFromRestore() {
        return mInitialGroupState == GroupCallState.RESTORED;
    }

    @Override
    public void setGroupName(final String groupName) {
        // Empty names are rejected before anything is posted.
        if (groupName.isEmpty()) {
            LogUtil.e("VOIPENGINE", "Invalid groupName:" + groupName);
            return;
        }
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerCall == null) {
                    LogUtil.e("VOIPENGINE", "setGroupName invalid mInnerCall:" + mInnerCall);
                } else {
                    mInnerCall.sendSetGroupName(groupName);
                }
            }
        }, false);
    }

    @Override
    public void playRecordedSoundRealtime(final byte[] soundStream, final boolean playLocal) throws Exception {
        // The byte array is passed on as is. Changes made to it before the work-thread task runs
        // would affect what is sent.
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerCall == null) {
                    LogUtil.e("VOIPENGINE", "playRecordedSoundRealtime invalid mInnerCall:" + mInnerCall);
                } else {
                    mInnerCall.playRecordedSoundRealtime(soundStream, playLocal);
                }
            }
        }, false);
    }

    @Override
    public void stopPlayRecordedSoundRealtime() throws Exception {

    }

    /**
     * Holds the result of a work-thread task so the caller can read it afterwards. It captures the
     * inner call when it is constructed, and mCallId keeps its initial -1 if that call was null.
     */
    private class GetCallIdRunnable implements Runnable {
        private GroupCall mInnerCall;
        private int mCallId;

        public GetCallIdRunnable(GroupCall innerCall) {
            mInnerCall = innerCall;
            mCallId = -1;
        }

        public int getCallId() {
            return mCallId;
        }

        @Override
        public void run() {
            if (mInnerCall == null) {
                LogUtil.e("VOIPENGINE", "getCallId invalid mInnerCall:" + mInnerCall);
            } else {
                mCallId = mInnerCall.getId();
            }
        }
    }

    @Override
    public int getCallId() {
        // Example: with no inner call attached, run logs an error, mCallId stays -1, and getCallId
        // returns -1.
        GetCallIdRunnable runnable = new GetCallIdRunnable(mInnerCall);
        mKernel.runInWorkThread(runnable, true);
        return runnable.getCallId();
    }

    @Override
    public void sendRawRequest(final RawRequestType type, final String content) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                if (mInnerCall == null) {
                    LogUtil.e("VOIPENGINE", "sendRawRequest invalid mInnerCall:" + mInnerCall);
                } else {
                    mInnerCall.sendRawRequest(type, content);
                }
            }
        }, false);
    }

    @Override
    public boolean isPublicGroup() {
        // Example: "public42" gives true and "group7" gives false. An empty ID gives false without
        // startsWith being called.
        return !TextUtils.isEmpty(mGroupID) ? mGroupID.startsWith(GroupCallProxy.GROUP_TYPE_PREFIX_PUBLIC) : false;
    }

    public void setInnerCall(GroupCall innerCall) {
        if (innerCall == null) {
            LogUtil.e("VOIPENGINE", "Invalid innerCall:" + innerCall);
            return;
        }

        mGroupID = innerCall.getGroupID();
        mIsSilent = innerCall.isSilent();
        mInitialGroupState = innerCall.getInitialGroupCallState();
        mGroupState = innerCall.getGroupCallState();
        mTalkState = innerCall.getGroupTalkState();
        mGroupID = innerCall.getGroupID();
        mGroupName = innerCall.getGroupName();
        // The cached fields are copied from the inner call before it is stored. Invitee IDs are
        // merged rather than replaced, so IDs added earlier by addMember are kept.
        mInnerCall = innerCall;
        mInviteeIds.addAll(innerCall.getInviteeIds());

        // The map is replaced only when the inner call has at least one member. HashMap.clone is
        // shallow: the map itself is separate, but its GroupMember entries are the same objects
        // the inner call holds.
        if (mMembers != null && innerCall.getMembers() != null &&
                innerCall.getMembers().size() > 0) {
            mMembers = (HashMap<String, GroupMember>) mInnerCall.getMembers().clone();
        }
    }

    @Override
    public void onGroupStateChange(final GroupCallState preState, final GroupCallState curState,
                                   final MicroCallDisconnectedState disconnectedState) {
        // Runs on the notifying thread. The group ID and member clone are taken here, so the
        // UI-thread task applies a snapshot from the moment of the notification.
        String gId = mInnerCall.getGroupID();
        if (curState == GroupCallState.MEMBER && GroupMetaInfoManager.getInst().existsAndesGroup(gId)) {
        }

        // Members are cloned only for MEMBER state. For any other state the variable is null and
        // the cached map is left as it is.
        final HashMap<String, GroupMember> members = curState == GroupCallState.MEMBER
                ? (HashMap<String, GroupMember>) mInnerCall.getMembers().clone() : null;
        final GroupCallProxy proxy = this;
        mKernelProxy.runInUiThread(new Runnable() {
            public void run() {
                if (curState == GroupCallState.MEMBER) {
                    GroupCallProxy.this.mMembers = members;
                    GroupCallProxy.this.mGroupID = gId;
                }
                GroupCallProxy.this.mGroupState = curState;

                if (proxy.mGroupCallback != null) {
                    proxy.mGroupCallback.onGroupStateChange(proxy, preState, curState, disconnectedState);
                } else {
                    LogUtil.e("VOIPENGINE", "group callback is Null");
                }

                // This reset runs after the callback. During the callback for the transition out
                // of RESTORED, isInitFromRestore still returns true. Example: initial state
                // RESTORED and curState QUIT; the callback sees true, and afterwards the initial
                // state is EMPTY.
                if (GroupCallProxy.this.mInitialGroupState == GroupCallState.RESTORED &&
                        (curState == GroupCallState.MEMBER || curState == GroupCallState.QUIT)) {
                    GroupCallProxy.this.mInitialGroupState = GroupCallState.EMPTY;
                }
            }
        });
    }

    @Override
    public void onTalkStateChange(final MicroCallTalkState preState, final MicroCallTalkState curState,
                                        final TalkResponseState applyState, final String[] talkers) {
        final GroupCallProxy proxy = this;
        this.mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                // The cached talk state is updated even when the event is not forwarded.
                GroupCallProxy.this.mTalkState = curState;
                // A repeated identical state is dropped, except LISTENING, which is forwarded
                // every time. A null callback also means nothing is forwarded.
                if (preState == curState && curState != MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                    LogUtil.i("VOIPENGINE", "no change preState:" + preState + ", curState:" + curState);
                    return;
                } else {
                    if (proxy.mGroupCallback != null) {
                        proxy.mGroupCallback.onTalkStateChange(proxy, preState, curState, applyState, talkers);
                    }
                }
            }
        });
    }

    @Override
    public void onMemberChanged(final GroupMember[] newMembers,
                                final GroupMember[] changedMembers,
                                final GroupMember[] leaveMembers,
                                final String invitorId) {
        // New and changed members are copied on the notifying thread with the GroupMember copy
        // constructor. The leaving members are not copied; only their URIs are read later.
        final GroupMember[] outputNewMembers = new GroupMember[newMembers.length];
        for (int i = 0; i < newMembers.length; i++) {
            outputNewMembers[i] = new GroupMember(newMembers[i]);
        }
        final GroupMember[] outputChangedMembers = new GroupMember[changedMembers.length];
        for (int i = 0; i < changedMembers.length; i++) {
            outputChangedMembers[i] = new GroupMember(changedMembers[i]);
        }

        final GroupCallProxy proxy = this;
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                // process new members
                for (GroupMember g : outputNewMembers) {
                    // A new member whose URI is already in the map replaces that entry.
                    GroupCallProxy.this.mMembers.put(g.getUri(), g);
                }

                // process changed members
                IGroupMember[] oChangedMembers = new IGroupMember[outputChangedMembers.length];
                // The index is kept, so oChangedMembers matches changedMembers in length and
                // order. Known entries are updated in place, which means objects already returned
                // by getAllMembers see the new values.
                for (int i = 0; i < outputChangedMembers.length; i++) {
                    GroupMember g = outputChangedMembers[i];
                    GroupMember g2 = GroupCallProxy.this.mMembers.get(g.getUri());
                    if (g2 != null) {
                        g2.update(g);
                        oChangedMembers[i] = g2;
                    } else {
                        LogUtil.e("VOIPENGINE", "changed group member not in proxy members");
                        GroupCallProxy.this.mMembers.put(g.getUri(), g);
                        oChangedMembers[i] = g;
                    }
                }

                // process leaved members
                IGroupMember[] oLeavedMembers = new IGroupMember[leaveMembers.length];
                for (int i = 0; i < leaveMembers.length; i++) {
                    GroupMember g = leaveMembers[i];
                    // The entry is read before it is removed, so the listener gets the last known
                    // member object. The slot is null if the URI was not in the map.
                    oLeavedMembers[i] = GroupCallProxy.this.mMembers.get(g.getUri());
                    GroupCallProxy.this.mMembers.remove(g.getUri());
                }

                // Listeners are called only for non-empty groups, in this order: join, status
                // change, leave. Joined members leave the invitee set by ID, not by URI, before
                // onMemberJoin runs.
                if (outputNewMembers.length > 0) {
                    for (GroupMember member : outputNewMembers) {
                        GroupCallProxy.this.mInviteeIds.remove(member.getId());
                    }
                    GroupCallProxy.this.mGroupCallback.onMemberJoin(proxy, outputNewMembers, invitorId);
                }

                if (oChangedMembers.length > 0) {
                    GroupCallProxy.this.mGroupCallback.onMemberStatusChange(proxy, oChangedMembers);
                }

                if (oLeavedMembers.length > 0) {
                    GroupCallProxy.this.mGroupCallback.onMemberLeave(proxy, oLeavedMembers);
                }
            }
        });
    }

    @Override
    public void onGroupProfileChanged(ContentValues contentValues) {
        // Profile fields arrive keyed by their numeric field ID written as a string. Only fields 2
        // and 5 are read, and only those can appear in changeSet.
        HashSet<Integer> changeSet = new HashSet();

        // profile field 2: group name
        String nameFieldKey = String.valueOf(2);
        if (contentValues.containsKey(nameFieldKey)) {
            String groupName = contentValues.getAsString(nameFieldKey);
            // These fields are written on the notifying thread, not inside the UI-thread task.
            this.mGroupName = groupName;
            changeSet.add(2);
        } else if (this.mInnerCall != null && !mGroupName.equals(mInnerCall.getGroupName())) {
            mGroupName = mInnerCall.getGroupName();
        }

        // profile field 5: silent flag
        String silentFieldKey = String.valueOf(5);
        if (contentValues.containsKey(silentFieldKey)) {
            this.mIsSilent = contentValues.getAsBoolean(silentFieldKey);
            changeSet.add(5);
        }

        // Example: contentValues holding "2" with the value "Ops" and no "5" sets mGroupName to
        // "Ops" and reports {2}. An empty ContentValues still posts a callback with an empty set.
        final HashSet<Integer> changeFields = new HashSet(changeSet);

        final GroupCallProxy proxy = this;
        mKernelProxy.runInUiThread(new Runnable() {
            public void run() {
                GroupCallProxy.this.mGroupCallback.onGroupProfileChange(proxy, changeFields);
            }
        });
    }

    @Override
    public void onGroupUserNotSilent(final GroupMember member) {
        // The member is copied before the hop, so the UI-thread listener gets its own object.
        final GroupMember tempMember = new GroupMember(member);
        final GroupCallProxy proxy = this;
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                GroupCallProxy.this.mGroupCallback.onGroupUserNotSilent(proxy, tempMember);
            }
        });
    }

    @Override
    public void onMemberDecline(final GroupMember[] invitees) {
        // Unlike onMemberChanged, the declined GroupMember objects are passed on without being
        // copied.
        final List<IGroupMember> groupInterfaces = new ArrayList<>();
        for (int i = 0; i < invitees.length; i++) {
            groupInterfaces.add(invitees[i]);
        }
        final GroupCallProxy proxy = this;
        final IGroupMember[] declinedMembers = groupInterfaces.toArray(new IGroupMember[groupInterfaces.size()]);
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                for (IGroupMember member : declinedMembers) {
                    // Declined IDs are removed before the listener runs, so getInvitees called
                    // inside onMemberDecline already leaves them out.
                    GroupCallProxy.this.mInviteeIds.remove(member.getId());
                }
                GroupCallProxy.this.mGroupCallback.onMemberDecline(proxy, declinedMembers);
            }
        });
    }

    @Override
    public void onRecordSoundCallback(final String talkerId, final byte[] soundStream, final long startTime, final long duration,
                                      final boolean isUnread, final boolean isMine, final long roomId, final long sentenceId,
                                      final boolean isGoodQuality) {
        final GroupCallProxy proxy = this;
        // Forwards every argument unchanged to the UI thread. The sound byte array is not copied.
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                GroupCallProxy.this.mGroupCallback.onRecordSoundCallback(proxy, talkerId, soundStream, startTime, duration,
                        isUnread, isMine, roomId, sentenceId, isGoodQuality);
            }
        });
    }

    @Override
    public void onSendRecordSoundCallback(final long roomId, final long sentenceId, final boolean needUpload) {
        final GroupCallProxy proxy = this;
        // Forwarded to the callback's onNeedAdditionalOfflineVoice with the same arguments.
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                GroupCallProxy.this.mGroupCallback.onNeedAdditionalOfflineVoice(proxy, roomId, sentenceId, needUpload);
            }
        });
    }

    @Override
    public void onNotifyTalker(final String talkerId, final long roomId, final long sentenceId, final boolean notifyWhenBusy) {
        final GroupCallProxy proxy = this;
        // Forwarded unchanged to the UI thread. No cached state is touched.
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                GroupCallProxy.this.mGroupCallback.onNotifyTalker(proxy, talkerId, roomId, sentenceId, notifyWhenBusy);
            }
        });
    }

    @Override
    public void onErrorReport(final ErrorCategory category, final int orgErrorCode, final int pjErrorCode) {
        final GroupCallProxy proxy = this;
        // The error codes are forwarded as received, with this proxy as the source.
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                GroupCallProxy.this.mGroupCallback.onErrorReport(proxy, category, orgErrorCode, pjErrorCode);
            }
        });
    }

    @Override
    public void onReceiveRawRequest(final RawRequestType type, final String content) {
        final GroupCallProxy proxy = this;
        // Forwarded to the callback's onGroupReceiveRawRequest. This is the incoming counterpart
        // of sendRawRequest.
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                GroupCallProxy.this.mGroupCallback.onGroupReceiveRawRequest(proxy, type, content);
            }
        });
    }

    @Override
    public void onTalkPrompt(final TalkPromptType type) {
        final GroupCallProxy proxy = this;
        // Forwarded unchanged to the UI thread, like the other plain relays above.
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                GroupCallProxy.this.mGroupCallback.onTalkPrompt(proxy, type);
            }
        });
    }

}
