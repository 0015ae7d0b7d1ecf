/*
 * Shows a single status line for a chat panel, driven by call and talk events for one peer. The
 * two updatePeerAvatar overloads map call-state callbacks, talk-state callbacks and peer updates
 * to a TextContentStatus, and updateTextContentStatus turns that status into text, colour and
 * size. One Handler carries two timers: a 500 ms loop that animates trailing dots for the
 * connecting statuses, and a 3000 ms reset that restores the status shown before a member-join
 * notice. Every status update cancels both timers first, and onChatPanelDismiss cancels them when
 * the panel goes away.
 */
package com.daltedex.andes.ui.widgets.chatpannel;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.engine.IKernelStatusChangeListener;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.MicroCallDisconnectedState;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.TalkResponseState;
import com.daltedex.walkietalkie.R;
import com.daltedex.andes.ui.widgets.chatpanel.IChatPanelWidget;

public class ChatStatusTextView extends TextView implements IKernelStatusChangeListener, IChatPanelWidget
{
    private static final String TAG = "ChatStatusTextView";

    /**
     * Delay in milliseconds between dot animation ticks; a full cycle from no dots to three and
     * back takes four ticks, or 2000 ms.
     */
    private final static int CONNECTING_DOT_LOOP_TIME = 500;
    /**
     * How long, in milliseconds, a GROUP_PEER_JOIN notice stays before mTransientResetRunnable
     * restores the earlier status.
     */
    private final static int TRANSIENT_STATUS_SHOW_TIME = 3000;

    /**
     * Last status passed to updateTextContentStatus. It is stored even when that call draws
     * nothing, and it decides which base string the dot animation uses and whether
     * GROUP_NAME_CHANGE may replace the current text.
     */
    private TextContentStatus mCurrentTextContentState;
    /**
     * Remembered panel mode; when set, the default status is SHOW_EMOTION instead of SHOW_NAME.
     */
    private boolean mIsInVoiceEmotionPanel;
    /**
     * Peer this view follows; null until onPeerInfoUpdated gets a non-null value, and getPeerName
     * returns null while it is unset.
     */
    private PeerInfo mPeerInfo;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs the view, and
     * both runnables run on that thread.
     */
    private Handler mHandler = new Handler();

    // Record out of date status
    private TextContentStatus mStatusBeforeTransient = null;

    /**
     * Fires once after TRANSIENT_STATUS_SHOW_TIME and re-applies the saved status. Going through
     * updateTextContentStatus clears mStatusBeforeTransient again, and the GROUP_NAME_CHANGE guard
     * at the top of that method applies to this call like any other.
     */
    private Runnable mTransientResetRunnable = new Runnable() {
        @Override
        public void run()
        {
            updateTextContentStatus(mStatusBeforeTransient);
        }
    };

    /**
     * Appends one dot per tick to the INITIATE_CALL or WAITING_PEER_ANSWER string and wraps back
     * to the bare string after three dots, so "Calling" becomes "Calling.", "Calling..",
     * "Calling..." and then "Calling" again. For any other status it changes nothing but still
     * reposts itself, so only removeCallbacks stops it.
     */
    private Runnable mAnimationRunnable = new Runnable() {
        @Override
        public void run()
        {
            String currentText = getText().toString();
            String originalText = null;

            if (mCurrentTextContentState == TextContentStatus.WAITING_PEER_ANSWER) {
                originalText = getResources().getString(R.string.chat_panel_wait_peer_answer);
            } else if (mCurrentTextContentState == TextContentStatus.INITIATE_CALL) {
                originalText = getResources().getString(R.string.chat_panel_init_call);
            }

            TLog.d(TAG, "getCurrentDotCount(currentText) = " + getCurrentDotCount(currentText) +
                    "currentText = " + currentText + ", originalText = " + originalText);
            if (originalText != null) {
                // The dot count covers every period in the text, including any inside the base
                // string itself.
                if (getCurrentDotCount(currentText) == 3) {
                    setText(originalText);
                } else {
                    // Covers the first tick after a status change, when the view still holds text
                    // from another status and appending a dot to it would mix the two.
                    if (!currentText.contains(originalText)) {
                        setText(originalText);
                    } else {
                        setText(currentText + ".");
                    }
                }
            }
            // Reposts on every tick; updateTextContentStatus and onChatPanelDismiss are the only
            // places that remove it.
            mHandler.postDelayed(this, CONNECTING_DOT_LOOP_TIME);
        }
    };

