/*
 * A swipeable list row that shows one call-log record: the peer name, the avatar, the live call
 * status or last-talk time, a mute marker and a message reminder. Tapping the row opens a chat,
 * profile or message-center screen. setup() must run once after inflation to find the child views
 * and attach listeners, and updateItemView() then rebinds the row to a record, branching on peer
 * type to fill the name and avatar from the contact, group and user managers. Swiping works by
 * shifting the base view's left and right margins by up to 72dp, which uncovers the delete frame
 * behind it; performScroll, onReleaseTouch and performAnimation all share those margins and the
 * mIsPerformingScroll flag. The delete frame opens a confirm dialog whose positive button removes
 * the peer's database rows through DBFlow.
 */
package com.daltedex.andes.ui.activity.calllog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.messagereminder.MessageReminderManager;
import com.daltedex.andes.echoseeking.ui.StrangerProfileActivity;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.calllog.CallLogStatus;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo_Table;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo;
import com.daltedex.andes.model.metainfo.ChatMessageMetaInfo_Table;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.model.metainfo.MessageReminderMetaInfo;
import com.daltedex.andes.model.metainfo.MessageReminderMetaInfo_Table;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.tools.uitools.GroupAvatar;
import com.daltedex.andes.tools.uiwidget.BadgeView;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.ui.widgets.miscellany.MessageReminderView;
import com.daltedex.andes.ui.widgets.slidablelist.IScrollableListItem;
import com.daltedex.andes.utils.ContactUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.TimeUtils;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.List;

/**
 * Row used by a slidable list through IScrollableListItem: the list forwards drag distances and
 * release events here, and the row keeps its open or closed state only in the base view's layout
 * margins.
 */
public class CallLogItemView extends FrameLayout implements IScrollableListItem{
    private static final String TAG = "CallLogItemView";

    /**
     * Record bound by the latest non-null updateItemView call. The click and delete listeners read
     * it at click time, so they act on whatever record the row currently shows.
     */
    private CallLogMetaInfo mCallLogMetaInfo;

    private RelativeLayout mBaseView;
    private RelativeLayout mDeleteView;
    private ContactPhotoView mAvatarSingle;
    private GroupAvatar mAvatarGroup;
    private TextView mSilentStatus;

    private MessageReminderView mMessageReminderView;

    /**
     * Set once a drag starts moving the row and cleared on release, so a drag keeps scrolling even
     * if the list reports a slide state of zero or less partway through the gesture.
     */
    private boolean mIsPerformingScroll = false;

    public CallLogItemView(Context context) {
        super(context);
    }

    public CallLogItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallLogItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called once after the layout is inflated and before updateItemView or any swipe
     * callback, because every later method dereferences the views found here without null checks.
     */
    public void setup() {
        mBaseView = findViewById(R.id.base_view);
        mBaseView.setOnClickListener(new CallLogItemClickListener());

        mDeleteView = findViewById(R.id.delete_view_frame);
        mDeleteView.setOnClickListener(new DeleteClickListener());

        mAvatarSingle = findViewById(R.id.call_log_peer_avatar);
        // The badge is attached only here; later binds just show it with a count or dismiss it.
        mAvatarSingle.addBadge(new BadgeView(getContext()));

        mAvatarGroup = findViewById(R.id.call_log_group_avatar);

        mSilentStatus = (TextView) findViewById(R.id.silent_status_display);
        // The view uses an icon typeface, so the single character set below is drawn as a glyph
        // from that font.
        mSilentStatus.setTypeface(TouchPalTypeface.ICON1);
        mSilentStatus.setText("B");

        mMessageReminderView = findViewById(R.id.message_reminder_view);
    }

