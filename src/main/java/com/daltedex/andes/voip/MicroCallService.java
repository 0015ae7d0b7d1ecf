/*
 * Runs the call and messaging back end as an Android service. Callers send commands through
 * startVoipService with an action string and a Bundle; onStartCommand passes each intent to
 * parseCommand, which routes it to a private helper that drives the IVoipCore kernel, StateEngine
 * or LooopLA. The kernel field stays null until an edge server update reaches setupKernel, so
 * every piece of code that touches it checks for null first and skips its work.
 * RemoteProcessBinder, returned from onBind, stores an IMainProcessBinder callback; the
 * notifyToMainProcess methods use it to push call log, meta info and message events back, and the
 * binder replays incoming change notices on the main looper. The C2C busy timeout and batched
 * message sending both run on mServiceHandler.
 */
package com.daltedex.andes.voip;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.provider.Settings;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.TService;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.IMainProcessBinder;
import com.daltedex.andes.actionmanager.IRemoteProcessBinder;
import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateDriver;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.engine.TempPivot;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallUIResponder;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.actionmanager.playback.PlaybackProgressChangeListener;
import com.daltedex.andes.integration.glide.imageloader.GlideImageLoader;
import com.daltedex.andes.looop.LooopAssist;
import com.daltedex.andes.looop.push.PushUtils;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.net.EdgeItem;
import com.daltedex.andes.telephony.TPTelephonyManager;
import com.daltedex.andes.tempFeature.floatEmoji.TempEmojiUtil;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.chatpanel.ChatAssembleViewHolder;
import com.daltedex.andes.utils.ChannelCodeUtils;
import com.daltedex.andes.utils.InviteUtil;
import com.daltedex.andes.utils.NotificationCenter;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.PushMessageUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.andes.video.engine.VideoEngine;
import com.daltedex.andes.voip.engine.IVoipCore;
import com.daltedex.andes.voip.engine.KernelProxy;
import com.daltedex.andes.voip.tools.GeneralGuard;
import com.daltedex.andes.voip.tools.ScreenGuard;
import com.daltedex.andes.voip.tools.UDPListUpdater;
import com.daltedex.andes.voip.util.AudioUtils;
import com.daltedex.andes.voip.util.EdgeSelector;
import com.daltedex.andes.voip.util.LogUtil;
import com.daltedex.andes.voip.util.VoipCoreUtil;
import com.daltedex.looop.LooopLA;
import com.daltedex.looop.LooopService;
import com.huawei.android.pushagent.api.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class MicroCallService extends Service {
    private static final String TAG = "MicroCallService";

    /**
     * Key under which every command's parameters travel as a nested Bundle. startVoipService
     * attaches the Bundle under this key, and each parseCommand branch that needs arguments reads
     * them back from here, so such actions expect a caller-supplied Bundle.
     */
    public static final String VOIP_CALL_BUNDLE = "bundle";

/*   ----------------------------------------------------------------------------------action begin*/
    public static final String VOIP_ACTION_MICROCALL_CORE_INIT = "com.daltedex.andes.voip.action.MICROCALL_CORE_INIT";

    /**
     * 只用来设置账号用
     */
    public static final String VOIP_ACTION_SET_ACCOUNT = "action.voip.set_account";

    public static final String VOIP_ACTION_NETWORK_CHANGE = "action.voip.network_change";

    /**
     * 更新通话记录
     */
    public static final String VOIP_ACTION_NOTIFY_CALL_LOG_STATUS_CHANGE = "com.daltedex.andes.voip.action.NOTIFY_CALL_LOG_STATUS_CHANGE";

    /**
     * notify to user meta info save change
     */
    public static final String VOIP_ACTION_NOTIFY_USER_META_INFO_CHANGE = "com.daltedex.andes.voip.action.NOTIFY_USER_META_INFO_CHANGE";
    /**
     * notify to group meta info save change
     */
    public static final String VOIP_ACTION_NOTIFY_GROUP_META_INFO_CHANGE = "com.daltedex.andes.voip.action.NOTIFY_GROUP_META_INFO_CHANGE";

    /**
     * notify to glide request info save change
     */
    public static final String VOIP_ACTION_NOTIFY_REQUEST_INFO_CHANGE = "com.daltedex.andes.voip.action.NOTIFY_REQUEST_INFO_CHANGE";

    /**
     * The invite and echo probe actions share one parseCommand branch and read the same callee
     * keys; only the isEchoSeek option and the state callback differ between them.
     */
    public static final String VOIP_ACTION_MICROCALL_INVITE = "com.daltedex.andes.voip.action.MICROCALL_INVITE";
    public static final String VOIP_ACTION_MICROCALL_ECHO_PROBE = "com.daltedex.andes.voip.action.MICROCALL_ECHO_PROBE";
    public static final String VOIP_ACTION_MICROCALL_HANGUP = "com.daltedex.andes.voip.action.MICROCALL_HANGUP";
    public static final String VOIP_ACTION_MICROCALL_ANSWER = "com.daltedex.andes.voip.action.MICROCALL_ANSWER";
    public static final String VOIP_ACTION_PLAY_LOCAL_AUDIO_START = "com.daltedex.andes.voip.action.MICROCALL_PLAY_LOCAL_AUDIO_START";
    public static final String VOIP_ACTION_PLAY_LOCAL_AUDIO_STOP = "com.daltedex.andes.voip.action.MICROCALL_PLAY_LOCAL_AUDIO_STOP";
    public static final String VOIP_ACTION_CLEAR_PLAYBACK_AUDIO_FILE = "com.daltedex.andes.voip.action.MICROCALL_CLEAR_PLAYBACK_AUDIO_FILE";

    public static final String VOIP_ACTION_CUSTOM_EMOTION_RECORD_START = "com.daltedex.andes.voip.action.CUSTOM_EMOTION_RECORD_START";
    public static final String VOIP_ACTION_CUSTOM_EMOTION_RECORD_STOP = "com.daltedex.andes.voip.action.CUSTOM_EMOTION_RECORD_STOP";

    public static final String VOIP_ACTION_ASYNC_RECORD_START = "com.daltedex.andes.voip.action.MICROCALL_ASYNC_RECORD_START";
    public static final String VOIP_ACTION_ASYNC_RECORD_STOP = "com.daltedex.andes.voip.action.MICROCALL_ASYNC_RECORD_STOP";
    public static final String VOIP_ACTION_SEND_ASYNC_VOICE = "com.daltedex.andes.voip.action.MICROCALL_SEND_ASYNC_VOICE";

    public static final String VOIP_ACTION_MICROCALL_CPU_ACQUIRED = "com.daltedex.andes.voip.action.MICROCALL_CPU_ACQUIRED";
    public static final String VOIP_ACTION_APPLY_FOREGROUND_STRATEGY = "com.daltedex.andes.voip.action.APPLY_FOREGROUND_STRATEGY";
    public static final String VOIP_ACTION_APPLY_BACKGROUND_STRATEGY = "com.daltedex.andes.voip.action.APPLY_BACKGROUND_STRATEGY";
    public static final String VOIP_ACTION_QUERY_ONLINE_STATE = "com.daltedex.andes.voip.action.QUERY_ONLINE_STATE";
    public static final String VOIP_ACTION_LOOOP_UPDATE_SERVER = "com.daltedex.andes.voip.action.LOOOP_UPDATE_SERVER";

    public static final String VOIP_ACTION_LOOOP_CONNECT_SERVER = "com.daltedex.andes.voip.action.LOOOP_CONNECT_SERVER";
    public static final String VOIP_ACTION_LOOOP_PUSH_UPDATE_TOKEN = "com.daltedex.andes.voip.action.PUSH_UPDATE_TOKEN";
    public static final String VOIP_ACTION_LOOOP_UPDATE_NICKNAME = "com.daltedex.andes.voip.action.UPDATE_NICKNAME";
    public static final String VOIP_ACTION_LOOOP_PUSH_MESSAGE = "com.daltedex.andes.voip.action.PUSH_MESSAGE";
    public static final String VOIP_ACTION_LOOOP_ACCOUNT_ERROR = "com.daltedex.andes.voip.action.LOOOP_ACCOUNT_ERROR";
    public static final String VOIP_ACTION_LOOOP_NEW_CONFIG = "com.daltedex.andes.voip.action.NEW_CONFIG";
    public static final String VOIP_ACTION_NOTIFY_BUSY_STATUS_CHANGE = "com.daltedex.andes.voip.action.NOTIFY_BUSY_STATUS_CHANGE";

    public static final String VOIP_ACTION_UPDATE_APP_TO_FOREGROUND = "com.daltedex.andes.voip.action.APP_TO_FOREGROUND";
    public static final String VOIP_ACTION_UPDATE_APP_TO_BACKGROUND = "com.daltedex.andes.voip.action.APP_TO_BACKGROUND";

    public static final String VOIP_ACTION_DEINIT_VOIPCORE = "voip_action_deinit_voipcore";

    public static final String VOIP_ACTION_GROUPCALL_INVITE = "com.daltedex.andes.voip.action.GROUPCALL_INVITE";
    public static final String VOIP_ACTION_GROUPCALL_JOIN = "com.daltedex.andes.voip.action.GROUPCALL_JOIN";
    public static final String VOIP_ACTION_GROUPCALL_DECLINE = "com.daltedex.andes.voip.action.GROUPCALL_DECLINE";
    public static final String VOIP_ACTION_GROUPCALL_QUIT = "com.daltedex.andes.voip.action.GROUPCALL_QUIT";
    public static final String VOIP_ACTION_GROUPCALL_ADD_MEMBER = "com.daltedex.andes.voip.action.GROUPCALL_ADD_MEMBER";

    public static final String VOIP_ACTION_SEND_MESSAGE = "com.daltedex.andes.voip.action.SEND_MESSAGE";
    public static final String VOIP_ACTION_SEND_MESSAGE_REALTIME = "com.daltedex.andes.voip.action.SEND_MESSAGE_REALTIME";
    public static final String VOIP_ACTION_SAVE_SENT_EMOTION_MESSAGE = "com.daltedex.andes.voip.action.SEND_MESSAGE_EMOTICON";
    public static final String VOIP_ACTION_SAVE_SENT_3D_EMOTION_MESSAGE = "com.daltedex.andes.voip.action.SEND_MESSAGE_3D_EMOTICON";
    public static final String VOIP_ACTION_MESSAGE_3D_EMOTICON_RECEIVED = "com.daltedex.andes.voip.action.RECEIVE_MESSAGE_3D_EMOTICON";
    public static final String VOIP_ACTION_PUSH_MESSAGE = "com.daltedex.andes.voip.action.MESSAGE_PUSH";
    public static final String VOIP_ACTION_ON_C2C_STATUS_CHANGE = "com.daltedex.andes.voip.action.ON_C2C_STATUS_CHANGE";
    public static final String VOIP_ACTION_ON_C2C_KEEP_ALIVE = "com.daltedex.andes.voip.action.ON_C2C_KEEP_ALIVE";
    public static final String VOIP_ACTION_CHAT_PANEL_INIT = "com.daltedex.andes.voip.action.CHAT_PANEL_INIT";
    public static final String VOIP_ACTION_OFFLINE_EMOJI = "com.daltedex.andes.voip.action.OFFLINE_EMOJI";
    public static final String VOIP_ACTION_AUDIO_DURATION = "com.daltedex.andes.voip.action.AUDIO_DURATION";
    public static final String VOIP_ACTION_ACCEPT_ECHO_SEEK_REQUEST = "com.daltedex.andes.voip.action.ACCEPT_ECHO_SEEK_REQUEST";
    public static final String VOIP_ACTION_BIBI_LIVE_MESSAGE = "com.daltedex.andes.voip.action.BIBI_LIVE_MESAGE";
/*  --------------------------------------------------------------------------action end -----------*/


    public static final String VOIP_RECIPIENT_ID = "recipient_id";

/*  ---------------------------------------------------------------encode and decode begin----------*/

    public static final String VOIP_MICROCALL_ONLINE_STATE_CHANGE_UI_HANDLER = "online_state_cange_ui_handler";
    /**
     * Keys used inside the nested command Bundle; the same key may be reused by several actions,
     * as VOIP_MICROCALL_CALLEE_ID is for invites, push messages and offline emoji.
     */
    public static final String VOIP_MICROCALL_CALLEE_ID = "microcall_callee_id";
    public static final String VOIP_MICROCALL_CALLEE_PHONE_NUMBER = "microcall_callee_phone_number";
    public static final String VOIP_MICROCALL_CALLEE_NAME = "microcall_callee_name";
    public static final String VOIP_MICROCALL_BUSY_STATUS = "busy_status";
    public static final String VOIP_MICROCALL_LOCAL_AUDIO_ID = "playback_audio_id";
    public static final String VOIP_MICROCALL_LOCAL_AUDIO_BYTES_TOKEN = "playback_audio_bytes";
    public static final String VOIP_MICROCALL_PLAY_LOCAL_AUDIO_RESULT_HANDLER = "playback_result_handler";
    public static final String VOIP_MICROCALL_PULL_URL = "pull_url";
    public static final String VOIP_MICROCALL_DURATION = "duration";
    public static final String VOIP_MICROCALL_ROOM_ID = "room_id";
    public static final String VOIP_MICROCALL_SENTENCE_ID = "sentence_id";
    public static final String VOIP_MICROCALL_SENDER_ROLE = "sender_role";
    public static final String VOIP_C2C_BUSY_STATUS = "c2c_busy_status";


/*   ---------------------------------------------------------encode decode end-----------------------*/

    public static final String EXTRA_EDGE_HOST = "edge_host";
    public static final String EXTRA_EDGE_PORT = "edge_port";

    /**
     * Delay in milliseconds (40 000 ms = 40 s) after which mC2CRunnable clears the C2C busy state
     * unless a keep-alive or a not-busy status arrives first.
     */
    private static final long C2C_CHECK_TIME_OUT = 40000L;

    /**
     *   Group Call
     */
    public static final String VOIP_GROUPCALL_MEMBERS_ID = "groupcall_members_id";
    public static final String VOIP_GROUPCALL_NAME = "groupcall_name";
    public static final String EXTRA_GROUP_CALL_ACTION = "action_group_call_action";
    public static final String EXTRA_GROUP_CALL_SELECT_NUMBERS = "action_group_call_action_select_numbers";

    public static final String VOIP_GROUPCALL_GROUPID = "groupcall_groupid";
    public static final String VOIP_MESSAGE_CALLEE_IDS = "message_callee_ids";
    public static final String VOIP_MESSAGE_CONTENT = "message_content";

    public static final String VOIP_EMOJI_FILE_CONTENT = "emoji_file_content";
    public static final String VOIP_EMOJI_GROUP_ID = "emoji_group_id";
    public static final String VOIP_EMOJI_TITLE = "emoji_title";
    public static final String VOIP_EMOJI_ID = "emoji_id";
    public static final String VOIP_PUSH_CONTENT_MESSAGE = "microcall_push_message";
    public static final String VOIP_MESSAGE_FLOATING_EMOJI = "is_floating_emoji";
    public static final String VOIP_AUDIO_FILE_BUFFER = "audio_file_buffer";
    public static final String VOIP_AUDIO_FILE_BUFFER_RESULT_HANDLER = "audio_file_buffer_result_handler";

    public static final String EXTRA_PEER_ID = "peer_id";
    public static final String EXTRA_PEER_TYPE = "peer_type";
    public static final String EXTRA_CALL_LOG_STATUS = "call_log_status";
    public static final String EXTRA_USER_ID = "user_info";
    public static final String EXTRA_PHONE_NUMBER = "phone_number";
    public static final String EXTRA_SEATTLE_COOKIE = "seattle_cookie";
    public static final String EXTRA_SEATTLE_SECRET = "seattle_secret";
    public static final String EXTRA_REQUEST_KEY = "request_key";
    public static final String EXTRA_REQUEST_SIGNATURE = "request_signature";

    /**
     * Shared by the static initLooop and getAssist and by instance command handlers; LooopLA.init
     * receives this same object, and the foreground and background strategies update its
     * foreground flag.
     */
    private static LooopAssist sAssist = new LooopAssist();
    public static final String VOIP_ACCEPT_ECHO_SEEK_MESSAGE = "accept_echo_seek_message";

    private Context mCtx;
    private GeneralGuard mScreenGuard;
    private GeneralGuard mDimScreenGuard;
    /**
     * Assigned only in setupKernel when it is still null, and never reset in this class, so once
     * created it survives a deinit command.
     */
    private IVoipCore mKernel;
    private AudioUtils.HeadsetPluginReceiver mHeadsetReceiver;
    private AudioUtils mBluetoothReceiver;
    /**
     * Created when the service object is constructed, so it is bound to that thread's looper; the
     * C2C timeout and the batched sender both post to it.
     */
    private Handler mServiceHandler = new Handler();


    /**
     * Fires when no C2C status change or keep-alive has arrived within C2C_CHECK_TIME_OUT,
     * clearing both the kernel busy flag and the telephony C2C state.
     */
    private Runnable mC2CRunnable = new Runnable() {
        @Override
        public void run() {
            if (mKernel != null) mKernel.setBusyStatus(false);
            TPTelephonyManager.getInst().setC2CCallState(false);
        }
    };
    /**
     * Single binder instance handed to every client in onBind.
     */
    private RemoteProcessBinder mRemoteProcessBinder = new RemoteProcessBinder();
    /**
     * Set and cleared only by RemoteProcessBinder; each notifyToMainProcess method does nothing
     * while it is null.
     */
    IMainProcessBinder mMainProcessCallback = null;

    /**
     * Starts the service with no action, which parseCommand logs and otherwise ignores; onCreate
     * still runs on a first start.
     */
    public static boolean startVoipService(Context context) {
        return startVoipService(context, null, null);
    }

    /**
     * @return whether this call start successfully or not.
     */
    public static boolean startVoipService(Context context, String action, Bundle data) {
        // Returns true on every path once startService returns, so the result does not report
        // whether the service actually started.
        TLog.i(TAG, "startVoipService, action: " + action);

        Intent intent;
        intent = new Intent(context, MicroCallService.class);
        // An empty or null action leaves the intent without one, which parseCommand treats as a
        // no-op start.
        if(!TextUtils.isEmpty(action)){
            intent.setAction(action);
        }
        if(data != null) {
            intent.putExtra(VOIP_CALL_BUNDLE, data);
        }

        context.startService(intent);
        return true;
    }

    /**
     * Routes a busy flag through the service so it is applied in the service process; a true value
     * also signals StateEngine about an incoming traditional call.
     */
    public static void setKernelBusy(Context context, final boolean isBusy) {
        Bundle data = new Bundle();
        data.putBoolean(VOIP_MICROCALL_BUSY_STATUS, isBusy);
        startVoipService(context, VOIP_ACTION_NOTIFY_BUSY_STATUS_CHANGE, data);
    }

    /**
     * Treats every signal-strength value other than 3 as online.
     */
    public static boolean isServerOnline() {
        return LooopLA.getSignalStrength() != 3;
    }

    /**
     * Every bind returns the same RemoteProcessBinder, so all clients share one registered
     * callback slot.
     */
    @Override
    public IBinder onBind(Intent intent) {
        TLog.d(TAG, "onBind: intent = " + intent);
        return mRemoteProcessBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        TLog.d(TAG, "onUnbind: intent = " + intent);
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        TLog.d(TAG, "onRebind: intent = " + intent);
        super.onRebind(intent);
    }



    /**
     * Order matters: the model environment is set up before receivers and the kernel path read
     * stored state, and the restart notice goes out last, once startup is under way.
     */
    @Override
    public void onCreate() {
        LogUtil.d(TAG, "onCreate");
        super.onCreate();

        ModelManager.setupEnvironment();
        mCtx = getApplicationContext();
        registerReceivers(mCtx);
        initMicroCore(mCtx);
        // Sends a fixed restart action to TService.
        notifyMainProcessRestart();
    }

    private void notifyMainProcessRestart() {
        TService.startTService(this, "com.daltedex.andes.tservice.remote_process_restart", null);
    }

    /**
     * START_STICKY asks Android to recreate the service after it is killed; such a restart may
     * deliver a null intent, which parseCommand ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        parseCommand(intent);
        return START_STICKY;
    }

    /**
     * Dispatches on the intent action with a chain of equals checks; the empty-action check sits
     * partway down, and a non-empty action that matches no branch falls through and does nothing.
     */
    private void parseCommand(Intent intent) {
        if(intent == null){
            return;
        }
        String action = intent.getAction();
        TLog.d(TAG, "parseCommand: onStartCommand: " + action + ", mKernel = " + mKernel);

        if(VOIP_ACTION_MICROCALL_CORE_INIT.equals(action)) {
            LogUtil.setLog2File();
            initMicroCore(mCtx);
        }else if(VOIP_ACTION_SET_ACCOUNT.equals(action)) {
            // Reads every credential from stored preferences rather than from the intent; the
            // token is derived from the stored cookie.
            String user_id = PrefEssentialUtil.getKeyString("account_user_id", "");
            String phone_number = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
            String cookie = PrefEssentialUtil.getKeyString("seattle_tp_cookie", "");
            String token = PrefEssentialUtil.getAuthToken(cookie);
            String secret = PrefEssentialUtil.getKeyString("seattle_tp_secret", "");
            setupMicroCore(user_id, secret, token, phone_number);
            // Stores 0 as the next config fetch time, a value every current timestamp is later
            // than.
            PrefUtil.setKey("voip_next_fetch_voip_config_time", 0L);
        } else if(VOIP_ACTION_NETWORK_CHANGE.equals(action)) {
            notifyNetworkChange();
        } else if (VOIP_ACTION_NOTIFY_CALL_LOG_STATUS_CHANGE.equals(action)) {
            // Call log status arrives here from within the service process and is forwarded
            // unchanged to the registered IMainProcessBinder callback.
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String peerId = data.getString(EXTRA_PEER_ID);
            int peerType = data.getInt(EXTRA_PEER_TYPE);
            int status = data.getInt(EXTRA_CALL_LOG_STATUS);
            notifyToMainProcessCallLogStatusChange(peerId, peerType, status);
        } else if (VOIP_ACTION_NOTIFY_USER_META_INFO_CHANGE.equals(action)) {
            notifyToMainProcessMetaInfoChangeForUser();
        } else if (VOIP_ACTION_NOTIFY_GROUP_META_INFO_CHANGE.equals(action)) {
            notifyToMainProcessMetaInfoChangeForGroup();
        } else if (VOIP_ACTION_NOTIFY_REQUEST_INFO_CHANGE.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String key = data.getString(EXTRA_REQUEST_KEY);
            String signature = data.getString(EXTRA_REQUEST_SIGNATURE);
            notifyToMainProcessMetaInfoChangeForGlideRequest(key, signature);
        } else if(VOIP_ACTION_MICROCALL_INVITE.equals(action) || VOIP_ACTION_MICROCALL_ECHO_PROBE.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String callee_id = data.getString(VOIP_MICROCALL_CALLEE_ID);
            String phone_number = data.getString(VOIP_MICROCALL_CALLEE_PHONE_NUMBER);
            // The callee number is normalized before dialing; the callee id is passed as received.
            String format_number = PhoneNumberUtil.getNormalizedPhoneNumber(phone_number);
            IVoipCore.OutgoingCallOptions options = new IVoipCore.OutgoingCallOptions();
            options.isEchoSeek = VOIP_ACTION_MICROCALL_ECHO_PROBE.equals(action);
            // an echo probe's states go to its seeker, which hands them on to TempPivot
            MicroCallStateChangeCallbackInterface stateCallback = options.isEchoSeek
                    ? StateEngine.getInst().getEchoSeeker() : TempPivot.getInst();
            startMicroCall(callee_id, format_number, stateCallback, TempPivot.getInst(), TempPivot.getInst(), options);
        } else if (VOIP_ACTION_GROUPCALL_INVITE.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String[] callees = data.getStringArray(VOIP_GROUPCALL_MEMBERS_ID);
            String topic = data.getString(VOIP_GROUPCALL_NAME);
            String groupCallAction = data.getString(EXTRA_GROUP_CALL_ACTION);
            String[] selectNumbers = data.getStringArray(EXTRA_GROUP_CALL_SELECT_NUMBERS);
            IVoipCore.OutgoingCallOptions options = new IVoipCore.OutgoingCallOptions();
            // A group invite started here always carries empty inviter phone and id.
            options.invitorPhone = "";
            options.invitorID = "";
            startGroupCall(callees, topic, groupCallAction, selectNumbers, TempPivot.getInst(), options);
        } else if (VOIP_ACTION_GROUPCALL_JOIN.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String groupid = data.getString(VOIP_GROUPCALL_GROUPID);
            joinGroupCall(groupid, TempPivot.getInst());
        } else if (VOIP_ACTION_GROUPCALL_DECLINE.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String groupid = data.getString(VOIP_GROUPCALL_GROUPID);
            declineGroupInvite(groupid);
        } else if (VOIP_ACTION_GROUPCALL_QUIT.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String groupid = data.getString(VOIP_GROUPCALL_GROUPID);
            quitGroup(groupid);
        } else if (VOIP_ACTION_GROUPCALL_ADD_MEMBER.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String groupid = data.getString(VOIP_GROUPCALL_GROUPID);
            String[] peerIds = data.getStringArray(VOIP_GROUPCALL_MEMBERS_ID);
            addGroupMember(groupid, peerIds);
        } else if(VOIP_ACTION_PLAY_LOCAL_AUDIO_START.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            // The bundle carries a long token, not the audio itself; the local audio player maps
            // it back to the bytes, and a missing entry reaches startPlayback as null and is
            // skipped there.
            long token = data.getLong(VOIP_MICROCALL_LOCAL_AUDIO_BYTES_TOKEN);
            byte[] audio_bytes = StateEngine.getInst().getLocalAudioPlayer().getAudioBytes(token);
            ResultReceiver handler = data.getParcelable(VOIP_MICROCALL_PLAY_LOCAL_AUDIO_RESULT_HANDLER);
            String audio_id = data.getString(VOIP_MICROCALL_LOCAL_AUDIO_ID);
            // The playback id comes from MicroCallActionManager's call id for the given audio id.
            int sound_id = MicroCallActionManager.getInst().getCallId(audio_id);

            if (handler != null) {
                PlaybackProgressChangeListener listener = new PlaybackProgressChangeListener(handler);
                startPlayback(audio_bytes, sound_id, listener);
            } else {
                startPlayback(audio_bytes, sound_id, null);
            }
        } else if(VOIP_ACTION_PLAY_LOCAL_AUDIO_STOP.equals(action)) {
            stopPlayback();
        } else if (VOIP_ACTION_CLEAR_PLAYBACK_AUDIO_FILE.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String peerId = data.getString(EXTRA_PEER_ID);
            clearPlaybackAudioFiles(peerId);
        } else if (VOIP_ACTION_CUSTOM_EMOTION_RECORD_START.equals(action)) {
            startCustomEmotionVoice();
        } else if (VOIP_ACTION_CUSTOM_EMOTION_RECORD_STOP.equals(action)) {
            stopCustomEmotionVoice();
        } else if (VOIP_ACTION_ASYNC_RECORD_START.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String peerId = data.getString(EXTRA_PEER_ID);
            startAsyncRecord(peerId);
        } else if (VOIP_ACTION_ASYNC_RECORD_STOP.equals(action)) {
            stopAsyncRecord();
        } else if (VOIP_ACTION_SEND_ASYNC_VOICE.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String recipient = data.getString(EXTRA_PEER_ID);
            String pullUrl = data.getString(VOIP_MICROCALL_PULL_URL);
            int duration = data.getInt(VOIP_MICROCALL_DURATION);

            long roomId = data.getLong(VOIP_MICROCALL_ROOM_ID);
            long sentenceId = data.getLong(VOIP_MICROCALL_SENTENCE_ID);
            int senderRole = data.getInt(VOIP_MICROCALL_SENDER_ROLE);

            TLog.d(TAG, "recipient = " + recipient + ", pullUrl = " + pullUrl + ", duration = " + duration +
                ", roomId = " + roomId + ", sentenceId = " + sentenceId);
            if (mKernel != null) {
                // Forwards the sentence metadata unchanged; the command is dropped while the
                // kernel is null.
                mKernel.sendOfflineVoice(recipient, pullUrl, duration, roomId, sentenceId, senderRole);
            }
        } else if(VOIP_ACTION_MICROCALL_CPU_ACQUIRED.equals(action)) {
            if (mKernel != null)
                mKernel.notifyCpuAcquired();
        } else if(VOIP_ACTION_APPLY_FOREGROUND_STRATEGY.equals(action)) {
            // Only acts once a kernel exists; the kernel moves first, then the shared assist's
            // flag is updated, and only after that are LooopLA's app and system status hooks
            // called.
            if (mKernel != null) {
                mKernel.moveForeGround();
                sAssist.setAppForeground(true);

                // notify looop running in foreground
                LooopLA.appStatusChanged();
                LooopLA.sysStatusChanged();
            }
        } else if(VOIP_ACTION_APPLY_BACKGROUND_STRATEGY.equals(action)) {
            if (mKernel != null) {
                mKernel.moveBackGround();
                sAssist.setAppForeground(false);

                // notify looop running in background
                LooopLA.appStatusChanged();
                LooopLA.sysStatusChanged();
            }
        } else if (VOIP_ACTION_QUERY_ONLINE_STATE.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            ResultReceiver handler = data.getParcelable(VOIP_MICROCALL_ONLINE_STATE_CHANGE_UI_HANDLER);
            // Replies through the caller's ResultReceiver with code 0 for online and 1 for
            // offline; no reply is sent when either the receiver or the kernel is missing.
            if (handler != null && mKernel != null) {
                boolean isOnline = mKernel.isOnline();
                if (isOnline) {
                    handler.send(0, null);
                } else {
                    handler.send(1, null);
                }
            }
        } else if (TextUtils.isEmpty(action)) {
            // Reached only for an empty or null action, since every earlier branch needs a
            // specific string.
            TLog.i(TAG, "start micro call service with empty action");
        } else if(VOIP_ACTION_UPDATE_APP_TO_FOREGROUND.equals(action)) {
            startForeground();
        } else if(VOIP_ACTION_UPDATE_APP_TO_BACKGROUND.equals(action)) {
            stopForeGround();
        } else if(VOIP_ACTION_LOOOP_UPDATE_SERVER.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String host = data.getString(EXTRA_EDGE_HOST);
            int port = data.getInt(EXTRA_EDGE_PORT);

            // Wraps the single host and port into a one-element server list with group id 1 and
            // hands it to setupKernel, which is the path that creates the kernel on first use.
            EdgeSelector.StunServer[] servers = new EdgeSelector.StunServer[1];
            servers[0] = new EdgeSelector.StunServer(new InetSocketAddress(host, port), 1);
            setupKernel(servers);
        } else if(VOIP_ACTION_LOOOP_CONNECT_SERVER.equals(action)) {
            if (mKernel != null) {
                // Reuses an already initialized LooopLA by signalling readiness on the shared
                // assist instead of calling initLooop again.
                if (LooopLA.isInitialized()) {
                    sAssist.onLooopReady();
                } else {
                    initLooop();
                }
            }
        } else if(VOIP_ACTION_LOOOP_ACCOUNT_ERROR.equals(action)) {
            if (mKernel != null) {
                mKernel.accountError();
            }
        } else if(VOIP_ACTION_LOOOP_PUSH_UPDATE_TOKEN.equals(action)) {
            // Token and nickname updates share this check: the account is refreshed only when
            // LooopLA is both initialized and connected, otherwise the update is dropped.
            if (LooopLA.isInitialized() && LooopLA.isConnected()) {
                LooopLA.accountUpdated();
            }
        } else if(VOIP_ACTION_LOOOP_UPDATE_NICKNAME.equals(action)) {
            if (LooopLA.isInitialized() && LooopLA.isConnected()) {
                LooopLA.accountUpdated();
            }
        } else if(VOIP_ACTION_LOOOP_PUSH_MESSAGE.equals(action)) {
            if (LooopLA.isInitialized()) {
                LooopLA.cloudMessageReceived();
            }
        } else if(VOIP_ACTION_LOOOP_NEW_CONFIG.equals(action)) {
            if (LooopLA.isInitialized()) {
                Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
                String filename = data.getString("filename");

                TLog.i(TAG, "update looop config: " + filename);
                // LooopLA decides whether the new file is an update; only then is it copied into
                // the app's files directory, and the copy must finish before reloadConfig so the
                // reload reads the new contents.
                boolean update = LooopLA.checkFile(filename);
                if (update) {
                    // copy config file, then ask looop to load it
                    FileUtils.copyFile(new File(filename),
                            mCtx.getFileStreamPath("hostlist.pb.data.push"));
                    LooopLA.reloadConfig();
                }
            }
        } else if (VOIP_ACTION_DEINIT_VOIPCORE.equals(action)) {
            // The kernel is deinitialized but the field keeps its reference;
            // MicroCallActionManager's logout runs whether or not a kernel exists.
            if (mKernel != null) {
                mKernel.deinitCore();
            }

            MicroCallActionManager.getInst().onLogout();
        } else if (VOIP_ACTION_NOTIFY_BUSY_STATUS_CHANGE.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            boolean busy_status = data.getBoolean(VOIP_MICROCALL_BUSY_STATUS);
            if (mKernel != null) {
                mKernel.setBusyStatus(busy_status);
            }
            // Only a true status reaches StateEngine; a false status just clears the kernel busy
            // flag.
            if (busy_status) {
                StateEngine.getInst().onIncomingTraditionalCall();
            }
        } else if (VOIP_ACTION_SEND_MESSAGE.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String[] recipients = data.getStringArray(VOIP_MESSAGE_CALLEE_IDS);
            String message = data.getString(VOIP_MESSAGE_CONTENT);

            sendMessage(recipients, message);
        } else if (VOIP_ACTION_SEND_MESSAGE_REALTIME.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String[] recipients = data.getStringArray(VOIP_MESSAGE_CALLEE_IDS);
            String message = data.getString(VOIP_MESSAGE_CONTENT);
            sendKernelMessageRealTime(recipients, message);

        } else if (VOIP_ACTION_SAVE_SENT_EMOTION_MESSAGE.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String recipient = data.getString(EXTRA_PEER_ID);
            String emojiId = data.getString(VOIP_EMOJI_ID);
            String emojiGroupId = data.getString(VOIP_EMOJI_GROUP_ID);
            String emoji_title = data.getString(VOIP_EMOJI_TITLE);
            String pullUrl = data.getString(VOIP_MICROCALL_PULL_URL);
            byte[] fileBuffer = data.getByteArray(VOIP_EMOJI_FILE_CONTENT);
            saveEmoticonMessage(emojiId, emojiGroupId, emoji_title, pullUrl, recipient, fileBuffer);

        } else if (VOIP_ACTION_SAVE_SENT_3D_EMOTION_MESSAGE.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String recipient = data.getString(EXTRA_PEER_ID);
            String pullUrl = data.getString(VOIP_MICROCALL_PULL_URL);
            byte[] fileBuffer = data.getByteArray(VOIP_EMOJI_FILE_CONTENT);
            save3DSentEmotionMessage(pullUrl, recipient, fileBuffer);
        } else if (VOIP_ACTION_MESSAGE_3D_EMOTICON_RECEIVED.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String recipient = data.getString(EXTRA_PEER_ID);
            byte[] fileBuffer = data.getByteArray(VOIP_EMOJI_FILE_CONTENT);
            String pullUrl = data.getString(VOIP_MICROCALL_PULL_URL);
            receive3DEmoticonMessage(recipient, fileBuffer, pullUrl);
        } else if (VOIP_ACTION_PUSH_MESSAGE.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String callee_id = data.getString(VOIP_MICROCALL_CALLEE_ID);
            String pushMessage = data.getString(VOIP_PUSH_CONTENT_MESSAGE);
            notifyToMainProcessMessageArrived(callee_id, pushMessage);
        } else if (VOIP_ACTION_ON_C2C_STATUS_CHANGE.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            boolean busy_status = data.getBoolean(VOIP_C2C_BUSY_STATUS);
            // Same busy handling as above, plus the telephony C2C flag and a 40 s watchdog. For
            // example, busy at t=0 schedules the reset at 40 s; a keep-alive at 30 s pushes it to
            // 70 s; a not-busy status cancels it outright.
            if (mKernel != null) {
                mKernel.setBusyStatus(busy_status);
            }
            TPTelephonyManager.getInst().setC2CCallState(busy_status);
            if (busy_status) {
                StateEngine.getInst().onIncomingTraditionalCall();
                mServiceHandler.postDelayed(mC2CRunnable, C2C_CHECK_TIME_OUT);
            }
            else {
                mServiceHandler.removeCallbacks(mC2CRunnable);
            }

        } else if(VOIP_ACTION_ON_C2C_KEEP_ALIVE.equals(action)) {
            // Removing before posting keeps a single pending reset, so repeated keep-alives never
            // stack several timers.
            mServiceHandler.removeCallbacks(mC2CRunnable);
            mServiceHandler.postDelayed(mC2CRunnable, C2C_CHECK_TIME_OUT);
        } else if(VOIP_ACTION_CHAT_PANEL_INIT.equals(action)) {
           // Only touches the singleton getter, which builds the chat panel view ahead of use.
           ChatAssembleViewHolder.getInst().getChatAssembleView();
        } else if (VOIP_ACTION_OFFLINE_EMOJI.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String recipient = data.getString(VOIP_MICROCALL_CALLEE_ID);
            byte[] fileBuffer = data.getByteArray(VOIP_EMOJI_FILE_CONTENT);
            // A missing floating flag defaults to false, which reports the emoji as a finished
            // recording.
            boolean floatingEmoji = data.getBoolean(VOIP_MESSAGE_FLOATING_EMOJI, false);
            sendOfflineEmoji(recipient, fileBuffer, floatingEmoji);
        } else if (VOIP_ACTION_AUDIO_DURATION.equals(action)) {
            Bundle data = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            byte[] fileBuffer = data.getByteArray(VOIP_AUDIO_FILE_BUFFER);
            ResultReceiver resultHandler = data.getParcelable(VOIP_AUDIO_FILE_BUFFER_RESULT_HANDLER);
            calculateAudioDuration(fileBuffer, resultHandler);
        } else if (VOIP_ACTION_ACCEPT_ECHO_SEEK_REQUEST.equals(action)) {
            Bundle bundle = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            // The recipient defaults to an empty string and is then skipped; otherwise the voip
            // domain suffix is appended unless already present, as in the message senders.
            String recipientId = bundle.getString(VOIP_RECIPIENT_ID, "");
            if(mKernel != null && !TextUtils.isEmpty(recipientId)) {
                if(!recipientId.endsWith("@andes.voip.example")) {
                    recipientId += "@andes.voip.example";
                }
                String acceptMessage = bundle.getString(VOIP_ACCEPT_ECHO_SEEK_MESSAGE);

                mKernel.sendMessage(recipientId, acceptMessage);
            }
        } else if (VOIP_ACTION_BIBI_LIVE_MESSAGE.equals(action)) {
            Bundle bundle = intent.getBundleExtra(VOIP_CALL_BUNDLE);
            String recipientId = bundle.getString(VOIP_RECIPIENT_ID);
            String content = bundle.getString(VOIP_MESSAGE_CONTENT);
            // Both recipient and content must be non-empty; the recipient is sent as given, with
            // no suffix appended.
            if (mKernel != null && !TextUtils.isEmpty(recipientId) && !TextUtils.isEmpty(content)) {
                mKernel.sendMessage(recipientId, content);
            }
        }
    }

    /**
     * Always replies when a receiver is supplied, using code 0 and the key
     * audio_file_duration_result; without a kernel the reported duration is 0.
     */
    private void  calculateAudioDuration(byte[] fileBuffer, ResultReceiver resultHandler) {
        long duration = 0;
        if (mKernel != null) {
             duration = mKernel.getAudioDuration(fileBuffer);
        }
        if (resultHandler != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("audio_file_duration_result", duration);
            resultHandler.send(0, bundle);
         }
    }

    /**
     * Measures the buffer with the kernel and reports it to StateEngine as a record status,
     * floating or finished; nothing happens while the kernel is null.
     */
    private void sendOfflineEmoji(String peerid, byte[] fileBuffer, boolean floatingEmoji) {
        if (mKernel != null) {
            long duration = mKernel.getAudioDuration(fileBuffer);
            StateEngine.getInst().onRecordStatus(floatingEmoji ? MicroCoreNotifyCallback.RECORD_STATUS_EMOJI_FLOATING
                    : MicroCoreNotifyCallback.RECORD_STATUS_EMOJI_FINISH, peerid,
                    (int)duration, fileBuffer);
        }
    }

    /**
     * Only the headset receiver is registered at creation, with a callback that ignores every
     * event.
     */
    private void registerReceivers(Context ctx) {
        mHeadsetReceiver = new AudioUtils.HeadsetPluginReceiver(mHeadsetCallback);
        mHeadsetReceiver.register(ctx);
    }

    /**
     * Creates the receiver lazily, so repeated calls reuse and re-register the same instance.
     */
    private void registerBluetooth(Context ctx) {
        if(mBluetoothReceiver == null) {
            mBluetoothReceiver = new AudioUtils();
        }

        mBluetoothReceiver.register(ctx);
    }

    /**
     * Always nulls the field, so the next registerBluetooth builds a fresh receiver.
     */
    private void unregisterBluetooth(Context ctx) {
        if(mBluetoothReceiver != null) {
            mBluetoothReceiver.unregister(ctx);
        }
        mBluetoothReceiver = null;
    }

    private void unRegisterReceivers(Context ctx) {
        if(mHeadsetReceiver != null) {
            mHeadsetReceiver.unregister(ctx);
        }
    }

    /**
     * Converts edge items to STUN servers and publishes them to EdgeSelector and, when present,
     * the kernel; a null or empty list leaves both untouched.
     */
    private void updateStunServers(List<EdgeItem> stunSrvParam) {
        // Locks on EdgeSelector's class so this conversion and publication do not interleave with
        // another thread doing the same.
        synchronized (EdgeSelector.class) {
            if (stunSrvParam == null || stunSrvParam.size() == 0) {
                TLog.d(TAG, "updateStunServers: param is null, not updated!");
                return;
            }
            ArrayList<EdgeSelector.StunServer> stun_list = new ArrayList<EdgeSelector.StunServer>();
            int stunSrvParamLength = stunSrvParam.size();
            if(stunSrvParamLength <= 0){
                return;
            }
            for (int i = 0; i < stunSrvParamLength; i++) {
                EdgeItem item = stunSrvParam.get(i);
                String ip = item.address;
                int port = item.port;
                int groupId = item.group;
                // An entry whose address cannot be built, such as a port outside 0 to 65535, is
                // logged and skipped; with three items and one bad port, two servers are
                // published.
                try {
                    InetSocketAddress host = new InetSocketAddress(ip, port);
                    stun_list.add(new EdgeSelector.StunServer(host, groupId));
                } catch (Exception e) {
                    TLog.e(TAG, "updateStunServers: " + e.getMessage() + ", " + ip + ":" + port);
                }
            }
            EdgeSelector.StunServer[] stunSrvs = stun_list.toArray(new EdgeSelector.StunServer[stun_list.size()]);

            // Publishes only when at least one entry survived conversion, so an all-bad list keeps
            // the previous servers.
            if(stunSrvs != null && stunSrvs.length > 0){
                EdgeSelector.setStunServers(stunSrvs);
                if (mKernel != null) {
                    mKernel.setEdgeServers(stunSrvs);
                }
            }

            for(EdgeSelector.StunServer stunServer: stunSrvs) {
                TLog.d(TAG, "updateStunServers: " + stunServer.mAddress.getAddress() + ", "
                        + stunServer.mAddress.getPort() + ", " + stunServer.mGroupId);
            }
        }
    }

    /**
     * Unregisters the headset receiver and removes any foreground notification before the
     * framework teardown.
     */
    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        unRegisterReceivers(getApplicationContext());
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Does nothing once a kernel exists; otherwise it starts or resumes LooopLA and refreshes the
     * account, but does not create the kernel itself.
     */
    private void initMicroCore(Context context) {
        TLog.d(TAG, "initMicroCore: mKernel = " + mKernel);
        if (mKernel == null) {
            String phone_number = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
            String token = PrefEssentialUtil.getAuthToken();
            String secret = PrefEssentialUtil.getKeyString("seattle_tp_secret", "");
            String user_id = PrefEssentialUtil.getKeyString("account_user_id", "");

            // Missing credentials are only logged, with the secret and token masked as set or
            // empty; startup continues regardless.
            if (TextUtils.isEmpty(user_id) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(token) || TextUtils.isEmpty(phone_number)) {
                TLog.e(TAG, "initMicroCore failed: userId = " + user_id + ", secret = " + (TextUtils.isEmpty(secret) ? "empty" : "set")
                        + ", activateToken = " + (TextUtils.isEmpty(token) ? "empty" : "set") + ", phoneNumber = " + phone_number);
            }

            if (LooopLA.isInitialized()) {
                sAssist.onLooopReady();
            } else {
                initLooop();
            }
            LooopLA.accountUpdated();
        }
    }

    /**
     * Unlike initMicroCore, returns early when any of the four credentials is empty, so an
     * incomplete account changes nothing.
     */
    private void setupMicroCore(String user_id, String secret, String token, String phone_number) {
        TLog.d(TAG, "setupMicroCore: userId = " + user_id + ", secret = " + (TextUtils.isEmpty(secret) ? "empty" : "set")
            + ", activateToken = " + (TextUtils.isEmpty(token) ? "empty" : "set") +
            ", phoneNumber = " + phone_number + ", mKernel = " + mKernel);

        if(TextUtils.isEmpty(user_id) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(token) || TextUtils.isEmpty(phone_number)) {
            return;
        }

        if (mKernel == null) {
            if (LooopLA.isInitialized()) {
                sAssist.onLooopReady();
            } else {
                initLooop();
            }
            LooopLA.accountUpdated();
        } else {
            // With a kernel already running, the new account goes straight to it instead of
            // restarting LooopLA.
            UserInfo userInfo = new UserInfo(user_id, "aaaa", "bbbb");
            userInfo.setPhoneNumber(phone_number);
            mKernel.setAccountInfo(userInfo);

            LooopLA.accountUpdated();
        }
    }

    /**
     * First call creates the kernel; later calls only replace its edge servers, so the pending
     * group replay and the EdgeSelector update happen on every call.
     */
    private void setupKernel(EdgeSelector.StunServer[] servers) {
        // Replays pending group invites as missed before the kernel resumes.
        setupBeforeKernelResume();
        EdgeSelector.setStunServers(servers);

        if (mKernel == null) {
            String phone_number = PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", "");
            String user_id = PrefEssentialUtil.getKeyString("account_user_id", "");

            // TempPivot serves as both kernel callbacks, and the app info records version, channel
            // and device.
            KernelProxy kernel = new KernelProxy(this, TempPivot.getInst(), TempPivot.getInst(), getAppInfo(getApplicationContext()));
            mKernel = kernel;

            // The same proxy receives raw audio from the video engine.
            VideoEngine.getInst().setAudioRawDataListener(kernel);

            UserInfo userInfo = new UserInfo(user_id, "aaaa", "bbbb");
            userInfo.setPhoneNumber(phone_number);
            mKernel.setAccountInfo(userInfo);

            // The chat panel warm-up is sent as a new command, so it runs later through
            // onStartCommand rather than inline here.
            startVoipService(TPApplication.getAppContext(), VOIP_ACTION_CHAT_PANEL_INIT, null);

        } else {
            mKernel.setEdgeServers(servers);
        }
    }

    /**
     * Every group still in pending status is reported to StateEngine as a missed invite.
     */
    private void setupBeforeKernelResume() {
        ArrayList<GroupMetaInfo> groupList = GroupMetaInfoManager.getInst().getAllGroupMetaInfo();
        for (GroupMetaInfo group : groupList) {
            if (group.groupStatus == GroupMetaInfo.GROUP_STATUS_PENDING) {
                PeerInfo peer = new PeerInfo(PeerInfo.PEER_TYPE_GROUP, group.groupId);
                StateEngine.getInst().onMissGroupInvite(peer);
            }
        }

    }

    public static LooopAssist getAssist() {
        return sAssist;
    }

    /**
     * LooopLA is initialized with the shared assist before one push provider is registered, picked
     * by ROM check, and only then is LooopService started.
     */
    public static void initLooop() {
        LooopLA.init(sAssist);

        // ensure china phone has push token
        if (PushUtils.isMIUIRom()) {
            // The stored push token is only logged here; registration is requested whether or not
            // one is stored.
            String token = PrefEssentialUtil.getKeyString("xiaomi_push_token", null);
            TLog.i("XiaomiPush", "current xiaomi token: " + token);

            // set xiaomi app id and app key
            MiPushClient.registerPush(TPApplication.getAppContext(),
                    "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY");
        } else if (PushUtils.isEMUIRom()) {
            String token = PrefEssentialUtil.getKeyString("huawei_push_token", null);
            TLog.i("HuaweiPush", "current huawei token: " + token);
            PushManager.requestToken(TPApplication.getAppContext());
            PushManager.enableReceiveNormalMsg(TPApplication.getAppContext(), true);
        } else {
            // enable getui push
            com.igexin.sdk.PushManager.getInstance().initialize(TPApplication.getAppContext());
            com.igexin.sdk.PushManager.getInstance().turnOnPush(TPApplication.getAppContext());
            com.igexin.sdk.PushManager.getInstance().getClientid(TPApplication.getAppContext());

            // check getui push registration info
            String token = PrefEssentialUtil.getKeyString("getui_push_token", null);
            TLog.i("GetuiPush", "current getui token: " + token);
        }

        // LooopService is started on every call, after whichever push branch ran.
        Intent intent = new Intent(TPApplication.getAppContext(), LooopService.class);
        TPApplication.getAppContext().startService(intent);
    }

    /**
     * Version code as a string, channel code, manufacturer and model come from the build and app
     * context.
     */
    private AppInfo getAppInfo(Context context) {
        String version = TPApplication.getCurVersionCode() + "";
        String channelCode = ChannelCodeUtils.getChannelCode(context);
        String manufacturerBrand = Build.MANUFACTURER;
        String model = Build.MODEL;

        AppInfo info = new AppInfo(version, channelCode, manufacturerBrand, model);

        return info;
    }

    /* reload the stored edge list, fetching it first when none is stored */
    public void updateStunServers() {
        // When no edge list is stored, an update is requested and the list is read again; if it is
        // still empty, the other updateStunServers leaves the servers unchanged.
        Vector<EdgeItem> edges = EdgeItem.restoreEdgeList();
        if(edges.size() == 0) {
            new UDPListUpdater().updateUDPList();
            edges = EdgeItem.restoreEdgeList();
        }
        updateStunServers(edges);
    }

    /* tell looop the network changed */
    public void notifyNetworkChange() {
        if (LooopLA.isInitialized()) {
            LooopLA.networkChanged();
        }
    }

    /**
     * Builds the guards only when missing. The proximity screen guard depends on a user setting,
     * while the dim guard is always created.
     */
    private void ensureGuard(Context context) {
        if (mScreenGuard == null) {
            boolean userEnable = false;

            try {
                // Reads proximity_sensor first, defaulting to 1; if that lookup throws,
                // button_enable_proximity is tried the same way.
                int isEnableProximity = VoipCoreUtil.getSystemSetting(context, "proximity_sensor", 1);
                if (isEnableProximity == 1) userEnable = true;
            } catch (Settings.SettingNotFoundException e) {
                TLog.e(TAG, "get proximity_sensor error: " + e.getMessage());

                try {
                    int isEnableProximity = VoipCoreUtil.getSystemSetting(context, "button_enable_proximity", 1);
                    if (isEnableProximity == 1) userEnable = true;
                } catch (Settings.SettingNotFoundException ex) {
                    TLog.e(TAG, "get button_enable_proximity error: " + ex.getMessage());
                    // When neither setting can be read, the proximity guard is enabled.
                    userEnable = true;
                }
            }

            if (userEnable) {
                try {
                    mScreenGuard = ScreenGuard.createScreenGuard();
                } catch (Exception e) {
                    TLog.e(TAG, "init ScreenGuard failed: " + e.getMessage());
                }
            }
        }

        if (mDimScreenGuard == null) {
            mDimScreenGuard = new GeneralGuard(PowerManager.SCREEN_DIM_WAKE_LOCK);
        }
    }

    /* acquire the screen guards for a call */
    public void turnOnGuard() {
        // Guards are rebuilt if turnOffGuard nulled them, so each call re-reads the proximity
        // settings.
        ensureGuard(getApplicationContext());
        VoipCoreUtil.turnOnGuard(mScreenGuard);
        VoipCoreUtil.turnOnGuard(mDimScreenGuard);
    }

    /* release the screen guards */
    public void turnOffGuard() {
        // Both fields are nulled after release, forcing a fresh build on the next turnOnGuard.
        VoipCoreUtil.turnOffGuard(mScreenGuard);
        mScreenGuard = null;

        VoipCoreUtil.turnOffGuard(mDimScreenGuard);
        mDimScreenGuard = null;
    }

    /**
     * The kernel creates the call with the given callbacks and options; a non-null result is
     * registered with MicroCallActionManager, and any exception is logged and swallowed.
     */
    private void startMicroCall(String calleeId, String calleePN, MicroCallStateChangeCallbackInterface stateChangeCallback,
                                TalkStateChangeCallbackInterface talkChangeCallback, RawRequestCallbackInterface rawRequestCallback,
                                IVoipCore.OutgoingCallOptions options) {
        try {
            if (mKernel != null) {
                TLog.d(TAG, "startMicroCall: userId = " + calleeId + ", phoneNumber = " + calleePN + ", isEcho = " + options.isEchoSeek);
                MicroCallInterface mMicrocall  = mKernel.makeMicroCall(calleeId, calleePN, stateChangeCallback, talkChangeCallback, rawRequestCallback, options);

                if(mMicrocall != null) {
                    MicroCallActionManager.getInst().onMicroCallEstablished(mMicrocall);
                } else {
                    LogUtil.e(TAG, "startMicrocall failed.");
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "start microcall exception " + e.getMessage());
        }
    }

    /**
     * The group call is registered only when the kernel returns one; invite data is saved first,
     * and only when inviteInfo is non-empty, with phone numbers when any were selected.
     */
    private void startGroupCall(String[] callees, String topic, String inviteInfo, String[] phoneNumbers, IGroupNotifyCallback groupStateCallback,
                                IVoipCore.OutgoingCallOptions options) {
        try {
            if (mKernel != null) {
                GroupCallInterface mGroupCallEntity = mKernel.makeGroupCall(callees, topic, groupStateCallback, options);

                if (mGroupCallEntity == null) {
                    LogUtil.w(TAG, "startGroupCall: mGroupCallEntity is null");
                } else {

                    if (!TextUtils.isEmpty(inviteInfo)) {
                        if (phoneNumbers == null || phoneNumbers.length == 0) {
                            InviteUtil.saveLocalGroupInviteData(inviteInfo, mGroupCallEntity);

                        } else {
                            InviteUtil.saveLocalGroupInviteData(inviteInfo, phoneNumbers, mGroupCallEntity);
                        }
                    }
                    MicroCallActionManager.getInst().onMicroCallEstablished(mGroupCallEntity);
                }
            }
        }catch (Exception e) {
            LogUtil.e(TAG, "mGroupCallEntity: exception " + e.getMessage());
        }
    }

    /**
     * On success the order is registration with MicroCallActionManager, then StateEngine, then the
     * UI responder; a null result only logs.
     */
    private void joinGroupCall(String groupid, IGroupNotifyCallback groupStateCallback) {
        try {
            if (mKernel != null) {
                GroupCallInterface mGroupCallEntity = mKernel.joinGroup(groupid, groupStateCallback);

                if(mGroupCallEntity == null) {
                    LogUtil.w(TAG, "joinGroupCall: mGroupCallEntity is null");
                } else {
                    MicroCallActionManager.getInst().onMicroCallEstablished(mGroupCallEntity);
                    StateEngine.getInst().onUserJoinGroup(groupid);
                    MicroCallUIResponder.getInst().onUserJoinGroup(groupid);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "joinGroupCall: exception " + e.getMessage());
        }
    }

    /**
     * All steps are skipped while the kernel is null; otherwise the kernel declines before the
     * manager, state engine and UI are told.
     */
    private void declineGroupInvite(String groupid) {
        try {
            if (mKernel != null) {
                mKernel.declineGroupInvite(groupid);

                MicroCallActionManager.getInst().onGroupCallQuit(groupid);
                StateEngine.getInst().onUserDeclineGroupInvite(groupid);
                MicroCallUIResponder.getInst().onUserDeclineGroup(groupid);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "declineGroupInvite: exception " + e.getMessage());
        }
    }

    /**
     * Delegates entirely to MicroCallActionManager, without the kernel null check the other group
     * actions use.
     */
    private void quitGroup(String groupid) {
        MicroCallActionManager.getInst().quitGroup(groupid, null, false);
    }

    /**
     * A group id with no live group call is ignored.
     */
    private void addGroupMember(String groupid, String[] peerIds) {
        GroupCallInterface groupCall = MicroCallActionManager.getInst().getGroupCallInterface(groupid);
        if (groupCall != null) {
            groupCall.addMember(peerIds);
        }
    }

    /**
     * Needs both a kernel and non-null bytes; a null listener means no progress reports.
     */
    private void startPlayback(byte[] audio_bytes, int sound_id, PlaybackProgressChangeListener listener)   {
        try {
            LogUtil.d(TAG, "startPlayRecordSoundLocal");
            if (mKernel != null) {
                if (audio_bytes != null) {

                    mKernel.startPlayRecordSoundLocal(audio_bytes, sound_id, listener);
                } else {
                    LogUtil.e(TAG, "audioStream is NULL");
                }
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
    }

    private void stopPlayback() {
        try {
            LogUtil.d(TAG, "stopPlayRecordSoundLocal");
            if (mKernel != null) {
                mKernel.stopPlayRecordSoundLocal();
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
    }

    private void clearPlaybackAudioFiles(String peerId) {
        StateEngine.getInst().getPlaybackAudioManager().clearAudioRecord(peerId);
    }

    /**
     * Records under a fixed record id instead of a peer id.
     */
    private void startCustomEmotionVoice() {
        try{
            TLog.d(TAG, "start custom emotion");
            if (mKernel != null) {
                mKernel.startRecord("custom_emotion_record_id");
            } else {
                TLog.e(TAG, "start custom emotion: mKernel is null");
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
    }

    private void stopCustomEmotionVoice() {
        try {
            TLog.d(TAG, "stop Custom Emotion Record");
            if (mKernel != null) {
                mKernel.stopRecord();
            } else {
                TLog.e(TAG, "stop Custom Emotion Record : mKernel is null");
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
    }

    /**
     * Unlike the custom emotion path, calls AudioUtils.recordWillStart before recording under the
     * peer id; both stop paths end with the same stopRecord.
     */
    private void startAsyncRecord(String peerId) {
        try {
            TLog.d(TAG, "startAsyncRecord: peerId = " + peerId);
            if (mKernel != null) {
                AudioUtils.recordWillStart();
                mKernel.startRecord(peerId);
            } else {
                TLog.e(TAG, "startAsyncRecord: mKernel is null");
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
    }

    private void stopAsyncRecord() {
        try {
            TLog.d(TAG, "stopAsyncRecord");
            if (mKernel != null) {
                mKernel.stopRecord();
            } else {
                TLog.e(TAG, "stopAsyncRecord: mKernel is null");
            }
        } catch (Exception e) {
            LogUtil.printStackTrace(e);
        }
    }

    /**
     * Promotes the service with notification id 702.
     */
    private void startForeground(){
        startForeground(702, NotificationCenter.generateForegroundNotification());
    }

    /**
     * Passing true also removes the foreground notification.
     */
    private void stopForeGround(){
        TLog.e("fgdebug","stop fore ground");
        stopForeground(true);
    }

    /**
     * Queues batched sending on mServiceHandler instead of sending inline.
     */
    private void sendMessage(String[] recipients, String content) {
        SendMessageRunnable runnable = new SendMessageRunnable(recipients, content);
        mServiceHandler.post(runnable);
    }

    /**
     * Sends to every recipient in one pass, skipping empty ids; nothing is sent unless the kernel
     * exists and reports online.
     */
    private void sendKernelMessageRealTime(String[] recipients, String content) {
        if (mKernel != null && mKernel.isOnline()) {
            for (int i = 0; i < recipients.length; i++) {
                String recipient = recipients[i];
                if (!TextUtils.isEmpty(recipient)) {
                    if (!recipient.endsWith("@andes.voip.example")) {
                        recipient += "@andes.voip.example";
                    }
                    TLog.d(TAG, "send message for recipient : " + recipient);
                    mKernel.sendMessage(recipient, content);
                }
            }
        }
    }

    /**
     * One timestamp names the stored audio file and is saved with the message; the duration is 0
     * when no kernel exists.
     */
    private void save3DSentEmotionMessage(String pullUrl, String peerId, byte[] fileBuffer) {
        long smsTimeStamp = System.currentTimeMillis();
        String senderId = ContactManager.getInst().getHostUserId();
        long duration  = mKernel != null ? mKernel.getAudioDuration(fileBuffer) : 0;
        String audioFilePath = StateEngine.getInst().getAsyncVoiceManager().
                serializeAsyncVoiceBytesToFile(PeerInfo.generatePeerInfo(peerId), fileBuffer, smsTimeStamp);
        StateEngine.getInst().getAsyncVoiceManager().save3DEmoticonVoiceData(peerId, senderId, audioFilePath, pullUrl, smsTimeStamp, duration,
                                                                                 false, 5);
    }

    /**
     * The emoticon record is saved only while a kernel exists to measure the duration; otherwise
     * it is dropped with a warning.
     */
    private void saveEmoticonMessage(String emojiId, String emojiGroupId, String emoji_title, String pullUrl, String recipient, byte[] fileBuffer) {
        long smsTimeStamp = System.currentTimeMillis();
        String senderId = ContactManager.getInst().getHostUserId();
        if(mKernel != null) {
            long duration  = mKernel.getAudioDuration(fileBuffer);
            TempEmojiUtil.saveEmotionVoiceData(recipient, senderId, emojiId, emojiGroupId, emoji_title, pullUrl, smsTimeStamp, duration, false, 10);
        } else {
            TLog.w(TAG, "saveEmoticonMessage: kernel is null");
        }
    }

    /**
     * The sender id fills both peer and sender arguments, and room, sentence and role are passed
     * as zero.
     */
    private void receive3DEmoticonMessage(String senderId, byte[] fileBuffer, String pullUrl) {
        long smsTimeStamp = System.currentTimeMillis();
        long duration  = mKernel != null ? mKernel.getAudioDuration(fileBuffer) : 0;
        StateEngine.getInst().onOfflineVoice(senderId, senderId, pullUrl,
                smsTimeStamp, (int) duration, 0L, 0L, 0);
    }


    // headset changes are ignored
    private AudioUtils.HeadsetCallback mHeadsetCallback = new AudioUtils.HeadsetCallback() {
        @Override
        public void action(int state, int microphone) {
        }
    };

    /**
     * Each notifyToMainProcess method follows this pattern: it is a no-op without a registered
     * callback, and RemoteException is logged rather than rethrown.
     */
    private void notifyToMainProcessCallLogStatusChange(String peerId, int peerType, int status) {
        try {
            if (mMainProcessCallback != null) mMainProcessCallback.onCallLogStatusChange(peerId, peerType, status);
        } catch (RemoteException e) {
            TLog.printStackTrace(e);
        }
    }

    private void notifyToMainProcessMetaInfoChangeForUser() {
        try {
            if (mMainProcessCallback != null) mMainProcessCallback.onUserMetaInfoChange();
        } catch (RemoteException e) {
            TLog.printStackTrace(e);
        }
    }

    private void notifyToMainProcessMetaInfoChangeForGroup() {
        try {
            if (mMainProcessCallback != null) mMainProcessCallback.onGroupMetaInfoChange();
        } catch (RemoteException e) {
            TLog.printStackTrace(e);
        }
    }

    private void notifyToMainProcessMetaInfoChangeForGlideRequest(String key, String signature) {
        try {
            if (mMainProcessCallback != null) mMainProcessCallback.onGlideRequestInfoChange(key, signature);
        } catch (RemoteException e) {
            TLog.printStackTrace(e);
        }
    }

    private void notifyToMainProcessMessageArrived(String from, String content) {
        try {
            if (mMainProcessCallback != null) mMainProcessCallback.onMessageArrived(from, content);
        } catch (RemoteException e) {
            TLog.printStackTrace(e);
        }
    }

    /**
     * Binder calls arrive off the main thread; the change notices are posted to the main looper so
     * the managers are updated there.
     */
    private class RemoteProcessBinder extends IRemoteProcessBinder.Stub {

        private Handler mHandler = new Handler(Looper.getMainLooper());

        public RemoteProcessBinder() {
        }

        @Override
        public void registerMainProcessBinder(IMainProcessBinder mainProcessBinder) throws RemoteException {
            TLog.d(TAG, "registerMainProcessBinder: mainProcessBinder = " + mainProcessBinder);
            // Replaces any earlier registration; only one callback is kept.
            mMainProcessCallback = mainProcessBinder;
        }

        @Override
        public void unregisterMainProcessBinder(IMainProcessBinder mainProcessBinder) throws RemoteException {
            TLog.d(TAG, "unregisterMainProcessBinder");
            // Clears the slot whichever binder is passed in.
            mMainProcessCallback = null;
        }

        /**
         * User meta data is reloaded before personal info is reread from preferences.
         */
        @Override
        public void onUserMetaInfoChange() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    UserMetaInfoManager.getInst().onNotifiedDataChange();
                    PersonalInfoManager.getInst().loadPersonalInfoFromPrefs();
                }
            });
        }

        @Override
        public void onGroupMetaInfoChange() throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    GroupMetaInfoManager.getInst().onNotifiedDataChange();
                }
            });
        }

        @Override
        public void onGlideRequestInfoChange(final String key, final String signature) throws RemoteException {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    GlideImageLoader.getRequestHelper().onRequestInfoChange(key, signature, true);
                }
            });
        }

        /**
         * Runs directly on the calling binder thread and returns the notifier's current map.
         */
        @Override
        public Map getCurrentCallLogStatusMap() {
            return StateDriver.getInst().getCallLogStatusChangeNotifier().getCurrentCallLogStatusMap();
        }
    }

    /**
     * Sends one message to a recipient list in slices on mServiceHandler, keeping its position in
     * mIndex between runs.
     */
    private class SendMessageRunnable implements Runnable {

        /**
         * Slice size; for 250 recipients, runs send 0-99, 100-199 and 200-249, 500 ms apart.
         */
        private static final int PUSH_COUNT_AT_ONCE_TIME = 100;

        /**
         * Start of the next slice; it begins at 0 and grows by the slice size after each online
         * run.
         */
        private int mIndex;
        private String[] mRecipients;
        private String mContent;

        public SendMessageRunnable(String[] recipients, String content) {
            mRecipients = recipients;
            mContent = content;
        }

        @Override
        public void run() {
            try {
                TLog.d(TAG, "send message with kernel : " + mKernel);
                if (mKernel != null && mKernel.isOnline()) {
                    // Caps the slice end at the array length, so the final slice may be shorter.
                    int temp = mIndex + PUSH_COUNT_AT_ONCE_TIME;
                    int max = temp > mRecipients.length ? mRecipients.length : temp;
                    boolean sendSuccessfully = false;
                    String messageType = PushMessageUtil.getPushMessageType(mContent);
                    for (int i = mIndex; i < max; i++) {
                        String recipient = mRecipients[i];
                        if(!TextUtils.isEmpty(recipient)) {
                            if (!recipient.endsWith("@andes.voip.example")) {
                                recipient += "@andes.voip.example";
                            }
                            TLog.d(TAG, "send message for recipient : " + recipient);
                            mKernel.sendMessage(recipient, mContent);
                            sendSuccessfully = true;
                        }
                    }

                    /* once the newer-user push went out, clear the flag so it is not sent again */
                    if (mIndex == max) {
                        sendSuccessfully = true;
                    }
                    // The flag is cleared only for messages whose type is newer_push.
                    if (sendSuccessfully && "newer_push".equals(messageType)){
                        PrefUtil.setKey("first_register_to_push_friend", false);
                    }
                    LogUtil.d(TAG, "send message with type : " + messageType + "  for current Index : " + mIndex + "  and for all length : " + mRecipients.length);
                    mIndex += PUSH_COUNT_AT_ONCE_TIME;
                    if (mIndex < mRecipients.length) {
                        // Reschedules itself only while recipients remain; a run made while
                        // offline does not reschedule, so the rest of the list is not sent.
                        mServiceHandler.postDelayed(this, 500);
                    }
                } else {
                    TLog.d(TAG, "kernel is null or kernel is ");
                }

            } catch (Exception e) {
                LogUtil.printStackTrace(e);
            }
        }
    }
}
