/*
 * Runs the chats tab: a list of call-log and message entries with a scrolling banner as its
 * header, an empty-list placeholder, a delayed bad-network hint and an optional loading mask.
 * inflateBodyView builds the views and registers every listener, and onPageDestroy unregisters
 * them. The list refreshes through the adapter's notifyDataSetChanged from several sources:
 * database model changes, call-log status callbacks, user and group info changes, and
 * onChatMessageChange. Online state reaches onOnlineStateChanged in two ways: a service query sent
 * a few seconds after the page comes in, and a broadcast. Both paths post their UI work through
 * mMainThreadHandler.
 */
package com.daltedex.andes.baseframe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.asyncmessage.AsyncVoiceNotificationHelper;
import com.daltedex.andes.actionmanager.calllog.MissCallResponder;
import com.daltedex.andes.actionmanager.chatmessage.ChatMessageNotificationManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.MainProcessUIResponder;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.model.metainfo.CallLogMetaInfo;
import com.daltedex.andes.model.metainfo.GlideRequestMetaInfo;
import com.daltedex.andes.model.metainfo.ICallLogStatusChangeListener;
import com.daltedex.andes.model.metainfo.IGroupMetaInfoChangeListener;
import com.daltedex.andes.model.metainfo.IUserMetaInfoChangeListener;
import com.daltedex.andes.model.metainfo.MessageReminderMetaInfo;
import com.daltedex.andes.presentation.PresentationClient;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.component.SafeBroadcastReceiver;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.calllog.CallLogListView;
import com.daltedex.andes.ui.activity.miscellany.BadNetworkHintActivity;
import com.daltedex.andes.ui.activity.miscellany.IOnlineStateChangeListener;
import com.daltedex.andes.ui.activity.miscellany.OnlineStateQueryResultHandler;
import com.daltedex.andes.ui.widgets.IPressableTouchListener;
import com.daltedex.andes.ui.widgets.ScrollBannerView;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.walkietalkie.R;
import com.raizlabs.android.dbflow.runtime.FlowContentObserver;
import com.raizlabs.android.dbflow.sql.language.SQLCondition;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.Model;

/**
 * Takes part in three listener contracts: call-log status through MainProcessUIResponder, and user
 * and group info through their managers. It receives online state directly, both from the
 * broadcast receiver and from the result handler passed to the query service.
 */
