/*
 * Builds a circular group avatar from up to four member ids: each id is looked up as a contact,
 * and each contact becomes a child view tiled inside the circle. setGroupMembers resolves the
 * contacts. addContactItems clears the old children and measures the view to find the half-width,
 * and addContactViews places the tiles with white divider lines between them. Each tile comes from
 * getContactPhotoViews, which takes the first of these that applies: a remote avatar, a stored
 * contact photo, a local avatar, or a text tile with the first letter of the name. photoTextSize
 * is read only while text tiles are built, so setPhotoTextSize must come before setGroupMembers to
 * take effect.
 */
package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.walkietalkie.R;

public class GroupAvatar extends TransparentCircleView {
    /**
     * Pixel size for the letter in text tiles; it is read when tiles are built, so a change
     * affects only later setGroupMembers calls.
     */
    private int photoTextSize = DimentionUtil.getTextSize(R.dimen.basic_text_size_7);

    public GroupAvatar(Context context) {
        super(context);
    }

    public GroupAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GroupAvatar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBgColor(int color) {
        setColor(color);
    }

    /**
     * A null array leaves the current tiles untouched, while an empty array clears all children
     * and adds none.
     */
    public void setGroupMembers(String[] members) {
        if (members != null) {
            // Caps the lookups at four; for six members only the first four ids are resolved, in
            // array order.
            int nMem = (members.length > 4) ? 4 : members.length;
            ContactItem[] arrContact = new ContactItem[nMem];

            for (int i = 0; i < nMem; i++)
                arrContact[i] = ContactManager.getInst().getFriendByUserId(members[i]);
            addContactItems(arrContact);
        }
    }

    /**
     * Every call starts from an empty container, so repeated calls replace the tiles rather than
     * stacking them.
     */
    private void addContactItems(ContactItem[] arrContact) {
        removeAllViews();

        final int count = arrContact.length;
        // Measuring with UNSPECIFIED specs lets the view report its own size before layout; half
        // of the measured width becomes the tile width, so a 100 px avatar gives width 50.
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int width = getMeasuredWidth() / 2;
        // A single contact fills the whole circle with one photo view instead of split tiles.
        if (count == 1) {
            ContactPhotoView view = new ContactPhotoView(getContext());
            view.setContactItem(arrContact[0]);
            addView(view, LayoutParaUtil.fullPara());
        } else if (arrContact.length > 0) {
            addContactViews(width, arrContact);
        }
    }

    /**
     * With two contacts the circle splits into left and right halves. Any other count puts one
     * full-height tile on the left and two square tiles stacked on the right, placing only the
     * first three views.
     */
    private void addContactViews(final int width, ContactItem[] arrContact) {

        View[] contactPhotoViews = getContactPhotoViews(arrContact);

        int divideSize = DimentionUtil.getDimen(R.dimen.group_info_divide_padding);

        RelativeLayout.LayoutParams paraView0 = null;
        RelativeLayout.LayoutParams paraLineHori = null;
        RelativeLayout.LayoutParams paraLineVert = null;
        RelativeLayout.LayoutParams paraView1 = null;
        RelativeLayout.LayoutParams paraView2 = null;
        switch (arrContact.length) {
            case 2:
                // Each half gives up half the divider, so the two tiles and the divider span the
                // full width: with width 50 and a 4 px divider each tile is 48 px, and 48 + 4 + 48
                // = 100.
                paraView0 = new RelativeLayout.LayoutParams(width - divideSize / 2, RelativeLayout.LayoutParams.MATCH_PARENT);
                paraView0.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                paraView0.addRule(RelativeLayout.CENTER_VERTICAL);
                addView(contactPhotoViews[0], paraView0);

                // The vertical divider is as tall as the measured width (twice the half-width) and
                // centred, so it sits between the two halves.
                paraLineVert = new RelativeLayout.LayoutParams(divideSize, width * 2);
                paraLineVert.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                View lineVert = new View(getContext());
                lineVert.setBackgroundColor(Color.WHITE);
                addView(lineVert, paraLineVert);

                paraView1 = new RelativeLayout.LayoutParams(width - divideSize / 2, RelativeLayout.LayoutParams.MATCH_PARENT);
                paraView1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                paraView1.addRule(RelativeLayout.CENTER_VERTICAL);
                addView(contactPhotoViews[1], paraView1);
                break;
            case 1:
            case 3:
            default:
                paraView0 = new RelativeLayout.LayoutParams(width - divideSize / 2, RelativeLayout.LayoutParams.MATCH_PARENT);
                paraView0.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                paraView0.addRule(RelativeLayout.CENTER_VERTICAL);
                addView(contactPhotoViews[0], paraView0);

                paraLineVert = new RelativeLayout.LayoutParams(divideSize, width * 2);
                paraLineVert.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                View line0 = new View(getContext());
                line0.setBackgroundColor(Color.WHITE);
                addView(line0, paraLineVert);

                // The right-hand tiles are squares of the same reduced size; one aligns to the top
                // and the other to the bottom, which leaves room for the horizontal divider
                // between them.
                paraView1 = new RelativeLayout.LayoutParams(width - divideSize / 2, width - divideSize / 2);
                paraView1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                addView(contactPhotoViews[1], paraView1);

                // Centred vertically and pinned to the right edge, this divider spans only the
                // right half.
                paraLineHori = new RelativeLayout.LayoutParams(width, divideSize);
                paraLineHori.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                paraLineHori.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                View line1 = new View(getContext());
                line1.setBackgroundColor(Color.WHITE);
                addView(line1, paraLineHori);

                paraView2 = new RelativeLayout.LayoutParams(width - divideSize / 2, width - divideSize / 2);
                paraView2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                paraView2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                addView(contactPhotoViews[2], paraView2);
                break;
        }
    }

