/*
 * Renders one chat message row by keeping two prebuilt layouts, one for messages the host user
 * sent and one for everyone else, and showing only the one that matches the sender. updateItemView
 * works out a display state from the message type, its unread flag and the async voice manager's
 * upload and download status. It then hands the message and that state to the visible child. Each
 * child picks a content panel (voice playback, video replay, emoticon, or group notice for others)
 * and fills in avatar, duration and a status icon. A retry handler built on every update lets that
 * icon re-run an async voice upload or download, and shared click listeners open video replays or
 * play emoticons.
 */
package com.daltedex.andes.ui.activity.chatmessage;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.asyncmessage.AsyncVoiceManager;
import com.daltedex.andes.actionmanager.chatmessage.ChatMessageType;
import com.daltedex.andes.actionmanager.chatmessage.MessageContentAsyncVoice;
import com.daltedex.andes.actionmanager.chatmessage.MessageContentPlayback;
import com.daltedex.andes.actionmanager.chatmessage.MessageContentVideoReplay;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.actionmanager.playback.LocalAudioType;
import com.daltedex.andes.emoticon.EmoticonDialogActivity;
import com.daltedex.andes.emoticon.EmoticonManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tempFeature.floatEmoji.ChatMessageEmoticonView;
import com.daltedex.andes.tempFeature.floatEmoji.MessageContentEmoticon;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.tools.uiwidget.DynamicLoadingView;
import com.daltedex.andes.ui.widgets.emojiboard.Emoji3DData;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.NetworkUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.TimeUtils;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.HashMap;

public class ChatMessageItemView extends FrameLayout{
    private static final String TAG = "ChatMessageItemView";
    /**
     * Kept so the inner views can format timestamps and load resources; it is the same context
     * passed to super.
     */
    private Context mContext;
    private ChatMessageSelfItemView mChatMessageSelfItemView;
    private ChatMessageNormalItemView mChatMessageNormalItemView;
    /**
     * Assigned in the constructor before either child is built, because each child's
     * setupContentView passes it to its content view; creating the children first would hand them
     * null.
     */
    private final DynamicLoadingView.IAnimationController mAnimationController;

    /**
     * Both child layouts are inflated once here and kept for the row's lifetime. Each update only
     * toggles their visibility, so a reused row never inflates again.
     */
    public ChatMessageItemView(Context context, DynamicLoadingView.IAnimationController animationController) {
        super(context);
        mContext = context;
        mAnimationController = animationController;
        mChatMessageNormalItemView = new ChatMessageNormalItemView(context);
        mChatMessageSelfItemView = new ChatMessageSelfItemView(context);
        addView(mChatMessageNormalItemView);
        addView(mChatMessageSelfItemView);
    }


    /**
     * Null input is logged and ignored, leaving the row as it was. Otherwise the display state is
     * computed first and applied after the child's content update. This order matters because
     * updateMessageUIDisplayState overrides the unread dot and duration visibility set while
     * filling in content.
     */
    public void updateItemView(ChatMessageMetaInfo chatMessageMetaInfo, boolean timeVisibility, String senderName) {
        if (chatMessageMetaInfo == null ){
            TLog.e(TAG, "updateItemView: chatMessageMetaInfo = null");
            return;
        }
        RetryActionHandler retryActionHandler;
        String senderId = chatMessageMetaInfo.senderId;
        ChatMessageDisplayState displayState = getCurrentUIDisplayState(chatMessageMetaInfo);
        retryActionHandler = new RetryActionHandler(chatMessageMetaInfo);
        // A sender id equal to the host user's id selects the right-side self layout. Every other
        // sender, including group notices, uses the normal layout.
        if (ContactManager.getInst().getHostUserId().equals(senderId)) {
            mChatMessageNormalItemView.setVisibility(GONE);
            mChatMessageSelfItemView.setVisibility(VISIBLE);
            mChatMessageSelfItemView.updateItemView(chatMessageMetaInfo, timeVisibility, senderName);
            mChatMessageSelfItemView.updateMessageUIDisplayState(displayState);
        } else {
            mChatMessageNormalItemView.setVisibility(VISIBLE);
            mChatMessageSelfItemView.setVisibility(GONE);
            mChatMessageNormalItemView.updateItemView(chatMessageMetaInfo, timeVisibility, senderName);
            mChatMessageNormalItemView.updateMessageUIDisplayState(displayState);
        }
        // Both children get the same handler, even the hidden one, so neither keeps a handler that
        // points at an earlier message bound to this row.
        mChatMessageNormalItemView.setRetryActionHandler(retryActionHandler);
        mChatMessageSelfItemView.setRetryActionHandler(retryActionHandler);
    }

