/*
 * Plays audio files or file descriptors through one shared MediaPlayerUtil instance, either on the
 * speaker with the music stream or on the earpiece with the voice-call stream. Each play first
 * runs the stop path and builds a fresh MediaPlayer. It then sets routing and audio mode and
 * requests transient focus, and it starts playback only if focus is granted. stop undoes this: it
 * turns the speaker off, leaves in-call mode if this class entered it, writes back the saved
 * volume, releases the player and abandons focus. Listeners hear onStart, onStop, onCompletion and
 * onError at those points.
 */
package com.daltedex.andes.voip.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;

public class MediaPlayerUtil implements MediaPlayer.OnCompletionListener {
    private OnMediaListener onMediaListener;
    private Context mCtx;
    private MediaPlayer mMediaPlayer;
    private static MediaPlayerUtil playerInstance = null;
    private AudioManager am;
    /**
     * Static and rewritten by every play, so later calls to stop read whichever stream the last
     * play chose.
     */
    private static int VOICE_TYPE = AudioManager.STREAM_MUSIC;
    private int maxVolume;
    private int currentVolume;
    private String filePath;
    /**
     * True only between a play that switched to MODE_IN_CALL and the next stop.
     */
    private boolean mModeInCall;

    /**
     * Every handled change, including a regain of focus, stops playback if it is running. Other
     * values are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (mMediaPlayer.isPlaying())
                    stop();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (mMediaPlayer.isPlaying())
                    stop();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (mMediaPlayer.isPlaying()) {
                    stop();
                }
            } else if (focusChange == 0) {
                if (mMediaPlayer.isPlaying())
                    stop();
            }
        }
    };

    /**
     * AudioManager failures are printed and swallowed. initMediaplayer then runs the stop path,
     * which uses am.
     */
    private MediaPlayerUtil(final Context context) {
        try {
            mCtx = context;
            am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            maxVolume = am.getStreamMaxVolume(VOICE_TYPE);
            currentVolume = am.getStreamVolume(VOICE_TYPE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        initMediaplayer();
    }

    /**
     * Clears the shared instance, so the next getInstance builds a new one with the context it is
     * given.
     */
    public void destroy() {
        stop();
        if (playerInstance != null)
            playerInstance = null;
    }

    /**
     * The context from the call that creates the instance is kept. Later calls ignore their
     * context until destroy clears the instance.
     */
    public static MediaPlayerUtil getInstance(final Context context) {
        if (playerInstance == null) {
            synchronized (MediaPlayerUtil.class) {
                if (playerInstance == null) {
                    playerInstance = new MediaPlayerUtil(context);
                }
            }
        }
        return playerInstance;
    }

    public void setOnMediaListener(final OnMediaListener onMediaListener) {
        this.onMediaListener = onMediaListener;
    }

    public interface OnMediaListener {
        void onCompletion();

        void onStart();

        void onStop();

        void onError();
    }

    private void initMediaplayer() {
        // Releases any previous player, restores routing and volume and abandons focus. If the old
        // player was playing, it fires onStop on the listener still installed, which happens
        // before play swaps in the new listener.
        stop(true);
        if (mMediaPlayer != null) {
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(this);
    }

    /**
     * Used after a failed path play. It leaves mMediaPlayer null, so pause returns early until the
     * next play builds a player.
     */
    private void destory() {
        stop();
        if (mMediaPlayer != null) {
            mMediaPlayer = null;
        }
    }

    /**
     * Acts as a toggle: it pauses a playing player and starts one that is not playing.
     */
    public void pause() {
        if (mMediaPlayer == null)
            return;
        try {
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.pause();
            else
                mMediaPlayer.start();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    public void stop() {
        stop(true);
    }

    private void stop(final boolean stopListener) {
        am.setSpeakerphoneOn(false);
        // Leaves in-call mode only if this class set it and the device is still in that mode, so a
        // mode set elsewhere is kept.
        if (mModeInCall && am.getMode() == AudioManager.MODE_IN_CALL)
            am.setMode(AudioManager.MODE_NORMAL);
        mModeInCall = false;
        // currentVolume is the level read during the last play or at construction, so this puts
        // that level back.
        am.setStreamVolume(VOICE_TYPE, currentVolume, 0);
        LogUtil.i("MediaPlayerUtil", "currentVolume = " + currentVolume);
        if (mMediaPlayer != null) {
            boolean isPlaying = false;
            try {
                isPlaying = mMediaPlayer.isPlaying();
                if (isPlaying) {
                    mMediaPlayer.stop();
                    // The player is reset only while playing, but it is always released
                    // afterwards.
                    mMediaPlayer.reset();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                mMediaPlayer.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                am.abandonAudioFocus(afChangeListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // onStop fires only if something was playing and stopListener is true. onCompletion
            // passes false, so a natural end reports onCompletion alone.
            if (isPlaying && stopListener && onMediaListener != null)
                onMediaListener.onStop();
        }

        // Clears the path, so getFilePath returns null after any stop.
        filePath = null;
    }


    public void play(final String filename, final boolean isLooping, final OnMediaListener onMediaListener, boolean speakerphoneOn) {
        try {
            Uri uri = Uri.parse(filename);
            String path = filename;
            // A file: URI is reduced to its path. Any other string is used as a plain path.
            if ("file".equals(uri.getScheme())) {
                path = uri.getPath();
            }

            File file = new File(path);
            // For a missing file nothing plays and no callback fires, yet filePath is still set
            // below.
            if (file.exists()) {
                FileInputStream is = new FileInputStream(file);
                try {
                    FileDescriptor fd = is.getFD();
                    play(fd, 0, 0x07ffffffffffffffL, isLooping, onMediaListener, speakerphoneOn);
                } finally {
                    // Runs even if play throws. MediaPlayer allows the descriptor to be closed
                    // once setDataSource has returned.
                    is.close();
                }
            }
            this.filePath = path;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure reports onError to the listener passed in, then tears down the player.
            if (onMediaListener != null) onMediaListener.onError();
            destory();
        }
    }

    /**
     * Plays without looping. Exceptions are printed only, and onError is not called.
     */
    public void play(final FileDescriptor fd, final long offset, final long length, final OnMediaListener onMediaListener) {
        try {
            play(fd, offset, length, false, onMediaListener, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void play(final FileDescriptor fd, final long offset, final long length, final OnMediaListener onMediaListener, boolean speakerphoneOn) {
        try {
            play(fd, offset, length, false, onMediaListener, speakerphoneOn);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void play(final FileDescriptor fd, final long offset, final long length, final boolean isLooping, final OnMediaListener onMediaListener, boolean speakerphoneOn) throws Exception {
        initMediaplayer();
        LogUtil.i("MediaPlayerUtil", "play speakerphoneOn" + speakerphoneOn);
        am.setSpeakerphoneOn(speakerphoneOn);
        // Checks the speaker state the device reports back. If the speaker did not turn on, the
        // earpiece path with in-call mode is used.
        if (!am.isSpeakerphoneOn()) {
            VOICE_TYPE = AudioManager.STREAM_VOICE_CALL;
            am.setMode(AudioManager.MODE_IN_CALL);
            mModeInCall = true;
        } else if (am.isSpeakerphoneOn()) {
            VOICE_TYPE = AudioManager.STREAM_MUSIC;
        }
        // Read after the stream choice, so stop restores the level of the stream actually used.
        currentVolume = am.getStreamVolume(VOICE_TYPE);
        maxVolume = am.getStreamMaxVolume(VOICE_TYPE);
        this.onMediaListener = onMediaListener;

        int result = 0;
        try {
            // An exception here leaves result at 0, which is handled as focus not granted.
            result = am.requestAudioFocus(afChangeListener, VOICE_TYPE, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (Exception ex) {
        }

        currentVolume = am.getStreamVolume(VOICE_TYPE);
        // Without focus nothing plays and onStart is not called, but the routing and mode changes
        // stay until the next stop.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LogUtil.i("MediaPlayerUtil", "maxVolume = " + maxVolume);
            LogUtil.i("MediaPlayerUtil", "currentVolume = " + currentVolume);
            am.setStreamVolume(VOICE_TYPE, currentVolume, 0);
            // The stream type is set before prepare, because MediaPlayer applies it only at that
            // point.
            mMediaPlayer.reset();
            mMediaPlayer.setLooping(isLooping);
            mMediaPlayer.setDataSource(fd, offset, length);
            mMediaPlayer.setAudioStreamType(VOICE_TYPE);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            if (onMediaListener != null)
                onMediaListener.onStart();
        }
    }

    /**
     * Returns null while the player reports playing. Otherwise, or if the check throws, it returns
     * the stored path.
     */
    public String getFilePath() {
        try {
            if (mMediaPlayer.isPlaying())
                return null;
        } catch (Exception ex) {
        }
        return filePath;
    }

    public void play(final String filename, final boolean speakerphoneOn) {
        play(filename, (OnMediaListener) null, speakerphoneOn);
    }

    public void play(final String filename, final OnMediaListener onMediaListener, boolean speakerphoneOn) {
        play(filename, false, onMediaListener, speakerphoneOn);
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // Uses stop(false) so a finished track reports onCompletion rather than onStop.
        stop(false);
        if (onMediaListener != null)
            onMediaListener.onCompletion();
    }
}
