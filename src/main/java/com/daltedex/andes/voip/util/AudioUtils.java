/*
 * Manages call audio for the app from static state: audio focus, speakerphone versus earpiece
 * routing, the AudioManager mode, Bluetooth SCO, and a per-route app volume stored in PrefUtil.
 * Callers request and release focus with bit flags, and only the first request and the last
 * release do real work. The first request grabs system focus, turns SCO on if a device can use it,
 * applies the saved speaker preference and swaps in the app volume. The last release undoes those
 * steps in reverse. Mode changes either run at once or are posted to a worker thread. Instances
 * and the nested receiver react to Bluetooth and wired-headset broadcasts.
 */
package com.daltedex.andes.voip.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.voip.receiver.VoipInCallReceiver;

/**
 * Static helpers plus a broadcast receiver for Bluetooth connection and SCO state; only the
 * receiver part needs an instance, via register and unregister.
 */
public class AudioUtils extends BroadcastReceiver {
    private static final String TAG = "AudioUtils";

    /**
     * Focus modes are single bits so several callers can hold focus at once, OR-ed into
     * sFocusModeFlag; NONE is the empty set.
     */
    public static final int FOCUS_MODE_NONE = 0;
    public static final int FOCUS_MODE_GAIN = 1;
    public static final int FOCUS_MODE_GAIN_TRANSIENT = 1 << 1;
    public static final int FOCUS_MODE_GAIN_ONCE = 1 << 2;


    /**
     * Worker thread whose looper backs sWorkHandler; it is created lazily and only once.
     */
    private static HandlerThread sThread;
    private static Handler sMainHandler;
    /**
     * True from the system focus request until the abandon runnable runs, which may be up to one
     * second after the last release.
     */
    private static boolean sHasRequestAudioFocus;



    /**
     * Must run before any use of sWorkHandler, which is why setMode and checkSpeakerMode call it
     * first.
     */
    private static void initHandler() {
        if (sThread == null) {
            sThread = new HandlerThread("audio");
            sThread.start();
            sWorkHandler = new Handler(sThread.getLooper());
        }
    }

    public static boolean hasRequestAudioFocus() {
        return sHasRequestAudioFocus;
    }

