/*
 * Shows one of several small invitation-result dialogs over a tappable background, picking the
 * variant from the dialog_type string extra. onCreate inflates one shared layout, wires the close
 * icon and the background to finish, then calls one show method. That method fills the text views
 * from further intent extras and sets the action button. The join and friend variants finish and
 * then open a chat panel for the group or user, recording a usage event. The import variant only
 * highlights the contact count and closes.
 */
package com.daltedex.andes.ui.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.walkietalkie.R;

public class HappyDialogActivity extends TPBaseActivity {
    /**
     * Values of the DIALOG_TYPE extra that onCreate switches on to choose the variant.
     */
    public static final String TYPE_IMPORT_SYSTEM = "type_import_system";
    public static final String TYPE_SINGLE_FRIEND = "type_single_friend";
    public static final String TYPE_JOIN_GROUP = "type_join_group";
    public static final String TYPE_JOIN_GROUP_NOT_EXIST = "type_join_group_not_exist";
    public static final String TYPE_JOIN_GROUP_NOT_ALLOWED = "type_join_group_not_allowed";

    /**
     * Intent extra keys read by the show methods; which of them a variant needs depends on the
     * method that handles it.
     */
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String GROUP_ID = "GROUP_ID";
    public static final String GROUP_NAME = "GROUP_NAME";
    public static final String SYSTEM_COUNT = "SYSTEM_COUNT";
    public static final String DIALOG_TYPE = "dialog_type";

    private View mRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view is kept as a field so the close icon can be looked up from it; the other show
        // methods look up views through the activity instead.
        mRootView = SkinManager.getInst().inflate(this, R.layout.import_system_layout);
        setContentView(mRootView);
        String type = getIntent().getStringExtra(DIALOG_TYPE);
        TextView close = (TextView) mRootView.findViewById(R.id.close);
        close.setTypeface(TouchPalTypeface.ICON1);
        close.setText("4");
        close.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }
        );

        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Registering even a null listener marks the content view clickable, so taps inside it are
        // consumed instead of reaching the background that closes the dialog.
        findViewById(R.id.content).setOnClickListener(null);
        // A type matching none of the cases leaves the inflated layout as is, with only the close
        // and background handlers active.
        switch (type) {
            case TYPE_IMPORT_SYSTEM:
                // The import variant hides the close icon, so it is dismissed through the action
                // button or the background.
                close.setVisibility(View.GONE);
                showImportDialog();
                break;
            case TYPE_JOIN_GROUP:
                showJoinGroupDialog();
                break;
            case TYPE_SINGLE_FRIEND:
                showSingleFriendDialog();
                break;
            case TYPE_JOIN_GROUP_NOT_ALLOWED:
                showGroupJoinErrorDialog(getString(R.string.join_group_error_main_allowed));
                break;
            case TYPE_JOIN_GROUP_NOT_EXIST:
                showGroupJoinErrorDialog(getString(R.string.join_group_error_main_exist));
                break;
        }
    }

    private void showImportDialog() {
        // The value is -1 when the extra is absent.
        int count = getIntent().getIntExtra(SYSTEM_COUNT, -1);
        String content = getString(R.string.import_system_hint, count);
        // The highlight starts at a fixed offset of 11 and covers one more character than the
        // count has digits. The loop adds one per extra digit to a base of 2, so 7 gives 11 to 13
        // and 123 gives 11 to 15. A missing count of -1 also gives length 2, since -1 / 10 is 0.
        int startIndex = 11;
        int endIndex;
        int tempCount = count;
        int length = 2;
        while (tempCount / 10 != 0) {
            length++;
            tempCount = tempCount / 10;
        }
        endIndex = startIndex + length;
        SpannableString spannableString = new SpannableString(content);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.andes_highlight));
        spannableString.setSpan(foregroundColorSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = (TextView) findViewById(R.id.text);
        tv.setText(spannableString);
        findViewById(R.id.action).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }
        );
    }

    private void showJoinGroupDialog() {
        String groupName = getIntent().getStringExtra(GROUP_NAME);
        final String groupId = getIntent().getStringExtra(GROUP_ID);
        // Both extras must be non-empty; otherwise the method returns before changing any text,
        // setting an action listener or recording usage.
        if (TextUtils.isEmpty(groupName) || TextUtils.isEmpty(groupId)) {
            return;
        }

        TextView subTv = (TextView) findViewById(R.id.sub_text);
        TextView tv = (TextView) findViewById(R.id.text);
        subTv.setVisibility(View.VISIBLE);
        tv.setText(getString(R.string.join_group_main));
        subTv.setText(getString(R.string.join_group_alt, groupName));
        subTv.setTypeface(Typeface.DEFAULT_BOLD);

        findViewById(R.id.action).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog finishes first and then asks ScreenStateUtil to show the chat
                        // panel for the group id captured above.
                        finish();
                        ScreenStateUtil.showChatPanel(new PeerInfo(PeerInfo.PEER_TYPE_GROUP, groupId));
                    }
                }
        );
        // Reached only when the dialog was filled in, because the early return above skips it.
        UsageUtils.record("/UI/INVITECODE/", "INVITE_GROUP", "SUCCESS");
    }

    private void showSingleFriendDialog() {
        final String userId = getIntent().getStringExtra(USER_ID);
        String userName = getIntent().getStringExtra(USER_NAME);
        // Only the user name is checked here; the user id goes to PeerInfo exactly as read from
        // the intent.
        if (TextUtils.isEmpty(userName)) {
            return;
        }

        TextView subTv = (TextView) findViewById(R.id.sub_text);
        TextView tv = (TextView) findViewById(R.id.text);
        subTv.setVisibility(View.VISIBLE);
        tv.setText(getString(R.string.single_name_main, userName));
        subTv.setText(getString(R.string.single_name_alt));
        tv.setTypeface(Typeface.DEFAULT_BOLD);

        findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                ScreenStateUtil.showChatPanel(new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, userId));
            }
        });
        UsageUtils.record("/UI/INVITECODE/", "INVITE_USER", "SUCCESS");
    }

    /**
     * The title comes from onCreate's not-allowed or not-exist case. The subtitle names the user
     * from USER_NAME, and the action opens a single chat with USER_ID rather than the group.
     */
    private void showGroupJoinErrorDialog(String title) {
        final String userId = getIntent().getStringExtra(USER_ID);
        String userName = getIntent().getStringExtra(USER_NAME);
        if (TextUtils.isEmpty(userName)) {
            return;
        }

        TextView subTv = (TextView) findViewById(R.id.sub_text);
        TextView tv = (TextView) findViewById(R.id.text);

        subTv.setVisibility(View.VISIBLE);
        tv.setText(title);
        subTv.setText(getString(R.string.join_group_error_alt, userName));
        subTv.setTypeface(Typeface.DEFAULT_BOLD);

        findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                ScreenStateUtil.showChatPanel(new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, userId));
            }
        });
        // Logs the same group invitation event as the success path, but with FAILED.
        UsageUtils.record("/UI/INVITECODE/", "INVITE_GROUP", "FAILED");
    }
}
