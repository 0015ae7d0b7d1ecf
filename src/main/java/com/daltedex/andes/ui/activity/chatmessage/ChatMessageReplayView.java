/*
 * Builds a fixed stack of layers in code for a replay tile and exposes setters for the image and
 * for the side-dependent overlay. Children are added in drawing order, so later layers draw over
 * earlier ones: a colored placeholder with an icon-font glyph, the image, a centered circular
 * icon, a pressed-highlight layer, and the side overlay on top. setImageContent fills the image
 * layer, and setImageBackgroudDirection swaps the drawable of the top overlay.
 */
package com.daltedex.andes.ui.activity.chatmessage;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.personalinfo.AvatarLoadUtils;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.walkietalkie.R;

public class ChatMessageReplayView extends RelativeLayout {
    private TextView mTextView;
    private ImageView mImageView;
    private View mConvertBg;

    public ChatMessageReplayView(Context context) {
        super(context);
        setupContentView();
    }

    public ChatMessageReplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupContentView();
    }

    public ChatMessageReplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContentView();
    }

    /**
     * Every layer except the circular icon fills the whole view, so the placeholder shows through
     * wherever the image view has no image. COMPLEX_UNIT_PX applies the dimension values as
     * pixels.
     */
    private void setupContentView() {
        TextView defaultTv = new TextView(getContext());
        defaultTv.setBackgroundColor(SkinManager.getInst().getColor(
                R.color.chat_message_video_replay_color));
        defaultTv.setTextColor(SkinManager.getInst().getColor(R.color.white));
        defaultTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil
                .getDimen(R.dimen.chat_message_video_default_size));
        defaultTv.setGravity(Gravity.CENTER);
        defaultTv.setTypeface(TouchPalTypeface.ICON2);
        defaultTv.setText("s");
        addView(defaultTv, LayoutParaUtil.fullPara());

        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mImageView, LayoutParaUtil.fullPara());

        mTextView = new TextView(getContext());
        mTextView.setTypeface(TouchPalTypeface.ICON2);
        mTextView.setText("4");
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setBackground(SkinManager.getInst().getDrawable(R.drawable.circle_shape_dark_48));
        mTextView.setTextColor(SkinManager.getInst().getColor(R.color.white));
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil
                .getDimen(R.dimen.basic_text_size_I));
        int padding = DimentionUtil.getDimen(R.dimen.normal_padding);
        mTextView.setPadding(padding, padding, padding, padding);
        LayoutParams textRl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textRl.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(mTextView, textRl);

        View hightlightBg = new View(getContext());
        hightlightBg.setBackground(SkinManager.getInst().getDrawable(R.drawable.andes_pressed_color));
        addView(hightlightBg, LayoutParaUtil.fullPara());

        mConvertBg = new View(getContext());
        mConvertBg.setBackground(SkinManager.getInst().getDrawable(R.drawable.video_replay_background));
        addView(mConvertBg, LayoutParaUtil.fullPara());
    }

    /**
     * A null or empty url clears the image and exposes the placeholder underneath. Otherwise the
     * image is loaded into the image layer through AvatarLoadUtils.
     */
    public void setImageContent(String screenUrl) {
        if (!TextUtils.isEmpty(screenUrl)) {
            AvatarLoadUtils.loadAvatar(getContext(), screenUrl, mImageView);
        } else {
            mImageView.setImageDrawable(null);
        }
    }

    /**
     * True selects the self overlay and false the peer overlay. The peer overlay is also the one
     * set at construction.
     */
    public void setImageBackgroudDirection(boolean isSelf) {
        if (isSelf) {
            mConvertBg.setBackground(SkinManager.getInst().getDrawable(R.drawable.video_replay_self_background));
        } else {
            mConvertBg.setBackground(SkinManager.getInst().getDrawable(R.drawable.video_replay_background));
        }
    }
}
