/*
 * Wraps a native networking core, loaded from the andesall_ol library, behind a lazily created
 * singleton. The constructor creates the core with the app's files directory, and recycle or
 * finalize destroys it. Most members are native request declarations: verification, user lookup,
 * uploads, profile, push-talk, invites, live rooms and VoIP. The only Java logic is verifyCode. It
 * tries plain verification, falls back to the encrypted variant, registers for push talk, and only
 * then saves credentials and starts the follow-up syncs.
 */
package com.daltedex.andes.net;

import android.annotation.SuppressLint;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.bibilive.control.BiBiLiveUtils;
import com.daltedex.andes.bibilive.model.BiBiLiveItem;
import com.daltedex.andes.bibilive.model.HttpResponseLiveAudienceItem;
import com.daltedex.andes.echoseeking.EchoSeekResult;
import com.daltedex.andes.model.basic.AppUpdateData;
import com.daltedex.andes.model.basic.EchoRandomTagData;
import com.daltedex.andes.model.basic.EchoTagData;
import com.daltedex.andes.model.basic.EchoUserInfo;
import com.daltedex.andes.model.basic.InviteCodeData;
import com.daltedex.andes.model.basic.InviteFriendItem;
import com.daltedex.andes.model.basic.InviteGroupData;
import com.daltedex.andes.model.basic.InviteInfoData;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.model.migration.TPDatabaseHelper;
import com.daltedex.andes.statistics.StatisticsUtil;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.LibLoadUtils;
import com.daltedex.andes.utils.LoginUtil;
import com.daltedex.andes.utils.LogoutStatisticUtil;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.andes.voip.model.UserExistInfo;

import java.util.List;

public class NetEngine {
    private final static String TAG = "NetEngine";
    /**
     * Result codes that callers compare against native return values. Several names share a value,
     * so a code's meaning depends on which request returned it. 4101 is shared by
     * AUTH_VERIFICATION_EXPIRED, BING_MSGID_ERROR, BING_MESSAGE_INVALID and REDEEM_EXCHANGED. 4102
     * is shared by BING_ACCOUNT_NOTEXIST, PHONE_FORMAT_ERROR, INPUT_INSUFFIENT and REDEEM_EXPIRED.
     */
    public final static int RESULT_CODE_OK = 2000;
    public final static int RESULT_CODE_AUTH_VERIFICATION_EXPIRED = 4101;
    public final static int RESULT_CODE_AUTH_AUTHORIZE_FAIL = 4104;
    public final static int RESULT_CODE_BING_ACCOUNT_EXIST = 2101;
    public final static int RESULT_CODE_BING_ACCOUNT_NOTEXIST = 4102;
    public final static int RESULT_CODE_BING_MSGID_ERROR = 4101;
    public final static int RESULT_CODE_BING_MESSAGE_INVALID = 4101;
    public final static int RESULT_CODE_BING_SERVER_ERROR = 5101;
    public final static int RESULT_CODE_PHONE_FORMAT_ERROR = 4102;
    public final static int RESULT_ERROR_CODE_TOKEN_INVALID = 1001;
    public final static int RESULT_CODE_NETWORK_ERROR = 10000;
    public static final int RESULT_CODE_DATA_NOT_FOUND = 4103;
    public static final int RESULT_CODE_LOGIN_TOKEN_INVALID = 4004;
    public static final int RESULT_CODE_INPUT_INSUFFIENT = 4102;

    /**
     * 4204 is used by both CALLREWARD_CALLER_NOTEXIST and INVITATION_MAXNUM, so these two cannot
     * be told apart by value alone.
     */
    public static final int RESULT_CODE_SHARE_LIMIT = 4301;
    public static final int RESULT_CODE_CALLREWARD_CALLER_NOTEXIST = 4204;
    public static final int RESULT_CODE_CALLREWARD_IN_PROCESS = 4205;
    public static final int RESULT_CODE_INVITATION_MAXNUM = 4204;
    public static final int RESULT_CODE_INVITATION_INVALID = 4201;
    public static final int RESULT_CODE_INVITATION_LIMIT = 4202;
    public static final int RESULT_CODE_INVITATION_DENY = 4203;
    public static final int RESULT_CODE_SECURE_NO_SECRET = 4001;
    public static final int RESULT_CODE_SECURE_SIGN_INVALID = 4002;
    public static final int RESULT_CODE_SECURE_TOKEN_INVALID = 4003;

