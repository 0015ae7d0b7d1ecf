/*
 * Circular contact avatar that shows either an image or a colored circle with text or an icon
 * glyph, inflated from a skin-managed layout. init wires the three child views once. Each content
 * setter switches the view into one of the two modes by toggling visibility. A number badge is
 * supported through IBadgeParent once addBadge has found the badge TextView.
 */
package com.daltedex.andes.assistant.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.photo.CircularPhotoView;
import com.daltedex.andes.tools.uitools.CircleView;
import com.daltedex.andes.tools.uiwidget.BadgeView;
import com.daltedex.andes.tools.uiwidget.IBadgeParent;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

public class ContactPhotoView extends RelativeLayout implements IBadgeParent {

    private static final String TAG = ContactPhotoView.class.getSimpleName();

    private TextView mPhotoText;
    private CircularPhotoView mCircularPhotoView;
    private CircleView mPhotoBg;
    private TextView mBadgeView;
    /**
     * Text size used by setText; setPhotoTextTextSize replaces it, so later setText calls keep the
     * custom size, while setContactItem applies a separate icon size.
     */
    private int mNormalPhotoTextSize = DimentionUtil.getTextSize(R.dimen.photo_text_size);
    public ContactPhotoView(Context context) {
        super(context);

        init();
    }

    public ContactPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ContactPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Children are looked up in the inflated view, which is then added to fill this layout;
     * inflation uses the application context, not this view's context.
     */
    private void init() {
        View view = SkinManager.getInst().inflate(TPApplication.getAppContext(), R.layout.photo_layout);
        mCircularPhotoView = (CircularPhotoView) view.findViewById(R.id.image_photo);
        mPhotoBg = (CircleView) view.findViewById(R.id.image_bg);
        mPhotoText = (TextView) view.findViewById(R.id.image_text);
        addView(view, LayoutParaUtil.fullPara());
        // Border width also pads the text; see setBorderWidth.
        setBorderWidth(ScreenSizeUtil.getDpValueFromPixel(getContext(), 1));
    }

    /**
     * Only the assistant peer id changes anything, giving a highlight-colored circle with an
     * icon-font glyph; other peers and null leave the view unchanged.
     */
    public void setContactItem(PeerInfo item) {
        if (item != null) {
            if ("BIBI_ASSISTANT_ID".equals(item.peerId)) {
                mCircularPhotoView.setVisibility(GONE);
                mPhotoBg.setVisibility(VISIBLE);
                mPhotoBg.setColor(SkinManager.getInst().getColor(R.color.andes_highlight));
                mPhotoText.setVisibility(VISIBLE);
                mPhotoText.setTypeface(TouchPalTypeface.ICON1);
                mPhotoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(R.dimen.photo_text_icon_size));
                mPhotoText.setText("V");
            }
        }
    }

    public void setText(String text, int backgroundColor) {
        mCircularPhotoView.setVisibility(GONE);

        mPhotoBg.setVisibility(VISIBLE);
        mPhotoBg.setColor(backgroundColor);

        mPhotoText.setVisibility(VISIBLE);
        mPhotoText.setTypeface(Typeface.DEFAULT);
        // Resets typeface and size, undoing an earlier icon or assistant setup.
        mPhotoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalPhotoTextSize);
        mPhotoText.setText(text);
    }

    /**
     * Unlike setText, the text size is left as last set.
     */
    public void setTextIcon(String text, int backgroundColor) {
        mCircularPhotoView.setVisibility(GONE);

        mPhotoBg.setVisibility(VISIBLE);
        mPhotoBg.setColor(backgroundColor);

        mPhotoText.setVisibility(VISIBLE);
        mPhotoText.setTypeface(TouchPalTypeface.ICON1);
        mPhotoText.setText(text);
    }

    public void setTextIconColor(int iconColor) {
        mPhotoText.setTextColor(iconColor);
    }

    public void setPhotoTextTextSize(int textSize){
        this.mNormalPhotoTextSize = textSize;
        mPhotoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalPhotoTextSize);
        mPhotoText.invalidate();
    }

    public void setImageDrawable(Drawable drawable) {
        // A null drawable is ignored and the current content stays.
        if (mCircularPhotoView == null || drawable == null) {
            return;
        }
        mCircularPhotoView.setImageDrawable(drawable);
        mCircularPhotoView.setVisibility(VISIBLE);
        mPhotoBg.setVisibility(GONE);
        mPhotoText.setVisibility(GONE);
    }

    public void setBorderColor(int borderColor) {
        if (mCircularPhotoView != null) {
            mCircularPhotoView.setBorderColor(borderColor);
            mCircularPhotoView.invalidate();
        }
    }

    public void setBorderWidth(int borderWidth) {
        if (mCircularPhotoView != null) {
            mCircularPhotoView.setBorderWidth(borderWidth);
            mCircularPhotoView.invalidate();

            // Padding matches the border so the text sits inside it; skipped along with the rest
            // when the photo view is missing.
            mPhotoText.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
        }
    }

    @Override
    public void addBadge(BadgeView badgeView) {
        // Binds the badge to the number_count view in this hierarchy; showBadge(int) needs this
        // first, while the other badge methods do nothing until then.
        mBadgeView = (TextView) findViewById(R.id.number_count);
    }

    @Override
    public void showBadge(int number) {
        // Shown as decimal text; 12 becomes "12".
        mBadgeView.setText(number + "");
        mBadgeView.setVisibility(VISIBLE);
    }

    @Override
    public void showBadge() {
        if (mBadgeView != null) {
            // Raised above the photo children so it draws on top.
            mBadgeView.bringToFront();
            mBadgeView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void dismissBadge() {
        if (mBadgeView != null) {
            mBadgeView.setVisibility(GONE);
        }
    }
}