    /**
     * Starts from NORMAL. Unsent async voice is LOADING while its upload is running, else RETRY.
     * Not-received async voice is LOADING during a retry download, stays NORMAL during a first
     * download, and is otherwise RETRY. Other types become UNREAD when unread, and NONE when they
     * are read emoticons.
     */
    private ChatMessageDisplayState getCurrentUIDisplayState(ChatMessageMetaInfo chatMessageMetaInfo) {
        ChatMessageDisplayState displayState = ChatMessageDisplayState.NORMAL;
        AsyncVoiceManager asyncVoiceManager = StateEngine.getInst().getAsyncVoiceManager();
        if (chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_UNSENT) {
            if (asyncVoiceManager.isUploadingAsyncData(chatMessageMetaInfo.peerId, chatMessageMetaInfo.timestamp)) {
                displayState = ChatMessageDisplayState.LOADING;
            } else {
                displayState = ChatMessageDisplayState.RETRY;
            }
        } else if (chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_NOT_RECV) {
            if (asyncVoiceManager.isRetryDownloadingAsyncData(chatMessageMetaInfo.peerId, chatMessageMetaInfo.timestamp)) {
                displayState = ChatMessageDisplayState.LOADING;
            } else if (asyncVoiceManager.isDownloadingAsyncData(chatMessageMetaInfo.peerId, chatMessageMetaInfo.timestamp)) {
                // NORMAL
            } else {
                displayState = ChatMessageDisplayState.RETRY;
            }
        } else {
            if (chatMessageMetaInfo.isUnread) {
                displayState = ChatMessageDisplayState.UNREAD;
            } else if (chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_EMOTICON) {
                displayState = ChatMessageDisplayState.NONE;
            }
        }

        // Checked last, so it overrides every earlier branch. For example, an unread playback
        // message whose peer has a micro call interface and an active download for this timestamp
        // ends as DOWNLOADING, not UNREAD.
        if (MicroCallActionManager.getInst().getMicroCallInterface(chatMessageMetaInfo.peerId) != null &&
            asyncVoiceManager.isDownloadingAsyncData(chatMessageMetaInfo.peerId, chatMessageMetaInfo.timestamp)) {
            displayState = ChatMessageDisplayState.DOWNLOADING;
        }
        return displayState;
    }

    /**
     * A new animation each call: one full turn about the view's centre every 1000 ms. It restarts
     * forever at constant speed, because the interpolator is linear.
     */
    private Animation getLoadingAnimation() {
        RotateAnimation rt = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rt.setInterpolator(new LinearInterpolator());
        rt.setRepeatMode(Animation.RESTART);
        rt.setRepeatCount(Animation.INFINITE);
        rt.setDuration(1000);
        return rt;
    }

    /**
     * Right-side layout for the host user's own messages. It handles playback, async voice,
     * realtime listening, video replay and emoticon types, and it never shows a sender name.
     */
    private class ChatMessageSelfItemView extends FrameLayout implements IChatMessageDisplayStateChangeDelegate{

        private ContactPhotoView mContactPhotoView;
        private TextView mMessageTimestamp;
        private ChatMessageContentView mMessageContentView;
        private TextView mMessageStateView;
        private TextView mMessageDuration;
        private View mUnreadDot;
        private ChatMessageReplayView mReplayContentView;
        /**
         * Replaced on every outer update; read only when the retry icon is clicked.
         */
        private RetryActionHandler mRetryActionHandler;
        private TextView mMessageSenderName;
        private View mChatContentView;
        private ChatMessageEmoticonView mEmoticonContentView;

        public ChatMessageSelfItemView(Context context) {
            super(context);
            setupContentView(context);
        }

        /**
         * Inflates the self layout into this frame and caches its views. The state view gets the
         * icon typeface so that the single letters set later are drawn as that typeface's glyphs.
         */
        private void setupContentView(Context context) {
            inflate(context, R.layout.chat_message_self_item, this);
            mMessageTimestamp = (TextView)findViewById(R.id.timestamp_textview);
            mContactPhotoView = (ContactPhotoView)findViewById(R.id.message_sender_avatar);
            mMessageContentView = (ChatMessageContentView)findViewById(R.id.message_content_view);
            mMessageContentView.setAnimationController(mAnimationController);
            mMessageContentView.setDisplayStateChangeDelegate(this);
            // Marks the content bubble as right-side, which is what sets it apart from the normal
            // layout's content view.
            mMessageContentView.setContentSite(ChatMessageContentView.CHAT_MESSAGE_RIGHT_SITE);
            mMessageStateView = (TextView)findViewById(R.id.message_state);
            mMessageDuration = (TextView)findViewById(R.id.duration_textview);
            mUnreadDot = findViewById(R.id.unread_dot);
            mMessageStateView.setTypeface(TouchPalTypeface.ICON2);
            mMessageSenderName = (TextView) findViewById(R.id.message_sender_name);
            mReplayContentView = (ChatMessageReplayView) findViewById(R.id.video_replay_panel);
            mChatContentView = findViewById(R.id.content_view);
            mEmoticonContentView = (ChatMessageEmoticonView) findViewById(R.id.emoticon_view);
        }

