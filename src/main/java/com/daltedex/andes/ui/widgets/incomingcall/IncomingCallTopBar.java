/*
 * Fills the call banner's photo, title and subtitle for the PeerInfo it is given. Single peers use
 * the user's meta info and contact entry. Group peers use the inviter, the group member count and
 * the group call name, with a separate look for ids starting with "public". Button behaviour comes
 * from the configs passed to setupButton. Between onShown and onDismiss the bar listens for user
 * meta-info changes, and updateView refreshes single-peer content from them. setPeerInfo must come
 * before onShown, because the change callback reads the stored peer.
 */
package com.daltedex.andes.ui.widgets.incomingcall;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.basic.UserBasicInfo;
import com.daltedex.andes.model.metainfo.IUserMetaInfoChangeListener;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.walkietalkie.R;

public class IncomingCallTopBar extends RelativeLayout implements IUserMetaInfoChangeListener{
    private static final String TAG = "IncomingCallTopBar";

    private IncomingCallActionItem mButtonHangup;
    private IncomingCallActionItem mButtonAnswer;

    private ContactPhotoView mPhotoView;
    private TextView mMainTitle;
    private TextView mSubTitle;


    /**
     * Null before the first setPeerInfo and after onDismiss. IncomingBarViewGroup reads it to
     * decide whether to re-show or dismiss.
     */
    private PeerInfo mPeerInfo;
    private UserBasicInfo mInviterInfo;


    public IncomingCallTopBar(Context context) {
        super(context);
        setupContentView();
    }

