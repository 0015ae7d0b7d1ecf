/*
 * An icon button that records a play state. updateVideoPlayButtonState stores the state and draws
 * the glyph "3" in the ICON2 typeface.
 */
package com.daltedex.andes.video.views;

import android.content.Context;
import android.util.AttributeSet;

import com.daltedex.andes.skin.TouchPalTypeface;

public class VideoPlayButton extends VideoBarButton{
	private VideoPlayButtonState mButtonState;

	public VideoPlayButton(Context context) {
		super(context);
	}
	
	public VideoPlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VideoPlayButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void updateVideoPlayButtonState(VideoPlayButtonState buttonState){
		final String iconText;

		this.mButtonState = buttonState;
		// The same glyph is set whatever state is passed, including null.
		iconText = "3";

		this.setText(TouchPalTypeface.ICON2, iconText);
	}

	public enum VideoPlayButtonState{
		STOP, PLAY, PAUSE
	}

}
