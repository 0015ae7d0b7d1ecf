/*
 * Shows the members of one group call as rows of four member cells, followed by one summary row
 * with an all-members title and an online/total count. On construction it looks up the group by
 * id, sorts its members so online ones come first, counts online members and binds the ListView
 * adapter to that sorted array. While attached it listens to MicroCallUIResponder, and member
 * status, join and leave events for the same group id rebuild the whole list from the group's
 * current member array.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallUIResponder;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.andes.voip.GroupCallState;
import com.daltedex.andes.voip.IGroupMember;
import com.daltedex.andes.voip.MicroCallInterface;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;
import com.daltedex.andes.voip.TalkResponseState;
import com.daltedex.walkietalkie.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

public class GroupInfoLayout extends LinearLayout implements MicroCallUIResponder.IMicroCallUIStateChangeListener {
    private final String TAG = "GroupInfoLayout";
    /**
     * Sorted member array shared with the adapter; it is null until the first refresh, and the
     * adapter then reports no rows.
     */
    private IGroupMember[] mGroupMemebers;
    private GroupInfoAdapter mAdapter;
    private ListView mListView;
    /**
     * Members that are neither silent nor waiting. It is recounted from zero on every refresh and
     * shown as the numerator of the summary text.
     */
    private int mOnlineMemberCount = 0;
    private String mGroupId;
    public GroupInfoLayout(Context context, String groupid) {
        super(context);
        mGroupId = groupid;
        setOrientation(LinearLayout.VERTICAL);
        init();
    }

    /**
     * Each row view holds both a four-cell strip and the summary strip, and getView toggles their
     * visibility, so any recycled view can serve either kind of row.
     */
    private class GroupInfoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Member rows are n / 4 rounded up, plus one summary row. For 9 members, (9 - 1) / 4 +
            // 2 = 4: three member rows holding 4, 4 and 1, then the summary. For 0 members Java
            // truncates -1 / 4 to 0, giving one empty member row and the summary.
            return mGroupMemebers == null ? 0 : (mGroupMemebers.length - 1) / 4 + 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Maps columns 0 to 3 to the ids used to find the cells again in a recycled row; any other
         * position yields 0.
         */
        private int getCellId(int position) {
            int resId = 0;
            switch(position) {
                case 0:
                    resId = R.id.group_info_cell1;break;
                case 1:
                    resId = R.id.group_info_cell2;break;
                case 2:
                    resId = R.id.group_info_cell3;break;
                case 3:
                    resId = R.id.group_info_cell4;break;
            }

            return resId;
        }

        /**
         * Builds the summary strip: a weighted title that takes the spare width and a count text
         * on the right, both padded inward by the same side padding as the cell strip. The count
         * must stay the second child, because getView rewrites child 1 when rebinding.
         */
        private View getDetailView() {
            int membercellSize = DimentionUtil.getDimen(R.dimen.chat_panel_group_cell_width);
            int screenSize = ScreenSizeUtil.getScreenSize().widthPixels;
            // Spare width beyond four cells is split evenly between both sides; a 1080 pixel
            // screen with 240 pixel cells leaves 120 pixels, so each side gets 60.
            int idelSpace = screenSize - 4 * membercellSize;
            int layoutPadding = idelSpace / 2;
            LinearLayout layout = new LinearLayout(getContext());
            LayoutParams memberLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            memberLp.weight = 1.0f;
            memberLp.gravity = Gravity.CENTER;
            TextView allMemberText = new TextView(getContext());
            allMemberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_5));
            allMemberText.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_850));
            allMemberText.setText(R.string.group_all_members_title);
            allMemberText.setPadding(DimentionUtil.getDimen(R.dimen.chat_panel_group_photo_padding) + layoutPadding, 0, 0, 0);
            layout.addView(allMemberText, memberLp);

            LayoutParams detailLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            detailLp.gravity = Gravity.CENTER;
            TextView detailText = new TextView(getContext());
            detailText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_7));
            detailText.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_500));
            // Online over total, such as "3/9" for three online of nine.
            detailText.setText(String.format("%d/%d", mOnlineMemberCount, mGroupMemebers.length));
            detailText.setPadding(0, 0, DimentionUtil.getDimen(R.dimen.chat_panel_group_photo_padding) + layoutPadding, 0);
            layout.addView(detailText, detailLp);
            layout.setId(R.id.group_info_hint);
            return layout;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int membercellSize = DimentionUtil.getDimen(R.dimen.chat_panel_group_cell_width);
            int screenSize = ScreenSizeUtil.getScreenSize().widthPixels;
            int idelSpace = screenSize - 4 * membercellSize;
            int layoutPadding = idelSpace / 2;
            // A row is built only when there is nothing to recycle; all four cells start invisible
            // and are shown per row below.
            if (convertView == null) {
                convertView = new RelativeLayout(getContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = layoutPadding;
                params.rightMargin = layoutPadding;
                int cellCount = 4;
                LinearLayout layout = new LinearLayout(getContext());
                LayoutParams lp = new LayoutParams(DimentionUtil.getDimen(R.dimen.chat_panel_group_cell_width), LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                for (int i = 0; i < cellCount; i++) {
                    GroupMemeberCell memberCell = new GroupMemeberCell(getContext());
                    int id = getCellId(i);
                    memberCell.setId(id);
                    memberCell.setVisibility(View.INVISIBLE);
                    layout.addView(memberCell, lp);
                }

                // Both strips go into the row; the summary strip is one and a half base list item
                // heights tall.
                layout.setId(R.id.group_info_layout);
                ((RelativeLayout)convertView).addView(layout, params);
                ((RelativeLayout)convertView).addView(getDetailView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.base_list_item_height) * 3 / 2));

            }

            // The last position, equal to getCount() - 1, is the summary row; only its count text
            // is refreshed here.
            if (position == (mGroupMemebers.length - 1) / 4 + 1) {
                convertView.findViewById(R.id.group_info_layout).setVisibility(View.GONE);
                convertView.findViewById(R.id.group_info_hint).setVisibility(View.VISIBLE);
                ((TextView) ((ViewGroup) convertView.findViewById(R.id.group_info_hint)).getChildAt(1)).setText(String.format("%d/%d", mOnlineMemberCount, mGroupMemebers.length));
            } else {
                int cellCount = 4;
                convertView.findViewById(R.id.group_info_layout).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.group_info_hint).setVisibility(View.GONE);
                // Row 2 of 9 members gives start 8; only one member remains, so end is 9 and cells
                // 1 to 3 are hidden.
                int start = position * 4;
                int end;
                if (mGroupMemebers.length - start >= 4) {
                    end = start + 4;
                } else {
                    end = mGroupMemebers.length;
                }
                for (int i = 0; i < cellCount; i++) {
                    GroupMemeberCell memberCell = (GroupMemeberCell) convertView.findViewById(getCellId(i));
                    if (i + start < end) {
                        memberCell.setVisibility(View.VISIBLE);
                        IGroupMember member = mGroupMemebers[i + start];
                        String memberId = member.getId();
                        // Same online rule as the count in refreshGroupListUI, so each cell's
                        // photo style matches the summary number.
                        boolean isOnline = !member.isSilent() && !member.isWaitState();
                        memberCell.updateContactInfo(memberId, isOnline);
                    } else {
                        memberCell.setVisibility(View.INVISIBLE);
                    }
                }
            }

            return convertView;
        }
    }
        /**
         * If no group call exists for the id, only a log line is written and the layout stays
         * without child views, since the list view is added only by refreshGroupListUI.
         */
        private void init() {
        prepareView();
        GroupCallInterface groupCall = MicroCallActionManager.getInst().getGroupCallInterface(mGroupId);
        if (groupCall != null)  {
            refreshGroupListUI(groupCall.getAllMembers());
        } else {
            TLog.e(TAG, "getGroupCallInterface, groupId:" + mGroupId + ", groupCall:" + groupCall);
        }
    }

    private void prepareView() {
        // Created with the application context rather than this view's context, and not added to
        // the layout here.
        mListView = new ListView(TPApplication.getAppContext());
        mListView.setDivider(null);
        mListView.setFadingEdgeLength(0);
        mListView.setFastScrollEnabled(false);
        mListView.setCacheColorHint(SkinManager.getInst().getColor(R.color.transparent));
        mAdapter = new GroupInfoAdapter();
        mListView.setAdapter(mAdapter);
    }

    private void addDivideView() {
        View photoPaddingView = new View(getContext());
        addView(photoPaddingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_photo_padding)));
        View divideView = new View(getContext());
        divideView.setBackgroundColor(SkinManager.getInst().getColor(R.color.black_transparency_50));
        addView(divideView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_divide_height)));
    }

    /**
     * Rebuilds the children in a fixed order: top padding, divider line, then the list. The
     * members array is sorted in place and kept by reference, so it must not be null. The online
     * count is reset first so repeated refreshes do not accumulate.
     */
    private void refreshGroupListUI(IGroupMember[] members) {
        mOnlineMemberCount = 0;
        removeAllViews();
        addDivideView();
        Arrays.sort(members, new ComparatorByState());
        mGroupMemebers = members;
        for (int i = 0; i < members.length; i++) {
            IGroupMember member = members[i];
            boolean isOnline = !member.isSilent() && !member.isWaitState();
            if (isOnline) {
                mOnlineMemberCount ++;
            }
        }
        // The adapter reads mGroupMemebers and mOnlineMemberCount directly, so both are set before
        // it is notified.
        mAdapter.notifyDataSetChanged();
        addView(mListView, LayoutParaUtil.fullPara());
    }

    @Override
    public void onMicroCallStateChanged(MicroCallInterface microCallInterface, MicroCallState oldState, MicroCallState state) {

    }

    @Override
    public void onTalkStateChange(MicroCallInterface microCallInterface, MicroCallTalkState lastState, MicroCallTalkState state, TalkResponseState talkResponseState) {

    }

    @Override
    public void onIncomingCall(MicroCallInterface microCallInterface) {

    }

    @Override
    public void onUserHangup(String name) {

    }

    @Override
    public void onUserAnswerCall(String name) {

    }

    @Override
    public void onRecordSoundCallback(MicroCallInterface microCallInterface, byte[] data, long startTime, long stopTime) {

    }

    @Override
    public void onGroupStateChange(GroupCallInterface group, GroupCallState oldState, GroupCallState curState) {

    }

    @Override
    public void onGroupTalkStateChange(GroupCallInterface group, MicroCallTalkState oldTalkState, MicroCallTalkState curTalkState, TalkResponseState talkResponseState, String[] talkingMember) {

    }

    @Override
    public void onGroupInvite(GroupCallInterface groupCall, IGroupMember member) {

    }

    /**
     * Ignores the changed members passed in and reloads the full list from the group, but only for
     * the group this layout was built for; onMemberJoin and onMemberLeave do the same.
     */
    @Override
    public void onMemberStatusChange(GroupCallInterface group, IGroupMember[] members) {
        if (group != null && group.getGroupID().equals(mGroupId)) {
            refreshGroupListUI(group.getAllMembers());
        }
    }

    @Override
    public void onMemberJoin(GroupCallInterface group, IGroupMember[] members) {
        if (group != null && group.getGroupID().equals(mGroupId)) {
            refreshGroupListUI(group.getAllMembers());
        }
    }

    @Override
    public void onMemberLeave(GroupCallInterface group, IGroupMember[] members) {
        if (group != null && group.getGroupID().equals(mGroupId)) {
            refreshGroupListUI(group.getAllMembers());
        }
    }

    @Override
    public void onUserJoinGroup(String groupId) {

    }

    @Override
    public void onUserDeclineGroup(String groupId) {

    }

    @Override
    public void onUserQuitGroup(String groupId) {

    }

    @Override
    public void onGroupProfileChange(GroupCallInterface group, HashSet<Integer> hashSet) {
    }

    @Override
    public void onGroupRestore(GroupCallInterface groupCallInterface) {

    }

    /**
     * Orders members online first, then silent, then waiting; a member that is both silent and
     * waiting counts as silent.
     */
    private class ComparatorByState implements Comparator<IGroupMember>{
        private int ONLINE = 1;
        private int SILENT = 3;
        private int WATING = 5;
        @Override
        public int compare(IGroupMember lhs, IGroupMember rhs) {
            int lhsState = getMemberState(lhs);
            int rhsState = getMemberState(rhs);
            return lhsState < rhsState ? -1 : (lhsState == rhsState ? 0 : 1);
        }

        private int getMemberState(IGroupMember member) {
            // States are spaced by two so that subtracting one for the current account puts that
            // user ahead of others in the same state: online 0 before 1, silent 2 before 3,
            // waiting 4 before 5. Arrays.sort on objects is stable, so other ties keep their
            // incoming order.
            int state = ONLINE;
            if (member.isSilent()) {
                state = SILENT;
            } else if (member.isWaitState()) {
                state = WATING ;
            }
            // The current account id is read from preferences on every call, so each comparison
            // does two lookups.
            String currentId = PrefEssentialUtil.getKeyString("account_user_id", "");
            if (member.getId().equals(currentId)) {
                state--;
            }
            return state;
        }
    }

    /**
     * Registration follows window attachment, so member events refresh the list only between
     * attach and detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MicroCallUIResponder.getInst().registerUIStateChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MicroCallUIResponder.getInst().unregisterUIStateChangeListener(this);
    }
}
