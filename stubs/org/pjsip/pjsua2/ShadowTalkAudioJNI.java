/*
 * Robolectric shadow standing in for the natives of TalkAudioJNI (sound device of the native
 * library): local recording from the microphone, local playback, and playing a sound into a call.
 * Register it in robolectric.properties (shadows=...) with instrumentedPackages=org.pjsip.pjsua2.
 */
package org.pjsip.pjsua2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(TalkAudioJNI.class)
public class ShadowTalkAudioJNI {
    private static long sRecordStart;
    private static int sPlayToken;

    /** Between tests: no sound in progress and a fresh server. */
    @Resetter
    public static void reset() {
        sRecordStart = 0;
        sPlayToken = 0;
        LoopbackSipServer.get().reset();
    }

    @Implementation
    protected static int startRecord() {
        sRecordStart = System.currentTimeMillis();
        return 0;
    }

    @Implementation
    protected static byte[] getRecordAudio() {
        if (sRecordStart == 0) {
            return new byte[0];
        }
        int duration = (int) (System.currentTimeMillis() - sRecordStart);
        Endpoint ep = Endpoint.instance();
        return ep != null ? ep.recorded(duration) : new byte[duration * Endpoint.BYTES_PER_MS];
    }

    @Implementation
    protected static byte[] stopRecord() {
        byte[] audio = getRecordAudio();
        sRecordStart = 0;
        return audio;
    }

    /** Plays the sound locally; the endpoint reports onPlaybackComplete() when it has played. */
    @Implementation
    protected static int startPlay(byte[] data, int size) {
        final Endpoint ep = Endpoint.instance();
        if (ep == null || data == null) {
            return -1;
        }
        final int token;
        synchronized (ShadowTalkAudioJNI.class) {
            token = ++sPlayToken;
        }
        ep.post(data.length / Endpoint.BYTES_PER_MS, new Runnable() {
            @Override
            public void run() {
                synchronized (ShadowTalkAudioJNI.class) {
                    if (token != sPlayToken) {
                        return;
                    }
                }
                ep.onPlaybackComplete();
            }
        });
        return 0;
    }

    @Implementation
    protected static int stopPlay() {
        synchronized (ShadowTalkAudioJNI.class) {
            sPlayToken++;
        }
        return 0;
    }

    @Implementation
    protected static int startPlayRemote(int callId, byte[] data, boolean isFile, String dialect) {
        return LoopbackSipServer.get().playRemote(callId, data);
    }

    @Implementation
    protected static int stopPlayRemote(int playType) {
        LoopbackSipServer.get().stopPlayRemote();
        return 0;
    }
}
