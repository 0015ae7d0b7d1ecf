/*
 * Extends a translate animation so its listener also learns, once, when the item has travelled
 * farther than its own width, besides the usual start and end events.
 */
package com.daltedex.andes.ui.widgets.danmaku;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class DanmakuTranslateAnimation extends TranslateAnimation
{
	private static final String TAG = "DanmakuTranslateAnimation";

	private DanmakuTranslateAnimationListener mAnimationListener;

	private final float mFromXDelta;
	private final float mToXDelta;

	public DanmakuTranslateAnimation(final IDanmakuItem danmakuItem, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta)
	{
		super(fromXDelta, toXDelta, fromYDelta, toYDelta);

		mDanmakuItem = danmakuItem;

		mFromXDelta = fromXDelta;
		mToXDelta = toXDelta;
	}

	public void setDanmakuAnimationListener(DanmakuTranslateAnimationListener listener)
	{
		mAnimationListener = listener;
		// Replaces any listener set earlier on the base animation; repeat events are ignored.
		setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				if(mAnimationListener != null){
					mAnimationListener.onAnimationStart();
				}
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				if(mAnimationListener != null){
					mAnimationListener.onAnimationEnd();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});
	}

	/**
	 * Ensures onDanmakuTotallyShown fires at most once per animation object.
	 */
	private boolean mHasNotified = false;
	private final IDanmakuItem mDanmakuItem;

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
	{
		super.applyTransformation(interpolatedTime, t);
		if(!mHasNotified){
			// Distance is a fraction of the total travel. From 1080 to -2160 is 3240, so a 300 px
			// item triggers the callback once interpolatedTime passes about 0.093.
			float shownDistance = Math.abs(mToXDelta - mFromXDelta) * interpolatedTime;
			if(shownDistance > mDanmakuItem.getItemWidth()){

				mHasNotified = true;
				if(mAnimationListener != null){
					mAnimationListener.onDanmakuTotallyShown();
				}
			}
		}
	}
}
