/*
 * Hosts a single shared chat panel view for one peer, either a single contact or a group, inside a
 * full-screen activity. onCreate reads the peer from the intent and, for a group, checks that the
 * group exists, rejoining it if it was restored from cache; otherwise the activity finishes at
 * once. On success it moves the shared view from any previous parent into its own root layout,
 * gives the view a delegate that can finish the activity or rotate the screen, and registers a
 * receiver that finishes the activity on any broadcast. onResume and onPause forward visibility to
 * the view and toggle a screen-state flag. onDestroy detaches the view and may offer an update
 * dialog once no call is active.
 */
package com.daltedex.andes.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.tools.TPBaseUnlockActivity;
import com.daltedex.andes.tools.component.SafeBroadcastReceiver;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.chatpanel.ChatAssembleView;
import com.daltedex.andes.ui.widgets.chatpanel.ChatAssembleViewHolder;
import com.daltedex.andes.ui.widgets.chatpanel.ChatPanelControlDelegateType;
import com.daltedex.andes.ui.widgets.chatpanel.IChatAssembleViewDelegate;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.PackageUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.walkietalkie.R;

public class ChatPanelActivity extends TPBaseUnlockActivity {
    private static final String TAG = "ChatPanelActivity";

    public final static String INTENT_EXTRA_PEER_INFO = "peer_info";
    public final static String INTENT_EXTRA_START_FOR_VIDEO = "start_for_video";
    private PeerInfo mPeerInfo;
    private boolean mIsStartForVideo;
    private FrameLayout mRootView;
    ChatAssembleView mAssembleView;
    private FlowWindowNotifyReceiver mFlowWindowNotifyReceiver;

    /**
     * Set when the group is missing during onCreate; onDestroy then returns early because the view
     * was never attached and the receiver was never registered.
     */
    private boolean mForceToFinishWhenOnCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parseIntentInfo(getIntent());
        TLog.d(TAG, "onCreate, mPeerInfo = " + mPeerInfo);

        //先检查人员和数据
        if (mPeerInfo != null && mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
            if (groupCallInterface == null) {
                TLog.e(TAG, "group is not exist any more, can not launch ChatPanelActivity");

                mForceToFinishWhenOnCreate = true;
            } else if (groupCallInterface.getState() == GroupCallState.RESTORED) {
                //从缓存中恢复的群组，重新join一次
                TLog.e(TAG, "group is in RESTORED state, join group again");
                // A group restored from cache has to join again before the panel can use it.
                groupCallInterface.join();
            }
        }
        if (mForceToFinishWhenOnCreate) {
            // Finishing here still lets the status bar setup and flow-window dismissal below run.
            finish();
        } else {

            setContentView(R.layout.activity_chat_panel);
            mRootView = (FrameLayout) findViewById(R.id.root_view);
            mAssembleView = ChatAssembleViewHolder.getInst().getChatAssembleView();
            // The panel view is one shared instance and may still sit in an earlier host; Android
            // allows only one parent per view, and addView throws IllegalStateException for a view
            // that still has one.
            if (mAssembleView.getParent() != null) {
                ((ViewGroup) mAssembleView.getParent()).removeView(mAssembleView);
            }
            mRootView.addView(mAssembleView);
            mAssembleView.setAssembleViewDelegate(new ChatAssembleViewDelegate());
            mAssembleView.onAddToWindow();

            registerActivityReceiver();

            UsageUtils.send();
        }

        ScreenSizeUtil.initStatusBarBackground(this);
        //展示聊天面板时去除流窗
        FlowWindowModelManager.getInst().dismissChatPanelWindow();

