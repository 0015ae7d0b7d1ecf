/*
 * Collects diagnostics for one VoIP call in a mutable record and serializes them to JSON. The
 * constructor snapshots device and network details and stamps inviteStartTime with the current
 * clock, so the object should be created as the call starts. Call handling then fills in the call
 * ID, flows, state, timestamps and counters through setters and the two append methods.
 * toJsonString turns the record into one JSON text, and toString gives a fuller debug dump.
 */
package com.daltedex.andes.voip;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.utils.ChannelCodeUtils;
import com.daltedex.andes.voip.util.EdgeSelector;
import com.daltedex.andes.voip.util.LogUtil;
import com.daltedex.andes.utils.NetworkUtil;

import org.json.JSONObject;

public class VoipCallStat {
    //call_type:0表示呼出，1表示呼入，2表示恢复
    public static final int VOIPCALL_OUTGOING = 0;
    public static final int VOIPCALL_INCOMING = 1;
    public static final int VOIPCALL_RECOVERED = 2;

    //voipcall status
    public static final String VOIPCALL_STATE_BEFOREINVITE = "before invite";
    public static final String VOIPCALL_STATE_BEFORERINGING = "before ringing";
    public static final String VOIPCALL_STATE_RINGING = "ringing";
    public static final String VOIPCALL_STATE_TALKING = "talking";
    
    //isAnswer
    public static final int VOIPCALL_NOANSWERED = 0;
    public static final int VOIPCALL_ANSWERED = 1;


    //使用当前类记录通话统计数据

    private int callType;          //call_type:0表示呼出，1表示呼入，2表示恢复
    private String callId;         //通话ID
    private String statusFlow;    //主要记录重要的SIP消息通话等状态
    private String infoFlow;       //主要记录注册等不是很重要的SIP交互和HTTP请求
    /**
     * Set to an empty string in the constructor and has no setter, so it stays empty; it appears
     * in toString but not in toJsonString.
     */
    private String userId;      //核心用户ID
    private String caller;        //主叫方
    private String callee;        //被叫方
    /**
     * Empty rather than null after construction when NetworkUtil reports no BSSID; only
     * setWifiBssid can put null here.
     */
    private String wifiBssid;
    private String networkName;
    private int networkType;
    private String edgeIp;      //当前选择的Edge IP地址
    /**
     * Read from TelephonyManager.getDeviceId in the constructor.
     */
    private String imei;
    private int appversion;
    private String channelcode;
    private String macAddress;

    private String lastState = VOIPCALL_STATE_BEFOREINVITE;        //最后的通话状态，用以记录最后的退出点
    private String finalBev;       //最后的bev结束状态
    private int isAnswer = VOIPCALL_NOANSWERED;     //是否得到了被叫的响应

    /**
     * Only this timestamp is filled automatically, with System.currentTimeMillis at construction;
     * ring, talk and finish times stay 0 until their setters run, so a 0 in the output means that
     * setter was never called.
     */
    private long inviteStartTime = 0;       //发出invite电话时间
    private long ringStartTime = 0;        //收到ringing时间
    private long talkStartTime = 0;        //进入talking时间
    private long finishTime = 0;           //电话结束时间

    /**
     * These counters are replaced wholesale by their setters, not incremented here, so callers
     * must pass running totals.
     */
    private long talkSendSuccCount = 0;     //talking过程中Voice包发送成功数目
    private long talkSendFailCount = 0;     //talking过程中Voice包发送失败数目
    private long talkRecvSuccCount = 0;     //talking过程中Voice包接收成功数目
    private long talkRecvFailCount = 0;     //talking过程中Voice包接收失败数目

    /**
     * Like the voice counters, set only through setters; nothing here checks that sipReqTotal
     * covers the response and no-response counts.
     */
    private long sipReqTotal = 0;   //发出的SIP请求总数
    private long sip2xxRsp = 0;     //收到的SIP 2xx响应
    private long sipOtherRsp = 0;       //收到的SIP 其他响应
    private long sipNoRsp = 0;      //发出的SIP请求，没有响应的数目

