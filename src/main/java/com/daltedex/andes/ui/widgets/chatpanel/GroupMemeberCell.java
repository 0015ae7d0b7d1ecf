/*
 * Displays one group member as a vertical stack: a top spacer, a fixed-size contact photo, a small
 * gap and a single-line centered name. updateContactInfo looks up the contact by user id and
 * switches the photo between its normal and disabled look depending on whether the member is
 * active.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.walkietalkie.R;

public class GroupMemeberCell extends LinearLayout {

    private TextView mTextView;
    private ContactPhotoView mPhotoView;

    public GroupMemeberCell(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        init();
    }

    /**
     * Children are added in display order; the spacer heights, photo size and text size come from
     * dimension resources.
     */
    private void init() {
        View photoPaddingView = new View(getContext());
        addView(photoPaddingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.chat_panel_group_photo_padding)));

        mPhotoView = new ContactPhotoView(getContext());
        LayoutParams ll = new LayoutParams(DimentionUtil.getDimen(R.dimen.chat_panel_group_photo_size), DimentionUtil.getDimen(R.dimen.chat_panel_group_photo_size));
        ll.gravity = Gravity.CENTER;
        addView(mPhotoView, ll);

        View textPaddingView = new View(getContext());
        addView(textPaddingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.chat_panel_group_text_padding)));

        mTextView = new TextView(getContext());
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_6));
        mTextView.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_500));
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setSingleLine();
        addView(mTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The contact lookup must find the user, since the name is read from the result without a
     * check. Inactive members get the disabled photo style, while the name is set the same way in
     * both cases.
     */
    public void updateContactInfo(String userid, boolean active) {
        ContactItem item = ContactManager.getInst().getFriendByUserId(userid);
        if (active) {
            mPhotoView.setContactItem(item);
        } else {
            mPhotoView.setContactItemDisabled(item);
        }
        mTextView.setText(item.getName());
    }
}
