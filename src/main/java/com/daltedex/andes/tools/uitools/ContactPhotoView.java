package com.daltedex.andes.tools.uitools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.integration.glide.imageloader.RenderingEffect;
import com.daltedex.andes.integration.glide.imageloader.RequestPriority;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.photo.CircularPhotoView;
import com.daltedex.andes.tools.photo.PhotoManager;
import com.daltedex.andes.tools.uiwidget.BadgeView;
import com.daltedex.andes.tools.uiwidget.IBadgeParent;
import com.daltedex.andes.utils.BitmapUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

public class ContactPhotoView extends RelativeLayout implements IBadgeParent {
    private static final String TAG = "ContactPhotoView";
    private CircularPhotoView mCircularPhotoView;
    private CircleView mPhotoBg;
    private TextView mPhotoText;
    /**
     * Pixel size for the fallback initial; setPhotoTextTextSize overwrites it, and each letter
     * fallback in the contact-item methods reapplies it.
     */
    private int mNormalPhotoTextSize = DimentionUtil.getTextSize(R.dimen.photo_text_size);

    private TextView mEchoSeekIcon;
    /**
     * Assigned only in addBadge, so showBadge(int) needs addBadge to have run first; the other
     * badge methods do nothing while it is null.
     */
    private TextView mBadgeView;

    public ContactPhotoView(Context context) {
        super(context);
        init();
    }

    public ContactPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContactPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        View view = SkinManager.getInst().inflate(TPApplication.getAppContext(), R.layout.photo_layout);
        mCircularPhotoView = (CircularPhotoView) view.findViewById(R.id.image_photo);
        mPhotoBg = (CircleView) view.findViewById(R.id.image_bg);
        mPhotoText = (TextView) view.findViewById(R.id.image_text);
        mEchoSeekIcon = (TextView) view.findViewById(R.id.echo_seeking_image);
        mEchoSeekIcon.setTypeface(TouchPalTypeface.ICON1);
        // The seeking icon is a fixed glyph drawn in the icon typeface; setEchoSeekIcon only
        // toggles its visibility.
        mEchoSeekIcon.setText("y");
        addView(view, LayoutParaUtil.fullPara());

