/*
 * Robolectric shadow standing in for the natives of NetEngine (library andesall_ol) and the
 * backend server behind them. The backend is kept in memory: SMS verify codes, accounts with their
 * secret and tokens, users by phone number and id, profiles and tags, rates, echo places, public groups and
 * live rooms; every answer comes from what earlier calls stored. The native core's session is
 * the account that last verified a code.
 * Register: shadows=com.daltedex.andes.net.ShadowNetEngine, instrumentedPackages=com.daltedex.andes.net
 */
package com.daltedex.andes.net;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.bibilive.model.BiBiLiveItem;
import com.daltedex.andes.bibilive.model.HttpResponseLiveAudienceItem;
import com.daltedex.andes.echoseeking.EchoSeekResult;
import com.daltedex.andes.model.basic.AppUpdateData;
import com.daltedex.andes.model.basic.EchoRandomTagData;
import com.daltedex.andes.model.basic.EchoTagData;
import com.daltedex.andes.model.basic.EchoUserInfo;
import com.daltedex.andes.model.basic.InviteFriendItem;
import com.daltedex.andes.model.basic.InviteCodeData;
import com.daltedex.andes.model.basic.InviteInfoData;
import com.daltedex.andes.model.calllog.UserInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "com.daltedex.andes.net.NetEngine", isInAndroidSdk = false)
public class ShadowNetEngine {
    // result codes of NetEngine
    private static final int OK = 2000;
    private static final int ALREADY_REGISTERED = 4101;
    private static final int VERIFICATION_EXPIRED = 4101;
    private static final int PHONE_FORMAT_ERROR = 4102;
    private static final int AUTHORIZE_FAIL = 4104;
    private static final String AVATAR_URL = "http://cdn.example/head/%s_%d.png";

    /** One account of the backend. */
    static final class Account {
        final String userId;
        final String phone;
        final String secret = UUID.randomUUID().toString().replace("-", "");
        final String ticket = UUID.randomUUID().toString().replace("-", "");
        final String accessToken = UUID.randomUUID().toString().replace("-", "");
        boolean pushTalkRegistered;
        String nickname = "";
        String gender = "";
        String avatar = "";
        String constellation = "";
        String role = "";
        String company = "";
        final Set<String> tags = new LinkedHashSet<>();
        int rateCount;
        int avatarVersion;
        /** where the user last sought echo mates from (null: never) */
        double[] location;

        Account(String userId, String phone) {
            this.userId = userId;
            this.phone = phone;
        }

        UserInfo toUserInfo() {
            String[] tagList = tags.toArray(new String[0]);
            EchoTagData tag = tagList.length == 0 ? null : new EchoTagData(tagList[0], tagList[0]);
            return new UserInfo(userId, nickname, phone, avatar, gender, constellation, tagList, rateCount, tag);
        }
    }

    private static final SecureRandom sRandom = new SecureRandom();
    private static final Map<String, String> sVerifyCodes = new ConcurrentHashMap<>();
    private static final Map<String, Account> sByPhone = new LinkedHashMap<>();
    private static final Map<String, Account> sById = new LinkedHashMap<>();
    private static final Map<String, Set<String>> sGroups = new HashMap<>();
    private static final Map<String, String[]> sLives = new LinkedHashMap<>();
    /** invite code -> {type, target (group or live id), inviter's user id} */
    private static final Map<String, String[]> sInviteCodes = new HashMap<>();
    /** inviter's user id -> the users who looked up one of the inviter's own codes, with when they did */
    private static final Map<String, Map<String, Long>> sInvitees = new HashMap<>();
    private static int sNextUserId = 100001;
    private static int sNextLiveId = 1;
    private static Account sSession;
    private static String sCorePath;
    private static AppUpdateData sRelease;

    @Resetter
    public static synchronized void reset() {
        sVerifyCodes.clear();
        sByPhone.clear();
        sById.clear();
        sGroups.clear();
        sLives.clear();
        sInviteCodes.clear();
        sInvitees.clear();
        sNextUserId = 100001;
        sNextLiveId = 1;
        sSession = null;
        sCorePath = null;
        sRelease = null;
    }

    /** The code the backend last sent by SMS to the number (what the user reads on the phone). */
    public static String getLastVerifyCode(String phoneNumber) {
        return sVerifyCodes.get(key(phoneNumber));
    }

    /** Runs the calls as made from another phone, signed in with that number (a new number gets an account). */
    public static void onOtherPhone(String phoneNumber, Runnable calls) {
        synchronized (Shadow.extract(NetEngine.getInst())) { // no call of the app's runs in between
            String k = key(phoneNumber);
            Account account = sByPhone.get(k);
            if (account == null) {
                account = new Account("u" + (sNextUserId++), "+86" + k);
                account.pushTalkRegistered = true;
                sByPhone.put(k, account);
                sById.put(account.userId, account);
            }
            Account session = sSession;
            sSession = account;
            try {
                calls.run();
            } finally {
                sSession = session;
            }
        }
    }

