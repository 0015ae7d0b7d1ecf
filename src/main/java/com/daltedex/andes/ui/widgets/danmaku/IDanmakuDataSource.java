/*
 * Backlog for items posted while no channel is free; pollData returns the next one.
 */
package com.daltedex.andes.ui.widgets.danmaku;

public interface IDanmakuDataSource
{
	void addData(IDanmakuItem item);
	IDanmakuItem pollData();
}