        // Runs after the child views are cached because setBorderWidth also pads mPhotoText by the
        // same width.
        setBorderWidth(ScreenSizeUtil.getDpValueFromPixel(getContext(), 1));
    }

    public void setEchoSeekIcon(boolean isVisible) {
        mEchoSeekIcon.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null item leaves the view exactly as it was.
     */
    public void setContactItem(ContactItem item) {
        if (item != null) {
            String avatarPath = item.getAvatarPath();

            if (!TextUtils.isEmpty(avatarPath) && avatarPath.startsWith("http://")) {
                mCircularPhotoView.setVisibility(VISIBLE);
                mPhotoBg.setVisibility(GONE);
                mPhotoText.setVisibility(GONE);
                AvatarLoadUtils.loadAvatar(getContext(), avatarPath, mCircularPhotoView);
            } else if (item.getPhotoId() > 0) {
                mCircularPhotoView.setVisibility(VISIBLE);
                mCircularPhotoView.setImageBitmap(ContactManager.getInst().getFriendIconByUserId(item.getUserId()));
                mPhotoBg.setVisibility(GONE);
                mPhotoText.setVisibility(GONE);
            } else if (!TextUtils.isEmpty(avatarPath) && avatarPath.startsWith("local://")) {
                mCircularPhotoView.setVisibility(VISIBLE);
                mPhotoBg.setVisibility(GONE);
                mPhotoText.setVisibility(GONE);
                AvatarLoadUtils.loadAvatar(getContext(), avatarPath, mCircularPhotoView);
            } else {
                mCircularPhotoView.setVisibility(GONE);
                mPhotoText.setVisibility(VISIBLE);
                mPhotoBg.setVisibility(VISIBLE);
                // The fallback circle color is looked up from the contact manager by user id.
                mPhotoBg.setColor(ContactManager.getInst().getDefaultContactBg(item.getUserId()));
                // Shows the first character of the name unless the name is null, empty or starts
                // with a digit; for example "Maria" shows "M" at the normal size, while "8123" or
                // an empty name shows the icon glyph at the icon size.
                if (item.getName() != null && item.getName().length() >= 1 && !Character.isDigit(item.getName().charAt(0))) {
                    mPhotoText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    mPhotoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalPhotoTextSize);
                    mPhotoText.setText(item.getName().substring(0, 1));
                } else {
                    mPhotoText.setTypeface(TouchPalTypeface.ICON1);
                    mPhotoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(R.dimen.photo_text_icon_size));
                    mPhotoText.setText("o");
                }
            }
        }
    }

    /**
     * Same decision order as setContactItem, but a null item is logged and ignored, and a stored
     * photo is fetched from the photo manager by item id instead of the friend icon by user id.
     */
    public void setUnFriendContactItem(ContactItem item) {
        if (item == null) {
            TLog.e(TAG, "setUnFriendContactItem: item is null!");
            return;
        }
        String avatarPath = item.getAvatarPath();

        if (!TextUtils.isEmpty(item.getAvatarPath()) && avatarPath.startsWith("http://")) {
            mCircularPhotoView.setVisibility(VISIBLE);
            mPhotoBg.setVisibility(GONE);
            mPhotoText.setVisibility(GONE);
            AvatarLoadUtils.loadAvatar(getContext(), avatarPath, mCircularPhotoView);
        } else if (item.getPhotoId() > 0) {
            mCircularPhotoView.setVisibility(VISIBLE);
            mCircularPhotoView.setImageBitmap(PhotoManager.getInstance().getUnFriendPhoto(item.getId()));
            mPhotoBg.setVisibility(GONE);
            mPhotoText.setVisibility(GONE);
        } else if (!TextUtils.isEmpty(avatarPath) && avatarPath.startsWith("local://")) {
            mCircularPhotoView.setVisibility(VISIBLE);
            mPhotoBg.setVisibility(GONE);
            mPhotoText.setVisibility(GONE);
            AvatarLoadUtils.loadAvatar(getContext(), avatarPath, mCircularPhotoView);
        } else {
            mCircularPhotoView.setVisibility(GONE);
            mPhotoText.setVisibility(VISIBLE);
            mPhotoBg.setVisibility(VISIBLE);

            mPhotoBg.setColor(ContactManager.getInst().getDefaultContactBg(item.getUserId()));
            if (item.getName() != null && item.getName().length() >= 1 && !Character.isDigit(item.getName().charAt(0))) {
                mPhotoText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                mPhotoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalPhotoTextSize);
                mPhotoText.setText(item.getName().substring(0, 1));
            } else {
                mPhotoText.setTypeface(TouchPalTypeface.ICON1);
                mPhotoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(R.dimen.photo_text_icon_size));
                mPhotoText.setText("o");
            }
        }
    }

    /**
     * Sets the default typeface but not the text size, so whichever size an earlier call applied
     * stays in effect.
     */
    public void setText(String text, int color) {
        mCircularPhotoView.setVisibility(GONE);
        mPhotoBg.setVisibility(VISIBLE);
        mPhotoBg.setColor(color);
        mPhotoText.setVisibility(VISIBLE);
        mPhotoText.setTypeface(Typeface.DEFAULT);
        mPhotoText.setText(text);
    }

    /**
     * resTextSize is a dimension resource id resolved to pixels here, not a pixel value; the
     * shorter overloads pass the big icon size.
     */
    public void setTextIcon(String icon, int color, Typeface tf, int resTextSize) {
        mCircularPhotoView.setVisibility(GONE);
        mPhotoBg.setVisibility(VISIBLE);
        mPhotoBg.setColor(color);
        mPhotoText.setVisibility(VISIBLE);
        mPhotoText.setTypeface(tf);
        mPhotoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(resTextSize));
        mPhotoText.setText(icon);
    }

    public void setTextIcon(String icon, int color) {
        setTextIcon(icon, color, TouchPalTypeface.ICON1, R.dimen.photo_text_icon_big_size);
    }

    public void setTextIcon(String icon, int color, Typeface tf) {
        setTextIcon(icon, color, tf, R.dimen.photo_text_icon_big_size);
    }

    /**
     * Shows the circle without hiding the photo view or changing the text, so the other views keep
     * whatever visibility earlier calls gave them.
     */
    public void setTextIconBackground(int color) {
        mPhotoBg.setVisibility(VISIBLE);
        mPhotoBg.setColor(color);
    }

    public void setTextIconColor(int color) {
        mPhotoText.setTextColor(color);
    }

    /**
     * Applies at once and is stored, so later letter fallbacks in the contact-item methods reuse
     * this pixel size.
     */
    public void setPhotoTextTextSize(int size) {
        mNormalPhotoTextSize = size;
        mPhotoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalPhotoTextSize);
        mPhotoText.invalidate();
    }

    public void setImage(Bitmap bitmap) {
        // A null bitmap returns before any visibility change, so the previous avatar or initial
        // stays on screen.
        if (mCircularPhotoView == null || bitmap == null) return;
        mCircularPhotoView.setVisibility(VISIBLE);
        mPhotoBg.setVisibility(GONE);
        mPhotoText.setVisibility(GONE);

        mCircularPhotoView.setImageBitmap(bitmap);
    }

    public void setImage(Drawable drawable, int backgroundColor) {
        if (mCircularPhotoView == null || drawable == null) return;

        mCircularPhotoView.setVisibility(VISIBLE);
        mCircularPhotoView.setImageDrawable(drawable);
        mPhotoBg.setVisibility(GONE);
        mPhotoText.setVisibility(GONE);

        // Colors both this layout and the photo view; the other setImage overloads do not reset
        // these backgrounds, so the color stays after switching images.
        setBackgroundColor(backgroundColor);
        mCircularPhotoView.setBackgroundColor(backgroundColor);
    }

    public void setImage(Drawable drawable) {
        if (mCircularPhotoView == null || drawable == null) return;

        mCircularPhotoView.setVisibility(VISIBLE);
        mPhotoText.setVisibility(GONE);
        mPhotoBg.setVisibility(GONE);

        mCircularPhotoView.setImageDrawable(drawable);
    }

    public void setImage(int resID) {
        if (mCircularPhotoView == null) return;

        mCircularPhotoView.setVisibility(VISIBLE);
        mPhotoText.setVisibility(GONE);
        mPhotoBg.setVisibility(GONE);

        // The resource id goes through the avatar loader rather than being set on the view
        // directly.
        AvatarLoadUtils.loadAvatar(getContext(), resID, mCircularPhotoView);
    }

    public void setImage(String avatarUrl) {
        if (mCircularPhotoView == null) return;
        mCircularPhotoView.setVisibility(VISIBLE);
        mPhotoText.setVisibility(GONE);
        mPhotoBg.setVisibility(GONE);

        AvatarLoadUtils.loadAvatar(getContext(), avatarUrl, mCircularPhotoView);
    }

    public void setShowNotifyDot(boolean isShow) {
        if (mCircularPhotoView != null)
            mCircularPhotoView.setShowNotifyDot(isShow);
    }

    public void setBorderColor(int color) {
        if (mCircularPhotoView != null) {
            mCircularPhotoView.setBorderColor(color);
            mCircularPhotoView.invalidate();
        }
    }

    public void setBorderWidth(int width) {
        if (mCircularPhotoView != null) {
            mCircularPhotoView.setBorderWidth(width);
            mCircularPhotoView.invalidate();
            // Pads the fallback text by the border width on every side, so the text is inset by
            // the same amount as the photo's border.
            mPhotoText.setPadding(width, width, width, width);
        }
    }

    public void setContactItemDisabled(ContactItem item) {
        if (item != null) {
            String avatarPath = item.getAvatarPath();

            if (!TextUtils.isEmpty(item.getAvatarPath()) && avatarPath.startsWith("http://")) {
                mCircularPhotoView.setVisibility(VISIBLE);
                mPhotoBg.setVisibility(GONE);
                mPhotoText.setVisibility(GONE);
                AvatarLoadUtils.loadAvatar(getContext(), avatarPath, mCircularPhotoView, R.drawable.contact_avatar_placeholder, RequestPriority.NORMAL, RenderingEffect.GREY);
            } else if (item.getPhotoId() > 0) {
                mCircularPhotoView.setVisibility(VISIBLE);
                Bitmap localBMP = ContactManager.getInst().getFriendIconByUserId(item.getUserId());
                Bitmap grayimage = BitmapUtil.convertGreyImg(localBMP);
                mCircularPhotoView.setImageBitmap(grayimage);
                mPhotoBg.setVisibility(GONE);
                mPhotoText.setVisibility(GONE);
            } else if (!TextUtils.isEmpty(avatarPath) && avatarPath.startsWith("local://")) {
                mCircularPhotoView.setVisibility(VISIBLE);
                mPhotoBg.setVisibility(GONE);
                mPhotoText.setVisibility(GONE);
                Bitmap localBMP = ContactManager.getInst().getFriendIconByAvatarPath(item.getAvatarPath());
                mCircularPhotoView.setImageBitmap(BitmapUtil.convertGreyImg(localBMP));
            } else {
                mCircularPhotoView.setVisibility(GONE);
                mPhotoText.setVisibility(VISIBLE);
                mPhotoBg.setVisibility(VISIBLE);

                mPhotoBg.setColor(SkinManager.getInst().getColor(R.color.black_transparency_100));
                if (item.getName() != null && item.getName().length() >= 1 && !Character.isDigit(item.getName().charAt(0))) {
                    mPhotoText.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    mPhotoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalPhotoTextSize);
                    mPhotoText.setText(item.getName().substring(0, 1));
                } else {
                    mPhotoText.setTypeface(TouchPalTypeface.ICON1);
                    mPhotoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getTextSize(R.dimen.photo_text_icon_size));
                    mPhotoText.setText("o");
                }
            }
        }
    }

    @Override
    public void addBadge(BadgeView badgeView) {
        // Binds mBadgeView to the number_count text view found among this layout's inflated
        // children.
        mBadgeView = (TextView) findViewById(R.id.number_count);
    }

    @Override
    public void showBadge(int count) {
        // Writes the count as decimal text, so 3 becomes "3", then shows it.
        mBadgeView.setText(count + "");
        mBadgeView.setVisibility(VISIBLE);
    }

    @Override
    public void showBadge() {
        if (mBadgeView != null) {
            // Brought to the front so it draws above the photo and circle views.
            mBadgeView.bringToFront();
            mBadgeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void dismissBadge() {
        if (mBadgeView != null) {
            mBadgeView.setVisibility(GONE);
        }
    }

    /**
     * Gives callers the inner photo view directly, so changes made through it skip the visibility
     * switching the setters do.
     */
    public CircularPhotoView getCircularPhotoView() {
        return mCircularPhotoView;
    }
}