    /**
     * A null record is ignored and the row keeps its previous binding. Peer type picks the name
     * and avatar setup: peer type 2 goes to the group missed-call setup, and an unmatched type
     * leaves name and avatar as they were. Status text, mute marker and reminder are refreshed for
     * every type.
     */
    public void updateItemView(CallLogMetaInfo info) {
        if (info != null) {
            mCallLogMetaInfo = info;

            switch (mCallLogMetaInfo.peerType) {
                case PeerInfo.PEER_TYPE_SINGLE:{
                    // The contact lookup may return null; both setup methods then return early,
                    // and the name and avatar views keep their old content.
                    ContactItem item = ContactManager.getInst().getFriendByUserId(mCallLogMetaInfo.peerId);
                    setupPeerNameForSingleCall(item);
                    setupAvatarImageForSingleCall(item);
                    break;
                }
                case PeerInfo.PEER_TYPE_GROUP:
                    setupPeerNameForGroupCall();
                    setupAvatarImageForGroupCall();
                    break;
                case 2:
                    setupPeerNameForGroupMissCall();
                    setupAvatarImageForGroupMissCall();
                    break;
            }

            setupStatusDisplayText(info);

            // The mute marker depends only on whether a group with this peer id exists and is
            // flagged silent; ids with no group record show no marker.
            if (isSilent(info)) {
                mSilentStatus.setVisibility(VISIBLE);
            } else {
                mSilentStatus.setVisibility(GONE);
            }

            updateMessageReminderView();
        }
    }

    /**
     * Live call states map to fixed labels. Connecting, both ringing states and caller calling use
     * the not-connected color, while listening, talking and idle use the connected color. Any
     * other status, including a missed call, falls to the default branch and shows the formatted
     * last-talk time in the ordinary color.
     */
    private void setupStatusDisplayText(final CallLogMetaInfo info) {

        final int status = info.callLogStatus;
        int displayTextColor;
        String displayText;

        TextView statusDisplayText = (TextView) findViewById(R.id.call_log_status_display);

        switch (status) {
            case CallLogStatus.CONNECTING:
                displayText = getResources().getString(R.string.call_log_item_status_connecting);
                displayTextColor = getResources().getColor(R.color.call_log_status_has_not_connected);
                break;

            case CallLogStatus.LISTENING_TO_SINGLE_PEER:
                displayText = getResources().getString(R.string.call_log_item_status_listening);
                displayTextColor = getResources().getColor(R.color.call_log_status_has_connected);
                break;

            case CallLogStatus.TALKING:
                displayText = getResources().getString(R.string.call_log_item_status_talking);
                displayTextColor = getResources().getColor(R.color.call_log_status_has_connected);
                break;

            case CallLogStatus.LISTENING_TO_GROUP_MEMBER:
                displayText = getResources().getString(R.string.call_log_item_status_group_member_talking);
                displayTextColor = getResources().getColor(R.color.call_log_status_has_connected);
                break;

            case CallLogStatus.CALLER_RINGING:
                displayText = getResources().getString(R.string.call_log_item_status_caller_ringing);
                displayTextColor = getResources().getColor(R.color.call_log_status_has_not_connected);
                break;

            case CallLogStatus.CALLEE_RINGING:
                displayText = getResources().getString(R.string.call_log_item_status_callee_ringing);
                displayTextColor = getResources().getColor(R.color.call_log_status_has_not_connected);
                break;

            case CallLogStatus.CALLER_CALLING: {
                displayText = getResources().getString(R.string.call_log_item_status_caller_calling);
                displayTextColor = getResources().getColor(R.color.call_log_status_has_not_connected);
                break;
            }

            case CallLogStatus.IDLE:
                displayText = getResources().getString(R.string.call_log_item_status_keep_connection);
                displayTextColor = getResources().getColor(R.color.call_log_status_has_connected);
                break;

            default:
                displayText = getDateDisplay(info.lastTalkTimestamp);
                displayTextColor = getResources().getColor(R.color.call_log_status_ordinary_display);
                break;
        }

        statusDisplayText.setText(displayText);
        statusDisplayText.setTextColor(displayTextColor);
    }

    private String getDateDisplay(long timestamp) {
        return TimeUtils.getDisplayTime(getContext(), timestamp);
    }