public class PageChats extends SearchSupportedPage implements IOnlineStateChangeListener, ICallLogStatusChangeListener,
        IUserMetaInfoChangeListener, IGroupMetaInfoChangeListener
{

    private static final String TAG = "PageChats";
    /**
     * Delay in milliseconds after which a shown loading mask removes itself, even if no user or
     * group info change has arrived.
     */
    private static final int LOADING_MASK_TIMEOUT_THRESHOLD = 5000;

    private CallLogListView mCallLogListView;
    private RelativeLayout mBadNetworkHint;

    /**
     * Placeholder that is shown only while the adapter reports zero entries.
     */
    private View      mNoCallLogView;
    private CallLogDisplayAdapter mCallLogDisplayAdapter;

    private Handler mMainThreadHandler;
    private FlowContentObserver mContentChangeObserver;
    private FlowContentObserver.OnModelStateChangedListener mContentChangeListener;

    /**
     * Holds the refresh that is posted and has not yet run. It is null once that refresh has run,
     * and the model-change listener uses it to collapse bursts of changes into one refresh.
     */
    private Runnable mContentChangeRunnable;

    private QueryOnlineStateRunnable mQueryOnlineStateRunnable;
    private OnlineStateChangeBroadcastReceiver mOnlineStateChangeBroadcastReceiver;
    private IntentFilter mIntentFilter;
    /**
     * Posted one second after an offline report. It is cancelled by any newer online-state report,
     * so a brief drop never shows the hint.
     */
    private Runnable mShowBadNetworkHintRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mBadNetworkHint.setVisibility(View.VISIBLE);
        }
    };

    private RelativeLayout mLoadingMaskViewGroup;
    private LoadingMaskTimeoutRunnable mLoadingMaskTimeoutRunnable = new LoadingMaskTimeoutRunnable();
    /**
     * Set from outside through setShowLoadingMaskView. onPageIn reads it to decide whether to show
     * the mask, and dismissLoadingMaskView clears it, so the mask appears at most once per
     * request.
     */
    private boolean mShowLoadingMaskView = false;

    private ScrollBannerView mScrollBannerView;

    @Override
    protected int getLayoutIdPageHead()
    {
        return R.layout.page_one_head;
    }

    @Override
    protected int getPageIndex()
    {
        return 0;
    }

    @Override
    protected int getLayoutIdPageBody()
    {
        return R.layout.page_one_body;
    }

    @Override
    protected int getSearchEditTextLayoutId()
    {
        return R.id.info_search;
    }

    public PageChats(Activity activity)
    {
        super(activity);
    }

    @Override
    protected View inflateHeadView()
    {
        View headView = super.inflateHeadView();

        return headView;
    }
    @Override
    protected View inflateBodyView()
    {
        View bodyView = super.inflateBodyView();

        mNoCallLogView = bodyView.findViewById(R.id.no_call_log_show);

        mBadNetworkHint = (RelativeLayout) bodyView.findViewById(R.id.bad_network_hint);
        // Tapping the hint first sends a network-change action to the call service and then opens
        // the screen that explains the bad network.
        mBadNetworkHint.setOnTouchListener(new IPressableTouchListener()
        {
            @Override
            public void onPerformClick()
            {
                MicroCallService.startVoipService(TPApplication.getAppContext(), "action.voip.network_change", null);
                Intent it = new Intent();
                it.setClass(mActivity, BadNetworkHintActivity.class);
                mActivity.startActivity(it);
            }
        });
        mBadNetworkHint.setVisibility(View.GONE);
        TextView alertIcon = (TextView) bodyView.findViewById(R.id.warning_icon);
        alertIcon.setTypeface(TouchPalTypeface.ICON1);
        alertIcon.setText("G");

        mScrollBannerView = new ScrollBannerView(mActivity);
        // The banner becomes a list header, so it needs AbsListView layout params rather than
        // those of its parent layout.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mScrollBannerView.setLayoutParams(lp);
        mScrollBannerView.setBackgroundColor(SkinManager.getInst().getColor(R.color.scroll_banner_bg_color));
        processBanner();

        mCallLogListView = (CallLogListView) bodyView.findViewById(R.id.call_log_list_view);
        // The header is added before setAdapter is called, which older platform versions require
        // for list headers.
        mCallLogListView.addHeaderView(mScrollBannerView);
        mCallLogDisplayAdapter = new CallLogDisplayAdapter(mActivity);
        mCallLogListView.setAdapter(mCallLogDisplayAdapter);

        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mContentChangeObserver = new FlowContentObserver();
        // Watches three model tables. Any insert, update or delete in them reaches
        // mContentChangeListener below.
        mContentChangeObserver.registerForContentChanges(mActivity, CallLogMetaInfo.class);
        mContentChangeObserver.registerForContentChanges(mActivity, MessageReminderMetaInfo.class);
        mContentChangeObserver.registerForContentChanges(mActivity, GlideRequestMetaInfo.class);
        // This is a static setting, so it applies to every FlowContentObserver in the process, not
        // only to this one.
        FlowContentObserver.setShouldForceNotify(true);

        mContentChangeListener = new FlowContentObserver.OnModelStateChangedListener()
        {
            @Override
            public void onModelStateChanged(Class<? extends Model> aClass, BaseModel.Action action, SQLCondition[] sqlConditions)
            {
                TLog.d(TAG, "onModelStateChanged: action = " + action + ", aClass = " + aClass);

                // Debounce. Each change cancels the refresh that is still pending and posts a new
                // one. For example, three changes that arrive before the main thread runs give one
                // notifyDataSetChanged, not three.
                if (mContentChangeRunnable != null)
                {
                    mMainThreadHandler.removeCallbacks(mContentChangeRunnable);
                }
                mContentChangeRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mCallLogDisplayAdapter.notifyDataSetChanged();

                        // The placeholder is shown again whenever a refresh leaves the list with
                        // zero entries.
                        mNoCallLogView.setVisibility(mCallLogDisplayAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                        mContentChangeRunnable = null;
                    }
                };
                mMainThreadHandler.post(mContentChangeRunnable);
            }
        };
        mContentChangeObserver.addModelChangeListener(mContentChangeListener);

        // Sets the placeholder's first state before any change notification has arrived.
        mNoCallLogView.setVisibility(mCallLogDisplayAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

        setupReceiver();
        registerReceiver();

        // Each registration here is undone in onPageDestroy. Call-log status uses a single
        // listener slot that is set to null there, not a list.
        MainProcessUIResponder.getInst().getCallLogStatusUIResponder().setCallLogStatusChangeListener(this);

        UserMetaInfoManager.getInst().registerInfoChangeListener(this);
        GroupMetaInfoManager.getInst().registerInfoChangeListener(this);

        // From here on the field holds a Handler bound to the Looper of the thread running
        // inflateBodyView. Every later post and removal in this class goes through this new
        // instance.
        mMainThreadHandler = new Handler();
        mQueryOnlineStateRunnable = new QueryOnlineStateRunnable();

        return bodyView;
    }

    private void setupReceiver()
    {
        mIntentFilter = new IntentFilter();
        // The receiver reacts only to this one action. Its payload is read in
        // OnlineStateChangeBroadcastReceiver.
        mIntentFilter.addAction("com.daltedex.andes.actionmanager.microcall.online_state_change");
        mOnlineStateChangeBroadcastReceiver = new OnlineStateChangeBroadcastReceiver();
    }

    private void registerReceiver()
    {
        mOnlineStateChangeBroadcastReceiver.registerReceiver(mActivity, mIntentFilter);
    }

    private void unregisterReceiver()
    {
        mOnlineStateChangeBroadcastReceiver.unregisterReceiver(mActivity);
    }

    @Override
    protected boolean handleIntent(Intent intent)
    {
        return false;
    }

    @Override
    protected void onPageIn()
    {
        TLog.i(TAG, "onPageIn");

        super.onPageIn();
        // The mask is shown only when a caller has asked for it beforehand through
        // setShowLoadingMaskView.
        if (mShowLoadingMaskView)
        {
            showLoadingMaskView();
        }

        // Entering the chats tab cancels the missed-call, chat-message and async-voice
        // notifications, because the user is now looking at those entries.
        clearNotification();

        // query the online state after a short delay
        mMainThreadHandler.postDelayed(mQueryOnlineStateRunnable, 3000);

        // Records a usage event for showing this tab.
        UsageUtils.record("/UI/TAB_PAGE/", "PAGE_CHATS", "SHOW");
        // Registers the banner with the presentation client while the tab is visible. onPageOut
        // removes it again.
        PresentationClient.getInstance().addToolbarInterface(mScrollBannerView);
    }

    @Override
    protected void onPageOut()
    {
        TLog.i(TAG, "onPageOut");
        super.onPageOut();
        // Cancels the delayed online-state query if the user leaves the tab within three seconds,
        // so the query runs only for a tab that stayed visible.
        mMainThreadHandler.removeCallbacks(mQueryOnlineStateRunnable);

        dismissBanner();
        PresentationClient.getInstance().removeToolbarInterface(mScrollBannerView);
    }

    @Override
    protected void onPageResume()
    {
        TLog.i(TAG, "onPageResume");
        super.onPageResume();
    }

    @Override
    protected void onPagePause()
    {
        TLog.i(TAG, "onPagePause");
        super.onPagePause();
        // Clears the notifications again on pause, so that ones that arrived while the tab was
        // open do not stay after leaving.
        clearNotification();
    }

    @Override
    protected void onPageDestroy()
    {
        super.onPageDestroy();
        clearNotification();
        unregisterReceiver();

        // Undoes the observer registrations and the listener added in inflateBodyView. Without
        // this, the observer and listener would still hold references to this page after it is
        // destroyed.
        mContentChangeObserver.unregisterForContentChanges(mActivity);
        mContentChangeObserver.removeModelChangeListener(mContentChangeListener);

        MainProcessUIResponder.getInst().getCallLogStatusUIResponder().setCallLogStatusChangeListener(null);

        UserMetaInfoManager.getInst().unregisterInfoChangeListener(this);
        GroupMetaInfoManager.getInst().unregisterInfoChangeListener(this);
    }

    private void clearNotification()
    {
        MissCallResponder.clearMissCallNotify();
        ChatMessageNotificationManager.getInst().cancelNotification();
        AsyncVoiceNotificationHelper.cancelNotifications();
    }

    @Override
    protected void setContentViewVisibility(int visibility)
    {
        // Each view is changed only when its visibility differs. The placeholder follows the
        // requested visibility only while the list is empty, so a non-empty list never shows it.
        if (mCallLogListView != null && mCallLogListView.getVisibility() != visibility)
        {
            mCallLogListView.setVisibility(visibility);
        }

        if (mNoCallLogView != null && mCallLogDisplayAdapter.getCount() == 0 && mNoCallLogView.getVisibility() != visibility)
        {
            mNoCallLogView.setVisibility(visibility);
        }
    }

    @Override
    public void onOnlineStateChanged(boolean isCurrentOnline)
    {
        TLog.d(TAG, "onOnlineStateChanged, isCurrentOnline = " + isCurrentOnline);

        // Any new report first cancels a pending hint. Example: offline is reported at 0 ms and
        // online at 600 ms; the post from the first report is removed, the hint stays hidden, and
        // nothing appears at 1000 ms.
        mMainThreadHandler.removeCallbacks(mShowBadNetworkHintRunnable);
        if (isCurrentOnline)
        {
            mBadNetworkHint.setVisibility(View.GONE);
        } else
        {
            mMainThreadHandler.postDelayed(mShowBadNetworkHintRunnable, 1000);
        }
    }

    @Override
    public void onCallLogStatusChange(PeerInfo peerInfo, int callLogStatus)
    {
        TLog.d(TAG, "onCallLogStatusChange: peerInfo = " + peerInfo + ", callLogStatus = " + callLogStatus);
        mCallLogDisplayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCallLogStatusReset()
    {
        TLog.d(TAG, "onCallLogStatusReset");
        mCallLogDisplayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onUserMetaInfoUpdateStarted()
    {

    }

    @Override
    public void onUserMetaInfoUpdateFinished()
    {

    }

    @Override
    public void onUserMetaInfoChanged()
    {
        TLog.d(TAG, "onUserMetaInfoChanged");
        // Names and avatars in the list depend on user info, so the list is redrawn. The first
        // such change also ends a pending loading mask.
        mCallLogDisplayAdapter.notifyDataSetChanged();

        if (mShowLoadingMaskView)
        {
            dismissLoadingMaskView();
        }
    }

    @Override
    public void onGroupMetaInfoChange()
    {
        TLog.d(TAG, "onGroupMetaInfoChange");
        // The same rule applies for group info: redraw the list, and remove the loading mask if it
        // is up.
        mCallLogDisplayAdapter.notifyDataSetChanged();

        if (mShowLoadingMaskView)
        {
            dismissLoadingMaskView();
        }
    }

    /**
     * Public entry point that other code can call to force the list to redraw after a chat message
     * changes.
     */
    public void onChatMessageChange()
    {
        TLog.d(TAG, "onChatMessageChange");
        mCallLogDisplayAdapter.notifyDataSetChanged();
    }

    private class QueryOnlineStateRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // The result handler is created here, on the thread that runs this runnable, and holds
            // this page as its listener. It travels as a Parcelable inside the bundle, so the
            // service's answer comes back through onOnlineStateChanged.
            OnlineStateQueryResultHandler resultHandler = new OnlineStateQueryResultHandler(new Handler(), PageChats.this);
            Bundle bundle = new Bundle();
            bundle.putParcelable("online_state_cange_ui_handler", resultHandler);
            MicroCallService.startVoipService(mActivity, "com.daltedex.andes.voip.action.QUERY_ONLINE_STATE", bundle);
        }
    }

    private class OnlineStateChangeBroadcastReceiver extends SafeBroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                // A broadcast without the is_online extra counts as online, so it hides the hint
                // and never shows it.
                boolean isOnline = intent.getBooleanExtra("is_online", true);
                TLog.d(TAG, "OnlineStateChangeBroadcastReceiver: isOnline = " + isOnline);
                onOnlineStateChanged(isOnline);
            }
        }
    }

    private RelativeLayout createLoadingMaskView(Context context)
    {
        RelativeLayout maskViewGroup = new RelativeLayout(context);

        // One full turn about the image centre every 1000 ms. The linear interpolator keeps the
        // speed even, and a repeat count of -1 makes it spin without end until the view is
        // removed.
        RotateAnimation rt = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rt.setInterpolator(new LinearInterpolator());
        rt.setRepeatMode(Animation.RESTART);
        rt.setRepeatCount(-1);
        rt.setDuration(1000);

        ImageView loadingImageView = new ImageView(context);
        loadingImageView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.loading_circle));
        loadingImageView.startAnimation(rt);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        maskViewGroup.addView(loadingImageView, lp);

        // The semi-transparent background covers the whole body, because showLoadingMaskView adds
        // this group with full-size layout params.
        maskViewGroup.setBackgroundColor(SkinManager.getInst().getColor(R.color.black_transparency_200));
        return maskViewGroup;
    }

    public void setShowLoadingMaskView(boolean isShow)
    {
        mShowLoadingMaskView = isShow;
    }

    private void showLoadingMaskView()
    {
        TLog.d(TAG, "showLoadingMaskView");
        // Removes an earlier mask first, so repeated calls leave only one mask attached to the
        // body.
        if (mLoadingMaskViewGroup != null)
        {
            ((ViewGroup) getBodyView()).removeView(mLoadingMaskViewGroup);
        }
        mLoadingMaskViewGroup = createLoadingMaskView(TPApplication.getAppContext());
        ((ViewGroup) getBodyView()).addView(mLoadingMaskViewGroup, LayoutParaUtil.fullPara());
        // Starts the timeout. Whichever comes first, an info change or this runnable, calls
        // dismissLoadingMaskView, which cancels this timeout.
        mMainThreadHandler.postDelayed(mLoadingMaskTimeoutRunnable, LOADING_MASK_TIMEOUT_THRESHOLD);
    }

    private void dismissLoadingMaskView()
    {
        TLog.d(TAG, "dismissLoadingMaskView");
        ((ViewGroup) getBodyView()).removeView(mLoadingMaskViewGroup);
        mMainThreadHandler.removeCallbacks(mLoadingMaskTimeoutRunnable);

        // Clears the request, so a later onPageIn does not show the mask again unless
        // setShowLoadingMaskView(true) is called once more.
        mShowLoadingMaskView = false;
    }

    private class LoadingMaskTimeoutRunnable implements Runnable
    {
        @Override
        public void run()
        {
            dismissLoadingMaskView();
        }
    }

    private void processBanner()
    {
        // When the presentation client is not yet initialized, no task is queued here and the
        // banner is not updated from this path.
        if (PresentationClient.isInitialized())
        {
            // The banner is updated only once the client reports that its messages are ready.
            PresentationClient.getInstance().addMessageReadyTask(new Runnable()
            {
                @Override
                public void run()
                {
                    updateBanner();
                }
            });
        }
    }

    private void updateBanner()
    {
        mScrollBannerView.update();
    }

    private void dismissBanner(){
        mScrollBannerView.dismiss();
    }
}
