/*
 * A chat-panel button that starts or stops video recording with the current peer. A click passes
 * through guards (delegate, peer info, speaker button not occupied) and records a usage click
 * under a path chosen by peer type. Ordered checks then pick at most one failure reason: network,
 * single-call state, group silence, and a phone call. A failure is logged and recorded, and
 * otherwise the delegate's onVideoButtonClicked takes over. The label and red hint dot follow
 * updateButtonState and return to the start state whenever new peer info arrives.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.telephony.TPTelephonyManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.walkietalkie.R;

public class SolidButtonVideo extends SolidButtonBase
{
    private static final String TAG = "SolidButtonVideo";

    private IChatPanelActionDelegate mChatPanelActionDelegate;

    public SolidButtonVideo(Context context)
    {
        super(context);
    }

    public SolidButtonVideo(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SolidButtonVideo(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init()
    {
        super.init();

        TextView textContent = findViewById(R.id.chat_panel_solid_btn);
        // COMPLEX_UNIT_PX makes the dimension value count as raw pixels, not scaled units.
        textContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.video_text_size));
        // The cast needs this view's parent to be a RelativeLayout and throws ClassCastException
        // otherwise.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textContent.getLayoutParams();
        layoutParams.topMargin = DimentionUtil.getDimen(R.dimen.normal_padding) / 2;
        // The single character is drawn with the icon typeface, so it shows as a glyph rather than
        // a letter.
        textContent.setTypeface(TouchPalTypeface.ICON2);
        textContent.setText("s");

        TextView textDisplay = findViewById(R.id.button_text);
        // The colour state list goes on the icon view, while the label view below only gets its
        // text.
        textContent.setTextColor(getResources().getColorStateList(R.color.chat_panel_video_button_color));
        textDisplay.setText(R.string.chat_panel_video_start);
    }

    @Override
    void onClickButton()
    {
        // 开启摄像头
        if (mChatPanelActionDelegate == null) {
            TLog.e(TAG, "onClickButton: mChatPanelActionDelegate is null");
            return;
        }

        if (mPeerInfo == null) {
            TLog.e(TAG, "onClickButton: mPeerInfo is null");
            return;
        }

        // 如果喇叭正在被占用着，则不能点击音视频录制按钮
        if (mChatPanelActionDelegate.isSpeakerButtonOccupied()) {
            TLog.w(TAG, "onClickButton: speaker button is occupied, return");
            return;
        }

        // Usage tracking.
        String failedReason = null;
        String usagePath;
        // Any peer type other than single, not only group, is recorded under the group path.
        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            usagePath = "/UI/VIDEO_LIVE_SINGLE/";
        } else {
            usagePath = "/UI/VIDEO_LIVE_GROUP/";
        }

        UsageUtils.record(usagePath, "START_RECORD", "CLICK");

        // 停止录制视频时，如果此时网络断开，则需要可以停止录制
        if (!isNetworkQualified() && !mChatPanelActionDelegate.isVideoSessionRecording()) {
            failedReason = "NO_NETWORK";

            Context context;
            if (mChatPanelActionDelegate == null) {
                context = getContext();
            } else {
                context = mChatPanelActionDelegate.getDelegateContext();
            }
            DialogUtils.showNetworkAccessErrorDialog(context,
                    mChatPanelActionDelegate == null ? null : mChatPanelActionDelegate.getType());
        } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE && !canRecordVideoInSingleCall()) {
            failedReason = "NO_CONNECTION";
            mChatPanelActionDelegate.showChatPanelHint(IChatPanelActionDelegate.HINT_TYPE_SWITCH_CHAT_SINGLE);

        } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP && !canRecordVideoInGroupCall()) {
            failedReason = "GROUP_SILENT";
            mChatPanelActionDelegate.showChatPanelHint(IChatPanelActionDelegate.HINT_TYPE_SWITCH_CHAT_GROUP);

        } else if (TPTelephonyManager.getInst().isOnTraditionalCall() && isConnectedToPeer()) {
            failedReason = "TRADITIONAL_CALL";
        }

        // A null reason means every check passed, and only then is the click handed to the
        // delegate.
        if (!TextUtils.isEmpty(failedReason)) {
            TLog.d(TAG, String.format("onClickButton: failedReason = %s", failedReason));
            UsageUtils.record(usagePath, "START_RECORD_FAILED", failedReason);
        } else {
            mChatPanelActionDelegate.onVideoButtonClicked();
        }
    }

    private boolean isNetworkQualified()
    {
        NetworkUtil.NetworkType networkType = NetworkUtil.getNetworkType();
        return !(networkType == NetworkUtil.NetworkType.TYPE_NO_CONNECTION);
    }

    /**
     * 判断此时单聊能否录制视频
     */
    private boolean canRecordVideoInSingleCall()
    {
        // Allowed only when a call object exists for this peer and it is in the talk state; a
        // missing call counts as not allowed.
        MicroCallInterface callInterface = MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);

        return callInterface != null && callInterface.getMicroCallState() == MicroCallState.MICROCALL_STATE_TALK;
    }

    /**
     * 判断此时对讲机能否录制视频
     */
    private boolean canRecordVideoInGroupCall()
    {
        // Allowed only when a group call exists for this peer and it is not silent.
        GroupCallInterface callInterface = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);

        return callInterface != null && !callInterface.isSilent();
    }

    /**
     * 判断当前是和对方处于连接或建立连接的状态
     */
    private boolean isConnectedToPeer()
    {
        boolean isConnectedWithPeer = false;
        MicroCallActionManager callActionManager = MicroCallActionManager.getInst();
        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            MicroCallInterface callInterface = callActionManager.getMicroCallInterface(mPeerInfo.peerId);
            if (callInterface != null) {
                MicroCallState state = callInterface.getMicroCallState();
                // Connected means any state except disconnected, idle, or ringing as the callee;
                // for example, ringing as the caller counts as connected.
                isConnectedWithPeer = !(state == MicroCallState.MICROCALL_STATE_DISCONNECTED
                        || (state == MicroCallState.MICROCALL_STATE_RINGING && !callInterface.isCaller())
                        || state == MicroCallState.MICROCALL_STATE_IDLE);
            }
        } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            GroupCallInterface callInterface = callActionManager.getGroupCallInterface(mPeerInfo.peerId);
            if (callInterface != null) {
                isConnectedWithPeer = !callInterface.isSilent();
            }
        }
        // Stays false for a missing call object or a peer type that is neither single nor group.
        return isConnectedWithPeer;
    }

    private void showNetworkAlertDialog()
    {
    }

    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate chatPanelActionDelegate)
    {
        mChatPanelActionDelegate = chatPanelActionDelegate;
    }

    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo)
    {
        super.onPeerInfoUpdated(peerInfo);
        if (peerInfo != null) {
            // New peer info resets the label to the start text and hides the red hint; a null peer
            // leaves the current state.
            setButtonEnableStatus(false);
        }
    }

    public void updateButtonState(boolean isVideoOn)
    {
        TLog.d(TAG, String.format("updateButtonState: isVideoOn = [%s]", isVideoOn));
        setButtonEnableStatus(isVideoOn);
    }

    /**
     * 设置按钮使能状态
     */
    private void setButtonEnableStatus(boolean enable)
    {
        View hint = findViewById(R.id.chat_panel_red_hint);
        TextView text = findViewById(R.id.button_text);
        
        // True shows the close label with the red dot, and false shows the start label and removes
        // the dot from layout with GONE.
        if (enable) {
            text.setText(R.string.chat_panel_video_close);
            hint.setVisibility(View.VISIBLE);
        } else {
            text.setText(R.string.chat_panel_video_start);
            hint.setVisibility(View.GONE);
        }
    }

}