    /**
     * 4100 is shared by REDEEM_ISSUE_FAILED and SERVICE_OVER_LIMIT.
     */
    public static final int RESULT_CODE_REDEEM_ISSUE_FAILED = 4100;
    public static final int RESULT_CODE_REDEEM_EXCHANGED = 4101;
    public static final int RESULT_CODE_REDEEM_EXPIRED = 4102;
    public static final int RESULT_CODE_REDEEM_NOT_EXIST = 4103;
    public static final int RESULT_CODE_SERVICE_OVER_LIMIT = 4100;

    @SuppressLint("SdCardPath")
    final private static String LIB_PATH = "/data/data/com.daltedex.walkietalkie/lib/libandesall_ol.so";

    static {
        // Runs once when the class is initialized, before any instance exists. The library must be
        // loaded before createNetCore or any other native method is called, or the call fails with
        // UnsatisfiedLinkError.
        LibLoadUtils.loadLibrary("andesall_ol");
    }

    /**
     * Marked volatile so the double-checked locking in getInst cannot publish a partly constructed
     * instance to another thread.
     */
    private volatile static NetEngine sInst;

    /**
     * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the check
     * inside the lock stops two threads that both saw null from each creating a native core.
     */
    public static NetEngine getInst() {
        if (sInst == null) {
            synchronized(NetEngine.class) {
                if(sInst == null) {
                    sInst = new NetEngine();
                }
            }
        }
        return sInst;
    }

    private NetEngine(){
        // The native core is given the app's private files directory as its storage path.
        String path = TPApplication.getAppContext().getFilesDir().getAbsolutePath();
        createNetCore(path);
    }

    /**
     * Frees the native core if this instance is ever garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        recycle();
    }

    /**
     * Destroys the native core but leaves sInst set, so getInst keeps returning this same instance
     * afterwards.
     */
    public void recycle() {
        destroyNetCore();
    }

    public native int requestVerifyCode(String phoneNum, String clientId);
    private native VerifyResult nativeVerifyCode(String verifycode, String clientId);
    private native VerifyResult nativeEncryptVerifyCode(String verifycode, String clientId);
    public native SmsSyncResult syncSms(String message);
    public native UserInfo[] searchUserInfoDetail(String keyword, String phoneNumber);
    public native UserInfo[] pushTalkSearch(String keyword, String phoneNumber);
    public native boolean pushTalkUserInfo(String nickname, String gender, String avatarPath);
    public native UserInfo[] queryUserInfoListByPhoneNumber(String[] phoneNumbers);
    public native UserInfo[] queryUserInfoListByUserId(String[] userids);
    public native BiBiLiveItem[] queryBiBiLiveList(String latitude, double longitude, double radius);
    public native HttpResponseLiveAudienceItem queryLiveAudienceList(String liveId, long timeStamp);
    public native boolean uploadUserInfo(String avatar, String email, String nickname, String media);
    public native boolean uploadBlackList(List<BlackItem> blackItems);
    public native boolean uploadCallLog(List<CallLogData> callLogData);
    public native boolean uploadContact(List<ContactData> contactData);
    public native boolean uploadSmsHistory(List<SmsData> smsData);
    public native AppUpdateData appUpdate();
    public native CaptchaResult remoteCaptcha();
    public native PersonalProfileResponse setProfile(String path, int flag, int mapkey);
    public native PersonalProfileResponse getProfile();
    public native boolean updateProfileTag(String tag, int type);
    public native boolean upvoteToProfile(String identifier, int type);
    public native boolean createBing();
    public native boolean mapClientID(String clientID);
    public native String getRegisterGroup();
    public native String getCity(LocationData locationData);
    public native LocationInfo getLocationInfo(long cid, long lac, long bsic, boolean forceUpdate);//forceUpdate表示是否强制更新本地的地址
    public native int userExists(String[] phoneNumbers, UserExistInfo userExistInfo);
    public native int pushTalkUserExists(String[] phonenumber, UserExistInfo UserExistInfo);
    private native void destroyNetCore();

    private native void createNetCore(String strPath);

    public native int pushTalkRegister();
    public native int pushTalkSetRole(String role, String company, String[] tags);
    public native String pushTalkUploadHead(String image_path_str);

    public native EchoTagData[] pushTalkGetTags();
    public native EchoRandomTagData pushTalkGetRandomSubTags();
    public native EchoSeekResult[] echoSeekingByLocation(double lat, double lon, int radius);

    public native EchoUserInfo pushTalkGetRole();

    public native UserInfo[] pushTalkMatchSubTag(String sub_tag);

    public native InviteFriendItem[] pushTalkInviteSearch();

    public native InviteInfoData pushTalkQueryCode(String code);

    public native InviteCodeData pushTalkGenCode(String role, String company, String count);

    public native boolean pushTalkGroupJoin(String group_code);

    public native boolean pushTalkGroupExit(String group_code);