        public void setRetryActionHandler (RetryActionHandler retryActionHandler) {
            mRetryActionHandler = retryActionHandler;
        }

        /**
         * A null message returns without changing anything. Types not matched below leave all
         * three content panels hidden. The sender name is always hidden for own messages.
         */
        public void updateItemView(ChatMessageMetaInfo chatMessageMetaInfo, boolean timeVisibility, String senderName){
            if (chatMessageMetaInfo == null ) {
                return;
            }
            // Every panel is hidden first so that a reused row shows only the panel for the
            // current type.
            mMessageContentView.setVisibility(GONE);
            mReplayContentView.setVisibility(GONE);
            mEmoticonContentView.setVisibility(GONE);
            if (chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_PLAYBACK ||
                    chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_UNSENT ||
                    chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_SENT ||
                    chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_NOT_RECV ||
                    chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_RECVED) {
                updatePlaybackItemView(chatMessageMetaInfo, null);
            } else if (chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_REALTIME_LISTENING) {
                updatePlaybackItemView(chatMessageMetaInfo, ChatMessageContentUIState.REALTIME_LISTENING);
            } else if (chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_VIDEO_REPLAY) {
                updateVideoReplayItemView(chatMessageMetaInfo);
            } else if (chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_EMOTICON) {
                updateEmoticonItemView(chatMessageMetaInfo);
            }

            // Text is formatted only when the timestamp will show; otherwise the old text stays
            // but the view is gone.
            if (timeVisibility) {
                mMessageTimestamp.setText(TimeUtils.getHHmmFormattedTimeDisplay(mContext, chatMessageMetaInfo.timestamp));
            }
            mMessageTimestamp.setVisibility(timeVisibility ? VISIBLE : GONE);
            mMessageSenderName.setVisibility(GONE);
        }

        /**
         * 3D emoticons get a URL and model data from their id; all others show only their title
         * text. The message itself is stored as the tag so the shared emoticon listener can read
         * it back.
         */
        private void updateEmoticonItemView(ChatMessageMetaInfo messageMetaInfo) {
            mEmoticonContentView.setVisibility(VISIBLE);
            MessageContentEmoticon messageContentEmoticon = new MessageContentEmoticon(messageMetaInfo.messageContent);
            if (EmoticonManager.is3DEmoticon(messageContentEmoticon.emoticonId)) {
                String emoticonUrl = EmoticonManager.get3DEmoticonUrl(messageContentEmoticon.emoticonId);
                Emoji3DData gifData = EmojiModelManager.getInst().get3DEmojiDataById(messageContentEmoticon.emoticonId);
                mEmoticonContentView.setEmoticonUrl(gifData, emoticonUrl);
            } else {
                mEmoticonContentView.setTextContent(messageContentEmoticon.title);
            }
            mEmoticonContentView.setTag(messageMetaInfo);
            mEmoticonContentView.setOnClickListener(mEmoticonClickListener);
            ContactItem contactItem = ContactManager.getInst().getFriendByUserId(messageMetaInfo.senderId);
            mContactPhotoView.setContactItem(contactItem);
        }

        /**
         * Shows the replay thumbnail from screenUrl and stores the parsed content as the tag for
         * the replay listener. The background direction is true here and false in the normal
         * layout, so the bubble shape matches each side.
         */
        private void updateVideoReplayItemView(ChatMessageMetaInfo messageMetaInfo) {
            mReplayContentView.setVisibility(VISIBLE);
            MessageContentVideoReplay messageContentVideoReplay = new MessageContentVideoReplay(messageMetaInfo.messageContent);
            mReplayContentView.setImageContent(messageContentVideoReplay.screenUrl);
            mReplayContentView.setTag(messageContentVideoReplay);
            mReplayContentView.setImageBackgroudDirection(true);
            mReplayContentView.setOnClickListener(mReplayClickListener);
            ContactItem contactItem = ContactManager.getInst().getFriendByUserId(messageMetaInfo.senderId);
            mContactPhotoView.setContactItem(contactItem);
            // The duration is divided by 1000 before formatting, so 90500 becomes 90 and shows as
            // "1'30''". Zero or negative durations clear the text.
            if (messageContentVideoReplay.duration > 0) {
                mMessageDuration.setText(getVideoReplayDurationString(messageContentVideoReplay.duration / 1000));
            } else {
                mMessageDuration.setText("");
            }
        }