    /** Whether an account holds the user id (the SIP server routes calls only to those). */
    public static synchronized boolean hasUser(String userId) {
        return sById.containsKey(userId);
    }

    /** Phone numbers are compared as their national mobile number. */
    private static String key(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return digits.length() == 13 && digits.startsWith("86") ? digits.substring(2) : digits;
    }

    private static Account find(String content, String type) {
        return "user_id".equals(type) ? sById.get(content) : sByPhone.get(key(content));
    }

    private static UserInfo[] infos(List<Account> accounts) {
        UserInfo[] result = new UserInfo[accounts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = accounts.get(i).toUserInfo();
        }
        return result;
    }

    @Implementation
    protected void createNetCore(String strPath) {
        sCorePath = strPath;
    }

    @Implementation
    protected void destroyNetCore() {
    }

    @Implementation
    protected synchronized int requestVerifyCode(String phoneNum, String clientId) {
        String k = key(phoneNum);
        if (!k.matches("1\\d{10}")) {
            return PHONE_FORMAT_ERROR;
        }
        sVerifyCodes.put(k, String.format("%04d", sRandom.nextInt(10000)));
        return OK;
    }

    /** Signs in with the code sent to the number; a new number gets a new account. */
    @Implementation
    protected synchronized VerifyResult nativeVerifyCode(String phoneNum, String code) {
        String k = key(phoneNum);
        String expected = sVerifyCodes.get(k);
        if (expected == null || !expected.equals(code)) {
            return new VerifyResult(VERIFICATION_EXPIRED, "", "", "", "");
        }
        sVerifyCodes.remove(k);
        Account account = sByPhone.get(k);
        if (account == null) {
            account = new Account("u" + (sNextUserId++), "+86" + k);
            sByPhone.put(k, account);
            sById.put(account.userId, account);
        }
        sSession = account;
        return new VerifyResult(OK, account.secret, account.userId, account.ticket, account.accessToken);
    }

    @Implementation
    protected VerifyResult nativeEncryptVerifyCode(String phoneNum, String code) {
        return nativeVerifyCode(phoneNum, code);
    }

    /** First registration for push-talk gives 2000, a later one 4101 (already registered). */
    @Implementation
    protected synchronized int pushTalkRegister() {
        if (sSession == null) {
            return AUTHORIZE_FAIL;
        }
        if (sSession.pushTalkRegistered) {
            return ALREADY_REGISTERED;
        }
        sSession.pushTalkRegistered = true;
        return OK;
    }

    @Implementation
    protected synchronized int pushTalkSetRole(String role, String company, String[] tags) {
        if (sSession == null) {
            return AUTHORIZE_FAIL;
        }
        sSession.role = role;
        sSession.company = company;
        sSession.tags.addAll(Arrays.asList(tags));
        return OK;
    }

    @Implementation
    protected synchronized EchoUserInfo pushTalkGetRole() {
        return sSession == null ? null : new EchoUserInfo("", "", sSession.tags.toArray(new String[0]));
    }

    @Implementation
    protected synchronized UserInfo[] queryUserInfoListByPhoneNumber(String[] phoneNumbers) {
        List<Account> found = new ArrayList<>();
        for (String phone : phoneNumbers) {
            Account a = sByPhone.get(key(phone));
            if (a != null && a.pushTalkRegistered) {
                found.add(a);
            }
        }
        return infos(found);
    }

    @Implementation
    protected synchronized UserInfo[] queryUserInfoListByUserId(String[] userIds) {
        List<Account> found = new ArrayList<>();
        for (String id : userIds) {
            Account a = sById.get(id);
            if (a != null) {
                found.add(a);
            }
        }
        return infos(found);
    }

    /** @param type "phone" or "user_id" */
    @Implementation
    protected synchronized UserInfo[] searchUserInfoDetail(String content, String type) {
        Account a = find(content, type);
        return a == null ? new UserInfo[0] : new UserInfo[]{a.toUserInfo()};
    }

    @Implementation
    protected UserInfo[] pushTalkSearch(String content, String type) {
        return searchUserInfoDetail(content, type);
    }

    @Implementation
    protected synchronized boolean uploadUserInfo(String nickname, String gender, String avatarPath, String constellation) {
        if (sSession == null) {
            return false;
        }
        sSession.nickname = nickname == null ? "" : nickname;
        sSession.gender = gender == null ? "" : gender;
        sSession.avatar = avatarPath == null ? "" : avatarPath;
        sSession.constellation = constellation == null ? "" : constellation;
        return true;
    }

