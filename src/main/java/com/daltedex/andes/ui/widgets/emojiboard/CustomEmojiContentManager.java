/*
 * Drives a record-and-playback button panel for a custom emoji by mapping touches on one image to
 * a four-state machine: normal, recording, playing and stopped. Holding the image for 300 ms in
 * the normal state starts recording through a delayed runnable, and releasing it ends recording.
 * Later taps toggle between playing and stopped. Each transition goes through changeState, which
 * redraws the views, and is reported to a ContentButtonInterface. Two CountDownTimers update the
 * time text, blink the record icon and advance the progress ring. mCurrentStatus is the shared
 * state that the touch listener, both timers and the start/stop methods read to decide which
 * transitions are allowed.
 */
package com.daltedex.andes.ui.widgets.emojiboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class CustomEmojiContentManager {
    public static final String TAG = "CustomEmojiContentManager";

    /**
     * Recording is capped at 15000 ms. The 500 ms record tick lets the record icon blink once per
     * second, the 30 ms play tick keeps the progress ring smooth, and the 300 ms hold is what
     * separates a long press from a tap.
     */
    public static final long MAX_RECORD_TIME = 15 * 1000;
    public static final long RECORD_INTERVAL = 500;
    public static final long PLAY_INTERVAL = 30;
    public static final long LONG_PRESS_DURATION = 300;

    public static final int RECORD_STATUS_NORMAL = 0;
    public static final int RECORD_STATUS_RECORD = 1;
    public static final int RECORD_STATUS_PLAYING = 2;
    public static final int RECORD_STATUS_STOP = 3;

    private TextView mTimeCountDownTextView;
    private TextView mPressHintTextView;
    private EmojiCircularProgress mProgress;
    private TextView mRecordHintView;
    private ImageView mBodyView;
    private View mRecordIconView;
    private View mActionView;
    private View mRootView;

    private Context mCtx;
    private RecordCountDownTimer mRecordCountDownTimer;
    private PlayCountDownTimer mPlayCountDownTimer;
    private ContentButtonInterface mInterface;

    /**
     * Written only by changeState; every start/stop method checks it first, so a call made in the
     * wrong state does nothing beyond cancelling its timer.
     */
    private int mCurrentStatus;

    /**
     * Schedules mLongPressRunnable on ACTION_DOWN; stopRecord removes it, so a release before 300
     * ms never starts recording.
     */
    private Handler mHandler = new Handler();

    /**
     * Returns true for every event, consuming the whole gesture so this listener keeps receiving
     * the UP or CANCEL that ends a press.
     */
    private View.OnTouchListener mBodyTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Only the normal state arms the long press; playing and stopped react at once
                    // on DOWN instead, so a tap toggles playback.
                    if (mCurrentStatus == RECORD_STATUS_NORMAL) {
                        mHandler.postDelayed(mLongPressRunnable, LONG_PRESS_DURATION);
                    }
                    if (mCurrentStatus == RECORD_STATUS_PLAYING) {
                        stopPlay();
                    } else if (mCurrentStatus == RECORD_STATUS_STOP) {
                        startPlay();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // If recording hit the 15 s cap, onFinish has already moved to STOP, so the
                    // release is ignored here. A release at 200 ms, while still NORMAL, only
                    // cancels the pending runnable and redraws the normal state.
                    if (mCurrentStatus == RECORD_STATUS_RECORD || mCurrentStatus == RECORD_STATUS_NORMAL) {
                        stopRecord();
                    }
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    };

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View view) {
            // Passes the click to the GrowingIO agent before it is handled.
            VdsAgent.onClick(this, view);
            switch (view.getId()) {
                case R.id.reset:
                    if (null != mInterface) {
                        // The UI is put back into the normal state before the host's reset
                        // callback runs.
                        changeState(RECORD_STATUS_NORMAL);
                        mInterface.reset();
                    }
                    break;
                case R.id.magic:
                    if (null != mInterface) {
                        mInterface.magic();
                    }
                    break;
            }
        }
    };

    /**
     * The view tree is inflated here, so getRootView is usable right after construction.
     */
    public CustomEmojiContentManager(Context context, ContentButtonInterface face) {
        mCtx = context;
        mInterface = face;
        initRootView();
    }

    private Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            startRecord();
        }
    };

    /**
     * Inflates the layout through SkinManager and looks up the views. It wires the touch and click
     * listeners and gives the reset and magic icons an icon-font typeface and glyph. It ends in
     * the normal state so visibility starts consistent.
     */
    private void initRootView() {
        mRootView = SkinManager.getInst().inflate(mCtx, R.layout.content_layout_custom_emoji);
        mRecordIconView = mRootView.findViewById(R.id.record_icon);
        mTimeCountDownTextView = (TextView) mRootView.findViewById(R.id.time_text);
        mBodyView = (ImageView) mRootView.findViewById(R.id.button_image);
        mProgress = (EmojiCircularProgress) mRootView.findViewById(R.id.progress_border);
        mRecordHintView = (TextView) mRootView.findViewById(R.id.record_hint);
        mActionView = mRootView.findViewById(R.id.action_layout);

        mBodyView.setOnTouchListener(mBodyTouchListener);
        mBodyView.setOnClickListener(mClickListener);
        mPressHintTextView = (TextView) mRootView.findViewById(R.id.press_hint);

        mActionView.findViewById(R.id.reset).setOnClickListener(mClickListener);
        mActionView.findViewById(R.id.magic).setOnClickListener(mClickListener);

        ((TextView) mActionView.findViewById(R.id.reset_icon)).setTypeface(TouchPalTypeface.ICON2);
        ((TextView) mActionView.findViewById(R.id.reset_icon)).setText("Y");
        ((TextView) mActionView.findViewById(R.id.magic_icon)).setTypeface(TouchPalTypeface.ICON2);
        ((TextView) mActionView.findViewById(R.id.magic_icon)).setText("X");

        changeState(RECORD_STATUS_NORMAL);
    }

    public View getRootView() {
        return mRootView;
    }

    /**
     * First hides the record icon, action bar, progress ring and hint, and shows either the press
     * hint (normal) or the time text (any other state). Each case then re-shows only what its
     * state needs; a value outside the four constants leaves just the time text visible.
     */
    public void changeState(int state) {
        mCurrentStatus = state;
        mRecordIconView.setVisibility(View.GONE);
        mActionView.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mRecordHintView.setVisibility(View.GONE);
        mPressHintTextView.setVisibility(state == RECORD_STATUS_NORMAL ? View.VISIBLE : View.GONE);
        mTimeCountDownTextView.setVisibility(state == RECORD_STATUS_NORMAL ? View.GONE : View.VISIBLE);
        TLog.d(TAG, "changeState: state = " + state);
        switch (state) {
            case RECORD_STATUS_NORMAL:
                mBodyView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.custom_emoji_button_normal));
                mTimeCountDownTextView.setVisibility(View.GONE);
                // The hint stays VISIBLE with a blank space rather than GONE, so it still takes up
                // its place in the layout.
                mRecordHintView.setText(" ");
                mRecordHintView.setVisibility(View.VISIBLE);
                mTimeCountDownTextView.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_540));
                break;
            case RECORD_STATUS_RECORD:
                mBodyView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.custom_emoji_button_record));
                mRecordHintView.setVisibility(View.VISIBLE);
                mRecordIconView.setVisibility(View.VISIBLE);
                mRecordHintView.setText(mCtx.getString(R.string.custom_emoji_record_hint));
                // Recording starts at 00:00; the record timer then overwrites it with the
                // remaining seconds.
                mTimeCountDownTextView.setText(getTimeText(0));
                mTimeCountDownTextView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        DimentionUtil.getDimen(R.dimen.basic_text_size_3));
                mTimeCountDownTextView.setTextColor(SkinManager.getInst().getColor(R.color.custom_emoji_time_text_color));
                break;
            case RECORD_STATUS_PLAYING:
                Drawable drawable = SkinManager.getInst().getDrawable(R.drawable.custom_emoji_button_stop);
                mBodyView.setImageDrawable(drawable);
                // Measures with UNSPECIFIED specs to get the stop drawable's natural width before
                // layout, so the progress ring canvas matches the button size.
                mBodyView.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                mProgress.setCanvasSize(mBodyView.getMeasuredWidth());
                mActionView.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.VISIBLE);
                mProgress.setProgress(0);
                mTimeCountDownTextView.setText(getTimeText(0));
                mProgress.invalidate();
                break;
            case RECORD_STATUS_STOP:
                mBodyView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.custom_emoji_button_play));
                mActionView.setVisibility(View.VISIBLE);
                mTimeCountDownTextView.setText(getTimeText(0));
                break;
        }
    }

    /**
     * Pads one-digit values: 5 gives "00:05" and 12 gives "00:12".
     */
    private String getTimeText(int second) {
        return second < 10 ? String.format("00:0%d", second) : String.format("00:%d", second);
    }

    /**
     * Cancels any earlier play timer so only one ever ticks. Playback then starts only from STOP,
     * timed by the host's getCustomEmojiDuration in milliseconds.
     */
    public void startPlay() {
        TLog.i(TAG, "start play with current status : " + mCurrentStatus);
        if (null != mPlayCountDownTimer) {
            mPlayCountDownTimer.cancel();
            mPlayCountDownTimer = null;
        }
        if (mCurrentStatus == RECORD_STATUS_STOP) {
            mPlayCountDownTimer = new PlayCountDownTimer(mInterface.getCustomEmojiDuration(), PLAY_INTERVAL);
            mPlayCountDownTimer.start();
            changeState(RECORD_STATUS_PLAYING);
            mInterface.startPlay();
        }
    }

    /**
     * Also runs from PlayCountDownTimer.onFinish, so reaching the end of playback returns the
     * panel to STOP just as a tap does.
     */
    public void stopPlay() {
        TLog.i(TAG, "stop play with current status : " + mCurrentStatus);
        if (null != mPlayCountDownTimer) {
            mPlayCountDownTimer.cancel();
            mPlayCountDownTimer = null;
        }
        if (mCurrentStatus == RECORD_STATUS_PLAYING) {
            changeState(RECORD_STATUS_STOP);
            mInterface.stopPlay();
        }
    }

    /**
     * Reached only through mLongPressRunnable; it starts a 15 s countdown and then tells the host
     * to record.
     */
    private void startRecord() {
        TLog.i(TAG, "start record with current status : " + mCurrentStatus);
        if (null != mRecordCountDownTimer) {
            mRecordCountDownTimer.cancel();
            mRecordCountDownTimer = null;
        }
        if (mCurrentStatus == RECORD_STATUS_NORMAL) {
            mRecordCountDownTimer = new RecordCountDownTimer(MAX_RECORD_TIME, RECORD_INTERVAL);
            mRecordCountDownTimer.start();
            changeState(RECORD_STATUS_RECORD);
            mInterface.startRecord();
        }
    }

    /**
     * Reached on release and from the record timer's onFinish. Only a real recording moves to STOP
     * and notifies the host; from any other state it falls back to NORMAL without a callback.
     */
    private void stopRecord() {
        TLog.i(TAG, "stop record with current status : " + mCurrentStatus);
        mHandler.removeCallbacks(mLongPressRunnable);
        if (null != mRecordCountDownTimer) {
            mRecordCountDownTimer.cancel();
            mRecordCountDownTimer = null;
        }
        if (mCurrentStatus == RECORD_STATUS_RECORD) {
            changeState(RECORD_STATUS_STOP);
            mInterface.stopRecord();
        } else {
            changeState(RECORD_STATUS_NORMAL);
        }
    }

    private class PlayCountDownTimer extends CountDownTimer {
        /**
         * Total play length in ms, kept so each tick can compute elapsed time.
         */
        public long duration;

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *   to {@link #start()} until the countdown is done and {@link #onFinish()}
         *   is called.
         * @param countDownInterval The interval along the way to receive
         *   {@link #onTick(long)} callbacks.
         */
        public PlayCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            duration = millisInFuture;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Elapsed seconds, shifted by one so the first second reads 00:01. With duration 3000
            // and 2970 ms left, (30 / 1000) + 1 = 1.
            long time = (duration - millisUntilFinished) / 1000 + 1;
            // Ticks that arrive after the state has changed are dropped.
            if (mCurrentStatus == RECORD_STATUS_PLAYING) {
                if (null != mTimeCountDownTextView) {
                    mTimeCountDownTextView.setText(getTimeText((int)time));
                }
                if (null != mProgress) {
                    // Multiplies before dividing to keep long precision: 1500 ms elapsed of 3000
                    // gives MAX_PROGRESS / 2.
                    int process = (int)((duration - millisUntilFinished) * EmojiCircularProgress.MAX_PROGRESS / duration);
                    mProgress.setProgress(process);
                }
            }
        }

        @Override
        public void onFinish() {
            stopPlay();
        }
    }

    private class RecordCountDownTimer extends CountDownTimer {

        /**
         * Flipped on each 500 ms tick so the record icon blinks.
         */
        public boolean mHintIconVisible = true;
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *   to {@link #start()} until the countdown is done and {@link #onFinish()}
         *   is called.
         * @param countDownInterval The interval along the way to receive
         *   {@link #onTick(long)} callbacks.
         */
        public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (null != mTimeCountDownTextView) {
                // Shows remaining whole seconds, truncated: 14500 ms left gives 14, shown as
                // "00:14".
                mTimeCountDownTextView.setText(getTimeText((int)(millisUntilFinished / 1000)));
            }

            // Shows the icon on one tick and hides it on the next.
            mRecordIconView.setVisibility(mHintIconVisible ? View.VISIBLE : View.GONE);
            mHintIconVisible = !mHintIconVisible ? true : false;
        }

        @Override
        public void onFinish() {
            // At the 15 s cap, recording ends exactly as if the finger had been lifted.
            stopRecord();
        }
    }

    /**
     * Host callbacks for each transition. getCustomEmojiDuration supplies the play length in
     * milliseconds used as the play timer's span.
     */
    public interface ContentButtonInterface {
        void startRecord();
        void stopRecord();
        void reset();
        void magic();
        void startPlay();
        void stopPlay();
        int getCustomEmojiDuration();
    }
}
