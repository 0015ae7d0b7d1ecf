package com.daltedex.andes.tools.uiwidget;

/**
 * Lets a view attach a BadgeView, show it (optionally with a number) and hide it.
 */
public interface IBadgeParent {
    void addBadge(BadgeView badgeView);
    void showBadge();
    void dismissBadge();
    void showBadge(int number);
}
