/*
 * Binds a list of EchoSeekResult entries into user rows for a refreshable RecyclerView, in one of
 * two modes fixed at construction: echo seeking or live audience. Binding loads the avatar and
 * puts an owner label in place of the host user's own nickname. It also formats constellation,
 * gender and distance, and shows the upvote count only in echo-seeking mode. A row click in
 * echo-seeking mode opens the stranger profile. In live-audience mode it opens a chat with a
 * friend, does nothing for the host user, or shows a dialog offering profile details or a friend
 * request. An optional header view takes the first slot.
 */
package com.daltedex.andes.echoseeking;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.bibilive.ui.widgets.LiveDialog;
import com.daltedex.andes.echoseeking.ui.StrangerProfileActivity;
import com.daltedex.andes.integration.glide.imageloader.RenderingEffect;
import com.daltedex.andes.integration.glide.imageloader.RequestPriority;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.TagView;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class LiveAudienceAdapter extends BaseRecyclerAdapter<LiveAudienceAdapter.ViewHolder> {
    private static final String TAG = "LiveAudienceAdapter";


    /**
     * View-type ids compared in onCreateViewHolder and onBindViewHolder; TYPE_HEADER marks the
     * slot backed by mHeadView.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_NORMAL = 1;

    private Context mContext;
    /**
     * Backing list, replaced as a whole by notifyUserInfoChange; getAdapterItemCount counts a null
     * list as zero entries.
     */
    private ArrayList<EchoSeekResult> mEchoSeekResultList;
    /**
     * Optional header; when null, no header slot is counted and onCreateViewHolder inflates a
     * normal row even for TYPE_HEADER.
     */
    private View mHeadView;

    /**
     * One of the DATA_SOURCE_TYPE_ constants; it decides the position offset in binding, whether
     * the upvote tag shows and what a row click does.
     */
    private final int mDataSourceType;
    public static final int DATA_SOURCE_TYPE_ECHO_SEEKING = 0;
    public static final int DATA_SOURCE_TYPE_LIVE_AUDIENCE = 1;

    public LiveAudienceAdapter(Context context, ArrayList<EchoSeekResult> echoSeekResultList, int dataSourceType) {
        mContext = context;
        mEchoSeekResultList = echoSeekResultList;
        mDataSourceType = dataSourceType;
    }

    /**
     * Only stores the view; getAdapterItemCount and the ViewHolder constructor read mHeadView
     * whenever they run, so it takes effect from their next call.
     */
    public void setHeadView(View headView) {
        mHeadView = headView;
    }

    /**
     * Swaps the list reference rather than copying entries, then redraws every row with
     * notifyDataSetChanged.
     */
    public void notifyUserInfoChange(ArrayList<EchoSeekResult> echoSeekResultList) {
        mEchoSeekResultList = echoSeekResultList;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder getViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType, boolean isItem) {
        ViewHolder holder;
        // A header holder needs both the header view type and a header view; otherwise a regular
        // echo_user_item row is inflated, so a holder is never built without a view.
        if (viewType == TYPE_HEADER && mHeadView != null) {

            holder = new ViewHolder(mHeadView);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.echo_user_item, parent, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, boolean isItem) {

        // Header rows have no bound data and their ViewHolder fields stay null, so binding stops
        // here.
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }
        // In echo-seeking mode the position is shifted down by one so that position 1 reads list
        // index 0, the header being at position 0; live-audience positions are used as list
        // indexes unchanged.
        if (mDataSourceType == DATA_SOURCE_TYPE_ECHO_SEEKING) {
            position--;
        }
        // Positions past the list end are skipped, for example index 5 in a five-entry list, which
        // get would otherwise reject with an exception.
        if (position >= mEchoSeekResultList.size()) {
            return;
        }

        final EchoSeekResult echoSeekResult = mEchoSeekResultList.get(position);
        // Entries without user info are logged with their index and not bound.
        if (echoSeekResult == null || echoSeekResult.userInfo == null) {
            TLog.w(TAG, String.format("userInfo in position=[%d] is null!!", position));
            return;
        }

        String avatarPath = echoSeekResult.userInfo.avatarImagePath;
        // An empty avatar path falls back to the bundled light default avatar; otherwise the
        // remote image loads with a placeholder at normal priority.
        if (!TextUtils.isEmpty(avatarPath)) {
            AvatarLoadUtils.loadAvatar(mContext, avatarPath, holder.avatar, R.drawable.contact_avatar_placeholder, RequestPriority.NORMAL, RenderingEffect.NORMAL);
        } else {
            AvatarLoadUtils.loadAvatar(mContext, R.drawable.default_avatar_light, holder.avatar);
        }
        String displayNickName = echoSeekResult.userInfo.nickName;
        // When the row belongs to the signed-in host user, the own-account label replaces the
        // nickname.
        if (TextUtils.equals(echoSeekResult.userInfo.userId, ContactManager.getInst().getHostUserId())) {
            displayNickName = mContext.getResources().getString(R.string.andes_phonenumber_owner);
        }
        holder.nickname.setText(displayNickName);
        holder.constellationAndGender.setText(getConstellationAndGenderDisplayText(echoSeekResult));
        // INVISIBLE rather than GONE keeps the tag's space in the layout when the upvote count is
        // hidden.
        if (mDataSourceType == DATA_SOURCE_TYPE_ECHO_SEEKING) {
            holder.thumbup.setVisibility(View.VISIBLE);
            holder.thumbup.setText("" + echoSeekResult.userInfo.rateCount);
            holder.thumbup.showTagIcon("w", TouchPalTypeface.ICON1);
        } else {
            holder.thumbup.setVisibility(View.INVISIBLE);
        }

        // The tag is set on every bind, and the click listener checks for it before acting.
        holder.itemView.setTag(echoSeekResult);

        holder.distance.setText(getDistanceDisplayText(echoSeekResult.distance));

        // A new listener per bind captures this row's echoSeekResult, so a recycled view acts on
        // the entry last bound to it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                // Reports the click to the GrowingIO analytics agent before handling it.
                VdsAgent.onClick(this, v);

                if (v.getTag() != null) {
                    if (mDataSourceType == DATA_SOURCE_TYPE_ECHO_SEEKING) {
                        startStrangerProfileActivity(echoSeekResult.userInfo, true);
                    } else if (mDataSourceType == DATA_SOURCE_TYPE_LIVE_AUDIENCE){
                        // The host user's own row does nothing in live-audience mode.
                        if (TextUtils.equals(echoSeekResult.userInfo.userId, ContactManager.getInst().getHostUserId())) {
                            return; //own user is inactive
                        }

                        // Friends go straight to a one-to-one chat; anyone else gets the choice
                        // dialog.
                        if (UserMetaInfoManager.getInst().isFriend(echoSeekResult.userInfo.userId)) {
                            startChatPanelActivity(echoSeekResult.userInfo);
                        } else {
                            showLiveAudienceDialog(echoSeekResult.userInfo);
                        }
                    }
                }
            }
        });
    }

    /**
     * The left button opens the profile with echo support off. The right button opens the
     * add-friend dialog with the user's id, nickname, phone number and avatar. Each button
     * dismisses the dialog first. A null user shows nothing.
     */
    private void showLiveAudienceDialog(final UserInfo userInfo) {
        if (userInfo != null) {
            final LiveDialog dialog = new LiveDialog(mContext, userInfo);
            String text_profile_details = mContext.getResources().getString(R.string.bibi_live_dialog_profile_details);
            String text_add_friend = mContext.getResources().getString(R.string.bibi_live_dialog_add_friend);


            View.OnClickListener leftButton_listener = new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    dialog.dismiss();

                    startStrangerProfileActivity(userInfo, false);
                }
            };
            View.OnClickListener rightButton_listener = new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    dialog.dismiss();

                    DialogUtils.showAddFriendsDialog(mContext, userInfo.userId, userInfo.nickName,
                            userInfo.phoneNumber, userInfo.avatarImagePath, null);
                }
            };

            // buildButton returns the dialog, so both buttons are chained before show.
            dialog.buildButton(LiveDialog.BUTTON_LEFT, text_profile_details, leftButton_listener, false)
                    .buildButton(LiveDialog.BUTTON_RIGHT, text_add_friend, rightButton_listener, true).show();
        }
    }

    /**
     * support_echo is true when called from echo-seeking rows and false from the live-audience
     * dialog.
     */
    private void startStrangerProfileActivity(UserInfo userInfo, boolean support_echo) {
        TLog.d(TAG, "startStrangerProfileActivity: userInfo = [%s]", userInfo);
        if (userInfo != null) {
            Intent intent = new Intent(mContext, StrangerProfileActivity.class);
            intent.putExtra("peer_id", userInfo.userId);
            intent.putExtra("nick_name", userInfo.nickName);
            intent.putExtra("constellation", userInfo.constellation);
            intent.putExtra("gender", userInfo.gender);
            intent.putExtra("avatar", userInfo.avatarImagePath);
            intent.putExtra("upvote_count", userInfo.rateCount);
            intent.putStringArrayListExtra("personal_tags", userInfo.sortedTagList);
            intent.putExtra("support_echo", support_echo);
            // The role is INVITER only when the stored meta info marks the user as an echo-seek
            // inviter; any other type maps to INVITEE. The lookup result is used directly, so meta
            // info is expected to exist for this id.
            if (UserMetaInfoManager.getInst().getUserMetaInfoByUserId(userInfo.userId).userType == UserType.USER_TYPE_ECHO_SEEK_INVITER) {
                intent.putExtra("echo_mate_role", StrangerProfileActivity.ECHO_MATE_ROLE_INVITER);
            } else {
                intent.putExtra("echo_mate_role", StrangerProfileActivity.ECHO_MATE_ROLE_INVITEE);
            }
            // NEW_TASK lets startActivity work when mContext is not an Activity, such as an
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * Opens a single-peer chat keyed by user id; there is no null check here, so callers pass
     * non-null user info.
     */
    private void startChatPanelActivity(UserInfo userInfo) {
        Intent intent = new Intent(mContext, ChatPanelActivity.class);
        PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, userInfo.userId);
        intent.putExtra("peer_info", peerInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }


    /**
     * Missing entry or user info gives an empty string; otherwise PersonalInfoUtils builds the
     * text from the constellation id and gender.
     */
    private String getConstellationAndGenderDisplayText(EchoSeekResult echoSeekResult) {
        String displayText = "";
        if (echoSeekResult == null || echoSeekResult.userInfo == null) {
            return displayText;
        }
        String constellationId = echoSeekResult.userInfo.constellation;
        String gender = echoSeekResult.userInfo.gender;
        return PersonalInfoUtils.getConstellationAndGenderDisplayText(mContext, constellationId, gender);
    }

    /**
     * Turns a distance in meters into text. Zero or negative gives an empty string. Above 100 the
     * value rounds up to the next hundred, and exact hundreds move up too, so 250 becomes 300 and
     * 300 becomes 400, while 100 stays 100. 9799 becomes 9800 and uses the meter format. 9850
     * becomes 9900, switches to kilometers and shows 9 through integer division.
     */
    private String getDistanceDisplayText(int distance) {
        String distanceDisplayText = "";
        if (distance <= 0) {
            return distanceDisplayText;
        }

        if (distance > 100) {
            distance = (distance/100 + 1)*100;
        }

        String formater;
        if (distance < 9900) { //9900米以内显示米，否则显示千米
            formater = mContext.getString(R.string.echo_seeking_distance_formater_meter);
            distanceDisplayText = String.format(formater, distance);
        } else {
            formater = mContext.getString(R.string.echo_seeking_distance_formater_km);
            distanceDisplayText = String.format(formater, distance/1000);
        }

        return distanceDisplayText;
    }


    @Override
    public int getAdapterItemCount() {

        // One slot for the header when present, plus one per list entry.
        int itemCount = 0;
        if (mHeadView == null) {
            itemCount = 0;
        } else {
            itemCount = 1;
        }
        if (mEchoSeekResultList != null) {
            itemCount += mEchoSeekResultList.size();
        }
        return itemCount;
    }

    /**
     * Holds row views; for the header view the lookups are skipped and every field stays null.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView avatar;
        private TextView nickname, distance;
        private TagView constellationAndGender, thumbup;

        public ViewHolder(View itemView) {
            super(itemView);
            // Identity comparison with the current mHeadView decides whether this is the header.
            if (itemView != mHeadView) {

                avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
                nickname = (TextView) itemView.findViewById(R.id.nickname);
                constellationAndGender = (TagView) itemView.findViewById(R.id.contellation_gender);
                thumbup = (TagView) itemView.findViewById(R.id.thumbup);
                distance = (TextView) itemView.findViewById(R.id.distance);
            }
        }
    }


}
