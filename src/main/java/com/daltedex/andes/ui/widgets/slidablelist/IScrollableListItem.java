/*
 * Contract for a list row that can be dragged sideways, with thresholds, scroll steps, a
 * slide-away callback and open or closed state.
 */
package com.daltedex.andes.ui.widgets.slidablelist;

import android.widget.AdapterView;

/**
 * The interface for defining a scrollable list item.
 */
public interface IScrollableListItem {
    boolean isItemClosed();

    void onReleaseTouch();

    float getScrollXThresholdMin();

    float getScrollXThresholdMax();

    void performScroll(float deltaX, int scrollType);

    void onItemSlideAway(AdapterView<?> listView, int position, boolean direction_left);

    void closeItem();
}
