/*
 * Callbacks from DanmakuTranslateAnimation: start, end, and the item being fully shown.
 */
package com.daltedex.andes.ui.widgets.danmaku;

public interface DanmakuTranslateAnimationListener
{
	void onAnimationStart();
	void onAnimationEnd();

	void onDanmakuTotallyShown();

}