    private static void setSpeakerphoneOn(boolean speaker) {
        AudioManager audioManager = (AudioManager) TPApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            TLog.i(TAG, String.format("  setSpeakerphoneOn=[%b]", speaker));
            audioManager.setSpeakerphoneOn(speaker);
        }
    }

    /**
     * The static block near the end runs after this initializer, so on OnePlus devices this ends
     * up true.
     */
    private static boolean sChangeToReceiverForRecord = false;
    /**
     * Set while the speaker was forced off for a recording; doCheckSpeakerMode clears it once the
     * saved speaker preference has been restored.
     */
    private static boolean sTempModifySpeaker = false;
    /**
     * Only acts on devices that switch to the receiver for recording; there it moves audio to the
     * earpiece before the recording starts and logs how long the switch took.
     */
    public static void recordWillStart() {
        if (sChangeToReceiverForRecord) {
            TLog.i(TAG, String.format("AudioUtils::recordWillStart"));
            AudioManager audioManager = (AudioManager) TPApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Switches when the speaker is on, and also when the cached mode is still NORMAL,
                // since the earpiece route needs the communication mode that getMode picks.
                if (audioManager.isSpeakerphoneOn() || sAudioMode == AudioManager.MODE_NORMAL) {
                    long begin = System.currentTimeMillis();

                    setSpeakerphoneOn(false);
                    // Not forced, so the audio mode is left alone when the cached mode already
                    // matches.
                    setMode(TPApplication.getAppContext(), getMode(TPApplication.getAppContext(), false), false);

                    long cost = System.currentTimeMillis() - begin;
                    TLog.i(TAG, String.format("    change to receiver cost=[%d]", cost));
                    sTempModifySpeaker = true;
                }
            }
        }
    }

    /**
     * Schedules the restore of the speaker preference one second later on the worker thread, and
     * only after recordWillStart changed the speaker.
     */
    private static void checkSpeakerMode() {
        if (sChangeToReceiverForRecord && sTempModifySpeaker) {
            TLog.i(TAG, String.format("  checkSpeakerMode"));
            initHandler();
            // Removing the pending check first means repeated calls push the check back instead of
            // queueing it twice.
            sWorkHandler.removeCallbacks(sCheckSpeakerModeRunnable);
            sWorkHandler.postDelayed(sCheckSpeakerModeRunnable, 1000);
        }
    }

    /**
     * Brings the speakerphone back in line with the saved "audio_speak_mode" preference after a
     * recording changed it.
     */
    private static void doCheckSpeakerMode() {
        AudioManager audioManager = (AudioManager) TPApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Cleared before setSpeakerphoneOn and setMode run, so the later setHandsFree calls no
            // longer defer to this check.
            sTempModifySpeaker = false;
            boolean shouldSpeaker = PrefUtil.getKeyBoolean("audio_speak_mode", true);
            TLog.i(TAG, String.format("  doCheckSpeakerMode. shouldSpeaker=[%b] isSpeaker=[%b]", shouldSpeaker, audioManager.isSpeakerphoneOn()));
            if (audioManager.isSpeakerphoneOn() != shouldSpeaker) {
                TLog.i(TAG, String.format("  doCheckSpeakerMode. need setHandsFree"));
                setSpeakerphoneOn(shouldSpeaker);

                // Speaker on always means NORMAL mode here; for the earpiece, getMode picks the
                // communication or in-call mode.
                setMode(TPApplication.getAppContext(), shouldSpeaker ? AudioManager.MODE_NORMAL : getMode(TPApplication.getAppContext(), shouldSpeaker), false);
            }
        }
    }

    private static Runnable sCheckSpeakerModeRunnable = new Runnable() {
        public void run() {
            doCheckSpeakerMode();
        }
    };

    /**
     * Bits are added even when no system request is made. For example, GAIN on an empty flag set
     * gives flag 1 and a request. A following GAIN_TRANSIENT gives flag 3 with no new request.
     */
    public static void requestAudioFocus(int focusMode) {
        TLog.d(TAG, String.format("AudioUtils::requestAudioFocus.begin mode=[%d]", focusMode));
        checkSpeakerMode();

        boolean doRequest = true;
        // Any held bit means focus is already held, so only a request that starts from an empty
        // flag set reaches doRequestAudioFocus.
        if (sFocusModeFlag > 0) {
            doRequest = false;
        }

        sFocusModeFlag |= focusMode;
        if (doRequest) {
            doRequestAudioFocus();
        }

        TLog.d(TAG, String.format("requestAudioFocus.end mode=[%d] flag=[%d]", focusMode, sFocusModeFlag));
    }

    /**
     * Clears the given bits and releases for real only when no bit is left. For example, with flag
     * 3, releasing GAIN leaves 2 and does nothing more, and then releasing GAIN_TRANSIENT leaves 0
     * and releases.
     */
    public static void releaseAudioFocus(int focusMode) {
        TLog.d(TAG, String.format("AudioUtils::releaseAudioFocus.begin focusMode=[%d]", focusMode));
        // Only a release of exactly FOCUS_MODE_GAIN delays abandoning focus by one second; the
        // other modes abandon at once.
        boolean delay = focusMode == FOCUS_MODE_GAIN;

        sFocusModeFlag &= ~focusMode;
        // Released bits are also dropped from the set remembered at focus loss, so a later regain
        // does not ask again for a mode that was released meanwhile.
        if (sLastFocusLostFlag > 0) {
            sLastFocusLostFlag &= ~focusMode;
            TLog.d(TAG, String.format("    releaseAudioFocus focus lost flag=[%d]", sLastFocusLostFlag));
        }

        TLog.d(TAG, String.format("    releaseAudioFocus mode=[%d] flag=[%d]", focusMode, sFocusModeFlag));
        if (sFocusModeFlag == 0) {
            doReleaseAudioFocus(delay);
        }

        TLog.d(TAG, String.format("releaseAudioFocus.end"));
    }

    /**
     * The no-argument Handler binds to the looper of the thread that first calls this, so that
     * first call must come from a thread with a looper.
     */
    private static Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler ();
        }
        return sMainHandler;
    }

    /**
     * Runs when the first focus bit is set. It cancels a pending delayed abandon, so a quick
     * release and request keeps system focus without dropping it.
     */
    private static void doRequestAudioFocus() {
        TLog.d(TAG, String.format("***  doRequestAudioFocus.begin"));
        getMainHandler().removeCallbacks(sAbandonAudioFocus);

        sContext = TPApplication.getAppContext();

        boolean requestFocus = shouldRequestSystemAudioFocus();
        if (requestFocus) {
            requestAudioFocus(sContext, sFocusChangeListener);
            // The flag is set before setHandsFree runs, because getMode only picks the
            // communication mode for the earpiece once focus has been requested.
            sHasRequestAudioFocus = true;
        }
        checkBlueTooth(sContext, true);
        boolean speakerOn = PrefUtil.getKeyBoolean("audio_speak_mode", true);
        setHandsFree(sContext, speakerOn);
        // While the system volume is still in use, this switches to the app volume for the current
        // route; setVolume records the system value first so release can restore it.
        if (requestFocus && sUseSystemMusicVolume) {
            setVolume(sContext, STREAM_TYPE, getAppVolume(sContext));
        }

        TLog.d(TAG, String.format("***  doRequestAudioFocus.end"));
    }

    private static boolean shouldRequestSystemAudioFocus() {
        return true;
    }

    /**
     * Abandons system focus with the shared listener and clears the request flag; it is run
     * directly or posted one second later on the main handler.
     */
    private static Runnable sAbandonAudioFocus = new Runnable() {
        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            TLog.i("AudioUtils", "do abandonAudioFocus");
            abandonAudioFocus(sContext, sFocusChangeListener);
            sHasRequestAudioFocus = false;
        }
    };

    /**
     * Undoes doRequestAudioFocus: SCO off, system music volume back, focus abandoned. It does
     * nothing when sContext is null.
     */
    private static void doReleaseAudioFocus(boolean delay) {
        if (sContext != null) {
            TLog.d(TAG, String.format("***  doReleaseAudioFocus.begin  delay=[%b]", delay));
            checkBlueTooth(sContext, false);
            resetMusicVolume(sContext);
            if (sHasRequestAudioFocus) {
                if (delay) {
                    getMainHandler().postDelayed(sAbandonAudioFocus, 1000);
                } else {
                    sAbandonAudioFocus.run();
                }
            }
            // If the speaker was changed for a recording, the scheduled check restores the
            // preference; otherwise a forced NORMAL mode is set, which is posted to the worker
            // thread since no focus bit is left.
            if (sTempModifySpeaker) {
                checkSpeakerMode();
            } else {
                setMode(sContext, AudioManager.MODE_NORMAL);
            }
            TLog.d(TAG, String.format("***  doReleaseAudioFocus.end"));
        }
    }

    /**
     * Saves the choice and forces the mode update.
     */
    @SuppressLint("InlinedApi")
    public static void setHandsFree(Context ctx, boolean speaker) {
        setHandsFree(ctx, speaker, true, true);
    }

    public static void setHandsFree(Context ctx, boolean speaker, boolean save) {
        setHandsFree(ctx, speaker, save, true);
    }

    /**
     * Routes audio to the speaker or earpiece and sets the matching mode. If the stored-volume
     * route changes as a result, the stored volume for the new route is applied and saved.
     */
    public static void setHandsFree(Context ctx, boolean speaker, boolean save, boolean forceUpdateMode) {
        TLog.d(TAG, String.format("AudioUtils::setHandsFree speaker=[%b] save=[%b] force=[%b]", speaker, save, forceUpdateMode));

        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int oldUserMode = getUserMode(ctx);
            if (!speaker) {
                audioManager.setSpeakerphoneOn(false);
            } else if (sTempModifySpeaker) {
                checkSpeakerMode();
            }else {
                setSpeakerphoneOn(true);
            }
            setMode(ctx, getMode(ctx, speaker), forceUpdateMode);
            if (save) {
                PrefUtil.setKey("audio_speak_mode", speaker);
            }
            int newUserMode = getUserMode(ctx);
            // For example, with no headset or Bluetooth and the preference going from true to
            // false, the user mode goes from SPEAKER 0 to NORMAL 3, so the volume stored under the
            // key for mode 3 is applied.
            if (newUserMode != oldUserMode) {
                TLog.d(TAG, String.format("    user mode changed! old=[%d] new=[%d]", oldUserMode, newUserMode));
                refreshAppVolume(ctx, STREAM_TYPE, true);
            }
        }
    }

    public static void setMode(Context ctx, int mode) {
        setMode(ctx, mode, true);
    }

    /**
     * Caches the requested mode in sAudioMode, which the shared runnable reads. Without force, a
     * mode equal to the cache is skipped, and any pending posted change is replaced.
     */
    public static void setMode(Context ctx, int mode, boolean forceUpdate) {
        TLog.d(TAG, String.format("AudioUtils::setMode mode=[%b] force=[%b]", mode, forceUpdate));
        initHandler();
        sAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        if (sAudioManager != null) {
            // The cache reflects the last requested mode, not the device's mode, so force is
            // needed when something else may have changed the device's mode.
            if (forceUpdate || sAudioMode != mode) {

                sAudioMode = mode;
                sWorkHandler.removeCallbacks(sSetModeRunnable);
                // while focus is held the mode is applied synchronously
                boolean post = sFocusModeFlag == FOCUS_MODE_NONE;
                if (post) {
                    TLog.d(TAG, "    setMode.post");
                    sWorkHandler.post(sSetModeRunnable);
                } else {
                    sSetModeRunnable.run();
                }
            }
        }
    }

    /**
     * Applies whatever sAudioMode holds when it runs, and logs the time taken in milliseconds
     * (nanoseconds divided by 1000 times 1000).
     */
    private static Runnable sSetModeRunnable = new Runnable() {
        @SuppressLint("InlinedApi")
        public void run() {
            if (sAudioManager != null) {
                long begin = System.nanoTime();
                sAudioManager.setMode(sAudioMode);
                TLog.i(TAG, String.format("  setMode. mode=[%d] cost=[%5.1f]", sAudioMode, (System.nanoTime() - begin) / (1000.0f * 1000)));
            }
        }
    };

    /**
     * A usable Bluetooth device wins; otherwise the earpiece gets the communication mode only when
     * no wired headset is on and focus has been requested. Every other case gets NORMAL.
     */
    private static int getMode(Context ctx, boolean speaker) {
        int mode = AudioManager.MODE_NORMAL;
        if (canBluetooth(ctx)) {
            mode = AudioManager.MODE_IN_COMMUNICATION;
        } else if (!speaker && !isEarPhone(ctx) && hasRequestAudioFocus()) {
            mode = AudioManager.MODE_IN_COMMUNICATION;
            if (Build.MODEL.equals("HM 2A")) {
                mode = AudioManager.MODE_IN_CALL;
            }
        }

        return mode;
    }

    /**
     * Reads the SCO state from sticky broadcasts. It returns -2 when no sticky intent exists or
     * the read throws, and -1 when the intent lacks the state extra.
     */
    public static int getBluetoothState(Context ctx) {
        TLog.d(TAG, "AudioUtils::getBluetoothState");
        int state = -2;
        try {
            // Passing a null receiver registers nothing and just returns the current sticky intent
            // for the filter.
            Intent intentSco = ctx.registerReceiver(null, new IntentFilter(ACTION_SCO_AUDIO_STATE_UPDATED));
            int count = 0;
            // Runs at most three times. The first pass reads the "updated" intent and later passes
            // read the "changed" one, so the last intent read supplies the result.
            while (intentSco != null && count++ < 3) {
                state = intentSco.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                intentSco = ctx.registerReceiver(null, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
            }
        } catch (Exception e) {
            TLog.e(TAG, "getBluetoothState failed: " + e.getMessage());
        }

        TLog.i(TAG, "    getBluetoothState: " + state);
        return state;
    }

    /**
     * One stored volume per user mode; for example, user mode 2 gives "CHAT_PANEL_VOLUME_MODE_2".
     */
    private static String getAppVolumnKey(int userMode) {
        return String.format("CHAT_PANEL_VOLUME_MODE_%d", userMode);
    }

    public static int getAppVolume(Context ctx) {
        return getAppVolume(ctx, getUserMode(ctx));
    }

    /**
     * A stored -1 means nothing was saved for this route, so the current STREAM_TYPE volume is
     * read through the shared context instead.
     */
    public static int getAppVolume(Context ctx, int userMode) {
        String key = getAppVolumnKey(userMode);
        int volume = PrefUtil.getKeyInt(key, -1);
        if (volume == -1) {
            TLog.d(TAG, String.format("    getAppVolume: no volume has set"));
            volume = getCurrentVolume(sContext, STREAM_TYPE);
        }
        TLog.d(TAG, String.format("AudioUtils::getAppVolume userMode=[%d] volume=[%d] key=[%s]", userMode, volume, key));
        return volume;
    }

    private static void saveAppVolume(Context ctx, int volume) {
        TLog.d(TAG, String.format("  saveAppVolume.begin volume=[%d]", volume));
        int userMode = getUserMode(ctx);
        String key = getAppVolumnKey(userMode);

        PrefUtil.setKey(key, volume);
        TLog.d(TAG, String.format("  saveAppVolume.end volume=[%d] key=[%s]", volume, key));
    }

    /**
     * A wired headset or a usable Bluetooth device counts as EARPHONE (2). Otherwise the speaker
     * preference, true by default, gives SPEAKER (0) or NORMAL (3).
     */
    public static int getUserMode(Context context) {
        return AudioUtils.isEarPhone(context) || canBluetooth(context) ? USER_MODE_EARPHONE : PrefUtil.getKeyBoolean("audio_speak_mode", true) ? USER_MODE_SPEAKER : USER_MODE_NORMAL;
    }

    /**
     * Moves the volume one step inside 0 to max and saves it. Any direction other than raise or
     * lower, and any step past the limits, leaves the volume as it is.
     */
    public static void adjustVolume(Context ctx, int streamType, int direct) {
        TLog.d(TAG, String.format("AudioUtils::adjustVolume.begin streamType=[%d] direct=[%d]", streamType, direct));

        int volume = getCurrentVolume(ctx, streamType);
        int max = getMaxVolume(ctx, streamType);

        if (direct == AudioManager.ADJUST_RAISE) {
            if (volume < max) {
                setVolume(ctx, streamType, volume + 1);
            }
        } else if (direct == AudioManager.ADJUST_LOWER) {
            if (volume > 0) {
                setVolume(ctx, streamType, volume - 1);
            }
        }

        TLog.d(TAG, String.format("adjustVolume.end v=[%d] max=[%d]", direct, volume, max));
    }

    public static boolean isEarPhone(Context ctx) {
        boolean ret = false;

        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            ret = audioManager.isWiredHeadsetOn();
        }

        return ret;
    }

    public static boolean isBluetoothScoOn(Context ctx) {
        boolean ret = false;

        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            ret = audioManager.isBluetoothScoOn();
        }

        return ret;
    }

    public static int getCurrentVolume(Context ctx, int streamType) {
        TLog.d(TAG, String.format("AudioUtils::getCurrentVolume.begin streamType=[%d]", streamType));

        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int currentVol = audioManager.getStreamVolume(streamType);
        TLog.i(TAG, String.format("getCurrentVolume.end cur=[%d] sSystem=[%d]", currentVol, sSystemMusicVolume));
        return currentVol;
    }

    public static int getMaxVolume(Context ctx, int streamType) {
        TLog.d(TAG, String.format("AudioUtils::getMaxVolume.begin streamType=[%d]", streamType));
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        TLog.i(TAG, String.format("getMaxVolume.end  max=[%d]", maxVolume));

        return maxVolume;
    }

    /**
     * Only acts while the app volume is in use. It then applies the volume stored for the current
     * route, which is how headset and route changes switch the volume.
     */
    public static void refreshAppVolume(Context ctx, int streamType, boolean saveChange) {
        TLog.i(TAG, String.format("AudioUtils::refreshAppVolume streamType=[%d] useSystem=[%b]", streamType, sUseSystemMusicVolume));
        if (!sUseSystemMusicVolume) {
            setVolume(ctx, streamType, getAppVolume(sContext), saveChange);
        }
    }

    public static void setVolume(Context ctx, int streamType, int vol) {
        setVolume(ctx, streamType, vol, true);
    }

    /**
     * The first call for STREAM_TYPE while the system volume is in use records that volume and
     * switches to app-volume mode; resetMusicVolume later restores the recorded value.
     */
    public static void setVolume(Context ctx, int streamType, int vol, boolean saveChange) {
        TLog.i(TAG, String.format("AudioUtils::setVolume.begin  streamType=[%d] vol=[%d]", streamType, vol));

        if (sUseSystemMusicVolume && streamType == STREAM_TYPE) {
            sUseSystemMusicVolume = false;
            sSystemMusicVolume = getCurrentVolume(ctx, streamType);
            TLog.i(TAG, String.format("    get system volume.  system=[%d]", sSystemMusicVolume));
        }

        doSetVolume(ctx, streamType, vol, saveChange);
        TLog.i(TAG, String.format("setVolume.end"));
    }

    /**
     * A device may clamp or ignore the value, so the volume is read back and a mismatch is logged.
     * The requested value is still the one saved.
     */
    private static void doSetVolume(Context ctx, int streamType, int vol, boolean save) {
        TLog.i(TAG, String.format("AudioUtils::doSetVolume.begin streamType=[%d] vol=[%d] save=[%b]", streamType, vol, save));
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        // Flags of 0 change the volume without showing the system volume UI or playing a sound.
        audioManager.setStreamVolume(streamType, vol, 0);
        if (audioManager.getStreamVolume(streamType) != vol) {
            TLog.i(TAG, String.format("    setStreamVolume failed set=[%d] get=[%d]", vol, audioManager.getStreamVolume(streamType)));
        }

        if (save) {
            saveAppVolume(ctx, vol);
        }
        TLog.i(TAG, String.format("doSetVolume.end"));
    }


    /**
     * Puts back the system volume recorded by setVolume without saving it as an app volume, then
     * marks the system volume as in use again.
     */
    public static void resetMusicVolume(Context ctx) {
        TLog.i(TAG, "AudioUtils::resetMusicVolume.begin");
        if (!sUseSystemMusicVolume) {
            int currentVolumn = getCurrentVolume(ctx, STREAM_TYPE);
            doSetVolume(ctx, STREAM_TYPE, sSystemMusicVolume, false);

            sUseSystemMusicVolume = true;

            TLog.i(TAG, String.format("resetMusicVolume.end  app=[%d] system=[%d]", currentVolumn, sSystemMusicVolume));
        }
    }

    /**
     * Requests transient focus on the music, voice-call and ring streams with the same listener;
     * the results are not checked.
     */
    public static void requestAudioFocus(Context ctx, OnAudioFocusChangeListener listener) {
        TLog.i(TAG, "AudioUtils::requestAudioFocus ctx");
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioManager.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            audioManager.requestAudioFocus(listener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    public static int requestStreamMusicFocus(Context ctx, OnAudioFocusChangeListener listener) {
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public static void abandonStreamMusicFocus(Context ctx, OnAudioFocusChangeListener listener) {
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(listener);
    }

    /**
     * Abandons focus by listener, so the one call covers every stream requested with that
     * listener.
     */
    @SuppressWarnings("deprecation")
    public static void abandonAudioFocus(Context ctx, OnAudioFocusChangeListener listener) {
        TLog.i(TAG, "AudioUtils::abandonAudioFocus ctx");
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
                audioManager.abandonAudioFocus(listener);
        }
    }

    /**
     * From Android 4.0 this checks that a headset profile is connected; on older versions the
     * adapter must be on and SCO usable off-call.
     */
    @SuppressLint("NewApi")
    public static boolean isBluetoothAvailable(Context ctx) {
        boolean ret;

        BluetoothAdapter cBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (cBluetoothAdapter == null) {
            ret = false;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {		// 4.0
                ret = cBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
            } else {
                AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    ret = cBluetoothAdapter.isEnabled() && audioManager.isBluetoothScoAvailableOffCall();
                } else {
                    ret = false;
                }
            }
        }

        return ret;
    }

    public static boolean isMeizu() {
        return MANUFACTOR_MEIZU.equals(Build.MANUFACTURER);
    }

    /**
     * Recomputes the cached Bluetooth check and turns SCO on or off only when a device can use it.
     * On Meizu devices both the check and the cache are skipped.
     */
    public static void checkBlueTooth(Context ctx, boolean setOn) {
        if (!isMeizu()) {
            sCanUseBluetooth = doCanBluetooth(ctx);
            if (sCanUseBluetooth) {
                setBluetoothOn(ctx, setOn);
            }
        }
    }

    /**
     * A loss (negative change) releases GAIN and remembers which bits were held. A regain asks
     * again for those bits and clears the memory.
     */
    private static OnAudioFocusChangeListener sFocusChangeListener = new OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            TLog.d(TAG, String.format("onAudioFocusChange=[%d] focusMode=[%d]", focusChange, sFocusModeFlag));

            // For example, with flag 1, a loss releases GAIN so the flag becomes 0, the abandon is
            // posted for one second later, and 1 is remembered. With flag 3, the flag only drops
            // to 2, and 3 is remembered.
            if (focusChange < 0) {
                int lostFlag = sFocusModeFlag;
                releaseAudioFocus(FOCUS_MODE_GAIN);
                sLastFocusLostFlag |= lostFlag;
            } else {
                // Asking again from an empty flag set triggers a real system request, which also
                // cancels the still-pending delayed abandon.
                requestAudioFocus(sLastFocusLostFlag);
                sLastFocusLostFlag = FOCUS_MODE_NONE;
            }
        }
    };

    /**
     * -2 differs from every mode this code passes, so the first unforced setMode still applies.
     */
    private static int sAudioMode = -2;
    private static AudioManager sAudioManager;
    /**
     * Set at class load and refreshed on each focus request; doReleaseAudioFocus does nothing
     * while it is null.
     */
    private static Context sContext = TPApplication.getAppContext();

    private static Handler sWorkHandler;

    public static final int USER_MODE_SPEAKER = 0;
    public static final int USER_MODE_EARPHONE = 2;
    public static final int USER_MODE_NORMAL = 3;
    /**
     * Public and not final because the static block below changes it on OnePlus devices; every
     * app-volume read and write goes through this stream.
     */
    public static int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    /**
     * sFocusModeFlag holds the focus bits held now; sLastFocusLostFlag holds the bits held when
     * focus was last lost, kept so they can be asked for again on regain.
     */
    private static int sFocusModeFlag = FOCUS_MODE_NONE;
    private static int sLastFocusLostFlag = FOCUS_MODE_NONE;
    /**
     * True while the system volume is in use; false after setVolume switches to the app volume,
     * until resetMusicVolume restores the system value.
     */
    private static boolean sUseSystemMusicVolume = true;
    private static int sSystemMusicVolume;


    /**
     * Null until the first check; canBluetooth fills it lazily and checkBlueTooth recomputes it,
     * so getMode and getUserMode see the value from the last check.
     */
    private static Boolean sCanUseBluetooth = null;
    private static BluetoothAdapter mBTAdapter = null;

    private static final String ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED";
    private static final String ACTION_SCO_AUDIO_STATE_UPDATED = "android.media.ACTION_SCO_AUDIO_STATE_UPDATED";
    private static final String EXTRA_CONNECTION_STATE = "android.bluetooth.adapter.extra.CONNECTION_STATE";

    private static final int STATE_CONNECTED = 2;

    private static final String MANUFACTOR_MEIZU = "Meizu";
    private static final String MANUFACTOR_XIAOMI = "Xiaomi";

    static {
        // OnePlus: play through the voice call stream and switch to the receiver while recording
        if(Build.MANUFACTURER.equals("OnePlus")) {
            sChangeToReceiverForRecord = true;
            STREAM_TYPE = AudioManager.STREAM_VOICE_CALL;
        }
        TLog.i(TAG, String.format("STREAM_TYPE=[%d]", STREAM_TYPE));
    }


    /**
     * Reacts to SCO and adapter connection broadcasts. VoipInCallReceiver.fire reports the call
     * state later through result(), and all Bluetooth changes wait for that answer.
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
        String action = intent.getAction();
        TLog.d(TAG, "bluetooth state received, action: " + action);
        if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action) || ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            final int status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            TLog.d(TAG, "sco changed, bluetooth state: " + status);

            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (status == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                VoipInCallReceiver.fire(context.getApplicationContext(), new VoipInCallReceiver() {
                    @Override
                    public void result(Context ctx, boolean isInVoipCall) {
                        super.result(ctx, isInVoipCall);
                        if (isInVoipCall) {
                            // Outside Xiaomi devices, SCO is started again only when the sticky
                            // state says it is not already connected.
                            if (!MANUFACTOR_XIAOMI.equals(Build.MANUFACTURER) && getBluetoothState(ctx) != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                                audioManager.startBluetoothSco();
                            }
                            if (!audioManager.isBluetoothScoOn()) {
                                audioManager.setBluetoothScoOn(true);
                            }
                        }
                    }
                });
            } else if (status == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                // On Xiaomi devices the SCO routing flag is cleared when the SCO link drops, the
                // same handling setBluetoothOn uses when turning SCO off.
                if (MANUFACTOR_XIAOMI.equals(Build.MANUFACTURER) && audioManager.isBluetoothScoOn()) {
                    audioManager.setBluetoothScoOn(false);
                }
            }
        } else if (ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            final int status = intent.getIntExtra(EXTRA_CONNECTION_STATE, -1);
            TLog.d(TAG, "connect changed, bluetooth state: " + status);
            VoipInCallReceiver.fire(context.getApplicationContext(), new VoipInCallReceiver() {
                @Override
                public void result(Context ctx, boolean isInVoipCall) {
                    super.result(ctx, isInVoipCall);
                    TLog.d(TAG, "connect, inInVoipCall: " + isInVoipCall);
                    // 2 is the value of STATE_CONNECTED declared above; other states during a call
                    // are ignored.
                    if (isInVoipCall && status == STATE_CONNECTED) {
                        // The delayed runnable forces the communication mode and sets the earpiece
                        // route, which also saves the speaker preference as false.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setMode(context, AudioManager.MODE_IN_COMMUNICATION);
                                setHandsFree(context, false);
                            }
                        }, 2000);

                    }
                }
            });
        }
    }

    /**
     * Turning SCO on sets the SCO flag before starting the link. Turning it off stops the link
     * only when the sticky state says it is connected. Any exception is printed and ignored.
     */
    public static void setBluetoothOn(Context ctx, boolean on) {
        try {
            final AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

            TLog.d(TAG, "setBluetoothOn: " + on + ", current: " + audioManager.isBluetoothScoOn());

            if (on) {
                TLog.d(TAG, "bluetooth set on");
                audioManager.setBluetoothScoOn(on);
                audioManager.startBluetoothSco();
            } else {
                TLog.d(TAG, "bluetooth set off");
                if (MANUFACTOR_XIAOMI.equals(Build.MANUFACTURER) && audioManager.isBluetoothScoOn()) {
                    audioManager.setBluetoothScoOn(false);
                }
                if (getBluetoothState(ctx) == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    audioManager.stopBluetoothSco();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached result, computing it only once if checkBlueTooth has not run yet.
     */
    public static boolean canBluetooth(Context ctx) {
        if (sCanUseBluetooth == null) {
            sCanUseBluetooth = doCanBluetooth(ctx);
        }
        return sCanUseBluetooth;
    }

    /**
     * True only when the adapter is on, an A2DP or headset device is connected, and SCO is usable
     * off-call. A RuntimeException while getting the adapter returns false.
     */
    private static boolean doCanBluetooth(Context ctx) {
        boolean ret = false;
        boolean hasConnectedDevice = false;
        try {
            if (mBTAdapter == null) mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException e) {
            TLog.w(TAG, "get default bluetooth adapter error!", e);
            return ret;
        }
        if (mBTAdapter != null && mBTAdapter.isEnabled()) {
            if (mBTAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED ||
                    mBTAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                hasConnectedDevice = true;
            }
        }
        final AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        ret = hasConnectedDevice && audioManager.isBluetoothScoAvailableOffCall();
        TLog.d(TAG, "canBlueTooth: " + ret);
        return ret;
    }

    /**
     * The filter covers the adapter connection action and the SCO "updated" action; registration
     * errors are logged and ignored.
     */
    public void register(Context ctx) {
        try {
            IntentFilter filter = new IntentFilter(ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(AudioUtils.ACTION_SCO_AUDIO_STATE_UPDATED);
            ctx.registerReceiver(this, filter);
        } catch (Exception e) {
            TLog.e(TAG, "BluetoothReceiver, register exception: " + e.getMessage());
        }
    }

    public void unregister(Context ctx) {
        try {
            ctx.unregisterReceiver(this);
        } catch (Exception e) {
            TLog.e(TAG, "BluetoothReceiver, unregister exception: " + e.getMessage());
        }
    }

    /**
     * Runs once per install, guarded by "first_on_call". It sets the max volume, which also
     * switches to the app volume and saves max for the current route.
     */
    public static void firstSetVolumn() {
        if (PrefUtil.getKeyBoolean("first_on_call", true)) {
            TLog.i(TAG, "AudioUtils::firstSetVolumn");
            int max = getMaxVolume(TPApplication.getAppContext(), STREAM_TYPE);
            setVolume(TPApplication.getAppContext(), STREAM_TYPE, max);
            PrefUtil.setKey("first_on_call", false);
        }
    }

    /**
     * Reacts to wired-headset plug broadcasts and passes the raw state to an optional callback;
     * register and unregister log and ignore errors.
     */
    public static class HeadsetPluginReceiver extends BroadcastReceiver{
        public static boolean sNeedChangeSpeakMode = false;

        private HeadsetCallback mCallback;
        public HeadsetPluginReceiver(HeadsetCallback callback) {
            mCallback = callback;
        }

        public void register(Context ctx) {
            try {
                IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                ctx.registerReceiver(this, filter);
            } catch (Exception e) {
                TLog.e(TAG, "HeadsetPluginReceiver, register exception: " + e.getMessage());
            }
        }

        public void unregister(Context ctx) {
            try {
                ctx.unregisterReceiver(this);
            } catch (Exception e) {
                TLog.e(TAG, "HeadsetPluginReceive, runregister exception: " + e.getMessage());
            }
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            TLog.i(TAG, "HeadsetPluginReceiver, onReceive: " + intent.getAction());
            if (intent.hasExtra("state")) {
                int state = intent.getIntExtra("state", -1);
                int hasMicrophone = intent.getIntExtra("microphone", 0);

                if (mCallback != null) {
                    mCallback.action(state, hasMicrophone);
                }

                AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    boolean earPhoneOn = false;
                    // Any state other than 0 or 1 also counts as unplugged.
                    if (state == 0) {
                        earPhoneOn = false;
                    } else if (state == 1) {
                        earPhoneOn = true;
                    }

                    audioManager.setWiredHeadsetOn(earPhoneOn);
                }

                // The route may have changed, so the stored volume for the new route is applied
                // without saving it again.
                refreshAppVolume(context, STREAM_TYPE, false);
            }
        }

    }

    /**
     * Receives the raw plug state and microphone flag from the broadcast; the microphone flag is 0
     * when the broadcast does not include it.
     */
    public interface HeadsetCallback {
        public void action(int state, int hasMicrophone);
    }
}