    /**
     * Stays null until a non-null value reaches setVoipCallQuality; while null, toJsonString
     * leaves out rxTol and txTol.
     */
    private VoipCallQuality voipCallQuality;



    /**
     * Resets every field, then gathers device data, which needs TPApplication's context to be
     * available and reads the telephony service; the last step marks the invite start time.
     */
    public VoipCallStat() {
        LogUtil.d("VOIPENGINE", "voipCallstat create");
        this.callType = VOIPCALL_OUTGOING;
        this.statusFlow = "";
        this.infoFlow = "";
        this.userId  = "";
        this.caller = "";
        this.callee = "";
        this.lastState = VOIPCALL_STATE_BEFOREINVITE;
        this.finalBev = "";
        this.isAnswer = VOIPCALL_NOANSWERED;
        this.inviteStartTime = 0;
        this.ringStartTime = 0;
        this.talkStartTime = 0;
        this.finishTime = 0;
        this.talkSendSuccCount = 0;
        this.talkSendFailCount = 0;
        this.talkRecvSuccCount = 0;
        this.talkRecvFailCount = 0;
        this.sipReqTotal = 0;
        this.sip2xxRsp = 0;
        this.sipOtherRsp = 0;
        this.sipNoRsp = 0;
        Context context = TPApplication.getAppContext();

        networkName = NetworkUtil.getNetName();
        networkType = NetworkUtil.getNetworkPlatType();
        // getDeviceId requires the READ_PHONE_STATE permission; without it the platform throws a
        // SecurityException and construction fails.
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        imei = manager.getDeviceId();
        wifiBssid = "";

        // Falling back to an empty string keeps the BSSID and MAC non-null in the JSON after
        // construction.
        if (null != NetworkUtil.getWifiBssid()) {
            wifiBssid = NetworkUtil.getWifiBssid();
        }
        edgeIp = "";
        appversion = TPApplication.getCurVersionCode();
        channelcode = ChannelCodeUtils.getChannelCode(context);
        macAddress = "";
        if (null != NetworkUtil.getWifiMacAddress()) {
            macAddress = NetworkUtil.getWifiMacAddress();
        }
        // Replaces the empty value set above with the host address text of the edge EdgeSelector
        // selected last.
        edgeIp = EdgeSelector.getLastSelectEdge().getAddress().getHostAddress();
        this.inviteStartTime = System.currentTimeMillis();
        LogUtil.d("VOIPENGINE", "voipCallstat create end");
    }

    public String getCallId() {
        return callId;
    }

    /**
     * Stores the ID with one trailing "_1" removed, then splits the original ID on "_" for caller
     * and callee. For "A_B_1" the regex "_1$" leaves callId "A_B", and the second split gives
     * ["A", "B", "1"], so caller is A and callee is B; an ID not ending in "_1" is kept whole. If
     * the ID is exactly "_1", the split returns an empty array and the else branch keeps it
     * unchanged. A null ID throws NullPointerException.
     */
    public void setCallId(String callId) {
        String[] strArray = callId.split("_1$");
        if (strArray.length >= 1) {
            this.callId = strArray[0];
        } else {
            this.callId = callId;
        }

        //设置主叫和被叫
        strArray = callId.split("_");
        // With no underscore, caller and callee keep their previous values: empty for a new
        // record, or whatever setCaller and setCallee stored.
        if (strArray.length >= 2) {
            this.caller = strArray[0];
            this.callee = strArray[1];
        }
    }

    public String getStatusFlow() {
        return statusFlow;
    }

    /**
     * Appends one entry plus a "|" terminator, so adding "invite" then "ringing" gives
     * "invite|ringing|" with a trailing bar; setStatusFlow replaces the whole string instead.
     */
    public void addStatusFlow(String statusFlow) {
        this.statusFlow += statusFlow + "|";
    }


    public void setStatusFlow(String statusFlow) {
        this.statusFlow = statusFlow;
    }

    public String getInfoFlow() {
        return infoFlow;
    }

