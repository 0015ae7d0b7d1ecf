/*
 * Wraps the PJSIP pjsua2 Endpoint to bring up a single-threaded SIP stack. The constructor picks
 * an edge server with EdgeSelector and configures logging, the user agent and media. It then
 * initialises the library, opens a TCP transport, registers a PjAccount against that edge, starts
 * the library and applies keepalive, codec and relay settings; any failure tears everything down
 * through deinit and rethrows. Deferred work runs through timerSchedule, which parks a Runnable in
 * a slot list and hands the slot index to the native timer so onTimer can find and run it. Native
 * callbacks are forwarded to the EndpointListener given at construction.
 */
package com.daltedex.andes.voip.engine;

import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.daltedex.andes.utils.LibLoadUtils;
import com.daltedex.andes.voip.AppInfo;
import com.daltedex.andes.voip.UserInfo;
import com.daltedex.andes.voip.util.AudioUtils;
import com.daltedex.andes.voip.util.EdgeSelector;
import com.daltedex.andes.voip.util.LogUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.On3rdPartyVideoParam;
import org.pjsip.pjsua2.OnGroupMessageParam;
import org.pjsip.pjsua2.OnOfflineVoiceStatusParam;
import org.pjsip.pjsua2.OnTimerParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class VoipEndpoint extends Endpoint {

    private static final String TAG = "VOIPENGINE";
    /**
     * The native library must be loaded before any pjsua2 class, including this subclass, touches
     * native code.
     */
    static
    {
        LibLoadUtils.loadLibrary("pjsua2");
    }

    /**
     * Keepalive intervals passed to setTcpKaInterval; the background value is applied right after
     * the library starts.
     */
    public static final int KA_INTERVAL_BACKGROUND = 90;
    public static final int KA_INTERVAL_FOREGROUND = 30;
    /**
     * Passed to setTsxTimeout just before libInit.
     */
    public static final int SIP_REQUEST_TIMEOUT = 8;

    /**
     * Matched as a substring of codec ids in setupCodec to give that codec priority 200.
     */
    private static final String CODEC_iLBC = "iLBC/8000/1";

    public static final int WEBRTCAGC_COMPRESSION_GAIN_DB_DEFAULT = 10;
    private final int LOG_LEVEL = 5;
    /**
     * Slot list for pending timer tasks: a task's index is sent as the timer user data, and a null
     * entry marks a free slot that timerSchedule may reuse.
     */
    private ArrayList<Runnable> timerRunnable = new ArrayList<Runnable>(5);
    public PjAccount mAccount = null;
    private PendingIntent mCpuLockIntent = null;
    private ArrayList<Long> mNextWakeup = new ArrayList<Long>();
    private Context mAppCtx;
    private EndpointListener mEndpointListener;
    /**
     * Kept as fields so deinit can delete these native config objects after the endpoint itself.
     */
    private EpConfig mEndPointConfig;
    private MyRetriever mSystemStatusRetriever;
    private MyLogWriter mlogWriter;
    private TransportConfig mSipTpConfig;

    /**
     * Steps run in a fixed order: edge selection, then libCreate, config, libInit, transport,
     * account, libStart, then post-start settings. Edge selection comes first, so a failed
     * selection throws before any library call. It still passes through the catch, so deinit runs
     * on an endpoint that was never created.
     */
    public VoipEndpoint(Context appCtx, EndpointListener cb, UserInfo userInfo, AppInfo appInfo) throws Exception {
        mAppCtx = appCtx;
        mEndpointListener = cb;
        try {
            EdgeSelector selector = new EdgeSelector();
            InetSocketAddress edgeAddr = selector.select(false);
            // No reachable edge is reported as a timeout, not as a null address.
            if (edgeAddr == null) {
                throw new IVoipCore.VoipTimeoutException();
            }
            LogUtil.d(getClass(), edgeAddr.getAddress().getHostAddress());

            LogUtil.d(getClass(), "before libCreate");
            libCreate();
            mEndPointConfig = new EpConfig();
            mEndPointConfig.getLogConfig().setLevel(LOG_LEVEL);
            mEndPointConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);
            mSystemStatusRetriever = new MyRetriever();
            mEndPointConfig.getUaConfig().setSystemStatusRetriever(mSystemStatusRetriever);
            LogConfig log_cfg = mEndPointConfig.getLogConfig();
            mlogWriter = new MyLogWriter();
            log_cfg.setWriter(mlogWriter);
            // Clears only the CR and newline decoration bits and keeps every other bit of the
            // current decor, so log lines reach MyLogWriter without trailing line breaks.
            log_cfg.setDecor(log_cfg.getDecor() &
                    ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                            pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

            UaConfig ua_cfg = mEndPointConfig.getUaConfig();
            ua_cfg.setUserAgent("com.daltedex.andes/" + appInfo.getVersion() + "/Android/" + appInfo.getChannel());
            // Main-thread-only with zero worker threads means the library runs no polling thread
            // of its own; the owner must pump events by calling run repeatedly.
            mEndPointConfig.getUaConfig().setMainThreadOnly(true);
            mEndPointConfig.getUaConfig().setThreadCnt(0);
            mEndPointConfig.getUaConfig().setMaxCalls(20);
            mEndPointConfig.getMedConfig().setAec_option(0);
            mEndPointConfig.getMedConfig().setNs_option(0);
            // The gain depends on the device manufacturer; see getWebRtcAgcCompressionGainDB.
            int gainDB = getWebRtcAgcCompressionGainDB();
            LogUtil.i(TAG, "gainDB=" + gainDB);
            mEndPointConfig.getMedConfig().setAgc_gain(gainDB);
            mEndPointConfig.getMedConfig().setAgc_threshold(0);
            mEndPointConfig.getMedConfig().setFec_enabled(1);
            mEndPointConfig.getMedConfig().setGrp_pkts(7);
            mEndPointConfig.getMedConfig().setSrc_pkts(5);
            mEndPointConfig.getMedConfig().setEcTailLen(0);
            mEndPointConfig.getMedConfig().setSndPlayLatency(0);
            mEndPointConfig.getMedConfig().setSndRecLatency(0);
            mEndPointConfig.getMedConfig().setNoVad(true);
            // Separate FEC ratio tables for the default and Wi-Fi cases, passed to the media
            // config unchanged.
            mEndPointConfig.getMedConfig().setFec_ratio("6,15|7,15|7,15|8,15|5,21|5,23|5,26|5,31|5,35|5,35|5,35|5,35|5,35");
            mEndPointConfig.getMedConfig().setWifi_fec_ratio("6,15|7,15|8,15|9,15|5,22|5,25|5,28|5,35|5,35|5,35|5,35|5,35|5,35");
            mEndPointConfig.getMedConfig().setStream_type(AudioUtils.STREAM_TYPE);
            LogUtil.d(getClass(), "before libInit");
            setTsxTimeout(SIP_REQUEST_TIMEOUT);
            libInit(mEndPointConfig);
            mSipTpConfig = new TransportConfig();
            // The TCP transport exists before the account is created, so the account is built with
            // a transport already in place.
            transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, mSipTpConfig);
            LogUtil.d(getClass(), "new PJSIPCore new account");
            mAccount = new PjAccount(cb, userInfo, edgeAddr.getAddress().getHostAddress(), edgeAddr.getPort(), appInfo, (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE));
            libStart();
            setBusyStatus(false);
            setTcpKaInterval(KA_INTERVAL_BACKGROUND);
            setupCodec();
            setRelayConfig(true, 2, 0.7f, 0.3f);
        } catch (Exception e) {
            // deinit handles partial construction: the account and both configs are null-checked,
            // so a failure at any step can be cleaned up before the exception is rethrown.
            deinit();
            e.printStackTrace();
            throw e;
        }
    }

    public void onCpuAcquired() {

    }

    @Override
    public void onTimer(OnTimerParam prm) {
        super.onTimer(prm);
        LogUtil.d(getClass(), "onTimer");
        // The user data carries the slot index that timerSchedule assigned.
        int i = TimerIndex.getIndex(prm.getUserData());
        Runnable task = timerRunnable.get(i);
        // The slot is freed before the task runs, so a task that schedules another timer can reuse
        // its own slot.
        timerRunnable.set(i, null);
        task.run();
    }

    @Override
    public void onTimerSchedule(int msec, int poll_times) {
        super.onTimerSchedule(msec, poll_times);
    }

    /**
     * Reuses the first null slot, or appends one if none is free. For example, with slots [A,
     * null, B] the new task goes to index 1; with [A, B] it is appended at index 2.
     */
    public void timerSchedule(int prmMsecDelay, Runnable runnable) {
        LogUtil.d(getClass(), "timerSchedule %d", prmMsecDelay);
        int i;
        for (i = 0; i < timerRunnable.size(); i++) {
            if (timerRunnable.get(i) == null)
                break;
        }
        if (i == timerRunnable.size()) {
            timerRunnable.add(runnable);
        } else {
            timerRunnable.set(i, runnable);
        }
        TimerIndex prmUserData = new TimerIndex(i);
        long delayMs = prmMsecDelay;
        try {
            utilTimerSchedule(delayMs, prmUserData);
        } catch (Exception e) {
            LogUtil.e(getClass(), "exception in utilTImerSchedule:" + e.getMessage());
            // If scheduling fails, the slot is released so the task is never run and the slot can
            // be reused.
            timerRunnable.set(i, null);
        }
    }

    /**
     * Processes pending library events, waiting up to the given number of milliseconds; needed
     * because the library has no worker threads.
     */
    public void run(int timeout) {
        libHandleEvents(timeout);
    }


    /**
     * Nulls the field after closing so newAccount can create a replacement.
     */
    public void deleteAccount() {
        if (mAccount != null) {
            mAccount.close();
            mAccount = null;
        }
    }


    public void wakeup() {
        libWakeup();
    }


    /**
     * The account is closed before delete() releases the native endpoint, and the configs are
     * freed last.
     */
    public void deinit() {

        LogUtil.d(TAG, "[TID:" + Thread.currentThread().getId() + "]deinit start");
        if (mAccount != null) {
            mAccount.close();
        }
        delete();

        if (mEndPointConfig != null) {
            mEndPointConfig.delete();
        }

        if (mSipTpConfig != null) {
            mSipTpConfig.delete();
        }
    }

    /**
     * Every enumerated codec gets a priority: ids containing the iLBC string get 200 and all
     * others 0, which in PJSIP disables a codec. So "iLBC/8000/1" stays usable while "PCMU/8000/1"
     * is switched off.
     */
    private void setupCodec() throws Exception {
        CodecInfoVector codecVec = codecEnum();
        LogUtil.d(TAG, "codec size: " + codecVec.size());
        for (int i = 0; i < codecVec.size(); i++) {
            CodecInfo info = codecVec.get(i);
            if (info == null) continue;
            String codecId = info.getCodecId();
            if (TextUtils.isEmpty(codecId)) continue;
            LogUtil.d(TAG, "installed codec: " + codecId);
            short priority = 0;
            if (codecId.contains(CODEC_iLBC)) {
                priority = 200;
            }
            codecSetPriority(codecId, priority);
        }
    }

    public PjAccount getAccount() {
        return mAccount;
    }

    /**
     * Returns false without touching the network when an account already exists. Otherwise it
     * selects a fresh edge and returns true once the account is built; a missing edge throws
     * VoipTimeoutException.
     */
    public boolean newAccount(Context appCtx, EndpointListener cb, UserInfo userInfo, AppInfo appInfo) throws Exception {
        boolean created = false;
        if (mAccount == null) {
            EdgeSelector selector = new EdgeSelector();
            InetSocketAddress edgeAddr = selector.select(false);
            if (edgeAddr == null) {
                throw new IVoipCore.VoipTimeoutException();
            }
            try {
                mAccount = new PjAccount(cb, userInfo, edgeAddr.getAddress().getHostAddress(), edgeAddr.getPort(), appInfo, (ConnectivityManager) appCtx.getSystemService(Context.CONNECTIVITY_SERVICE));
                created = true;
            } catch (Exception e) {
                deleteAccount();
                e.printStackTrace();
                throw e;
            }
        }
        return created;
    }

    @Override
    public void onPlaybackComplete() {
        if (mEndpointListener == null) {
            LogUtil.e(TAG, "Invalid mEndpointListener:" + mEndpointListener);
        } else {
            mEndpointListener.onPlaybackComplete();
        }
    }

    /**
     * Forwarded only when the body is non-empty and a contact is present; the body bytes are
     * decoded with the platform default charset.
     */
    @Override
    public void onReceiveGroupMessage(OnGroupMessageParam prm) {
        if (prm.getMsgBody() != null && prm.getMsgBody().length > 0
                && !TextUtils.isEmpty(prm.getContact())) {
            mEndpointListener.onReceiveGroupMessage(prm.getContact(), new String(prm.getMsgBody()));
        } else {
            LogUtil.e(TAG, "Invalid group invite message, msgBody:"
                    + (prm.getMsgBody() == null ? 0 : prm.getMsgBody().length)
                    + ", contact:" + prm.getContact());
        }
    }

    /**
     * Returns 35 dB when Build.MANUFACTURER matches the one named string exactly, and the default
     * of 10 otherwise.
     */
    private int getWebRtcAgcCompressionGainDB() {
        return "Xiaomi".equals(Build.MANUFACTURER) ? 35
                : WEBRTCAGC_COMPRESSION_GAIN_DB_DEFAULT;
    }

    /**
     * Statuses 0 and 1 report zero duration and an empty buffer, while 2 and 3 pass the recorded
     * duration and audio; any other status is logged and dropped.
     */
    @Override
    public void onOfflineVoiceStatus(OnOfflineVoiceStatusParam prm) {
        int status = prm.getStatus();
        LogUtil.i(TAG, "onOfflineVoiceStatus, status: %d", status);
        switch (status) {
            case 0:
                mEndpointListener.onRecordStatus(0,
                        prm.getUserData(), 0, new byte[0]);
                break;
            case 1:
                mEndpointListener.onRecordStatus(1,
                        prm.getUserData(), 0, new byte[0]);
                break;
            case 2:
                mEndpointListener.onRecordStatus(2,
                        prm.getUserData(), prm.getDuration(), prm.getAudioBuf());
                break;
            case 3:
                mEndpointListener.onRecordStatus(3,
                        prm.getUserData(), prm.getDuration(), prm.getAudioBuf());
                break;
        }
    }

    @Override
    public void onReceive3rdPartyVideoMessage(On3rdPartyVideoParam prm) {
        if (!TextUtils.isEmpty(prm.getJsonBody())
                && !TextUtils.isEmpty(prm.getFrom())) {
            String userUri = prm.getFrom();
            // Extracts the bare address from a From header: "\"Name\" <sip:u1@host;transport=tcp>"
            // splits into ["\"Name\" ", "u1@host", "tcp"], so index 1 gives "u1@host". A value
            // without these delimiters yields one element and is forwarded unchanged.
            String[] strArray = userUri.split("<sip:|<sips:|;transport=|>");
            if (strArray.length >= 2) {
                userUri = strArray[1];
            }
            mEndpointListener.onReceive3rdPartyVideoMessage(userUri, prm.getJsonBody());
        } else {
            LogUtil.e(TAG, "Invalid 3rdparty video message, msgBody:" + prm.getJsonBody()
                    + ", from:" + prm.getFrom());
        }
    }

}
