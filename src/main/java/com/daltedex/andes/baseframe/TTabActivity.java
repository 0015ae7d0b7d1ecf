package com.daltedex.andes.baseframe;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltedex.andes.model.basic.InviteInfoData;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.HappyDialogActivity;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.MainActivity;
import com.daltedex.walkietalkie.R;

/**
 * The main tabbed screen: Chats, Contacts, Discover and Me under a four-cell bottom bar.
 * The activity-aliases com.daltedex.andes.chats / .contacts / .discover open tabs 0 / 1 / 2.
 */
public class TTabActivity extends TPBaseActivity {

    private static final String TAG = "TTabActivity";

    private static final String[] TAB_ALIASES = {"com.daltedex.andes.chats", "com.daltedex.andes.contacts", "com.daltedex.andes.discover"};
    private static final int[] TAB_TEXTS = {R.string.tab_one, R.string.tab_two, R.string.tab_three, R.string.tab_four};
    private static final String[] TAB_ICONS = {"a", "b", "i", "d"};

    private AbsPage[] mPages;
    private View[] mTabCells;
    private ViewGroup mHeadContainer;
    private ViewGroup mBodyContainer;
    private TextView mContactsBadge;
    private int mCurrentIndex = -1;
    private boolean mResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        mHeadContainer = (ViewGroup) findViewById(R.id.tab_head);
        mBodyContainer = (ViewGroup) findViewById(R.id.tab_body);
        mPages = new AbsPage[]{new PageChats(this), new PageContacts(this), new PageDiscover(this), new PageMe(this)};

        LinearLayout bar = (LinearLayout) findViewById(R.id.tab_bar);
        mTabCells = new View[mPages.length];
        for (int i = 0; i < mPages.length; i++) {
            final int index = i;
            View cell = SkinManager.getInst().inflate(this, R.layout.tab_button);
            TextView icon = (TextView) cell.findViewById(R.id.tab_button_icon);
            icon.setTypeface(TouchPalTypeface.ICON2);
            icon.setText(TAB_ICONS[i]);
            ((TextView) cell.findViewById(R.id.tab_button_text)).setText(TAB_TEXTS[i]);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
            bar.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            mTabCells[i] = cell;
        }
        mContactsBadge = (TextView) mTabCells[1].findViewById(R.id.tab_button_badge);

        selectTab(tabOf(getIntent()));
        handleInvite(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        selectTab(tabOf(intent));
        handleInvite(intent);
    }

    private int tabOf(Intent intent) {
        if (intent != null && intent.getComponent() != null) {
            String name = intent.getComponent().getClassName();
            for (int i = 0; i < TAB_ALIASES.length; i++) {
                if (TAB_ALIASES[i].equals(name)) {
                    return i;
                }
            }
        }
        for (int i = 0; i < mPages.length; i++) {
            if (mPages[i].handleIntent(intent)) {
                return i;
            }
        }
        return mCurrentIndex < 0 ? 0 : mCurrentIndex;
    }

    public void selectTab(int index) {
        if (index == mCurrentIndex) {
            return;
        }
        TLog.d(TAG, "selectTab: %d -> %d", mCurrentIndex, index);
        if (mCurrentIndex >= 0) {
            AbsPage old = mPages[mCurrentIndex];
            if (mResumed) {
                old.onPagePause();
            }
            old.onPageOut();
            mTabCells[mCurrentIndex].setSelected(false);
        }
        mCurrentIndex = index;
        AbsPage page = mPages[index];
        mHeadContainer.removeAllViews();
        mBodyContainer.removeAllViews();
        detach(page.getHeadView());
        detach(page.getBodyView());
        mHeadContainer.addView(page.getHeadView(), LayoutParaUtil.fullPara());
        mBodyContainer.addView(page.getBodyView(), LayoutParaUtil.fullPara());
        mTabCells[index].setSelected(true);
        page.onPageIn();
        if (mResumed) {
            page.onPageResume();
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void updateBadgeInPageContacts(int count) {
        mContactsBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        mContactsBadge.setText(count > 0 ? String.valueOf(count) : "");
    }

    /** An invite code from a link or the clipboard: look it up and remember whom it came from. */
    private void handleInvite(Intent intent) {
        final String inviteCode = intent == null ? null : intent.getStringExtra(MainActivity.INVITE_CODE);
        if (TextUtils.isEmpty(inviteCode)) {
            return;
        }
        intent.removeExtra(MainActivity.INVITE_CODE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final InviteInfoData info = NetEngine.getInst().pushTalkQueryCode(inviteCode);
                TLog.d(TAG, "handleInvite: %s -> %s", inviteCode, info);
                if (info == null || TextUtils.isEmpty(info.userid)) {
                    return;
                }
                PrefUtil.setKey("invite_user_id", info.userid);
                if (InviteInfoData.QUERY_CODE_TYPE_GROUP.equals(info.type)) {
                    PrefUtil.setKey("invite_group_id", info.groupid);
                    return;
                }
                if (InviteInfoData.QUERY_CODE_TYPE_USER.equals(info.type)) {
                    Intent dialog = new Intent(TTabActivity.this, HappyDialogActivity.class);
                    dialog.putExtra(HappyDialogActivity.DIALOG_TYPE, HappyDialogActivity.TYPE_SINGLE_FRIEND);
                    dialog.putExtra(HappyDialogActivity.USER_ID, info.userid);
                    dialog.putExtra(HappyDialogActivity.USER_NAME, info.userInfo == null ? "" : info.userInfo.nickName);
                    startActivity(dialog);
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        updateBadgeInPageContacts(mCurrentIndex != 1 && PrefUtil.getKeyBoolean("contact_badge_need_show", false) ? 1 : 0);
        mPages[mCurrentIndex].onPageResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        mPages[mCurrentIndex].onPagePause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (AbsPage page : mPages) {
            if (page.mBodyView != null) { // only a page that was shown was set up
                page.onPageDestroy();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mPages[mCurrentIndex].onWindowFocusChange(hasFocus);
    }

    @Override
    public void onBackPressed() {
        if (!mPages[mCurrentIndex].onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPages[mCurrentIndex].onActivityResult(requestCode, resultCode, data);
    }
}
