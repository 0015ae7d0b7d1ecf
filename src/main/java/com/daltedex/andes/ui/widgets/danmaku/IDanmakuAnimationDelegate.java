/*
 * Starts or stops the animation of an item on a numbered channel.
 */
package com.daltedex.andes.ui.widgets.danmaku;

public interface IDanmakuAnimationDelegate
{
	void startAnimation(int channel, IDanmakuItem item);
	void stopAnimation(int channel);
}
