/*
 * Shows the chat panel's one-line status for the current peer. It registers with the state
 * engine's chat status display manager, which pushes ChatStatusType values back through
 * updateChatStatusType, and it supplies a default label on request. Each update sets text, color
 * and size from the status type. It may then start a half-second dot animation or schedule a
 * 3-second reset to the default status; both run on one Handler. onPeerInfoUpdated must run before
 * any update is accepted, since updates for any other peer are dropped, and onChatPanelDismiss
 * cancels both callbacks, clears the state and unregisters.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.walkietalkie.R;

public class ChatStatusTextView extends TextView implements IChatPanelWidget, IChatStatusDisplayDelegate {

    private static final String TAG = "ChatStatusTextView";

    /**
     * Handler bound to the Looper of the thread that constructs the view; both runnables below run
     * there.
     */
    private Handler mHandler = new Handler();
    /**
     * Last status applied; null before the first update and after dismiss or removal from window.
     * It selects the animation's base text and gates group name changes.
     */
    private ChatStatusType mCurrentTextContentState;

    /**
     * Peer shown by this view; set only by onPeerInfoUpdated and compared with equals against each
     * incoming update.
     */
    private PeerInfo mPeerInfo = null;

    public ChatStatusTextView(Context context) {
        super(context);
    }

    public ChatStatusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatStatusTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate chatPanelActionDelegate) {
        // intensional. Do nothing
    }

    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        // Stored first so getPeerInfo and the peer check in updateChatStatusType already see the
        // new peer when the manager is told.
        mPeerInfo = peerInfo;
        StateEngine.getInst().getChatStatusDisplayManager().registerChatStatusDisplayDelegate(this);
        StateEngine.getInst().getChatStatusDisplayManager().onPeerInfoUpdated(peerInfo);
    }

    @Override
    public String getDefaultDisplayText() {
        // Stays empty for a peer type other than single or group, or for a group with no call
        // interface.
        String retText = "";
        UserMetaInfoManager userMetaInfoManager = UserMetaInfoManager.getInst();
        MicroCallActionManager actionManager = MicroCallActionManager.getInst();

        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            UserMetaInfo userMetaInfo = userMetaInfoManager.getUserMetaInfoByUserId(mPeerInfo.peerId);
            retText = userMetaInfo.getDisplayName();
        } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
            GroupCallInterface groupCallInterface = actionManager.getGroupCallInterface(mPeerInfo.peerId);
            if (groupCallInterface != null) {
                String name = groupCallInterface.getDisplayName();
                IGroupMember[] members = groupCallInterface.getAllMembers();
                int onlineMemberCount = actionManager.getGroupOnlineMemberList(mPeerInfo.peerId).size();
                int totalMemberCount = members.length;
                // With a name, a group called "Team" with 3 of 8 members online shows "Team(3/8)".
                // With no name, "3/8" is inserted into the group default name string.
                if (TextUtils.isEmpty(name)) {
                    String content = String.format("%d/%d", onlineMemberCount, totalMemberCount);
                    name = TPApplication.getAppContext().getString(R.string.group_default_name_on_panel, content);
                } else {
                    name = String.format("%s(%d/%d)", name, onlineMemberCount, totalMemberCount);
                }
                retText = name;

            }
        }

        return retText;
    }

    @Override
    public PeerInfo getPeerInfo() {
        return mPeerInfo;
    }

    @Override
    public void updateChatStatusType(PeerInfo peerInfo, ChatStatusType status, String args) {
        TLog.d(TAG, String.format("updateChatStatusType: status = [%s], args = [%s]", status, args));
        // Drops updates meant for another peer, and every update until onPeerInfoUpdated has set a
        // peer.
        if (peerInfo == null || !peerInfo.equals(mPeerInfo)) {
            return;
        }

        // A group name change only replaces name-like content: the name, a previous name change,
        // or the silent hints. While any other status is showing, or no state is set, it is
        // ignored and does not overwrite that status.
        if (status == ChatStatusType.GROUP_NAME_CHANGE
                && mCurrentTextContentState != ChatStatusType.SHOW_NAME
                && mCurrentTextContentState != ChatStatusType.GROUP_NAME_CHANGE
                && mCurrentTextContentState != ChatStatusType.GROUP_SET_SILENT
                && mCurrentTextContentState != ChatStatusType.TALK_UNDER_SILENT_HINT
                ) {
            return;
        }

        // Cancels any pending reset or dot frame from the previous state so neither rewrites the
        // new text later.
        mHandler.removeCallbacks(mTransientResetRunnable);
        mHandler.removeCallbacks(mDynamicAnimationRunnable);

        ChatStatusType previousState = this.mCurrentTextContentState;
        this.mCurrentTextContentState = status;

        // The size is always the name text size, whatever the status.
        int textSizeId = R.dimen.chat_panel_name_textsize;

        // getDisplayText throws IllegalArgumentException when args is given to a type that takes
        // none, or is missing for one that needs it.
        setText(status.getDisplayText(getContext(), args));
        setTextColor(status.getTextColor(getContext()));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(textSizeId));

        if (status.isDynamicText()) {
            startPlayDynamicAnimation();
        }

        // Transient types, such as GROUP_PEER_JOIN or ASYNC_VOICE_SENT, return to the default
        // status after 3000 ms unless a later update cancels the reset first.
        if ((status.getProperty() & ChatStatusType.PROPERTY_TRANSIENT_STATUS) != 0) {
            mHandler.postDelayed(mTransientResetRunnable, 3000);
        }
    }

    /**
     * Asks the manager to restore the default status for the stored peer.
     */
    private Runnable mTransientResetRunnable = new Runnable() {
        @Override
        public void run() {
            StateEngine.getInst().getChatStatusDisplayManager().updateDefaultChatStatusType(mPeerInfo);
        }
    };

    /**
     * Animates trailing dots for three connecting states, one frame every 500 ms. With base text T
     * the view cycles T, T., T.., T..., then T again. For any other state nothing is posted again,
     * so the loop stops by itself.
     */
    private Runnable mDynamicAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing itself first keeps at most one frame pending even if it was also posted
            // from elsewhere.
            mHandler.removeCallbacks(this);
            String currentText = getText().toString();
            String originalText = null;
            if (mCurrentTextContentState == ChatStatusType.WAITING_PEER_ANSWER) {
                originalText = getResources().getString(R.string.chat_panel_wait_peer_answer);
            } else if (mCurrentTextContentState == ChatStatusType.INITIATE_CALL) {
                originalText = getResources().getString(R.string.chat_panel_init_call);
            } else if (mCurrentTextContentState == ChatStatusType.INITAIATE_CONNECT) {
                originalText = getResources().getString(R.string.chat_panel_init_connect);
            }

            if (originalText != null) {

                if (getCurrentDotCount(currentText) == 3) {
                    setText(originalText);
                } else if (!currentText.contains(originalText)) {
                    setText(originalText);
                } else {
                    setText(currentText + ".");
                }

                mHandler.postDelayed(this, 500);
            }
        }

        // Counts every '.' by removing them and comparing lengths; for example "ab..." gives 5 − 2
        // = 3, and null gives 0. Dots inside the base text count too.
        private int getCurrentDotCount(String text) {
            int dotCount = 0;
            if (text != null) {
                dotCount = text.length() - text.replaceAll("\\.", "").length();
            }
            return dotCount;
        }
    };

    /**
     * Runs the first frame on the next Handler pass; later frames reschedule themselves.
     */
    private void startPlayDynamicAnimation() {
        mHandler.post(mDynamicAnimationRunnable);
    }

    /**
     * Both callbacks are cancelled before unregistering, so a delayed reset cannot reach the
     * manager after this view has left it.
     */
    public void onChatPanelDismiss() {
        mHandler.removeCallbacks(mDynamicAnimationRunnable);
        mHandler.removeCallbacks(mTransientResetRunnable);
        mCurrentTextContentState = null;
        StateEngine.getInst().getChatStatusDisplayManager().unregisterChatStatusDisplayDelegate(this);
    }

    /**
     * With the state cleared, a pending dot frame finds no base text and stops rescheduling, and
     * group name changes are ignored until another status is applied.
     */
    public void onChatPanelRemoveFromWindow() {
        mCurrentTextContentState = null;
    }

    public static enum TextContentStatus {
        SHOW_NAME,
        INITIATE_CALL,
        WAITING_PEER_ANSWER,
        PEER_ACCEPT_CALL,
        TIMEOUT,
        CALLEE_UNAVAILABLE,
        DECLINED,
        SERVER_ERROR,
        PEER_HANGUP,
        LISTENING,
        TALKING,
        SHOW_EMOTION,
        PEER_BUSY,
        PEER_OFFLINE,
        PLAYING_EMOTION,
        RELEASE_BUSY,
        RELEASE_TIMEOUT,
        RELEASE_UNAVAILABLE,
        GROUP_PEER_TALKING,
        GROUP_PEER_JOIN,
        GROUP_SET_SILENT,
        GROUP_NAME_CHANGE,
        LOCK_SCREEN_HINT,
        TALK_UNDER_SILENT_HINT;
    }
}