    /**
     * Returns without touching the views when there is no contact; since updateItemView stores the
     * record first, a null contact always takes this exit. Otherwise it shows the contact photo
     * with the echo-seek mark when it applies, clears any badge left from a group missed-call
     * binding, and hides the group avatar.
     */
    private void setupAvatarImageForSingleCall(ContactItem item) {
        if (item == null && mCallLogMetaInfo != null) {
            return;
        }

        mAvatarSingle = (ContactPhotoView) findViewById(R.id.call_log_peer_avatar);
        mAvatarSingle.setEchoSeekIcon(isEchoCallMate(item));
        mAvatarSingle.setContactItem(item);
        mAvatarSingle.setPhotoTextTextSize(DimentionUtil.getTextSize(R.dimen.basic_text_size_3));
        mAvatarSingle.dismissBadge();
        mAvatarSingle.setVisibility(VISIBLE);
        mAvatarGroup.setVisibility(GONE);
    }

    /**
     * True only when a user record exists for the contact's id and its type is one of the five
     * echo-related user types checked below. A null contact or a missing user record gives false.
     */
    private boolean isEchoCallMate(ContactItem item) {
        boolean isEcho = false;

        if (item != null) {
            String userId = item.getUserId();
            UserMetaInfo userInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(userId);

            if (userInfo != null && (userInfo.userType == UserType.USER_TYPE_ECHO_STRANGER
                    || userInfo.userType == UserType.USER_TYPE_CONTACT_ECHO_MATE
                    || userInfo.userType == UserType.USER_TYPE_ECHO_MATE
                    || userInfo.userType == UserType.USER_TYPE_ECHO_SEEK_INVITER
                    || userInfo.userType == UserType.USER_TYPE_ECHO_SEEK_INVITEE)){
                isEcho = true;
            }
        }

        return isEcho;
    }

    /**
     * Missing group metadata logs a warning and leaves the avatar as it was.
     */
    private void setupAvatarImageForGroupCall() {
        String groupId = mCallLogMetaInfo.peerId;
        GroupMetaInfo groupMetaInfo = GroupMetaInfoManager.getInst().getGroupMetaInfo(groupId);
        if (groupMetaInfo == null) {
            TLog.w(TAG, String.format("setupAvatarImageForGroupCall: groupMetaInfo is null, mCallLogMetaInfo = [%s]", mCallLogMetaInfo));
            return;
        }

        // Display types 1 and 2, or a group whose full member list has exactly one id, get the
        // single-photo view with a text icon in the highlight color. For example, a two-member
        // group with display type 0 falls to the else branch and gets the composite avatar.
        if (mCallLogMetaInfo.callLogDisplayType == 2
                || mCallLogMetaInfo.callLogDisplayType == 1
                || groupMetaInfo.getUserIdList(GroupMetaInfo.LIST_TYPE_ALL_USERS).size() == 1) {
            
            mAvatarSingle.setTextIcon("F", getResources().getColor(R.color.andes_highlight));
            mAvatarSingle.setPhotoTextTextSize(DimentionUtil.getTextSize(R.dimen.basic_text_size_3));
            mAvatarSingle.setEchoSeekIcon(false);
            mAvatarSingle.setVisibility(VISIBLE);
            mAvatarGroup.setVisibility(GONE);
        } else {
            // The composite avatar is built from the member ids the group manager returns, drawn
            // on a grey background.
            String[] items = GroupMetaInfoManager.getInst().getGroupUserIds(groupId);
            mAvatarGroup.setBgColor(SkinManager.getInst().getColor(R.color.grey_50));
            mAvatarGroup.setGroupMembers(items);
            mAvatarGroup.setPhotoTextSize(DimentionUtil.getTextSize(R.dimen.basic_text_size_7));
            mAvatarGroup.setVisibility(VISIBLE);
            mAvatarSingle.setVisibility(GONE);
        }
    }

    /**
     * Shows the text-icon photo for the group missed-call entry and badges it with the total
     * number of group missed calls, dismissing the badge when that count is zero.
     */
    private void setupAvatarImageForGroupMissCall() {
        mAvatarGroup.setVisibility(GONE);
        mAvatarSingle.setVisibility(VISIBLE);
        mAvatarSingle.setTextIcon("F", getResources().getColor(R.color.andes_highlight));
        mAvatarSingle.setPhotoTextTextSize(DimentionUtil.getTextSize(R.dimen.basic_text_size_3));
        mAvatarSingle.setEchoSeekIcon(false);

        // For example, three missed-call rows from any groups give a badge of 3.
        int missCallCount = getGroupMissCallCount();
        if (missCallCount > 0)
            mAvatarSingle.showBadge(missCallCount);
        else
            mAvatarSingle.dismissBadge();
    }

