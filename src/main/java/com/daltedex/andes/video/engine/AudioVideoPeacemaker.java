/*
 * Process-wide registry that routes talk and listen state events to a single terminal: the most
 * recently registered one still in the list. Terminals form a stack, where register pushes and
 * unregister removes, and each event method looks up the top entry and forwards the call to it
 * alone. Events arriving while no terminal is registered are dropped.
 */
package com.daltedex.andes.video.engine;

import java.util.ArrayList;

public class AudioVideoPeacemaker {
    private static final String TAG = "AudioVideoPeacemaker";

    /**
     * Order matters: the last element is the active terminal.
     */
    private ArrayList<IAudioVideoConflictTerminal> mConflictTerminals;

    /**
     * volatile so the double-checked locking in getInst publishes a fully constructed instance.
     */
    private static volatile AudioVideoPeacemaker sInstance = null;

    /**
     * The second null check inside the lock keeps two racing first callers from creating two
     * instances.
     */
    public static AudioVideoPeacemaker getInst() {
        if (null == sInstance) {
            synchronized (AudioVideoPeacemaker.class) {
                if (null == sInstance) {
                    sInstance = new AudioVideoPeacemaker();
                }
            }
        }
        return sInstance;
    }

    private AudioVideoPeacemaker () {
        mConflictTerminals = new ArrayList<>();
    }

    /**
     * Re-registering a terminal already present keeps its old position: register A, B, then A
     * again leaves [A, B], and events still go to B.
     */
    public void registerVideoTerminal(IAudioVideoConflictTerminal l) {
        if (null != l) {
            if (!mConflictTerminals.contains(l)) {
                mConflictTerminals.add(l);
            }
        }
    }

    /**
     * Removing the active terminal hands events to the one registered before it: [A, B] minus B
     * sends them to A.
     */
    public void unregisterVideoTerminal(IAudioVideoConflictTerminal l) {
        if (null != l) {
            if (mConflictTerminals.contains(l)) {
                mConflictTerminals.remove(l);
            }
        }
    }

    public void onEventEnterTalk() {
        IAudioVideoConflictTerminal l = getActiveConflictTerminal();

        if (null != l) {
            l.onEventEnterTalk();
        }
    }

    public void onEventEnterTalkIdle() {
        IAudioVideoConflictTerminal l = getActiveConflictTerminal();
        if (null != l) {
            l.onEventEnterTalkIdle();
        }
    }

    public void onEventEnterListen() {
        IAudioVideoConflictTerminal l = getActiveConflictTerminal();
        if (null != l) {
            l.onEventEnterListen();
        }
    }

    /**
     * Returns null for an empty list, which the event methods use to skip forwarding.
     */
    private IAudioVideoConflictTerminal getActiveConflictTerminal() {
        IAudioVideoConflictTerminal l = null;
        if (!mConflictTerminals.isEmpty()) {
            l = mConflictTerminals.get(mConflictTerminals.size() - 1);
        }

        return l;
    }

    public interface IAudioVideoConflictTerminal {

        void onEventEnterTalk();

        void onEventEnterTalkIdle();

        void onEventEnterListen();
    }
}
