/*
 * Builds and keeps a pjsua2 SIP account and turns its native callbacks into calls on an
 * EndpointListener. The constructor fills one AccountConfig with identity, registrar, digest
 * credentials, an edge proxy, registration timers, a client-environment header, NAT, media and
 * session-timer settings, then creates the native account. The same config object is kept and
 * changed by updateUserInfo and setEdgeServer, which push it back with modify(), and by
 * registration(), which re-sends its headers. close() frees the config and the account, so it must
 * be the last call. The callbacks parse peer URIs, message bodies and JSON replies before
 * reporting registration, calls, messages, offline voice and dismissed groups.
 */
package com.daltedex.andes.voip.engine;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.voip.AppInfo;
import com.daltedex.andes.voip.UserInfo;
import com.daltedex.andes.voip.VoipConstant;
import com.daltedex.andes.voip.model.PJSIPCSeqManager;
import com.daltedex.andes.voip.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.OnAccountTransportStateParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnQueryMessageResponseParam;
import org.pjsip.pjsua2.OnReceiveOfflineVoiceParam;
import org.pjsip.pjsua2.OnRecoveredCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.OnSystemAlertParam;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.StringMap;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_state;
import org.pjsip.pjsua2.pjsua_sip_timer_use;
import org.pjsip.pjsua2.pjsua_stun_use;

public class PjAccount extends Account {
    public static final String SIP_REGISTRAR_FORMAT = "register.voip.example";
    public static final String SIP_REGISTRAR_DEBUG = "register.voip.example:5916";

    public static final String SIP_INVITE_TARGET_REGISTRAR_FORMAT = "direct.voip.example";
    public static final String SIP_INVITE_TARGET_REGISTRAR_DEBUG = "direct.voip.example:5544";

    public static final String SIP_GROUP_INVITE_TARGET_REGISTRAR_FORMAT = "conference.voip.example";
    public static final String SIP_GROUP_INVITE_TARGET_REGISTRAR_DEBUG = "conference.voip.example:5544";

    /**
     * Used for the RFC 5626 instance ID; the auth token from UserInfo is placed inside the angle
     * brackets.
     */
    private final String SIP_INSTANCEID_FORMAT = "<urn:uuid:%s>";
    private final String SIP_IDURI_FORMAT = "\"%s\" <sip:%s@" +
            SIP_REGISTRAR_FORMAT + ">";

    private final String SIP_PROXY_FORMAT = "sip:%s:%d;transport=tcp;lr";
    private final String SIP_PROXY_DEBUG = "sip:%s:%d;transport=tcp;lr";

    /**
     * Held for the whole life of the account and changed in place by later calls. It is set to
     * null only by close().
     */
    private AccountConfig mAccConfig = new AccountConfig();

    private EndpointListener mCallback = null;

    private ConnectivityManager mConnMgr = null;

    private AppInfo mAppInfo = null;