    /**
     * No contact leaves name and number as they were. The formatted phone number line is shown
     * only when ContactManager.hasDuplicatedName returns true for the contact's normalized number;
     * otherwise only the name is visible.
     */
    private void setupPeerNameForSingleCall(ContactItem item) {
        if (item == null) return;

        View content = findViewById(R.id.call_log_peer_info);
        TextView peerName = (TextView) content.findViewById(R.id.call_log_peer_name);
        TextView peerPhoneNumber = (TextView) content.findViewById(R.id.call_log_peer_phone_number);

        if (ContactManager.getInst().hasDuplicatedName(item.getNormalizedNumber())) {
            peerName.setText(item.getName());
            peerPhoneNumber.setText(PhoneNumberUtil.getAndroidStylePhoneNumber(item.getNumber()));

            peerName.setVisibility(VISIBLE);
            peerPhoneNumber.setVisibility(VISIBLE);
        } else {
            peerName.setText(item.getName());

            peerName.setVisibility(VISIBLE);
            peerPhoneNumber.setVisibility(GONE);
        }

        // A missed-call status switches the name to the missed-call color. Every other status uses
        // the regular dark text color, which also resets a row last bound to a missed call.
        boolean isMissedCall = mCallLogMetaInfo.callLogStatus == CallLogStatus.MISS_CALL;
        peerName.setTextColor(SkinManager.getInst().getColor(isMissedCall ? R.color.call_log_miss_call_text_color : R.color.black_transparency_850));
    }

    /**
     * Missing group metadata logs a warning and returns before any text is set, so the name and
     * subtitle keep their previous values.
     */
    private void setupPeerNameForGroupCall() {
        View content = findViewById(R.id.call_log_peer_info);
        TextView peerNameTextView = (TextView) content.findViewById(R.id.call_log_peer_name);
        TextView peerPhoneNumber = (TextView) content.findViewById(R.id.call_log_peer_phone_number);

        GroupMetaInfo groupMetaInfo = GroupMetaInfoManager.getInst().getGroupMetaInfo(mCallLogMetaInfo.peerId);
        if (groupMetaInfo == null) {
            TLog.w(TAG, String.format("setupPeerNameForGroupCall: groupMetaInfo is null, mCallLogMetaInfo = [%s]", mCallLogMetaInfo));
            return;
        }

        // Display type 2, or a group with exactly one member, counts as single-in-group; this
        // drives both the title fallback and the subtitle below.
        boolean isSingleInGroup;
        if (mCallLogMetaInfo.callLogDisplayType == 2
                || groupMetaInfo.getUserIdList(GroupMetaInfo.LIST_TYPE_ALL_USERS).size() == 1) {
            isSingleInGroup = true;
        } else {
            isSingleInGroup = false;
        }

        // an unnamed single-member group falls back to a default title
        if (isSingleInGroup && TextUtils.isEmpty(groupMetaInfo.groupName)) {
            peerNameTextView.setText(getResources().getString(R.string.chatpanel_photo_text));
        } else {
            String displayName = groupMetaInfo.getDisplayName();
            peerNameTextView.setText(displayName);
        }

        peerNameTextView.setTextColor(getResources().getColor(R.color.black_transparency_850));

        // Only the subtitle text is chosen here; its visibility is set below from the display type
        // alone. For instance, display type 1 with three members shows the pending-invitee text,
        // and display type 0 hides the line even when a one-member group set the single-in-group
        // text.
        if (isSingleInGroup)
            peerPhoneNumber.setText(getResources().getString(R.string.call_log_sub_title_single_in_group));
        else if (mCallLogMetaInfo.callLogDisplayType == 1)
            peerPhoneNumber.setText(getResources().getString(R.string.call_log_sub_title_pending_invitee_respond));


        if (mCallLogMetaInfo.callLogDisplayType == 0) {
            peerPhoneNumber.setVisibility(GONE);
        } else {
            peerPhoneNumber.setVisibility(VISIBLE);
        }
    }

