// Stand-in for the XRefreshView pull-to-refresh library's load-more footer (no registry serves the
// library): one line telling the load-more state.
package com.andview.refreshview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class XRefreshViewFooter extends LinearLayout {
    static final int STATE_NORMAL = 0;
    static final int STATE_READY = 1;
    static final int STATE_LOADING = 2;
    static final int STATE_COMPLETE = 3;

    private final TextView mHint;
    int mState = STATE_NORMAL;

    public XRefreshViewFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        mHint = new TextView(context);
        addView(mHint);
        setState(STATE_NORMAL);
    }

    /**
     * The library's footer gets its states through a callback interface with one method per state;
     * this stub takes a package-private int instead.
     */
    void setState(int state) {
        mState = state;
        switch (state) {
            case STATE_READY:
                mHint.setText("Release to load more");
                break;
            case STATE_LOADING:
                mHint.setText("Loading…");
                break;
            case STATE_COMPLETE:
                mHint.setText("No more");
                break;
            default:
                mHint.setText("Pull up to load more");
                break;
        }
    }
}
