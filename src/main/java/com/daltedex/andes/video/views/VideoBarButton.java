/*
 * A TextView used as an icon button. Touches go through an IPressableTouchListener whose
 * onPerformClick forwards this button to an optional IClickHandler. setText(typeface, text) sets
 * font and glyph together, and the mute and play subclasses use it.
 */
package com.daltedex.andes.video.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.daltedex.andes.ui.widgets.IPressableTouchListener;

public class VideoBarButton extends TextView{

	private IClickHandler mClickHandler;

	public VideoBarButton(Context context) {
		super(context);
		init();
	}

	public VideoBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoBarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Runs from every constructor and replaces plain click handling with the pressable touch
		// listener.
		setOnTouchListener(new IPressableTouchListener() {
			@Override
			public void onPerformClick() {
				// With no handler set, clicks are ignored.
				if(mClickHandler != null){
					mClickHandler.onClickButton(VideoBarButton.this);
				}
			}
		});
	}

	public void setText(Typeface typeface, String text){
		this.setTypeface(typeface);
		this.setText(text);
	}
	
	public void setClickHandler(IClickHandler clickHandler){
		this.mClickHandler = clickHandler;
	}
	
	public interface IClickHandler{
		void onClickButton(VideoBarButton videoBarButton);
	}
}
