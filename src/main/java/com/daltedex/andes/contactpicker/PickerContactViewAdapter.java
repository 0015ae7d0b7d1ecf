/*
 * Adapter for the picker's contact list, which also feeds a pinned section header and a section
 * index. The rows come from mDatas. Sections are two parallel lists: a title and the adapter
 * position where that section starts. Items with a negative id are drawn as share-channel rows,
 * and all other items as contacts, with a highlight icon when their number is selected.
 * getSectionForPosition uses a binary search over the start positions, which must be ascending.
 */
package com.daltedex.andes.contactpicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.tools.uitools.PinnedHeaderListView;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PickerContactViewAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter, SectionIndexer {
    /**
     * Parallel lists: section i has title mFriendsSections[i] and begins at adapter position
     * mFriendsPositions[i].
     */
    private List<String> mFriendsSections;
    private List<Integer> mFriendsPositions;
    private List<ContactItem> mDatas;
    /**
     * -1 means no position is marked. getPinnedHeaderState hides the header at the marked position
     * and clears the mark at any other position.
     */
    private int mLocationPosition = -1;
    private final Context mCtx;
    /**
     * setSelectNumberList replaces this with the caller's list, so later changes the caller makes
     * show up on the next redraw.
     */
    private ArrayList<String> mSelectNumberList = new ArrayList<>();
    /**
     * When true, the first sHeadViewContactItems.length positions are share rows that never get a
     * pinned header.
     */
    private boolean mHasHeadShareItem;

    public PickerContactViewAdapter(Context ctx, List<ContactItem> datas, List<String> friendsSections, List<Integer> friendsPositions, boolean hasHeadShareItem) {
        this.mFriendsSections = friendsSections;
        this.mFriendsPositions = friendsPositions;
        this.mDatas = datas;
        this.mCtx = ctx;
        mHasHeadShareItem = hasHeadShareItem;
    }

    public void setSelectNumberList(ArrayList<String> list) {
        mSelectNumberList = list;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The section is worked out once; below, it decides whether this row shows the section
        // title.
        final int sectionIndex = getSectionForPosition(position);

        if (convertView == null) {
            convertView = SkinManager.getInst().inflate(mCtx, R.layout.contact_list_item);
        }
        View mainLayout = convertView.findViewById(R.id.normal_layout);
        View extraLayout = convertView.findViewById(R.id.extra_item);

        ContactItem item = mDatas.get(position);
        // A negative id marks a share row, and its id picks which channel's icon, color and label
        // to show.
        if (item.getId() < 0) {
            mainLayout.setVisibility(View.GONE);
            extraLayout.setVisibility(View.VISIBLE);
            TextView icon = (TextView) extraLayout.findViewById(R.id.extra_icon);
            TextView content = (TextView) extraLayout.findViewById(R.id.extra_label);
            if (item.getId() == PickerContactViewManager.SHARE_FROM_WEIXIN) {
                icon.setTypeface(TouchPalTypeface.ICON1);
                icon.setTextColor(SkinManager.getInst().getColor(R.color.wechat_share));
                icon.setText("Q");
                content.setText(mCtx.getString(R.string.group_add_member_by_weixin));
            } else if (item.getId() == PickerContactViewManager.SHARE_FROM_QQ) {
                icon.setTypeface(TouchPalTypeface.ICON1);
                icon.setTextColor(SkinManager.getInst().getColor(R.color.qq_share));
                icon.setText("N");
                content.setText(mCtx.getString(R.string.group_add_member_by_qq));
            } else if (item.getId() == PickerContactViewManager.SHARE_FROM_MESSAGE) {
                icon.setTypeface(TouchPalTypeface.ICON2);
                icon.setTextColor(SkinManager.getInst().getColor(R.color.sms_share));
                icon.setText("n");
                content.setText(mCtx.getString(R.string.group_add_member_by_sms));
            }
        } else {
            mainLayout.setVisibility(View.VISIBLE);
            extraLayout.setVisibility(View.GONE);

            TextView main = (TextView) convertView.findViewById(R.id.list_item_main);
            main.setVisibility(View.GONE);

            View mContentLayout = convertView.findViewById(R.id.content_layout);
            mContentLayout.setVisibility(View.VISIBLE);

            TextView mMainContent = (TextView) mContentLayout.findViewById(R.id.content_main);
            TextView mAltContent = (TextView) mContentLayout.findViewById(R.id.content_alt);

            ContactPhotoView mIntegtationCir = (ContactPhotoView) convertView.findViewById(R.id.photo_layout);

            TextView mHeaderText = (TextView) convertView.findViewById(R.id.left_text);
            // Only the first row of a section shows its title. With starts [0, 5], position 5 is
            // in section 1, which starts at 5, so it shows the title; position 6 shows nothing.
            if (getPositionForSection(sectionIndex) == position) {
                mHeaderText.setText(mFriendsSections.get(sectionIndex));
            } else {
                mHeaderText.setText("");
            }

            // A selected contact shows the highlight glyph in place of its photo.
            if (mSelectNumberList.contains(item.getNumber())) {
                mIntegtationCir.setTextIcon("3", SkinManager.getInst().getColor(R.color.andes_highlight));
            } else {
                mIntegtationCir.setUnFriendContactItem(item);
            }

            // A name alone is enough unless another contact shares it; then the formatted number
            // is shown as a second line so the two can be told apart.
            if (!ContactManager.getInst().hasDuplicatedName(item.getNormalizedNumber())) {
                main.setText(item.getName());
                main.setVisibility(View.VISIBLE);
                mContentLayout.setVisibility(View.GONE);
            } else {
                main.setVisibility(View.GONE);
                mContentLayout.setVisibility(View.VISIBLE);
                mMainContent.setText(item.getName());
                mAltContent.setText(PhoneNumberUtil.getAndroidStylePhoneNumber(item.getNumber()));
            }
        }
        return convertView;
    }

    // Header states: 0 = gone, 1 = visible, 2 = pushed up
    @Override
    public int getPinnedHeaderState(int position) {
        // With starts [3, 8] and share rows at 0 to 2: position 1 gives 0; position 7 is in
        // section 0 and the next section starts at 8, so it gives 2; position 4 gives 1. In the
        // last section the next start is -1, so the result is 1.
        int contactPosition = position;
        int realPosition = contactPosition;
        if (realPosition < (mHasHeadShareItem? PickerContactViewManager.sHeadViewContactItems.length : 0)
                || (mLocationPosition != -1 && mLocationPosition == realPosition)) {
            return 0;
        }
        // Clears the mark once any other position is asked about.
        mLocationPosition = -1;
        int section = getSectionForPosition(realPosition);
        int nextSectionPosition = getPositionForSection(section + 1);

        if (nextSectionPosition != -1
                && realPosition == nextSectionPosition - 1) {
            return 2;
        }
        return 1;
    }

    @Override
    public void configurePinnedHeader(View header, int position) {
        int realPosition = position;
        int section = getSectionForPosition(realPosition);
        // Positions outside the data give -1 and leave the header text unchanged.
        if (section >= 0) {
            String title = (String) getSections()[section];
            TextView textView = ((TextView) header.findViewById(R.id.pinned_head_main));
            textView.setText(title);
        }
    }

    @Override
    public Object[] getSections() {
        // Builds a new array on every call.
        return mFriendsSections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections give -1; getPinnedHeaderState relies on this past the last
        // section.
        if (section < 0 || section >= mFriendsSections.size()) {
            return -1;
        }
        return mFriendsPositions.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        if (position < 0 || position >= getCount()) {
            return -1;
        }
        // An exact hit means the position starts that section. On a miss, binarySearch returns
        // -(insertion point) - 1, so -index - 2 is the section before the insertion point. With
        // starts [0, 5, 9], position 7 gives -3, and -(-3) - 2 = 1. With starts [3, 8], position 1
        // gives -1, meaning no section.
        int index = Arrays.binarySearch(mFriendsPositions.toArray(), position);
        return index >= 0 ? index : -index - 2;
    }
}
