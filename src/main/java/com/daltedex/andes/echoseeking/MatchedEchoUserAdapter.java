/*
 * Shows matched echo-seeking users in a RecyclerView whose position 0 is always a header and whose
 * later positions map to list index position minus one. Each row shows avatar, nickname,
 * constellation and gender, upvote count and rounded distance, with the divider line hidden. A
 * click opens the stranger profile with the user's details and echo-mate role as intent extras.
 * The header comes from setHeadView, because the header holder is built from mHeadView.
 */
package com.daltedex.andes.echoseeking;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.echoseeking.ui.StrangerProfileActivity;
import com.daltedex.andes.integration.glide.imageloader.RenderingEffect;
import com.daltedex.andes.integration.glide.imageloader.RequestPriority;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.TagView;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MatchedEchoUserAdapter extends RecyclerView.Adapter<MatchedEchoUserAdapter.ViewHolder> {
    private static final String TAG = "MatchedEchoUserAdapter";

    /**
     * Public view-type ids; getItemViewType returns TYPE_HEADER only for position 0.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_NORMAL = 1;

    private Context mContext;
    /**
     * May be null, in which case getItemCount reports only the header slot.
     */
    private ArrayList<EchoSeekResult> mEchoSeekResultList;
    private View mHeadView;

    public MatchedEchoUserAdapter(Context context, ArrayList<EchoSeekResult> echoSeekResultList) {
        mContext = context;
        mEchoSeekResultList = echoSeekResultList;
    }

    /**
     * Needs to run before the first layout, since position 0 always asks onCreateViewHolder for a
     * holder wrapping mHeadView.
     */
    public void setHeadView(View headView) {
        mHeadView = headView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;
        // The header holder is built whenever the type is TYPE_HEADER, with no null check on
        // mHeadView; a RecyclerView.ViewHolder rejects a null view.
        if (viewType == TYPE_HEADER) {
            holder = new ViewHolder(mHeadView);
        } else {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.echo_user_item, parent, false);
            // Rows in this list hide the divider from the shared echo_user_item layout.
            itemView.findViewById(R.id.divider_line).setVisibility(View.GONE);
            holder = new ViewHolder(itemView);
        }
        return holder;
    }


    /**
     * Passes the user's fields as profile extras, with no support_echo extra. The role is INVITER
     * only when the user's meta info type is the echo-seek inviter, and the meta info is expected
     * to exist. NEW_TASK lets a non-Activity context start it.
     */
    private void startStrangerProfileActivity(UserInfo userInfo) {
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
            if (UserMetaInfoManager.getInst().getUserMetaInfoByUserId(userInfo.userId).userType == UserType.USER_TYPE_ECHO_SEEK_INVITER) {
                intent.putExtra("echo_mate_role", StrangerProfileActivity.ECHO_MATE_ROLE_INVITER);
            } else {
                intent.putExtra("echo_mate_role", StrangerProfileActivity.ECHO_MATE_ROLE_INVITEE);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The header at position 0 has nothing to bind.
        if (getItemViewType(position) == TYPE_HEADER) {
            return;
        }
        // Subtracts the header slot: position 1 reads index 0, and position n reads index n minus
        // one.
        final EchoSeekResult echoSeekResult = mEchoSeekResultList.get(position - 1);
        if (echoSeekResult == null || echoSeekResult.userInfo == null) {
            TLog.w(TAG, String.format("userInfo in position=[%d] is null!!", position));
            return;
        }

        String avatarPath = echoSeekResult.userInfo.avatarImagePath;
        if (!TextUtils.isEmpty(avatarPath)) {
            AvatarLoadUtils.loadAvatar(mContext, avatarPath, holder.avatar, R.drawable.contact_avatar_placeholder, RequestPriority.NORMAL, RenderingEffect.NORMAL);
        } else {
            AvatarLoadUtils.loadAvatar(mContext, R.drawable.default_avatar_light, holder.avatar);
        }
        holder.nickname.setText(echoSeekResult.userInfo.nickName);
        holder.constellationAndGender.setText(getConstellationAndGenderDisplayText(echoSeekResult));
        // The upvote tag is always shown here, with the count as its text.
        holder.thumbup.setText("" + echoSeekResult.userInfo.rateCount);
        holder.thumbup.showTagIcon("w", TouchPalTypeface.ICON1);
        holder.itemView.setTag(echoSeekResult);

        holder.distance.setText(getDistanceDisplayText(echoSeekResult.distance));

        // The listener captures this bind's entry and acts once the tag set above is present.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                if (v.getTag() != null) {
                    startStrangerProfileActivity(echoSeekResult.userInfo);
                }
            }
        });

    }

    /**
     * Missing entry or user info gives an empty string; otherwise PersonalInfoUtils formats
     * constellation id and gender.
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
     * Zero or less gives empty text, and over 100 rounds up to the next hundred. Values of 9900 or
     * more show whole kilometers, so 12930000 becomes 12930100 and displays as 12930.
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
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {

        // Header slot plus one per entry: three entries give four items, and a null list gives
        // one.
        return mEchoSeekResultList == null ? 1 : mEchoSeekResultList.size() + 1;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView avatar;
        private TextView nickname, distance;
        private TagView constellationAndGender, thumbup;

        public ViewHolder(View itemView) {
            super(itemView);
            // Header views skip the lookups, leaving every field null; binding never touches them.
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
