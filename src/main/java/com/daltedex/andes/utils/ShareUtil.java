/*
 * Builds the share-target dialog and turns the chosen target into a share. showInvite and
 * showShareDialog each assemble an ordered list of approach keys. showApproachDialog maps those
 * keys to labels and reports the picked key back, and the picked key then goes to ShareHelper. For
 * invites, the invite code is requested from the server only after a target is picked, on a new
 * thread, and the share runs on the main thread once getInviteCode delivers the link.
 */
package com.daltedex.andes.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.model.basic.InviteCodeData;
import com.daltedex.andes.model.basic.InviteInfoData;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.share.IInviteShareCallback;
import com.daltedex.andes.share.IShareCallback;
import com.daltedex.andes.share.ShareConfig;
import com.daltedex.andes.share.ShareHelper;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.web.WebConstants;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Invite links and the share dialogs. */
public class ShareUtil {
    private static final String TAG = "ShareUtil";
    /**
     * A groupId with this prefix names a live room rather than a group.
     */
    private static final String LIVE_PREFIX = "live:";
    private static final String[] SOCIAL_APPROACHES = {"wechat", "timeline", "qq", "qzone"};
    private static final String[] FRIEND_APPROACHES = {"wechat", "qq"};

    private interface IApproachListener {
        void onApproach(String approach);
    }

    /**
     * An empty or null real name falls back to the default panel name filled with the member
     * count.
     */
    public static String getGroupName(String realName, int memberCount) {
        return TextUtils.isEmpty(realName)
                ? TPApplication.getAppContext().getString(R.string.group_default_name_on_panel, String.valueOf(memberCount))
                : realName;
    }