    /**
     * Reads the silent flag from group metadata keyed by the record's peer id, whatever the peer
     * type; no group record means not silent.
     */
    private boolean isSilent(CallLogMetaInfo info) {
        boolean isSilent = false;

        GroupMetaInfo groupMetaInfo = GroupMetaInfoManager.getInst().getGroupMetaInfo(info.peerId);
        if (groupMetaInfo != null) {
            isSilent = groupMetaInfo.isSilent;
        }

        return isSilent;
    }

    /**
     * Sets a fixed title for the group missed-call entry, hides the subtitle line and restores the
     * regular text color.
     */
    private void setupPeerNameForGroupMissCall() {

        View content = findViewById(R.id.call_log_peer_info);
        TextView peerNameTextView = (TextView) content.findViewById(R.id.call_log_peer_name);

        peerNameTextView.setText(getResources().getString(R.string.group_miss_notification_center));
        TextView peerPhoneNumber = (TextView) content.findViewById(R.id.call_log_peer_phone_number);
        peerPhoneNumber.setVisibility(GONE);
        peerNameTextView.setTextColor(getResources().getColor(R.color.black_transparency_850));
    }

    /**
     * Counts every missed-call row whose peer type is group, across all peers, not just this
     * row's. The list is logged when non-empty, and a null query result counts as zero.
     */
    private int getGroupMissCallCount() {
        List<CallLogMetaInfo> missCallLogList = SQLite.select().from(CallLogMetaInfo.class)
                .where(CallLogMetaInfo_Table.callLogStatus.eq(CallLogStatus.MISS_CALL))
                .and(CallLogMetaInfo_Table.peerType.eq(PeerInfo.PEER_TYPE_GROUP))
                .queryList();
        if (missCallLogList != null && !missCallLogList.isEmpty()) {
            TLog.d(TAG, "missCallLogList = " + missCallLogList.toString());
        }
        return missCallLogList != null ? missCallLogList.size() : 0;
    }

    private int getUnreadChatMessageCount() {
        List<ChatMessageMetaInfo> unreadChatMessageList =
                SQLite.select().from(ChatMessageMetaInfo.class)
                        .where(ChatMessageMetaInfo_Table.peerId.eq(mCallLogMetaInfo.peerId))
                        .and(ChatMessageMetaInfo_Table.isUnread.eq(true))
                        .queryList();
        return unreadChatMessageList != null ? unreadChatMessageList.size() : 0;
    }


    /**
     * The reminder type comes from MessageReminderManager for this peer. Type 1 shows the unread
     * count, type 2 shows the retry alert, and anything else hides the view.
     */
    private void updateMessageReminderView() {
        final String peerId = mCallLogMetaInfo.peerId;
        int messageReminderType = MessageReminderManager.getMessageReminderType(peerId);
        if (messageReminderType == 1) {
            mMessageReminderView.setVisibility(VISIBLE);
            mMessageReminderView.setUnreadCount(MessageReminderManager.getUnreadMessageCount(peerId));
        } else if(messageReminderType == 2) {
            mMessageReminderView.setVisibility(VISIBLE);
            mMessageReminderView.setAlertType(MessageReminderView.ALTER_TYPE_RETRY);
        } else {
            mMessageReminderView.setVisibility(GONE);
        }
    }

    /**
     * Closed means the right margin is zero. scrollBaseView sets the right margin to the negated
     * left margin, and the animation moves both margins toward mirrored end values, so the right
     * margin alone reflects the slide.
     */
    @Override
    public boolean isItemClosed() {
        mBaseView = findViewById(R.id.base_view);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mBaseView.getLayoutParams();
        return params.rightMargin == 0;
    }

    /**
     * Animates back to zero margins instead of snapping.
     */
    @Override
    public void closeItem() {
        performAnimation(false);
    }

    /**
     * Scrolling begins only on a positive slide state. Once it has begun, the flag lets further
     * drag deltas through regardless of slide state until onReleaseTouch clears it.
     */
    @Override
    public void performScroll(float targetX, int slideState) {
        if (slideState > 0 || mIsPerformingScroll) {
            scrollBaseView(targetX);
            mIsPerformingScroll = true;
        }
    }