    public ChatStatusTextView(Context context)
    {
        super(context);
    }

    public ChatStatusTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ChatStatusTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shortcut for statuses that take no format argument.
     */
    public void updateTextContentStatus(TextContentStatus status)
    {
        updateTextContentStatus(status, null);
    }

    /**
     * Picks the string, colour resource and size resource for status, stores status as current,
     * then either sets the text directly or starts the dot animation. args is used only by
     * GROUP_PEER_JOIN and GROUP_PEER_TALKING as the %s value in their format strings.
     * GROUP_NAME_CHANGE is accepted only while the current status is SHOW_NAME, GROUP_NAME_CHANGE,
     * GROUP_SET_SILENT or TALK_UNDER_SILENT_HINT. A null status matches no branch, so it becomes
     * the current status without changing what is shown.
     */
    public void updateTextContentStatus(TextContentStatus status, String args)
    {
        // Avoid transient status being overwritten
        if (status == TextContentStatus.GROUP_NAME_CHANGE &&
                mCurrentTextContentState != TextContentStatus.SHOW_NAME &&
                mCurrentTextContentState != TextContentStatus.GROUP_NAME_CHANGE &&
                mCurrentTextContentState != TextContentStatus.GROUP_SET_SILENT &&
                mCurrentTextContentState != TextContentStatus.TALK_UNDER_SILENT_HINT) {
            // Returning here leaves the timers, the saved transient status and the current status
            // untouched, so a running animation or pending reset carries on.
            return;
        }

        // Both timers are cancelled before anything else, so a late dot tick or a pending reset
        // from the previous status cannot overwrite the new one.
        mHandler.removeCallbacks(mTransientResetRunnable);
        mHandler.removeCallbacks(mAnimationRunnable);
        // The saved status is read before it is cleared so that a second join notice in a row can
        // pass it on. Every other status discards it, so only GROUP_PEER_JOIN leaves a reset
        // pending.
        TextContentStatus statusBeforeTransient = mStatusBeforeTransient;
        mStatusBeforeTransient = null;

        // These defaults only survive when no branch matches. textColor of -1 then fails the check
        // below and nothing is drawn.
        boolean useTextStatic = true;
        String textContent = null;
        int textColor = -1;
        int textSize = R.dimen.chat_panel_name_textsize; // Default;

        if (status == TextContentStatus.SHOW_NAME ||
                status == TextContentStatus.GROUP_NAME_CHANGE) {
            textContent = getPeerName();
            textColor = R.color.black;
            textSize = R.dimen.basic_text_size_5;
            useTextStatic = true;
        } else if (status == TextContentStatus.INITIATE_CALL) {
            textContent = getResources().getString(R.string.chat_panel_init_call);
            textColor = R.color.chat_panel_init_call;
            useTextStatic = false;
        } else if (status == TextContentStatus.WAITING_PEER_ANSWER) {
            textContent = getResources().getString(R.string.chat_panel_wait_peer_answer);
            textColor = R.color.chat_panel_init_call;
            useTextStatic = false;
        } else if (status == TextContentStatus.PEER_ACCEPT_CALL) {
            textContent = getResources().getString(R.string.chat_panel_peer_accept_call);
            textColor = R.color.chat_panel_peer_accept_call;
            useTextStatic = true;
        } else if (status == TextContentStatus.CALLEE_UNAVAILABLE) {
            textContent = getResources().getString(R.string.chat_panel_toast_peer_unavailable);
            textColor = R.color.chat_panel_speaker_btn_alter;
            useTextStatic = true;
        } else if (status == TextContentStatus.DECLINED) {
            textContent = getResources().getString(R.string.chat_panel_toast_peer_declined);
            textColor = R.color.chat_panel_speaker_btn_alter;
            useTextStatic = true;
        } else if (status == TextContentStatus.TIMEOUT) {
            textContent = getResources().getString(R.string.chat_panel_toast_peer_no_answer);
            textColor = R.color.chat_panel_speaker_btn_alter;
            useTextStatic = true;
        } else if (status == TextContentStatus.SERVER_ERROR) {
            textContent = getResources().getString(R.string.chat_panel_toast_server_error);
            textColor = R.color.chat_panel_speaker_btn_alter;
            useTextStatic = true;
        } else if (status == TextContentStatus.PEER_HANGUP) {
            textContent = getResources().getString(R.string.chat_panel_toast_peer_hang_up);
            textColor = R.color.chat_panel_speaker_btn_alter;
            useTextStatic = true;
        } else if (status == TextContentStatus.LISTENING) {
            textContent = getResources().getString(R.string.chat_panel_toast_peer_talking);
            textColor = R.color.chat_panel_peer_accept_call;
            useTextStatic = true;
        } else if (status == TextContentStatus.TALKING) {
            textContent = getResources().getString(R.string.chat_panel_toast_host_talking);
            textColor = R.color.chat_panel_peer_accept_call;
            useTextStatic = true;
        } else if (status == TextContentStatus.SHOW_EMOTION) {
            textContent = getResources().getString(R.string.chat_panel_emotion_hint);
            textColor = R.color.black_transparency_300;
            useTextStatic = true;
        } else if (status == TextContentStatus.PLAYING_EMOTION) {
            textContent = getResources().getString(R.string.chat_panel_send_emotion);
            textColor = R.color.chat_panel_peer_accept_call;
            useTextStatic = true;
        } else if (status == TextContentStatus.PEER_BUSY) {
            textContent = getResources().getString(R.string.chat_panel_peer_busy);
            textColor = R.color.chat_panel_speaker_btn_alter;
            useTextStatic = true;
        } else if (status == TextContentStatus.PEER_OFFLINE) {
            textContent = getResources().getString(R.string.chat_panel_peer_offline);
            textColor = R.color.chat_panel_speaker_btn_alter;
            useTextStatic = true;
        } else if (status == TextContentStatus.LOCK_SCREEN_HINT) {
            textContent = getResources().getString(R.string.chat_panel_lock_screen_hint);
            textColor = R.color.chat_panel_speaker_btn_alter;
            useTextStatic = true;
        } else if (status == TextContentStatus.GROUP_PEER_JOIN) {
            textContent = String.format(getResources().getString(R.string.chat_panel_group_member_join), args);
            textColor = R.color.chat_panel_peer_accept_call;
            useTextStatic = true;
            // If a join notice is already showing, the status saved before it is carried forward;
            // otherwise the current status is saved. Example: SHOW_NAME, then a join for A, then a
            // join for B within 3000 ms restores SHOW_NAME 3000 ms after B, not the notice for A.
            onTransientStatusStart(mCurrentTextContentState == TextContentStatus.GROUP_PEER_JOIN
                    ? statusBeforeTransient : mCurrentTextContentState);
        } else if (status == TextContentStatus.GROUP_PEER_TALKING) {
            textContent = 
                String.format(getResources().getString(R.string.chat_panel_group_member_talking), args);
            textColor = R.color.chat_panel_peer_accept_call;
            useTextStatic = true; 
        } else if (status == TextContentStatus.GROUP_SET_SILENT) {
            textContent =
                getResources().getString(R.string.chat_panel_group_set_silent);
            textColor = R.color.chat_panel_speaker_btn_alter;
            useTextStatic = true;
        } else if (status == TextContentStatus.TALK_UNDER_SILENT_HINT) {
            textContent = getResources().getString(R.string.chat_panel_talk_under_silent);
            textColor = R.color.chat_panel_speaker_btn_alter;
            useTextStatic = true;
        } else if (status == TextContentStatus.RELEASE_BUSY) {
            textContent = getResources().getString(R.string.chat_panel_toast_release_busy);
            textColor = R.color.chat_panel_speaker_btn_alter;
            useTextStatic = true;
        } else if (status == TextContentStatus.RELEASE_UNAVAILABLE) {
            textContent = getResources().getString(R.string.chat_panel_toast_release_unavailable);
            textColor = R.color.chat_panel_speaker_btn_alter;
            useTextStatic = true;
        } else if (status == TextContentStatus.RELEASE_TIMEOUT) {
            textContent = getResources().getString(R.string.chat_panel_toast_release_timeout);
            textColor = R.color.chat_panel_speaker_btn_alter;
            useTextStatic = true;
        }

        TLog.d(TAG, "updateTextContentStatus: status = " + status + ", textContent = " + textContent);

        // Set before drawing so the animation runnable, posted below, sees the new status on its
        // first tick.
        mCurrentTextContentState = status;
        // textSize always holds a resource id here, so this check filters out unmatched statuses
        // and a null peer name. Resource ids are positive, so the -1 default fails. In that case
        // the view keeps its old text, but the status above is already recorded.
        if (textSize > 0 && textContent != null && textColor > 0) {
            if (useTextStatic) {
                setText(textContent);
            } else {
                // The text is not set here. The first animation tick, run on the handler's next
                // pass, writes the base string, while the size and colour below apply at once.
                startPlayConnectingAnimation();
            }

            // The value from DimentionUtil.getTextSize is applied as pixels.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(textSize));
            setTextColor(getResources().getColor(textColor));
        }

    }

