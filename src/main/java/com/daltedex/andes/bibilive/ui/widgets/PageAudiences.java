/*
 * Shows a paged list of live-room audience members inside a pull-to-refresh frame and fetches each
 * page from NetEngine on a background AsyncTask. Showing the page or pulling down clears the
 * collected list and the timestamp cursor. Load-more keeps both, so the next query passes the last
 * stored timestamp. Each result is filtered against user ids already held, appended on the UI
 * thread and wrapped into EchoSeekResult entries for the adapter. The result then decides whether
 * the list or the empty placeholder is shown, and starting a query cancels the one before it.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.andview.refreshview.XRefreshView;
import com.andview.refreshview.XRefreshViewFooter;
import com.daltedex.andes.bibilive.model.HttpResponseLiveAudienceItem;
import com.daltedex.andes.echoseeking.EchoSeekResult;
import com.daltedex.andes.echoseeking.LiveAudienceAdapter;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;
import java.util.HashSet;

public class PageAudiences extends FrameLayout implements ILivePage {
    private static final String TAG = "PageAudiences";

    private RecyclerView mAudienceRecyclerView;

    /**
     * Users gathered across pages; replaced by a new list on refresh or show, then grown by each
     * finished query.
     */
    private ArrayList<UserInfo> mAudienceList = new ArrayList<UserInfo>();
    private LiveAudienceAdapter mAudienceAdapter;

    private QueryLiveAudienceTask mQueryLiveAudienceTask;

    private XRefreshView mRefreshFrame;
    /**
     * Cursor sent with every query; 0 means start over, and onPostExecute replaces it only when
     * the server reports a different timestamp.
     */
    private long mLastUpdateTimestamp = 0;

    private RelativeLayout mEmptyAudienceView;

    private XRefreshViewFooter mLoadMoreView;

    private String mLiveId;

    public PageAudiences(Context context) {
        super(context);
        setupContent();
    }

    public PageAudiences(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContent();
    }

    public PageAudiences(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContent();
    }

    private void setupContent() {
        inflate(getContext(), R.layout.page_audiences, this);

        mRefreshFrame = (XRefreshView) findViewById(R.id.refresh_frame);
        mRefreshFrame.setPullRefreshEnable(true);
        mRefreshFrame.setPullLoadEnable(true);
        mRefreshFrame.setAutoLoadMore(false);
        mRefreshFrame.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            /**
             * 开始刷新
             */
            @Override
            public void onRefresh() {
                TLog.d(TAG, "onRefresh");

                // Resetting list and cursor makes the next query start from scratch; the earlier
                // task is cancelled first, so its onPostExecute cannot append to this new list.
                mAudienceList = new ArrayList<UserInfo>();
                mLastUpdateTimestamp = 0;
                startQueryLiveAudienceTask();
            }

            @Override
            public void onLoadMore(boolean isSilence) {
                TLog.d(TAG, "onLoadMore:isSilence = " + isSilence);
                // Keeps list and cursor, so the results of this query are appended after what is
                // already shown.
                startQueryLiveAudienceTask();
            }

            @Override
            public void onRelease(float direction) {
                TLog.d(TAG, "onRelease:direction= " + direction);
            }

            @Override
            public void onHeaderMove(double headerMovePercent, int offsetY) {

            }
        });
        mRefreshFrame.enableReleaseToLoadMore(true);

        mAudienceRecyclerView = (RecyclerView) findViewById(R.id.audience_list);
        mAudienceRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts from an empty converted list; later data reaches it through
        // notifyUserInfoChange in onPostExecute.
        mAudienceAdapter = new LiveAudienceAdapter(getContext(), convertResult(mAudienceList), LiveAudienceAdapter.DATA_SOURCE_TYPE_LIVE_AUDIENCE);
        mAudienceRecyclerView.setAdapter(mAudienceAdapter);

        mLoadMoreView = new XRefreshViewFooter(getContext());
        mAudienceAdapter.setCustomLoadMoreView(mLoadMoreView);

        mEmptyAudienceView = (RelativeLayout) findViewById(R.id.empty_audience);
    }

    /**
     * AsyncTask.cancel makes a cancelled task run onCancelled instead of onPostExecute, so only
     * the latest query updates the list and the frame.
     */
    private void startQueryLiveAudienceTask() {
        if (mQueryLiveAudienceTask != null) {
            mQueryLiveAudienceTask.cancel(true);
        }
        mQueryLiveAudienceTask = new QueryLiveAudienceTask();
        mQueryLiveAudienceTask.execute();
    }

    @Override
    public void onShown() {
        TLog.d(TAG, "onShown");

        // Same reset as a pull-down, so every show reloads from the first page for the current
        // live id.
        mAudienceList = new ArrayList<UserInfo>();
        mLastUpdateTimestamp = 0;
        startQueryLiveAudienceTask();
    }

    @Override
    public void updateLiveId(String liveId) {
        mLiveId = liveId;
    }

    @Override
    public String getLiveId() {
        return mLiveId;
    }

    /**
     * Wraps each user in an EchoSeekResult with 0 as its second argument, keeping order; an empty
     * list gives an empty result.
     */
    private ArrayList<EchoSeekResult> convertResult(ArrayList<UserInfo> userInfoList) {
        ArrayList<EchoSeekResult> echoSeekResult = new ArrayList<>();
        for (UserInfo userInfo : userInfoList) {
            EchoSeekResult result = new EchoSeekResult(userInfo, 0);
            echoSeekResult.add(result);
        }

        return echoSeekResult;
    }

    private class QueryLiveAudienceTask extends AsyncTask<Void, Void, ArrayList<UserInfo>> {
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * writes visible on the UI thread.
         */
        private boolean mLastUpdateTimestampChanged = false;
        private boolean mQueryFailed = false;
        private long mResultTimestamp;
        @Override
        protected ArrayList<UserInfo> doInBackground(Void... params) {
            // Runs off the UI thread and reads mLiveId and mLastUpdateTimestamp as they are when
            // the task starts.
            HttpResponseLiveAudienceItem result =
                    NetEngine.getInst().queryLiveAudienceList(mLiveId, mLastUpdateTimestamp);

            ArrayList<UserInfo> userInfoList = new ArrayList<>();

            if (result != null) {
                // Ids already shown are collected so an overlapping page adds nothing twice; for
                // example, held ids {a, b} and a returned a, b, c add only c.
                HashSet<String> userIdSet = new HashSet<>();
                for (UserInfo userInfo : mAudienceList) {
                    userIdSet.add(userInfo.userId);
                }

                for (UserInfo userInfo : result.userInfos) {
                    if (!userIdSet.contains(userInfo.userId)) {
                        userInfoList.add(userInfo);
                    }
                }

                // A returned timestamp equal to the cursor leaves this false, which onPostExecute
                // reads as no new data.
                mLastUpdateTimestampChanged = mLastUpdateTimestamp != result.lastUpdatedTimestamp;

                mResultTimestamp = result.lastUpdatedTimestamp;
            } else {
                // A null response returns an empty list and marks the query as failed, so the
                // footer is not set to complete.
                mQueryFailed = true;
            }

            return userInfoList;
        }

        @Override
        protected void onPostExecute(ArrayList<UserInfo> userInfos) {
            // The cursor is changed here on the UI thread rather than in the background, where the
            // next task reads it.
            if (mLastUpdateTimestampChanged) {
                mLastUpdateTimestamp = mResultTimestamp;
            }
            mAudienceList.addAll(userInfos);
            mAudienceAdapter.notifyUserInfoChange(convertResult(mAudienceList));

            // Both indicators are stopped because either a pull-down or a load-more may have
            // started this task.
            mRefreshFrame.stopRefresh();
            mRefreshFrame.stopLoadMore();

            // For example, cursor 500 and result 500 with no failure give true, so load-more is
            // marked complete; a result of 620 gives false, which leaves further loading open.
            boolean noNewDataFromServer = !mQueryFailed && mAudienceList.size() >= 0 && !mLastUpdateTimestampChanged;
            mRefreshFrame.setLoadComplete(noNewDataFromServer);

            // Exactly one of the list frame and the empty placeholder is visible, depending on
            // whether any user has been gathered.
            mRefreshFrame.setVisibility(mAudienceList.isEmpty() ? View.GONE : View.VISIBLE);
            mEmptyAudienceView.setVisibility(mAudienceList.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
