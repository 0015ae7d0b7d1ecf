/*
 * Shows a chat message either as shimmering text or as a looping frame-by-frame emoticon, with one
 * child view visible and the other gone. Each setter first calls clear to stop any running frame
 * animation, then switches visibility. The text path starts the shimmer if it is idle, and the
 * emoticon path cancels it. The inner animation class loads the emoticon's frame images from
 * storage one at a time, as its progress passes each frame's share of the duration.
 */
package com.daltedex.andes.tempFeature.floatEmoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.emoticon.EmoticonManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tempFeature.floatEmoji.animation.ChatPanelFloatEmojiLayout;
import com.daltedex.andes.ui.widgets.emojiboard.Emoji3DData;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.walkietalkie.R;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.io.File;
import java.util.Random;

public class ChatMessageEmoticonView extends RelativeLayout {
    private Load3DAnimation mLoad3DAnimation;

    ImageView emoticonView;
    ShimmerTextView tv;
    Shimmer shimmer;

    public ChatMessageEmoticonView(Context context) {
        super(context);
        init();
    }

    public ChatMessageEmoticonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatMessageEmoticonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        tv = new ShimmerTextView(getContext());
        tv.setReflectionColor(SkinManager.getInst().getColor(R.color.white));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_1));
        tv.setGravity(Gravity.CENTER);
        tv.setVisibility(GONE);
        addView(tv, LayoutParaUtil.wrapPara());

        emoticonView = new ImageView(getContext());
        emoticonView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        emoticonView.setVisibility(GONE);
        addView(emoticonView, new ViewGroup.LayoutParams(DimentionUtil.getDimen(R.dimen.emoji_message_size), DimentionUtil.getDimen(R.dimen.emoji_message_size)));

        shimmer = new Shimmer();
    }

    public void setTextContent(String text) {
        clear();
        emoticonView.setVisibility(GONE);
        // Picks a palette color from the text's hash, so the same text always gets the same color;
        // for example, a hash of -7 with four colors gives 7 % 4 = 3.
        tv.setTextColor(ChatPanelFloatEmojiLayout.TEXT_COLORS[Math.abs(text.hashCode()) % ChatPanelFloatEmojiLayout.TEXT_COLORS.length]);
        tv.setVisibility(VISIBLE);
        tv.setText(text);
        if (!shimmer.isAnimating()) {
            // A random start delay of under one second keeps several messages from shimmering in
            // step.
            shimmer.setStartDelay(new Random().nextInt(1000));
            shimmer.start(tv);
        }
    }

    public void setEmoticonUrl(Emoji3DData data, String emoticonUrl) {
        clear();
        tv.setVisibility(GONE);
        emoticonView.setVisibility(VISIBLE);
        play3DEmoticon(data);

        if (shimmer.isAnimating()) {
            shimmer.cancel();
        }
    }

    /**
     * Drops the animation reference but leaves the last frame bitmap on the image view.
     */
    public void clear() {
        emoticonView.clearAnimation();
        if (mLoad3DAnimation != null) {
            mLoad3DAnimation = null;
        }
    }

    private void play3DEmoticon(Emoji3DData data) {
        mLoad3DAnimation = new Load3DAnimation();
        mLoad3DAnimation.setupData(data);

        mLoad3DAnimation.setInterpolator(new LinearInterpolator());
        mLoad3DAnimation.setRepeatCount(Animation.INFINITE);
        // When no frames are found the animation is never started, so the image view stays visible
        // and shows whatever image it already held.
        if (mLoad3DAnimation.mFrames == null) {
            clear();
        } else {
            emoticonView.startAnimation(mLoad3DAnimation);
        }
    }

    // Plays the emoticon's frame images one after another as a looping animation
    private class Load3DAnimation extends Animation {
        Emoji3DData mData;
        String[] mFrames;
        String mEmoticonUrl;
        int currentIndex;
        private Bitmap currentBitmap;

        public void setupData(Emoji3DData data) {
            mData = data;
            // The frame list is looked up by the id with its 3d- prefix removed, and that same
            // name is the folder that holds the frame files.
            mEmoticonUrl = data.id.replace("3d-", "");
            mFrames = EmoticonManager.getFramesOfEmoticon(mEmoticonUrl);
            if (mFrames != null) {
                // Each frame gets a quarter more than its delay: 8 frames at 100 ms give 100 × 8 ×
                // 5 / 4 = 1000 ms per loop.
                setDuration(data.frameTimeDelay * mFrames.length * 5 / 4);
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // A frame is due once progress passes its fraction of the loop. With 8 frames, frame 2
            // is shown after progress passes 0.25. At most one frame advances per call.
            float currentTime = (float) currentIndex / mFrames.length;
            if (interpolatedTime < 1.0f && interpolatedTime > currentTime) {
                String emoRootDir = StorageManager.getInst().getDirectory(".emoticon").getAbsolutePath();
                Bitmap bitmap = BitmapUtil.getBitmapFromFile(emoRootDir + File.separator + mEmoticonUrl + File.separator + mFrames[currentIndex], DimentionUtil.getDimen(R.dimen.emoji_path_size), DimentionUtil.getDimen(R.dimen.emoji_path_size));
                ChatMessageEmoticonView.this.emoticonView.setImageBitmap(bitmap);
                // The old bitmap is recycled only after the view holds the new one, so the view
                // has already stopped using the old bitmap when it is recycled.
                recycleCurrentBitmap();
                currentBitmap = bitmap;

                currentIndex++;
                if (currentIndex == mFrames.length) { // repeat from the start loop.
                    currentIndex = 0;
                }
            } else if (interpolatedTime == 1.0f) { // loop end
                // Resets the frame index for the next repeat, because the animation repeats
                // forever and its progress starts again from zero.
                currentIndex = 0;
            }
        }

        private void recycleCurrentBitmap() {
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                currentBitmap.recycle();
            }
        }
    }
}
