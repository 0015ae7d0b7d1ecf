/*
 * Stand-in for the pjsua2 fork's Endpoint (the library instance). Like the library with
 * mainThreadOnly and no worker threads, it queues every callback and runs it inside
 * libHandleEvents() on the thread that polls it; libWakeup() ends a wait early. The requests
 * go to LoopbackSipServer.
 */
package org.pjsip.pjsua2;

import java.util.PriorityQueue;

public class Endpoint {
    static final int BYTES_PER_MS = 16; // 8 kHz, 16-bit mono PCM

    private static Endpoint sInstance;

    private final PriorityQueue<Event> mEvents = new PriorityQueue<>();
    private long mEventSeq;
    private boolean mWakeup;
    private EpConfig mConfig;
    private final CodecInfoVector mCodecs = new CodecInfoVector();
    private boolean mBusy;
    private int mTsxTimeoutSec;
    private int mTcpKaIntervalSec;
    private String mOfflineRecordUserData;
    private long mOfflineRecordStart;
    private final java.io.ByteArrayOutputStream mRawAudio = new java.io.ByteArrayOutputStream();

    private static final class Event implements Comparable<Event> {
        final long due;
        final long seq;
        final Runnable task;

        Event(long due, long seq, Runnable task) {
            this.due = due;
            this.seq = seq;
            this.task = task;
        }

        @Override
        public int compareTo(Event o) {
            return due != o.due ? Long.compare(due, o.due) : Long.compare(seq, o.seq);
        }
    }

    static synchronized Endpoint instance() {
        return sInstance;
    }

    /** Queues a callback to run in libHandleEvents() after the delay. */
    void post(long delayMs, Runnable task) {
        synchronized (mEvents) {
            mEvents.add(new Event(System.currentTimeMillis() + delayMs, mEventSeq++, task));
            mEvents.notifyAll();
        }
    }

    void log(String msg) {
        if (mConfig != null && mConfig.getLogConfig().mWriter != null) {
            mConfig.getLogConfig().mWriter.write(new LogEntry(msg));
        }
    }

    boolean isBusy() {
        return mBusy;
    }

    public void libCreate() {
        synchronized (Endpoint.class) {
            sInstance = this;
        }
        mCodecs.add(new CodecInfo("iLBC/8000/1"));
        mCodecs.add(new CodecInfo("PCMU/8000/1"));
        mCodecs.add(new CodecInfo("PCMA/8000/1"));
    }

    public void libInit(EpConfig config) {
        mConfig = config;
        log("pjsua initialized, user agent " + config.getUaConfig().mUserAgent);
    }

