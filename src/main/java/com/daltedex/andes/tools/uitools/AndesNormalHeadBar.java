/*
 * Builds a title bar by inflating a skinned layout into this RelativeLayout and exposing setters
 * for its title and six tappable text buttons: back, action, upload, share, close and sort. Back,
 * action, upload and share draw icon glyphs through the icon typefaces, so their text is a glyph
 * rather than a word unless setActionText switches the action button to the default font. Each
 * button starts hidden and becomes visible only once a non-null click listener is set, so a screen
 * turns a button on by giving it a listener after construction.
 */
package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.walkietalkie.R;

public class AndesNormalHeadBar extends RelativeLayout {

    /**
     * All views below come from the inflated layout and are assigned in init, which every
     * constructor calls, so the setters can rely on them being non-null after construction.
     */
    private TextView mBack;
    private TextView mTitle;
    private TextView mAction;
    private TextView mUpload;
    private TextView mShare;
    private TextView mClose;
    private TextView mSort;

    public AndesNormalHeadBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AndesNormalHeadBar(Context context) {
        super(context);
        init();
    }

    public AndesNormalHeadBar(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflates through the skin manager with the application context rather than this view's
        // context, then adds the result as a child at the end of init.
        View view = SkinManager.getInst().inflate(TPApplication.getAppContext(), R.layout.normal_head_bar);
        mBack = (TextView) view.findViewById(R.id.back);
        mBack.setTypeface(TouchPalTypeface.ICON1);
        mTitle = (TextView) view.findViewById(R.id.title);
        mAction = (TextView) view.findViewById(R.id.action);
        mAction.setTypeface(TouchPalTypeface.ICON1);
        // The action color comes from a color state list, so its color follows the view's state
        // instead of being a single fixed value.
        mAction.setTextColor(getResources().getColorStateList(R.color.headbar_action_color));
        mUpload = (TextView) view.findViewById(R.id.upload);
        mUpload.setTypeface(TouchPalTypeface.ICON2);
        mShare = (TextView) view.findViewById(R.id.share);
        mShare.setTypeface(TouchPalTypeface.ICON1);
        mClose = (TextView) view.findViewById(R.id.close);
        mSort = (TextView) view.findViewById(R.id.sort);

        // Passing null hides each button, so a freshly built bar shows only the title until
        // listeners are set.
        setBackClickListener(null);
        setActionClickListener(null);
        setUploadClickListener(null);
        setShareClickListener(null);
        setCloseClickListener(null);
        setSortClickListener(null);

        //android 4.4
        if (Build.VERSION.SDK_INT < 19) {
            // Below API level 19 the inflated root's padding is cleared to zero on all sides.
            view.setPadding(0, 0, 0, 0);
        }
        addView(view, LayoutParaUtil.fullPara());
    }

    public void setBackIcon(String icon) {
        mBack.setTypeface(TouchPalTypeface.ICON1);
        mBack.setText(icon);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setActionText(String text) {
        // Switches the action button from glyphs to plain text at a fixed size; setActionIcon
        // later restores the icon typeface but leaves this text size in place.
        mAction.setTypeface(Typeface.DEFAULT);
        mAction.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_5));
        mAction.setText(text);
    }

    public void setActionIcon(String icon) {
        mAction.setTypeface(TouchPalTypeface.ICON1);
        mAction.setText(icon);
    }

    public void setActionIcon(Typeface typeface, String icon) {
        mAction.setTypeface(typeface);
        mAction.setText(icon);
    }

    /**
     * A null listener hides the button but leaves any earlier listener attached, while a non-null
     * one makes it visible and replaces the old listener; the five setters below follow the same
     * rule.
     */
    public void setBackClickListener(View.OnClickListener clickListener) {
        if (clickListener == null) {
            mBack.setVisibility(View.GONE);
        } else {
            mBack.setVisibility(View.VISIBLE);
            mBack.setOnClickListener(clickListener);
        }
    }

    public void setActionClickListener(View.OnClickListener clickListener) {
        if (clickListener == null) {
            mAction.setVisibility(View.GONE);
        } else {
            mAction.setVisibility(View.VISIBLE);
            mAction.setOnClickListener(clickListener);
        }
    }

    public void setUploadClickListener(View.OnClickListener clickListener) {
        if (clickListener == null) {
            mUpload.setVisibility(View.GONE);
        } else {
            mUpload.setVisibility(View.VISIBLE);
            mUpload.setOnClickListener(clickListener);
        }
    }

    public void setShareClickListener(View.OnClickListener clickListener) {
        if (clickListener == null) {
            mShare.setVisibility(View.GONE);
        } else {
            mShare.setVisibility(View.VISIBLE);
            mShare.setOnClickListener(clickListener);
        }
    }

    public void setCloseClickListener(View.OnClickListener clickListener) {
        if (clickListener == null) {
            mClose.setVisibility(View.GONE);
        } else {
            mClose.setVisibility(View.VISIBLE);
            mClose.setOnClickListener(clickListener);
        }
    }

    public void setSortClickListener(View.OnClickListener clickListener) {
        if (clickListener == null) {
            mSort.setVisibility(View.GONE);
        } else {
            mSort.setVisibility(View.VISIBLE);
            mSort.setOnClickListener(clickListener);
        }
    }

    /**
     * Toggles the sort label between two strings and reports which way it went: if the text equals
     * toolbar_sort it becomes toolbar_sort_finish and returns false, otherwise it becomes
     * toolbar_sort and returns true, so two calls in a row starting from toolbar_sort return false
     * then true.
     */
    public boolean resetSortIconText() {
        boolean txt_change_flag = false;
        String sort = mSort.getText().toString();
        if (sort.equals(getResources().getString(R.string.toolbar_sort))) {
            mSort.setText(getResources().getText(R.string.toolbar_sort_finish));
            txt_change_flag = false;
        } else {
            mSort.setText(getResources().getText(R.string.toolbar_sort));
            txt_change_flag = true;
        }
        return txt_change_flag;
    }

    /**
     * Can show the action button even when no listener was set, and can hide it without removing
     * its listener.
     */
    public void setActionVisibility(int visibility) {
        mAction.setVisibility(visibility);
    }

    public void setActionEnable(boolean isEnable) {
        mAction.setEnabled(isEnable);
    }
}
