/*
 * Shows missed group calls in a list backed by GroupMessageCenterDisplayAdapter, with an
 * empty-state view whenever the list has no rows. A DBFlow content observer watches the
 * CallLogMetaInfo table. Each change posts one refresh of the adapter and the empty view onto the
 * main thread, and a burst of changes is folded into a single refresh. The observer and its
 * listener are set up in onCreate and removed in onDestroy.
 */
package com.daltedex.andes.ui.activity.calllog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.daltedex.andes.actionmanager.calllog.MissCallResponder;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.raizlabs.android.dbflow.runtime.FlowContentObserver;
import com.raizlabs.android.dbflow.sql.language.SQLCondition;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.Model;

public class GroupMessageCenterActivity extends TPBaseActivity {
    private static final String TAG = "GroupMessageCenterActivity";
    private ListView mGroupMessageListView;
    private Handler mMainThreadHandler;
    private GroupMessageCenterDisplayAdapter mDisplayAdapter;
    private FlowContentObserver mContentChangeObserver;
    private Runnable mContentChangeRunnable;
    private FlowContentObserver.OnModelStateChangedListener mContentChangeListener;
    private View mNoNotificationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setupContentView();
        mDisplayAdapter = new GroupMessageCenterDisplayAdapter(this);
        mGroupMessageListView = (ListView)findViewById(R.id.group_message_list_view);
        mGroupMessageListView.setAdapter(mDisplayAdapter);
        MissCallResponder.clearMissCallNotify(1);
        mNoNotificationView = findViewById(R.id.no_group_notification_show);
        // The first count comes from the adapter's initial query, before any change notice
        // arrives.
        mNoNotificationView.setVisibility(mDisplayAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mContentChangeObserver = new FlowContentObserver();
        mContentChangeObserver.registerForContentChanges(this, CallLogMetaInfo.class);
        // This is a static setting on FlowContentObserver, so it applies across the whole process,
        // not just to this observer.
        FlowContentObserver.setShouldForceNotify(true);
        mContentChangeListener = new FlowContentObserver.OnModelStateChangedListener() {
            @Override
            public void onModelStateChanged(Class<? extends Model> table, BaseModel.Action action, SQLCondition[] primaryKeyValues) {
                // The listener may be called off the main thread, which is why all view work is
                // posted through mMainThreadHandler.
                TLog.d(TAG, "onModelStateChanged: action = " + action + ", primaryKeyValues = " + primaryKeyValues);
                // coalesce bursts of changes into a single refresh on the main thread
                if (mContentChangeRunnable != null) {
                    // If three changes arrive before the main thread runs, each one cancels the
                    // refresh still pending, so only the last refresh runs.
                    mMainThreadHandler.removeCallbacks(mContentChangeRunnable);
                }
                mContentChangeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mDisplayAdapter.notifyDataSetChanged();
                        if (mDisplayAdapter.getCount() == 0) {
                            mNoNotificationView.setVisibility(View.VISIBLE);
                        } else {
                            mNoNotificationView.setVisibility(View.GONE);
                        }
                        // Clearing the field after running means the next change has no finished
                        // runnable left to cancel.
                        mContentChangeRunnable = null;
                    }
                };
                mMainThreadHandler.post(mContentChangeRunnable);
            }
        };
        mContentChangeObserver.addModelChangeListener(mContentChangeListener);
    }

    @Override
    protected void onDestroy() {
        TLog.d(TAG, "onDestroy");
        super.onDestroy();
        mContentChangeObserver.unregisterForContentChanges(this);
        // With the listener removed, no further refreshes are posted for this destroyed activity.
        mContentChangeObserver.removeModelChangeListener(mContentChangeListener);
    }

    private void setupContentView() {
        setContentView(R.layout.activity_group_message_center);
        ScreenSizeUtil.initStatusBarBackground(this);
        AndesNormalHeadBar headBar = (AndesNormalHeadBar)findViewById(R.id.head_bar);
        if (headBar != null) {
            headBar.setTitle(getString(R.string.group_miss_notification_center));
            headBar.setBackClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    finish();
                }
            });
        }
    }
}
