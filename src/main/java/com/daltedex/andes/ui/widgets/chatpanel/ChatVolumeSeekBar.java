/*
 * Wraps a SeekBar that mirrors and sets the app's audio stream volume, along with a mute icon and
 * a speaker toggle. Programmatic progress changes set mHasAdjustVolume first, so the change
 * listener skips writing the volume back. Other changes write it through setVolume, which acts
 * only while the view is visible. Progress and speaker clicks go to an optional IVolumeSeekBar
 * listener, and hardware volume keys reach the system through backgroundAdjustVolume after the bar
 * is synced.
 */
package com.daltedex.andes.ui.widgets.chatpanel;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.voip.util.AudioUtils;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class ChatVolumeSeekBar extends LinearLayout {
	private final String TAG = "ChatVolumeSeekBar";
	SeekBar mBar;
	TextView mMute;
	/**
	 * The bar is marked selected at or below 60% of max. With max 15, progress 9 (rate 0.6) is
	 * selected and progress 10 is not.
	 */
	final float SELECT_RATE = 0.6f;
	/**
	 * The mute icon is selected only at progress 0, the one value where the rate equals 0.
	 */
	final int SELECT_RATE_MUTE = 0;
	/**
	 * Set before programmatic setProgress calls so onProgressChanged skips writing the volume
	 * back; the listener clears it.
	 */
	private boolean mHasAdjustVolume;
	
	public interface IVolumeSeekBar{
		void onProcess(int progress);
		void onSpeaker(boolean isSelect);
	};
	IVolumeSeekBar mBarListenner;
	
	public ChatVolumeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	public ChatVolumeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ChatVolumeSeekBar(Context context) {
		super(context);
		init();
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Becoming visible pushes the bar's progress to the stream, since setVolume does nothing
		// while the view is hidden.
		if(visibility == View.VISIBLE){
			TLog.d(TAG, String.format("onVisibilityChanged.setVolume vol=[%d]", mBar.getProgress()));
			setVolume(mBar.getProgress());
		}
		
		super.onVisibilityChanged(changedView, visibility);
	}
	
	private int mMode;
	public void setMode(int mode){
		mMode = mode;
		// The volume is read for the given mode, while the max comes from the fixed STREAM_TYPE.
		int volume = AudioUtils.getAppVolume(getContext(), mMode);
		TLog.d(TAG, String.format("setMode. mode=[%d] volume=[%d]", mode, volume));
		// Guards the setProgress below. It is cleared again at the end because SeekBar fires no
		// change callback when the progress is unchanged.
		mHasAdjustVolume = true;
		mBar.setMax(getMaxVolume());
		mBar.setProgress(volume);
		float rate = (float)volume / mBar.getMax();
	    mBar.setSelected(rate <= SELECT_RATE );
	    mMute.setSelected( rate == SELECT_RATE_MUTE);
		// The speaker button shows as selected only in speaker mode.
		findViewById(R.id.volume_speaker).setSelected(mMode == AudioUtils.USER_MODE_SPEAKER);
		invalidate();
		mHasAdjustVolume = false;
	}
	
	private void setVolume(int volume){
		if(getVisibility() == View.VISIBLE) {
			AudioUtils.setVolume(getContext(), AudioUtils.STREAM_TYPE, volume);
		}
	}
	
	private int getMaxVolume(){
		return AudioUtils.getMaxVolume(getContext(), AudioUtils.STREAM_TYPE);
	}
	
	private int getCurrentVolume(){
		return AudioUtils.getAppVolume(getContext());
	}
	
	private void init(){
		inflate(getContext(), R.layout.chat_volume_seekbar, this);
		mBar = (SeekBar)this.findViewById(R.id.volume);
		mMute = (TextView)this.findViewById(R.id.minus);
		mMute.setTypeface(TouchPalTypeface.ICON2);
		mMute.setText("5");
		mBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			@Instrumented
			public void onStopTrackingTouch(SeekBar seekBar) {
				VdsAgent.onStopTrackingTouch(this, seekBar);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Selection states are recomputed on every change, programmatic ones included.
				float rate = (float)progress / seekBar.getMax();
				TLog.d(TAG, "onProgressChanged = " + rate);
			    mBar.setSelected(rate <= SELECT_RATE );
			    mMute.setSelected(rate == SELECT_RATE_MUTE);
				// Only changes made without the guard flag reach the stream.
				if(!mHasAdjustVolume) {
					TLog.d(TAG, String.format("onProgressChanged.setVolume vol=[%d]", progress));
					setVolume(progress);
				}
				mHasAdjustVolume = false;
				if(mBarListenner != null) {
					mBarListenner.onProcess(progress);
				}
			}
		});
		
		TextView text = (TextView)ChatVolumeSeekBar.this.findViewById(R.id.plus);
		text.setTypeface(TouchPalTypeface.ICON1);
		text.setText("c");
		
		findViewById(R.id.volume_speaker).setOnClickListener(new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// The toggle flips here, and the listener receives the new state.
				v.setSelected(!v.isSelected());
				if(mBarListenner != null) {
					mBarListenner.onSpeaker(v.isSelected());
				}
			}
		});
	}
	
	/**
	 * true hides the speaker button (GONE); false shows it.
	 */
	public void setSpeakerVisibility(boolean isHidden){
		findViewById(R.id.volume_speaker).setVisibility(isHidden?GONE:VISIBLE);
	}

	public void setOnSeekBarListenner(IVolumeSeekBar listenner){
		mBarListenner = listenner;
	}
	
	/**
	 * Pulls the system volume into the bar and shows the view when they differ; skipped while a
	 * guarded update is still pending.
	 */
	public void adjustVolume(){
		if(!mHasAdjustVolume){
			int currentVolume = getCurrentVolume();
			if(currentVolume != mBar.getProgress()) {
				TLog.d(TAG, "onVolume Change...current=" + currentVolume + ",last=" +mBar.getProgress());
				setVisibility(View.VISIBLE);
				mHasAdjustVolume = true;
				mBar.setProgress(currentVolume);
				invalidate();
			}
		}
	}

	public boolean isMaxVoume() {
		return getCurrentVolume() == getMaxVolume();

	}

	/**
	 * Syncs the bar to the current volume first, then raises for KEYCODE_VOLUME_UP and lowers for
	 * any other keycode.
	 */
	public void backgroundAdjustVolume(int keycode){
		int streamType = AudioUtils.STREAM_TYPE;
		int volume = getCurrentVolume();
		if(volume != mBar.getProgress() ){
			TLog.d(TAG, String.format("backgroundAdjustVolume bar process different Volume. volume=[%d] progress=[%d]", volume, mBar.getProgress()));
			// No guard flag is set here, so while visible the listener writes the same volume back
			// through setVolume.
			mBar.setProgress(volume);
		}
		
		int dir = keycode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE: AudioManager.ADJUST_LOWER;
		AudioUtils.adjustVolume(getContext(), streamType, dir);
	}
	
	/**
	 * Shows a hidden bar when the volume is at or below 60% of max, for example 6 of 15.
	 */
	public void enterListenering(){
		float rate = mBar.getProgress() / (float)mBar.getMax();
		if(rate <= SELECT_RATE && getVisibility() != VISIBLE){
			setVisibility(VISIBLE);
			mBar.setProgress(mBar.getProgress());
		}
	}
}
