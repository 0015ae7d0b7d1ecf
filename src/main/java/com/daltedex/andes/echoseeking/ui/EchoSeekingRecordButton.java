/*
 * Adapts the chat record button for echo-seeking conversations: it uses the recorder state machine
 * and a long-press threshold of 200. Before recording, a user without completed personal info gets
 * a prompt to complete it, unless echo seeking is turned off for this button. After recording is
 * allowed, the peer is saved to the user meta-info store, from an injected IUserInfoProvider, if
 * that store has no entry for the peer's id yet.
 */
package com.daltedex.andes.echoseeking.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.echoseeking.EchoUtil;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.ui.activity.chatmessage.microspeaker.MicroSpeakerButton;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.IStateChangeDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.SpeakerButtonStateController;
import com.daltedex.andes.utils.DialogUtils;

public class EchoSeekingRecordButton extends MicroSpeakerButton {
    private static final String TAG = "EchoSeekingRecorderButton";
    private IUserInfoProvider mUserInfoProvider;
    /**
     * Defaults to true; when false, the personal-info check is skipped and saved peers get
     * userType 0 instead of 9.
     */
    private boolean mSupportEchoSeeking = true;

    public EchoSeekingRecordButton(Context context) {
        super(context);
    }

    public EchoSeekingRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EchoSeekingRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getEnabledStateMachineType() {
        return SpeakerButtonStateController.STATE_MACHINE_TYPE_RECORDER;
    }

    @Override
    public IStateChangeDelegate.SpeakerButtonType getSpeakerButtonType() {
        return IStateChangeDelegate.SpeakerButtonType.ECHO_SEEKING_RECORDER_BUTTON;
    }

    @Override
    public int getLongPressDetectThreshold() {
        return 200;
    }

    public void setSupportEchoSeeking(boolean supportEchoSeeking) {
        mSupportEchoSeeking = supportEchoSeeking;
    }

    public void setUserInfoProvider(IUserInfoProvider provider) {
        mUserInfoProvider = provider;
    }

    @Override
    public void applyRecord() {
        if (!EchoUtil.hasCompletedPersonalInfo() && mSupportEchoSeeking) {
            DialogUtils.showCompletePersonalInfoDialog(getContext());
        } else {
            super.applyRecord();

            // record peer info when apply to record
            if (!hasEchoSeekMateRecordInDatabase()) {
                recordEchoSeekMateInfoToDatabase();
            }
        }
    }

    private boolean hasEchoSeekMateRecordInDatabase() {
        return UserMetaInfoManager.getInst().existsAndesUser(mPeerInfo.peerId);
    }


    /**
     * Without a provider, or when it returns null, nothing is saved. After saving, both the
     * in-process listeners and the peer-process listeners are notified so they reload.
     */
    private void recordEchoSeekMateInfoToDatabase() {
        if (mUserInfoProvider != null && mUserInfoProvider.getUserInfo() != null) {
            UserInfo userInfo = mUserInfoProvider.getUserInfo();
            UserMetaInfo metaInfo = new UserMetaInfo();
            metaInfo.userType = mSupportEchoSeeking ? 9 : 0;
            metaInfo.userId = userInfo.userId;
            metaInfo.userAvatarPath = userInfo.avatarImagePath;
            metaInfo.userNickname = userInfo.nickName;
            metaInfo.constellation = userInfo.constellation;
            metaInfo.rateCount = userInfo.rateCount;
            metaInfo.userGender = userInfo.gender;
            metaInfo.save();
            UserMetaInfoManager.getInst().onNotifiedDataChange();
            UserMetaInfoManager.getInst().notifyPeerProcessDataChange();
        }
    }

    public interface IUserInfoProvider {
        UserInfo getUserInfo();
    }



}
