/*
 * Builds the app's standard dialog on a shared frame layout that holds a title bar, a content
 * container and a button bar. The constructor inflates the frame, shows buttons by style and gives
 * both buttons a dismissing click listener, which a caller's own listener replaces. The overridden
 * setContentView methods fill only the container, so the title and buttons stay. Static factories
 * build a message dialog or a bare frame for use elsewhere.
 */
package com.daltedex.andes.ui.widgets.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.daltedex.walkietalkie.R;

/**
 * The app's standard dialog: a title, a content area and up to two buttons.
 * The button style is 0 (no buttons), 1 (positive only) or 2 (negative and positive).
 * A button without a listener of its own dismisses the dialog.
 */
public class TDialog extends Dialog {

    private final TDialogLayout mLayout;
    private final ViewGroup mContainer;
    private final TextView mTitle;
    private final Button mPositiveBtn;
    private final Button mNegativeBtn;

    public TDialog(Context context, int buttonStyle) {
        super(context);
        // Must come before any content is set, which is why it precedes the super.setContentView
        // call below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cast to View picks the overload that adds no content, leaving the container empty.
        mLayout = inflate(context, (View) null);
        mContainer = (ViewGroup) mLayout.findViewById(R.id.container);
        mTitle = (TextView) mLayout.findViewById(R.id.title);
        mPositiveBtn = (Button) mLayout.findViewById(R.id.positiveBtn);
        mNegativeBtn = (Button) mLayout.findViewById(R.id.negativeBtn);
        // Style 1 shows only the positive button and style 2 shows both; higher values act like 2.
        mPositiveBtn.setVisibility(buttonStyle >= 1 ? View.VISIBLE : View.GONE);
        mNegativeBtn.setVisibility(buttonStyle >= 2 ? View.VISIBLE : View.GONE);
        if (buttonStyle == 0) {
            // With no buttons the whole bar is hidden so it takes no space.
            mLayout.findViewById(R.id.button_bar).setVisibility(View.GONE);
        }
        // Default behaviour for each button; setOnPositiveBtnClickListener and
        // setOnNegativeBtnClickListener replace it, so a custom listener must dismiss the dialog
        // itself.
        View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        mPositiveBtn.setOnClickListener(dismiss);
        mNegativeBtn.setOnClickListener(dismiss);

        // Calls the base method because this class's own setContentView would put the frame inside
        // its own container.
        super.setContentView(mLayout);
        Window window = getWindow();
        // A transparent window background lets the frame's own background and shape show without
        // the default dialog backing.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog takes six sevenths of the screen width, so 1080 pixels gives 925 after
        // integer division.
        window.setLayout(context.getResources().getDisplayMetrics().widthPixels * 6 / 7,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static TDialog getDefaultDialog(Context context, int buttonStyle, String title, String msg) {
        TDialog dialog = new TDialog(context, buttonStyle);
        // The message text is looked up in this layout, so it must contain a view with the msg id.
        dialog.setContentView(R.layout.dlg_standard_container);
        ((TextView) dialog.getContainer().findViewById(R.id.msg)).setText(msg);
        // A null title hides the title bar instead of showing an empty one.
        if (title == null) {
            dialog.setTitleVisible(false);
        } else {
            dialog.setTitle(title);
        }
        return dialog;
    }

    public static TDialog getDefaultDialog(Context context, int buttonStyle, int titleRes, int msgRes) {
        return getDefaultDialog(context, buttonStyle, context.getString(titleRes), context.getString(msgRes));
    }

    /** The dialog frame with the given layout in its content area. */
    public static TDialogLayout inflate(Context context, int layoutId) {
        TDialogLayout layout = inflate(context, (View) null);
        // Attaching to the container makes the inflated layout use the container's layout params.
        LayoutInflater.from(context).inflate(layoutId, (ViewGroup) layout.findViewById(R.id.container), true);
        return layout;
    }

    /** The dialog frame with the given view (if any) in its content area. */
    public static TDialogLayout inflate(Context context, View content) {
        TDialogLayout layout = (TDialogLayout) LayoutInflater.from(context).inflate(R.layout.dlg_standard, null);
        if (content != null) {
            ((ViewGroup) layout.findViewById(R.id.container)).addView(content);
        }
        return layout;
    }

    public ViewGroup getContainer() {
        return mContainer;
    }

    @Override
    public void setContentView(View view) {
        // Replaces any earlier content, so each call leaves exactly the given view in the
        // container.
        mContainer.removeAllViews();
        mContainer.addView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        mContainer.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResID, mContainer, true);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
        // Setting a title always makes the title bar visible again, even after hideTitle.
        setTitleVisible(true);
    }

    public void setTitleVisible(boolean visible) {
        mLayout.findViewById(R.id.title_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void hideTitle() {
        setTitleVisible(false);
    }

    public void setPositiveBtnText(String text) {
        mPositiveBtn.setText(text);
    }

    public void setPositiveBtnText(int textRes) {
        mPositiveBtn.setText(textRes);
    }

    public void setNegativeBtnText(String text) {
        mNegativeBtn.setText(text);
    }

    public void setNegativeBtnText(int textRes) {
        mNegativeBtn.setText(textRes);
    }

    public void setPositiveBtnEnable(boolean enable) {
        mPositiveBtn.setEnabled(enable);
    }

    public void setOnPositiveBtnClickListener(View.OnClickListener listener) {
        mPositiveBtn.setOnClickListener(listener);
    }

    public void setOnNegativeBtnClickListener(View.OnClickListener listener) {
        mNegativeBtn.setOnClickListener(listener);
    }
}