        /**
         * The avatar comes from the host's own profile, not from the contact list. Not set uses
         * the default drawable, system uses a bundled resource, and customized passes the stored
         * avatar info to the photo view; any other type leaves the previous image.
         */
        private void updatePlaybackItemView(ChatMessageMetaInfo messageMetaInfo, ChatMessageContentUIState uiState) {
            mMessageContentView.setVisibility(VISIBLE);
            int avatarType = PersonalInfoUtils.getHostAvatarType();
            String avatarInfo = PersonalInfoManager.getInst().getAvatarInfo();
            Resources resources = mContext.getResources();
            switch(avatarType) {
                case PersonalInfoUtils.AVATAR_TYPE_NOT_SET:
                    Drawable defaultDrawable = resources.getDrawable(R.drawable.default_avatar);
                    mContactPhotoView.setImage(defaultDrawable);
                    break;
                case PersonalInfoUtils.AVATAR_TYPE_SYSTEM:
                    int systemResId = PersonalInfoUtils.getSystemAvatarRes(avatarInfo);
                    // A lookup result of -1 means no matching resource, so the previous image
                    // stays on the photo view.
                    if (systemResId != -1) {
                        Drawable systemResDrawable = resources.getDrawable(systemResId);
                        mContactPhotoView.setImage(systemResDrawable);
                    }
                    break;
                case PersonalInfoUtils.AVATAR_TYPE_CUSTOMIZED:
                    mContactPhotoView.setImage(avatarInfo);
                    break;
                default:
                    break;
            }
            // Plain playback and all async voice types pass null and so get the normal audio
            // state; only realtime listening passes its own state.
            ChatMessageContentUIState state = uiState;
            if (uiState == null) {
                state = ChatMessageContentUIState.PLAYBACK_AUDIO_NORMAL;
            }
            mMessageContentView.updateDisplayState(state, messageMetaInfo);
            MessageContentPlayback messageContentPlayback = new MessageContentPlayback(messageMetaInfo.messageContent);
            if (messageContentPlayback.audioDuration > 0) {
                // The raw duration is printed with two apostrophes appended, so 12 shows as
                // "12''". Values of zero or less clear the text.
                mMessageDuration.setText(String.format("%s''", messageContentPlayback.audioDuration));
            } else {
                mMessageDuration.setText("");
            }
            // Forces the content container to measure again, because the bubble and duration text
            // may have changed width.
            mChatContentView.requestLayout();
        }

