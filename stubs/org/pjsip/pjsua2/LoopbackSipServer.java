/*
 * Stand-in for the SIP/talk server behind the app's pjsua2 fork (registrar, 1:1 talk relay,
 * group server, MESSAGE relay) and for the peers at the far end of calls. It lives in-process and
 * serves only requests sent through an outbound proxy on a loopback address while the looop tunnel is up;
 * anything else times out, as an unreachable host would. All its state (registration, dialogs,
 * talk floors, groups, messages) comes from what the app sent. Peers that hold an account on the
 * backend answer the INVITEs sent to them (others are refused with 480), join the groups they are
 * invited to and say back in a 1:1 call what they heard; messages for a user who is not registered
 * are kept and handed over when that user registers.
 * Every answer reaches the app as a callback run in Endpoint.libHandleEvents().
 */
package org.pjsip.pjsua2;

import com.daltedex.looop.LooopLA;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LoopbackSipServer {
    static final int RING_MS = 300;
    static final int ANSWER_MS = 300;
    static final int PAUSE_MS = 200;
    static final int PACKET_MS = 20;
    static final int RING_TIMEOUT_MS = 60000;
    static final int MAX_TALK_MS = 30000; // the server ends a talk held longer
    static final String TALK_DOMAIN = "talk.voip.example";
    static final String GROUP_DOMAIN = "conference.voip.example";
    static final String USER_DOMAIN = "register.voip.example"; // the users' id URIs, as the app registers its own
    static final String MEMBER_DOMAIN = "users.talk.example";
    static final String LIVE_DOMAIN = "live.voip.example"; // live rooms: <room id>@LIVE_DOMAIN

    private static final LoopbackSipServer sInstance = new LoopbackSipServer();

    private final Map<Integer, Dialog> mDialogs = new HashMap<>();
    private final Map<String, Group> mGroups = new LinkedHashMap<>();
    private final Map<String, List<String>> mMessages = new HashMap<>();
    /** MESSAGEs kept for users not registered here: {user, from, content type, body} and their X- headers */
    private final Map<String[], Map<String, String>> mKept = new LinkedHashMap<>();
    private final Set<String> mRevoked = new HashSet<>();
    private final Map<String, Live> mLives = new HashMap<>();
    private Account mAccount;
    private int mNextCallId;
    private int mNextGroupId = 1;
    private long mNextRoomId = 1;
    private int mRelayCSeq;

    /** One INVITE dialog between the app and a peer or a group. */
    static final class Dialog {
        final int id;
        final Account account;
        Call call;
        boolean incoming;
        String peerId;
        Group group;
        String remoteUri = "";
        String remoteContact = "";
        String callIdString = "";
        String localTag = "";
        String remoteTag = "";
        pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
        pjsip_status_code lastCode = pjsip_status_code.PJSIP_SC_TRYING;
        String lastReason = "";
        daltedex_talk_state talk = daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE;
        long talkStart;
        boolean peerTalking;
        long roomId;
        long sentences;
        long sendSucc, sendFail, recvSucc, sendPkt, recvPkt;
        long requests, ok2xx, otherRsp;
        final List<String> video = new ArrayList<>();

        Dialog(int id, Account account) {
            this.id = id;
            this.account = account;
        }

        boolean up() {
            return state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
        }

        boolean ended() {
            return state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        }
    }

    /** A group as the group server keeps it; members are keyed by the ids the app sent. */
    static final class Group {
        final String id;
        String name;
        long revision;
        String invitorId;
        final Map<String, JSONObject> members = new LinkedHashMap<>();

        Group(String id) {
            this.id = id;
        }
    }

    public static LoopbackSipServer get() {
        return sInstance;
    }

    /** Forgets everything (between tests). */
    synchronized void reset() {
        mDialogs.clear();
        mGroups.clear();
        mMessages.clear();
        mKept.clear();
        mRevoked.clear();
        mLives.clear();
        mAccount = null;
        mNextCallId = 0;
        mNextGroupId = 1;
        mNextRoomId = 1; // mRelayCSeq goes on: the app keeps the last CSeq it took from the relay
    }

    private static void post(long delayMs, Runnable task) {
        Endpoint ep = Endpoint.instance();
        if (ep != null) {
            ep.post(delayMs, task);
        }
    }

    /** "name" <sip:user@domain;...> or sip:user@domain -> user@domain */
    static String addrOf(String uri) {
        String s = uri == null ? "" : uri;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            s = s.substring(lt + 1, s.indexOf('>', lt) < 0 ? s.length() : s.indexOf('>', lt));
        }
        s = s.replaceFirst("^sips?:", "");
        int semi = s.indexOf(';');
        return semi < 0 ? s : s.substring(0, semi);
    }

    static String userOf(String uri) {
        String addr = addrOf(uri);
        int at = addr.indexOf('@');
        return at < 0 ? addr : addr.substring(0, at);
    }

    private static String displayNameOf(String uri) {
        int q = uri == null ? -1 : uri.indexOf('"');
        return q < 0 ? "" : uri.substring(q + 1, uri.indexOf('"', q + 1));
    }

    private static boolean isLoopback(String proxyUri) {
        String host = addrOf(proxyUri);
        if (host.startsWith("[")) {
            host = host.substring(1, host.indexOf(']'));
        } else if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        return host.startsWith("127.") || host.equals("localhost") || host.equals("::1");
    }

    // ---- registrar ----

    synchronized void register(final Account acc) {
        AccountConfig cfg = acc.mConfig;
        final pjsip_status_code code;
        final String reason;
        if (cfg.mSipConfig.mProxies.mItems.isEmpty() || !isLoopback(cfg.mSipConfig.mProxies.mItems.get(0))
                || !LooopLA.isConnected()) {
            code = pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT;
            reason = "Request Timeout";
        } else if (userOf(cfg.mIdUri).isEmpty() || cfg.mSipConfig.mAuthCreds.mItems.isEmpty()
                || mRevoked.contains(userOf(cfg.mIdUri))) {
            code = pjsip_status_code.PJSIP_SC_FORBIDDEN;
            reason = "Forbidden";
        } else {
            code = pjsip_status_code.PJSIP_SC_OK;
            reason = "OK";
            mAccount = acc;
        }
        acc.mRegistered = code == pjsip_status_code.PJSIP_SC_OK;
        post(0, new Runnable() {
            @Override
            public void run() {
                acc.onRegState(new OnRegStateParam(code, reason, code.swigValue()));
            }
        });
        for (java.util.Iterator<Map.Entry<String[], Map<String, String>>> it = mKept.entrySet().iterator();
             acc.mRegistered && it.hasNext(); ) { // the kept messages are handed over to the user now here
            Map.Entry<String[], Map<String, String>> m = it.next();
            if (m.getKey()[0].equals(userOf(cfg.mIdUri))) {
                deliver(acc, m.getKey()[1], m.getKey()[2], m.getValue(), m.getKey()[3], ++mRelayCSeq);
                it.remove();
            }
        }
    }

    /** The looop tunnel dropped: the registration can no longer be refreshed through it and times out. */
    public void tunnelDown() {
        final Account acc;
        synchronized (this) {
            acc = mAccount;
            mAccount = null;
        }
        if (acc != null) {
            acc.mRegistered = false;
            post(0, new Runnable() {
                @Override
                public void run() {
                    acc.onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT, "Request Timeout",
                            pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT.swigValue()));
                }
            });
        }
    }

    synchronized void unregister(Account acc) {
        acc.mRegistered = false;
        if (mAccount == acc) {
            mAccount = null;
        }
    }

    synchronized void onEndpointDeleted(Endpoint ep) {
        mAccount = null;
        for (Dialog d : mDialogs.values()) {
            d.call = null;
        }
    }

    private String ownId() {
        return mAccount == null ? "" : addrOf(mAccount.mConfig.mIdUri);
    }

    /** The registered user as a group member, named as the app names members (GroupCall: id@users.talk.example). */
    private String memberId() {
        return userOf(ownId()) + "@" + MEMBER_DOMAIN;
    }

    // ---- dialogs ----

    synchronized Dialog dialog(Call call) {
        Dialog d = mDialogs.get(call.mId);
        return d != null ? d : new Dialog(-1, call.mAccount);
    }

    synchronized void bind(Call call, int callId) {
        Dialog d = mDialogs.get(callId);
        if (d != null) {
            d.call = call;
        }
    }

    private Dialog newDialog(Call call) {
        Dialog d = new Dialog(mNextCallId++, call.mAccount);
        d.call = call;
        d.callIdString = "loopback-" + d.id + "-" + System.currentTimeMillis();
        d.localTag = "lt" + d.id;
        d.remoteTag = "rt" + d.id;
        mDialogs.put(d.id, d);
        call.mId = d.id;
        return d;
    }

    private void setState(final Dialog d, pjsip_inv_state state, pjsip_status_code code, String reason, long delayMs) {
        final pjsip_inv_state newState = state;
        final pjsip_status_code newCode = code;
        final String newReason = reason;
        post(delayMs, new Runnable() {
            @Override
            public void run() {
                Call call;
                String contact;
                synchronized (LoopbackSipServer.this) {
                    if (d.ended() || (newState != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
                            && mDialogs.get(d.id) != d)) {
                        return;
                    }
                    d.state = newState;
                    d.lastCode = newCode;
                    d.lastReason = newReason;
                    if (newState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                        d.ok2xx++;
                        d.roomId = mNextRoomId++;
                    } else if (newCode.swigValue() >= 300) {
                        d.otherRsp++;
                    }
                    if (d.ended()) {
                        leaveGroup(d);
                    }
                    call = d.call;
                    contact = d.group != null && d.up() ? "<sip:" + d.group.id + ">" : d.remoteContact;
                }
                if (call != null) {
                    call.onCallState(new OnCallStateParam(contact));
                    if (newState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && d.group != null) {
                        sendGroupData(d.group);
                    }
                }
            }
        });
    }

    synchronized void invite(Call call, String dstUri, SipTxOption tx) {
        Dialog d = newDialog(call);
        d.requests++;
        if (mAccount != call.mAccount) {
            setState(d, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT,
                    "Request Timeout", 0);
            return;
        }
        String addr = addrOf(dstUri);
        String user = userOf(dstUri);
        setState(d, pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_status_code.PJSIP_SC_TRYING, "Trying", 0);
        if (user.equals("new") || addr.endsWith("@" + GROUP_DOMAIN)) {
            Group g = user.equals("new") ? createGroup(tx) : mGroups.get(addr);
            if (g == null || !g.members.containsKey(memberId())) {
                setState(d, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED,
                        pjsip_status_code.PJSIP_SC_CALL_TSX_DOES_NOT_EXIST, "Call Does Not Exist", ANSWER_MS);
                return;
            }
            d.group = g;
            d.remoteUri = "sip:" + g.id;
            setMember(g, memberId(), "MEMBER");
            setState(d, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK, "OK", ANSWER_MS);
            peersJoin(g);
        } else if (!com.daltedex.andes.net.ShadowNetEngine.hasUser(user)) { // no account holds the id: nobody to reach
            setState(d, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE,
                    "Temporarily Unavailable", RING_MS);
        } else {
            d.peerId = user;
            d.remoteUri = "sip:" + user + "@" + TALK_DOMAIN;
            d.remoteContact = "<" + d.remoteUri + ">";
            setState(d, pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING, "Ringing", RING_MS);
            setState(d, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK, "OK",
                    RING_MS + ANSWER_MS);
        }
    }

    synchronized void answer(Call call, pjsip_status_code code) {
        Dialog d = mDialogs.get(call.mId);
        if (d == null || !d.incoming || d.up() || d.ended()) {
            return;
        }
        if (code == pjsip_status_code.PJSIP_SC_OK) {
            // A 200 reports CONNECTING and CONFIRMED back to back with no wait, while pjsip
            // reaches CONFIRMED only after the caller's ACK arrives.
            setState(d, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, code, "OK", 0);
            setState(d, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, code, "OK", 0);
        } else if (code.swigValue() < 200) {
            // Every provisional code is given the reason Ringing, whereas pjsip uses the reason
            // phrase of the code that was sent, such as Session Progress for 183.
            setState(d, pjsip_inv_state.PJSIP_INV_STATE_EARLY, code, "Ringing", 0);
        } else {
            // The reason set in the CallOpParam never reaches this point, so the last reason stays
            // empty; pjsua2's answer sends the reason it is given.
            setState(d, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, "", 0);
        }
    }

    synchronized void hangup(Call call, pjsip_status_code code, String reason) {
        Dialog d = mDialogs.get(call.mId);
        if (d == null || d.ended()) {
            return;
        }
        d.requests++;
        if (d.up()) {
            setState(d, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_status_code.PJSIP_SC_OK,
                    "Normal call clearing", 0);
        } else if (d.incoming) {
            pjsip_status_code c = code != null ? code : pjsip_status_code.PJSIP_SC_DECLINE;
            setState(d, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, c,
                    reason == null || reason.isEmpty() ? "Decline" : reason, 0);
        } else {
            setState(d, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED,
                    "Request Terminated", 0);
        }
    }

    /** The call object goes away: a dialog still up is ended with BYE (or CANCEL), unseen by the app. */
    synchronized void release(Call call) {
        Dialog d = mDialogs.get(call.mId);
        if (d == null || d.call != call) {
            return;
        }
        d.call = null;
        if (!d.ended()) {
            d.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
            d.lastCode = d.up() ? pjsip_status_code.PJSIP_SC_OK : pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED;
            leaveGroup(d);
        }
        mDialogs.remove(d.id);
    }

    synchronized void recover(Call call, String remoteUri, String localTag, String remoteTag, String callId) {
        for (Dialog d : mDialogs.values()) {
            if (d.callIdString.equals(callId) && d.localTag.equals(localTag) && d.remoteTag.equals(remoteTag)
                    && d.up()) {
                d.call = call;
                call.mId = d.id;
                return;
            }
        }
        Dialog d = newDialog(call);
        d.remoteUri = remoteUri;
        setState(d, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, pjsip_status_code.PJSIP_SC_CALL_TSX_DOES_NOT_EXIST,
                "Call Does Not Exist", 0);
    }

    synchronized TalkAudioStat talkAudioStat(Call call) {
        Dialog d = dialog(call);
        TalkAudioStat s = new TalkAudioStat();
        s.setStartSendSucc(d.sendSucc);
        s.setStartSendFail(d.sendFail);
        s.setStartRecvSucc(d.recvSucc);
        s.setStartRecvFail(0);
        s.setSendPkt(d.sendPkt);
        s.setRecvPkt(d.recvPkt);
        return s;
    }

    synchronized SipRequestStat sipRequestStat(Call call) {
        Dialog d = dialog(call);
        SipRequestStat s = new SipRequestStat();
        s.setTotal(d.requests);
        s.setHas2xxResponse(d.ok2xx);
        s.setHasOtherResponse(d.otherRsp);
        s.setNoResponse(Math.max(0, d.requests - d.ok2xx - d.otherRsp));
        return s;
    }

    synchronized SipCallMetadata metaData(Call call) {
        Dialog d = dialog(call);
        SipCallMetadata m = new SipCallMetadata();
        m.setCallId(d.callIdString);
        m.setLocalTag(d.localTag);
        m.setRemoteTag(d.remoteTag);
        m.setRemoteId(d.remoteUri);
        return m;
    }

    // ---- talk floor ----

    private void talkState(final Dialog d, final daltedex_talk_state state, final boolean rx, final int code,
                           final long releaseStatus, long delayMs) {
        post(delayMs, new Runnable() {
            @Override
            public void run() {
                Call call;
                synchronized (LoopbackSipServer.this) {
                    if (!d.up() || d.call == null) {
                        return;
                    }
                    d.talk = state;
                    d.peerTalking = state == daltedex_talk_state.DALTEDEX_TALK_STATE_LISTENING;
                    call = d.call;
                }
                OnTalkStateParam prm = new OnTalkStateParam();
                prm.setTalkState(state);
                prm.setIsRxResponse(rx);
                prm.setCode(code);
                prm.setReason(code == 200 ? "OK" : "");
                prm.setReleaseStatus(releaseStatus);
                prm.setMsgBody("");
                call.onTalkState(prm);
            }
        });
    }

    private void sentence(final Dialog d, final boolean mine, final long start, final int duration,
                          final byte[] audio, long delayMs) {
        post(delayMs, new Runnable() {
            @Override
            public void run() {
                Call call;
                OnRecordAudioParam prm = new OnRecordAudioParam();
                synchronized (LoopbackSipServer.this) {
                    if (!d.up() || d.call == null) {
                        return;
                    }
                    call = d.call;
                    prm.setSentenceId(++d.sentences);
                }
                prm.setIsMine(mine);
                prm.setPlayed(true);
                prm.setStartTime((int) (start / 1000));
                prm.setDuration((duration + 999) / 1000); // whole seconds, as the app keeps and plays a sentence
                prm.setRoomId(d.roomId);
                prm.setAudioBuf(audio);
                prm.setQualityPassed(true);
                call.onRecordAudio(prm);
            }
        });
    }

    synchronized void applyTalk(Call call, boolean acquire) {
        Dialog d = mDialogs.get(call.mId);
        if (d == null || !d.up()) {
            return;
        }
        d.requests++;
        if (acquire) {
            if (d.talk != daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE) {
                return;
            }
            if (d.peerTalking) {
                d.sendFail++;
                d.otherRsp++;
                talkState(d, daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE, true,
                        pjsip_status_code.PJSIP_SC_OTHER_ACQUIRED.swigValue(), 0, 0);
                return;
            }
            d.talk = daltedex_talk_state.DALTEDEX_TALK_STATE_APPLYTALK;
            d.talkStart = System.currentTimeMillis();
            if (Endpoint.instance() != null) {
                Endpoint.instance().recorded(0); // the talk carries only what is heard from now on
            }
            d.sendSucc++;
            d.ok2xx++;
            talkState(d, daltedex_talk_state.DALTEDEX_TALK_STATE_APPLYTALK, false, 0, 0, 0);
            talkState(d, daltedex_talk_state.DALTEDEX_TALK_STATE_TALKING, true, 200, 0, 0);
            final long start = d.talkStart;
            post(MAX_TALK_MS, new Runnable() {
                @Override
                public void run() {
                    synchronized (LoopbackSipServer.this) {
                        if (d.up() && d.talkStart == start && d.talk == daltedex_talk_state.DALTEDEX_TALK_STATE_TALKING) {
                            endTalk(d, false, 0, pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED.swigValue());
                        }
                    }
                }
            });
        } else {
            if (d.talk != daltedex_talk_state.DALTEDEX_TALK_STATE_APPLYTALK
                    && d.talk != daltedex_talk_state.DALTEDEX_TALK_STATE_TALKING) {
                return;
            }
            d.ok2xx++;
            endTalk(d, true, 200, 0);
        }
    }

    /** Whether the app holds the floor of a talk: what the sound device hears goes into it. */
    synchronized boolean holdsFloor() {
        for (Dialog d : mDialogs.values()) {
            if (d.up() && (d.talk == daltedex_talk_state.DALTEDEX_TALK_STATE_APPLYTALK
                    || d.talk == daltedex_talk_state.DALTEDEX_TALK_STATE_TALKING)) {
                return true;
            }
        }
        return false;
    }

    /** The floor is let go (by the app, or by the server at MAX_TALK_MS): what was said is kept and heard. */
    private void endTalk(Dialog d, boolean rx, int code, long releaseStatus) {
        int duration = (int) (System.currentTimeMillis() - d.talkStart);
        d.sendPkt += duration / PACKET_MS;
        d.talk = daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE;
        talkState(d, daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE, rx, code, releaseStatus, 0);
        if (duration <= 0) {
            return;
        }
        Endpoint ep = Endpoint.instance();
        byte[] audio = ep != null ? ep.recorded(duration) : new byte[duration * Endpoint.BYTES_PER_MS];
        sentence(d, true, d.talkStart, duration, audio, 0);
        if (d.peerId != null) {
            peerSays(d, audio, duration, PAUSE_MS);
        }
    }

    /** The peer of a 1:1 call talks: the app listens, then gets the sentence. */
    private void peerSays(final Dialog d, byte[] audio, int duration, long delayMs) {
        d.recvSucc++;
        d.recvPkt += duration / PACKET_MS;
        talkState(d, daltedex_talk_state.DALTEDEX_TALK_STATE_LISTENING, false, 0, 0, delayMs);
        sentence(d, false, System.currentTimeMillis() + delayMs, duration, audio, delayMs + duration);
        talkState(d, daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE, false, 0, 200, delayMs + duration);
    }

    /** Sound played into the call (TalkAudioJNI.startPlayRemote): the floor is held while it plays. */
    synchronized int playRemote(int callId, byte[] audio) {
        Dialog d = mDialogs.get(callId);
        if (d == null || !d.up() || d.talk != daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE || d.peerTalking) {
            return -1;
        }
        int duration = audio == null ? 0 : audio.length / Endpoint.BYTES_PER_MS;
        d.talk = daltedex_talk_state.DALTEDEX_TALK_STATE_RECORD_PLAYING;
        d.sendPkt += duration / PACKET_MS;
        talkState(d, daltedex_talk_state.DALTEDEX_TALK_STATE_RECORD_PLAYING, false, 0, 0, 0);
        talkState(d, daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE, false, 0, 200, duration);
        return 0;
    }

    synchronized void stopPlayRemote() {
        for (Dialog d : mDialogs.values()) {
            if (d.talk == daltedex_talk_state.DALTEDEX_TALK_STATE_RECORD_PLAYING) {
                talkState(d, daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE, false, 0, 200, 0);
            }
        }
    }

    synchronized void videoRequest(Call call, String content) {
        Dialog d = mDialogs.get(call.mId);
        if (d != null) {
            d.requests++;
            d.ok2xx++;
            d.video.add(content);
            JSONObject req = parse(content);
            if ("start-record".equals(req.optString("operate"))) { // the media server hands out a push url
                String tag = "video" + d.id + "-" + d.requests;
                video(d, new JSONObject(), "start-record-result", tag, "rtmp://127.0.0.1/video/" + tag);
            }
        }
    }

    private void video(final Dialog d, JSONObject msg, String operate, String tag, String url) {
        try {
            msg.put("version", "1.0").put("operate", operate).put("tag", tag).put("url", url);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final String body = msg.toString();
        post(0, new Runnable() {
            @Override
            public void run() {
                if (d.call != null) {
                    On3rdPartyVideoParam prm = new On3rdPartyVideoParam();
                    prm.setJsonBody(body);
                    d.call.on3rdPartyVideo(prm);
                }
            }
        });
    }

    /** The peer of the 1:1 call sends a video message (video-start, video-stop, replay...); false when no call is up. */
    public synchronized boolean peerVideo(String peerId, String operate, String tag, JSONObject extra) {
        for (Dialog d : mDialogs.values()) {
            if (peerId.equals(d.peerId) && d.up()) {
                video(d, extra, operate, tag, extra.optString("url"));
                return true;
            }
        }
        return false;
    }

    /** The video requests the app sent in its calls with the peer, oldest first. */
    public synchronized List<String> videoRequestsTo(String peerId) {
        List<String> out = new ArrayList<>();
        for (Dialog d : mDialogs.values()) {
            if (peerId.equals(d.peerId)) {
                out.addAll(d.video);
            }
        }
        return out;
    }

    // ---- groups ----

    private void setMember(Group g, String id, String status) {
        JSONObject m = g.members.get(id);
        try {
            if (m == null) {
                m = new JSONObject();
                m.put("id", id);
                m.put("phone", id.equals(memberId()) ? displayNameOf(mAccount.mConfig.mIdUri) : "");
                m.put("silent", false);
                g.members.put(id, m);
            }
            m.put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        g.revision++;
    }

    private Group createGroup(SipTxOption tx) {
        Group g = new Group((mNextGroupId++) + "@" + GROUP_DOMAIN);
        JSONObject body = parse(tx.field("msgBody"));
        g.name = body.optString("name");
        g.invitorId = memberId();
        setMember(g, memberId(), "MEMBER");
        addMembers(g, body.optJSONArray("member_ids"));
        mGroups.put(g.id, g);
        return g;
    }

    private void addMembers(Group g, JSONArray ids) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (!g.members.containsKey(ids.optString(i))) {
                setMember(g, ids.optString(i), "WAIT");
            }
        }
    }

    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body == null ? "{}" : body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The invited peers accept: each waiting member joins. */
    private void peersJoin(final Group g) {
        post(ANSWER_MS, new Runnable() {
            @Override
            public void run() {
                boolean changed = false;
                synchronized (LoopbackSipServer.this) {
                    for (Map.Entry<String, JSONObject> e : new ArrayList<>(g.members.entrySet())) {
                        if (!e.getKey().equals(memberId()) && "WAIT".equals(e.getValue().optString("status"))) {
                            setMember(g, e.getKey(), "MEMBER");
                            changed = true;
                        }
                    }
                }
                if (changed) {
                    sendGroupData(g);
                }
            }
        });
    }

    private void leaveGroup(Dialog d) {
        if (d.group != null && d.account == mAccount) {
            d.group.members.remove(memberId());
            d.group.revision++;
            if (d.group.members.isEmpty()) {
                mGroups.remove(d.group.id);
            }
        }
    }

    private void groupInfo(Group g, JSONObject body) {
        Call call = null;
        synchronized (this) {
            for (Dialog d : mDialogs.values()) {
                if (d.group == g && d.up() && d.call != null) {
                    call = d.call;
                }
            }
        }
        if (call != null) {
            OnGroupInfoParam prm = new OnGroupInfoParam();
            prm.setCode(200);
            prm.setReason("OK");
            prm.setMsgBody(body.toString().getBytes());
            call.onReceiveGroupInfo(prm);
        }
    }

    private JSONObject groupJson(Group g, String operate) {
        JSONObject o = new JSONObject();
        try {
            o.put("version", "1.0");
            o.put("operate", operate);
            o.put("revision", g.revision);
            o.put("name", g.name);
            o.put("invitor_id", g.invitorId);
            JSONArray members = new JSONArray();
            for (JSONObject m : g.members.values()) {
                members.put(new JSONObject(m.toString()));
            }
            o.put("members", members);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private void sendGroupData(Group g) {
        JSONObject data;
        synchronized (this) {
            data = groupJson(g, "data");
        }
        groupInfo(g, data);
    }

    /** In-dialog group requests: add-member, set (name), set-profile (silent). */
    synchronized void groupRequest(Call call, SipTxOption tx) {
        final Dialog d = mDialogs.get(call.mId);
        if (d == null || d.group == null) {
            return;
        }
        d.requests++;
        d.ok2xx++;
        final Group g = d.group;
        JSONObject body = parse(tx.field("msgBody"));
        String operate = body.optString("operate");
        if (operate.equals("add-member")) {
            addMembers(g, body.optJSONArray("member_ids"));
            g.invitorId = memberId();
            post(0, new Runnable() {
                @Override
                public void run() {
                    sendGroupData(g);
                }
            });
            peersJoin(g);
        } else if (operate.equals("set")) {
            g.name = body.optString("name");
            g.revision++;
            post(0, new Runnable() {
                @Override
                public void run() {
                    sendGroupData(g);
                }
            });
        } else if (operate.equals("set-profile") && g.members.containsKey(memberId())) {
            final boolean silent = body.optBoolean("silent");
            try {
                g.members.get(memberId()).put("silent", silent);
                final JSONObject rsp = new JSONObject().put("version", "1.0").put("operate", "set-profile")
                        .put("silent", silent);
                post(0, new Runnable() {
                    @Override
                    public void run() {
                        groupInfo(g, rsp);
                    }
                });
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    synchronized void declineGroup(Call call, String groupUri) {
        Group g = mGroups.get(addrOf(groupUri));
        if (g != null && g.members.remove(memberId()) != null) {
            g.revision++;
        }
    }

    // ---- live rooms ----

    /** A live room as the live server keeps it: the stream, its likes, audience and comments. */
    static final class Live {
        String status = "STOP";
        String url = "";
        int likes;
        final Set<String> audience = new HashSet<>();
        final JSONArray comments = new JSONArray();
        /** the registered user is in the room as its audience */
        boolean watched;
    }

    private Live liveOf(String room) {
        Live l = mLives.get(room);
        if (l == null) {
            l = new Live();
            mLives.put(room, l);
        }
        return l;
    }

    /** What the live server does with a request sent to a room. */
    private void live(String room, JSONObject req) {
        Live l = liveOf(room);
        String op = req.optString("operate");
        if ("live-record-apply".equals(op)) {
            l.url = "rtmp://127.0.0.1/live/" + room;
            liveSend(room, l, "live-record-apply", l.comments);
        } else if ("live-record-status".equals(op)) {
            l.status = req.optString("status");
        } else if ("live-join".equals(op)) {
            l.watched = true;
            l.audience.add(ownId());
            liveSend(room, l, "live-record-status", l.comments);
        } else if ("live-quit".equals(op)) {
            l.watched = false;
            l.audience.remove(ownId());
        } else if ("live-like".equals(op)) {
            l.likes += req.optInt("count");
        } else if ("live-comment".equals(op)) {
            l.comments.put(req.optJSONObject("comment"));
            liveSend(room, l, "live-comment", new JSONArray().put(req.optJSONObject("comment")));
        }
    }

    private void liveSend(String room, Live l, String op, JSONArray comments) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("operate", op).put("room_id", room).put("status", l.status).put("url", l.url).put("like", l.likes)
                    .put("audience", l.audience.size()).put("comment", comments);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        deliver(mAccount, "<sip:" + room + "@" + LIVE_DOMAIN + ">", "text/plain", new HashMap<String, String>(),
                msg.toString(), ++mRelayCSeq);
    }

    /** The host of a room (on another phone) starts, pauses or stops the stream; the audience here is told. */
    public synchronized void liveStream(String room, String status) {
        Live l = liveOf(room);
        l.status = status;
        l.url = "rtmp://127.0.0.1/live/" + room;
        if (l.watched && mAccount != null) {
            liveSend(room, l, "live-record-status", new JSONArray());
        }
    }

    /** Someone else (a user id) comes into the room to watch. */
    public synchronized void liveJoin(String room, String userId) {
        liveOf(room).audience.add(userId);
    }

    /** The user ids watching the room (the registered user among them while it is in). */
    public synchronized List<String> liveAudience(String room) {
        List<String> ids = new ArrayList<>();
        for (String id : liveOf(room).audience) {
            ids.add(userOf(id));
        }
        return ids;
    }

    /** Someone else in the room comments and likes; the registered user is told (a user not in the room leaves it). */
    public synchronized void liveComment(String room, String userId, String nickname, String text, int likes) {
        Live l = liveOf(room);
        l.likes += likes;
        JSONObject c = new JSONObject();
        try {
            c.put("user_id", userId).put("nick_name", nickname).put("head_image_url", "").put("text",
                    Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        l.comments.put(c);
        if (mAccount != null) {
            liveSend(room, l, "live-comment", new JSONArray().put(c));
        }
    }

    // ---- messages ----

    synchronized void message(Account from, SipTxOption tx, int cseq) {
        String target = addrOf(tx.field("targetUri"));
        final String body = tx.field("msgBody");
        final Account to = mAccount;
        final Map<String, String> xHeaders = new LinkedHashMap<>();
        for (SipHeader h : tx.getHeaders().mItems) {
            if (h.mName != null && h.mName.startsWith("X-")) {
                xHeaders.put(h.mName, h.mValue);
            }
        }
        if (to == null || !userOf(target).equals(userOf(ownId()))) {
            List<String> inbox = mMessages.get(userOf(target));
            if (inbox == null) {
                inbox = new ArrayList<>();
                mMessages.put(userOf(target), inbox);
            }
            inbox.add(body);
            if (target.endsWith("@" + LIVE_DOMAIN)) {
                live(userOf(target), parse(body));
            } else {
                mKept.put(new String[]{userOf(target), from.getInfo().getUri(), String.valueOf(tx.field("contentType")),
                        body}, xHeaders);
            }
            return;
        }
        deliver(to, from.getInfo().getUri(), String.valueOf(tx.field("contentType")), xHeaders, body, cseq);
    }

    private void deliver(final Account to, final String fromUri, final String contentType,
                         final Map<String, String> xHeaders, final String body, final int seq) {
        post(0, new Runnable() {
            @Override
            public void run() {
                if (!to.setRemoteMessageCSeqImpl(seq)) {
                    return;
                }
                if (contentType.contains("schema=talk")) {
                    JSONObject o = parse(body);
                    OnReceiveOfflineVoiceParam prm = new OnReceiveOfflineVoiceParam();
                    prm.setFrom(fromUri);
                    prm.setOwner(o.optString("owner", fromUri));
                    prm.setPullUrl(o.optString("download-url"));
                    prm.setDuration(o.optInt("duration"));
                    prm.setTimestamp(o.optString("timestamp"));
                    prm.setRoomId(o.optLong("room-id"));
                    prm.setSentenceId(o.optLong("sentence-id"));
                    prm.setSenderRole(o.optInt("sender-role"));
                    to.onReceiveOfflineVoice(prm);
                } else {
                    OnSystemAlertParam prm = new OnSystemAlertParam();
                    prm.setFrom(fromUri);
                    prm.setMsgBody(Base64.getEncoder().encodeToString(String.valueOf(body).getBytes()));
                    for (Map.Entry<String, String> e : xHeaders.entrySet()) {
                        prm.getXHeaders().set(e.getKey(), e.getValue());
                    }
                    to.onSystemAlert(prm);
                }
            }
        });
    }

    synchronized void query(final Account acc, String destUri, String content) {
        JSONArray ids = parse(content).optJSONArray("peers-id");
        boolean groups = addrOf(destUri).endsWith("group.voip.example");
        final JSONObject rsp = new JSONObject();
        try {
            JSONObject res = new JSONObject();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                String id = ids.optString(i);
                res.put(id, groups ? mGroups.containsKey(id + "@" + GROUP_DOMAIN) : true);
            }
            rsp.put("version", "1.0").put("operate", "query-result").put("peers-res", res);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(0, new Runnable() {
            @Override
            public void run() {
                OnQueryMessageResponseParam prm = new OnQueryMessageResponseParam();
                prm.setResult(rsp.toString());
                acc.onQueryMessageResponse(prm);
            }
        });
    }

    // ---- what the peers do (for tests and the start harness) ----

    /** A peer calls the registered user; false when nobody is registered here. */
    public synchronized boolean callFromPeer(String peerId, String phoneNumber) {
        final Account acc = mAccount;
        if (acc == null) {
            return false;
        }
        final Dialog d = new Dialog(mNextCallId++, acc);
        d.incoming = true;
        d.peerId = peerId;
        d.callIdString = "loopback-" + d.id + "-" + System.currentTimeMillis();
        d.localTag = "lt" + d.id;
        d.remoteTag = "rt" + d.id;
        d.remoteUri = "sip:" + peerId + "@" + TALK_DOMAIN;
        d.remoteContact = "\"" + phoneNumber + "\" <" + d.remoteUri + ">";
        d.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        Endpoint ep = Endpoint.instance();
        if (ep != null && ep.isBusy()) {
            return true;
        }
        mDialogs.put(d.id, d);
        post(0, new Runnable() {
            @Override
            public void run() {
                acc.onIncomingCall(new OnIncomingCallParam(d.id));
            }
        });
        post(RING_TIMEOUT_MS, new Runnable() {
            @Override
            public void run() {
                synchronized (LoopbackSipServer.this) {
                    if (!d.up() && !d.ended()) { // the peer gives up when nobody answers
                        setState(d, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED,
                                pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED, "Request Terminated", 0);
                    }
                }
            }
        });
        return true;
    }

    /** The peer of the 1:1 call says something for the given time; false when no call with it is up. */
    public synchronized boolean peerTalk(String peerId, int durationMs) {
        for (Dialog d : mDialogs.values()) {
            if (peerId.equals(d.peerId) && d.up() && !d.peerTalking
                    && d.talk == daltedex_talk_state.DALTEDEX_TALK_STATE_IDLE) {
                d.peerTalking = true;
                peerSays(d, new byte[durationMs * Endpoint.BYTES_PER_MS], durationMs, 0);
                return true;
            }
        }
        return false;
    }

    /** The peer hangs up (or cancels) its call with the registered user. */
    public synchronized boolean peerHangup(String peerId) {
        for (Dialog d : mDialogs.values()) {
            if (peerId.equals(d.peerId) && !d.ended()) {
                setState(d, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, d.up() ? pjsip_status_code.PJSIP_SC_OK
                        : pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED, d.up() ? "Normal call clearing"
                        : "Request Terminated", 0);
                return true;
            }
        }
        return false;
    }

    /** A peer creates a group with the registered user and invites it; returns the group id. */
    public synchronized String inviteToGroup(String peerId, String phoneNumber, String groupName) {
        if (mAccount == null) {
            return null;
        }
        final Group g = new Group((mNextGroupId++) + "@" + GROUP_DOMAIN);
        g.name = groupName;
        g.invitorId = peerId + "@" + MEMBER_DOMAIN;
        setMember(g, g.invitorId, "MEMBER");
        setMember(g, memberId(), "WAIT");
        mGroups.put(g.id, g);
        final JSONObject invite = groupJson(g, "invite");
        try {
            invite.put("invitor_phone", phoneNumber);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(0, new Runnable() {
            @Override
            public void run() {
                Endpoint ep = Endpoint.instance();
                if (ep != null) {
                    OnGroupMessageParam prm = new OnGroupMessageParam();
                    prm.setContact("<sip:" + g.id + ">");
                    prm.setMsgBody(invite.toString().getBytes());
                    ep.onReceiveGroupMessage(prm);
                }
            }
        });
        return g.id;
    }

    /** A peer quits the group; a group that nobody is joined to any more is dissolved. */
    public synchronized void peerQuitGroup(String peerId, String groupId) {
        final Group g = mGroups.get(groupId);
        if (g == null || g.members.remove(peerId + "@" + MEMBER_DOMAIN) == null) {
            return;
        }
        g.revision++;
        for (JSONObject m : g.members.values()) {
            if ("MEMBER".equals(m.optString("status"))) {
                post(0, new Runnable() {
                    @Override
                    public void run() {
                        sendGroupData(g);
                    }
                });
                return;
            }
        }
        mGroups.remove(groupId);
    }

    /** A peer sends the registered user a MESSAGE (schema=talk: a voice message); false when nobody is registered here. */
    public synchronized boolean peerMessage(String peerId, String contentType, String body) {
        if (mAccount == null) {
            return false;
        }
        deliver(mAccount, "<sip:" + peerId + "@" + USER_DOMAIN + ">", contentType, new HashMap<String, String>(), body,
                ++mRelayCSeq);
        return true;
    }

    /** The user's password is no longer valid (changed elsewhere): its next REGISTER is refused with 403. */
    public synchronized void revokeCredentials(String userId) {
        mRevoked.add(userId);
    }

    /** Whether a 1:1 call between the registered user and the peer still rings or is up. */
    public synchronized boolean inCallWith(String peerId) {
        for (Dialog d : mDialogs.values()) {
            if (peerId.equals(d.peerId) && !d.ended()) {
                return true;
            }
        }
        return false;
    }

    /** Bodies of the MESSAGEs sent to a user who is not on this device, oldest first. */
    public synchronized List<String> messagesTo(String userId) {
        List<String> inbox = mMessages.get(userId);
        return inbox == null ? new ArrayList<String>() : new ArrayList<>(inbox);
    }
}
