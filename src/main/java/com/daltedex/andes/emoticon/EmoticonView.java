/*
 * Plays a 3D emoticon as a frame-by-frame bitmap animation, with entry and exit animations and a
 * short vibration. play3DEmoticon looks up the emoji data, resizes and shows the view, and starts
 * a worker thread. The worker decodes each png frame, hands it to a Handler on the view's thread,
 * and sleeps for the frame delay. The worker and the view share mStartTime as a generation stamp:
 * a new play or a detach changes it, and the old worker stops. After the last frame the worker
 * posts the exit animation, whose end hides the view and notifies the listener.
 */
package com.daltedex.andes.emoticon;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.ui.widgets.emojiboard.Emoji3DData;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager;
import com.daltedex.andes.utils.AnimationUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Handle Emoticon Animation
 */
public class EmoticonView extends ImageView {

    /**
     * NORMAL flies the view from a source view toward a point near the top center; DIALOG plays
     * the emoticon_3d_in XML animation in place.
     */
    public static final int EMOTICON_TYPE_NORMAL = 1;
    public static final int EMOTICON_TYPE_DIALOG = 2;

    private static final int MSG_SHOW_EMOTICON_ANIM = 11;
    /**
     * One instance is reused across plays, so removeCallbacks can cancel an exit animation pending
     * from an earlier play.
     */
    private EmoticonRunnable mEmoticonRunnable = new EmoticonRunnable();

    /**
     * Created on the constructing thread, so frames posted by the worker are applied on that
     * thread's looper.
     */
    private EmoticonHandler mHandler;
    private View mSourceView;
    private EmoticonPlayListener mEmoticonPlayListener;
    private Emoji3DData mData;
    private int mWidth;
    /**
     * Generation stamp of the current play; zero after detach.
     */
    private long mStartTime;
    /**
     * Kept so it can be recycled when the next frame replaces it.
     */
    private Bitmap mCurrentBitmap;
    private int mEmoticonType = EMOTICON_TYPE_NORMAL;

    public EmoticonView(Context context) {
        super(context);
        init(context);
    }

