/*
 * Smaller SpeakerButton variant that inflates its own layout, takes its height from
 * micro_speaker_button_size, shows no hint and reports itself as MICRO_SPEAKER_BUTTON.
 */
package com.daltedex.andes.ui.activity.chatmessage.microspeaker;

import android.content.Context;
import android.util.AttributeSet;

import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.IStateChangeDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.SpeakerButton;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.walkietalkie.R;

public class MicroSpeakerButton extends SpeakerButton {
    private static final String TAG = "MicroSpeakerButton";

    public MicroSpeakerButton(Context context) {
        super(context);
    }

    public MicroSpeakerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MicroSpeakerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void inflateLayout() {
        inflate(getContext(), R.layout.micro_speaker_btn, this);
    }

    @Override
    protected int getWaveCircleRadiusMax() {
        // The wave circle ranges from half the button height minus two normal paddings up to half
        // the height minus one padding; with a height of 100 and padding 8 that is 34 to 42
        // pixels.
        int whiteCircleRadiusMax = getSpeakButtonHeight() / 2 - DimentionUtil.getDimen(R.dimen.normal_padding);
        return whiteCircleRadiusMax;
    }

    @Override
    protected int getWaveCircleRadiusMin() {
        int whiteCircleRadiusMin = getSpeakButtonHeight() / 2 - 2 * DimentionUtil.getDimen(R.dimen.normal_padding);
        return whiteCircleRadiusMin;
    }

    @Override
    protected boolean needButtonHint() {
        return false;
    }

    /**
     * Both wave radius limits derive from this height, so changing it resizes the wave too.
     */
    @Override
    protected int getSpeakButtonHeight() {
        return DimentionUtil.getDimen(R.dimen.micro_speaker_button_size);
    }

    @Override
    public IStateChangeDelegate.SpeakerButtonType getSpeakerButtonType() {
        return IStateChangeDelegate.SpeakerButtonType.MICRO_SPEAKER_BUTTON;
    }
}