    /**
     * A positive targetX moves the row left by that many pixels. The left margin is clamped
     * between minus the maximum threshold and zero, then mirrored into the right margin. With a
     * 144px maximum (72dp at density 2), a left margin of -120 and a targetX of 40 give -160,
     * clamped to -144 with a right margin of 144; a targetX of -200 from -20 gives 180, clamped to
     * 0.
     */
    private void scrollBaseView(float targetX) {
        mBaseView = findViewById(R.id.base_view);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mBaseView.getLayoutParams();
        params.leftMargin -= (int)targetX;

        if (params.leftMargin < -getScrollXThresholdMax()) {
            params.leftMargin = -(int)getScrollXThresholdMax();
        } else if (params.leftMargin > 0) {
            params.leftMargin = 0;
        }

        params.rightMargin = -params.leftMargin;
        mBaseView.setLayoutParams(params);
    }


    /**
     * On release, the row settles open if it was dragged past two thirds of the maximum and
     * otherwise springs closed. With a 144px maximum the cut-off is 96px, so a right margin of 100
     * opens and 90 closes. The flag is cleared so the next drag must again begin with a positive
     * slide state.
     */
    @Override
    public void onReleaseTouch() {
        mBaseView = findViewById(R.id.base_view);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mBaseView.getLayoutParams();
        performAnimation(params.rightMargin > 2 * getScrollXThresholdMax() / 3);
        mIsPerformingScroll = false;
    }

    @Override
    public void onItemSlideAway(AdapterView<?> parent, int pos, boolean isSlideToLeft) {
    }

