package com.daltedex.andes.ui.widgets;

import android.os.Handler;

public class CountDownWidget {
    /**
     * Receive ticking events from a countdown timer
     */
    public interface ITicker {
        /**
         * {@code onStart()} would be called by countdown widget before start ticking.
         * Paired with {@code onFinish()}.
         */
        void onStart();

        /**
         * {@code onFinish()} would be called by countdown widget once it has completed ticking.
         * Paired with {@code onStart()}.
         */
        void onFinish();

        /**
         * {@code onTick()} would be called by timer each time interval, if timer has not stopped.
         *
         * @param remainingTickCount Remaining tick count to finish. It will keep decreasing until
         *                           reaching 0, implying that this timer has completed ticking.
         *                           Total tick count = Total duration / (interval between ticks)
         */
        void onTick(int remainingTickCount);

        /**
         * {@code onCancel()} would be called right after {@code onFinish()} when the countdown
         * is canceled.
         */
        void onCancel();

        /**
         * {@code getTotalDuration()} should be implemented to fill with the total duration of
         * UI tick handler. Note the unit is in milliseconds, reusing time unit from start time.
         * @return Total duration in milliseconds.
         */
        long getTotalDuration();

        /**
         * {@code getInterval()} should be implemented to fill with the interval of UI tick handler.
         * Note the unit is in milliseconds, reusing time unit from start time.
         * @return Interval in milliseconds. For each interval, {@code onTick()} would be called
         *         once.
         */
        long getInterval();
    }

    private ITicker mUiTickHandler;
    private CountDownTicker mCountDownTicker;

    public CountDownWidget(final ITicker uiTickHandler) {
        mUiTickHandler = uiTickHandler;

        mCountDownTicker = new CountDownTicker(mUiTickHandler.getTotalDuration(),
                mUiTickHandler.getInterval(), new Handler());
    }

    public void startCountDownTick() {
        mCountDownTicker.start();

        if (mUiTickHandler != null) {
            mUiTickHandler.onStart();
        }
    }

    public void cancelCountDownTick() {
        mCountDownTicker.stop();

        if (mUiTickHandler != null) {
            mUiTickHandler.onCancel();
        }
    }

    public boolean isTicking() {
        return mCountDownTicker.isTicking();
    }

    /**
     * Only allowing UI ticker to replace. CountDown ticker can only be replaced when restarting
     * newly an instance
     */
    public void replaceUiTickHandler(ITicker newTicker) {
        mUiTickHandler = newTicker;
    }

    public long getTotalDuration() {
        return mUiTickHandler.getTotalDuration();
    }
    
    private class CountDownTicker {
        private final long mTotalDuration;
        private final long mInterval;
        private final Handler mHandler;

        private CountDownRunnable mCountDownRunnable;
        private boolean mIsTicking;
        private int mCurrentTickCount;

        public CountDownTicker(long totalDuration, long interval, Handler handler) {
            mTotalDuration = totalDuration;
            mInterval = interval;
            mHandler = handler;

            mCountDownRunnable = new CountDownRunnable();
            mIsTicking = false;
            mCurrentTickCount = 0;
        }

        public void start() {
            mIsTicking = true;
            mCurrentTickCount = 0;

            mHandler.post(mCountDownRunnable);
        }

        public void stop() {
            mIsTicking = false;

            mHandler.removeCallbacks(mCountDownRunnable);

            if (mUiTickHandler != null) {
                mUiTickHandler.onFinish();
            }
        }

        public boolean isTicking() {
            return mIsTicking;
        }

        private class CountDownRunnable implements Runnable {
            @Override
            public void run() {
                mCurrentTickCount++;

                if (mUiTickHandler != null && mInterval != 0) {
                    int tickUntilFinish = (int)((mTotalDuration - mInterval * mCurrentTickCount)
                            / mInterval);
                    mUiTickHandler.onTick(tickUntilFinish);
                }

                if (mInterval != 0 && (mCurrentTickCount < (mTotalDuration / mInterval))) {
                    mHandler.postDelayed(this, mInterval);
                } else {
                    stop();
                }
            }
        }
    }
}
