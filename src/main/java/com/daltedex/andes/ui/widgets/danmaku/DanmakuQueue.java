/*
 * Adapts a fixed-capacity circular FIFO, 30 items in DanmakuFrame, into the commander's backlog.
 * addData stores an item while every channel is busy, and pollData takes one back.
 */
package com.daltedex.andes.ui.widgets.danmaku;

import com.daltedex.andes.tools.datastructure.CircularFifoQueue;

public class DanmakuQueue implements IDanmakuDataSource
{
	private static final String TAG = "DanmakuQueue";

	private CircularFifoQueue<IDanmakuItem> mFifoQueue;


	public DanmakuQueue(int capacity)
	{
		mFifoQueue = new CircularFifoQueue<IDanmakuItem>(capacity);
	}

	@Override
	public void addData(IDanmakuItem item)
	{
		mFifoQueue.addItem(item);
	}

	@Override
	public IDanmakuItem pollData()
	{
		return mFifoQueue.remove();
	}
}
