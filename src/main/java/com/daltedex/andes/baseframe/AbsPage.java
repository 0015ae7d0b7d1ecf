package com.daltedex.andes.baseframe;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * <div> How to use or Implement this class </div>
 *
 * <ul>
 * <li>read getHeadView</li>
 * <li>read getBodyView</li>
 * </ul>
 */
public abstract class AbsPage {
    /**
     * Head view gets inflated when {@link #getHeadView()} is first called.
     * <p>
     * If you want to modify its subviews early, you can write
     *
     * <pre><code>
     * // In the page's constructor
     * public XXXPage() {
     *     ......
     *     getHeadView();
     * }
     * </code></pre>
     */
    protected View mHeadView;
    protected View mBodyView;
    protected Activity mActivity;

    public AbsPage(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * @return The body view to show in the screen.
     */
    protected abstract View inflateBodyView();

    /**
     * @return The head view to show in the screen.
     */
    protected abstract View inflateHeadView();

    /**
     * Handles the intent which starts the page.
     *
     * @param startIntent The intent which starts the page.
     * @return return {@code true} if belongs to the page. return {@code false} if this operation
     *         does not belong to this page.
     */
    protected abstract boolean handleIntent(Intent startIntent);

    protected abstract void onPageIn();

    protected abstract void onPageOut();

    protected abstract void onPageDestroy();

    protected abstract void onPageResume();

    protected abstract void onPagePause();

    protected void onWindowFocusChange(boolean isInteract) {
    }

    /**
     * Returns the head view, inflating it on the first call.
     *
     * @return the head view.
     * @throws NullPointerException if no head view could be inflated.
     */
    protected View getHeadView() {

        if (mHeadView == null) {
            mHeadView = inflateHeadView();
        }

        if (mHeadView == null) {
            throw new NullPointerException("The screen must have one head view");
        }

        return mHeadView;
    }


    /**
     * Returns the body view, inflating it on the first call. Inflation is synchronized
     * because the first call may come from two threads.
     *
     * @return The inflated body view.
     * @throws NullPointerException if no body view could be inflated.
     */
    protected View getBodyView() {

        synchronized (this) {
            if (mBodyView == null) {
                mBodyView = inflateBodyView();
            }
        }

        if (mBodyView == null) {
            throw new NullPointerException("The screen must have body head view");
        }

        return mBodyView;
    }

    /**
     *
     * @return {@code true} if it eats the event, otherwise {@code false}
     */
    protected boolean onBackPressed() {
        return false;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