    /**
     * Every transport gets id 0 here, while pjsua2 returns the index of the slot it fills, so a
     * second transport would get 1.
     */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) {
        log("transport created: " + type);
        return 0;
    }

    public void libStart() {
        log("pjsua started");
    }

    public int libHandleEvents(int msecTimeout) {
        long deadline = System.currentTimeMillis() + msecTimeout;
        int count = 0;
        while (true) {
            Event ev;
            synchronized (mEvents) {
                long now = System.currentTimeMillis();
                ev = mEvents.peek();
                if (ev != null && ev.due <= now) {
                    mEvents.poll();
                } else {
                    if (mWakeup || now >= deadline || count > 0) {
                        mWakeup = false;
                        return count;
                    }
                    long until = ev == null ? deadline : Math.min(deadline, ev.due);
                    try {
                        mEvents.wait(Math.max(1, Math.min(until - now, 20))); // the host's clock may run ahead of real time
                    } catch (InterruptedException e) {
                        return count;
                    }
                    continue;
                }
            }
            ev.task.run();
            count++;
        }
    }

    public void libWakeup() {
        synchronized (mEvents) {
            mWakeup = true;
            mEvents.notifyAll();
        }
    }

    public CodecInfoVector codecEnum() {
        return mCodecs;
    }

    /**
     * An id that matches no codec is silently ignored here, and only an exact, case-sensitive
     * match counts; pjsip matches the id as a case-insensitive prefix, so "PCM" would cover both
     * PCMU and PCMA, and it throws an Error when nothing matches.
     */
    public void codecSetPriority(String codecId, short priority) {
        for (int i = 0; i < mCodecs.size(); i++) {
            if (mCodecs.get(i).getCodecId().equals(codecId)) {
                mCodecs.get(i).mPriority = priority;
            }
        }
    }

    public int utilTimerSchedule(long msecDelay, final SWIGTYPE_p_void userData) {
        post(msecDelay, new Runnable() {
            @Override
            public void run() {
                onTimer(new OnTimerParam(userData));
            }
        });
        return 0;
    }

    public void setBusyStatus(boolean busy) {
        mBusy = busy;
    }

    public void setTsxTimeout(int sec) {
        mTsxTimeoutSec = sec;
    }

    public void setTcpKaInterval(int sec) {
        mTcpKaIntervalSec = sec;
    }

    public void setRelayConfig(boolean enable, int count, float lossThreshold, float recoverThreshold) {
        log("relay " + enable + " " + count + " " + lossThreshold + " " + recoverThreshold);
    }

    /** Feeds raw audio into the sound device; it becomes part of what is being recorded or said in a talk. */
    public void setAudioRawData(AudioRawDataParam prm) {
        boolean capturing = mOfflineRecordUserData != null || LoopbackSipServer.get().holdsFloor();
        synchronized (mRawAudio) {
            if (capturing && prm.getAudioBuf() != null) {
                mRawAudio.write(prm.getAudioBuf(), 0, Math.min(prm.getAudioBufLen(), prm.getAudioBuf().length));
            }
        }
    }

    public long getAudioDuration(AudioRawDataParam prm) {
        byte[] buf = prm.getAudioBuf();
        return buf == null ? 0 : (buf.length / BYTES_PER_MS + 999) / 1000; // whole seconds, as a voice message's
    }

    /** Records a voice message from the sound device until stopRecordOfflineVoice(). */
    public void startRecordOfflineVoice(String userData) {
        final OnOfflineVoiceStatusParam prm = new OnOfflineVoiceStatusParam();
        prm.setUserData(userData);
        if (mOfflineRecordUserData != null) {
            prm.setStatus(OnOfflineVoiceStatusParam.STATUS_FAILED);
        } else {
            mOfflineRecordUserData = userData;
            mOfflineRecordStart = System.currentTimeMillis();
            synchronized (mRawAudio) {
                mRawAudio.reset();
            }
            prm.setStatus(OnOfflineVoiceStatusParam.STATUS_STARTED);
        }
        post(0, new Runnable() {
            @Override
            public void run() {
                onOfflineVoiceStatus(prm);
            }
        });
    }

    public void stopRecordOfflineVoice() {
        if (mOfflineRecordUserData == null) {
            return;
        }
        final OnOfflineVoiceStatusParam prm = new OnOfflineVoiceStatusParam();
        prm.setUserData(mOfflineRecordUserData);
        int duration = (int) (System.currentTimeMillis() - mOfflineRecordStart);
        prm.setStatus(OnOfflineVoiceStatusParam.STATUS_FINISHED);
        prm.setDuration((duration + 999) / 1000); // whole seconds, as the app keeps and plays a voice message
        prm.setStartTime((int) (mOfflineRecordStart / 1000));
        prm.setAudioBuf(recorded(duration));
        mOfflineRecordUserData = null;
        post(0, new Runnable() {
            @Override
            public void run() {
                onOfflineVoiceStatus(prm);
            }
        });
    }

    /** What the sound device captured over the duration: the raw data fed in, then silence. */
    byte[] recorded(int durationMs) {
        byte[] buf = new byte[durationMs * BYTES_PER_MS];
        synchronized (mRawAudio) {
            byte[] raw = mRawAudio.toByteArray();
            System.arraycopy(raw, 0, buf, 0, Math.min(raw.length, buf.length));
            mRawAudio.reset();
        }
        return buf;
    }

    public void delete() {
        synchronized (Endpoint.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
        // The dialogs only lose their call objects and keep their state, whereas deleting the
        // pjsua2 Endpoint destroys the library, which hangs up every call.
        LoopbackSipServer.get().onEndpointDeleted(this);
    }

    public void onTimer(OnTimerParam prm) {
    }

    public void onTimerSchedule(int msec, int pollTimes) {
    }

    public void onPlaybackComplete() {
    }

    public void onReceiveGroupMessage(OnGroupMessageParam prm) {
    }

    public void onOfflineVoiceStatus(OnOfflineVoiceStatusParam prm) {
    }

    public void onReceive3rdPartyVideoMessage(On3rdPartyVideoParam prm) {
    }
}
