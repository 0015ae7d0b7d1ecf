/*
 * Connects Android audio state to the native bdIMADpj library through one shared instance. create
 * builds it once, storing the AudioManager in a static field and calling nativeInit. release calls
 * bdIMADpj_stop and nativeDeInit, then clears the instance so the next create builds a fresh one.
 * onHeadsetUpdate turns a headset state and mic flag into a mode code for headsetDetectCallback
 * and passes the raw state to an optional listener. bdIMADpj_start reads the static AudioManager,
 * so create must have run first.
 */
package com.brarolor;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class bdIMADpj {
	private static final String LOG_TAG = "bdIMADpj";
	
	private static AudioManager mAudioManager = null;
	private static int setupType = 0;
	private static int mAudioMode = 0;

    public interface onAudioSetupUpdateCallback {
        void audioSetupMode(int sStatus);
    }

    // Reserved for the native library
    private int mNativeContext;

    private onAudioSetupUpdateCallback mOnAudioSetupUpdateCallback = null;
	private Context mContext = null;
	
	private static bdIMADpj bdIMADpj_reference = null;
	
	/**
	 * Returns the existing instance when there is one; the context passed to later calls is
	 * ignored until release clears the reference.
	 */
	public static bdIMADpj create(Context context) {
		if(bdIMADpj_reference == null) {
			bdIMADpj_reference =  new bdIMADpj(context);
		}
		return bdIMADpj_reference;
	}
	
	public void release() {
		bdIMADpj_release();
	}
	
	/**
	 * Returns null before create and after release.
	 */
	public static bdIMADpj get_bdIMADpj() {
		return bdIMADpj_reference;
	}
	
	public void setOnAudioSetupUpdateCallback(onAudioSetupUpdateCallback cb){
        mOnAudioSetupUpdateCallback = cb;
    }
	private bdIMADpj(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		nativeInit();
	}

	private void bdIMADpj_release() {
		bdIMADpj_stop();
		nativeDeInit();
		bdIMADpj_reference = null;
	}

	/**
	 * Maps modes 0 to 3 onto AudioManager constants, and any other value keeps MODE_NORMAL;
	 * mAudioMode is stored but not returned. With no wired headset, setupType resets to 0. With a
	 * headset, 0 becomes 2 and a nonzero value is kept, so a call without a headset and then one
	 * with a headset return 0 and then 2.
	 */
	private static int bdIMADpj_start(int audiomode) {
		mAudioMode = 0;//AudioManager.MODE_NORMAL
		
		switch(audiomode) {
			case 0:
				mAudioMode = AudioManager.MODE_NORMAL;
				break;
			case 1:
				mAudioMode = AudioManager.MODE_RINGTONE;
				break;
			case 2:
				mAudioMode = AudioManager.MODE_IN_CALL;
				break;
			case 3:
				mAudioMode = AudioManager.MODE_IN_COMMUNICATION;
				break;
		}

		if(!mAudioManager.isWiredHeadsetOn()) {
			setupType = 0;
		} else {
			if(setupType == 0)
				setupType = 2;
		}
		
		return setupType; //(0:loudspeaker; 1:ear-phone; 2:Use Headset Mic) 
    }
	
    private static void bdIMADpj_stop() {
    }
	
	private static void bdIMADpj_setSpeakerOn(boolean on) {
		
    }


	/**
	 * State 0 sends 0 to native code, and state 1 sends 1 when mic is 1 or 2 otherwise. Any other
	 * state sends nothing to native code but still reaches the listener, which always gets the raw
	 * state, not the mapped code.
	 */
	public void onHeadsetUpdate(int state, int mic) {
        switch (state) {
            case 0:
                headsetDetectCallback(0); /* 0 : 外放模式 */
                break;
            case 1: {
                if (mic == 1)
                    headsetDetectCallback(1);
                else
                    headsetDetectCallback(2);
                break;
            }
        }
        if (mOnAudioSetupUpdateCallback != null) {
            mOnAudioSetupUpdateCallback.audioSetupMode(state);
        }
    }
	
	private native void nativeInit();
    private native void nativeDeInit();
    private native void headsetDetectCallback(int headets);
	
	static {
		 // A failed load is only logged, so the class still loads and the native methods fail with
		 // UnsatisfiedLinkError when first called.
		 try {
			System.loadLibrary("bdIMADpj");
			Log.i(LOG_TAG, "libbdIMADpj.so loaded");
		}catch(UnsatisfiedLinkError e) {
			Log.e(LOG_TAG, "Error loading bdIMADpj: " + e.getMessage());
		}
	}
}