    /**
     * Converts 72dp to pixels for the current density and truncates to a whole pixel, for example
     * 216 at density 3. This bounds how far the row slides to uncover the delete frame.
     */
    @Override
    public float getScrollXThresholdMax() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, dm);
    }

    /**
     * 7.5 percent of the row's current width, for example 81px for a 1080px row; zero before the
     * view has been laid out.
     */
    @Override
    public float getScrollXThresholdMin() {
        return getWidth() * 0.075f;
    }

    /**
     * Snaps the row closed immediately, without animation, by zeroing both margins.
     */
    private void resetItemMargin() {
        mBaseView = findViewById(R.id.base_view);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mBaseView.getLayoutParams();
        params.rightMargin = 0;
        params.leftMargin = 0;

        mBaseView.setLayoutParams(params);
    }

    /**
     * Animates both margins linearly over 100 ms from their current values either to the open
     * position (minus and plus the maximum threshold) or to zero. Start values are captured once.
     * Halfway through closing from a left margin of -144, the left margin is -144 - (-144 - 0) *
     * 0.5 = -72.
     */
    private void performAnimation(boolean animationToLeft) {

        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBaseView.getLayoutParams();

        final int startMarginLeft = params.leftMargin;
        final int startMarginRight = params.rightMargin;

        final int finalMarginLeft = animationToLeft ? - (int)getScrollXThresholdMax() : 0;
        final int finalMarginRight = animationToLeft ? (int)getScrollXThresholdMax() : 0;

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // Calling setLayoutParams on each frame requests a new layout pass, and that is
                // what actually moves the row; the Transformation itself is left unchanged.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBaseView.getLayoutParams();
                params.leftMargin = (int)(startMarginLeft - (startMarginLeft - finalMarginLeft) * interpolatedTime);
                params.rightMargin = (int)(startMarginRight - (startMarginRight - finalMarginRight) * interpolatedTime);

                mBaseView.setLayoutParams(params);
            }
        };

        animation.setDuration(100);
        mBaseView.startAnimation(animation);
    }

    /**
     * Positive action for echo-seek mates: it closes the row, deletes this peer's call-log row and
     * dismisses the dialog, leaving the chat messages and reminders in place.
     */
    private class ClearEchoMateClickListener implements View.OnClickListener {

        private final TDialog mDialog;

        private final String mPeerId;

        public ClearEchoMateClickListener(TDialog dialog, String peerId) {
            mDialog = dialog;
            mPeerId = peerId;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            resetItemMargin();
            deleteEchoMateInfo(mPeerId);
            mDialog.dismiss();
        }

        /**
         * querySingle returns at most one matching row, so only that one call-log entry is
         * deleted; no match does nothing.
         */
        private void deleteEchoMateInfo(String peerId) {
            //delete callLog record
            final CallLogMetaInfo callLogMetaInfo = SQLite.select().from(CallLogMetaInfo.class)
                    .where(CallLogMetaInfo_Table.peerId.eq(peerId))
                    .querySingle();
            if (callLogMetaInfo != null) {
                callLogMetaInfo.delete();
            }
        }
    }

    /**
     * Positive action for ordinary peers: it closes the row, then removes the peer's call-log row,
     * playback audio, chat messages and reminder rows before dismissing the dialog.
     */
    private class ClearCallLogClickListener implements View.OnClickListener {
        private final TDialog mDialog;

        private final String mPeerId;

        public ClearCallLogClickListener(TDialog dialog, String peerId) {
            mDialog = dialog;
            mPeerId = peerId;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // Margins are reset before the data is removed so the row does not stay slid open
            // after the dialog closes.
            resetItemMargin();
            clearCallLogRecord();
            clearPlaybackAudioFile();
            clearChatMessageRecord();
            clearMessageReminderRecord();
            TLog.d(TAG, "clear callLogItem: peerId = " + mPeerId);
            mDialog.dismiss();
        }

        private void clearCallLogRecord() {
            //delete callLog record
            final CallLogMetaInfo callLogMetaInfo = SQLite.select().from(CallLogMetaInfo.class)
                    .where(CallLogMetaInfo_Table.peerId.eq(mPeerId))
                    .querySingle();
            if (callLogMetaInfo != null) {
                callLogMetaInfo.delete();
            }
        }

        /**
         * Each chat message row with this peer id is deleted one by one; a null list is skipped.
         */
        private void clearChatMessageRecord() {
            //delete chat messages
            List<ChatMessageMetaInfo> chatMessageMetaInfoList = SQLite.select().from(ChatMessageMetaInfo.class)
                    .where(ChatMessageMetaInfo_Table.peerId.eq(mPeerId))
                    .queryList();
            if (chatMessageMetaInfoList != null) {
                for (ChatMessageMetaInfo item : chatMessageMetaInfoList) {
                    item.delete();
                }
            }
        }

        /**
         * Reminder rows are matched by their reminderKey column against the peer id.
         */
        private void clearMessageReminderRecord() {
            List<MessageReminderMetaInfo> messageReminderMetaInfoList = SQLite.select().from(MessageReminderMetaInfo.class)
                    .where(MessageReminderMetaInfo_Table.reminderKey.eq(mPeerId))
                    .queryList();
            if (messageReminderMetaInfoList != null) {
                for (MessageReminderMetaInfo item : messageReminderMetaInfoList) {
                    item.delete();
                }
            }
        }

        /**
         * Audio cleanup is handed to MicroCallService as an action string, with the peer id stored
         * under "peer_id" in the extras bundle.
         */
        private void clearPlaybackAudioFile() {
            Bundle bundle = new Bundle();
            bundle.putString("peer_id", mPeerId);
            MicroCallService.startVoipService(getContext(), "com.daltedex.andes.voip.action.MICROCALL_CLEAR_PLAYBACK_AUDIO_FILE", bundle);
        }
    }

    /**
     * Negative button action: it only dismisses the dialog, so the row stays slid open.
     */
    private class DismissDialogClickListener implements View.OnClickListener {

        private final TDialog mDialog;

        public DismissDialogClickListener(TDialog dialog) {
            mDialog = dialog;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            mDialog.dismiss();
        }
    }

    /**
     * Builds a confirm dialog with its title hidden. The message and the positive action depend on
     * whether ContactUtil reports the peer as an echo-seek mate, checked at click time against the
     * current record.
     */
    private class DeleteClickListener implements View.OnClickListener {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            Context context = getContext();
            String textContentPositive = context.getString(R.string.clear_call_log_message_confirm);
            String textContentNegative = context.getString(R.string.clear_call_log_message_cancel);
            boolean isDeletingEchoMate = ContactUtil.isEchoSeekMate(mCallLogMetaInfo.peerId);
            int contentResId = isDeletingEchoMate ? R.string.clear_echo_mate_call_log_hint : R.string.clear_call_log_message;
            String textContentMessage = context.getString(contentResId);
            TDialog clearCallLogDialog = TDialog.getDefaultDialog(context, 2, null, textContentMessage);
            clearCallLogDialog.setTitleVisible(false);
            clearCallLogDialog.setPositiveBtnText(textContentPositive);
            clearCallLogDialog.setNegativeBtnText(textContentNegative);
            if (isDeletingEchoMate) {
                clearCallLogDialog.setOnPositiveBtnClickListener(new ClearEchoMateClickListener(clearCallLogDialog, mCallLogMetaInfo.peerId));
            } else {
                clearCallLogDialog.setOnPositiveBtnClickListener(new ClearCallLogClickListener(clearCallLogDialog, mCallLogMetaInfo.peerId));
            }
            clearCallLogDialog.setOnNegativeBtnClickListener(new DismissDialogClickListener(clearCallLogDialog));
            clearCallLogDialog.show();
        }
    }

    /**
     * A tap on an open row (right margin above zero) only slides it closed; a tap on a closed row
     * opens a screen chosen by peer type.
     */
    private class CallLogItemClickListener implements OnClickListener {

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            FrameLayout.LayoutParams params = (LayoutParams) mBaseView.getLayoutParams();
            if (params.rightMargin > 0) {
                performAnimation(false);
            } else {
                // Peer type 2, the group missed-call entry, opens the group message center; all
                // other types go through the user-type check.
                if (mCallLogMetaInfo.peerType == 2) {
                    onClickMissedCallLogItem();
                } else {
                    onClickOrdinaryCallLogItem();
                }
            }
        }

        private void onClickMissedCallLogItem() {
            TLog.d(TAG, "onClickMissedCallLogItem: mCallLogMetaInfo = " + mCallLogMetaInfo);
            Intent intent = new Intent();
            // Each launch here uses the application context, so each intent sets
            // FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
            // non-activity context.
            Context context = TPApplication.getAppContext();
            intent.setClass(context, GroupMessageCenterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        /**
         * Echo-seek inviters and invitees open the stranger profile and have their reminder data
         * cleared; every other user type opens the chat panel. A user record must exist for the
         * peer id, because its type is read directly.
         */
        private void onClickOrdinaryCallLogItem() {
            TLog.d(TAG, "onClickOrdinaryCallLogItem: mCallLogMetaInfo = " + mCallLogMetaInfo);
            Context context = TPApplication.getAppContext();
            UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(mCallLogMetaInfo.peerId);
            if (userMetaInfo.userType != UserType.USER_TYPE_ECHO_SEEK_INVITEE
                    && userMetaInfo.userType != UserType.USER_TYPE_ECHO_SEEK_INVITER) {
                startChatPanelActivity(context);
            } else {
                startEchoStrangerActivity(context, userMetaInfo.userType);
                MessageReminderManager.clearMessageReminderData(userMetaInfo.userId);
            }
        }

        /**
         * The role index is 1 for an invitee and 0 for any other type, and it is sent along with
         * the peer id as extras.
         */
        private void startEchoStrangerActivity(Context context, int strangerType) {
            Intent intent = new Intent(context, StrangerProfileActivity.class);
            intent.putExtra("peer_id", mCallLogMetaInfo.peerId);
            int index = 0;
            if (strangerType == UserType.USER_TYPE_ECHO_SEEK_INVITER) {
                index =  0;
            } else if (strangerType == UserType.USER_TYPE_ECHO_SEEK_INVITEE) {
                index = 1;
            }
            intent.putExtra("echo_mate_role",index);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        /**
         * Any peer type other than group is passed to the chat panel as a single peer, wrapped in
         * a PeerInfo extra.
         */
        private void startChatPanelActivity(Context context) {
            Intent intent = new Intent(context, ChatPanelActivity.class);
            int peerInfoType = mCallLogMetaInfo.peerType != PeerInfo.PEER_TYPE_GROUP
                    ? PeerInfo.PEER_TYPE_SINGLE : PeerInfo.PEER_TYPE_GROUP;
            PeerInfo peerInfo = new PeerInfo(peerInfoType, mCallLogMetaInfo.peerId);
            intent.putExtra("peer_info", peerInfo);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
