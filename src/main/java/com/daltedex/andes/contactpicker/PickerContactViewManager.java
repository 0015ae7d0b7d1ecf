/*
 * Builds a contact-picker screen and handles its touch and click events. The constructor sorts a
 * copy of the given contacts, optionally puts three share rows at the top, and groups the items
 * into sections by sort key. It then sets up a pinned-header list and a draggable slide block with
 * a letter popup. Scrolling the list moves the block through its top padding, and dragging the
 * block moves the list selection. Clicks do nothing unless a callback was given. setShareInfo
 * supplies the group and member ids that the share rows read.
 */
package com.daltedex.andes.contactpicker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.share.IInviteShareCallback;
import com.daltedex.andes.share.ShareConfig;
import com.daltedex.andes.share.ShareHelper;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.uitools.PinnedHeaderListView;
import com.daltedex.andes.tools.uitools.SlideBlockLayout;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ContactUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ShareUtil;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PickerContactViewManager implements SlideBlockLayout.SlideBlockEvent {

    public final static int SHARE_FROM_WEIXIN = -1;
    public final static int SHARE_FROM_QQ = -2;
    public final static int SHARE_FROM_MESSAGE = -3;
    /**
     * Shared static rows with negative ids, which is how onItemClick tells them apart from real
     * contacts. Each constructor that asks for share rows changes their sort key again.
     */
    public final static ContactItem sHeadViewContactItems[] = {
            new ContactItem(SHARE_FROM_WEIXIN, TPApplication.getAppContext().getString(R.string.add_group_member_by_weixin)),
            new ContactItem(SHARE_FROM_QQ, TPApplication.getAppContext().getString(R.string.add_group_member_by_qq)),
            new ContactItem(SHARE_FROM_MESSAGE, TPApplication.getAppContext().getString(R.string.add_group_member_by_sms))
    };

    /**
     * Extra pixels above and below the block that still count as touching it on ACTION_DOWN.
     */
    private final static int STANDARD_DISTANCE = 100;

    private Context mCtx;
    private PickerContactViewAdapter mAdapter;

    /**
     * Sorted working copy that the adapter, the scroll math and click lookups all index by the
     * same positions.
     */
    private ArrayList<ContactItem> mContactItemList;
    private List<String> mSections = new ArrayList<String>();
    private Map<String, List<ContactItem>> mMap = new HashMap<String, List<ContactItem>>();
    /**
     * Start index of each section, kept in the same order as mSections. mIndexer holds the same
     * numbers keyed by section letter.
     */
    private List<Integer> mPositions = new ArrayList<Integer>();
    private Map<String, Integer> mIndexer = new HashMap<String, Integer>();

    private PinnedHeaderListView mList;
    private SlideBlockLayout mSlideBlockFrame;
    private View mRootView;
    private View mPopupWindow;
    private View mSlideBlockCell;
    private float mStartY;
    private boolean mNeedReact;

    private PickerSelectChangeInterface mInterface;

    private boolean mNeedShareItem = false;
    private String mExistGroupId;
    private String mExtraMemberId;

    public PickerContactViewManager(Context ctx, List<ContactItem> datas, boolean needShareItem,
                                    PickerSelectChangeInterface inter) {
        mCtx = ctx;
        // The list is copied so that sorting and inserting share rows leave the caller's list
        // untouched.
        mContactItemList = new ArrayList<ContactItem>(datas);
        mNeedShareItem = needShareItem;

        ContactUtil.sortContactResult(mContactItemList);

        if (needShareItem) {
            // Walks backwards because each row goes in at index 0. Inserting items 2, 1, then 0
            // leaves them in array order.
            for (int i = sHeadViewContactItems.length - 1; i > -1; i--) {
                ContactItem headItem = sHeadViewContactItems[i];
                // All share rows get the same key, the first character of that string, so they
                // form one section at the top.
                headItem.setSortKey(mCtx.getString(R.string.add_friends_icon_text).charAt(0));
                mContactItemList.add(0, headItem);
            }
        }

        mInterface = inter;

        // Must run before initViewData, because the adapter is built with mSections and
        // mPositions.
        prepareDatas();
        initViewData();
    }

    public void setShareInfo(String existGroupId, String extraMemberId) {
        mExistGroupId = existGroupId;
        mExtraMemberId = extraMemberId;
    }

    private void prepareDatas() {

        mSections.clear();
        mPositions.clear();

        // Each distinct sort key becomes a section, in first-seen order. The positions computed
        // below only line up with rows because the list is already sorted, so equal keys sit next
        // to each other.
        for (int i = 0; i < mContactItemList.size(); i++) {
            ContactItem item = mContactItemList.get(i);
            String firstChar = "" + item.getSortKey();
            if (mSections.contains(firstChar)) {
                mMap.get(firstChar).add(item);
            } else {
                mSections.add(firstChar);
                List<ContactItem> list = new ArrayList<ContactItem>();
                list.add(item);
                mMap.put(firstChar, list);
            }
        }

        // For example, keys A, A, B give sections [A, B] and positions [0, 2].
        int position = 0;
        for (int i = 0; i < mSections.size(); i++) {
            mIndexer.put(mSections.get(i), position);
            mPositions.add(position);
            position += mMap.get(mSections.get(i)).size();
        }

    }

    private void initViewData() {

        mRootView = SkinManager.getInst().inflate(mCtx, R.layout.search_layout);
        mList = (PinnedHeaderListView) mRootView.findViewById(R.id.search_list);

        mSlideBlockFrame = (SlideBlockLayout) mRootView.findViewById(R.id.slide_block_frame);
        mSlideBlockFrame.setEvent(this);
        mSlideBlockCell = mSlideBlockFrame.findViewById(R.id.slide_block);

        mPopupWindow = mRootView.findViewById(R.id.popup_window_layout);
        // The popup starts with the first item's letter. This is skipped for an empty list.
        if (mContactItemList.size() > 0) {
            ((TextView) mPopupWindow.findViewById(R.id.popup_text)).setText("" + mContactItemList.get(0).getSortKey());
        }

        TextView popupBg = (TextView) mPopupWindow.findViewById(R.id.popup_bg);
        popupBg.setTypeface(TouchPalTypeface.ICON1);
        popupBg.setText("p");

        View headView = SkinManager.getInst().inflate(mCtx, R.layout.pinned_head_layout);
        headView.setLayoutParams(LayoutParaUtil.wrapVertical());
        mList.setPinnedHeaderView(headView);

        // The adapter gets the same list and section objects, so list positions match indexes into
        // mContactItemList.
        mAdapter = new PickerContactViewAdapter(mCtx, mContactItemList, mSections, mPositions, mNeedShareItem);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mItemClickListener);
        mList.setOnScrollListener(mScrollListener);

        updateViewData();
    }

    /**
     * The block is shown only when the rows are taller than the space between the head and tail
     * bars. For example, 20 rows of 60 px is 1200, which exceeds 1000 px available, so the block
     * shows.
     */
    private void updateViewData() {
        mSlideBlockFrame.setVisibility(View.GONE);
        if (mContactItemList.size() > 0) {
            if (DimentionUtil.getDimen(R.dimen.contact_list_item_height) * mContactItemList.size() >
                    ScreenSizeUtil.getAvailScreenHeight() - DimentionUtil.getDimen(R.dimen.head_bar_height)
                            - DimentionUtil.getDimen(R.dimen.tail_bar_height)) {
                mSlideBlockFrame.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setSelectNumberList(ArrayList<String> selectNumberList) {
        mAdapter.setSelectNumberList(selectNumberList);
        mAdapter.notifyDataSetChanged();
    }

    public View getView() {
        return mRootView;
    }

    /**
     * Estimates pixel scroll by assuming every row has the standard height. For example, first
     * visible row 5 with top at -20 and 60 px rows gives 20 + 300 = 320. It returns 0 before any
     * child is laid out.
     */
    public int getScrollY() {
        View c = mList.getChildAt(0);
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = mList.getFirstVisiblePosition();
        int top = c.getTop();
        return -top + DimentionUtil.getDimen(R.dimen.contact_list_item_height) * firstVisiblePosition;
    }

    @Override
    public void onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A touch inside the block's band, which is its current top padding plus
                // STANDARD_DISTANCE on each side, highlights the block and shows the popup at
                // once.
                if (ev.getY() > mSlideBlockFrame.getPaddingTop() - STANDARD_DISTANCE &&
                        ev.getY() < mSlideBlockFrame.getPaddingTop() + DimentionUtil.getDimen(R.dimen.slide_block_height) + STANDARD_DISTANCE) {
                    mNeedReact = true;
                    mStartY = ev.getY();
                    mSlideBlockCell.setBackgroundColor(SkinManager.getInst().getColor(R.color.contact_list_highlight));
                    mPopupWindow.setVisibility(View.VISIBLE);
                    mPopupWindow.setPadding(0, getPopupWindowPosition(), 0, 0);
                } else { // touch began off the block: measure moves from the block's current position
                    mStartY = mSlideBlockFrame.getPaddingTop();
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                if (mNeedReact) {
                    // Only a gesture that reacted resets its state and hides the popup.
                    mStartY = 0;
                    mNeedReact = false;
                    mSlideBlockCell.setBackgroundColor(SkinManager.getInst().getColor(R.color.contact_list_normal));
                    dismissPopupWindow();
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {

                // A drag that began off the block still starts reacting on its first move, but the
                // popup waits for the first index change.
                if (!mNeedReact) {
                    mNeedReact = true;
                    mSlideBlockCell.setBackgroundColor(SkinManager.getInst().getColor(R.color.contact_list_highlight));
                }

                // Converts drag distance to a change in row index using the block's travel track:
                // list height minus two margins and the block height. For example, 200 rows, an
                // 800 px track and a 10 px drag give 200 * 10 / 800 = 2.5, truncated to 2.
                float y = ev.getY() - mStartY;
                int deltaIndex = (int) (mContactItemList.size() * y /
                        (mList.getHeight() - DimentionUtil.getDimen(R.dimen.slide_block_margin_top) * 2 - DimentionUtil.getDimen(R.dimen.slide_block_height)));

                // mStartY is reset only after a whole step. Smaller moves therefore keep adding up
                // instead of being lost to truncation.
                if (deltaIndex != 0) {
                    mStartY = ev.getY();

                    // The step is added to the first visible row and clamped to a valid index.
                    int currentIndex = mList.getFirstVisiblePosition() + deltaIndex;
                    if (currentIndex >= mContactItemList.size()) {
                        currentIndex = mContactItemList.size() - 1;
                    } else if (currentIndex < 0) {
                        currentIndex = 0;
                    }

                    mList.setSelection(currentIndex);
                    changePopupWindow("" + mContactItemList.get(currentIndex).getSortKey());
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Keeps the block's position in step with the list's scroll position.
     */
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            mList.configureHeaderView(firstVisibleItem);
            int padding = 0;
            // Skipped when there are no contact rows beyond the share rows. In that case the block
            // stays at the top.
            if (mContactItemList.size() > getHeadItemSize()) {

                // gap is the content height beyond the list, and the block moves over the track in
                // proportion to it. For example, 100 rows of 60 px in a 1000 px list give a gap of
                // 5000, so scrollY 2500 on an 800 px track sets padding 400. The zero check avoids
                // dividing by zero.
                int gap = mContactItemList.size() * DimentionUtil.getDimen(R.dimen.contact_list_item_height)
                        - mList.getHeight();
                if (gap != 0) {
                    padding = getScrollY() * (mList.getHeight() - DimentionUtil.getDimen(R.dimen.slide_block_margin_top) * 2 -
                            DimentionUtil.getDimen(R.dimen.slide_block_height)) / gap;
                }
            }
            mSlideBlockFrame.setPadding(0, padding, 0, 0);
        }

        private int getHeadItemSize() {
            return mNeedShareItem ? sHeadViewContactItems.length : 0;
        }
    };

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        @Instrumented
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            VdsAgent.onItemClick(this, parent, v, position, id);
            if (mInterface != null) {
                // Position indexes mContactItemList directly, because the adapter holds the same
                // list.
                ContactItem item = mContactItemList.get(position);
                // A negative id marks a share row. Any negative id other than the first two opens
                // PickerActivity with the stored group and member ids.
                if (item.getId() < 0) {
                    long itemId = item.getId();
                    if (itemId == SHARE_FROM_WEIXIN) {
                        prepareToShare("wechat", "share_by_weixin");
                    } else if (itemId == SHARE_FROM_QQ) {
                        prepareToShare("qq", "share_by_qq");
                    } else {
                        UsageUtils.record("/UI/ADD_FRIENDS/", "BUTTON_SMS", "CLICK");
                        Intent intent = new Intent(mCtx, PickerActivity.class);
                        intent.putExtra("pick_extra_group_id", mExistGroupId);
                        intent.putExtra("pick_extra_member_id", mExtraMemberId);
                        intent.putExtra("pick_from_group_call", true);
                        mCtx.startActivity(intent);
                    }
                } else {
                    mInterface.onSelectedNumberChange(item.getNumber(), item.getName());
                }
            }
        }
    };

    /**
     * The text changes at once. Repositioning and showing the popup are posted to the ModelManager
     * handler, so they run after the current event.
     */
    private void changePopupWindow(final String text) {
        ((TextView) mPopupWindow.findViewById(R.id.popup_text)).setText(text);

        ModelManager.getInst().getHandler().post(new Runnable() {
            public void run() {
                mPopupWindow.setPadding(0, getPopupWindowPosition(), 0, 0);
                if (mPopupWindow.getVisibility() == View.GONE) {
                    mPopupWindow.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * A hide is posted only while the popup is shown.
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
     * Places the popup one popup-height above the block's top, plus the margin, and pins it to 0
     * near the top. For example, with a popup size of 100 and a margin of 10, padding 300 gives
     * 210 and padding 50 gives 0.
     */
    private int getPopupWindowPosition() {
        return mSlideBlockFrame.getPaddingTop() > DimentionUtil.getDimen(R.dimen.contact_list_popup_size) -
                DimentionUtil.getDimen(R.dimen.slide_block_margin_top)
                ? mSlideBlockFrame.getPaddingTop() - DimentionUtil.getDimen(R.dimen.contact_list_popup_size)
                + DimentionUtil.getDimen(R.dimen.slide_block_margin_top) : 0;
    }

    /**
     * With a group id, this shares that group's invite link. Otherwise it starts the voip service
     * with a group-call invite whose member array is empty or holds only the extra member. Both
     * paths then open the chats component.
     */
    private void prepareToShare(String approch, String shareFrom) {
        if (!TextUtils.isEmpty(mExistGroupId)) {
            doShare(approch, "BUTTON_WECHAT");
        } else {
            Bundle args = new Bundle();
            if (TextUtils.isEmpty(mExtraMemberId)) {
                args.putStringArray("groupcall_members_id", new String[]{});
            } else {
                args.putStringArray("groupcall_members_id", new String[]{mExtraMemberId});
            }
            args.putString("groupcall_name", "");
            args.putString("action_group_call_action", shareFrom);
            MicroCallService.startVoipService(TPApplication.getAppContext(), "com.daltedex.andes.voip.action.GROUPCALL_INVITE", args);
        }

        Intent intent = new Intent(TPApplication.getAppContext(), TTabActivity.class);
        intent.setComponent(new ComponentName(TPApplication.getAppContext().getPackageName(), "com.daltedex.andes.chats"));
        mCtx.startActivity(intent);
    }

    /**
     * Fetches an invite code. On success it builds the title from the group's real name and member
     * count, then hands both invite URLs to ShareHelper for the chosen approach.
     */
    private void doShare(final String approch, String usageString) {
        ShareUtil.getInviteCode(mCtx, mExistGroupId, new IInviteShareCallback() {
            @Override
            public void onInviteCodeGetSuccess(String longInviteUrl, String shortInviteUrl) {
                String groupName = ShareUtil.getGroupName(GroupMetaInfoManager.getInst().getGroupRealName(mExistGroupId),
                        GroupMetaInfoManager.getInst().getGroupUserIds(mExistGroupId).length);
                String shareTitle = mCtx.getString(R.string.share_title_group_friend, groupName);
                String shareContent = mCtx.getString(R.string.share_content_group_friend);
                ShareConfig shareConfig = new ShareConfig(shareTitle, shareContent, null, null, null, null,
                        longInviteUrl, shortInviteUrl, shortInviteUrl, "http://share-assets.example/image/app_icon.png", "native", "",
                        "MAKE_GROUP_CALL");
                ShareHelper shareHelper = new ShareHelper(mCtx, shareConfig);
                shareHelper.share(approch, null);
            }
        });
    }
}
