/*
 * Backs a sectioned contact list. getView fills recycled rows from a ContactItem list, while two
 * parallel lists, the section titles and the start position of each section, drive both the inline
 * header label and the pinned header. getSectionForPosition binary-searches the start positions,
 * so they must be ascending and indexed in step with the titles. Negative item ids select built-in
 * rows (the phone prompt, add friend, echo, assistant, new friend) with fixed icons and badges;
 * other rows show the contact's photo. setDatas only swaps the references.
 */
package com.daltedex.andes.actionmanager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.tools.uitools.PinnedHeaderListView;
import com.daltedex.andes.tools.uiwidget.BadgeView;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.walkietalkie.R;

import java.util.Arrays;
import java.util.List;

public class ContactViewAdapter extends BaseAdapter implements
        PinnedHeaderListView.PinnedHeaderAdapter, SectionIndexer
{
    private List<ContactItem> mDatas;
    /**
     * Start row of each section, ascending, in the same order and with the same length as
     * mFriendsSections.
     */
    private List<Integer> mFriendsPositions;
    private List<String> mFriendsSections;
    private final Context mCtx;

    public ContactViewAdapter(Context context, List<ContactItem> datas,
                              List<String> friendsSection, List<Integer> friendsPositions)
    {
        this.mFriendsSections = friendsSection;
        this.mFriendsPositions = friendsPositions;
        this.mDatas = datas;
        mCtx = context;
    }

    /**
     * The list redraws with the new data only after notifyDataSetChanged is called.
     */
    public void setDatas(List<ContactItem> datas, List<String> friendsSection,
                         List<Integer> friendsPositions)
    {
        this.mFriendsSections = friendsSection;
        this.mFriendsPositions = friendsPositions;
        this.mDatas = datas;
    }

    @Override
    public int getCount()
    {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are plain positions, so they change whenever the rows are reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Child lookups happen once per inflated row and are kept in the tag; recycled rows reuse
        // that holder.
        if (convertView == null)
        {
            convertView = SkinManager.getInst().inflate(mCtx, R.layout.contact_list_item);
            convertView.setBackgroundColor(SkinManager.getInst().getColor(R.color.transparent));
            holder = new ViewHolder();
            holder.main = (TextView) convertView.findViewById(R.id.list_item_main);
            holder.photo = (ContactPhotoView) convertView.findViewById(R.id.photo_layout);
            holder.content = convertView.findViewById(R.id.content_layout);
            holder.contentMain = (TextView) holder.content.findViewById(R.id.content_main);
            holder.contentAlt = (TextView) holder.content.findViewById(R.id.content_alt);
            holder.extraHint = (TextView) convertView.findViewById(R.id.extra_hint);
            holder.rootContent = convertView.findViewById(R.id.root_content);
            holder.badgeView = (BadgeView) convertView.findViewById(R.id.list_item_hint);
            holder.mHeaderText = (TextView) convertView.findViewById(R.id.left_text);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        int section = getSectionForPosition(position);
        // Reset first because rows are recycled; only the assistant and new-friend branches show
        // the badge again.
        holder.badgeView.setVisibility(View.GONE);

        // A row shows its section title only if it is the first row of that section. With starts
        // [0, 3], row 3 gets the second title and rows 4 and 5 get an empty label.
        if (getPositionForSection(section) == position)
        {
            holder.mHeaderText.setText(mFriendsSections.get(section));
        } else
        {
            holder.mHeaderText.setText("");
        }

        ContactItem data = mDatas.get(position);
        // The prompt row hides the normal content, shows its name as hint text and is disabled.
        // Every other row is re-enabled, because a recycled view may have been the disabled
        // prompt.
        if (data.getId() == ContactViewManager.GET_FRIEND_FROM_PHONE_ID)
        {
            holder.extraHint.setVisibility(View.VISIBLE);
            holder.rootContent.setVisibility(View.GONE);
            holder.extraHint.setText(data.getName());
            convertView.setEnabled(false);
        } else
        {
            convertView.setEnabled(true);
            holder.extraHint.setVisibility(View.GONE);
            holder.rootContent.setVisibility(View.VISIBLE);

            // Negative ids mark built-in rows, which are drawn with a glyph icon or a drawable
            // instead of a contact photo.
            if (data.getId() < 0)
            {
                if (data.getId() == ContactViewManager.ADD_FRIEND_ID)
                {
                    holder.photo.setTextIcon("m", SkinManager.getInst().getColor(R.color.friend_color_bg), TouchPalTypeface.ICON2, R.dimen.basic_text_size_I);
                } else if (data.getId() == ContactViewManager.ECHO_ID)
                {
                    holder.photo.setTextIcon("y", SkinManager.getInst().getColor(R.color.echo_color_bg), TouchPalTypeface.ICON1, R.dimen.basic_text_size_I);
                } else if (data.getId() == ContactViewManager.BIBI_ASSIS_ID)
                {
                    holder.photo.setImage(SkinManager.getInst().getDrawable(R.drawable.bibi_assist_icon));
                    // While this pref is false, its default here, the assistant row shows a NEW
                    // badge and, further down, the alternate title string.
                    if (!PrefUtil.getKeyBoolean("first_in_bibi_assistant", false))
                    {
                        holder.badgeView.setContent("NEW");
                        holder.badgeView.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.badgeView.getLayoutParams();
                        lp.rightMargin = DimentionUtil.getDimen(R.dimen.contact_badge_content_margin_right);
                        holder.badgeView.setLayoutParams(lp);
                    } else
                    {
                        holder.badgeView.setVisibility(View.GONE);
                    }

                } else if (data.getId() == ContactViewManager.NEW_FRIEND_ID)
                {
                    holder.photo.setTextIcon("t", SkinManager.getInst().getColor(R.color.normal_orange_color), TouchPalTypeface.ICON2, R.dimen.basic_text_size_I);
                    int count = ContactManager.getInst().getNewFriendInContactViewCount();
                    // With a zero count no badge is shown, which relies on the reset above.
                    if (count > 0)
                    {
                        holder.badgeView.setNumber(count);
                        holder.badgeView.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.badgeView.getLayoutParams();
                        lp.rightMargin = DimentionUtil.getDimen(R.dimen.contact_badge_margin_right);
                        holder.badgeView.setLayoutParams(lp);
                    }
                }
            } else
            {
                holder.photo.setContactItem(data);
            }

            // If hasDuplicatedName is true for the row's normalized number, the two-line layout
            // shows the name and the formatted number. Otherwise only the single main line is
            // used. Built-in rows go through this check as well.
            if (!ContactManager.getInst().hasDuplicatedName(data.getNormalizedNumber()))
            {
                if (data.getId() == ContactViewManager.BIBI_ASSIS_ID)
                {
                    boolean isAlreadyInAssis = PrefUtil.getKeyBoolean("first_in_bibi_assistant", false);
                    if (isAlreadyInAssis)
                    {
                        holder.main.setText(TPApplication.getAppContext().getString(R.string.bibi_assis));
                    } else
                    {
                        holder.main.setText(TPApplication.getAppContext().getString(R.string.bibi_assis_frist));
                    }
                } else
                {
                    holder.main.setText(data.getName());
                }
                holder.main.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
            } else
            {
                holder.main.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                holder.contentMain.setText(data.getName());
                holder.contentAlt.setText(PhoneNumberUtil.getAndroidStylePhoneNumber(data.getNumber()));
            }
        }
        return convertView;
    }

    /**
     * When not -1, a query for exactly this position returns PINNED_HEADER_GONE; any other
     * non-negative query resets it to -1.
     */
    private int mLocationPosition = -1;

    @Override
    public int getPinnedHeaderState(int position)
    {
        if (position < 0 || (mLocationPosition != -1 && mLocationPosition == position))
        {
            // no item at this position, or ignore this item
            return PINNED_HEADER_GONE;
        }
        mLocationPosition = -1;

        int realPosition = position;
        int section = getSectionForPosition(realPosition);
        // For the last section this is -1, so the header there stays visible.
        int nextSectionPosition = getPositionForSection(section + 1);

        // The row just before the next section's start is reported as pushed up, so the next
        // header can slide this one away. With starts [0, 3], row 2 is pushed up and rows 0, 1 and
        // 3 onward are visible.
        if (nextSectionPosition != -1
                && realPosition == nextSectionPosition - 1)
        {
            return PINNED_HEADER_PUSHED_UP;
        } else
        {
            return PINNED_HEADER_VISIBLE;
        }
    }

    @Override
    public void configurePinnedHeader(View header, int position)
    {
        int realPosition = position;
        int section = getSectionForPosition(realPosition);
        // The section is -1 for positions outside the list, and the header text is then left
        // unchanged.
        if (section >= 0)
        {
            String title = (String) getSections()[section];

            TextView headerTextView = (TextView) header
                    .findViewById(R.id.pinned_head_main);
            headerTextView.setText(title);
        }
    }

    @Override
    public Object[] getSections()
    {
        // Builds a new array on every call.
        return mFriendsSections.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex)
    {
        // Out-of-range indices give -1, which getPinnedHeaderState reads as "no next section".
        if (sectionIndex < 0 || sectionIndex >= mFriendsSections.size())
        {
            return -1;
        }

        return mFriendsPositions.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position)
    {
        if (position < 0 || position >= getCount())
        {
            return -1;
        }

        // A miss returns minus the insertion point minus one, so -index - 2 is the section whose
        // start comes just before the position. With starts [0, 3, 7] and position 5, the
        // insertion point is 2, the index is -3 and the result is 1. If the first start is above
        // the position, the result is -1. If two sections share a start, either index may be
        // returned.
        int index = Arrays.binarySearch(mFriendsPositions.toArray(), position);

        return index >= 0 ? index : -index - 2;
    }

    /**
     * Holds a row's child views in its tag, so recycled rows skip findViewById.
     */
    private class ViewHolder
    {
        private TextView main;
        private ContactPhotoView photo;
        private View content;
        private TextView contentMain;
        private TextView contentAlt;
        private TextView extraHint;
        private View rootContent;
        private BadgeView badgeView;
        public TextView mHeaderText;
    }
}
