/*
 * Shows another user's profile header: a background avatar with tags floating over it as danmaku.
 * A self-reposting runnable on mHandler feeds one tag at a time into a DanmakuFrame with three
 * channels. The switch button toggles that frame's animation together with a matte and a mask.
 * setupHeader stores the activity and starts the feed. onActivityResume and onActivityPause
 * restart and stop the runnable and the animation, while mEnableDanmuku keeps the user's switch
 * choice across them.
 */
package com.daltedex.andes.echoseeking.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.danmaku.DanmakuFrame;
import com.daltedex.andes.video.views.VectorIconBasedButton;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class ProfileHeaderForStranger extends FrameLayout {
    private static final String TAG = "ProfileHeaderForStranger";
    private Activity mAttachedActivity;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructed
     * the view.
     */
    private Handler mHandler = new Handler();
    private ArrayList<String> mTagList;
    /**
     * Survives pause and resume, so the feed continues where it stopped; only updateTagList resets
     * it to 0.
     */
    private int mNextTagIndex;
    private ImageView mBackgroundAvatar;
    private DanmakuFrame mDanmakuFrame;
    private ImageView mMatte;
    private VectorIconBasedButton mBackButton;
    private VectorIconBasedButton mDanmakuSwitch;
    private View mDanmakuSwitchMaskView;
    private boolean mEnableDanmuku;

    public ProfileHeaderForStranger(Context context) {
        super(context);
        init();
    }

    public ProfileHeaderForStranger(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileHeaderForStranger(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.profile_header_for_stranger, this);
        mDanmakuFrame = (DanmakuFrame) findViewById(R.id.danmaku_frame);
        mDanmakuFrame.setChannelCount(3);
        mMatte = (ImageView) findViewById(R.id.background_matte);
        mBackButton = (VectorIconBasedButton)findViewById(R.id.back_button);
        mBackButton.setText(TouchPalTypeface.ICON1, "1");
        mBackButton.setTextColor(getContext().getResources().getColor(R.color.video_bar_button_text_color));
        mBackButton.setClickHandler(new VectorIconBasedButton.IClickHandler() {
            @Override
            public void onClickButton(VectorIconBasedButton button) {
                // Guarded because setupHeader, which stores the activity, may not have run yet.
                if (mAttachedActivity != null) {
                    mAttachedActivity.finish();
                }
            }
        });

        mEnableDanmuku = true;
        mDanmakuSwitch = (VectorIconBasedButton) findViewById(R.id.danmaku_switch);
        mDanmakuSwitch.setTextColor(getContext().getResources().getColor(R.color.video_bar_button_text_color));
        mDanmakuSwitch.setClickHandler(new VectorIconBasedButton.IClickHandler() {
            @Override
            public void onClickButton(VectorIconBasedButton button) {
                // The new state is read back from the frame rather than flipped locally, so the
                // flag matches what the frame actually does. The matte is visible only while the
                // animation plays.
                if (mDanmakuFrame.isAnimationPlaying()) {
                    mDanmakuFrame.disablePlayAnimation();
                    mMatte.setVisibility(INVISIBLE);
                } else {
                    mDanmakuFrame.enableAnimation();
                    mMatte.setVisibility(VISIBLE);
                }

                mEnableDanmuku = mDanmakuFrame.isAnimationPlaying();
                updateDanmakuSwitchState(mEnableDanmuku);
            }
        });
        mDanmakuSwitchMaskView = findViewById(R.id.danmuku_switch_mask_bg);
        updateDanmakuSwitchState(mEnableDanmuku);

        mBackgroundAvatar = (ImageView)findViewById(R.id.background_avatar);
    }

    private void updateDanmakuSwitchState(boolean enabled) {
        // The mask view covers the switch only while danmaku is off.
        if (enabled) {
            mDanmakuSwitch.setText(TouchPalTypeface.ICON2, "K");
            mDanmakuSwitchMaskView.setVisibility(INVISIBLE);
        } else {
            mDanmakuSwitch.setText(TouchPalTypeface.ICON2, "L");
            mDanmakuSwitchMaskView.setVisibility(VISIBLE);
        }
    }

    public void setupHeader(Activity activity, String strangerAvatarPath, ArrayList<String> tagList) {
        mAttachedActivity = activity;
        // Only a customized avatar uses the stranger's image. Any other type shows the default
        // header drawable.
        if (PersonalInfoUtils.getUserAvatarType(strangerAvatarPath) != PersonalInfoUtils.AVATAR_TYPE_CUSTOMIZED) {
            AvatarLoadUtils.loadAvatar(activity, R.drawable.host_profile_header_default_bg,
                    mBackgroundAvatar);
        } else {
            AvatarLoadUtils.loadAvatar(activity, strangerAvatarPath,
                    mBackgroundAvatar);
        }
        updateTagList(tagList);
    }

    public void onActivityResume() {
        // Calling removeCallbacks before post keeps a single chain of the runnable running. The
        // animation resumes only if the user had not switched it off.
        if (mTagList != null && mTagList.size() > 0) {
            mHandler.removeCallbacks(mDanmakuGenerateRunnable);
            mHandler.post(mDanmakuGenerateRunnable);
        }
        if (mEnableDanmuku) {
            mDanmakuFrame.enableAnimation();
        }
    }

    public void onActivityPause() {
        mHandler.removeCallbacks(mDanmakuGenerateRunnable);
        // mEnableDanmuku is left untouched, so the next resume restores the user's choice.
        mDanmakuFrame.disablePlayAnimation();
    }

    public void updateTagList(ArrayList<String> tagList) {
        mTagList = tagList;
        // A new list restarts from its first tag. The runnable is always reposted here, and it
        // stops by itself when the list is null or empty.
        mNextTagIndex = 0;
        mHandler.removeCallbacks(mDanmakuGenerateRunnable);
        mHandler.post(mDanmakuGenerateRunnable);
        if (mEnableDanmuku && !mDanmakuFrame.isAnimationPlaying()) {
            mDanmakuFrame.enableAnimation();
        }
    }

    // Cycles through the tag list, adding one tag as danmaku every 500 ms
    private Runnable mDanmakuGenerateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTagList != null && !mTagList.isEmpty()) {
                // Wraps the index when it reaches the end or the list has become shorter; with
                // three tags the order is 0, 1, 2, 0, and so on.
                if (mNextTagIndex >= mTagList.size()) {
                    mNextTagIndex = 0;
                }
                TLog.d(TAG, "addDanmaku");
                mDanmakuFrame.addDanmaku(new EchoSeekingTag(mAttachedActivity, mTagList.get(mNextTagIndex)));
                mNextTagIndex ++;
                // Reposting only inside the non-empty branch means an empty or null list ends the
                // chain.
                mHandler.postDelayed(this, 500);
            }
        }
    };
}
