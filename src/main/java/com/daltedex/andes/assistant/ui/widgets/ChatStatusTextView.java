/*
 * Shows a one-line status in the chat panel title: call and talk states, errors, group events or
 * the peer name, each mapped to a string, color and size in updateTextContentStatus. Call and talk
 * states from the peer's MicroCallInterface reach it through onPeerInfoUpdated and the two
 * updatePeerAvatar overloads. A Handler bound to the constructing thread's Looper drives two
 * runnables. One is a 500 ms dot animation for the connecting states. The other is a 3 s timer
 * that restores the status saved before a group-join message. Every status change cancels both
 * runnables first, and onChatPanelDismiss cancels them when the panel closes.
 */
package com.daltedex.andes.assistant.ui.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelActionDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelWidget;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.TalkResponseState;
import com.daltedex.walkietalkie.R;

public class ChatStatusTextView extends TextView implements IChatPanelWidget{
    static final private String TAG = "ChatStatusTextView";

    /**
     * Created in each constructor with the no-argument Handler constructor, so it posts to the
     * Looper of the thread that built the view; both runnables run there.
     */
    private Handler mHandler;
    /**
     * Last status passed to updateTextContentStatus, null until the first call; the rename guard,
     * the animation runnable and changeToVoiceEmotionPanel all read it.
     */
    private TextContentStatus mCurrentTextContentState;
    /**
     * Status to restore when a group-join message expires; set only by onTransientStatusStart and
     * cleared at the start of every status update.
     */
    private TextContentStatus mStatusBeforeTransient;
    /**
     * True while the voice emotion panel is open; makes the default status SHOW_EMOTION instead of
     * SHOW_NAME.
     */
    private boolean mIsInVoiceEmotionPanel;
    /**
     * Latest non-null peer passed to onPeerInfoUpdated; getPeerName reads it.
     */
    private PeerInfo mPeerInfo;

    // 标题栏文本状态
    public enum TextContentStatus {
        SHOW_NAME,  // 初始状态
        INITIATE_CALL,  // 呼叫中
        WAITING_PEER_ANSWER, //等待对方应答
        PEER_ACCEPT_CALL,   //对方正在通话中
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
        TALK_UNDER_SILENT_HINT,
        OPPOSITE_IN_BLACK_LIST
    }

    public ChatStatusTextView(Context context) {
        super(context);
        mHandler = new Handler();
        mStatusBeforeTransient = null;
    }