    @Implementation
    protected synchronized boolean pushTalkUserInfo(String nickname, String gender, String avatarPath) {
        return uploadUserInfo(nickname, gender, avatarPath, sSession == null ? "" : sSession.constellation);
    }

    /** Stores the (base64) picture as the user's avatar; returns where it is served. */
    @Implementation
    protected synchronized String pushTalkUploadHead(String imageBase64) {
        if (sSession == null || imageBase64 == null || imageBase64.isEmpty()) {
            return null;
        }
        sSession.avatar = String.format(AVATAR_URL, sSession.userId, ++sSession.avatarVersion);
        return "netfile-" + sSession.avatar;
    }

    /** @param type 1 adds the tag, 0 deletes it */
    @Implementation
    protected synchronized boolean updateProfileTag(String tag, int type) {
        if (sSession == null || tag == null) {
            return false;
        }
        return type == 1 ? sSession.tags.add(tag) : sSession.tags.remove(tag);
    }

    @Implementation
    protected synchronized boolean upvoteToProfile(String userId, int type) {
        Account a = sById.get(userId);
        if (sSession == null || a == null || a == sSession) {
            return false;
        }
        a.rateCount += type; // the app sends how many upvotes it gathered since the last sync
        return true;
    }

    private static final int ECHO_SEEK_PAGE_SIZE = 10;

    /**
     * Echo mates near the given place: the other users whose echo time (pushTalkSetRole's first
     * field) is set and who sought from somewhere, nearest first, in pages of ten (page = the
     * app's request sequence number). The seeker's own place is kept for others' searches.
     */
    @Implementation
    protected synchronized EchoSeekResult[] echoSeekingByLocation(double lat, double lon, int page) {
        if (sSession == null) {
            return null;
        }
        sSession.location = new double[]{lat, lon};
        List<EchoSeekResult> found = new ArrayList<>();
        for (Account a : sById.values()) {
            if (a != sSession && a.location != null && !a.role.isEmpty()) {
                found.add(new EchoSeekResult(a.toUserInfo(), distance(lat, lon, a.location[0], a.location[1])));
            }
        }
        found.sort((l, r) -> Integer.compare(l.distance, r.distance));
        int from = Math.min(found.size(), Math.max(page, 0) * ECHO_SEEK_PAGE_SIZE);
        return found.subList(from, Math.min(found.size(), from + ECHO_SEEK_PAGE_SIZE)).toArray(new EchoSeekResult[0]);
    }

    /** Great-circle distance in metres. */
    private static int distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    @Implementation
    protected synchronized EchoTagData[] pushTalkGetTags() {
        Set<String> tags = new LinkedHashSet<>();
        for (Account a : sById.values()) {
            tags.addAll(a.tags);
        }
        List<EchoTagData> result = new ArrayList<>();
        for (String tag : tags) {
            result.add(new EchoTagData(tag, tag));
        }
        return result.toArray(new EchoTagData[0]);
    }

    @Implementation
    protected synchronized EchoRandomTagData pushTalkGetRandomSubTags() {
        return new EchoRandomTagData(pushTalkGetTags(), sById.size());
    }

    @Implementation
    protected synchronized UserInfo[] pushTalkMatchSubTag(String subTag) {
        List<Account> found = new ArrayList<>();
        for (Account a : sById.values()) {
            if (a != sSession && a.tags.contains(subTag)) {
                found.add(a);
            }
        }
        return infos(found);
    }

    @Implementation
    protected synchronized boolean pushTalkGroupJoin(String groupCode) {
        if (sSession == null) {
            return false;
        }
        Set<String> members = sGroups.get(groupCode);
        if (members == null) {
            members = new LinkedHashSet<>();
            sGroups.put(groupCode, members);
        }
        return members.add(sSession.userId);
    }

    @Implementation
    protected synchronized boolean pushTalkGroupExit(String groupCode) {
        Set<String> members = sGroups.get(groupCode);
        return sSession != null && members != null && members.remove(sSession.userId);
    }

    /** The release the backend has from now on (its title is its version; null: none). */
    public static synchronized void publishAppUpdate(AppUpdateData release) {
        sRelease = release;
    }

    /** The published release, when it is newer than the app's installed version. */
    @Implementation
    protected synchronized AppUpdateData appUpdate() {
        return sRelease != null && newer(sRelease.title, TPApplication.getCurVersionName()) ? sRelease : null;
    }

