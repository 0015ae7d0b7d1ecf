/*
 * Builds the header view for each tab of the sliding tab layout. The constructor fills three
 * arrays, one entry per tab, with the tab's title from resources, a one-character icon string and
 * the typeface to draw it in. buildTabHeader inflates the header layout into a new FrameLayout and
 * fills the icon and title for the given position. The TAB constants follow the same 0, 1, 2 order
 * as the pager's page indexes.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.video.views.VectorIconBasedButton;
import com.daltedex.walkietalkie.R;

public class BiBiLiveTabHeaderBuilder implements SlidingTabLayout.TabHeaderBuilder {

    private final static String TAG = "BiBiLiveTabHeaderBuilder";

    /**
     * Must stay in the same order as the pager's PAGE_INDEX constants so each header matches its
     * page.
     */
    private static final int TAB_COMMENT = 0;
    private static final int TAB_VOTE = 1;
    private static final int TAB_AUDIENCE = 2;
    private static final int TAB_COUNT = 3;

    private final Context mContext;
    private final String[] mTabNameArr;
    private final String[] mTabIconArr;
    private final Typeface[] mTypefaceArr;

    public BiBiLiveTabHeaderBuilder(Context context) {
        mContext = context;
        mTabNameArr = new String[TAB_COUNT];
        mTabNameArr[TAB_COMMENT] = context.getResources().getString(R.string.bibi_live_comment);
        mTabNameArr[TAB_VOTE] = context.getResources().getString(R.string.bibi_live_vote);
        mTabNameArr[TAB_AUDIENCE] = context.getResources().getString(R.string.bibi_live_audience);

        // Each entry is drawn with the typeface at the same index, so changing the typeface
        // changes which icon shows.
        mTabIconArr = new String[TAB_COUNT];
        mTabIconArr[TAB_COMMENT] = "f";
        mTabIconArr[TAB_VOTE] = "h";
        mTabIconArr[TAB_AUDIENCE] = "8";

        mTypefaceArr = new Typeface[TAB_COUNT];
        mTypefaceArr[TAB_COMMENT] = TouchPalTypeface.ICON2;
        mTypefaceArr[TAB_VOTE] = TouchPalTypeface.ICON2;
        mTypefaceArr[TAB_AUDIENCE] = TouchPalTypeface.ICON2;
    }

    /**
     * Called once per tab position; any position outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException from the arrays.
     */
    @Override
    public View buildTabHeader(int position) {
        FrameLayout tabHeaderRootView = new FrameLayout(mContext);
        View.inflate(mContext, R.layout.bibi_live_tab_header, tabHeaderRootView);
        VectorIconBasedButton iconView = tabHeaderRootView.findViewById(R.id.tab_header_icon);

        iconView.setText(mTypefaceArr[position], mTabIconArr[position]);

        TextView titleView = tabHeaderRootView.findViewById(R.id.tab_header_title);
        titleView.setText(mTabNameArr[position]);
        return tabHeaderRootView;
    }
}
