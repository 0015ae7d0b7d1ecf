/*
 * Implements a swipeable call-log header whose base view slides left, revealing a delete frame at
 * most 72 dp wide. Sliding works by moving the base view's left and right margins by equal and
 * opposite amounts. On release, the view snaps open or closed depending on how far it has moved.
 * setup must run after the children exist, because it looks them up and wires the clicks. Tapping
 * the base view opens an invite web page. Tapping delete asks for confirmation, then turns off the
 * invite-card preference and notifies the owner's listener.
 */
package com.daltedex.andes.ui.activity.calllog;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.ui.widgets.slidablelist.IScrollableListItem;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.web.WebActivity;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class CallLogHeaderView extends RelativeLayout implements IScrollableListItem {
    private RelativeLayout mBaseView;
    private RelativeLayout mDeleteView;
    private OnDeleteClickLisnter mOnDeleteClickListener;
    /**
     * Set by the first scroll with a positive touch action; later scroll calls keep moving the
     * view whatever their action until onReleaseTouch clears it.
     */
    private boolean mIsPerformingScroll = false;
    private Context mContext;

    public interface OnDeleteClickLisnter {
        void onClick();
    }

    public CallLogHeaderView(Context context) {
        super(context);
        mContext = context;
    }

    public CallLogHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CallLogHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }


    public void setup(OnDeleteClickLisnter deletelisnter) {
        mBaseView = (RelativeLayout) findViewById(R.id.base_view);
        mDeleteView = (RelativeLayout) findViewById(R.id.delete_view_frame);
        mBaseView.setOnClickListener(new ItemClickListener());
        mDeleteView.setOnClickListener(new DeleteClickListener());
        mOnDeleteClickListener = deletelisnter;
    }

    @Override
    public boolean isItemClosed() {
        mBaseView = (RelativeLayout) findViewById(R.id.base_view);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mBaseView.getLayoutParams();
        // Closed means no right margin; scrollBaseView always keeps the right margin equal to
        // minus the left margin.
        return param.rightMargin == 0;
    }

    @Override
    public void closeItem() {
        performAnimation(false);
    }

    @Override
    public void performScroll(float scrollX, int touchAction) {
        if (touchAction > 0 || mIsPerformingScroll) {
            scrollBaseView(scrollX);
            mIsPerformingScroll = true;
        }
    }

    @Override
    public void onReleaseTouch() {
        mBaseView = (RelativeLayout) findViewById(R.id.base_view);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mBaseView.getLayoutParams();
        // For example, at density 2 the maximum is 144 px and the cut-off is 96 px: a right margin
        // of 100 snaps open to 144, while 90 snaps closed to 0.
        performAnimation(param.rightMargin > getScrollXThresholdMax() * 2 / 3);
        mIsPerformingScroll = false;
    }

    @Override
    public void onItemSlideAway(AdapterView<?> adapterView, int position, boolean slideToLeft) {

    }

    @Override
    public float getScrollXThresholdMax() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 72 dp is converted to pixels and cut to a whole number before being returned as a float.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, dm);
    }

    @Override
    public float getScrollXThresholdMin() {
        // Grows with the view's width, for example 81 px for a view 1080 px wide.
        return getWidth() * 0.075f;
    }

    /**
     * Animates both margins over 100 ms from where they are now to either fully open (left -max,
     * right +max) or fully closed (both 0). It uses the mBaseView field without looking it up, so
     * that field must already be set.
     */
    private void performAnimation(final boolean animationToLeft) {

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBaseView.getLayoutParams();
        final int startMarginLeft = params.leftMargin;
        final int startMarginRight = params.rightMargin;
        final int finalMarginLeft = animationToLeft ? (int) -getScrollXThresholdMax() : 0;
        final int finalMarginRight = animationToLeft ? (int) getScrollXThresholdMax() : 0;

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBaseView.getLayoutParams();
                // Linear interpolation: starting at 0 and heading to -144, the left margin is -72
                // at half time.
                params.leftMargin = (int) (startMarginLeft - (startMarginLeft - finalMarginLeft) * interpolatedTime);
                params.rightMargin = (int) (startMarginRight - (startMarginRight - finalMarginRight) * interpolatedTime);
                // Re-applying the params on each frame triggers a new layout, which is what makes
                // the margin change visible.
                mBaseView.setLayoutParams(params);
            }
        };
        animation.setDuration(100);
        mBaseView.startAnimation(animation);
    }

    private void scrollBaseView(float scrollX) {
        mBaseView = (RelativeLayout) findViewById(R.id.base_view);
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mBaseView.getLayoutParams();
        // A positive scrollX pushes the view further left; the result is clamped to between -max
        // and 0, so -100 moved by 60 with a 144 maximum stops at -144.
        param.leftMargin -= (int) scrollX;
        if (param.leftMargin < - getScrollXThresholdMax()) {
            param.leftMargin = - (int) getScrollXThresholdMax();
        } else if (param.leftMargin > 0) {
            param.leftMargin = 0;
        }
        // Mirroring the margins shifts the view sideways without changing its width.
        param.rightMargin = - param.leftMargin;
        mBaseView.setLayoutParams(param);
    }

    private class DeleteClickListener implements OnClickListener {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            String textContentPositive = mContext.getString(R.string.clear_call_log_message_confirm);
            String textContentNegative = mContext.getString(R.string.clear_call_log_message_cancel);
            TDialog clearInviteCardDialog = TDialog.getDefaultDialog(
                    mContext, 2, null, mContext.getString(R.string.delete_invite_card_enter));
            clearInviteCardDialog.setTitleVisible(false);
            clearInviteCardDialog.setPositiveBtnText(textContentPositive);
            clearInviteCardDialog.setNegativeBtnText(textContentNegative);
            clearInviteCardDialog.setOnPositiveBtnClickListener(new DeteleInviteCardClickListener(clearInviteCardDialog));
            clearInviteCardDialog.setOnNegativeBtnClickListener(new DismissDialogClickListener(clearInviteCardDialog));
            clearInviteCardDialog.show();
        }
    }

    private class DeteleInviteCardClickListener implements OnClickListener {
        private final TDialog mDialog;

        public DeteleInviteCardClickListener(TDialog dialog) {
            this.mDialog = dialog;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // The preference is turned off before the owner is notified, so any code the owner
            // triggers already sees the new value.
            PrefUtil.setKey("show_invite_card_centrance", false);
            mDialog.dismiss();
            if (mOnDeleteClickListener != null) {
                mOnDeleteClickListener.onClick();
            }
        }
    }

    private class DismissDialogClickListener implements OnClickListener {
        private final TDialog mDialog;

        public DismissDialogClickListener(TDialog dialog) {
            this.mDialog = dialog;
        }

        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            mDialog.dismiss();
        }
    }

    private class ItemClickListener implements OnClickListener {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // The usage event is recorded before the page opens; NEW_TASK is used because
            // getContext() may not be an activity.
            UsageUtils.record("/UI/INVITE_FRIEND/", "BANNER", "CLICK");
            Intent intent = new Intent(getContext(), WebActivity.class);
            intent.putExtra("url", "http://www.service.example/invite_card.html");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }
}
