/*
 * Builds a compound button from a skinned layout holding a wave view, an icon, a background and a
 * caption. Touch listeners set on this control are attached to the background view instead, so
 * only the background receives touches. setPressed switches between the normal and highlighted
 * skin drawables and colors. startWave and stopWave show and animate the wave, or hide and stop
 * it. setButtonState disables the background and dims the whole control.
 */
package com.daltedex.andes.echoseeking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.walkietalkie.R;

public class MicroButton extends RelativeLayout {

    /**
     * Values for setType; any value other than TYPE_LISTEN gets the confide caption.
     */
    public static final int TYPE_CONFIDE = 0;
    public static final int TYPE_LISTEN = 1;

    private WhewView mWhewView;
    private TextView mMicroIcon;
    private View mBackGround;
    private TextView mMicroText;

    public MicroButton(Context context) {
        super(context);
        init();
    }

    public MicroButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MicroButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        // Inflating through the skin manager makes the layout follow the current skin; the whole
        // inflated tree is added below as a single child of this layout.
        View rootView = SkinManager.getInst().inflate(getContext(), R.layout.micro_button_layout);

        mWhewView = (WhewView) rootView.findViewById(R.id.wave);

        mMicroIcon = (TextView) rootView.findViewById(R.id.icon);
        mMicroIcon.setTypeface(TouchPalTypeface.ICON1);
        mMicroIcon.setText("z");

        mBackGround = rootView.findViewById(R.id.background);
        mMicroText = (TextView) rootView.findViewById(R.id.content_text);

        addView(rootView, LayoutParaUtil.wrapPara());

        // Applied last so the control starts in the normal look, after every child view field has
        // been found.
        resetState();
    }

    public void setTitle(String title) {
        mMicroText.setText(title);
    }

    public void setType(int type) {
        setTitle(getContext().getString(type == TYPE_LISTEN ? R.string.echo_begin_listen : R.string.echo_begin_confide));
    }

    /**
     * Returns the background because it is the view that actually receives touches and holds the
     * enabled flag.
     */
    public View getButton() {
        return mBackGround;
    }

    public void setButtonState(boolean enabled) {
        mBackGround.setEnabled(enabled);
        // Alpha is set on this whole layout, so the icon, caption and wave dim together to half
        // opacity while disabled.
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        // Redirects to the background, so the outer layout itself never gets a touch listener
        // through this method.
        mBackGround.setOnTouchListener(onTouchListener);
    }

    public void startWave() {
        mWhewView.setVisibility(VISIBLE);
        mWhewView.start();
    }

    public void stopWave() {
        // INVISIBLE rather than GONE keeps the wave's space in the layout, so surrounding views do
        // not move when it stops.
        mWhewView.setVisibility(INVISIBLE);
        mWhewView.stop();
    }

    public void resetState() {
        mBackGround.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.echo_micro_button_n));
        mMicroIcon.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_300));
        mMicroText.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_300));
    }

    public void setHighlightState() {
        mBackGround.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.echo_micro_button_p));
        mMicroIcon.setTextColor(SkinManager.getInst().getColor(R.color.andes_highlight));
        mMicroText.setTextColor(SkinManager.getInst().getColor(R.color.andes_highlight));
    }

    @Override
    public void setPressed(boolean pressed) {
        // Keeps the look in step with the pressed flag: true applies the highlight drawable and
        // color, false restores the normal ones.
        super.setPressed(pressed);
        if (pressed) {
            setHighlightState();
        } else {
            resetState();
        }
    }
}