    public IncomingCallTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContentView();
    }

    public IncomingCallTopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContentView();
    }

    private void setupContentView() {
        inflate(getContext(), R.layout.incoming_call_top_bar, this);
        mPhotoView = (ContactPhotoView) findViewById(R.id.photo_layout);
        mMainTitle = (TextView) findViewById(R.id.main_title);
        mSubTitle = (TextView) findViewById(R.id.sub_title);
        // The decline view takes HANGUP configs and the accept view takes ANSWER configs.
        mButtonHangup = (IncomingCallActionItem) findViewById(R.id.action_decline);
        mButtonAnswer = (IncomingCallActionItem) findViewById(R.id.action_accept);
    }

    /**
     * A null type or config is ignored, so that button keeps its previous behaviour.
     */
    public void setupButton(ButtonType buttonType, IncomingBarButtonConfig customizeConfig) {
        if (buttonType != null && customizeConfig != null) {
            switch (buttonType) {
                case HANGUP:
                    mButtonHangup.setupActionItem(customizeConfig);
                    break;
                case ANSWER:
                    mButtonAnswer.setupActionItem(customizeConfig);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With no inviter, a group peer gets an empty main title and the default app icon.
     */
    public void setPeerInfo(PeerInfo peerInfo) {
        setPeerInfo(peerInfo, null);
    }

    /**
     * A null peer is ignored and the previous content stays. Peer types other than single or group
     * only store the info and clear the echo icon.
     */
    public void setPeerInfo(PeerInfo peerInfo, UserBasicInfo inviter) {
        if (peerInfo != null) {
            TLog.d(TAG, "setPeerInfo: peerInfo = " + peerInfo + ", inviter = " + inviter);
            mPeerInfo = peerInfo;
            mInviterInfo = inviter;

            // Clears any echo-seek badge that updateView set for an earlier peer.
            mPhotoView.setEchoSeekIcon(false);
            if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
                ContactItem contactItem = ContactManager.getInst().getFriendByUserId(mPeerInfo.peerId);
                UserMetaInfo user = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(mPeerInfo.peerId);

                mPhotoView.setContactItem(contactItem);
                mMainTitle.setText(user.getDisplayName());
                mSubTitle.setText(getResources().getString(R.string.incoming_call_topbar_text_status));
                mSubTitle.setTextColor(SkinManager.getInst().getColor(R.color.
                        incoming_topbar_color_maintitle));
            } else if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_GROUP) {
                // The main title stays empty, and the photo falls back to the app icon, when no
                // inviter is given.
                String mainTitleText = "";
                ContactItem contactItem = null;
                if (mInviterInfo != null) {
                    UserMetaInfo inviterUserMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(mInviterInfo.userId);
                    mainTitleText = inviterUserMetaInfo.getDisplayName();

                    contactItem = ContactManager.getInst().getFriendByUserId(mInviterInfo.userId);
                    // Copies the inviter's avatar path and photo id from meta info onto the
                    // contact entry, so the photo view uses them.
                    contactItem.setAvatarPath(inviterUserMetaInfo.userAvatarPath);
                    contactItem.setPhotoId(inviterUserMetaInfo.contactPhotoId);
                }
                mMainTitle.setText(mainTitleText);

                String[] members = GroupMetaInfoManager.getInst().getGroupUserIds(mPeerInfo.peerId);
                // The default group label is formatted from the member count alone.
                String groupInfoText = getContext().getString(R.string.group_default_name_on_panel, members.length);

                GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(mPeerInfo.peerId);
                if (groupCallInterface != null && !android.text.TextUtils.isEmpty(groupCallInterface.getDisplayName())) {
                    // A named group call replaces it, e.g. name "Team" with 5 members gives
                    // "Team(5)".
                    groupInfoText = groupCallInterface.getDisplayName() + "(" + members.length + ")";
                }
                // Builds two differently coloured HTML font runs, separated by a space: the invite
                // hint, then the group label.
                String contentStr = String.format("<font color=%s>%s</font> <font color=%s>%s</font>", getResources().getColor(R.color
                                .incoming_topbar_group_invite_prefix),
                        getResources().getString(R.string.group_invite_hint),
                        getResources().getColor(R.color.incoming_topbar_group_invite_name),
                        groupInfoText);
                mSubTitle.setText(Html.fromHtml(contentStr));

                if (contactItem != null) {
                    mPhotoView.setContactItem(contactItem);
                } else {
                    mPhotoView.setImage(SkinManager.getInst().getDrawable(R.drawable.andes_icon));
                }


                // Public groups overwrite the title with the group name or label, use a "V" text
                // icon, and replace the subtitle with the public-group text in grey.
                if (mPeerInfo.peerId.startsWith("public")) {
                    if (groupCallInterface != null &&
                            !android.text.TextUtils.isEmpty(groupCallInterface.getDisplayName())) {
                        mMainTitle.setText(groupCallInterface.getDisplayName());
                    } else {
                        mMainTitle.setText(groupInfoText);
                    }
                    mMainTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(R.dimen.basic_text_size_3));
                    mPhotoView.setTextIcon("V", SkinManager.getInst().getColor(R.color.andes_highlight));
                    mPhotoView.setPhotoTextTextSize(DimentionUtil.getDimen(R.dimen.basic_text_size_6));
                    mSubTitle.setText(getResources().getString(R.string.incoming_top_bar_public_group));
                    mSubTitle.setTextColor(SkinManager.getInst().getColor(R.color.grey_400));
                }
            }
        }
    }

    public PeerInfo getCurrentPeerInfo() {
        return mPeerInfo;
    }

    /**
     * Refreshes single-peer content only; group peers and null meta info leave the view unchanged.
     */
    private void updateView(UserMetaInfo userMetaInfo) {
        if (userMetaInfo == null) {
            return;
        }

        ContactItem item;
        boolean isEchoSeekUser = (userMetaInfo.userType == UserType.USER_TYPE_ECHO_STRANGER)
                || (userMetaInfo.userType == UserType.USER_TYPE_CONTACT_ECHO_MATE)
                || (userMetaInfo.userType == UserType.USER_TYPE_ECHO_MATE);

        TLog.d(TAG, "isEchoSeekUser = " + isEchoSeekUser + ", userMetaInfo = " + userMetaInfo);

        if (mPeerInfo.peerType == PeerInfo.PEER_TYPE_SINGLE) {
            // Checks for a friend by phone number but then fetches the contact entry by user id,
            // refreshing only its avatar.
            if (UserMetaInfoManager.getInst().hasFriend(userMetaInfo.contactPhoneNumber)) {
                item = ContactManager.getInst().getFriendByUserId(userMetaInfo.userId);
                item.setAvatarPath(userMetaInfo.userAvatarPath);
            } else {
                String friendName = userMetaInfo.userNickname;
                // For non-friends the name is the nickname, or the cleaned, normalized phone
                // number in Android format when the nickname is empty.
                String phoneNumberAndroidStyle = PhoneNumberUtil.getAndroidStylePhoneNumber(PhoneNumberUtil.getCleanedNormalized(userMetaInfo.contactPhoneNumber));
                if (android.text.TextUtils.isEmpty(friendName))
                    friendName = phoneNumberAndroidStyle;
                String mainTitle = userMetaInfo.getDisplayName();

                // Builds a temporary contact entry with zero ids, stamped with the current time.
                item = new ContactItem(0L,
                        friendName,
                        PhoneNumberUtil.getCleanedNormalized(userMetaInfo.contactPhoneNumber),
                        userMetaInfo.contactPhoneNumber,
                        userMetaInfo.userId,
                        0L,
                        userMetaInfo.userAvatarPath,
                        System.currentTimeMillis());

                mMainTitle.setText(mainTitle);
                mPhotoView.setEchoSeekIcon(isEchoSeekUser);
            }

            if (isEchoSeekUser) {
                SpannableStringBuilder sb = new SpannableStringBuilder(getResources().getString(R.string.incoming_call_topbar_from_echo));
                ForegroundColorSpan fcs = new ForegroundColorSpan(SkinManager.getInst().getColor(R.color.red_400));
                // Colours characters 2 to 5 of the resource string, so the string needs at least
                // six characters.
                sb.setSpan(fcs, 2, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mSubTitle.setText(sb);
                // Records a usage event each time an echo-seek banner is refreshed.
                UsageUtils.record("/UI/ECHO_SEEKING/", "RECV_ECHO_CALL", "SHOW");
            }

            mPhotoView.setContactItem(item);
        }
    }

    @Override
    public void onUserMetaInfoUpdateStarted() {

    }

    @Override
    public void onUserMetaInfoUpdateFinished() {

    }

    @Override
    public void onUserMetaInfoChanged() {
        TLog.d(TAG, "onUserMetaInfoChanged");
        // The listener is registered only from onShown to onDismiss, and setPeerInfo runs before
        // onShown, so mPeerInfo is set while this can fire.
        UserMetaInfo userMetaInfo = UserMetaInfoManager.getInst().getUserMetaInfoByUserId(mPeerInfo.peerId);
        updateView(userMetaInfo);
    }

    public void onShown() {
        TLog.d(TAG, "onShown");
        // Starts meta-info updates for the shown peer; onDismiss must pair with each call.
        UserMetaInfoManager.getInst().registerInfoChangeListener(this);
    }

    public void onDismiss() {
        TLog.d(TAG, "onDismiss");
        UserMetaInfoManager.getInst().unregisterInfoChangeListener(this);
        // Clearing the peer lets dismissIncomingBar accept any peer until the bar is filled again.
        mPeerInfo = null;
        mInviterInfo = null;
    }

    public enum ButtonType {
        ANSWER, HANGUP
    }

}
