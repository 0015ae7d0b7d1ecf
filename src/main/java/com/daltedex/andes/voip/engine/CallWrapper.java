/*
 * Routes the callbacks that the pjsua2 Call base class invokes on one call to the owner given at
 * construction, either a MicroCall or a GroupCall. Each constructor sets one owner field and
 * leaves the other null. Every dispatching override tests the MicroCall field first and falls back
 * to the GroupCall field. Group-only events (group info, profile sync, talker notice) are
 * forwarded only to a GroupCall owner. The call_id constructors hand an existing call id to the
 * base constructor.
 */
package com.daltedex.andes.voip.engine;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Call;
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

/**
 * This Wrapper class is responsible for handling callback's dispatch.
 *
 */

public class CallWrapper extends Call{
    /**
     * Owner when the wrapper is built for a MicroCall; stays null for a GroupCall wrapper.
     */
    private MicroCall mMicroCall = null;
    /**
     * Owner when the wrapper is built for a GroupCall; stays null for a MicroCall wrapper. No
     * setter exists, so the owner chosen at construction is the only one.
     */
    private GroupCall mGroupCall = null;


    public CallWrapper(GroupCall groupCall, Account acc) {
        super(acc);
        mGroupCall = groupCall;
    }

    public CallWrapper(GroupCall groupCall, Account acc, int call_id) {
        super(acc, call_id);
        mGroupCall = groupCall;
    }

    public CallWrapper(MicroCall microCall, Account acc) {
        super(acc);
        mMicroCall = microCall;
    }

    public CallWrapper(MicroCall microCall, Account acc, int call_id) {
        super(acc, call_id);
        mMicroCall = microCall;
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // This is the only override that calls the base implementation, and it runs before
        // forwarding, so the owner is notified after the base handling.
        super.onCallState(prm);
        // The else-if means an owner is notified at most once, with the MicroCall owner taking
        // precedence if both were ever set.
        if (mMicroCall != null) {
            mMicroCall.onCallState(prm);
        } else if (mGroupCall != null) {
            mGroupCall.onCallState(prm);
        }
    }

    @Override
    public void onRecordAudio(OnRecordAudioParam prm) {
        if (mMicroCall != null) {
            mMicroCall.onRecordAudio(prm);
        } else if (mGroupCall != null) {
            mGroupCall.onRecordAudio(prm);
        }
    }

    @Override
    public void onSendRecordAudio(OnSendRecordAudioParam prm) {
        if (mMicroCall != null) {
            mMicroCall.onSendRecordAudio(prm);
        } else if (mGroupCall != null) {
            mGroupCall.onSendRecordAudio(prm);
        }
    }

    @Override
    public void onTalkPrompt(OnTalkPromptParam prm) {
        if (mMicroCall != null) {
            mMicroCall.onTalkPrompt(prm);
        } else if (mGroupCall != null) {
            mGroupCall.onTalkPrompt(prm);
        }
    }

    @Override
    public void onErrorReport(OnErrorReportParam prm) {
        if (mMicroCall != null) {
            mMicroCall.onErrorReport(prm);
        } else if (mGroupCall != null) {
            mGroupCall.onErrorReport(prm);
        }
    }

    @Override
    public void on3rdPartyVideo(On3rdPartyVideoParam prm) {
        if (mMicroCall != null) {
            mMicroCall.on3rdPartyVideo(prm);
        } else if (mGroupCall != null) {
            mGroupCall.on3rdPartyVideo(prm);
        }
    }

    @Override
    public void onTalkState(OnTalkStateParam prm) {
        if (mMicroCall != null) {
            mMicroCall.onTalkState(prm);
        } else if (mGroupCall != null) {
            mGroupCall.onTalkState(prm);
        }
    }

    @Override
    public void onReceiveGroupInfo(OnGroupInfoParam prm) {
        // With a MicroCall owner, this callback and the two below do nothing.
        if (mGroupCall != null) {
            mGroupCall.onReceiveGroupInfo(prm);
        }
    }

    @Override
    public void onSyncGroupProfile(OnSyncGroupProfileParam prm) {
        if (mGroupCall != null) {
            mGroupCall.onSyncGroupProfile(prm);
        }
    }

    @Override
    public void onNotifyTalker(OnNotifyTalkerParam prm) {
        if (mGroupCall != null) {
            mGroupCall.onNotifyTalker(prm);
        }
    }

    @Override
    public void onCallRecycled(OnCallRecycledParam prm) {
        // Two independent ifs are used here instead of else-if, so every non-null owner is told of
        // recycling.
        if (mMicroCall != null) {
            mMicroCall.onCallRecycled(prm);
        }
        if (mGroupCall != null) {
            mGroupCall.onCallRecycled(prm);
        }
    }
}
