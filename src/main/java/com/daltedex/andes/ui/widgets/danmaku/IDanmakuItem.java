/*
 * Describes an item's size, vertical offset, and the view that displays it.
 */
package com.daltedex.andes.ui.widgets.danmaku;

import android.view.View;

public interface IDanmakuItem
{
	int getItemWidth();
	int getItemHeight();

	int getVerticalOffset();

	View generateDanmakuDisplayView();
}
