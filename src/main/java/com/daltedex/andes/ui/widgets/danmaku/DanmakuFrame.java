/*
 * Hosts the danmaku views. It owns a commander backed by a 30-item queue and, acting as its
 * animation delegate, adds a view per item at its channel's row and slides it across. Once an item
 * has moved far enough to be fully shown, its channel is handed back to the commander; when the
 * animation ends, the view is removed. Width defaults to the screen width and can be overridden
 * with setFrameWidth.
 */
package com.daltedex.andes.ui.widgets.danmaku;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.ScreenSizeUtil;

public class DanmakuFrame extends RelativeLayout implements IDanmakuAnimationDelegate
{
private static final String TAG = "DanmakuFrame";

	private DanmakuAnimationCommander mAnimationCommander;
	private int mFrameWidth;

	public DanmakuFrame(Context context)
	{
		super(context);
		setup();
	}

	public DanmakuFrame(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup();
	}

	public DanmakuFrame(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		setup();
	}

	private void setup()
	{
		mAnimationCommander = new DanmakuAnimationCommander(new DanmakuQueue(30), this);
		mFrameWidth = ScreenSizeUtil.getScreenSize().widthPixels;

	}


	public void enableAnimation(){
		mAnimationCommander.enableAnimation();
		this.setVisibility(VISIBLE);
	}

	public void disablePlayAnimation(){
		mAnimationCommander.disableAnimation();
		stopChildViewAnimation();
		// The commander marks the channels available first; then running child animations are
		// cleared and all views are dropped.
		removeAllViews();
		this.setVisibility(GONE);
	}

	private void stopChildViewAnimation() {
		int childCount = getChildCount();
		for(int i = 0; i < childCount; ++i){
			View childAt = getChildAt(i);
			if(childAt != null) {
				childAt.clearAnimation();
			}
		}
	}

	public void addDanmaku(IDanmakuItem danmakuShowInfo)
	{
		mAnimationCommander.postDanmakuItem(danmakuShowInfo);
	}

	public void setChannelCount(int count){
		mAnimationCommander.setDanmakuChannelCount(count);
	}

	public boolean isAnimationPlaying(){
		return mAnimationCommander.isAnimationPlaying();
	}

	public void setFrameWidth(int width)
	{
		mFrameWidth = width;
	}

	private int getChannelVelocity(int channelIndex)
	{
		return 5000 - channelIndex % 2 * 500;
	}


	@Override
	public void startAnimation(final int channelIndex, IDanmakuItem item)
	{
		final View danmakuView = item.generateDanmakuDisplayView();
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				item.getItemWidth(),
				item.getItemHeight()
		);

		// Rows are stacked by channel: height 60, channel 2 and offset 10 give a top margin of
		// 130.
		rlp.topMargin = item.getItemHeight() * channelIndex + item.getVerticalOffset();

		TLog.d(TAG, "startAnimation: item = " + item + ", channelIndex = " + channelIndex);
		// addView rejects a child that already has a parent, so a reused view is detached first.
		if (danmakuView.getParent() != null) {
			((ViewGroup)danmakuView.getParent()).removeView(danmakuView);
		}
		this.addView(danmakuView, rlp);
		final int distance = 2 * (mFrameWidth == 0 ? getMeasuredWidth() : mFrameWidth);

		// The view starts one width to the right, just past the right edge, and ends two widths to
		// the left. A 1080 px frame gives a move from 1080 to -2160.
		DanmakuTranslateAnimation animation = new DanmakuTranslateAnimation(item, distance / 2, -distance, rlp.topMargin, rlp.topMargin);

		if(channelIndex % 2 == 0) {
			// Integer division truncates first: distance 2160 gives 21 * 450 = 9450 ms. Odd
			// channels use 80% of that, 7560 ms, so they move faster.
			animation.setDuration(distance / 100 * 450);
		} else{
			animation.setDuration((int)(distance / 100 * 450 * 0.8));

		}

		animation.setInterpolator(new LinearInterpolator());

		animation.setDanmakuAnimationListener(new DanmakuTranslateAnimationListener()
		{
			@Override
			public void onAnimationStart()
			{}

			@Override
			public void onAnimationEnd()
			{

				TLog.d(TAG, "onAnimationEnd");
				danmakuView.clearAnimation();
				DanmakuFrame.this.removeView(danmakuView);
			}

			@Override
			public void onDanmakuTotallyShown()
			{
				TLog.d(TAG, "onDanmakuTotallyShown");
				// Frees the channel while this view is still moving, so the next item can follow
				// it on the same row.
				mAnimationCommander.onDanmakuChannelAvailable(channelIndex);

			}
		});

		danmakuView.startAnimation(animation);

	}

	@Override
	public void stopAnimation(int channel)
	{

	}
}