    /** Whether version a ("5.2") comes after version b ("1.0"), compared by numeric parts. */
    private static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long d = (i < x.length ? part(x[i]) : 0) - (i < y.length ? part(y[i]) : 0);
            if (d != 0) {
                return d > 0;
            }
        }
        return false;
    }

    private static long part(String part) {
        String digits = part.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /** @return the id of the new live room */
    @Implementation
    protected synchronized String createBiBiLive(String liveName, String cover, String description,
                                                 double latitude, double longitude) {
        if (sSession == null) {
            return null;
        }
        String liveId = "live" + (sNextLiveId++);
        sLives.put(liveId, new String[]{liveName, sSession.userId, description, "active",
                String.valueOf(System.currentTimeMillis())});
        return liveId;
    }

    @Implementation
    protected synchronized boolean updateLiveInfo(String liveId, String liveName, String cover, String description) {
        String[] live = sLives.get(liveId);
        if (live == null || sSession == null || !live[1].equals(sSession.userId)) {
            return false;
        }
        live[0] = liveName;
        live[2] = description;
        return true;
    }

    @Implementation
    protected synchronized boolean updateLiveStatus(String liveId, String liveStatus) {
        String[] live = sLives.get(liveId);
        if (live == null || sSession == null || !live[1].equals(sSession.userId)) {
            return false;
        }
        if ("inactive".equals(liveStatus)) {
            sLives.remove(liveId); // the app's "delete"
        } else {
            live[3] = liveStatus;
        }
        return true;
    }

    /** @param queryType "MY" for the user's own rooms, else every active room */
    @Implementation
    protected synchronized BiBiLiveItem[] queryBiBiLiveList(String queryType, double latitude, double longitude) {
        List<BiBiLiveItem> result = new ArrayList<>();
        for (Map.Entry<String, String[]> e : sLives.entrySet()) {
            String[] l = e.getValue();
            boolean mine = sSession != null && l[1].equals(sSession.userId);
            if ("MY".equals(queryType) ? mine : "active".equals(l[3])) {
                result.add(new BiBiLiveItem(e.getKey(), l[0], l[1], l[2], "", l[3], 0, Long.parseLong(l[4])));
            }
        }
        return result.toArray(new BiBiLiveItem[0]);
    }

    /** The room's audience as the live server has it, with the time of this answer. */
    @Implementation
    protected synchronized HttpResponseLiveAudienceItem queryLiveAudienceList(String liveId, long timestamp) {
        List<UserInfo> users = new ArrayList<>();
        for (String id : org.pjsip.pjsua2.LoopbackSipServer.get().liveAudience(liveId)) {
            Account account = sById.get(id);
            if (account != null) {
                users.add(account.toUserInfo());
            }
        }
        return new HttpResponseLiveAudienceItem(users.toArray(new UserInfo[0]), System.currentTimeMillis());
    }

    /** A 12-character invite code from the signed-in user to themselves ("user"), a group or a live room. */
    @Implementation
    protected synchronized InviteCodeData pushTalkGenCode(String type, String target, String count) {
        if (sSession == null) {
            return null;
        }
        String code;
        do {
            code = UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
        } while (sInviteCodes.containsKey(code));
        sInviteCodes.put(code, new String[]{type, target, sSession.userId});
        return new InviteCodeData(code);
    }

    @Implementation
    protected synchronized InviteInfoData pushTalkQueryCode(String code) {
        String[] invite = code == null ? null : sInviteCodes.get(code.toUpperCase());
        if (invite == null) {
            return null;
        }
        boolean live = InviteInfoData.QUERY_CODE_TYPE_LIVE.equals(invite[0]);
        if (InviteInfoData.QUERY_CODE_TYPE_USER.equals(invite[0]) && sSession != null && !sSession.userId.equals(invite[2])) {
            sInvitees.computeIfAbsent(invite[2], k -> new LinkedHashMap<>()).putIfAbsent(sSession.userId, System.currentTimeMillis());
        }
        return new InviteInfoData(invite[0], live ? "" : invite[1], invite[2], live ? invite[1] : "",
                sById.get(invite[2]).toUserInfo());
    }

    /** The users the signed-in user invited: those who looked up one of the user's own invite codes. */
    @Implementation
    protected synchronized InviteFriendItem[] pushTalkInviteSearch() {
        List<InviteFriendItem> result = new ArrayList<>();
        Map<String, Long> invitees = sSession == null ? null : sInvitees.get(sSession.userId);
        if (invitees != null) {
            for (Map.Entry<String, Long> e : invitees.entrySet()) {
                Account a = sById.get(e.getKey());
                result.add(new InviteFriendItem(String.valueOf(e.getValue()), a.nickname, a.phone));
            }
        }
        return result.toArray(new InviteFriendItem[0]);
    }
}
