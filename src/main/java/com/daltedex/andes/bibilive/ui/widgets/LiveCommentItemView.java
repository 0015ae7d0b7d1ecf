/*
 * Row view for one live comment, showing the sender's nickname and the text, with the host's
 * nickname in its own color. Tapping the nickname of anyone other than the host opens a chat
 * directly if that person is a friend. Otherwise the tap starts an AsyncQueryUserInfoTask behind a
 * LoadingDialog; when the task returns, the loading dialog closes and a LiveDialog offers the
 * profile page or an add-friend prompt. The task and loading dialog sit in fields shared by the
 * click handler, the dialog's cancel listener and onPostExecute.
 */
package com.daltedex.andes.bibilive.ui.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.bibilive.model.BiBiCommentItem;
import com.daltedex.andes.echoseeking.ui.StrangerProfileActivity;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.model.metainfo.UserType;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class LiveCommentItemView extends FrameLayout
{
    private static final String TAG = "LiveCommentItemView";
    private TextView mNickName;
    private TextView mCommentBody;
    private LoadingDialog mLoadingDialog;

    /**
     * Comment last bound by updateCommentItem; while it is null, nickname taps do nothing.
     */
    private BiBiCommentItem mCommentItem;
    /**
     * Pending user-info query for the tapped stranger; it is cancelled and replaced on each new
     * tap and set to null when the loading dialog is cancelled.
     */
    private AsyncQueryUserInfoTask mAsyncQueryUserInfoTask;

    public LiveCommentItemView(Context context)
    {
        super(context);
        setupContent();
    }

    public LiveCommentItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupContent();
    }

    public LiveCommentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupContent();
    }

    private void setupContent()
    {
        inflate(getContext(), R.layout.live_comment_item_view, this);

        mNickName = (TextView) findViewById(R.id.nick_name);
        mCommentBody = (TextView) findViewById(R.id.comment_body);
        mNickName.setOnClickListener(new OnClickListener()
        {
            @Override
            @Instrumented
            public void onClick(View view)
            {
                VdsAgent.onClick(this, view);
                // Taps on the host's own comments, or taps before any comment is bound, are
                // ignored.
                if (null != mCommentItem && !TextUtils.equals(mCommentItem.userId, ContactManager.getInst().getHostUserId()))
                {
                    String userId = mCommentItem.userId;
                    // Friends go straight to the chat screen with no network query.
                    if (UserMetaInfoManager.getInst().isFriend(userId))
                    {
                        startChatPanelActivity(getContext(), userId);
                    }
                    else
                    {
                        // An earlier query is cancelled so that it reaches onCancelled instead of
                        // onPostExecute and cannot open a second dialog.
                        if (null != mAsyncQueryUserInfoTask)
                        {
                            mAsyncQueryUserInfoTask.cancel(true);
                        }
                        mAsyncQueryUserInfoTask = new AsyncQueryUserInfoTask();
                        mAsyncQueryUserInfoTask.execute(mCommentItem.userId);

                        if (null != mLoadingDialog)
                        {
                            mLoadingDialog.cancel();
                        }
                        mLoadingDialog = new LoadingDialog(getContext());
                        // Backing out of the loading dialog cancels the query held in the field,
                        // so no user dialog follows for it.
                        mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (null != mAsyncQueryUserInfoTask)
                                {
                                    mAsyncQueryUserInfoTask.cancel(true);
                                }
                                mAsyncQueryUserInfoTask = null;
                            }
                        });
                        mLoadingDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Binds a comment to this row. The list adapter calls it for both new and recycled rows, so
     * the text and the nickname color are set on every call and a recycled row does not keep the
     * previous host color.
     */
    public void updateCommentItem(BiBiCommentItem item)
    {
        mCommentItem = item;
        int nickNameColor = R.color.bibi_live_comment_nick_name_color;
        if (TextUtils.equals(mCommentItem.userId, ContactManager.getInst().getHostUserId()))
        {
            nickNameColor = R.color.bibi_live_danmaku_host_content;
        }
        mNickName.setTextColor(getContext().getResources().getColor(nickNameColor));
        // The trailing colon and space separate the nickname from the body, e.g. a nickname of abc
        // is shown as "abc: ".
        mNickName.setText(String.format("%s: ", mCommentItem.nickName));
        mCommentBody.setText(mCommentItem.content);
    }

    /**
     * Action-mode callback that lets the mode start but adds no menu items and handles no clicks.
     */
    private class ActionBarCallback implements ActionMode.Callback
    {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Returning true lets the action mode be created.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
                default:
                    break;
            }
            // No item ids are matched, so every click falls through to the default case and
            // returns false.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {

        }
    }

    /**
     * Shows a dialog for a non-friend, with a profile button on the left and a highlighted
     * add-friend button on the right. It does nothing when the context or the user info is null,
     * which is how a query that found no user ends.
     */
    private void showLiveAudienceDialog(final Context context, final UserInfo userInfo)
    {
        if (null != context && null != userInfo)
        {
            final LiveDialog dialog = new LiveDialog(context, userInfo);
            String leftButtonString = context.getResources().getString(R.string.bibi_live_dialog_profile_details);
            String rightButtonString = context.getResources().getString(R.string.bibi_live_dialog_add_friend);

            OnClickListener leftButtonClickListener = new OnClickListener()
            {
                @Override
                @Instrumented
                public void onClick(View v)
                {
                    VdsAgent.onClick(this, v);
                    // Both buttons dismiss the dialog first, so it does not stay open under the
                    // next screen or prompt.
                    dialog.dismiss();
                    startStrangerProfileActivity(context, userInfo, false);
                }
            };

            OnClickListener rightButtonClickListener = new OnClickListener()
            {
                @Override
                @Instrumented
                public void onClick(View v)
                {
                    VdsAgent.onClick(this, v);
                    dialog.dismiss();
                    DialogUtils.showAddFriendsDialog(context, userInfo.userId, userInfo.nickName, userInfo.phoneNumber,
                            userInfo.avatarImagePath, null);
                }
            };

            dialog.buildButton(LiveDialog.BUTTON_LEFT, leftButtonString, leftButtonClickListener, false)
                    .buildButton(LiveDialog.BUTTON_RIGHT, rightButtonString, rightButtonClickListener, true)
                    .show();
        }
    }


    /**
     * Opens the stranger profile screen with the user's details as intent extras; null user info
     * returns without opening anything.
     */
    private void startStrangerProfileActivity(Context context, UserInfo userInfo, boolean isComeFromEchoView)
    {
        TLog.d(TAG, "startStrangerProfileActivity: userInfo = [%s]", userInfo);
        if (null == userInfo)
        {
            return;
        }
        Intent intent = new Intent(context, StrangerProfileActivity.class);
        intent.putExtra("peer_id", userInfo.userId);
        intent.putExtra("nick_name", userInfo.nickName);
        intent.putExtra("constellation", userInfo.constellation);
        intent.putExtra("gender", userInfo.gender);
        intent.putExtra("avatar", userInfo.avatarImagePath);
        intent.putExtra("upvote_count", userInfo.rateCount);
        intent.putStringArrayListExtra("personal_tags", userInfo.sortedTagList);
        intent.putExtra("support_echo", isComeFromEchoView);
        // The role passed to the profile screen follows the locally stored user type: echo-seek
        // inviters get the inviter role, and every other type gets the invitee role.
        if (UserMetaInfoManager.getInst().getUserMetaInfoByUserId(userInfo.userId).userType == UserType.USER_TYPE_ECHO_SEEK_INVITER) {
            intent.putExtra("echo_mate_role", StrangerProfileActivity.ECHO_MATE_ROLE_INVITER);
        } else {
            intent.putExtra("echo_mate_role", StrangerProfileActivity.ECHO_MATE_ROLE_INVITEE);
        }
        // The view's context is not guaranteed to be an Activity, and Android requires this flag
        // to start an activity from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens a one-to-one chat by passing a single-peer PeerInfo built from the user id.
     */
    private void startChatPanelActivity(Context context, String userId)
    {
        Intent intent = new Intent(context, ChatPanelActivity.class);
        PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, userId);
        intent.putExtra("peer_info", peerInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private class AsyncQueryUserInfoTask extends AsyncTask<String, Void, UserInfo>
    {
        @Override
        protected UserInfo doInBackground(String... params)
        {
            // Runs off the main thread. It queries a one-element batch and takes the first result,
            // or returns null when the lookup returns no array.
            UserInfo[] targetArray = NetEngine.getInst().queryUserInfoListByUserId(new String[]{params[0]});
            return null != targetArray ? targetArray[0] : null;
        }

        @Override
        protected void onPostExecute(UserInfo userInfo)
        {
            // Runs on the main thread, and only if the task was not cancelled. Cancelling the
            // spinner fires its listener, which clears mAsyncQueryUserInfoTask; the user dialog
            // that follows is skipped when userInfo is null.
            mLoadingDialog.cancel();
            showLiveAudienceDialog(getContext(), userInfo);
        }
    }
}