    /**
     * Returns one view per contact in the same order, taking the first matching source from a
     * fixed priority list.
     */
    private View[] getContactPhotoViews(ContactItem[] arrContact) {
        View[] contactPhotoViews = new View[arrContact.length];

        for (int i = 0; i < arrContact.length; i++) {
            if (!TextUtils.isEmpty(arrContact[i].getAvatarPath()) && arrContact[i].getAvatarPath().startsWith("http://")) {
                ImageView view = new ImageView(getContext());
                AvatarLoadUtils.loadAvatar(getContext(), arrContact[i].getAvatarPath(), view);
                view.setBackgroundColor(SkinManager.getInst().getColor(R.color.contact_photo_bg));
                contactPhotoViews[i] = view;
            } else if (arrContact[i].getPhotoId() > 0) {
                ImageView view = new ImageView(getContext());
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setImageBitmap(ContactManager.getInst().getFriendIconByUserId(arrContact[i].getUserId()));
                view.setBackgroundColor(SkinManager.getInst().getColor(R.color.contact_photo_bg));
                contactPhotoViews[i] = view;
            } else if (!TextUtils.isEmpty(arrContact[i].getAvatarPath()) && arrContact[i].getAvatarPath().startsWith("local://")) {
                ImageView view = new ImageView(getContext());
                AvatarLoadUtils.loadAvatar(getContext(), arrContact[i].getAvatarPath(), view);
                view.setBackgroundColor(SkinManager.getInst().getColor(R.color.contact_photo_bg));
                contactPhotoViews[i] = view;
            } else {
                // Fallback text tile, whose background colour is looked up from the contact
                // manager by user id.
                ContactItem item = arrContact[i];
                TextView tv = new TextView(getContext());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, photoTextSize);
                tv.setTextColor(SkinManager.getInst().getColor(R.color.white));
                tv.setGravity(Gravity.CENTER);
                tv.setBackgroundColor(ContactManager.getInst().getDefaultContactBg(item.getUserId()));

                // Shows the first character of the name; a null or empty name, or one starting
                // with a digit such as "42x", shows an icon-font glyph instead.
                if ((item.getName() != null) && (item.getName().length() >= 1) && (!Character.isDigit(item.getName().charAt(0)))) {
                    tv.setText(item.getName().substring(0, 1));
                } else {
                    tv.setTypeface(TouchPalTypeface.ICON1);
                    tv.setText("o");
                }
                contactPhotoViews[i] = tv;
            }
        }
        return contactPhotoViews;
    }

    public void setPhotoTextSize(int photoTextSize) {
        this.photoTextSize = photoTextSize;
    }

    /**
     * Redraws when the window becomes visible again, so the circle is repainted on return to view.
     */
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE)
            invalidate();
    }
}
