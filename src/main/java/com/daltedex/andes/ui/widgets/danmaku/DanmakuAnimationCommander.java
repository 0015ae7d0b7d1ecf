/*
 * Assigns incoming danmaku items to a fixed set of channels and marks each channel busy while its
 * item plays. When no channel is free, items are queued in the data source. Free channels are
 * searched round-robin, starting after the last channel used. When a channel is reported free, the
 * next queued item plays there directly. The status list exists only after setDanmakuChannelCount,
 * which marks every channel available.
 */
package com.daltedex.andes.ui.widgets.danmaku;

import com.daltedex.andes.tools.debug.TLog;

import java.util.ArrayList;

public class DanmakuAnimationCommander
{
	private static final String TAG = "DanmakuAnimationCommander";
	private IDanmakuDataSource mDataSource;

	private enum ChannelStatus {
		AVAILABLE,
		BUSY,
	}
	
	private IDanmakuAnimationDelegate mAnimationDelegate;

	private int mDanmakuChannelCount;
	private ArrayList<ChannelStatus> mChannelStatus;

	private int mLastAnimationChannelIndex;
	private boolean mAnimationEnabled;

	public DanmakuAnimationCommander(IDanmakuDataSource dataSource, IDanmakuAnimationDelegate delegate) {
		mDataSource = dataSource;
		mAnimationDelegate = delegate;
	}

	public void postDanmakuItem(IDanmakuItem danmakuItem)
	{
		TLog.d(TAG, "postDanmakuItem: danmakuItem=[%s]", danmakuItem);
		if (danmakuItem == null || !mAnimationEnabled)
		{
			return;
		}

		int freeChannel = -1;
		// The search wraps. With 4 channels and last index 1, it checks 2 and 3, then resets to
		// the range 0..1 and checks 0 and 1. With last index 3, begin equals end and the scan
		// simply starts at 0.
		int begin = mLastAnimationChannelIndex + 1;
		int end = mDanmakuChannelCount;

		if(begin == end){
			begin = 0;
		}

		int num = 0;
		for (int i = begin; i < end && num < mDanmakuChannelCount
				; i += 1, ++num)
		{

			if (isDanmakuChannelAvailable(i))
			{
				freeChannel = i;
				break;
			}
			if(i + 1 == end && begin != 0){
				begin = 0;
				end = mLastAnimationChannelIndex + 1;
				// Set to -1 because the loop increment brings i to 0 next. num keeps counting, so
				// at most mDanmakuChannelCount channels are checked.
				i = -1;
			}
		}

		if (freeChannel == -1)
		{
			mDataSource.addData(danmakuItem);
			return;
		}

		playDanmakuAnimation(danmakuItem, freeChannel);
	}

	public void onDanmakuChannelAvailable(int channelIndex) {
		// A queued item goes straight onto the freed channel, which stays busy. The channel is
		// marked available only when pollData returns null.
		IDanmakuItem item = mDataSource.pollData();
		if (item != null)
		{
			playDanmakuAnimation(item, channelIndex);
		}
		else
		{
			mChannelStatus.set(channelIndex, ChannelStatus.AVAILABLE);
		}
	}

	public boolean isDanmakuChannelAvailable(int channelIndex) {
		return mChannelStatus.get(channelIndex) == ChannelStatus.AVAILABLE;
	}

	public void setDanmakuChannelCount(int danmakuChannelCount) {
		mDanmakuChannelCount = danmakuChannelCount;

		mChannelStatus = new ArrayList<>();

		for (int i = 0; i < mDanmakuChannelCount; i++)
		{
			mChannelStatus.add(i, ChannelStatus.AVAILABLE);
		}
	}

	public int getDanmakuChannelCount() {
		return mDanmakuChannelCount;
	}

	private void playDanmakuAnimation(IDanmakuItem item, int channelIndex){
		mChannelStatus.set(channelIndex, ChannelStatus.BUSY);
		mAnimationDelegate.startAnimation(channelIndex, item);
		mLastAnimationChannelIndex = channelIndex;
	}

	public void enableAnimation() {
		if(!mAnimationEnabled){
			mAnimationEnabled = true;
			for(int i = 0; i< mDanmakuChannelCount; ++i){
				// Gives each channel one queued item, if any remain from before disabling;
				// otherwise the channel is marked available.
				onDanmakuChannelAvailable(i);
			}
		}
	}

	public void disableAnimation() {
		if(mAnimationEnabled) {
			mAnimationEnabled = false;

			for (int i = 0; i < mDanmakuChannelCount; ++i) {
				mAnimationDelegate.stopAnimation(i);
				mChannelStatus.set(i, ChannelStatus.AVAILABLE);
			}
		}
	}

	/**
	 * Reports the enabled flag, not whether any animation is currently running.
	 */
	public boolean isAnimationPlaying(){
		return mAnimationEnabled;
	}
}