        /**
         * Clears any spinning animation and retry listener left over from an earlier message, and
         * hides the duration by default. Only NORMAL and UNREAD show it. There is no DOWNLOADING
         * case here, so that state falls to default: the duration stays hidden and the dot and
         * state view keep their earlier visibility.
         */
        @Override
        public void updateMessageUIDisplayState(ChatMessageDisplayState displayState) {
            mMessageStateView.clearAnimation();
            mMessageStateView.setOnClickListener(null);
            mMessageDuration.setVisibility(GONE);
            switch (displayState) {
                case NONE: {
                    mUnreadDot.setVisibility(GONE);
                    mMessageStateView.setVisibility(GONE);
                    mMessageDuration.setVisibility(GONE);
                }
                break;
                case NORMAL: {
                    mUnreadDot.setVisibility(GONE);
                    mMessageStateView.setVisibility(GONE);
                    mMessageDuration.setVisibility(VISIBLE);
                    break;
                }
                case UNREAD: {
                    mUnreadDot.setVisibility(VISIBLE);
                    mMessageStateView.setVisibility(GONE);
                    mMessageDuration.setVisibility(VISIBLE);
                    break;
                }
                // A fresh rotation is started on every call; the earlier one was cleared at the
                // top. The duration remains hidden while loading.
                case LOADING: {
                    mUnreadDot.setVisibility(GONE);
                    mMessageStateView.setVisibility(VISIBLE);
                    mMessageStateView.setText("y");
                    mMessageStateView.startAnimation(getLoadingAnimation());
                    mMessageStateView.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_500));
                    break;
                }
                // The red icon is clickable. The listener reads mRetryActionHandler when clicked,
                // not when created, so it uses whichever handler the last update set.
                case RETRY: {
                    mUnreadDot.setVisibility(GONE);
                    mMessageStateView.setVisibility(VISIBLE);
                    mMessageStateView.setText("z");
                    mMessageStateView.setTextColor(SkinManager.getInst().getColor(R.color.red_500));
                    mMessageStateView.setOnClickListener(new View.OnClickListener() {
                        @Instrumented
                        @Override
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            if (mRetryActionHandler != null) {
                                mRetryActionHandler.onRetry();
                            }
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Left-side layout for messages from other users and for group notices. It also handles the
     * downloading type and shows the sender name in group chats.
     */
    private class ChatMessageNormalItemView extends FrameLayout implements IChatMessageDisplayStateChangeDelegate{

        private ContactPhotoView mContactPhotoView;
        private TextView mMessageTimestamp;
        private ChatMessageContentView mMessageContentView;
        private TextView mMessageStateView;
        private TextView mMessageDuration;
        private RetryActionHandler mRetryActionHandler;
        private View mUnreadDot;
        private ChatMessageReplayView mReplayContentView;
        private TextView mMessageSenderName;
        private ChatMessageEmoticonView mEmoticonContentView;

        /**
         * Same reset-then-switch logic as the self layout, plus a DOWNLOADING case that hides the
         * dot, duration and state icon together. States not listed fall to default after the
         * reset.
         */
        @Override
        public void updateMessageUIDisplayState(ChatMessageDisplayState displayState) {
            mMessageStateView.clearAnimation();
            mMessageStateView.setOnClickListener(null);
            mMessageDuration.setVisibility(GONE);
            switch (displayState) {
                case NONE: {
                    mUnreadDot.setVisibility(GONE);
                    mMessageStateView.setVisibility(GONE);
                    mMessageDuration.setVisibility(GONE);
                }
                break;
                case NORMAL: {
                    mUnreadDot.setVisibility(GONE);
                    mMessageStateView.setVisibility(GONE);
                    mMessageDuration.setVisibility(VISIBLE);
                    break;
                }
                case UNREAD: {
                    mUnreadDot.setVisibility(VISIBLE);
                    mMessageStateView.setVisibility(GONE);
                    mMessageDuration.setVisibility(VISIBLE);
                    break;
                }
                case LOADING: {
                    mUnreadDot.setVisibility(GONE);
                    mMessageStateView.setVisibility(VISIBLE);
                    mMessageStateView.setText("y");
                    mMessageStateView.startAnimation(getLoadingAnimation());
                    mMessageStateView.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_500));
                    break;
                }
                // Hides everything so that the content view alone shows download progress while a
                // micro call is active.
                case DOWNLOADING: {
                    mUnreadDot.setVisibility(GONE);
                    mMessageDuration.setVisibility(GONE);
                    mMessageStateView.setVisibility(GONE);
                    break;
                }
                case RETRY: {
                    mUnreadDot.setVisibility(GONE);
                    mMessageStateView.setVisibility(VISIBLE);
                    mMessageStateView.setText("z");
                    mMessageStateView.setTextColor(SkinManager.getInst().getColor(R.color.red_500));
                    mMessageStateView.setOnClickListener(new OnClickListener() {
                        @Instrumented
                        @Override
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            if (mRetryActionHandler != null) {
                                mRetryActionHandler.onRetry();
                            }
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }

        public ChatMessageNormalItemView(Context context) {
            super(context);
            setupContentView(context);
        }

        public void setRetryActionHandler(RetryActionHandler retryActionHandler) {
            mRetryActionHandler = retryActionHandler;
        }

        /**
         * Inflates the normal layout and caches its views. Unlike the self layout, it does not set
         * a content site, so the content view keeps its default side.
         */
        private void setupContentView(Context context) {
            inflate(context, R.layout.chat_message_item, this);
            mMessageTimestamp = (TextView)findViewById(R.id.timestamp_textview);
            mContactPhotoView = (ContactPhotoView)findViewById(R.id.message_sender_avatar);
            mMessageSenderName = (TextView) findViewById(R.id.message_sender_name);
            mMessageContentView = (ChatMessageContentView)findViewById(R.id.message_content_view);
            mMessageContentView.setAnimationController(mAnimationController);
            mMessageContentView.setDisplayStateChangeDelegate(this);
            mUnreadDot = findViewById(R.id.unread_dot);
            mMessageDuration = (TextView)findViewById(R.id.duration_textview);
            mMessageStateView = (TextView)findViewById(R.id.message_state);
            mMessageStateView.setTypeface(TouchPalTypeface.ICON2);
            mReplayContentView = (ChatMessageReplayView) findViewById(R.id.video_replay_panel);
            mEmoticonContentView = (ChatMessageEmoticonView) findViewById(R.id.emoticon_view);
        }

        /**
         * Group notices are checked first, then the playback family, downloading, realtime
         * listening, video replay and emoticon. Unknown types leave all content panels hidden but
         * still update the timestamp and the sender name.
         */
        public void updateItemView(ChatMessageMetaInfo chatMessageMetaInfo, boolean timeVisibility, String senderName) {
            if (chatMessageMetaInfo == null) {
                return;
            }
            mMessageContentView.setVisibility(GONE);
            mReplayContentView.setVisibility(GONE);
            mEmoticonContentView.setVisibility(GONE);
            if (chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_GROUP_NOTICE) {
                updateGroupNoticeItemView(chatMessageMetaInfo);
            } else if (chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_PLAYBACK ||
                    chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_UNSENT ||
                    chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_SENT ||
                    chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_NOT_RECV ||
                    chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_RECVED) {
                updatePlaybackItemView(chatMessageMetaInfo, null);
            } else if (chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_DOWNLOADING) {
                updatePlaybackItemView(chatMessageMetaInfo, ChatMessageContentUIState.DOWNLOADING);
            } else if (chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_REALTIME_LISTENING) {
                updatePlaybackItemView(chatMessageMetaInfo, ChatMessageContentUIState.REALTIME_LISTENING);
            } else if (chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_VIDEO_REPLAY) {
                updateVideoReplayItemView(chatMessageMetaInfo);
            } else if (chatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_EMOTICON) {
                updateEmoticonItemView(chatMessageMetaInfo);
            }

            if (timeVisibility) {
                mMessageTimestamp.setText(TimeUtils.getHHmmFormattedTimeDisplay(mContext, chatMessageMetaInfo.timestamp));
            }
            mMessageTimestamp.setVisibility(timeVisibility ? VISIBLE : GONE);

            // The cast assumes the replay panel sits in a RelativeLayout in this layout; its top
            // margin is changed below.
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mReplayContentView.getLayoutParams();
            // A peer id containing the group suffix marks a group chat. The sender name then shows
            // above the bubble and the replay panel loses its top margin. One-to-one chats hide
            // the name and use the replay padding dimension.
            if (chatMessageMetaInfo.peerId.contains(PeerInfo.PEER_ID_SUFFIX_GROUP)) {
                mMessageSenderName.setText(senderName);
                mMessageSenderName.setVisibility(VISIBLE);
                rlp.topMargin = 0;
            } else {
                mMessageSenderName.setVisibility(GONE);
                rlp.topMargin = DimentionUtil.getDimen(R.dimen.video_replay_padding);
            }
            // Setting the params back is what makes the margin change take effect in layout.
            mReplayContentView.setLayoutParams(rlp);
        }

        /**
         * Same logic as the self layout's emoticon branch, but the avatar is the sender's contact
         * entry.
         */
        private void updateEmoticonItemView(ChatMessageMetaInfo messageMetaInfo) {
            mEmoticonContentView.setVisibility(VISIBLE);
            MessageContentEmoticon messageContentEmoticon = new MessageContentEmoticon(messageMetaInfo.messageContent);
            if (EmoticonManager.is3DEmoticon(messageContentEmoticon.emoticonId)) {
                String emoticonUrl = EmoticonManager.get3DEmoticonUrl(messageContentEmoticon.emoticonId);
                Emoji3DData gifData = EmojiModelManager.getInst().get3DEmojiDataById(messageContentEmoticon.emoticonId);
                mEmoticonContentView.setEmoticonUrl(gifData, emoticonUrl);
            } else {
                mEmoticonContentView.setTextContent(messageContentEmoticon.title);
            }
            mEmoticonContentView.setTag(messageMetaInfo);
            mEmoticonContentView.setOnClickListener(mEmoticonClickListener);
            ContactItem contactItem = ContactManager.getInst().getFriendByUserId(messageMetaInfo.senderId);
            mContactPhotoView.setContactItem(contactItem);
        }

        /**
         * Same as the self layout's replay branch except the background direction is false, for
         * the left side.
         */
        private void updateVideoReplayItemView(ChatMessageMetaInfo messageMetaInfo) {
            mReplayContentView.setVisibility(VISIBLE);
            MessageContentVideoReplay messageContentVideoReplay = new MessageContentVideoReplay(messageMetaInfo.messageContent);
            mReplayContentView.setImageContent(messageContentVideoReplay.screenUrl);
            mReplayContentView.setImageBackgroudDirection(false);
            mReplayContentView.setTag(messageContentVideoReplay);
            mReplayContentView.setOnClickListener(mReplayClickListener);
            ContactItem contactItem = ContactManager.getInst().getFriendByUserId(messageMetaInfo.senderId);
            mContactPhotoView.setContactItem(contactItem);
            if (messageContentVideoReplay.duration > 0) {
                mMessageDuration.setText(getVideoReplayDurationString(messageContentVideoReplay.duration / 1000));
            } else {
                mMessageDuration.setText("");
            }
        }

        /**
         * Uses the mascot drawable as the avatar and the system notice content state. The dot and
         * duration set here are later overridden by updateMessageUIDisplayState: an unread notice
         * gets state UNREAD, which shows the dot and an empty duration view.
         */
        private void updateGroupNoticeItemView(ChatMessageMetaInfo messageMetaInfo) {
            mMessageContentView.setVisibility(VISIBLE);
            mContactPhotoView.setImage(SkinManager.getInst().getDrawable(R.drawable.bibi_mascot));
            mMessageContentView.updateDisplayState(ChatMessageContentUIState.SYSTEM_NOTICE, messageMetaInfo);
            mMessageDuration.setText("");
            mMessageDuration.setVisibility(GONE);
            mUnreadDot.setVisibility(messageMetaInfo.isUnread ? VISIBLE : GONE);
        }

        /**
         * The avatar is the sender's contact, looked up by sender id. A null ui state falls back
         * to the normal audio state, and the duration uses the same format as the self layout.
         */
        private void updatePlaybackItemView(ChatMessageMetaInfo messageMetaInfo, ChatMessageContentUIState uiState) {
            mMessageContentView.setVisibility(VISIBLE);
            ContactItem contactItem = ContactManager.getInst().getFriendByUserId(messageMetaInfo.senderId);
            mContactPhotoView.setContactItem(contactItem);
            ChatMessageContentUIState state = uiState;
            if (uiState == null) {
                state = ChatMessageContentUIState.PLAYBACK_AUDIO_NORMAL;
            }
            mMessageContentView.updateDisplayState(state, messageMetaInfo);
            MessageContentPlayback messageContentPlayback = new MessageContentPlayback(messageMetaInfo.messageContent);
            if (messageContentPlayback.audioDuration > 0) {
                mMessageDuration.setText(String.format("%s''", messageContentPlayback.audioDuration));
            } else {
                mMessageDuration.setText("");
            }
        }
    }

    /**
     * Implemented by both child layouts and handed to their content views, so a content view can
     * push a new status icon state back to its row.
     */
    public interface IChatMessageDisplayStateChangeDelegate {
        void updateMessageUIDisplayState(ChatMessageDisplayState displayState);
    }

    /**
     * Bound to one message when the row is updated. It retries only the two async voice failure
     * cases and records a usage event for each.
     */
    private class RetryActionHandler {

        private final ChatMessageMetaInfo mChatMessageMetaInfo;

        public RetryActionHandler(ChatMessageMetaInfo chatMessageMetaInfo) {
            mChatMessageMetaInfo = chatMessageMetaInfo;
        }

        /**
         * Unsent async voice re-uploads with the message timestamp and the audio duration cast to
         * int. Not-received async voice downloads again from the stored URL to the stored file
         * path. Other types only log an error.
         */
        public void onRetry() {
            TLog.d(TAG, "RetryActionHandler: mChatMessageMetaInfo = " + mChatMessageMetaInfo);
            AsyncVoiceManager asyncVoiceManager = StateEngine.getInst().getAsyncVoiceManager();
            final PeerInfo peerInfo = PeerInfo.generatePeerInfo(mChatMessageMetaInfo.peerId);
            if (mChatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_UNSENT) {
                MessageContentAsyncVoice messageContentAsyncVoice = new MessageContentAsyncVoice(mChatMessageMetaInfo.messageContent);
                asyncVoiceManager.retryUploadAsyncData(peerInfo, mChatMessageMetaInfo.timestamp, (int)(messageContentAsyncVoice.audioDuration));
            } else if (mChatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_NOT_RECV) {
                final MessageContentAsyncVoice messageContent = new MessageContentAsyncVoice(mChatMessageMetaInfo.messageContent);
                asyncVoiceManager.downloadAsyncData(peerInfo, messageContent.audioUrl, mChatMessageMetaInfo.timestamp, messageContent.audioFilePath, true);
            } else {
                TLog.e(TAG, "unexpected retry handler");
            }
            // Called on every retry, but it records only for the two async voice types.
            recordRetryUsageInfo();
        }

        /**
         * The action id stays empty for other types, and then nothing is recorded. Extras carry
         * group or single peer type, decided by the group domain in the peer id, and the current
         * network class.
         */
        private void recordRetryUsageInfo() {
            HashMap<String, Object> extra = new HashMap<>();
            String actionID = "";
            if (mChatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_UNSENT) {
                actionID = "RETRY_MSG_UPLOAD";
            } else if (mChatMessageMetaInfo.messageType == ChatMessageType.MESSAGE_TYPE_ASYNC_VOICE_NOT_RECV) {
                actionID = "RETRY_MSG_DOWNLOAD";
            }

            if (!TextUtils.isEmpty(actionID)) {
                extra.put("PEER_TYPE", mChatMessageMetaInfo.peerId.contains("@group.chubao.cn") ?
                        "GROUP_CALL" :
                        "SINGLE_CALL");
                extra.put("NETWORK_TYPE", NetworkUtil.getNetworkClass());
                UsageUtils.record("/UI/ASYNC_VOICE/", actionID,extra);
            }
        }
    }
    /**
     * Shared by both layouts. The tag is the parsed replay content set when the panel was bound.
     * The replay activity starts only when the network check returns false, with both replay and
     * screen URLs.
     */
    private OnClickListener mReplayClickListener = new OnClickListener() {
        @Instrumented
        @Override
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            if (!DialogUtils.ShowDialogAndCheckIfBadNetwork(getContext())) {
                MessageContentVideoReplay messageContentVideoReplay = (MessageContentVideoReplay) v.getTag();
                Intent intent = new Intent(getContext(), ChatMessageVideoReplayActivity.class);
                intent.putExtra("replay_url", messageContentVideoReplay.replayUrl);
                intent.putExtra("screen_url", messageContentVideoReplay.screenUrl);
                getContext().startActivity(intent);
            }
        }
    };

    /**
     * Seconds are turned into minute and second marks. Under a minute: 45 gives "45''" and 0 gives
     * "1''". Under an hour: 120 gives "2'" and 125 gives "2'5''".
     */
    private String getVideoReplayDurationString(long durationSec) {
        String text = "";
        if (durationSec < 60) {
            text = String.format("%d''", durationSec == 0 ? 1 : durationSec);
        } else if (durationSec < 60 * 60) {
            long min = durationSec / 60;
            long sec = durationSec % 60;
            if (sec == 0) {
                text = String.format("%d'", min);
            } else {
                text = String.format("%d'%d''", min, sec);
            }
        } else {
            // From one hour up, 3725 splits into 1 hour, 2 minutes and 5 seconds, giving
            // "1:2'5''". 3600 gives "1:0'", because zero seconds are dropped but zero minutes are
            // not.
            long hour = durationSec / 60 / 60;
            long min = (durationSec % (3600)) / 60;
            long sec = (durationSec % (3600)) % 60;
            if (sec == 0) {
                text = String.format("%d:%d'", hour, min);
            } else {
                text = String.format("%d:%d'%d''", hour, min, sec);
            }
        }
        return text;
    }

    /**
     * Shared by both layouts and reads the message from the view tag. It does nothing while the
     * peer's micro call is in the listening state. Otherwise it clears the unread flag and then
     * plays the emoticon.
     */
    private OnClickListener mEmoticonClickListener = new OnClickListener() {
        @Instrumented
        @Override
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            ChatMessageMetaInfo messageMetaInfo = (ChatMessageMetaInfo) v.getTag();
            MessageContentEmoticon messageContentEmoticon = new MessageContentEmoticon(messageMetaInfo.messageContent);

            // Returning here also skips the unread update, so the message stays unread until a
            // click outside listening.
            if (MicroCallActionManager.getInst().getMicroTalkState(messageMetaInfo.peerId)
                    == MicroCallTalkState.MICROCALL_TALK_STATE_LISTENING) {
                return;
            }

            // Change chat message unread state
            if (messageMetaInfo.isUnread) {
                // The flag is saved before the UI changes. Only the child matching the sender is
                // switched to NORMAL, since that is the visible one.
                messageMetaInfo.isUnread = false;
                messageMetaInfo.save();
                if (ContactManager.getInst().getHostUserId().equals(messageMetaInfo.senderId)) {
                    mChatMessageSelfItemView.updateMessageUIDisplayState(ChatMessageDisplayState.NORMAL);
                } else {
                    mChatMessageNormalItemView.updateMessageUIDisplayState(ChatMessageDisplayState.NORMAL);
                }
            }

            // A URL with the local prefix opens the dialog activity with the prefix stripped and
            // starts playback with the full URL. A non-empty URL without that prefix does nothing.
            // An empty URL plays the emoji sound from its group and id.
            if (!TextUtils.isEmpty(messageContentEmoticon.emotionUrl)) {
                if (messageContentEmoticon.emotionUrl.startsWith("local://")) {
                    Intent it = new Intent(TPApplication.getAppContext(), EmoticonDialogActivity.class);
                    // The application context is not an Activity, so Android requires the new-task
                    // flag to start an activity from it.
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.putExtra("extra_emoticon_url",
                            messageContentEmoticon.emotionUrl.replace("local://", ""));
                    TPApplication.getAppContext().startActivity(it);
                    EmoticonManager.getInst().startPlayback(messageContentEmoticon.emotionUrl, null);
                }
            } else {
                // The emoji data is looked up by group id and emoticon id, and its file buffer is
                // played as voice emotion audio by the local player.
                EmojiData emojiData = EmojiModelManager.getInst().getEmojiDataFromId(messageContentEmoticon.emoticonGroupId, messageContentEmoticon.emoticonId);
                StateEngine.getInst().getLocalAudioPlayer().startPlayAudioBytes(LocalAudioType.VOICE_EMOTION,
                        messageContentEmoticon.emoticonId, EmojiModelManager.getInst().getFileBuffer(emojiData, messageContentEmoticon.emoticonGroupId));
            }
        }
    };
}