    public ChatStatusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler();
        mStatusBeforeTransient = null;
    }

    public ChatStatusTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mHandler = new Handler();
        mStatusBeforeTransient = null;
    }


    /**
     * Shortcut for statuses whose message takes no format argument; args is only used by the two
     * group-member formats.
     */
    public void updateTextContentStatus(TextContentStatus status) {
        updateTextContentStatus(status, null);
    }

    // 根据喊话等状态变更标题栏文本状态
    public void updateTextContentStatus(TextContentStatus status, String args) {
        //改名不影响TextContentStatus的状态
        if (status == TextContentStatus.GROUP_NAME_CHANGE &&
                mCurrentTextContentState != TextContentStatus.SHOW_NAME &&
                mCurrentTextContentState != TextContentStatus.GROUP_NAME_CHANGE &&
                mCurrentTextContentState != TextContentStatus.GROUP_SET_SILENT &&
                mCurrentTextContentState != TextContentStatus.TALK_UNDER_SILENT_HINT) {
            // A rename only refreshes the title while the name or a silent-mode message is
            // showing; during a call or talk status it is dropped and the current text stays. It
            // is also dropped before the first update, while the current status is still null.
            return;
        }

        // Cancelling both runnables first means a new status always wins: a pending restore from a
        // join message cannot overwrite it, and the dot animation stops unless the new branch
        // restarts it.
        mHandler.removeCallbacks(mTransientResetRunnable);
        mHandler.removeCallbacks(mAnimationRunnable);

        // The saved status is read before clearing so that a second GROUP_PEER_JOIN can carry it
        // forward; for every other status it is dropped. Example: during LISTENING, join A saves
        // LISTENING; join B one second later sees current GROUP_PEER_JOIN, reuses LISTENING and
        // restarts the 3 s timer, so LISTENING returns 3 s after B rather than A's text.
        TextContentStatus prevStatusBeforeTransient = mStatusBeforeTransient;
        mStatusBeforeTransient = null;
        // Static text is set directly; non-static text, used by the two connecting states, is
        // drawn by the dot animation instead.
        boolean isStaticText = true; 
        String textContent = null;
        // Defaults kept unless a branch overrides them; textColor stays -1 when no branch matches,
        // for example for a null status, and that blocks drawing below.
        int textSize = R.dimen.chat_panel_name_textsize;
        int textColor = -1;
        if (status == TextContentStatus.SHOW_NAME || status == TextContentStatus.GROUP_NAME_CHANGE) {
            // getPeerName returns null for any peer but the assistant; then the check below skips
            // drawing and the previous text remains, though the status is still recorded.
            textContent = getPeerName() ;
            textColor = R.color.black;
            textSize = R.dimen.basic_text_size_5;
        } else if (status == TextContentStatus.INITIATE_CALL) {
            // 发送对讲请求中...
            textContent = getResources().getString(R.string.chat_panel_init_call);
            textColor = R.color.chat_panel_init_call;
            // The text comes from the animation runnable, which puts this string up on its first
            // tick.
            isStaticText = false;
        } else if (status == TextContentStatus.WAITING_PEER_ANSWER) {
            // 已提醒对方...
            textContent = getResources().getString(R.string.chat_panel_wait_peer_answer);
            textColor = R.color.chat_panel_init_call;
            isStaticText = false;
        } else if (status == TextContentStatus.PEER_ACCEPT_CALL) {
            // 对方正在通话...
            textContent = getResources().getString(R.string.chat_panel_peer_accept_call);
            textColor = R.color.chat_panel_peer_accept_call;
        } else if (status == TextContentStatus.CALLEE_UNAVAILABLE) {
            // 对方暂时不能接听...
            textContent = getResources().getString(R.string.chat_panel_toast_peer_unavailable);
            textColor = R.color.chat_panel_speaker_btn_alter;
        } else if (status == TextContentStatus.DECLINED) {
            // 。。拒绝了你的呼叫请求...
            textContent = getResources().getString(R.string.chat_panel_toast_peer_declined);
            textColor = R.color.chat_panel_speaker_btn_alter;
        } else if (status == TextContentStatus.TIMEOUT) {
            // 对方未响应...
            textContent = getResources().getString(R.string.chat_panel_toast_peer_no_answer);
            textColor = R.color.chat_panel_speaker_btn_alter;
        } else if (status == TextContentStatus.SERVER_ERROR) {
            // 服务器错误...
            textContent = getResources().getString(R.string.chat_panel_toast_server_error);
            textColor = R.color.chat_panel_speaker_btn_alter;
        } else if (status == TextContentStatus.PEER_HANGUP) {
            // 对方已挂断...
            textContent = getResources().getString(R.string.chat_panel_toast_peer_hang_up);
            textColor = R.color.chat_panel_speaker_btn_alter;
        } else if (status == TextContentStatus.LISTENING) {
            // XXX对你讲话
            textContent = getResources().getString(R.string.chat_panel_toast_peer_talking);
            textColor = R.color.chat_panel_peer_accept_call;
        } else if (status == TextContentStatus.TALKING) {
            // 谁在讲话。。。
            textContent = getResources().getString(R.string.chat_panel_toast_host_talking);
            textColor = R.color.chat_panel_peer_accept_call;
        } else if (status == TextContentStatus.SHOW_EMOTION) {
            // 按下开始发语音，然后点击发送表情
            textContent = getResources().getString(R.string.chat_panel_emotion_hint);
            textColor = R.color.black_transparency_300;
        } else  if (status == TextContentStatus.PLAYING_EMOTION) {
            // 。。。发送了语音表情，表情播放中
            textContent = getResources().getString(R.string.chat_panel_send_emotion);
            textColor = R.color.chat_panel_peer_accept_call;
        } else if (status == TextContentStatus.PEER_BUSY) {
            // 忙线中
            textContent = getResources().getString(R.string.chat_panel_peer_busy);
            textColor = R.color.chat_panel_speaker_btn_alter;
        } else if(status == TextContentStatus.PEER_OFFLINE){
            // 。。不在线
            textContent = getResources().getString(R.string.chat_panel_peer_offline);
            textColor = R.color.chat_panel_speaker_btn_alter;
        } else if(status == TextContentStatus.LOCK_SCREEN_HINT){
            // 锁屏提示
            textContent = getResources().getString(R.string.chat_panel_lock_screen_hint);
            textColor = R.color.chat_panel_speaker_btn_alter;
        } else if (status == TextContentStatus.GROUP_PEER_JOIN) {
            // XXX加入了群聊
            textContent = String.format(getResources().getString(R.string.chat_panel_group_member_join), args);
            textColor = R.color.chat_panel_peer_accept_call;
            // Starts the 3 s restore timer; the status to restore is the current one or, when a
            // join message is already showing, the status saved before it.
            onTransientStatusStart(mCurrentTextContentState == TextContentStatus.GROUP_PEER_JOIN
                    ? prevStatusBeforeTransient : mCurrentTextContentState);
        } else if (status == TextContentStatus.GROUP_PEER_TALKING) {
            // xxx对你讲话
            textContent = String.format(getResources().getString(R.string.chat_panel_group_member_talking), args);
            textColor = R.color.chat_panel_peer_accept_call;
        } else if (status == TextContentStatus.GROUP_SET_SILENT) {
            // 成员被管理员设为静默成员
            textContent = getResources().getString(R.string.chat_panel_group_set_silent);
            textColor = R.color.chat_panel_speaker_btn_alter;
        } else if (status == TextContentStatus.TALK_UNDER_SILENT_HINT) {
            // 静默状态下讲话的提示
            textContent = getResources().getString(R.string.chat_panel_talk_under_silent);
            textColor = R.color.chat_panel_speaker_btn_alter;
        } else if (status == TextContentStatus.RELEASE_BUSY) {
            // 对方正在通话中，无权限解除静默状态
            textContent = getResources().getString(R.string.chat_panel_toast_release_busy);
            textColor = R.color.chat_panel_speaker_btn_alter;
        } else if (status == TextContentStatus.RELEASE_UNAVAILABLE) {
            // 对方离开了该群，不能进行该操作
            textContent = getResources().getString(R.string.chat_panel_toast_release_unavailable);
            textColor = R.color.chat_panel_speaker_btn_alter;
        } else if (status == TextContentStatus.RELEASE_TIMEOUT) {
            // 对方应答超时
            textContent = getResources().getString(R.string.chat_panel_toast_release_timeout);
            textColor = R.color.chat_panel_speaker_btn_alter;
        } else if (status == TextContentStatus.OPPOSITE_IN_BLACK_LIST) {
            textContent = getResources().getString(R.string.chat_panel_toast_opposite_in_black_list);
            textColor = R.color.chat_panel_speaker_btn_alter;
        }

        TLog.d(TAG, "updateTextContentStatus: status = " + status +", textContent = " + textContent);
        // Recorded even when nothing is drawn, so the rename guard and the animation act on the
        // requested status.
        mCurrentTextContentState = status;
        // Drawing happens only when a branch produced non-null text and set a color.
        if (textSize > 0 && textContent != null && textColor > 0) {
            if (isStaticText) {
                setText(textContent);
            } else {
                // Posts the animation instead of setting text; the size and color below still
                // apply to the animated text.
                startPlayConnectingAnimation();
            }
            // The dimen is resolved through DimentionUtil and applied as pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(textSize));
            setTextColor(getResources().getColor(textColor));
        }
    }

    /**
     * How long a group-join message stays, in milliseconds, before the earlier status is restored.
     */
    private static final int GROUP_STATUS_DISPLAY_DELAY = 3000;

    /**
     * Called from inside updateTextContentStatus after it has cleared mStatusBeforeTransient and
     * removed pending callbacks, so the saved value and the new timer survive.
     */
    private void onTransientStatusStart(TextContentStatus statusBeforeTransient) {
        mStatusBeforeTransient = statusBeforeTransient;
        mHandler.postDelayed(mTransientResetRunnable, GROUP_STATUS_DISPLAY_DELAY);
    }

    private Runnable mTransientResetRunnable = new Runnable() {

        @Override
        public void run() {
            // Goes through the normal update path, which clears the saved status and redraws; if
            // the saved status was null because a join arrived before any status, null is recorded
            // and the text is left as is.
            updateTextContentStatus(mStatusBeforeTransient);
        }
    };


    /**
     * 点击发表情，改变表情面板和keyboard切换的回调
     */
    public void changeToVoiceEmotionPanel(boolean isVoiceEmotionPanel) {
        // Only swaps between the name and the emotion hint; any call, talk or group status stays,
        // and the flag takes effect later through updateDefaultTextContentStatus.
        mIsInVoiceEmotionPanel = isVoiceEmotionPanel;
        if (mCurrentTextContentState == TextContentStatus.SHOW_NAME && mIsInVoiceEmotionPanel) {
            updateTextContentStatus(TextContentStatus.SHOW_EMOTION);
        } else if (mCurrentTextContentState == TextContentStatus.SHOW_EMOTION && !mIsInVoiceEmotionPanel){
            updateTextContentStatus(TextContentStatus.SHOW_NAME);
        }
    }

    /**
     * Fallback when no call or talk state applies; the choice depends on whether the emotion panel
     * is open.
     */
    private void updateDefaultTextContentStatus(){
        if (mIsInVoiceEmotionPanel) {
            updateTextContentStatus(TextContentStatus.SHOW_EMOTION);
        } else {
            updateTextContentStatus(TextContentStatus.SHOW_NAME);
        }
    }

    // 通过微拨状态更新对讲状态
    private void updatePeerAvatar(MicroCallTalkState prevTalkState,
                                  MicroCallTalkState currentTalkState,
                                  TalkResponseState talkResponseState) {
        // Active talk states are checked before response results, so a BUSY response is shown only
        // when the peer is not listening, talking or playing a sound.
        if (currentTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
            updateTextContentStatus(TextContentStatus.LISTENING);
        } else if (currentTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
            updateTextContentStatus(TextContentStatus.TALKING);
        } else if (currentTalkState == MicroCallTalkState.MICRO_CALL_TALK_STATE_PLAYING_SOUND) {
            updateTextContentStatus(TextContentStatus.PLAYING_EMOTION);
        } else if (talkResponseState == TalkResponseState.TALK_RESPONSE_STATE_BUSY) {
            updateTextContentStatus(TextContentStatus.PEER_BUSY);
        } else if (prevTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_APPLYTALK &&
                talkResponseState == TalkResponseState.TALK_RESPONSE_STATE_TIMEOUT) {
            // A timeout counts as the peer being offline only when the previous talk state was
            // APPLYTALK; a null previous state never reaches this.
            updateTextContentStatus(TextContentStatus.PEER_OFFLINE);
        } else if (talkResponseState == TalkResponseState.TALK_RESPONSE_RELEASE_STATE_BUSY) {
            updateTextContentStatus(TextContentStatus.RELEASE_BUSY);
        } else if (talkResponseState == TalkResponseState.TALK_RESPONSE_RELEASE_STATE_TIMEOUT) {
            updateTextContentStatus(TextContentStatus.RELEASE_TIMEOUT);
        } else if (talkResponseState == TalkResponseState.TALK_RESPONSE_RELEASE_STATE_UNAVAILABLE) {
            updateTextContentStatus(TextContentStatus.RELEASE_UNAVAILABLE);
        } else {
            // onPeerInfoUpdated passes null previous and response states, so it lands here unless
            // the talk state is one of the three checked first.
            updateDefaultTextContentStatus();
        }
    }

    // 通过微拨状态更新拨号状态
    private void updatePeerAvatar(MicroCallState currentState,
                                  MicroCallDisconnectedState disconnectedState, boolean isCaller) {
        TLog.d(TAG, "currentState = " + currentState);
        // RINGING shows the waiting text only on the caller side; for the callee it falls through
        // to the default status.
        if (currentState == MicroCallState.MICROCALL_STATE_CALLING) {
            updateTextContentStatus(TextContentStatus.INITIATE_CALL);
        } else if (currentState == MicroCallState.MICROCALL_STATE_RINGING && isCaller) {
            updateTextContentStatus(TextContentStatus.WAITING_PEER_ANSWER);
        } else if (currentState == MicroCallState.MICROCALL_STATE_DISCONNECTED) {
            // DECLINED is shown only to the caller. Any other reason, including DECLINED on the
            // callee side, shows the name regardless of the emotion panel flag.
            if (disconnectedState == MicroCallDisconnectedState.ERROR) {
                updateTextContentStatus(TextContentStatus.SERVER_ERROR);
            } else if (disconnectedState == MicroCallDisconnectedState.RING_TIMEOUT) {
                updateTextContentStatus(TextContentStatus.TIMEOUT);
            } else if (disconnectedState == MicroCallDisconnectedState.DECLINED && isCaller) { //被叫拒接
                updateTextContentStatus(TextContentStatus.DECLINED);
            } else if (disconnectedState == MicroCallDisconnectedState.CALLEE_TEMPORARILY_UNAVAILABLE) {
                updateTextContentStatus(TextContentStatus.CALLEE_UNAVAILABLE); //被叫暂时不可用
            } else if (disconnectedState == MicroCallDisconnectedState.HANGUP) {
                updateTextContentStatus(TextContentStatus.PEER_HANGUP);
            } else {
                updateTextContentStatus(TextContentStatus.SHOW_NAME);
            }
        } else if (currentState == MicroCallState.MICROCALL_STATE_TALK) {
            // Once connected, the caller sees that the peer accepted; the callee just sees the
            // name.
            if (isCaller) {
                updateTextContentStatus(TextContentStatus.PEER_ACCEPT_CALL);
            } else {
                updateTextContentStatus(TextContentStatus.SHOW_NAME);
            }
        } else {
            updateDefaultTextContentStatus();
        }
    }

    /**
     * Returns a name only for the assistant peer id, taken from a string resource; every other
     * peer, or no peer yet, gives null.
     */
    private String getPeerName() {
        String retName = null;
        if (mPeerInfo != null) {
            if ("BIBI_ASSISTANT_ID".equals(mPeerInfo.peerId)) {
                retName = getContext().getString(R.string.bibi_assis);
            }
        }
        return retName;
    }

    @Override
    public void setChatPanelActionDelegate(IChatPanelActionDelegate chatPanelActionDelegate) {

    }

    @Override
    public void onPeerInfoUpdated(PeerInfo peerInfo) {
        // A null peer is ignored and the previous peer and text stay.
        if (peerInfo != null) {
            mPeerInfo = peerInfo;
            // For a single peer the current call is looked up by peer id. During TALK the
            // talk-state overload is used with no previous or response state; otherwise the
            // call-state overload is used. Peer types other than single or group are stored
            // without a text update.
            if (peerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(peerInfo.peerId);
                if (microCallInterface != null) {
                    if (microCallInterface.getMicroCallState() == MicroCallState.MICROCALL_STATE_TALK) {
                        updatePeerAvatar(null, microCallInterface.getMicroTalkState(), null); // TODO 传入prevTalkState
                    } else {
                        updatePeerAvatar(microCallInterface.getMicroCallState(), microCallInterface.getMicroCallDisconnectedState(), microCallInterface.isCaller());
                    }
                } else {
                    updateDefaultTextContentStatus();
                }
            } else if (peerInfo.peerType == PeerInfo.PEER_TYPE_GROUP){
                // TODO display group status
                updateDefaultTextContentStatus();
            }
        }
    }


    /**
     * Counts '.' characters by deleting them with a regex and comparing lengths: "a.b." gives 4 -
     * 2 = 2, and null gives 0. Dots already inside the original string are counted too.
     */
    private int getCurrentDotCount(String str) {
        if (str == null) return 0;
        int length = str.length();
        int m = str.replaceAll("\\.", "").length();
        return length - m;
    }

    /**
     * Delay between animation ticks, in milliseconds.
     */
    private static final int ANIMATION_INTERVAL_MS = 500;

    private Runnable mAnimationRunnable = new Runnable() {

        @Override
        public void run() {
            // Each tick works from the text currently shown rather than a counter, so a text
            // replaced by another setText call is detected and restarted.
            String currentText = getText().toString();
            String originalText = null;
            // Only the two connecting states animate; for any other status the text is left alone,
            // but the runnable keeps rescheduling until it is removed.
            if (mCurrentTextContentState == TextContentStatus.WAITING_PEER_ANSWER) {
                originalText = getResources().getString(R.string.chat_panel_wait_peer_answer);
            } else if (mCurrentTextContentState == TextContentStatus.INITIATE_CALL){
                originalText = getResources().getString(R.string.chat_panel_init_call);
            }

            TLog.d(TAG, "getCurrentDotCount(currentText) = " + getCurrentDotCount(currentText) + "currentText = "
                    + currentText + ", originalText = " + originalText);

            if (originalText != null) {
                // Three dots in total resets to the bare string. For a string with no dots the
                // text runs bare, then one, two and three dots, then bare again, one step per 500
                // ms.
                if (getCurrentDotCount(currentText) == 3) {
                    setText(originalText);
                } else {
                    // 文本已被替换时回退到原始文本，否则追加一个点
                    if (!currentText.contains(originalText)) {
                        setText(originalText);
                    } else {
                        setText(currentText + ".");
                    }
                }
            }

            // Reschedules unconditionally; only removeCallbacks in updateTextContentStatus or
            // onChatPanelDismiss stops the loop.
            mHandler.postDelayed(this, ANIMATION_INTERVAL_MS);
        }
    };

    private void startPlayConnectingAnimation() {
        // Posted rather than run directly, so the first tick happens after the current update has
        // recorded the status and set the size and color.
        mHandler.post(mAnimationRunnable);
    }

    /**
     * Stops both loops when the panel closes; a pending restore is dropped, but
     * mStatusBeforeTransient keeps its value until the next update clears it.
     */
    public void onChatPanelDismiss() {
        mHandler.removeCallbacks(mAnimationRunnable);
        mHandler.removeCallbacks(mTransientResetRunnable);
    }
}
