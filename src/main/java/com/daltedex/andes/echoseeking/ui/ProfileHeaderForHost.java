/*
 * Renders the header of the user's own profile: avatar, nickname, a constellation-and-gender tag,
 * a rate count tag, a prompt to add tags and a background image. The constructors only inflate the
 * layout and cache its child views. setup, called by the hosting activity, fills all of them, and
 * it must run before the back button is used because it stores the activity that button finishes.
 * Within setup, the constellation step must come before the rate count step, since it sets
 * mHasSetProfile, which picks the rate tag's color.
 */
package com.daltedex.andes.echoseeking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.echoseeking.EchoUtil;
import com.daltedex.andes.integration.glide.imageloader.RenderingEffect;
import com.daltedex.andes.integration.glide.imageloader.RequestPriority;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.uitools.TagView;
import com.daltedex.andes.ui.activity.personalinfo.PersonalInfoActivity;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.video.views.VectorIconBasedButton;
import com.daltedex.walkietalkie.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ProfileHeaderForHost extends RelativeLayout {
    private static final String TAG = "ProfileHeaderForHost";
    /**
     * The add-more hint stays visible up to and including this many tags: 3 tags shows it, 4 hides
     * it.
     */
    private static final int SHOW_ADD_MORE_TAG_HINT_THRESHOLD = 3;
    private VectorIconBasedButton mBackButton;
    private CircleImageView mHostAvatar;
    private TextView mNickNameTextView;
    private VectorIconBasedButton mEditProfileButton;
    private TagView mConstellationAndGenderTag;
    private TagView mRateCountTag;
    private TextView mAddMoreTagHint;
    private TextView mAddMoreTagHintIcon;
    private ImageView mBackgroundImage;
    private Activity mActivity;
    /**
     * Set by setupConstellationAndGenderTag and read by setupRateCountTag in the same setup pass.
     */
    private boolean mHasSetProfile;

    public ProfileHeaderForHost(Context context) {
        super(context);
        init();
    }

    public ProfileHeaderForHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileHeaderForHost(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflates into this view itself, so the children found below are descendants of this
        // layout; every constructor path caches the same child views.
        inflate(getContext(), R.layout.profile_header_for_host, this);
        mBackButton = (VectorIconBasedButton)findViewById(R.id.back_button);
        mEditProfileButton = (VectorIconBasedButton)findViewById(R.id.edit_profile_button);
        mHostAvatar = (CircleImageView) findViewById(R.id.host_avatar);
        mNickNameTextView = (TextView)findViewById(R.id.host_nick_name);
        mConstellationAndGenderTag = (TagView) findViewById(R.id.constellation_and_gender_tag);
        mRateCountTag = (TagView) findViewById(R.id.rate_count_tag);
        mAddMoreTagHint = (TextView) findViewById(R.id.add_more_tag_hint);
        mAddMoreTagHintIcon = (TextView) findViewById(R.id.hint_icon);
        mBackgroundImage = (ImageView)findViewById(R.id.background_image);
    }

    /**
     * Can be called repeatedly; each call re-applies every part from the given values, and a null
     * tag list counts as zero tags.
     */
    public void setup(Activity activity, String nickName, String avatarImagePath, String constellationId, String genderId, ArrayList<String> tagContentList, int rateCount) {
        mActivity = activity;
        setupBackButton();
        setupEditProfileButton();
        setupHostAvatar(avatarImagePath);
        setupNickNameTextView(nickName);
        setupConstellationAndGenderTag(constellationId, genderId);
        setupRateCountTag(rateCount);
        setupAddMoreTagHint(tagContentList == null ? 0 : tagContentList.size());
        setupBackground(avatarImagePath);
    }

    private void setupBackButton() {
        mBackButton.setText(TouchPalTypeface.ICON1, "1");
        mBackButton.setTextColor(getContext().getResources().getColor(R.color.video_bar_button_text_color));
        mBackButton.setClickHandler(new VectorIconBasedButton.IClickHandler() {
            @Override
            public void onClickButton(VectorIconBasedButton button) {
                // Relies on setup having stored mActivity.
                mActivity.finish();
            }
        });
    }

    private void setupEditProfileButton() {
        mEditProfileButton.setText(TouchPalTypeface.ICON2, "N");
        mEditProfileButton.setTextColor(getContext().getResources().getColor(R.color.video_bar_button_text_color));
        mEditProfileButton.setClickHandler(new VectorIconBasedButton.IClickHandler() {
            @Override
            public void onClickButton(VectorIconBasedButton button) {
                // Launched from the view's own context; the host activity's onResume then
                // refreshes this header when the user returns.
                final Context context = getContext();
                final Intent intent = new Intent(context, PersonalInfoActivity.class);
                context.startActivity(intent);
            }
        });
    }

    private void setupHostAvatar(String avatarImagePath) {
        // An empty path falls back to the bundled default avatar.
        if (!com.daltedex.andes.utils.TextUtils.isEmpty(avatarImagePath)) {
            AvatarLoadUtils.loadAvatar(getContext(), avatarImagePath, mHostAvatar);
        } else {
            AvatarLoadUtils.loadAvatar(getContext(), R.drawable.default_avatar_light, mHostAvatar);
        }
    }

    private void setupNickNameTextView(String nickName) {
        if (com.daltedex.andes.utils.TextUtils.isEmpty(nickName)) {
            // An empty nickname shows a placeholder string instead.
            mNickNameTextView.setText(getContext().getString(R.string.incomplete_personal_info_placeholder));
        } else {
            mNickNameTextView.setText(nickName);
        }
    }

    private void setupConstellationAndGenderTag(String constellationId, String genderId) {
        Context context = getContext();
        // Completeness comes from PersonalInfoUtils, not from the ids passed in; those ids only
        // build the display text. When the profile is complete, no color is set here, so the tag
        // keeps whatever color it already had.
        if (!PersonalInfoUtils.hasCompletedConstellationAndGenderInfo()) {
            mHasSetProfile = false;
            mConstellationAndGenderTag.setColor(getResources().getColor(R.color.tag_color_green_transparent), true);
        } else {
            mHasSetProfile = true;
        }

        mConstellationAndGenderTag.setText(PersonalInfoUtils.getConstellationAndGenderDisplayText(context, constellationId, genderId));
    }

    private void setupRateCountTag(int rateCount) {
        // The rate count is turned into a string. Its color is full pink for a completed profile
        // and transparent pink otherwise.
        mRateCountTag.showTagIcon("w", TouchPalTypeface.ICON1);
        mRateCountTag.setText("" + rateCount);
        if (mHasSetProfile) {
            mRateCountTag.setColor(getContext().getResources().getColor(R.color.tag_color_pink), true);
        } else {
            mRateCountTag.setColor(getContext().getResources().getColor(R.color.tag_color_pink_transparent), true);
        }
    }

    private void setupAddMoreTagHint(int tagCount) {
        mAddMoreTagHintIcon.setText("W");
        mAddMoreTagHintIcon.setTypeface(TouchPalTypeface.ICON2);
        // The checks run in order. Incomplete personal info shows the empty-tag prompt whatever
        // the count. Otherwise a count of 3 or fewer shows the needs-more prompt. Otherwise both
        // hint views are hidden with INVISIBLE, which keeps their layout space.
        if (!EchoUtil.hasCompletedPersonalInfo())
        {
            mAddMoreTagHint.setVisibility(VISIBLE);
            mAddMoreTagHintIcon.setVisibility(VISIBLE);
            mAddMoreTagHint.setText(getContext().getString(R.string.personal_info_hint_tag_empty));
        }
        else if (tagCount <= SHOW_ADD_MORE_TAG_HINT_THRESHOLD ) {
            mAddMoreTagHint.setVisibility(VISIBLE);
            mAddMoreTagHintIcon.setVisibility(VISIBLE);
            mAddMoreTagHint.setText(getContext().getString(R.string.personal_info_hint_needs_more_tag));
        } else {
            mAddMoreTagHint.setVisibility(INVISIBLE);
            mAddMoreTagHintIcon.setVisibility(INVISIBLE);
        }
    }

    private void setupBackground(String avatarImagePath) {
        // Only a customized avatar is drawn into mBackgroundImage. Any other type sets this view's
        // own background to the default drawable instead.
        if (PersonalInfoUtils.getUserAvatarType(avatarImagePath) != PersonalInfoUtils.AVATAR_TYPE_CUSTOMIZED) {
            setBackgroundResource(R.drawable.host_profile_header_default_bg);
        } else {
            // Loads with a placeholder drawable and normal priority and rendering.
            AvatarLoadUtils.loadAvatar(getContext(), avatarImagePath,
                    mBackgroundImage, R.drawable.contact_avatar_placeholder, RequestPriority.NORMAL, RenderingEffect.NORMAL);
        }
    }
}
