/*
 * A LinearLayout that inflates a fixed layout with a left icon container, a right icon container
 * and a text container, and fills them only when a subclass calls setup with an ICustomizeConfig.
 * Icons are found by view id inside their side's container, start hidden, and are shown or hidden
 * by each icon's isIconVisible after setup, every text change and every focus change. Touches on
 * the whole widget are hit-tested against the visible icons, and an ACTION_UP over one calls its
 * onClickIcon. Registered listeners receive text and focus changes; until setup inflates an
 * EditText, getText and getEditText return null.
 */
package com.daltedex.andes.ui.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class IconCustomizableEditText extends LinearLayout implements View.OnTouchListener, View.OnFocusChangeListener {
    protected RelativeLayout mIconLeft;
    protected RelativeLayout mIconRight;
    protected RelativeLayout mEditTextWrapper;
    protected EditText mEditText;
    /**
     * Holds each listener at most once, compared by identity; created in init so it is never null.
     */
    private ArrayList<ICustomizableEditTextListener> mEditTextListeners;
    /**
     * Both icon lists stay null until setupIcons runs, and remain null when the config returns
     * null for that side.
     */
    private ArrayList<ICustomizableIcon> mCompoundIconsLeft;
    private ArrayList<ICustomizableIcon> mCompoundIconsRight;

    public IconCustomizableEditText(Context context) {
        super(context);
        init();
    }

    public IconCustomizableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IconCustomizableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Attaches the inflated layout to this view, so the three containers below are found among
        // its children.
        inflate(getContext(), R.layout.vg_icon_customizable_edit_text, this);
        mIconLeft = (RelativeLayout) findViewById(R.id.compound_view_left);
        mIconRight = (RelativeLayout) findViewById(R.id.compound_view_right);
        mEditTextWrapper = (RelativeLayout) findViewById(R.id.edit_text_content);
        mEditTextListeners = new ArrayList<ICustomizableEditTextListener>();
        setOnTouchListener(this);
    }

    /**
     * A null config does nothing. Each layout id is inflated only when it is positive, with
     * attachToRoot false so addView can place the view in its container rather than in this
     * layout.
     */
    protected void setup(ICustomizeConfig customizeConfig) {
        if (customizeConfig == null) {
            return;
        }
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (isValidResId(customizeConfig.getIconLayoutId(ContentType.LEFT))) {
            // Icon layouts must be in place before setupIcons, which looks icon ids up inside
            // these containers.
            mIconLeft.addView(inflater.inflate(customizeConfig.getIconLayoutId(ContentType.LEFT), this, false));
        }
        if (isValidResId(customizeConfig.getIconLayoutId(ContentType.RIGHT))) {
            mIconRight.addView(inflater.inflate(customizeConfig.getIconLayoutId(ContentType.RIGHT), this, false));
        }
        if (isValidResId(customizeConfig.getIconLayoutId(ContentType.TEXT))) {
            mEditText = (EditText) inflater.inflate(customizeConfig.getIconLayoutId(ContentType.TEXT), this, false);
            // Text changes and focus changes of the inflated EditText both flow back into this
            // widget.
            mEditText.addTextChangedListener(new EditTextContentWatcher());
            mEditText.setOnFocusChangeListener(this);
            mEditTextWrapper.addView(mEditText);
        }

        // Receives null when the config gave no valid TEXT layout id.
        customizeConfig.onSetupEditText(mEditText);
        setupIcons(customizeConfig.getIcons(ContentType.LEFT), customizeConfig.getIcons(ContentType.RIGHT));
    }

    public void registerEditTextChangeListener(ICustomizableEditTextListener listener) {
        if (listener == null) {
            return;
        }

        // Identity check, so an equal but distinct listener object is still added.
        for (ICustomizableEditTextListener l : mEditTextListeners) {
            if (l == listener) {
                return;
            }
        }

        mEditTextListeners.add(listener);
    }

    public void unregisterEditTextChangeListener(ICustomizableEditTextListener listener) {
        if (listener == null) {
            return;
        }

        // A listener that was never registered leaves the list unchanged.
        mEditTextListeners.remove(listener);
    }

    public String getText() {
        return mEditText != null ? mEditText.getText().toString() : null;
    }

    /**
     * Stores the lists for later visibility updates and hit tests. Icons whose id does not resolve
     * in their side's container are skipped; the rest are hidden and passed to onSetupIconView,
     * and updateIconVisibility then sets their real state.
     */
    private void setupIcons(ArrayList<ICustomizableIcon> iconsLeft, ArrayList<ICustomizableIcon> iconsRight) {
        this.mCompoundIconsLeft = iconsLeft;
        this.mCompoundIconsRight = iconsRight;
        if (iconsLeft != null) {
            for (ICustomizableIcon icon : iconsLeft) {
                View iconView = getIconView(icon.getIconViewId(), ContentType.LEFT);
                if (iconView != null) {
                    iconView.setVisibility(GONE);
                    icon.onSetupIconView(iconView);
                }
            }
        }
        if (iconsRight != null) {
            for (ICustomizableIcon icon : iconsRight) {
                View iconView = getIconView(icon.getIconViewId(), ContentType.RIGHT);
                if (iconView != null) {
                    iconView.setVisibility(GONE);
                    icon.onSetupIconView(iconView);
                }
            }
        }
        updateIconVisibility();
    }

    /**
     * Returns null for an id of zero or less, for ContentType.TEXT, or when the id is not inside
     * that side's container.
     */
    private View getIconView(int iconViewId, ContentType iconType) {
        View iconView = null;
        if (iconViewId > 0) {
            if (iconType == ContentType.LEFT && mIconLeft != null) {
                iconView = mIconLeft.findViewById(iconViewId);
            } else if (iconType == ContentType.RIGHT && mIconRight != null) {
                iconView = mIconRight.findViewById(iconViewId);
            }
        }

        return iconView;
    }

    private void updateIconVisibility() {
        if (mCompoundIconsLeft != null) {
            for (ICustomizableIcon icon : mCompoundIconsLeft) {
                updateVisibility(icon, ContentType.LEFT);
            }
        }
        if (mCompoundIconsRight != null) {
            for (ICustomizableIcon icon : mCompoundIconsRight) {
                updateVisibility(icon, ContentType.RIGHT);
            }
        }
    }

    /**
     * isShown is also false when an ancestor is not visible, so the comparison can be unequal
     * while the view itself is already in the target state; setVisibility then repeats the current
     * value.
     */
    private void updateVisibility(ICustomizableIcon icon, ContentType iconType) {
        if (icon != null && getIconView(icon.getIconViewId(), iconType) != null) {
            View iconView = getIconView(icon.getIconViewId(), iconType);
            boolean targetVisible = icon.isIconVisible(mEditText);
            boolean isVisible = iconView.isShown();
            if (targetVisible != isVisible) {
                iconView.setVisibility(targetVisible ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Returns null when that side has no list, otherwise a new, possibly empty list holding only
     * icons whose view exists and is shown.
     */
    private ArrayList<ICustomizableIcon> getVisibleIcon(ContentType iconType) {
        ArrayList<ICustomizableIcon> iconList = iconType == ContentType.LEFT ? mCompoundIconsLeft : mCompoundIconsRight;
        ArrayList<ICustomizableIcon> ret = null;
        if (iconList != null) {
            ret = new ArrayList<ICustomizableIcon>();
            for (ICustomizableIcon icon : iconList) {
                View v = getIconView(icon.getIconViewId(), iconType);
                if (v != null && v.isShown()) {
                    ret.add(icon);
                }
            }
        }
        return ret;
    }

    private boolean isValidResId(int resId) {
        return resId > 0;
    }

    @Override
    public void onFocusChange(View view, boolean gotFocus) {
        // Losing focus hides the keyboard only while the input method is active; gaining focus
        // requests it for mEditText. Listeners are told next, then icons are refreshed, since
        // isIconVisible may depend on focus.
        final InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!gotFocus) {
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            }
        } else {
            imm.showSoftInput(mEditText, 0);
        }
        for (ICustomizableEditTextListener listener : mEditTextListeners) {
            listener.onFocusChanged(mEditText, gotFocus);
        }
        updateIconVisibility();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only icons currently shown take part in hit testing.
        ArrayList<ICustomizableIcon> leftIcons = getVisibleIcon(ContentType.LEFT);
        ArrayList<ICustomizableIcon> rightIcons = getVisibleIcon(ContentType.RIGHT);

        if (leftIcons != null && leftIcons.size() > 0) {
            for (int i=0; i < leftIcons.size(); i++) {
                View iconView = leftIcons == null ? null : getIconView(leftIcons.get(i).getIconViewId(), ContentType.LEFT);
                if (iconView == null) {
                    continue;
                }
                // A left icon is hit when x lies strictly between its left edge and paddingLeft
                // plus left edge plus width; for left 0, width 48 and padding 8 that is 0 < x <
                // 56.
                final float rightPos = iconView.getLeft();
                final float iconWidth = iconView.getWidth();

                if (motionEvent.getX() > rightPos && motionEvent.getX() < getPaddingLeft() + rightPos + iconWidth) {
                    // Only ACTION_UP triggers a click, and the first matching icon wins.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        leftIcons.get(i).onClickIcon(mEditText);
                        return true;
                    }
                }
            }
        }

        if (rightIcons != null && rightIcons.size() > 0) {
            // maxRight is the largest right edge among visible right icons; their views are
            // non-null because getVisibleIcon kept only found views.
            int maxRight = 0;
            for (ICustomizableIcon icon : rightIcons) {
                View iconView = rightIcons == null ? null : getIconView(icon.getIconViewId(), ContentType.RIGHT);
                if (iconView.getRight() > maxRight) {
                    maxRight = iconView.getRight();
                }
            }

            for (int i=0; i < rightIcons.size(); i++) {
                View iconView = rightIcons == null ? null : getIconView(rightIcons.get(i).getIconViewId(), ContentType.RIGHT);
                if (iconView == null) {
                    continue;
                }
                // rightPos is how far this icon's right edge sits from the rightmost icon's. With
                // width 300, padding 8 and icon width 40, the rightmost icon (rightPos 0) is hit
                // for 252 < x < 300, and one 40 pixels further left for 212 < x < 260.
                final float rightPos = maxRight - iconView.getRight();
                final float iconWidth = iconView.getWidth();

                if (motionEvent.getX() < getWidth() - rightPos &&
                        motionEvent.getX() > getWidth() - getPaddingRight() - iconWidth - rightPos) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        rightIcons.get(i).onClickIcon(mEditText);
                        return true;
                    }
                }
            }
        }

        // Every event is consumed, including touches outside any icon.
        return true;
    }

    private class EditTextContentWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Listeners run before the icon refresh, and each gets the EditText rather than the
            // Editable.
            for (ICustomizableEditTextListener listener : mEditTextListeners) {
                listener.afterTextChanged(mEditText);
            }
            updateIconVisibility();
        }
    }

    /**
     * TEXT only selects the text layout id; getIconView never resolves icons for it.
     */
    public enum ContentType {
        LEFT,
        RIGHT,
        TEXT,
    }

    public interface ICustomizeConfig {
        ArrayList<ICustomizableIcon> getIcons(ContentType iconType);
        int getIconLayoutId(ContentType iconType);
        void onSetupEditText(EditText et);
    }

    /**
     * getIconViewId must be a positive id inside that side's icon layout, or the icon is ignored.
     */
    public interface ICustomizableIcon {
        void onClickIcon(EditText editText);
        boolean isIconVisible(EditText editText);
        int getIconViewId();
        void onSetupIconView(View iconView);
    }

    public interface ICustomizableEditTextListener {
        void afterTextChanged(EditText editText);
        void onFocusChanged(EditText editText, boolean hasFocus);
    }

    public EditText getEditText() {
        return mEditText;
    }
}