    /**
     * Called only for GROUP_PEER_JOIN, after updateTextContentStatus has already cancelled the
     * previous reset, so at most one reset is pending.
     */
    private void onTransientStatusStart(TextContentStatus statusBeforeTransient)
    {
        mStatusBeforeTransient = statusBeforeTransient;
        mHandler.postDelayed(mTransientResetRunnable, TRANSIENT_STATUS_SHOW_TIME);
    }

    /**
     * Records the panel mode and swaps only between the two default statuses. Any other status
     * stays as it is, and the new mode takes effect the next time a default is chosen.
     */
    public void changeToVoiceEmotionPanel(boolean isVoiceEmotionPanel)
    {
        mIsInVoiceEmotionPanel = isVoiceEmotionPanel;
        if (mCurrentTextContentState == TextContentStatus.SHOW_NAME && mIsInVoiceEmotionPanel) {
            updateTextContentStatus(TextContentStatus.SHOW_EMOTION);
        } else if (mCurrentTextContentState == TextContentStatus.SHOW_EMOTION && !mIsInVoiceEmotionPanel) {
            updateTextContentStatus(TextContentStatus.SHOW_NAME);
        }
    }

    /**
     * Fallback used when neither mapping finds a call or talk state that needs a message.
     */
    private void updateDefaultTextContentStatus()
    {
        if (mIsInVoiceEmotionPanel) {
            updateTextContentStatus(TextContentStatus.SHOW_EMOTION);
        } else {
            updateTextContentStatus(TextContentStatus.SHOW_NAME);
        }
    }

