/*
 * A SpeakerButton variant for video screens that supplies its own layout and disables the button
 * hint. Its geometry is derived from the video speaker button size reported by ScreenSizeUtil: the
 * wave-circle radii and content padding come from that height and the normal_padding dimension.
 */
package com.daltedex.andes.video.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.IStateChangeDelegate;
import com.daltedex.andes.ui.widgets.chatpanel.speakerbutton.SpeakerButton;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;

public class VideoSpeakerButton extends SpeakerButton {
    private static final String TAG = "VideoSpeakerButton";

    public VideoSpeakerButton(Context context) {
        super(context);
    }

    public VideoSpeakerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoSpeakerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int mSize = -1;

    @Override
    protected void inflateLayout() {
        inflate(getContext(), R.layout.video_speaker_btn, this);
    }

    @Override
    protected int getWaveCircleRadiusMax() {
        // Half the height minus half a padding; with height 200 and padding 8 this gives 100 - 4 =
        // 96.
        return getSpeakButtonHeight() / 2 - DimentionUtil.getDimen(R.dimen.normal_padding) / 2;
    }

    @Override
    protected int getWaveCircleRadiusMin() {
        // Half the height minus four paddings; with height 200 and padding 8 this gives 100 - 32 =
        // 68, below the maximum whenever the padding is positive.
        return getSpeakButtonHeight() / 2 - DimentionUtil.getDimen(R.dimen.normal_padding) * 4;
    }

    @Override
    protected boolean needButtonHint() {
        return false;
    }

    @Override
    protected int getSpeakButtonHeight() {
        return ScreenSizeUtil.getVideoSpeakerButtonLandscreenSize();
    }

    @Override
    protected int getContentPadding() {
        return DimentionUtil.getDimen(R.dimen.normal_padding) * 2;
    }

    @Override
    public IStateChangeDelegate.SpeakerButtonType getSpeakerButtonType() {
        return IStateChangeDelegate.SpeakerButtonType.VIDEO_SPEAKER_BUTTON;
    }
}
