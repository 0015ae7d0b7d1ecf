/*
 * Builds and drives a contact list screen: friends from ContactManager are copied and sorted,
 * three fixed head rows are put in front, a count row may be appended, and the rows are grouped
 * into index sections whose start positions feed ContactViewAdapter. The constructor prepares
 * data, then builds views, then schedules a timer; when the timer fires or a user meta reload
 * finishes, the loading spinner gives way to the list. The root view switches between a spinner, a
 * permission guide, a no-friend guide and the list, depending on whether any real contacts exist.
 * A fast-scroll block follows the list scroll through its top padding, and dragging it jumps the
 * list and shows a popup with the current sort key. Clicking a negative-ID row opens a fixed
 * screen; clicking any other row opens a chat with that contact's user id.
 */
package com.daltedex.andes.actionmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.contact.SystemContactInfoProvider;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.echoseeking.ui.EchoSeekingActivity;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.permission.PermissionGuideGenerator;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.PinnedHeaderListView;
import com.daltedex.andes.tools.uitools.PullDownView;
import com.daltedex.andes.tools.uitools.SlideBlockLayout;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.ui.activity.HappyDialogActivity;
import com.daltedex.andes.ui.activity.addfriends.AddFriendsActivity;
import com.daltedex.andes.ui.activity.addfriends.NewFriendsActivity;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ContactUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.NotificationCenter;
import com.daltedex.andes.utils.PackageUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.web.WebActivity;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactViewManager implements SlideBlockLayout.SlideBlockEvent {

    private final static String TAG = "ContactViewManager";

    /**
     * Negative IDs mark synthetic rows; onItemClick sends any row whose id is below zero to the
     * fixed-screen branch instead of opening a chat.
     */
    public final static int GET_FRIEND_FROM_PHONE_ID = -1;
    public final static int ADD_FRIEND_ID = -2;
    public final static int ECHO_ID = -3;
    public final static int BIBI_ASSIS_ID = -4;
    public static final int NEW_FRIEND_ID = -5;

    /**
     * Milliseconds after construction before the timer drops the spinner and shows the list, even
     * if no data has arrived.
     */
    private final static int LOADING_TIME_THRESHOLD = 3000;


    private Context mCtx;

    private RelativeLayout mRootView;
    private PullDownView mPullDownView;
    private PinnedHeaderListView mContactListView;

    private View mGuidePermissionView;

    private SlideBlockLayout mSlideBlockFrame;
    private View mSlideBlockCell;
    private View mPopupWindow;
    private boolean mNeedReact;
    private float mStartY;

    private ContactViewAdapter mContactItemAdapter;

    /**
     * mContactList holds the rows in display order. mIndexSections, mIndexedContactMap and
     * mPositionList are rebuilt from it on each prepareDatas and must stay in step with it.
     */
    private ArrayList<ContactItem> mContactList;
    private ArrayList<String> mIndexSections = new ArrayList<>();
    private HashMap<String, List<ContactItem>> mIndexedContactMap = new HashMap<>();
    private ArrayList<Integer> mPositionList = new ArrayList<>();

    private Handler mHandler;

    private View mLoadingView;
    private ImageView mLoadingImageView;
    private TextView mLoadingTextView;
    private LoadingTimerRunnable mLoadingTimerRunnable;

    /**
     * Static, so every instance shares these objects, and prepareDatas changes their sort key each
     * time it runs. Their order here is the order in which they are displayed.
     */
    private final static ContactItem[] sHeadViewContactItems = {
            new ContactItem(ADD_FRIEND_ID, TPApplication.getAppContext().getString(R.string.add_friend_title)),
            new ContactItem(NEW_FRIEND_ID, TPApplication.getAppContext().getString(R.string.new_friend_title)),
            new ContactItem(BIBI_ASSIS_ID, TPApplication.getAppContext().getString(R.string.bibi_assis_frist)),

    };

    /**
     * Set when the spinner is first created and never reset, so updateViewData shows the spinner
     * at most once per instance.
     */
    private boolean mLoadingViewShown;

    /**
     * Data is prepared before the views because initViewData reads mContactList and hands it to
     * the adapter. The timer is posted last so that it counts from a finished view.
     */
    public ContactViewManager(Context ctx) {
        mCtx = ctx;
        mHandler = new Handler();

        mLoadingTimerRunnable = new LoadingTimerRunnable();
        prepareDatas();
        initViewData();
        mHandler.postDelayed(mLoadingTimerRunnable, LOADING_TIME_THRESHOLD);
    }

    private void prepareDatas() {
        TLog.d(TAG, "prepareDatas");
        // A new list is built from the friend list, so the sort and the inserts below change only
        // this copy.
        mContactList = new ArrayList<>(ContactManager.getInst().getAndesFriendList());

        ContactUtil.sortContactResult(mContactList);

        // Walking the array backward while inserting at index 0 keeps the array order, so ADD ends
        // at 0, NEW at 1 and BIBI at 2. Every head row gets the same sort key, so all three share
        // one section.
        for (int i = sHeadViewContactItems.length - 1; i > -1; i--) {
            ContactItem headItem = sHeadViewContactItems[i];
            headItem.setSortKey(mCtx.getString(R.string.add_friends_icon_text).charAt(0));
            mContactList.add(0, headItem);
        }

        setupContactIndex(mContactList);
        addFakeItem();
        setupPositionList();
    }

    /**
     * Groups rows by sort key in the order the keys first appear and skips null rows. Example:
     * keys A, A, B give sections [A, B], with A holding 2 rows and B holding 1. A key that appears
     * again after a different key goes back into its first section.
     */
    private void setupContactIndex(ArrayList<ContactItem> sortedContact) {
        mIndexedContactMap.clear();
        mIndexSections.clear();
        for (int index = 0; index < sortedContact.size(); index++) {
            ContactItem item = sortedContact.get(index);
            if (item == null) {
                continue;
            }

            // Appending "" turns the char key into a String map key.
            String indexKey = item.getSortKey() + "";
            if (!mIndexedContactMap.containsKey(indexKey)) {
                mIndexSections.add(indexKey);
                mIndexedContactMap.put(indexKey, new ArrayList<ContactItem>());
            }

            mIndexedContactMap.get(indexKey).add(item);
        }
    }

    /**
     * Adds the count row only when real contacts follow the three head rows and the last row is
     * not already a count row. Example: 10 rows give a count of 10 - 3 = 7.
     */
    private void addFakeItem() {
        if (mContactList.size() > sHeadViewContactItems.length
                && mContactList.get(mContactList.size() - 1).getId() != GET_FRIEND_FROM_PHONE_ID) {
            int userMetaCountForSystem = UserMetaInfoManager.getInst().getUserMetaInfoForSystemCount();
            ContactItem friendCountItem = new ContactItem(GET_FRIEND_FROM_PHONE_ID, TPApplication.getAppContext()
                    .getString(R.string.get_friends_from_phone,
                            mContactList.size() - sHeadViewContactItems.length), "");
            mContactList.add(friendCountItem);
            // The count row also goes into the last section so that section sizes, and therefore
            // mPositionList, still add up to the list size.
            mIndexedContactMap.get(mIndexSections.get(mIndexSections.size() - 1)).add(friendCountItem);

            // The check reads only FIRST_SHOW_IMPORT_HINT. The notification branch, used when the
            // app is not on top, sets a different key, so only the dialog branch stops this check
            // from passing on later calls.
            if (userMetaCountForSystem > 0 && !PrefUtil.getKeyBoolean("FIRST_SHOW_IMPORT_HINT", false)) {
                if (!PackageUtil.isAndesAtTop()) {
                    sendNotificationForSystemImport(mCtx.getString(R.string.import_system_hint,
                            userMetaCountForSystem));
                    PrefUtil.setKey("FIRST_SHOW_IMPORT_HINT_HOME", true);
                } else {
                    showImportContactSuccessDialog(userMetaCountForSystem);
                    PrefUtil.setKey("FIRST_SHOW_IMPORT_HINT", true);
                }
            }
        }
    }

    /**
     * Opens the import dialog with the current system count, even when that count is zero, and
     * sets the flag that addFakeItem checks.
     */
    public void showFirstImportHint() {
        int userMetaCountForSystem = UserMetaInfoManager.getInst().getUserMetaInfoForSystemCount();
        showImportContactSuccessDialog(userMetaCountForSystem);
        PrefUtil.setKey("FIRST_SHOW_IMPORT_HINT", true);
    }

    /**
     * Each entry is the sum of the sizes of the sections before it. Example: sections of 3, 5 and
     * 2 rows give [0, 3, 8].
     */
    private void setupPositionList() {
        mPositionList.clear();

        int position = 0;
        for (int i = 0; i < mIndexSections.size(); i++) {
            mPositionList.add(position);
            position += mIndexedContactMap.get(mIndexSections.get(i)).size();
        }
    }

    private void initViewData() {
        // The root must exist before the two guide setters below, because they add their views
        // into it.
        mRootView = (RelativeLayout) SkinManager.getInst().inflate(mCtx, R.layout.search_layout);

        mPullDownView = (PullDownView) mRootView.findViewById(R.id.pull_down_view);
        setGuidePermissionView();
        setGuideNoFriendView();
        mContactListView = (PinnedHeaderListView) mRootView.findViewById(R.id.search_list);
        mPullDownView.setListView(mContactListView);
        // Pulling down reloads user meta info. onUserMetaInfoUpdateFinished later ends the pull
        // and runs the loading timer at once.
        mPullDownView.setOnJumpListener(new PullDownView.PullToJumpListener(){
            @Override
            public void onJump() {
                UserMetaInfoManager.getInst().reloadUserMetaInfo();
            }
        });
        mPullDownView.setPullEnabled(true);

        mSlideBlockFrame = (SlideBlockLayout) mRootView.findViewById(R.id.slide_block_frame);
        mSlideBlockFrame.setEvent(this);

        mSlideBlockCell = mSlideBlockFrame.findViewById(R.id.slide_block);

        mPopupWindow = mRootView.findViewById(R.id.popup_window_layout);
        // After prepareDatas, row 0 is always the ADD head row, so the popup starts with the
        // shared head sort key.
        if (mContactList.size() > sHeadViewContactItems.length) {
                ((TextView) mPopupWindow.findViewById(R.id.popup_text))
                        .setText(mContactList.get(0).getSortKey() + "");
        }
        TextView popupBg = (TextView) mPopupWindow.findViewById(R.id.popup_bg);
        popupBg.setTypeface(TouchPalTypeface.ICON1);
        popupBg.setText("p");

        View headView = SkinManager.getInst().inflate(mCtx, R.layout.pinned_head_layout);
        headView.setLayoutParams(LayoutParaUtil.wrapVertical());
        mContactListView.setPinnedHeaderView(headView);

        // The adapter receives the same list objects this class keeps mutating;
        // showContactListView passes them again through setDatas.
        mContactItemAdapter = new ContactViewAdapter(mCtx, mContactList, mIndexSections, mPositionList);
        mContactListView.setAdapter(mContactItemAdapter);
        mContactListView.setOnItemClickListener(mItemClickListener);
        mContactListView.setOnScrollListener(mScrollListener);

        updateViewData();
    }

    /**
     * Hides the scroll block first; showContactListView shows it again only when the rows overflow
     * the screen. The spinner is used only when there are no real contacts and it has never been
     * shown before.
     */
    public void updateViewData() {
        TLog.d(TAG, "updateViewData: mContactList.size() = " + mContactList.size());

        mSlideBlockFrame.setVisibility(View.GONE);

        if (mContactList.size() <= sHeadViewContactItems.length && !mLoadingViewShown) {
            mGuidePermissionView.setVisibility(View.GONE);
            mGuideNoFriendView.setVisibility(View.GONE);
            showLoadingView();
        }else{
            showContactListView();
        }

    }

    /**
     * Removes the spinner and cancels the pending timer if a spinner exists. Then, with no real
     * contacts, shows the permission guide if system contacts cannot be read and the no-friend
     * guide otherwise.
     */
    private void showContactListView(){
        if (mLoadingView != null) {
            mRootView.removeView(mLoadingView);
            stopLoading();
            mLoadingView = null;
            mLoadingTextView = null;
        }

        if (mContactList.size() > sHeadViewContactItems.length) {
            mGuidePermissionView.setVisibility(View.GONE);
            mGuideNoFriendView.setVisibility(View.GONE);
        } else {
           if(!SystemContactInfoProvider.canLoadSystemContact(false)){
                mGuidePermissionView.setVisibility(View.VISIBLE);
                mGuideNoFriendView.setVisibility(View.GONE);
            }else{
                mGuidePermissionView.setVisibility(View.GONE);
                mGuideNoFriendView.setVisibility(View.VISIBLE);
            }

        }

        // The block is shown when (rows + 1) times the row height exceeds the available height
        // minus the head and tail bars. Example: 60 px rows and 10 rows give 660, against 1800 -
        // 100 - 100 = 1600, so the block stays hidden.
        if ((DimentionUtil.getDimen(R.dimen.contact_list_item_height) * (mContactList.size() + 1))
            > (ScreenSizeUtil.getAvailScreenHeight() - DimentionUtil.getDimen(R.dimen.head_bar_height)
            - DimentionUtil.getDimen(R.dimen.tail_bar_height))) {
            mSlideBlockFrame.setVisibility(View.VISIBLE);
        }

        mPullDownView.setVisibility(View.VISIBLE);
        // The list is made visible even while a guide shows; it then holds only the head rows.
        mContactItemAdapter.setDatas(mContactList, mIndexSections, mPositionList);
        mContactItemAdapter.notifyDataSetChanged();
    }

    public View getRootView() {
        return mRootView;
    }

    public void updateContentView() {
        prepareDatas();
        updateViewData();
    }

    /**
     * Maps the list scroll to the block's top padding: scrollY times the track (list height minus
     * twice the margin minus the block height), divided by the content overflow. Example: 100 rows
     * of 60 px in a 1000 px list give an overflow of 5000, a track of 1000 - 40 - 100 = 860, and a
     * padding of 430 at scrollY 2500. The zero check prevents a division by zero when the content
     * exactly fills the list.
     */
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            mContactListView.configureHeaderView(firstVisibleItem);
            int padding = 0;
            if (mContactList.size() > sHeadViewContactItems.length) {
                int devide = mContactList.size() * DimentionUtil.getDimen(R.dimen.contact_list_item_height) - mContactListView.getHeight();
                if (devide != 0) {
                    padding = getScrollY() * (mContactListView.getHeight() - DimentionUtil.getDimen(R.dimen.slide_block_margin_top) * 2
                            - DimentionUtil.getDimen(R.dimen.slide_block_height)) / devide;
                }
            }
            mSlideBlockFrame.setPadding(0, padding, 0, 0);
        }
    };

    /**
     * Estimates the pixel scroll by assuming every row has the standard item height. Example:
     * first visible row 4 with its top at -20 and 60 px rows gives 20 + 240 = 260. Returns 0 when
     * the list has no children.
     */
    public int getScrollY() {
        int scrollY = 0;
        View child = mContactListView.getChildAt(0);
        if (child != null) {
            int firstVisiblePosition = mContactListView.getFirstVisiblePosition();
            int top = child.getTop();

            scrollY = -top
                    + DimentionUtil.getDimen(R.dimen.contact_list_item_height)
                    * firstVisiblePosition;
        }
        return scrollY;
    }

    /**
     * A down press within STANDARD_DISTANCE above the block's top edge or below its bottom edge
     * starts a drag, highlights the block and shows the popup. A press anywhere else only sets the
     * start to the block's top. Any move starts a drag, even one that did not begin on the block.
     */
    @Override
    public void onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (ev.getY() > mSlideBlockFrame.getPaddingTop() - STANDARD_DISTANCE && ev.getY()
                        < mSlideBlockFrame.getPaddingTop() + DimentionUtil.getDimen(R.dimen.slide_block_height) + STANDARD_DISTANCE) {
                    mNeedReact = true;
                    mStartY = ev.getY();
                    mSlideBlockCell.setBackgroundColor(SkinManager.getInst().getColor(R.color.contact_list_highlight));
                    mPopupWindow.setVisibility(View.VISIBLE);
                    mPopupWindow.setPadding(0, getPopupWindowPosition(), 0, 0);
                } else {
                    mStartY = mSlideBlockFrame.getPaddingTop();
				}
                break;
            case MotionEvent.ACTION_UP:
                if (mNeedReact) {
                    mStartY = 0;
                    mNeedReact = false;
                    mSlideBlockCell.setBackgroundColor(SkinManager.getInst().getColor(R.color.contact_list_normal));

                    dismissPopupWindow();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int currentIndex;

                if (!mNeedReact) {
                    mNeedReact = true;
                    mSlideBlockCell.setBackgroundColor(SkinManager.getInst().getColor(R.color.contact_list_highlight));
                }

                float y = ev.getY() - mStartY;
                // Converts the vertical drag into rows in proportion to the list size over the
                // track. Example: 200 rows, an 800 px track and a 12 px drag give 3 rows. The cast
                // truncates toward zero, so moves of less than one row leave mStartY unchanged and
                // keep adding up.
                int deltaIndex = (int) (mContactList.size() * y / (mContactListView.getHeight()
                        - DimentionUtil.getDimen(R.dimen.slide_block_margin_top) * 2
                        - DimentionUtil.getDimen(R.dimen.slide_block_height)));
                if (deltaIndex != 0) {
                    mStartY = ev.getY();
                    currentIndex = mContactListView.getFirstVisiblePosition() + deltaIndex;
                    // Clamps the target to a valid row so that get() and setSelection stay within
                    // the list.
                    if (currentIndex >= mContactList.size()) {
                        currentIndex = mContactList.size() - 1;
                    } else if (currentIndex < 0) {
                        currentIndex = 0;
                    }
                    mContactListView.setSelection(currentIndex);
                    changePopupWindow(mContactList.get(currentIndex).getSortKey() + "");
                }
            // The move case has no break and falls into default, which only exits.
            default:
                break;
        }
    }

    /**
     * The text changes at once, while the position and visibility are posted to the ModelManager
     * handler and applied after the current event.
     */
    private void changePopupWindow(final String text) {
        ((TextView) mPopupWindow.findViewById(R.id.popup_text)).setText(text);
        ModelManager.getInst().getHandler().post(new Runnable() {
            @Override
            public void run() {
                mPopupWindow.setPadding(0, getPopupWindowPosition(), 0, 0);
                if (mPopupWindow.getVisibility() == View.GONE) {
                    mPopupWindow.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Posts the hide only when the popup is currently on screen.
     */
    private void dismissPopupWindow() {
        if (mPopupWindow != null && mPopupWindow.isShown()) {
            ModelManager.getInst().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    mPopupWindow.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Places the popup so its bottom sits one margin below the block's top edge, using padding -
     * popupSize + margin, and uses 0 when that would not be positive. Example: padding 300, popup
     * 120 and margin 20 give 200.
     */
    private int getPopupWindowPosition() {
        return mSlideBlockFrame.getPaddingTop() > DimentionUtil.getDimen(R.dimen.contact_list_popup_size)
                - DimentionUtil.getDimen(R.dimen.slide_block_margin_top) ? mSlideBlockFrame.getPaddingTop()
                - DimentionUtil.getDimen(R.dimen.contact_list_popup_size)
                + DimentionUtil.getDimen(R.dimen.slide_block_margin_top) : 0;
    }

    /**
     * Runs the timer task now instead of waiting for the 3000 ms delay; it does nothing if the
     * spinner is already gone.
     */
    public void onUserMetaInfoUpdateFinished() {
        if(mPullDownView != null)
            mPullDownView.finishJumping();

        mHandler.post(mLoadingTimerRunnable);
    }

    public void updateHeadItemView() {
        if (mContactItemAdapter != null) {
            mContactItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts only while a spinner exists. showContactListView then removes the spinner and cancels
     * the task again.
     */
    private class LoadingTimerRunnable implements Runnable{
        @Override
        public void run() {
            if(mLoadingView != null){
                TLog.d(TAG, "LoadingTimerRunnable: stopLoading");
                stopLoading();
                showContactListView();
            }
        }
    }

    /**
     * Builds the spinner only once and caches it in mLoadingView: a one-second, linear, endlessly
     * repeating rotation about its own center, with an optional hint text below it.
     */
    private View createLoadingView(boolean withText) {
        if (mLoadingView == null) {
            mLoadingViewShown = true;
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setRepeatMode(Animation.RESTART);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(1000);

            LinearLayout container = new LinearLayout(TPApplication.getAppContext());
            container.setOrientation(LinearLayout.VERTICAL);

            mLoadingImageView = new ImageView(TPApplication.getAppContext());
            mLoadingImageView.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.loading_circle));
            mLoadingImageView.startAnimation(rotateAnimation);
            LinearLayout.LayoutParams circleLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            circleLayout.gravity = Gravity.CENTER_HORIZONTAL;
            container.addView(mLoadingImageView, circleLayout);
            if (withText) {
                mLoadingTextView = new TextView(TPApplication.getAppContext());
                mLoadingTextView.setTextColor(SkinManager.getInst().getColor(R.color.loading_text_color));
                mLoadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_6));
                mLoadingTextView.setText(R.string.loading_text_init);
                LinearLayout.LayoutParams hintLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                hintLayout.gravity = Gravity.CENTER_HORIZONTAL;
                hintLayout.topMargin = DimentionUtil.getDimen(R.dimen.loading_view_margin);
                container.addView(mLoadingTextView, hintLayout);
            }

            mLoadingView = container;
        }
        return mLoadingView;
    }

    /**
     * Hides the list and centers the spinner. The spinner is detached from any earlier parent
     * first, because adding a view that already has a parent throws.
     */
    private void showLoadingView(){
        mPullDownView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        View loadingView = createLoadingView(true);
        if (loadingView.getParent() != null) {
            ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        }
        mRootView.addView(loadingView, params);
    }

    /**
     * Cancels both the delayed and the directly posted timer task, so a queued run cannot show the
     * list again.
     */
    private void stopLoading(){
        if (mLoadingImageView != null) {
            mLoadingImageView.clearAnimation();
        }
        mHandler.removeCallbacks(mLoadingTimerRunnable);
    }

    /**
     * Negative IDs without a matching branch, such as the count row, do nothing. A real contact
     * opens a chat only when its user id is not empty, using NEW_TASK because the start comes from
     * the application context.
     */
    private OnItemClickListener mItemClickListener = new OnItemClickListener() {

        @Override
        @Instrumented
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            VdsAgent.onItemClick(this, parent, view, position, id);
            if (mContactList.get(position).getId() < 0) {
                long itemid = mContactList.get(position).getId();
                if (itemid == ADD_FRIEND_ID) {
                    Intent it = new Intent(mCtx, AddFriendsActivity.class);
                    mCtx.startActivity(it);
                } else if (itemid == ECHO_ID) {
                    Intent it = new Intent(mCtx, EchoSeekingActivity.class);
                    mCtx.startActivity(it);

                    UsageUtils.record("/UI/ECHO_SEEKING/", "ENTRANCE", "CLICK");
                } else if (itemid == BIBI_ASSIS_ID) {
                    Intent intent = new Intent(mCtx, WebActivity.class);
                    intent.putExtra("url", "http://assistant.example/help/assistant.html");
                    intent.putExtra("EXTRA_HEAD_BAR_EXIST", false);
                    mCtx.startActivity(intent);
                    PrefUtil.setKey("first_in_bibi_assistant", true);
                } else if(itemid == NEW_FRIEND_ID) {
                    Intent it = new Intent(mCtx, NewFriendsActivity.class);
                    mCtx.startActivity(it);
                }
            } else {
                String userid = mContactList.get(position).getUserId();
                PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, userid);

                if(!TextUtils.isEmpty(userid)) {
                    Context context = TPApplication.getAppContext();
                    Intent intent = new Intent(context, ChatPanelActivity.class);
                    intent.putExtra("peer_info", peerInfo);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    };

    /**
     * When the permission settings can be reached, the button opens them; otherwise the button is
     * hidden and the hint text is replaced. The guide is added hidden.
     */
    private void setGuidePermissionView() {
        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        mGuidePermissionView = SkinManager.getInst()
                .inflate(mCtx, R.layout.contact_permission_guide);
        if (PermissionGuideGenerator.canGoToContactPermissionSetting()) {
            mGuidePermissionView.findViewById(R.id.btn_setup).setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    PermissionGuideGenerator.gotoReadContactPermission(mCtx);
                }

            });
        } else {

            mGuidePermissionView.findViewById(R.id.btn_setup).setVisibility(View.GONE);
            ((TextView) mGuidePermissionView.findViewById(R.id.permission_hint)).setText(mCtx.getString(R.string.contact_bibi_read_contact_2));
        }
        mRootView.addView(mGuidePermissionView, param);
        mGuidePermissionView.setVisibility(View.GONE);

    }

    /**
     * Added to the root without being hidden; updateViewData and showContactListView set its
     * visibility.
     */
    private void setGuideNoFriendView() {
        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        mGuideNoFriendView = SkinManager.getInst()
                .inflate(mCtx, R.layout.contact_no_friend_guide);

        mRootView.addView(mGuideNoFriendView, param);

        mGuideNoFriendView.findViewById(R.id.btn_setup).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                Intent it = new Intent(mCtx, AddFriendsActivity.class);
                mCtx.startActivity(it);
            }

        });
    }

    /**
     * Assigned in setGuideNoFriendView, which initViewData calls before any code reads this field.
     */
    private View mGuideNoFriendView;

    private void showImportContactSuccessDialog(int systemCount) {
        Intent intent = new Intent(mCtx, HappyDialogActivity.class);
        intent.putExtra("dialog_type", "type_import_system");
        intent.putExtra("SYSTEM_COUNT", systemCount);
        mCtx.startActivity(intent);
    }

    /**
     * Builds an explicit launch intent for this app's own package and posts it as a notification,
     * with the hint text as both ticker and title and an empty subtitle.
     */
    private void sendNotificationForSystemImport(String title) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(TPApplication.getAppContext().getPackageName(), "com.daltedex.andes.contacts"));
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String ticker = title;
        String subtitle = "";
        NotificationCenter.generalNotification(705, ticker, title, subtitle, intent, true);
    }

    /** A touch-down within STANDARD_DISTANCE of the slide block
     * starts dragging it.
     */
    private final static int STANDARD_DISTANCE = 100;
}
