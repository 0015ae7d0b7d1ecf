/*
 * Shows one character slot of the code entry: a TextView with a single digit, a background for
 * vacant, correct or error status, and a fake cursor that blinks while this slot is the next to
 * fill. The owning box passes the full hidden text to each callback, and the item works out its
 * state by comparing its 1-based position with the text length. Blinking runs on a Handler that
 * reposts a runnable every second; the cancelled flag and removeCallbacks keep at most one post
 * pending and stop it when the slot fills, focus is lost or the view detaches.
 */
package com.daltedex.andes.ui.widgets.login;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.skin.SkinManager;
import com.daltedex.walkietalkie.R;

public class DigitalInputItem extends RelativeLayout implements IDigitalInputChangeListener {

    /**
     * Stays 0 until setDigitalItemId runs, so the onResetDigital call made from init starts no
     * cursor.
     */
    private int mItemId;

    private TextView mDisplayTextView;

    private View mFakeCursorView;

    private Handler mHandler;

    private Runnable mFlickerRunnable;

    /**
     * Set by stopFakeCursorFlicker and cleared by startFakeCursorFlicker; the runnable and
     * onAttachedToWindow read it to decide whether blinking goes on.
     */
    private boolean mFlickerAnimationCancelled;

    public DigitalInputItem(Context context) {
        super(context);
        init();
    }

    public DigitalInputItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DigitalInputItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.digital_input_item, this);
        mFakeCursorView = findViewById(R.id.digital_input_item_fake_cursor);

        mDisplayTextView = (TextView) findViewById(R.id.digital_input_item_content);
        mDisplayTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.basic_text_size_6));
        mDisplayTextView.setTextColor(SkinManager.getInst().getColor(R.color.application_bg));

        // The no-argument Handler uses the looper of the constructing thread, so the blink toggles
        // run on that thread.
        mHandler = new Handler();
        // Keeps toggling the fake cursor once per second until cancelled
        mFlickerRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mFlickerAnimationCancelled) {
                    startFakeCursorFlicker();
                }
            }
        };

        onResetDigital();
    }

    public void setDigitalItemId(int itemId) {
        mItemId = itemId;
    }

    @Override
    public void onInputContentChanged(String editTextContent) {
        // Worked case for item 3: text "123" shows '3' as correct; "12" leaves it vacant with a
        // blinking cursor; "1" or "" leaves it vacant with no cursor.
        if (editTextContent.length() >= mItemId) {
            String displayContent = Character.toString(editTextContent.charAt(mItemId - 1));
            mDisplayTextView.setText(displayContent);
            updateItemStatus(DigitalItemStatus.CORRECT);
            stopFakeCursorFlicker();
        } else {
            mDisplayTextView.setText("");
            updateItemStatus(DigitalItemStatus.VACANT);
            if (editTextContent.length() == mItemId - 1) {
                startFakeCursorFlicker();
            } else {
                stopFakeCursorFlicker();
            }
        }
    }

    @Override
    public void onResetDigital() {
        mDisplayTextView.setText("");
        updateItemStatus(DigitalItemStatus.VACANT);
        stopFakeCursorFlicker();
        // After a reset the text is treated as empty, so only the first slot is the next one to
        // fill and blinks.
        if (mItemId == 1) {
            startFakeCursorFlicker();
        }
    }

    @Override
    public void onCheckError() {
        // The error background stays until onInputContentChanged or onResetDigital replaces it.
        updateItemStatus(DigitalItemStatus.ERROR);
    }

    @Override
    public void onFocusChanged(String editTextContent, boolean hasFocus) {
        if (mItemId == editTextContent.length() + 1) {
            // Stopping first hides the cursor and drops any pending post, so gaining focus
            // restarts one blink loop from a known state.
            stopFakeCursorFlicker();
            if (hasFocus) {
                startFakeCursorFlicker();
            }
        }
    }

    /**
     * Each call flips the cursor once and reposts the runnable for 1000 ms, giving a one-second
     * toggle; removing callbacks first prevents two loops running at once.
     */
    private void startFakeCursorFlicker() {
        mFlickerAnimationCancelled = false;
        boolean visible = (mFakeCursorView.getVisibility() == View.VISIBLE);
        mFakeCursorView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        mHandler.removeCallbacks(mFlickerRunnable);
        mHandler.postDelayed(mFlickerRunnable, 1000);
    }

    private void stopFakeCursorFlicker() {
        mFlickerAnimationCancelled = true;
        mHandler.removeCallbacks(mFlickerRunnable);
        // Leaves the cursor hidden whatever phase the blink was in.
        mFakeCursorView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes blinking after reattachment, since onDetachedFromWindow removed the pending post
        // without setting the cancelled flag.
        if (!mFlickerAnimationCancelled) {
            mHandler.removeCallbacks(mFlickerRunnable);
            mHandler.postDelayed(mFlickerRunnable, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mFlickerRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * Each status maps to one skin drawable on the digit's TextView; the default branch leaves the
     * background unchanged.
     */
    private void updateItemStatus(DigitalItemStatus itemStatus) {
        SkinManager skinManager = SkinManager.getInst();
        switch (itemStatus) {
            case VACANT:
                mDisplayTextView.setBackgroundDrawable(
                        skinManager.getDrawable(R.drawable.digital_input_item_vacant_bg));
                break;
            case CORRECT:
                mDisplayTextView.setBackgroundDrawable(
                        skinManager.getDrawable(R.drawable.digital_input_item_correct_bg));
                break;
            case ERROR:
                mDisplayTextView.setBackgroundDrawable(
                        skinManager.getDrawable(R.drawable.digital_input_item_error_bg));
                break;
            default:
                break;
        }
    }

    private enum DigitalItemStatus {
        VACANT,
        CORRECT,
        ERROR,
    }
}