    public native InviteGroupData pushTalkQueryGroup(String group_code);

    public native int appDownloadAward(String appPkgName, String phoneNumber);

    public native int queryIsNewTrafficAccount();

    public native int voipLogout();

    public native int voipFeedback(int rating, String feedback, String email, long callId, String lastCallFrom, int touchPalCallExitCode, String device, String os,
                                   int net, long deaeddl, String voicePacketNumber, String appList);

    public native int voipCallStatUpload(String serializable);

    public native int voipCalllogUpload(String phoneNumber, String calltime, String lastCallSource, String rtt_statistics, String sip_account);

    public native AccountInfoItem getAccountInfo();

    public native boolean updateLiveInfo(String liveId, String liveName, String roomUrl, String twilioRoomAudioId);

    public native boolean updateLiveStatus(String liveId, String liveStatus);

    public native String createBiBiLive(String liveName, String liveDesc, String roomUrl, double latitude, double longitude);


    /**
     * Returns the verification result only when the account is fully set up, and null on any
     * failure. Success needs a non-empty secret and userid, and pushTalkRegister must return 2000
     * or 4101. Credentials, the phone number and the login side effects are applied only in that
     * success branch.
     */
    public VerifyResult verifyCode(String phoneNum, String code) {
        // The first attempt uses the plain request; its outcome is logged without the secret.
        VerifyResult result = nativeVerifyCode(phoneNum, code);
        TLog.d(TAG, "verifyCode: number = " + phoneNum
                + ", hasResult = " + (result != null));
        // Falls back to the encrypted request when the plain one returned nothing or returned no
        // secret.
        if (result == null || TextUtils.isEmpty(result.secret)) {
            TLog.d(NetEngine.class, "verifyCode failed, using cipher_http");
            result = nativeEncryptVerifyCode(phoneNum, code);
        }
        if (result != null && !TextUtils.isEmpty(result.secret) && !TextUtils.isEmpty(result.userid)) {
            int retCode = NetEngine.getInst().pushTalkRegister();
            // Both 2000 and 4101 count as registered, but only 2000 sets
            // first_register_to_push_friend. For example, a return of 4101 still stores the
            // credentials without setting that flag, while any other code leads to a null result.
            if (retCode == RESULT_CODE_OK || retCode == 4101) {
                if (retCode == RESULT_CODE_OK) {
                    PrefUtil.setKey("first_register_to_push_friend", true);
                }
                // Credentials are written before the database handover and before the service,
                // sync and login steps below are started.
                PrefEssentialUtil.setKey("account_user_id", result.userid);
                PrefEssentialUtil.setKey("seattle_tp_secret", result.secret);
                LogoutStatisticUtil.storeLoginSecret(result.secret);
                // The number is normalized once, so the stored account number and the one passed
                // to ContactManager are identical.
                phoneNum = PhoneNumberUtil.getNormalizedPhoneNumber(phoneNum);
                PrefEssentialUtil.setKey("touchpal_phonenumber_account", phoneNum);
                if (!TextUtils.isEmpty(result.ticket)) {
                    PrefEssentialUtil.setKey("seattle_tp_ticket", result.ticket);
                }
                if (!TextUtils.isEmpty(result.accessToken)) {
                    PrefEssentialUtil.setKey("seattle_tp_access_token", result.accessToken);
                }
                TPDatabaseHelper.getInstance().handoverDatabaseToDBFlow();
                ContactManager.getInst().updateHostUserInfo(result.userid, phoneNum);

                PersonalInfoUtils.syncPersonalInfoFromServer(null);
                //同步直播信息
                checkAndSyncLiveInfoFromHttpServer();
                MicroCallService.startVoipService(TPApplication.getAppContext(), "action.voip.set_account", null);

                LoginUtil.doWhenLoginSuccess();
                // Sends an empty role and tag list, then turns the local ECHO_SETTING off.
                NetEngine.getInst().pushTalkSetRole("", "", new String[]{});
                PrefUtil.setKey("ECHO_SETTING", false);

                //发送用户画像
                StatisticsUtil.uploadUserProfile();
                return result;
            } else {
                // Discards a valid secret when registration fails, so the caller sees the same
                // null as a failed verification.
                result = null;
            }
        }

        return result;
    }

    /**
     * Asks the server for the host's live room only when no room id is stored locally.
     */
    private void checkAndSyncLiveInfoFromHttpServer() {
        String existingLiveRoomId = PrefUtil.getKeyString("existing_live_room_id", "");
        if(TextUtils.isEmpty(existingLiveRoomId))//如果没有的话，就同步一下服务器中是否存在
            BiBiLiveUtils.syncHostLiveInfoFromHttpServer();
    }
}
