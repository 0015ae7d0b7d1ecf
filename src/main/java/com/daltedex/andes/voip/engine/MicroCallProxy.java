/*
 * Wraps a MicroCall so that outside code can drive it and hear from it across two threads.
 * Commands such as answer, hangup, talk requests and raw requests are posted to the kernel work
 * thread, where they run on the inner call. Events from the inner call arrive through the callback
 * interfaces this class implements. They are reposted to the UI thread, where cached state is
 * updated and the registered listeners are called with this proxy as the source. setInnterCall
 * must run before any command is posted, because each posted runnable dereferences the inner call.
 */
package com.daltedex.andes.voip.engine;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallStateChangeCallbackInterface;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.RawRequestCallbackInterface;
import com.daltedex.andes.voip.RawRequestType;
import com.daltedex.andes.voip.TalkPromptType;
import com.daltedex.andes.voip.TalkResponseState;
import com.daltedex.andes.voip.TalkStateChangeCallbackInterface;
import com.daltedex.andes.voip.util.LogUtil;

import org.pjsip.pjsua2.ErrorCategory;

/**
 * MicroCallInterface的桥接器，转发实际实现MicroCall的回调结果到遥控器(MicroCallInterface)的回调上。
 */
public class MicroCallProxy implements MicroCallInterface, MicroCallStateChangeCallbackInterface, TalkStateChangeCallbackInterface, RawRequestCallbackInterface
{
    private static final String TAG = "MicroCallProxy";

    /**
     * The kernel proxy supplies the UI-thread posting used by the event callbacks, and the kernel
     * supplies the work-thread posting used by commands. The inner call is attached later through
     * setInnterCall.
     */
    public MicroCallProxy(KernelProxy kernelProxy, Kernel kernel) {
        mKernelProxy = kernelProxy;
        mKernel = kernel;
    }

    @Override
    public String toString() {
        return "MicroCallProxy{" +
            "mPeersideNumber='" + mPeersideNumber + '\'' +
            ", mPeersideID='" + mPeersideID + '\'' +
            ", mIsCaller=" + mIsCaller +
            '}';
    }

    @Override
    public String getPeersideId() {
        return mPeersideID;
    }

    @Override
    public String getPeersideNumber() {
        return mPeersideNumber;
    }

    @Override
    public boolean isCaller() {
        return mIsCaller;
    }

    /**
     * Returns the state cached from the last event handled on the UI thread, or the value copied
     * in setInnterCall. It is not a live read of the inner call.
     */
    @Override
    public MicroCallState getMicroCallState() {
        return mCallState;
    }

    @Override
    public MicroCallTalkState getMicroTalkState() {
        return mTalkState;
    }

    /**
     * Stays NONE until a change to DISCONNECTED has been handled. After that it holds the reason
     * read from the inner call at that event.
     */
    @Override
    public MicroCallDisconnectedState getMicroCallDisconnectedState() {
        return mDisconnectedState;
    }

