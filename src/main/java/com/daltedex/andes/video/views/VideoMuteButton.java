/*
 * An icon button that keeps a muted flag. setMuteState stores the flag and shows one of two glyphs
 * in the ICON1 typeface, so the icon and the flag change together.
 */
package com.daltedex.andes.video.views;

import android.content.Context;
import android.util.AttributeSet;

import com.daltedex.andes.skin.TouchPalTypeface;

public class VideoMuteButton extends VideoBarButton{

	/**
	 * Changes only through setMuteState and stays false until the first call.
	 */
	private boolean mIsMuted;

	public VideoMuteButton(Context context) {
		super(context);
	}
	
	public VideoMuteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public VideoMuteButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isMutedState(){
		return mIsMuted;
	}
	
	public void setMuteState(boolean isMuted){
		this.mIsMuted = isMuted;
		final String iconText;
		if(isMuted){
			iconText = "Y";
		}else{
			iconText = "z";
		}

		this.setText(TouchPalTypeface.ICON1, iconText);
	}

}