    /**
     * Uses the same "|"-terminated format as addStatusFlow, but for the separate info string.
     */
    public void addInfoFlow(String infoFlow) {
        this.infoFlow += infoFlow  + "|";
    }

    public void setInfoFlow(String infoFlow) {
        this.infoFlow = infoFlow;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public String getWifiBssid() {
        return wifiBssid;
    }

    public void setWifiBssid(String wifiBssid) {
        this.wifiBssid = wifiBssid;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public int getAppversion() {
        return appversion;
    }

    public void setAppversion(int appversion) {
        this.appversion = appversion;
    }

    public String getChannelcode() {
        return channelcode;
    }

    public void setChannelcode(String channelcode) {
        this.channelcode = channelcode;
    }

    public String getEdgeIp() {
        return edgeIp;
    }

    public void setEdgeIp(String edgeIp) {
        this.edgeIp = edgeIp;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getLastState() {
        return lastState;
    }

    /**
     * Accepts any string; the VOIPCALL_STATE_* constants are the values this class defines for it.
     */
    public void setLastState(String lastState) {
        this.lastState = lastState;
    }

    public String getFinalBev() {
        return finalBev;
    }

    public void setFinalBev(String finalBev) {
        this.finalBev = finalBev;
    }

    public int getIsAnswer() {
        return isAnswer;
    }

    public void setIsAnswer(int isAnswer) {
        this.isAnswer = isAnswer;
    }

    public long getInviteStartTime() {
        return inviteStartTime;
    }

    public void setInviteStartTime(long inviteStartTime) {
        this.inviteStartTime = inviteStartTime;
    }

    public long getRingStartTime() {
        return ringStartTime;
    }

    public void setRingStartTime(long ringStartTime) {
        this.ringStartTime = ringStartTime;
    }

    public long getTalkStartTime() {
        return talkStartTime;
    }

    public void setTalkStartTime(long talkStartTime) {
        this.talkStartTime = talkStartTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(long finishTime) {
        this.finishTime = finishTime;
    }

    public long getTalkSendSuccCount() {
        return talkSendSuccCount;
    }

    public void setTalkSendSuccCount(long talkSendSuccCount) {
        this.talkSendSuccCount = talkSendSuccCount;
    }

    public long getTalkSendFailCount() {
        return talkSendFailCount;
    }

    public void setTalkSendFailCount(long talkSendFailCount) {
        this.talkSendFailCount = talkSendFailCount;
    }

    public long getTalkRecvSuccCount() {
        return talkRecvSuccCount;
    }

    public void setTalkRecvSuccCount(long talkRecvSuccCount) {
        this.talkRecvSuccCount = talkRecvSuccCount;
    }

    public long getTalkRecvFailCount() {
        return talkRecvFailCount;
    }

    public void setTalkRecvFailCount(long talkRecvFailCount) {
        this.talkRecvFailCount = talkRecvFailCount;
    }

    public long getSipReqTotal() {
        return sipReqTotal;
    }

    public void setSipReqTotal(long sipReqTotal) {
        this.sipReqTotal = sipReqTotal;
    }

    public long getSip2xxRsp() {
        return sip2xxRsp;
    }

    public void setSip2xxRsp(long sip2xxRsp) {
        this.sip2xxRsp = sip2xxRsp;
    }

    public long getSipOtherRsp() {
        return sipOtherRsp;
    }

    public void setSipOtherRsp(long sipOtherRsp) {
        this.sipOtherRsp = sipOtherRsp;
    }

    public long getSipNoRsp() {
        return sipNoRsp;
    }

    public void setSipNoRsp(long sipNoRsp) {
        this.sipNoRsp = sipNoRsp;
    }

    public VoipCallQuality getVoipCallQuality() {
        return voipCallQuality;
    }

    /**
     * Ignores null, so once a quality object is stored this setter cannot clear it.
     */
    public void setVoipCallQuality(VoipCallQuality voipCallQuality) {
        if (voipCallQuality != null) {
            this.voipCallQuality = voipCallQuality;
        }
    }

    /**
     * Dumps every field, including userId and the quality object's own toString, which
     * toJsonString leaves out or reduces to two totals.
     */
    @Override
    public String toString() {
        return "VoipCallStat{" +
                "callType=" + callType +
                ", callId='" + callId + '\'' +
                ", statusFlow='" + statusFlow + '\'' +
                ", infoFlow='" + infoFlow + '\'' +
                ", userId='" + userId + '\'' +
                ", caller='" + caller + '\'' +
                ", callee='" + callee + '\'' +
                ", wifiBssid='" + wifiBssid + '\'' +
                ", networkName='" + networkName + '\'' +
                ", networkType=" + networkType +
                ", edgeIp='" + edgeIp + '\'' +
                ", imei='" + imei + '\'' +
                ", appversion=" + appversion +
                ", channelcode='" + channelcode + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", lastState='" + lastState + '\'' +
                ", finalBev='" + finalBev + '\'' +
                ", isAnswer=" + isAnswer +
                ", inviteStartTime=" + inviteStartTime +
                ", ringStartTime=" + ringStartTime +
                ", talkStartTime=" + talkStartTime +
                ", finishTime=" + finishTime +
                ", talkSendSuccCount=" + talkSendSuccCount +
                ", talkSendFailCount=" + talkSendFailCount +
                ", talkRecvSuccCount=" + talkRecvSuccCount +
                ", talkRecvFailCount=" + talkRecvFailCount +
                ", sipReqTotal=" + sipReqTotal +
                ", sip2xxRsp=" + sip2xxRsp +
                ", sipOtherRsp=" + sipOtherRsp +
                ", sipNoRsp=" + sipNoRsp +
                ", voipCallQuality=" + voipCallQuality +
                '}';
    }

    /**
     * Several JSON keys differ from the field names (channel, ver, edge, mac, isAnswered,
     * inviteStart, talkSendSucc and others), and readers of the output depend on these literal
     * keys. Any exception while building is logged and yields an empty string instead of
     * propagating.
     */
    public String toJsonString() {
        if (this != null) {
            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("callType", callType);
                jsonObject.put("callId", callId);
                jsonObject.put("statusFlow", statusFlow);
                jsonObject.put("infoFlow", infoFlow);

                jsonObject.put("caller", caller);
                jsonObject.put("callee", callee);
                jsonObject.put("channel", channelcode);
                jsonObject.put("ver", appversion);
                jsonObject.put("imei", imei);
                jsonObject.put("edge", edgeIp);

                jsonObject.put("mac", macAddress);
                jsonObject.put("networkName", networkName);
                jsonObject.put("networkType", networkType);
                jsonObject.put("wifiBssid", wifiBssid);

                jsonObject.put("lastState", lastState);
                jsonObject.put("finalBev", finalBev);
                jsonObject.put("isAnswered", isAnswer);

                jsonObject.put("inviteStart", inviteStartTime);
                jsonObject.put("talkStart", talkStartTime);
                jsonObject.put("ringStart", ringStartTime);
                jsonObject.put("finishTime", finishTime);


                jsonObject.put("talkSendSucc", talkSendSuccCount);
                jsonObject.put("talkSendFail", talkSendFailCount);
                jsonObject.put("talkRecvSucc", talkRecvSuccCount);
                jsonObject.put("talkRecvFail", talkRecvFailCount);

                jsonObject.put("sipReqTotal", sipReqTotal);
                jsonObject.put("sip2xxRsp", sip2xxRsp);
                jsonObject.put("sipOtherRsp", sipOtherRsp);
                jsonObject.put("sipNoRsp", sipNoRsp);

                // Only the receive and transmit totals of the quality object are exported, and
                // only when one was set.
                if (voipCallQuality != null) {
                    jsonObject.put("rxTol", voipCallQuality.getRxTol());
                    jsonObject.put("txTol", voipCallQuality.getTxTol());
                }


                return jsonObject.toString();
            } catch (Exception e) {
                LogUtil.printStackTrace(e);
                LogUtil.e("VoipCallStat", "toJsonString err:" + e.getMessage());
            }
        }
        // Reached only after an exception, because the try block returns on success.
        return "";
    }

}