    @Override
    public void answer() throws Exception {
        // Each command in this class posts with false, and none of them reads a result back from
        // its runnable, unlike getCallId.
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.answer();
            }
        }, false);
    }

    @Override
    public void hangup() throws Exception {
        hangup(null);
    }

    @Override
    public void hangup(final String reason) throws Exception
    {
        LogUtil.i("VOIPENGINE", "MicroCallProxy hangup");
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.hangup(reason);
            }
        }, false);
    }

    @Override
    public void playRecordedSoundRealtime(final byte[] soundStream, final boolean playLocal) throws Exception {
        // The byte array is captured by reference, so any change the caller makes to it before the
        // work thread runs is seen by the inner call.
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.playRecordedSoundRealtime(soundStream, playLocal);
            }
        }, false);
    }

    @Override
    public void stopPlayRecordedSoundRealtime() throws Exception {
    }

    @Override
    public void applyTalk() {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.applyTalk();
            }
        }, false);
    }

    @Override
    public void releaseTalk() throws Exception {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.releaseTalk();
            }
        }, false);
    }

    @Override
    public void setMicroCallStateChangeCallback(MicroCallStateChangeCallbackInterface callCB) {
        // Listener setters are plain field writes. Runnables already posted to the UI thread read
        // the field only when they run, so a listener set after an event was posted still receives
        // it.
        mInnerCallCB = callCB;
    }

    @Override
    public void setTalkStateChangeCallback(TalkStateChangeCallbackInterface talkCB) {
        mInnerTalkCB = talkCB;
    }

    @Override
    public void setRawRequestCallback(RawRequestCallbackInterface rawRequestCB) {
        mInnerRawRequestCB = rawRequestCB;
    }

    @Override
    public int getCallId() {
        // The runnable carries its result back through its own field, which starts at -1.
        GetCallIdRunnable runnable = new GetCallIdRunnable(mInnerCall);
        mKernel.runInWorkThread(runnable, true);
        // Reads the id straight after runInWorkThread returns. It is -1 unless the runnable has
        // already run with a non-null inner call.
        return runnable.getCallId();
    }
    @Override
    public void sendRawRequest(final RawRequestType type, final String content) {
        mKernel.runInWorkThread(new Runnable() {
            @Override
            public void run() {
                mInnerCall.sendRawRequest(type, content);
            }
        }, false);

    }

    /**
     * Copies the inner call's identity and current states into this proxy's fields before storing
     * the call, so the getters answer without touching the work thread. The disconnected state is
     * not copied and keeps its current value.
     */
    public void setInnterCall(MicroCall c) {
        mPeersideNumber = c.getPeersideNumber();
        mPeersideID     = c.getPeersideId();
        mIsCaller       = c.isCaller();
        mCallState      = c.getMicroCallState();
        mTalkState      = c.getMicroTalkState();

        mInnerCall      = c;
    }

    @Override
    public void onMicroCallStateChange(final MicroCallInterface microCallInterface, final MicroCallState preState, final MicroCallState currentState) {
        // The disconnected reason is read on the thread delivering the event, so it is taken when
        // the transition is reported, not later when the UI runnable runs.
        final MicroCallDisconnectedState dis = mInnerCall.getMicroCallDisconnectedState();
        final MicroCallProxy proxy = this;
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                mCallState = currentState;
                // Only a DISCONNECTED transition updates the stored reason. Other states leave the
                // previous value, which starts as NONE.
                if (mCallState == MicroCallState.MICROCALL_STATE_DISCONNECTED) {
                    mDisconnectedState = dis;
                }
                if(mInnerCallCB != null) {
                    // Listeners receive this proxy rather than the inner call passed in.
                    mInnerCallCB.onMicroCallStateChange(proxy, preState, currentState);
                }else{
                    TLog.w(TAG, "self.mInnerCallCB is null");
                }
            }
        });
    }

    @Override
    public void onTalkStateChange(final MicroCallInterface microCallInterface, final MicroCallTalkState preTalkState, final MicroCallTalkState currentTalkState, final TalkResponseState talkResponseState) {
        LogUtil.d("VOIPENGINE", "work thread onTalkStateChange");
        final MicroCallProxy self = this;
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                // The previous state comes from the cached field, not the preTalkState argument,
                // so listeners see the transition as the proxy last recorded it.
                MicroCallTalkState pre = mTalkState;
                mTalkState = currentTalkState;

                // Duplicates are dropped. If the cache holds a state and the event reports that
                // same state again, only an info line is logged and no listener is called.
                if (pre == mTalkState) {
                    LogUtil.i("VOIPENGINE", "no change preState:" + pre + ", curState:" + mTalkState);
                } else {
                    LogUtil.d("VOIPENGINE", "ui thread onTalkStateChange");

                    if(mInnerTalkCB != null) {
                        mInnerTalkCB.onTalkStateChange(self, pre, mTalkState, talkResponseState);
                    }else{
                        TLog.w(TAG, "self.mInnerTalkCB is null");
                    }
                }
            }
        });
    }

    @Override
    public void onTalkPrompt(final MicroCallInterface microCallInterface, final TalkPromptType type) {
        LogUtil.d("VOIPENGINE", "work thread onTalkPrompt");
        final MicroCallProxy self = this;
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("VOIPENGINE", "ui thread onTalkPrompt");

                // Prompts are neither deduplicated nor cached; each one is forwarded as it
                // arrives.
                if(mInnerTalkCB != null) {
                    mInnerTalkCB.onTalkPrompt(self, type);
                }else{
                    TLog.w(TAG, "self.mInnerTalkCB is null");
                }
            }
        });
    }

    @Override
    public void onRecordSoundCallback(final MicroCallInterface microCallInterface, final byte[] soundStream, final long startTime, final long duration, final boolean isUnread, final boolean isMine, final long roomId, final long sentenceId, final boolean isGoodQuality) {
        final MicroCallProxy self = this;
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if(mInnerTalkCB != null) {
                    // Recorded sound goes to the same talk listener as state changes, with every
                    // argument passed on unchanged.
                    mInnerTalkCB.onRecordSoundCallback(self, soundStream, startTime, duration, isUnread, isMine, roomId, sentenceId, isGoodQuality);
                }else{
                    TLog.w(TAG, "self.mInnerTalkCB is null");
                }
            }
        });
    }

    @Override
    public void onNeedAdditionalOfflineVoice(final MicroCallInterface microCallInterface, final long roomId, final long sentenceId, final boolean needUpload) {
        final MicroCallProxy self = this;
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                if(mInnerTalkCB != null) {
                    // Offline-voice requests also go to the talk listener, with their arguments
                    // unchanged.
                    mInnerTalkCB.onNeedAdditionalOfflineVoice(self, roomId, sentenceId, needUpload);
                }else{
                    TLog.w(TAG, "self.mInnerTalkCB is null");
                }
            }
        });
    }

    @Override
    public void onErrorReport(final MicroCallInterface microCallInterface, final ErrorCategory catetory, final int orgErrorCode, final int pjErrorCode) {
        final MicroCallProxy self = this;
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the state and talk callbacks, a missing listener here drops the error
                // without logging a warning.
                if(mInnerCallCB != null) {
                    mInnerCallCB.onErrorReport(self, catetory, orgErrorCode, pjErrorCode);
                }
            }
        });
    }

    @Override
    public void onReceiveRawRequest(final MicroCallInterface microCallInterface, final RawRequestType type, final String content) {
        final MicroCallProxy self = this;
        mKernelProxy.runInUiThread(new Runnable() {
            @Override
            public void run() {
                // As with errors, a raw request with no listener set is dropped silently.
                if (mInnerRawRequestCB != null) {
                    mInnerRawRequestCB.onReceiveRawRequest(self, type, content);
                }
            }
        });
    }

    /**
     * Cached call data, written by setInnterCall and by the UI-thread runnables. The getters read
     * only these fields.
     */
    String mPeersideNumber;
    String mPeersideID;
    boolean mIsCaller;
    MicroCallState mCallState;
    MicroCallTalkState mTalkState;
    MicroCallDisconnectedState mDisconnectedState = MicroCallDisconnectedState.NONE;

    /**
     * Target of every command runnable; it stays null until setInnterCall runs.
     */
    MicroCall mInnerCall;
    MicroCallStateChangeCallbackInterface mInnerCallCB = null;
    TalkStateChangeCallbackInterface mInnerTalkCB = null;
    RawRequestCallbackInterface mInnerRawRequestCB = null;

    KernelProxy mKernelProxy;
    Kernel mKernel;

    /**
     * Carries the call id back out of the work-thread runnable. It holds the call reference it was
     * built with, so a later setInnterCall does not affect a runnable already created.
     */
    private class GetCallIdRunnable implements Runnable {
        private MicroCall mInnerCall;
        private int mCallId;

        public GetCallIdRunnable(MicroCall innerCall) {
            mInnerCall = innerCall;
            mCallId = -1;
        }

        public int getCallId() {
            return mCallId;
        }

        @Override
        public void run() {
            // With no inner call, the id stays at -1.
            if (mInnerCall != null) {
                mCallId = mInnerCall.getId();
            }
        }
    }
}