    /**
     * mCallback, mConnMgr and mAppInfo are set first because updateCustomHeader, called further
     * down, reads mAppInfo and mConnMgr.
     */
    PjAccount(EndpointListener cb, UserInfo userInfo, String edgeAddress, int port,
              AppInfo appInfo, ConnectivityManager connMgr) throws Exception {
        super();

        mCallback = cb;
        mConnMgr = connMgr;
        mAppInfo = appInfo;

        //　注册账号信息
        String tmpUserName;
        if (userInfo.getPhoneNumber() != null) {
            tmpUserName = userInfo.getPhoneNumber();
        } else {
            tmpUserName = userInfo.getUserName();
        }
        mAccConfig.setIdUri(String.format(SIP_IDURI_FORMAT, tmpUserName,
                userInfo.getUserName()));

        // 设置注册地址
        String this_registrar;
        // The debug preference adds port 5916 to the registrar host. Otherwise the bare host is
        // used and the port is left to SIP resolution.
        if (PrefUtil.getKeyBoolean("use_debug_edge_server", false)) {
            this_registrar = "sip:" + SIP_REGISTRAR_DEBUG;
        } else {
            this_registrar = "sip:" + SIP_REGISTRAR_FORMAT;
        }
        mAccConfig.getRegConfig().setRegistrarUri(this_registrar);

        // 认证
        mAccConfig.getSipConfig().getAuthCreds()
                .add(new AuthCredInfo("digest", "*", tmpUserName, 0, userInfo
                        .getPassword()));

        // 设置代理服务器地址
        StringVector proxy = new StringVector();
        if (PrefUtil.getKeyBoolean("use_debug_edge_server", false)) {
            proxy.add(String.format(SIP_PROXY_DEBUG, edgeAddress, port));
        } else {
            proxy.add(String.format(SIP_PROXY_FORMAT, edgeAddress, port));
        }
        mAccConfig.getSipConfig().setProxies(proxy);

        // 设置注册超时时间
        mAccConfig.getRegConfig().setTimeoutSec(VoipConstant.REGISTER_TIMEOUT);

        // 设置注册开始刷新时间
        mAccConfig.getRegConfig().setDelayBeforeRefreshSec(VoipConstant.REGISTER_BEFORE_REFRESH);
        // Sets the registration headers before create(), so the first REGISTER already carries the
        // client-environment header.
        updateCustomHeader();

        // STUN is off for both signalling and media and Contact rewriting is disabled. The client
        // relies on SIP outbound over the TCP edge proxy set above instead.
        mAccConfig.getNatConfig().setSipStunUse(pjsua_stun_use.PJSUA_STUN_USE_DISABLED);
        mAccConfig.getNatConfig().setMediaStunUse(pjsua_stun_use.PJSUA_STUN_USE_DISABLED);
        mAccConfig.getNatConfig().setContactRewriteUse(0);

        // 设置RFC5626的InstanceID
        String outboundInstanceId = String.format(SIP_INSTANCEID_FORMAT, userInfo.getAuthToken());
        mAccConfig.getNatConfig().setSipOutboundInstanceId(outboundInstanceId);
        mAccConfig.getNatConfig().setSipOutboundUse(1);

        //码流是否为断流也保活rtp
        mAccConfig.getMediaConfig().setStreamKaEnabled(true);
        mAccConfig.getMediaConfig().setLockCodecEnabled(false);

        //关闭session timer
        mAccConfig.getCallConfig().setTimerUse(pjsua_sip_timer_use.PJSUA_SIP_TIMER_INACTIVE);

        // Create a local SIP account
        try {
            // The true argument makes this the default pjsua2 account. If creation throws, close()
            // frees the native config and account before the exception is passed on to the caller.
            create(mAccConfig, true);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /**
     * Replaces the registration header list with a new vector holding a single
     * X-DalteDex-Client-Env header, for example manufacturer="M";model="X";nettype=1;netsubtype=0;
     * where the numbers are the Android network type and subtype. When there is no connected
     * active network, the two net fields are left out.
     */
    private void updateCustomHeader() {
        // 增加自定义SIP头：X-DalteDex-Client-Env
        SipHeaderVector regHeaders = new SipHeaderVector();
        SipHeader header = new SipHeader();
        header.setHName("X-DalteDex-Client-Env");

        StringBuilder clientEnv = new StringBuilder();
        clientEnv.append(String.format("manufacturer=\"%s\";model=\"%s\";", mAppInfo.getManufacturer(), mAppInfo.getModel()));

        NetworkInfo ni = mConnMgr.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            clientEnv.append(String.format("nettype=%d;", ni.getType()));
            clientEnv.append(String.format("netsubtype=%d;", ni.getSubtype()));
        }

        header.setHValue(clientEnv.toString());
        regHeaders.add(header);

        mAccConfig.getRegConfig().setHeaders(regHeaders);
    }

    /**
     * Rebuilds the client-environment header first, so that a REGISTER sent after a network change
     * reports the current network. The headers are then pushed to the native account and
     * registration is started. A failure in either step is reported as not registered.
     */
    public void registration() {
        // update all custom header fields
        updateCustomHeader();

        try {
            setRegisterHeaders(mAccConfig.getRegConfig().getHeaders());
            setRegistration(true);
        } catch (Exception e) {
            LogUtil.e("VOIPENGINE", "exception in setRegisterHeaders " + e.getMessage());
            mCallback.onRegisterStateChanged(false);
        }
    }

    /**
     * Rebuilds the proxy list with a single edge entry and applies it with modify(). Unlike
     * updateUserInfo, a failed modify is thrown back to the caller.
     */
    public void setEdgeServer(String edgeAddress, int port) throws Exception {
        // 设置代理服务器地址
        StringVector proxy = new StringVector();
        if (PrefUtil.getKeyBoolean("use_debug_edge_server", false)) {
            proxy.add(String.format(SIP_PROXY_DEBUG, edgeAddress, port));
        } else {
            proxy.add(String.format(SIP_PROXY_FORMAT, edgeAddress, port));
        }
        mAccConfig.getSipConfig().setProxies(proxy);

        // 修改登陆信息
        try {
            modify(mAccConfig);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("VOIPENGINE", "modify account failed" + e.getMessage());
            throw e;
        }
    }

    /**
     * The identity and credentials are built the same way as in the constructor.
     */
    public void updateUserInfo(UserInfo userInfo) {
        //　注册账号信息
        String tmpUserName;
        if (userInfo.getPhoneNumber() != null) {
            tmpUserName = userInfo.getPhoneNumber();
        } else {
            tmpUserName = userInfo.getUserName();
        }
        mAccConfig.setIdUri(String.format(SIP_IDURI_FORMAT, tmpUserName,
                userInfo.getUserName()));

        // 认证
        mAccConfig.getSipConfig().getAuthCreds().clear();
        // The credential list was cleared just before this, so the new password replaces the old
        // entry instead of being added as a second one.
        mAccConfig.getSipConfig().getAuthCreds()
                .add(new AuthCredInfo("digest", "*", tmpUserName, 0,
                        userInfo.getPassword())
                );

        updateCustomHeader();

        // 修改登陆信息
        try {
            // A failure here is only logged, and the changed mAccConfig is kept for the next
            // modify().
            modify(mAccConfig);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("VOIPENGINE", "modify account failed" + e.getMessage());
        }
    }

    /**
     * The null guard means a second call does not delete the config twice. delete() then frees the
     * native account itself.
     */
    public void close() {
        if (mAccConfig != null) {
            mAccConfig.delete();
            mAccConfig = null;
        }

        delete();
    }

    /**
     * Both CSeq hooks hand off to the shared PJSIPCSeqManager singleton, so the numbering is
     * shared across the process and not kept per account.
     */
    @Override
    public int getLocalMessageCSeqImpl() {
        return PJSIPCSeqManager.getInst().getCSeqForNewlySentMessage();
    }

    @Override
    public boolean setRemoteMessageCSeqImpl(int value) {
        return PJSIPCSeqManager.getInst().saveCSeqOfRemoteMessage(value);
    }

    //Notification on registration status change.
    @Override
    public void onRegState(OnRegStateParam prm) {
        super.onRegState(prm);
        LogUtil.i(getClass(), "register prm code:" + prm.getCode());
        LogUtil.i(getClass(), "register reason:" + prm.getReason());
        LogUtil.i(getClass(), "register status:" + prm.getStatus());

        // Maps SIP status codes to listener events: 200 means registered, 403 goes to
        // eventAuthenticateFailed, and 505 to eventUnsupportedVersion. Every other code, including
        // timeouts and 5xx, is reported as not registered.
        if (prm.getCode() == pjsip_status_code.PJSIP_SC_OK) {
            mCallback.onRegisterStateChanged(true);
        } else if (prm.getCode() == pjsip_status_code.PJSIP_SC_FORBIDDEN) {
            mCallback.eventAuthenticateFailed();
        } else if (prm.getCode() == pjsip_status_code.PJSIP_SC_VERSION_NOT_SUPPORTED) {
            mCallback.eventUnsupportedVersion();
        } else {
            mCallback.onRegisterStateChanged(false);
        }

    }

    //Notify Registration when incoming call received.
    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        // Only the call ID is passed on, and the listener is left to build the call object from
        // it.
        super.onIncomingCall(prm);

        mCallback.onIncomingCall(prm.getCallId());
    }