    /**
     * Maps talk-state events to a status, and the order matters because talk states win over
     * response states. Example: a previous state of APPLYTALK with a TIMEOUT response, while the
     * current state is neither listening, talking nor playing sound, yields PEER_OFFLINE. The same
     * TIMEOUT after any other previous state falls through to the default. When called from
     * onPeerInfoUpdated, prevTalkState and talkResponseState are null, so only the first three
     * branches or the default can match.
     */
    private void updatePeerAvatar(MicroCallTalkState prevTalkState, MicroCallTalkState currentTalkState,
                                  TalkResponseState talkResponseState)
    {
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
            updateTextContentStatus(TextContentStatus.PEER_OFFLINE);
        } else if (talkResponseState == TalkResponseState.TALK_RESPONSE_RELEASE_STATE_BUSY) {
            updateTextContentStatus(TextContentStatus.RELEASE_BUSY);
        } else if (talkResponseState == TalkResponseState.TALK_RESPONSE_RELEASE_STATE_TIMEOUT &&
                   prevTalkState == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING) {
            updateTextContentStatus(TextContentStatus.RELEASE_TIMEOUT);
        } else if (talkResponseState == TalkResponseState.TALK_RESPONSE_RELEASE_STATE_UNAVAILABLE) {
            updateTextContentStatus(TextContentStatus.RELEASE_UNAVAILABLE);
        } else {
            updateDefaultTextContentStatus();
        }
    }

    /**
     * Maps call-state events to a status. Ringing and a decline show a message only to the caller:
     * a ringing callee falls to the default branch, and a declined callee sees the peer name. In
     * the talk state the caller sees the accepted message and the callee sees the name. Unknown
     * disconnect reasons also show the name.
     */
    private void updatePeerAvatar(MicroCallState currentState, MicroCallDisconnectedState disconnectedState, boolean isCaller)
    {
        TLog.d(TAG, "updatePeerAvatar: currentState = " + currentState + ", disconnectedState = "
                + disconnectedState + ", isCaller = " + isCaller);
        if (currentState == MicroCallState.MICROCALL_STATE_CALLING) {
            updateTextContentStatus(TextContentStatus.INITIATE_CALL);
        } else if (currentState == MicroCallState.MICROCALL_STATE_RINGING && isCaller) {
            updateTextContentStatus(TextContentStatus.WAITING_PEER_ANSWER);
        } else if (currentState == MicroCallState.MICROCALL_STATE_DISCONNECTED) {
            if (disconnectedState == MicroCallDisconnectedState.ERROR) {
                updateTextContentStatus(TextContentStatus.SERVER_ERROR);
            } else if (disconnectedState == MicroCallDisconnectedState.RING_TIMEOUT) {
                updateTextContentStatus(TextContentStatus.TIMEOUT);
            } else if (disconnectedState == MicroCallDisconnectedState.DECLINED && isCaller) {
                updateTextContentStatus(TextContentStatus.DECLINED);
            } else if (disconnectedState == MicroCallDisconnectedState.CALLEE_TEMPORARILY_UNAVAILABLE) {
                updateTextContentStatus(TextContentStatus.CALLEE_UNAVAILABLE);
            } else if (disconnectedState == MicroCallDisconnectedState.HANGUP) {
                updateTextContentStatus(TextContentStatus.PEER_HANGUP);
            } else {
                updateTextContentStatus(TextContentStatus.SHOW_NAME);
            }
        } else if (currentState == MicroCallState.MICROCALL_STATE_TALK) {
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
     * Builds the title for SHOW_NAME and GROUP_NAME_CHANGE. Type 0 is looked up as a friend by
     * user id. Type 1 is treated as a group and shown as its display name with the member count,
     * for example "Team(4)" for four members, or as the default group string formatted with that
     * count when the name is empty. Any other type, or no peer, gives null, which leaves the text
     * unchanged.
     */
    private String getPeerName()
    {
        String retName = null;
        if (mPeerInfo != null) {
            if (mPeerInfo.peerType == 0) {
                retName = ContactManager.getInst().getFriendByUserId(mPeerInfo.peerId).getName();
            } else if (mPeerInfo.peerType == 1) {
                GroupCallInterface groupCallInterface = MicroCallActionManager.getInst()
                        .getGroupCallInterface(mPeerInfo .peerId);
                String name;
                if (groupCallInterface != null) {
                    name = groupCallInterface.getDisplayName();
                    IGroupMember[] members = groupCallInterface.getAllMembers();
                    // A null member array counts as zero members.
                    int size = members == null ? 0 : members.length;
                    if (TextUtils.isEmpty(name)) {
                        StringBuilder builder = new StringBuilder();
                        name = getContext().getString(R.string.group_default_name_on_panel, size);
                    } else {
                        name = String.format("%s(%d)", name, size);
                    }
                } else {
                    // When no group call object exists, the default name is formatted with this
                    // array's length, three, rather than with a member count.
                    String[] hardcode = new String[] {
                            PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", ""),
                            "+10000000001",
                            "+10000000002"
                    };
                    name = getContext().getString(R.string.group_default_name_on_panel, hardcode.length);
                }
                retName = name;
            }
        }

        return retName;
    }

    /**
     * Stores a new non-null peer and recomputes the status from its current call; a null peer is
     * ignored and the previous peer stays. For a single peer (type 0) in the talk state, only the
     * talk state is replayed, with no previous state or response, so busy, offline and release
     * messages are not shown again. Other call states go through the call-state mapping. A group
     * peer (type 1) and a single peer with no call object get the default status.
     */
    public void onPeerInfoUpdated(PeerInfo peerInfo)
    {
        if (peerInfo != null) {
            mPeerInfo = peerInfo;
            if (peerInfo.peerType == 0) {
                MicroCallInterface microCallInterface = MicroCallActionManager.getInst().getMicroCallInterface(peerInfo .peerId);
                if (microCallInterface != null) {
                    if (microCallInterface.getMicroCallState() == MicroCallState.MICROCALL_STATE_TALK) {
                        updatePeerAvatar(null, microCallInterface.getMicroTalkState(), null);
                    } else {
                        updatePeerAvatar(microCallInterface.getMicroCallState(),
                                microCallInterface.getMicroCallDisconnectedState(), microCallInterface.isCaller());
                    }
                } else {
                    updateDefaultTextContentStatus();
                }
            } else if (peerInfo.peerType == 1) {
                updateDefaultTextContentStatus();
            }
        }
    }

    /**
     * Passes the new call state straight to the call-state mapping. peerInfo and prevState are
     * only logged, so this method does not check which peer the event is for;
     * shouldRespondToStatusChange provides that check.
     */
    public void onCallStatusChange(PeerInfo peerInfo, MicroCallState prevState, MicroCallState currentState,
                                   MicroCallDisconnectedState disconnectedState, boolean isCaller)
    {
        TLog.d(TAG, "onCallStatusChange: peerInfo = " + peerInfo + ", prevState = " + prevState + ", currentState = "
                + currentState + ", disconnectedState = " + disconnectedState + ", isCaller = " + isCaller);
        updatePeerAvatar(currentState, disconnectedState, isCaller);
    }

    /**
     * A listening state with a named speaker is shown as that member talking, using the speaker's
     * friend name. Every other combination, including listening with an empty speaker, goes
     * through the talk-state mapping, which shows the plain LISTENING text.
     */
    public void onTalkStatusChange(PeerInfo peerInfo, String currentSpeaker, MicroCallTalkState prevState,
            MicroCallTalkState currentState, TalkResponseState responseState)
    {
        TLog.d(TAG, "onTalkStatusChange: peerInfo = " + peerInfo + ", currentSpeaker = " + currentSpeaker + ", prevState = "
                + prevState + ", currentState = " + currentState + ", responseState = " + responseState);
        if (!TextUtils.isEmpty(currentSpeaker) && currentState == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
            String peerName = ContactManager.getInst().getFriendByUserId(currentSpeaker).getName();
            updateTextContentStatus(TextContentStatus.GROUP_PEER_TALKING, peerName);
        } else {
            updatePeerAvatar(prevState, currentState, responseState);
        }
    }

    /**
     * True only when peerInfo is non-null and PeerInfo.isEqualTo reports a match with the followed
     * peer.
     */
    public boolean shouldRespondToStatusChange(PeerInfo peerInfo) {
        return peerInfo != null && peerInfo.isEqualTo(mPeerInfo);
    }

    /**
     * Counts periods by removing them and comparing lengths, so "Calling.." gives 9 - 7 = 2; null
     * counts as zero.
     */
    private int getCurrentDotCount(String text)
    {
        if (text == null) { return 0; }
        String temp = text.replaceAll("\\.", "");
        return text.length() - temp.length();
    }

    /**
     * Posts the first tick without delay; the runnable then schedules itself every
     * CONNECTING_DOT_LOOP_TIME.
     */
    private void startPlayConnectingAnimation()
    {
        mHandler.post(mAnimationRunnable);
    }


    /**
     * Stops the dot loop, which would otherwise repost forever, and any pending reset. The saved
     * transient status and the current status are left as they are.
     */
    public void onChatPanelDismiss() {
        mHandler.removeCallbacks(mAnimationRunnable);
        mHandler.removeCallbacks(mTransientResetRunnable);
    }

    /**
     * Each constant has its own branch in updateTextContentStatus, which picks its string and
     * colour. GROUP_PEER_JOIN, GROUP_SET_SILENT, GROUP_NAME_CHANGE, LOCK_SCREEN_HINT and
     * TALK_UNDER_SILENT_HINT are not produced by any mapping in this class and arrive only through
     * the public update methods.
     */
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
