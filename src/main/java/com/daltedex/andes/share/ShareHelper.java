/*
 * Sends one ShareConfig through the share channel named by the approach string. Each call first
 * records the approach as a usage event. It then branches: WeChat and timeline go through
 * WXApiHelper, QQ and Qzone go through QQEntryActivity with the config in extras, SMS opens the
 * system composer, and copy writes to the clipboard. The callback may be null. When present, it
 * gets onShareFail, onNoResult or onShareSuccessed directly in the WeChat-missing, SMS and copy
 * cases, and is handed to WXApiHelper or QQShareCallbackManager otherwise.
 */
package com.daltedex.andes.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.daltedex.andes.share.qq.QQShareCallbackManager;
import com.daltedex.andes.share.wechat.WXApiHelper;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;
import com.daltedex.walkietalkie.qq.QQEntryActivity;

/** Shares a {@link ShareConfig} by approach: "wechat", "timeline", "qq", "qzone", "sms" or "copy". */
public class ShareHelper {
    private static final String TAG = "ShareHelper";

    private final Context mContext;
    private final ShareConfig mConfig;

    public ShareHelper(Context context, ShareConfig config) {
        mContext = context;
        mConfig = config;
    }

    public void share(String approach, IShareCallback callback) {
        TLog.d(TAG, "share: approach = %s, source = %s", approach, mConfig.mSource);
        // Recorded before the switch, so unknown approaches are counted too; a null approach
        // throws here.
        UsageUtils.record("/UI/SHARE/", approach.toUpperCase(), mConfig.mSource);
        switch (approach) {
            case "wechat":
            case "timeline":
                WXApiHelper wx = new WXApiHelper(mContext);
                // Without WeChat, nothing is shared: the user gets a toast, the callback gets
                // onShareFail, and the method returns early.
                if (!wx.isWXInstalled()) {
                    ToastUtil.forceToShowToast(mContext.getString(R.string.no_wechat_installed));
                    if (callback != null) {
                        callback.onShareFail();
                    }
                    return;
                }
                boolean timeline = "timeline".equals(approach);
                // "timeline" uses the timeline title and content, and "wechat" uses the main ones;
                // both use the main url.
                wx.shareUrl(mConfig.mUrl, timeline ? mConfig.mTimelineTitle : mConfig.mTitle,
                        timeline ? mConfig.mTimelineContent : mConfig.mContent, (Bitmap) null, timeline, callback);
                break;
            case "qq":
            case "qzone":
                if (callback != null) {
                    // Registered under the fixed symbol "" rather than a generated transaction
                    // symbol.
                    QQShareCallbackManager.getInst().registerCallback("", callback);
                }
                Intent qq = new Intent(mContext, QQEntryActivity.class);
                qq.putExtra("title", mConfig.mTitle);
                qq.putExtra("content", mConfig.mContent);
                qq.putExtra("url", mConfig.mUrl);
                qq.putExtra("imageUrl", mConfig.mIconUrl);
                // The approach rides along so that one activity handles both qq and qzone.
                qq.putExtra("approach", approach);
                start(qq);
                break;
            case "sms":
                Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                // The body is content, a space, then the SMS link; for example, "hi" and "u" give
                // "hi u".
                sms.putExtra("sms_body", mConfig.mContent + " " + mConfig.mSmsUrl);
                start(sms);
                // SMS reports no result, so onNoResult fires right after start, even when start
                // found no activity.
                if (callback != null) {
                    callback.onNoResult();
                }
                break;
            case "copy":
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is the title, and the copied text is content plus a space plus
                // the copy link.
                clipboard.setPrimaryClip(ClipData.newPlainText(mConfig.mTitle, mConfig.mContent + " " + mConfig.mCopyUrl));
                ToastUtil.forceToShowToast(mContext.getString(R.string.share_link_copied));
                if (callback != null) {
                    callback.onShareSuccessed();
                }
                break;
            default:
                TLog.w(TAG, "unknown share approach %s", approach);
                break;
        }
    }

    /**
     * A non-activity context cannot start an activity without FLAG_ACTIVITY_NEW_TASK; a missing
     * target is logged instead of thrown.
     */
    private void start(Intent intent) {
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            TLog.printStackTrace(e);
        }
    }
}