    // Notification about call that has been recovered after stack restart.
    @Override
    public void onRecoveredCall(OnRecoveredCallParam prm) {
        super.onRecoveredCall(prm);
        try {
            Pattern domainPattern = Pattern.compile("@(.*)>");
            Matcher domainMatcher = domainPattern.matcher(prm.getPeerId());
            Pattern peerPattern = Pattern.compile("<sip:(.*)>");
            Matcher peerMatcher = peerPattern.matcher(prm.getPeerId());
            Pattern userIdPattern = Pattern.compile("<sip:(.*)@");
            Matcher userIdMatcher = userIdPattern.matcher(prm.getPeerId());

            if (domainMatcher.find() && peerMatcher.find() && userIdMatcher.find()) {
                String dmn = domainMatcher.group(1);
                String realPeer = peerMatcher.group(1);
                String _1v1UserId = userIdMatcher.group(1);
                LogUtil.i(getClass(), "Domain in peer ID: %s", dmn);
                // The registrar domain and the direct domain both restore a one-to-one call and
                // pass only the user ID. The conference domain restores a group call and passes
                // the full user@domain.
                if (dmn.equalsIgnoreCase(SIP_REGISTRAR_FORMAT)) {
                    mCallback.onRecoveredCall(prm.getCallId(), false, _1v1UserId);
                } else if (dmn.equalsIgnoreCase(SIP_INVITE_TARGET_REGISTRAR_FORMAT)) {
                    mCallback.onRecoveredCall(prm.getCallId(), false, _1v1UserId);
                } else if (dmn.equalsIgnoreCase(SIP_GROUP_INVITE_TARGET_REGISTRAR_FORMAT)) {
                    mCallback.onRecoveredCall(prm.getCallId(), true, realPeer);
                } else {
                    LogUtil.w(getClass(), "Unexpected domain");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.w(getClass(), "Peer ID not found! string: %s", prm.getPeerId());
        }
    }

    //Notification when the account's transport state has changed.
    @Override
    public void onTransportState(OnAccountTransportStateParam prm) {
        super.onTransportState(prm);

        // Only the SHUTDOWN transport state is reported. Other transport states are ignored here.
        if (prm.getState() == pjsip_transport_state.PJSIP_TP_STATE_SHUTDOWN) {
            mCallback.onConnectionLost();
        }
    }

    @Override
    public void onSystemAlert(OnSystemAlertParam prm) {
        super.onSystemAlert(prm);

        LogUtil.d(getClass(), "dev.user: Andes system alert: %s", prm.getMsgBody());
        // X-header names are lowercased with Locale.US so the listener can look them up without
        // caring about case. If two names differ only in case, the later one wins.
        StringMap sm = prm.getXHeaders();
        Map<String, String> xHeaders = new HashMap<>();
        for (String k : sm) {
            xHeaders.put(k.toLowerCase(Locale.US), sm.get(k));
        }

        try {
            //TODO 获取userUri前缀待优化
            String userUri = prm.getFrom();
            // For "\"n\" <sip:u1@host;transport=tcp>" the split gives ["\"n\" ", "u1@host"], so
            // element 1 is the bare address. A From value with no "<sip:" or "<sips:" stays whole.
            String[] strArray = userUri.split("<sip:|<sips:|;transport=|>");
            if (strArray.length >= 2) {
                userUri = strArray[1];
            }
            String decodedString = prm.getMsgBody();
            try {
                // The body is treated as Base64-encoded UTF-8 text. If decoding fails, the raw
                // body from the line above is delivered as it is.
                byte[] decodedData = Base64.decode(prm.getMsgBody(), Base64.DEFAULT);
                decodedString = new String(decodedData, "UTF-8");
            } catch (IllegalArgumentException e) {
                LogUtil.w(getClass(), "Wrong padding");
            } catch (UnsupportedEncodingException e) {
                LogUtil.w(getClass(), "This ridiculous system doesn't support UTF-8!");
            }
            mCallback.onReceiveMessage(userUri, decodedString, xHeaders);

        } catch (Exception e) {
            LogUtil.e(getClass(), "onSystemAlert exception: " + e.getMessage());
        }
    }

    @Override
    public void onReceiveOfflineVoice(OnReceiveOfflineVoiceParam prm) {
        super.onReceiveOfflineVoice(prm);

        // log the info
        LogUtil.d("VOIPENGINE", "dev.user: offline voice: %s", prm.getPullUrl());
        // The timestamp stays 0 when it cannot be parsed, for example when it is null or not
        // numeric, and the voice event is still delivered.
        long ts = 0;
        try {
            ts = Long.parseLong(prm.getTimestamp());
        } catch (Exception e) {
            LogUtil.e("VOIPENGINE", "onReceiveOfflineVoice exception: " + e.getMessage());
        }
        try {
            //TODO 获取 userUri前缀待优化
            String userUri = prm.getFrom();
            String[] strArray = userUri.split("<sip:|<sips:|;transport=|>");
            if (strArray.length >= 2) {
                userUri = strArray[1];
            }
            String owner = prm.getOwner();
            // The owner is trimmed to its bare address the same way as the From value.
            strArray = owner.split("<sip:|<sips:|;transport=|>");
            if (strArray.length >= 2) {
                owner = strArray[1];
            }
            mCallback.onReceiveOfflineVoice(userUri, owner,
                    prm.getPullUrl(), ts,
                    prm.getDuration(), prm.getRoomId(),
                    prm.getSentenceId(), prm.getSenderRole());

        } catch (Exception e) {
            LogUtil.e("VOIPENGINE", "onReceiveOfflineVoice exception: " + e.getMessage());
        }
    }

    @Override
    public void onQueryMessageResponse(OnQueryMessageResponseParam prm) {
        super.onQueryMessageResponse(prm);

        // If getResult throws, the empty body makes the JSON parse fail, and only "JSON parsing
        // failed" is logged.
        String body = "";
        try {
            body = prm.getResult();
            LogUtil.d(getClass(), "onQueryMessageResponse body: " + body);
        } catch (Exception e) {
            LogUtil.e(getClass(), "onQueryMessageResponse exception: " + e.getMessage());
        }

        JSONObject jo = null;
        try {
            // A top-level JSON value that is not an object makes the cast throw, and the second
            // catch handles it. In that case jo stays null.
            jo = (JSONObject) new JSONTokener(body).nextValue();
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        if (jo != null) {
            String operate = jo.optString("operate");
            if (operate != null && operate.equals("query-result")) {
                JSONObject innerJo = jo.optJSONObject("peers-res");
                if (innerJo == null) {
                    LogUtil.w(getClass(), "Invalid server response, peers-res is null");
                } else {
                    Set<String> disposedGroups = new HashSet<>();
                    Iterator<String> it = innerJo.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        if (!innerJo.optBoolean(k, true)) {
                            LogUtil.i(getClass(), "Group %s does not exist any more", k);
                            disposedGroups.add(k + "@" + SIP_GROUP_INVITE_TARGET_REGISTRAR_FORMAT);
                        }
                    }
                    // The listener is called only when at least one group is gone. The set removes
                    // duplicate entries before the array is built.
                    if (!disposedGroups.isEmpty()) {
                        String[] cbparam = disposedGroups.toArray(new String[disposedGroups.size()]);
                        mCallback.eventGroupDismissed(cbparam);
                    }
                }
            } else {
                LogUtil.w(getClass(), "Unexpected server response, operate: %s", String.valueOf(operate));
            }
        } else {
            LogUtil.w(getClass(), "JSON parsing failed");
        }
    }
}
