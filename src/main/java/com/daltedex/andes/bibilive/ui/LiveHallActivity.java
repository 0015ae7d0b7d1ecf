/*
 * Shows the list of live broadcasts and keeps it refreshed through BiBiLiveManager. onCreate
 * builds the header, whose back action closes the screen and whose action icon opens
 * LiveSetupActivity, then places a pinned-header list inside a pull-down view. Both a pull gesture
 * and each onResume call queryBiBiLiveList for "ALL", with this activity as the listener. The
 * third argument is true on a pull, but on resume it is true only when more than a minute has
 * passed since the last result. Results arrive in onBiBiLiveListUpdated, which hands the list to
 * the adapter and records the time of the result in a static field.
 */
package com.daltedex.andes.bibilive.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.daltedex.andes.bibilive.control.BiBiLiveManager;
import com.daltedex.andes.bibilive.model.BiBiLiveItem;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.tools.uitools.PinnedHeaderListView;
import com.daltedex.andes.tools.uitools.PullDownView;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class LiveHallActivity extends Activity implements BiBiLiveManager.IBiBiLiveListUpdateListener {

    private static final String TAG = "LiveHallActivity";

    private PullDownView mPullDownView;

    private PinnedHeaderListView mPinnedHeaderListView;

    private LiveItemDisplayAdapter mDisplayAdapter;

    /**
     * One minute in milliseconds: 60 * 1000 = 60000.
     */
    private static final long QUERY_RESULT_TIMEOUT_THRESHOLD = 60 * 1000;

    /**
     * Static, so the time of the last received list outlives a single activity instance; the
     * starting value of zero makes the first onResume in the process count as timed out.
     */
    private static long sLastQueryTimestamp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TLog.d(TAG, "onCreate");
        setContentView(SkinManager.getInst().inflate(this, R.layout.activity_live_hall));
        ScreenSizeUtil.initStatusBarBackground(this);

        setupHeader();

        setupContent();
    }


    private void setupHeader() {
        AndesNormalHeadBar headBar = (AndesNormalHeadBar) findViewById(R.id.head_bar);
        //setup back click
        headBar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //setup title
        headBar.setTitle(getString(R.string.bibi_live_entrance));
        headBar.setActionIcon(TouchPalTypeface.ICON2, "k");
        headBar.setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LiveHallActivity.this, LiveSetupActivity.class));
            }
        });
    }

    private void setupContent() {
        mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
        mPinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.live_list);
        mDisplayAdapter = new LiveItemDisplayAdapter(this);
        mPinnedHeaderListView.setAdapter(mDisplayAdapter);
        View pinnedHeadView = SkinManager.getInst().inflate(this, R.layout.pinned_head_layout);
        pinnedHeadView.setLayoutParams(LayoutParaUtil.wrapVertical());
        mPinnedHeaderListView.setPinnedHeaderView(pinnedHeadView);
        // The pull-down view wraps the list, so a pull on the list reaches onJump below.
        mPullDownView.setListView(mPinnedHeaderListView);

        mPullDownView.setOnJumpListener(new PullDownView.PullToJumpListener() {
            @Override
            public void onJump() {
                // A pull always passes true, whereas onResume passes true only after the timeout.
                BiBiLiveManager.getInst().queryBiBiLiveList("ALL",
                        LiveHallActivity.this,
                        true);
            }
        });
        mPullDownView.setPullEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TLog.d(TAG, "onResume");

        // Example: a result received 30000 ms ago gives false; one received 61000 ms ago gives
        // true.
        boolean isTimeout =
                System.currentTimeMillis() - sLastQueryTimestamp > QUERY_RESULT_TIMEOUT_THRESHOLD;
        BiBiLiveManager.getInst().queryBiBiLiveList("ALL",
                LiveHallActivity.this, isTimeout);
    }

    @Override
    public void onBiBiLiveListUpdated(ArrayList<BiBiLiveItem> liveList) {
        mDisplayAdapter.notifyLiveListChanged(liveList);
        // The time is taken when results arrive, not when a query is sent, so an onResume before
        // any reply still compares against the older time.
        sLastQueryTimestamp = System.currentTimeMillis();
    }
}