    /**
     * Asks the server for an invite code: to a group (groupId), to a live room ("live:" + room id) or to
     * the user (null). The callback runs on the main thread with the invite link.
     */
    public static void getInviteCode(final Context context, final String groupId, final IInviteShareCallback callback) {
        new Thread(() -> {
            // Type and target come from the same id: null gives the user type with an empty
            // target, "live:42" gives the live type with target "42", and any other id is a group
            // id passed unchanged.
            String type = groupId == null ? InviteInfoData.QUERY_CODE_TYPE_USER
                    : groupId.startsWith(LIVE_PREFIX) ? InviteInfoData.QUERY_CODE_TYPE_LIVE : InviteInfoData.QUERY_CODE_TYPE_GROUP;
            String target = groupId == null ? "" : groupId.startsWith(LIVE_PREFIX) ? groupId.substring(LIVE_PREFIX.length()) : groupId;
            InviteCodeData data = NetEngine.getInst().pushTalkGenCode(type, target, "1");
            final String code = data == null ? null : data.inviteCode;
            TLog.d(TAG, "getInviteCode: type = %s, got = %s", type, !TextUtils.isEmpty(code));
            // The result is handled on the main thread; on failure only a toast is shown and the
            // callback is not called.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (TextUtils.isEmpty(code)) {
                    ToastUtil.forceToShowToast(context.getString(R.string.share_invite_code_failed));
                    return;
                }
                InviteUtil.saveOwnInviteCode(code);
                // A live invite uses the live-room URL base; users and groups share the general
                // invite base, with the code appended.
                String url = (InviteInfoData.QUERY_CODE_TYPE_LIVE.equals(type)
                        ? WebConstants.SHARE_INVITE_BIBI_LIVE_URL : WebConstants.SHARE_INVITE_URL) + code;
                // The long and the short link passed to the callback are the same string.
                callback.onInviteCodeGetSuccess(url, url);
            });
        }, "InviteCode").start();
    }

    /** Opens the SMS app to the numbers with the title and the link. */
    public static void sendMessage(Context context, String title, String url, ArrayList<String> numbers) {
        // Several numbers are joined with ';' into one smsto: address, e.g. smsto:123;456.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers)));
        intent.putExtra("sms_body", title + " " + url);
        // Starting an activity from a non-Activity context requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            TLog.printStackTrace(e);
        }
    }

    public static void showInviteShareDialog(Context context, String groupId, boolean withSms, IShareCallback callback, String source) {
        showInvite(context, groupId, null, withSms, callback, source, null);
    }

    public static void showInviteShareDialog(Context context, String groupId, boolean withSms, String source,
                                             DialogInterface.OnCancelListener cancelListener) {
        showInvite(context, groupId, null, withSms, null, source, cancelListener);
    }

    public static void showInviteShareDialog(Context context, String groupId, ArrayList<String> numbers, boolean withSms, String source) {
        showInvite(context, groupId, numbers, withSms, null, source, null);
    }

    /** The same dialog; the landscape flag is the caller's orientation, which the dialog follows anyway. */
    public static void showInviteShareDialog(Context context, String groupId, boolean withSms, IShareCallback callback,
                                             String source, boolean landscape) {
        showInvite(context, groupId, null, withSms, callback, source, null);
    }

    /** Shares a web page's config: to friends only, or to social platforms only, or everywhere. */
    public static void showShareDialog(final Activity activity, final ShareConfig config, ArrayList<String> numbers,
                                       boolean justForFriend, final IShareCallback callback, boolean withSms,
                                       DialogInterface.OnCancelListener cancelListener, boolean onlySocialPlatform) {
        // The list is copied into an ArrayList because Arrays.asList is fixed-size and entries may
        // be appended. With justForFriend and withSms set and onlySocialPlatform unset, the list
        // is wechat, qq, sms, copy. With onlySocialPlatform set, neither sms nor copy is added,
        // even if withSms is set.
        List<String> approaches = new ArrayList<>(Arrays.asList(justForFriend ? FRIEND_APPROACHES : SOCIAL_APPROACHES));
        if (!onlySocialPlatform) {
            if (withSms) {
                approaches.add("sms");
            }
            approaches.add("copy");
        }
        showApproachDialog(activity, approaches, cancelListener, approach -> new ShareHelper(activity, config).share(approach, callback));
    }

    private static void showInvite(final Context context, final String groupId, final ArrayList<String> numbers, boolean withSms,
                                   final IShareCallback callback, final String source, DialogInterface.OnCancelListener cancelListener) {
        List<String> approaches = new ArrayList<>(Arrays.asList(SOCIAL_APPROACHES));
        // A number list adds sms even when withSms is false, since those numbers are only used
        // through the SMS app.
        if (withSms || numbers != null) {
            approaches.add("sms");
        }
        approaches.add("copy");
        // Each pick requests a fresh invite code, then builds title and content; a group title
        // uses the group's real name or the default name with its member count.
        showApproachDialog(context, approaches, cancelListener, approach -> getInviteCode(context, groupId, (longUrl, shortUrl) -> {
            // A live id or a null id counts as a personal invite and uses the single-friend texts.
            boolean group = groupId != null && !groupId.startsWith(LIVE_PREFIX);
            String title = group ? context.getString(R.string.share_title_group_friend, getGroupName(
                    GroupMetaInfoManager.getInst().getGroupRealName(groupId), GroupMetaInfoManager.getInst().getGroupUserIds(groupId).length))
                    : context.getString(R.string.share_title_single_friend);
            String content = context.getString(group ? R.string.share_content_group_friend : R.string.share_content_single_friend);
            // SMS with given numbers skips ShareHelper and opens the SMS app directly with the
            // short link.
            if ("sms".equals(approach) && numbers != null) {
                sendMessage(context, title, shortUrl, numbers);
                return;
            }
            ShareConfig config = new ShareConfig(title, content, null, null, null, null, longUrl, shortUrl, shortUrl,
                    WebConstants.SHARE_ICON_URL, "native", "", source);
            new ShareHelper(context, config).share(approach, callback);
        }));
    }

    private static void showApproachDialog(Context context, final List<String> approaches,
                                           DialogInterface.OnCancelListener cancelListener, final IApproachListener listener) {
        // Labels are built in the same order as approaches, so the index clicked in setItems maps
        // back to the same key.
        String[] labels = new String[approaches.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = context.getString(approachLabel(approaches.get(i)));
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.share_dialog_title)
                .setItems(labels, (dialog, which) -> listener.onApproach(approaches.get(which)))
                .setOnCancelListener(cancelListener)
                .show();
    }

    private static int approachLabel(String approach) {
        // Any key not listed here, including copy, gets the copy label.
        switch (approach) {
            case "wechat":
                return R.string.share_approach_wechat;
            case "timeline":
                return R.string.share_approach_timeline;
            case "qq":
                return R.string.share_approach_qq;
            case "qzone":
                return R.string.share_approach_qzone;
            case "sms":
                return R.string.share_approach_sms;
            default:
                return R.string.share_approach_copy;
        }
    }
}