    public EmoticonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmoticonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mHandler = new EmoticonHandler(this);
    }

    public void setType(int type) {
        mEmoticonType = type;
    }

    public interface EmoticonPlayListener {
        void onEmoticonAnimCompleted();
    }


    /**
     * emotionId is used as given for the emoji lookup, and without its "3d-" prefix as the folder
     * and zip name, so "3d-abc" reads frames from the abc folder. If no data matches, only the
     * drawable is cleared.
     */
    public void play3DEmoticon(View sourceView, String emotionId, EmoticonPlayListener listener) {
        mSourceView = sourceView;
        mData = EmojiModelManager.getInst().get3DEmojiDataById(emotionId);
        setImageDrawable(null);
        if (mData != null) {
            mEmoticonPlayListener = listener;
            mStartTime = System.currentTimeMillis();
            final Emoji3DData data = mData;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Captured once, so the loop can notice a newer play or a detach.
                    long stamp = mStartTime;
                    String id = emotionId;
                    if (id.startsWith("3d-")) {
                        id = id.replace("3d-", "");
                    }
                    EmoticonManager.Emotion3DModel model = EmoticonManager.getEmotionModel(id);
                    if (model != null && model.frames != null) {
                        File emoticonDir = StorageManager.getInst().getDirectory(".emoticon");
                        String emoticonRootPath = emoticonDir.getAbsolutePath();

                        // a configured delay keeps applying to the following frames
                        int delay = data.frameTimeDelay;
                        int len = model.frames.length;
                        // repeatCount counts extra passes: 0 plays the frames once, and 2 plays
                        // them three times.
                        for (int k = 0; k <= data.repeatCount; k++) {
                            for (int i = 0; i < len; i++) {
                                if (stamp != mStartTime) {
                                    return;
                                }
                                long decodePartStart = System.currentTimeMillis();
                                Bitmap bitmap = BitmapFactory.decodeFile(emoticonRootPath + File.separator + id + File.separator + model.frames[i]);
                                // A frame that fails to decode is skipped with no delay.
                                if (bitmap != null) {
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = MSG_SHOW_EMOTICON_ANIM;
                                    msg.obj = bitmap;
                                    mHandler.sendMessage(msg);
                                    // Decode time is subtracted to keep frame intervals near the
                                    // delay. With a delay of 80 ms, a 30 ms decode sleeps 50 ms
                                    // and a 90 ms decode does not sleep.
                                    long decodePartUsed = System.currentTimeMillis() - decodePartStart;

                                    // With frameTimeDelay 80 and configs {3→200}, frames 0 to 2
                                    // use 80 and later frames 200. Since delay is not reset
                                    // between passes, later passes use 200 from frame 0.
                                    if (model.configs != null && !model.configs.isEmpty() && model.configs.containsKey(i)) {
                                        delay = model.configs.get(i);
                                    }
                                    if (decodePartUsed < delay) {
                                        try {
                                            Thread.sleep(delay - decodePartUsed);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                }
                            }
                        }
                        // Reached only when the loops finish, so a worker stopped by a newer stamp
                        // never starts the exit animation; a null frame list skips it as well.
                        post(mEmoticonRunnable);
                    }
                }
            }).start();

            // Cancels an exit animation still pending or running from a previous play, so it
            // cannot hide the view after this play starts.
            removeCallbacks(mEmoticonRunnable);
            if (mEmoticonRunnable.mObjectAnimator != null) {
                mEmoticonRunnable.mObjectAnimator.end();
            }
            // initWithEmojiData hides the view while it is resized; it becomes visible just before
            // the entry animation.
            initWithEmojiData(mData);
            setVisibility(View.VISIBLE);
            loadAnim();

            Vibrator vibrator = (Vibrator) TPApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            // Waits 100 ms, vibrates 400, pauses 100, vibrates 400; -1 plays the pattern once.
            long[] pattern = {100, 400, 100, 400};
            vibrator.vibrate(pattern, -1);
        }
    }

    private void loadAnim() {
        if (mEmoticonType == EMOTICON_TYPE_DIALOG) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.emoticon_3d_in);
            startAnimation(animation);
        } else {
            // Example with a 1080 px screen width, mWidth 300 and 10 dp converting to 30 px:
            // targetX = 540 - 150 + 30 = 420, which centers the view and then shifts it right by
            // 10 dp.
            int targetX = ScreenSizeUtil.getScreenSize().widthPixels / 2 - mWidth / 2 + DimentionUtil.dip2px(getContext(), 10);
            int targetY = DimentionUtil.dip2px(getContext(), 30);

            int startX = targetX;
            int startY = targetY;
            if (mSourceView != null) {
                int[] location = new int[2];
                mSourceView.getLocationOnScreen(location);
                // Centers the view over the source: a 200x100 source at (100, 1500) with mWidth
                // 300 gives a start of (50, 1400).
                startX = location[0] + (mSourceView.getWidth() - mWidth) / 2;
                startY = location[1] + (mSourceView.getHeight() - mWidth) / 2;
            }

            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("x", (float) startX, (float) targetX);
            PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("y", (float) startY, (float) targetY);

            PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", (float) 0, (float) 1);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", (float) 0, (float) 1);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", (float) 0, (float) 1);

            // Over 400 ms the view fades in, scales from 0 to full size and moves from start to
            // target, all together.
            ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this, pvhAlpha, pvhScaleX, pvhScaleY, pvhX, pvhY).setDuration(400);
            objectAnimator.start();
        }
    }

    private void initWithEmojiData(Emoji3DData data) {
        setVisibility(GONE);
        // The view is square, with data.width in dp converted to pixels for both sides.
        mWidth = DimentionUtil.dip2px(getContext(), data.width);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mWidth, mWidth);
        setLayoutParams(lp);
    }

    @Override
    protected void onDetachedFromWindow() {
        setVisibility(GONE);
        // Zeroing the stamp stops a running worker at its next frame, and removing the runnable
        // keeps the exit animation from starting after detach.
        mStartTime = 0;
        removeCallbacks(mEmoticonRunnable);
        super.onDetachedFromWindow();
    }

    private static class EmoticonHandler extends Handler {
        /**
         * Held weakly so queued frames do not keep a discarded view alive.
         */
        private final WeakReference<EmoticonView> mEmoticonView;

        public EmoticonHandler(EmoticonView emoticonView) {
            mEmoticonView = new WeakReference<EmoticonView>(emoticonView);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_EMOTICON_ANIM) {
                EmoticonView emoticonView = mEmoticonView.get();
                Bitmap emoticonBmp = (Bitmap) msg.obj;
                // The new bitmap is set before the previous one is recycled, so the ImageView is
                // not left drawing a recycled bitmap.
                emoticonView.setImageBitmap(emoticonBmp);
                emoticonView.recycleCurrentBitmap();
                emoticonView.mCurrentBitmap = emoticonBmp;
            }
        }
    }

    /**
     * Exit animation: fades and scales the view to zero over 300 ms.
     */
    class EmoticonRunnable implements Runnable {
        ObjectAnimator mObjectAnimator;

        public void run() {
            PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", (float) 1, (float) 0);
            PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat("scaleX", (float) 1, (float) 0);
            PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat("scaleY", (float) 1, (float) 0);
            mObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(EmoticonView.this, pvhAlpha, pvhScaleX, pvhScaleY).setDuration(300);

            // 隐藏
            mObjectAnimator.addListener(new AnimationUtil.SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(GONE);
                    // Clearing the animator tells play3DEmoticon that no exit animation is
                    // running.
                    mObjectAnimator = null;
                    if (mEmoticonPlayListener != null) {
                        mEmoticonPlayListener.onEmoticonAnimCompleted();
                    }
                }
            });
            mObjectAnimator.start();
        }
    }

    private void recycleCurrentBitmap() {
        if (mCurrentBitmap != null && !mCurrentBitmap.isRecycled()) {
            mCurrentBitmap.recycle();
        }
    }
}