        TLog.d(TAG, "onCreate end");
    }

    /**
     * True only for a single-peer call in which this side is not the caller and the call is
     * ringing; group peers and a null peer give false.
     */
    private boolean isCalleeRinging() {

        boolean calleeRinging = false;
        if (mPeerInfo != null && mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            MicroCallInterface microCallInterface =
                    MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);

            if (microCallInterface != null && !microCallInterface.isCaller()
                    && microCallInterface.getMicroCallState() == MicroCallState.MICROCALL_STATE_RINGING) {
                calleeRinging = true;
            }
        }
        return calleeRinging;
    }

    /**
     * The dialog activity is started from the application context, which requires
     * FLAG_ACTIVITY_NEW_TASK. The inviter comes from the group's stored meta info.
     */
    private void notifyGroupNotExist(String groupId) {
        Context context = TPApplication.getAppContext();
        Intent intent = new Intent(context, ShowDialogActivity.class);
        intent.putExtra("dialog_type", ShowDialogActivity.DIALOG_TYPE_NOTIFY_GROUP_NOT_EXIST);
        intent.putExtra("group_id", groupId);
        String inviterId = GroupMetaInfoManager.getInst().getGroupMetaInfo(groupId).inviterUserId;
        intent.putExtra("inviter_id", inviterId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the panel view, and the normal back handling runs only when the view
        // invokes this runnable.
        mAssembleView.checkToDismiss(new Runnable() {
            @Override
            public void run() {
                ChatPanelActivity.super.onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        TLog.d(TAG, "onDestroy");
        super.onDestroy();
        if (mForceToFinishWhenOnCreate) {
            return;
        }
        // The view is removed only if it still belongs to this root, since another host may
        // already have taken it.
        if (mAssembleView.getParent() == mRootView) {
            mRootView.removeView(mAssembleView);
        }
        mAssembleView.onRemoveFromWindow();

        if (null != mFlowWindowNotifyReceiver) {
            mFlowWindowNotifyReceiver.unregisterReceiver(this);
        }

        // The update dialog is considered only when this activity or the main tab activity is in
        // the foreground.
        if (PackageUtil.isTopActivity(getLocalClassName())
                || PackageUtil.isTopActivity("com.daltedex.andes.baseframe.TTabActivity")) {
            executeShowAppUpdateDialog();
        }
    }

    private void executeShowAppUpdateDialog() {

        boolean canShowDialog = false;
        // A group allows the dialog when it is gone or silent, and a single peer when its call is
        // gone or disconnected; a null peer never does. For example, a single peer whose call is
        // still ringing gives false.
        if (null != mPeerInfo) {
            if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                GroupCallInterface groupCall = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
                if (groupCall == null || groupCall.isSilent()) {
                    canShowDialog = true;
                }
            } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                MicroCallInterface microCallInterface =
                        MicroCallActionManager.getInst().getMicroCallInterface(mPeerInfo.peerId);
                if (microCallInterface == null
                        || microCallInterface.getMicroCallState() == MicroCallState.MICROCALL_STATE_DISCONNECTED) {
                    canShowDialog = true;
                }
            }
        }
        TLog.d(TAG, "executeShowAppUpdateDialog = " + canShowDialog);
        if (canShowDialog) {
            DialogUtils.showUpdateWeakDialog(this);
        }
    }

    @Override
    protected void onResume() {
        TLog.d(TAG, "onResume");
        super.onResume();
        // This can call finish, yet the panel still receives the peer and visibility calls below.
        checkGroupExist();
        // Passed again on every resume because onNewIntent may have replaced mPeerInfo.
        mAssembleView.setPeerInfo(mPeerInfo);
        if (mIsStartForVideo) {
            mAssembleView.setStartForVideo();
        }

        ScreenStateUtil.setsChatPanelActivity(true);
        mAssembleView.onShownInWindow();

        // Cleared so a video start applies only once per intent that asked for it.
        mIsStartForVideo = false;
    }

    @Override
    protected void onPause() {
        TLog.d(TAG, "onPause");
        super.onPause();
        // Paired with the flag set in onResume; changeScreenOrientation reads it when switching
        // back to portrait.
        ScreenStateUtil.setsChatPanelActivity(false);
        mAssembleView.onDismissFromWindow();
    }

    private void parseIntentInfo(Intent intent) {
        if (intent != null) {
            // Both values keep their previous contents when the intent is null; a missing peer
            // extra gives null.
            mPeerInfo = (PeerInfo) intent.getSerializableExtra(INTENT_EXTRA_PEER_INFO);
            mIsStartForVideo = intent.getBooleanExtra(INTENT_EXTRA_START_FOR_VIDEO, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        TLog.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // A new intent only re-parses the extras and reattaches the view; the new peer reaches the
        // view in the onResume that follows.
        parseIntentInfo(intent);

        if (mAssembleView != null) {
            mAssembleView.onAddToWindow();
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both down and up volume events are consumed and handed to the panel, so the system
        // volume handling never sees them.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mAssembleView.backgroundAdjustVolume(event);
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    private void registerActivityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        mFlowWindowNotifyReceiver = new FlowWindowNotifyReceiver();
        // The filter is passed with no actions added here.
        mFlowWindowNotifyReceiver.registerReceiver(this, intentFilter);
    }

    private void checkAndShowShareAlert() {
        // Only group ids beginning with "public" qualify. The preference key makes the share
        // dialog appear once per group: for peer "public7" the key "share:public7" is false, so it
        // is set and the dialog starts; later calls find it true and do nothing.
        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP && mPeerInfo.peerId.startsWith("public")) {
            String tag = "share:" + mPeerInfo.peerId;
            if (!PrefUtil.getKeyBoolean(tag, false)) {
                PrefUtil.setKey(tag, true);
                Intent intent = new Intent(this, ShowDialogActivity.class);
                intent.putExtra("group_id", mPeerInfo.peerId);
                intent.putExtra("dialog_type", ShowDialogActivity.DIALOG_TYPE_SHARE_TO_FRIEND);
                TLog.d(TAG, "check show share alert");
                startActivity(intent);
            }
        }
    }

    private void checkGroupExist() {
        if (mPeerInfo != null && mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            //检查group是否存在
            GroupCallInterface groupCallInterface =
                    MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
            // A missing group just closes the panel, while a group in QUIT state also shows the
            // not-exist dialog before closing.
            if (groupCallInterface == null) {
                TLog.e(TAG, "group is in QUIT state, notify user group not exist");
                finish();
            } else if (groupCallInterface.getState() == GroupCallState.QUIT){
                //如果群组状态为退出
                TLog.e(TAG, "group is in QUIT state, notify user group not exist");
                notifyGroupNotExist(groupCallInterface.getGroupID());
                finish();
            }
        }
    }

    private class FlowWindowNotifyReceiver extends SafeBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast this receiver gets closes the panel, whatever its action.
            ChatPanelActivity.this.finish();
        }
    }

    private class ChatAssembleViewDelegate implements IChatAssembleViewDelegate {
        @Override
        public boolean isAssembleViewShown() {
            // Asks the holder's shared view, not this activity's field, whether the panel is
            // shown.
            return ChatAssembleViewHolder.getInst().getChatAssembleView().isChatPanelShown();
        }

        @Override
        public void dismissAssembleView() {
            TLog.d(TAG, "dismissAssembleView");
            ChatPanelActivity.this.finish();
        }

        @Override
        public ChatPanelControlDelegateType getType() {
            return ChatPanelControlDelegateType.ACTIVITY;
        }

        @Override
        public Context getDelegateContext() {
            return ChatPanelActivity.this;
        }

        @Override
        public void changeScreenOrientation(boolean isVideo) {
            // Rotates only when the requested orientation differs from the target. Example: a
            // video call while in portrait switches to landscape and reports (true, true);
            // repeating it in landscape does nothing. Returning to portrait reports false plus
            // whether the chat panel activity is currently flagged as shown.
            if (isVideo && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mAssembleView.setScreenOrientationChanged(true, true);
            } else if (!isVideo && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mAssembleView.setScreenOrientationChanged(false, ScreenStateUtil.isChatPanelActivity());
            }
        }

        @Override
        public int getOrientation() {
            return ChatPanelActivity.this.getRequestedOrientation();
        }
    }
}
