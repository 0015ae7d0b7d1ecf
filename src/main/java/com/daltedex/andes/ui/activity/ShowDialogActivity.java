/*
 * Hosts a single prompt or share flow, chosen by an int extra, inside a short-lived activity that
 * finishes once the user acts. onCreate copies the intent extras into fields through
 * parseIntentInfo, then either builds and shows one of three TDialogs or starts the
 * share-by-group-call flow. The dialog handlers close the activity through onDismissDialog, and
 * most of them first call quitGroup with the stored group id. The share flow waits for an
 * asynchronous invite code, then shares or sends an SMS. mHasShare lets onResume finish the
 * activity when the user comes back from the share screen.
 */
package com.daltedex.andes.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.share.IInviteShareCallback;
import com.daltedex.andes.share.IShareCallback;
import com.daltedex.andes.share.ShareConfig;
import com.daltedex.andes.share.ShareHelper;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.utils.ShareUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class ShowDialogActivity extends TPBaseActivity {

    private static final String TAG = "ShowDialogActivity";

    public static final int DIALOG_TYPE_SHARE_TO_FRIEND = 0;
    //群已解散的通知弹出窗口
    public static final int DIALOG_TYPE_NOTIFY_GROUP_NOT_EXIST = 1;
    //只提示不能群呼的dialog
    public static final int DIALOG_TYPE_MEET_GROUP_LIMIT_CANNOT_JOIN = 2;
    //分享过来的groupId，点击创建群呼。
    public static final int DIALOG_TYPE_GROUP_CALL_BY_SHARE = 3;

    /**
     * Intent extra keys. Callers must use these exact strings, because parseIntentInfo and
     * showShareDialogByGroupCall read the extras by these keys.
     */
    public static final String INTENT_EXTRA_DIALOG_TYPE = "dialog_type";
    public static final String INTENT_EXTRA_GROUP_ID = "group_id";
    public static final String INTENT_EXTRA_INVITER_ID = "inviter_id";
    public static final String INTENT_EXTRA_GROUP_CALL_SHARE_ACTION = "share_action";
    public static final String INTENT_EXTRA_GROUP_CALL_SELECT_NUMBERS = "select_numbers";

    /**
     * Stays -1 when the intent or the extra is missing. onCreate then takes the default branch,
     * finds no dialog and finishes at once.
     */
    private int mDialogType = -1;
    private String mGroupId = null;
    private String mInviterId = null;

    /**
     * Set only after shareHelper.share has been called. It stays false for the first onResume
     * after onCreate, so the activity does not close before the share screen has appeared.
     */
    private boolean mHasShare = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseIntentInfo(getIntent());

        TDialog dialog = null;
        // Each case that builds a dialog falls through to the null check below, so the activity
        // never stays open without a visible dialog.
        switch (mDialogType) {
            case DIALOG_TYPE_SHARE_TO_FRIEND:
                dialog = getDialogForShareToFriend();
                break;
            case DIALOG_TYPE_NOTIFY_GROUP_NOT_EXIST:
                dialog = getDialogForNotifyGroupNotExist();
                break;
            case DIALOG_TYPE_MEET_GROUP_LIMIT_CANNOT_JOIN:
                dialog = getDialogMeetGroupLimit();
                break;
            case DIALOG_TYPE_GROUP_CALL_BY_SHARE:
                // Returns early because this flow shows no TDialog. The activity stays open until
                // an invite or share callback calls finish.
                showShareDialogByGroupCall();
                return;
            default:
                break;
        }

        if (dialog == null) {
            finish();
        } else {
            dialog.show();
        }
    }

    private void parseIntentInfo(Intent intent) {
        if (intent != null) {
            mDialogType = intent.getIntExtra(INTENT_EXTRA_DIALOG_TYPE, -1);
            mGroupId = intent.getStringExtra(INTENT_EXTRA_GROUP_ID);
            mInviterId = intent.getStringExtra(INTENT_EXTRA_INVITER_ID);
        }
    }


    /**
     * The cancel button and back-cancel close the activity. The OK button dismisses only the
     * dialog and opens the invite share dialog, so the activity lives on until that second dialog
     * is cancelled.
     */
    private TDialog getDialogForShareToFriend() {
        final TDialog dialog = TDialog.getDefaultDialog(this,
                2, R.string.chat_panel_share_alert_title, R.string.chat_panel_share_alert_message);
        dialog.setNegativeBtnText(R.string.chat_panel_share_alert_cancelButton);
        dialog.setPositiveBtnText(R.string.chat_panel_share_alert_okButton);
        dialog.setOnNegativeBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDismissDialog(dialog);
            }
        });
        dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // "PUBLIC_GROUP_SHARE" is passed through to ShareUtil unchanged. Only the
                // OnCancelListener given here finishes the activity on this path.
                ShareUtil.showInviteShareDialog(ShowDialogActivity.this, mGroupId, false, "PUBLIC_GROUP_SHARE", new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ShowDialogActivity.this.finish();
                    }
                });
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDismissDialog(dialog);
            }
        });
        return dialog;
    }

    /**
     * Whether mInviterId is empty decides both the title and the positive label. With an inviter
     * id such as "123", the inviter title and button are used and the positive button opens a
     * chat. With null or "", the public-group variants are used and no chat is opened.
     */
    private TDialog getDialogForNotifyGroupNotExist() {
        final TDialog dialog = TDialog.getDefaultDialog(this,
                2,
                R.string.dialog_group_not_exist_hint,
                !TextUtils.isEmpty(mInviterId) ? R.string.dialog_group_not_exist_title : R.string.dialog_group_not_exist_title_for_public);
        dialog.setNegativeBtnText(R.string.dialog_group_not_exist_button_negative);
        dialog.setPositiveBtnText(!TextUtils.isEmpty(mInviterId) ?
                R.string.dialog_group_not_exist_button_positive :
                R.string.dialog_group_not_exist_button_positive_for_public);
        // The negative button, the positive button and cancel each call quitGroup before closing,
        // so every exit from this dialog leaves the group.
        dialog.setOnNegativeBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MicroCallActionManager.getInst().quitGroup(mGroupId, null);
                onDismissDialog(dialog);
            }
        });
        dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat is started before quitGroup and finish, so it opens whichever way the
                // quit turns out.
                if (!TextUtils.isEmpty(mInviterId)) {
                    // Jump to chat panel with inviter.
                    startChatWithInviter();
                }
                MicroCallActionManager.getInst().quitGroup(mGroupId, null);
                onDismissDialog(dialog);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MicroCallActionManager.getInst().quitGroup(mGroupId, null);
                onDismissDialog(dialog);
            }
        });
        return dialog;
    }

    private void startChatWithInviter() {
        TLog.d(TAG, "startChatWithInviter: mGroupId = " + mGroupId + ", mInviterId = " + mInviterId);

        // The application context is used here, and starting an activity from a context that is
        // not an Activity needs FLAG_ACTIVITY_NEW_TASK, which is set below.
        Context context = TPApplication.getAppContext();
        Intent i = new Intent(context, ChatPanelActivity.class);
        // The inviter is wrapped as a single-peer PeerInfo under the "peer_info" extra, which
        // ChatPanelActivity is expected to read.
        PeerInfo info = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, mInviterId);
        i.putExtra("peer_info", info);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * A one-button notice. Both OK and cancel leave the group and close the activity, so the user
     * cannot stay in the limited group.
     */
    private TDialog getDialogMeetGroupLimit() {
        final TDialog dialog = TDialog.getDefaultDialog(this,
                1,
                R.string.dialog_group_not_exist_hint,
                R.string.dialog_group_limit_cannot_invite_title);
        dialog.setPositiveBtnText(R.string.ok);
        dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MicroCallActionManager.getInst().quitGroup(mGroupId, null);
                onDismissDialog(dialog);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MicroCallActionManager.getInst().quitGroup(mGroupId, null);
                onDismissDialog(dialog);
            }
        });
        return dialog;
    }

    /**
     * Dismisses before finishing, so the dialog window is not left attached to the activity as it
     * is destroyed.
     */
    private void onDismissDialog(DialogInterface dialog) {
        dialog.dismiss();
        finish();
    }

    private void showShareDialogByGroupCall() {
        // Only the three known action strings are handled. Any other value, or a missing extra,
        // starts nothing and never calls finish, so the activity stays open.
        String shareAction = getIntent().getStringExtra(INTENT_EXTRA_GROUP_CALL_SHARE_ACTION);
        if ("share_by_weixin".equals(shareAction)) {
            doGroupInviteShare("wechat", "BUTTON_WECHAT");
        } else if ("share_by_qq".equals(shareAction)) {
            doGroupInviteShare("qq", "BUTTON_QQ");
        } else if ("share_by_sms".equals(shareAction)) {
            // The numbers come from a String[] extra and are copied into the ArrayList that
            // ShareUtil.sendMessage takes. The final copy can be captured by the anonymous
            // callback.
            String[] selectNumbers = getIntent().getStringArrayExtra(INTENT_EXTRA_GROUP_CALL_SELECT_NUMBERS);
            ArrayList<String> list = new ArrayList<>();
            for (String number : selectNumbers) {
                list.add(number);
            }
            final ArrayList<String> selectNumberString = new ArrayList<String>(list);

            // A null group id is passed here, unlike the other share actions, which pass mGroupId.
            ShareUtil.getInviteCode(ShowDialogActivity.this, null, new IInviteShareCallback() {
                @Override
                public void onInviteCodeGetSuccess(String longInviteUrl, String shortInviteUrl) {
                    // The chats tab is opened first, then the SMS composer with the short invite
                    // URL. Finishing afterwards removes this transparent host.
                    startTTabChat();
                    String groupName = TPApplication.getAppContext().getString(R.string.group_default_name_on_panel, String.valueOf(1));
                    String smsTitle = getString(R.string.share_title_group_sms, groupName);
                    ShareUtil.sendMessage(ShowDialogActivity.this, smsTitle, shortInviteUrl, selectNumberString);
                    finish();
                }
            });
        }
    }

    private void startTTabChat() {
        Intent activityIntent = new Intent(TPApplication.getAppContext(), TTabActivity.class);
        // setComponent replaces the TTabActivity class target set in the constructor. The intent
        // resolves to the named component inside this app's package.
        activityIntent.setComponent(new ComponentName(TPApplication.getAppContext().getPackageName(), "com.daltedex.andes.chats"));
        startActivity(activityIntent);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    //Group Invite Share
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void doGroupInviteShare(String approch, final String usageString) {
        // 当点击微信/QQ分享时，弹出分享界面
        ShareUtil.getInviteCode(ShowDialogActivity.this, mGroupId, new IInviteShareCallback() {
            @Override
            public void onInviteCodeGetSuccess(String longInviteUrl, String shortInviteUrl) {
                String groupName = TPApplication.getAppContext().getString(R.string.group_default_name_on_panel, String.valueOf(1));
                String title = getString(R.string.share_title_group_friend, groupName);
                String content = getString(R.string.share_content_group_friend);
                // The long URL and the short URL are passed as separate arguments, and the short
                // URL fills two of the slots. The usage tag "MAKE_GROUP_CALL" is the last
                // argument.
                ShareConfig config = new ShareConfig(
                        title,
                        content,
                        null,
                        null,
                        null,
                        null,
                        longInviteUrl,
                        shortInviteUrl,
                        shortInviteUrl,
                        "http://static.example/res/image/app_icon.png",
                        "native",
                        "",
                        "MAKE_GROUP_CALL");
                ShareHelper shareHelper = new ShareHelper(ShowDialogActivity.this, config);
                // Success opens the tabs and then the group chat panel for mGroupId. Failure,
                // cancel and no result all quit the group. Every outcome finishes the activity.
                IShareCallback callback = new IShareCallback() {
                    @Override
                    public void onShareSuccessed() {
                        startTTabChat();
                        ScreenStateUtil.showChatPanel(new PeerInfo(PeerInfo.PEER_TYPE_GROUP, mGroupId));
                        finish();
                    }

                    @Override
                    public void onShareFail() {
                        MicroCallActionManager.getInst().quitGroup(mGroupId, null);
                        finish();
                    }

                    @Override
                    public void onShareCancel() {
                        MicroCallActionManager.getInst().quitGroup(mGroupId, null);
                        finish();
                    }

                    @Override
                    public void onNoResult() {
                        MicroCallActionManager.getInst().quitGroup(mGroupId, null);
                        finish();
                    }
                };
                shareHelper.share(approch, callback);
                // Set after share() returns. When the user comes back from the external share
                // screen, onResume sees true and closes the activity even if no callback has
                // fired.
                mHasShare = true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This covers returns where the share target reports nothing back, so the host activity is
        // not left on screen.
        if (mHasShare) {
            finish();
        }
    }
}
