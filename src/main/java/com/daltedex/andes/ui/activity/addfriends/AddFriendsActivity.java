/*
 * Builds a screen for adding friends, with a search box on top and, below it, a scrollable panel
 * of share options that gives way to a result list once the box holds text. Each text change calls
 * searchFriends. For a valid cell number other than the user's own, it starts a SearchFriendTask.
 * That task checks the local friend list first, then a remote user lookup, then a map of
 * non-friend contacts filled by a thread started in onCreate, and hands the results to the list.
 * The messaging-app rows fetch an invite link before sharing, the SMS row opens the contact
 * picker, and six themed tiles open a web page whose type parameter is one of the SHARE_BY
 * constants. Results from a task that is no longer mSearchTask are dropped, and onFriendAdded
 * reruns the search for the added number.
 */
package com.daltedex.andes.ui.activity.addfriends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.contactpicker.PickerActivity;
import com.daltedex.andes.contactpicker.PickerUtil;
import com.daltedex.andes.model.PhoneNumber;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.share.IInviteShareCallback;
import com.daltedex.andes.share.ShareConfig;
import com.daltedex.andes.share.ShareHelper;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseSettingActivity;
import com.daltedex.andes.tools.debug.TAsyncTask;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.widgets.IconCustomizableEditText;
import com.daltedex.andes.ui.widgets.SearchPickerEditText;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.ContactUtil;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.PhoneNumberUtil;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.ShareUtil;
import com.daltedex.andes.web.WebActivity;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The activity passes itself to AddFriendListView when building the list, which gives the list a
 * way to reach onFriendAdded.
 */
public class AddFriendsActivity extends TPBaseSettingActivity implements DialogUtils.IAddFriendChangeListener{
    private static final String TAG = "AddFriendsActivity";
    /**
     * Backs AddFriendListView. Each finished search replaces it with a new list, and it becomes
     * null when a search finds nothing.
     */
    private ArrayList<AddFriendData> mDatas = new ArrayList<AddFriendData>();
    private LinearLayout mNormalShareView;
    private AddFriendListView mListView;
    private SearchPickerEditText mSearchPickerEditText;
    /**
     * Maps numbers to contacts who are not yet friends, and is queried with a normalized number.
     * It stays null until prepareUnFriendData's thread assigns it, or for good if the picker
     * returns no list; searches that run while it is null skip this fallback.
     */
    private ConcurrentHashMap<String, ContactItem> mNumberMap;
    private View mNoResultView;
    /**
     * Holds the newest search. onPostExecute ignores any task that is no longer this one, so only
     * the latest query can change the list.
     */
    private SearchFriendTask mSearchTask;

    /**
     * mClickListener appends one of these values to the web page address as its type. Value 1 is
     * also used when the clicked view matches no tile.
     */
    public static final int SHARE_BY_CAR = 1;
    public static final int SHARE_BY_BESTIE = 2;
    public static final int SHARE_BY_GAY = 3;
    public static final int SHARE_BY_LOVER = 4;
    public static final int SHARE_BY_TRAVEL = 5;
    public static final int SHARE_BY_BALL = 6;

    /**
     * The search reruns on every text change, with the whole current text. Focus changes are
     * ignored.
     */
    private IconCustomizableEditText.ICustomizableEditTextListener mEditTextListener = new IconCustomizableEditText.ICustomizableEditTextListener() {
        @Override
        public void onFocusChanged(EditText editText, boolean hasFocus) {
        }

        @Override
        public void afterTextChanged(EditText editText) {
            searchFriends(editText.getText().toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initLayout must run first because searchFriends uses mNormalShareView and mListView,
        // which only exist once it has built them. The non-friend map is loaded afterwards on its
        // own thread, so the screen does not wait for it.
        initLayout();
        prepareUnFriendData();
        UsageUtils.record("/UI/ADD_FRIENDS/", "", "SHOW");
    }

    private void initLayout() {
        // mHeadbar and mRootLayout come from the base settings activity, which lays out the header
        // and a root container.
        mHeadbar.setTitle(getString(R.string.add_friend_title));
        mRootLayout.setBackgroundColor(SkinManager.getInst().getColor(R.color.add_friend_bg_color));

        mSearchPickerEditText = new SearchPickerEditText(AddFriendsActivity.this);
        TextView searchIcon = (TextView) mSearchPickerEditText.findViewById(R.id.icon_title);
        searchIcon.setTextColor(SkinManager.getInst().getColor(R.color.search_icon_normal));
        mSearchPickerEditText.registerEditTextChangeListener(mEditTextListener);
        mSearchPickerEditText.getEditText().setHint(R.string.add_friend_search_hint);
        mSearchPickerEditText.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.main_background));
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_item_height));
        ll.topMargin = DimentionUtil.getDimen(R.dimen.dlg_standard_padding);
        ll.bottomMargin = DimentionUtil.getDimen(R.dimen.dlg_standard_padding);
        mRootLayout.addView(mSearchPickerEditText, ll);

        // This RelativeLayout stacks three children in the same area: the scrolling share panel,
        // the result list and the no-result message. searchFriends toggles their visibility so the
        // share panel and the list are never shown together.
        RelativeLayout layout = new RelativeLayout(AddFriendsActivity.this);
        mRootLayout.addView(layout, LayoutParaUtil.fullPara());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ScrollView scrollView = new ScrollView(AddFriendsActivity.this);
        layout.addView(scrollView, params);
        scrollView.addView(getShareView(), LayoutParaUtil.wrapVertical());

        mListView = new AddFriendListView(AddFriendsActivity.this, mDatas,this);
        layout.addView(mListView, LayoutParaUtil.fullPara());
        mListView.setVisibility(View.GONE);

        layout.addView(getNoResultView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.base_list_item_height)));
        // getNoResultView returns the cached instance created just above, so this hides the view
        // that was actually added.
        getNoResultView().setVisibility(View.GONE);
    }

    /**
     * Fetches invite links asynchronously. The share and its usage record happen only inside
     * onInviteCodeGetSuccess, so nothing is shared until the links arrive.
     */
    private void doShare(final String approch, final String usageString){
        ShareUtil.getInviteCode(AddFriendsActivity.this, null, new IInviteShareCallback() {
            @Override
            public void onInviteCodeGetSuccess(String longInviteUrl, String shortInviteUrl) {
                String title = getString(R.string.share_title_single_friend);
                String content = getString(R.string.share_content_single_friend);

                // The long invite link is passed once and the short link twice, alongside the
                // fixed title and content strings.
                ShareConfig config = new ShareConfig(title, content, null, null, null, null,
                        longInviteUrl, shortInviteUrl, shortInviteUrl,
                        "http://invite.example/andesres/image/andes/andes_icon.png",
                        "native", "", "ADD_TO_FRIEND_SHARE");
                ShareHelper shareHelper = new ShareHelper(AddFriendsActivity.this, config);
                // approch is the channel key handed over by the share rows, either "wechat" or
                // "qq".
                shareHelper.share(approch ,null);
                UsageUtils.record("/UI/ADD_FRIENDS/", usageString, "CLICK");
            }
        });
    }

    /**
     * Built once and cached in mNormalShareView, so searchFriends can toggle the same view.
     * Dividers follow only the first two rows. The SMS row is followed directly by the label row
     * that introduces the web tiles.
     */
    private View getShareView() {
        if (mNormalShareView == null) {
            LinearLayout share = new LinearLayout(AddFriendsActivity.this);
            share.setOrientation(LinearLayout.VERTICAL);
            // The one-character string is drawn in the given icon typeface and tinted with the
            // channel colour, so it renders as the row's icon.
            NormalShareItem item = new NormalShareItem(AddFriendsActivity.this, "Q", TouchPalTypeface.ICON1,
                    SkinManager.getInst().getColor(R.color.wechat_share),
                    getString(R.string.add_friend_share_weixin), new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    doShare("wechat", "BUTTON_WECHAT");
                }
            });
            share.addView(item);
            addDivideView(share);

            item = new NormalShareItem(AddFriendsActivity.this, "N", TouchPalTypeface.ICON1,
                    SkinManager.getInst().getColor(R.color.qq_share),
                    getString(R.string.add_friend_share_qq), new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    doShare("qq", "BUTTON_QQ");
                }
            });
            share.addView(item);
            addDivideView(share);

            item = new NormalShareItem(AddFriendsActivity.this, "n", TouchPalTypeface.ICON2,
                    SkinManager.getInst().getColor(R.color.sms_share),
                    getString(R.string.add_friend_share_message),
                    new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View view) {
                            VdsAgent.onClick(this, view);
                            UsageUtils.record("/UI/ADD_FRIENDS/", "BUTTON_SMS", "CLICK");
                            // The SMS option records usage at once and opens the contact picker
                            // without extras; it fetches no invite link.
                            Intent it = new Intent(AddFriendsActivity.this, PickerActivity.class);
                            startActivity(it);
                        }
                    });
            share.addView(item);

            // Uses the single-argument constructor, so this row is a plain highlighted label that
            // introduces the web tiles with no click handler.
            item = new NormalShareItem(AddFriendsActivity.this, getString(R.string.add_friend_web_hint));
            share.addView(item);
            share.addView(getWebShareView());
            mNormalShareView = share;
        }
        return mNormalShareView;
    }

    private void searchFriends(String content) {
        // Clearing the reference first makes any search still running stale, even when no new task
        // is started here. A late result from an earlier query therefore cannot fill the list
        // after the text has been edited to something unsearchable.
        mSearchTask = null;
        // Empty text, for example after clearing the box, restores the share panel and hides both
        // search views.
        if (TextUtils.isEmpty(content)) {
            mNormalShareView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
            getNoResultView().setVisibility(View.GONE);
        } else {
            mNormalShareView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

            // only search valid cell numbers that are not the user's own account number
            if (PhoneNumberUtil.isVoipCellPhoneNumber(content) && !PhoneNumberUtil.getNormalizedPhoneNumber(content)
                    .equals(PrefEssentialUtil.getKeyString("touchpal_phonenumber_account", ""))) {
                mSearchTask = new SearchFriendTask();
                mSearchTask.execute(content);
            } else {
                mListView.setData(null);
                // For unsearchable text, the message depends only on length. A ten-character entry
                // clears the list and keeps the message hidden, while an eleven-character one that
                // fails the check shows "no result".
                if (content.length() >= 11) {
                    getNoResultView().setVisibility(View.VISIBLE);
                } else {
                    getNoResultView().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The lookup, which includes a network call, runs in doInBackground. The list is updated in
     * onPostExecute, following the AsyncTask pattern.
     */
    private class SearchFriendTask extends TAsyncTask<String, Void, ArrayList<AddFriendData>> {

        @Override
        protected ArrayList<AddFriendData> doInBackground(String... params) {
            // The query is normalized once so that the friend list, the remote search and
            // mNumberMap are all queried with the same form.
            String query = new PhoneNumber(params[0]).getNormalized();
            ArrayList<AddFriendData> datas = new ArrayList<AddFriendData>();
            // Sources are tried in priority order. An existing friend gives one LOCAL entry and
            // skips the network; otherwise remote users are used, and the non-friend contact map
            // is consulted only when the remote search returns nothing.
            if (ContactManager.getInst().hasFriend(query)) {
                ContactItem item = ContactManager.getInst().getFriendByNormalized(query);
                AddFriendData data = new AddFriendData(item.getUserId(), item.getName(),
                        item.getNumber(), item.getPhotoId(), item.getAvatarPath(), AddFriendData.FriendType.LOCAL);
                datas.add(data);
            } else {
                UserInfo[] infos = NetEngine.getInst().searchUserInfoDetail(query, "phone");
                // A null or empty remote answer falls back to mNumberMap, giving one NOFRIEND
                // entry. If the number is not found there, null is returned, and onPostExecute
                // treats null the same as an empty list.
                if (infos == null || infos.length == 0) {
                    if (mNumberMap != null && mNumberMap.containsKey(query)) {
                        ContactItem item = mNumberMap.get(query);
                        AddFriendData data = new AddFriendData(item.getUserId(), item.getName(),
                                item.getNumber(), item.getPhotoId(), item.getAvatarPath(), AddFriendData.FriendType.NOFRIEND);
                        datas.add(data);
                    } else {
                        datas = null;
                    }
                    return datas;
                }
                // Each remote user becomes a REMOTE entry. Its photo id comes from
                // getSystemAvatarRes on the avatar path, or is 0 when the path is empty.
                for (UserInfo info : infos) {
                    AddFriendData data = new AddFriendData(info.userId, info.nickName,
                            info.phoneNumber, !TextUtils.isEmpty(info.avatarImagePath) ?
                            PersonalInfoUtils.getSystemAvatarRes(info.avatarImagePath) : 0L,
                            info.avatarImagePath, AddFriendData.FriendType.REMOTE);
                    datas.add(data);
                }
            }
            return datas;
        }

        @Override
        protected void onPostExecute(ArrayList<AddFriendData> datas) {
            super.onPostExecute(datas);
            // Drops the result if searchFriends has since started another task or cleared
            // mSearchTask.
            if (mSearchTask != this) {
                return;
            }
            // The field is replaced, not updated in place, and may become null; the list receives
            // the same reference.
            mDatas = datas;
            mListView.setData(mDatas);
            if (mDatas == null || mDatas.size() == 0) {
                getNoResultView().setVisibility(View.VISIBLE);
            } else {
                getNoResultView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * A row built as a LinearLayout, whose default orientation is horizontal. The name-only
     * constructor makes a header label; the icon constructor makes a clickable icon-plus-label
     * row. The AttributeSet constructor adds no children.
     */
    private class NormalShareItem extends LinearLayout {

        public NormalShareItem(Context context, String name) {
            super(context);
            addItem(name);
        }

        public NormalShareItem(Context context, String icon, Typeface typeface, int iconColor,
                               String name, OnClickListener listener) {
            super(context);
            addItem(icon, typeface, iconColor, name, listener);
        }

        public NormalShareItem(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Header form: full-width highlighted text at label height, with no click handler or
         * background.
         */
        public void addItem(String name) {
            TextView label = new TextView(getContext());
            label.setPadding(DimentionUtil.getDimen(R.dimen.add_friend_icon_padding), 0, 0, 0);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setText(name);
            label.setTextColor(SkinManager.getInst().getColor(R.color.andes_highlight));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_6));
            addView(label, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DimentionUtil.getDimen(R.dimen.group_info_label_height)));
        }

        /**
         * Adds the icon text view and then the label, so the icon sits on the left. It returns the
         * label, but the constructor ignores the return value.
         */
        public TextView addItem(String icon, Typeface typeface, int iconColor, String name,
                                OnClickListener listener) {
            TextView iconTextView = new TextView(getContext());
            iconTextView.setTextColor(iconColor);
            iconTextView.setTypeface(typeface);
            iconTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_II));
            iconTextView.setText(icon);
            iconTextView.setGravity(Gravity.CENTER_VERTICAL);
            iconTextView.setPadding(DimentionUtil.getDimen(R.dimen.add_friend_icon_padding), 0, 0, 0);
            addView(iconTextView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView label = new TextView(getContext());
            label.setPadding(DimentionUtil.getDimen(R.dimen.add_friend_text_padding), 0, 0, 0);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setText(name);
            label.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_850));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_5));
            addView(label,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DimentionUtil.getDimen(R.dimen.group_info_item_height)));

            // The listener and the pressed-state background are set on the whole row, so a tap
            // anywhere on it triggers the share.
            setOnClickListener(listener);
            setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.call_log_item_bg));
            return label;
        }
    }

    /**
     * The thin line sits inside a wrapper painted with the main background. The line's left
     * margin, the same padding as the icons, therefore shows that background instead of an empty
     * gap.
     */
    private void addDivideView(LinearLayout rootView) {
        LinearLayout layout = new LinearLayout(AddFriendsActivity.this);
        layout.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.main_background));
        View divide = new View(AddFriendsActivity.this);
        divide.setBackgroundColor(SkinManager.getInst().getColor(R.color.black_transparency_50));
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimentionUtil.getDimen(R.dimen.group_info_divide_height));
        ll.leftMargin = DimentionUtil.getDimen(R.dimen.add_friend_icon_padding);
        layout.addView(divide, ll);
        rootView.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The non-friend contact list loads on a plain thread, so the screen appears without waiting.
     * It is not tied to the activity lifecycle. If the picker returns null, mNumberMap stays null.
     */
    private void prepareUnFriendData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ContactItem> list = PickerUtil.getUnFriendsList();
                if (list != null) {
                    mNumberMap = new ConcurrentHashMap<String, ContactItem>();
                    ContactUtil.buildMapForContactManager(list, null, null, mNumberMap);
                }
            }
        }).start();
    }

    /**
     * Created lazily and cached, so every caller toggles the same view that initLayout added to
     * the layout.
     */
    private View getNoResultView() {
        if (mNoResultView == null) {
            TextView tv = new TextView(AddFriendsActivity.this);
            tv.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_300));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_7));
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundDrawable(SkinManager.getInst().getDrawable(R.drawable.main_tab_background));
            tv.setText(getString(R.string.add_friend_no_result));
            mNoResultView = tv;
        }
        return mNoResultView;
    }

    /**
     * One listener serves all six web tiles and tells them apart by view id. For example, the ball
     * tile sets type 6 and the key BUTTON_INVITE_BALL, so the page address ends with type=6.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            String webUrl = "http://invite.example/andes/share_before.html?type=";
            int type = SHARE_BY_CAR;
            String usageKey = null;
            switch (view.getId()) {
                case R.id.car:
                    type = SHARE_BY_CAR;
                    usageKey = "BUTTON_INVITE_CAR";
                    break;
                case R.id.bestie:
                    type = SHARE_BY_BESTIE;
                    usageKey = "BUTTON_INVITE_GIRLS";
                    break;
                case R.id.gay:
                    type = SHARE_BY_GAY;
                    usageKey = "BUTTON_INVITE_BOYS";
                    break;
                case R.id.lover:
                    type = SHARE_BY_LOVER;
                    usageKey = "BUTTON_INVITE_LOVER";
                    break;
                case R.id.travel:
                    type = SHARE_BY_TRAVEL;
                    usageKey = "BUTTON_INVITE_TOUR";
                    break;
                case R.id.ball:
                    type = SHARE_BY_BALL;
                    usageKey = "BUTTON_INVITE_BALL";
                    break;
                // An unknown id keeps type SHARE_BY_CAR and a null usage key. The page still
                // opens, but no usage is recorded.
                default:
                    break;
            }
            webUrl = webUrl + type;
            // The finished address goes to WebActivity in the "url" extra.
            Intent soundWallIntent = new Intent(AddFriendsActivity.this, WebActivity.class);
            soundWallIntent.putExtra("url", webUrl);
            startActivity(soundWallIntent);
            if (!TextUtils.isEmpty(usageKey))
            UsageUtils.record("/UI/ADD_FRIENDS/", usageKey, "CLICK");
        }
    };

    /**
     * Inflates the tile layout on each call. getShareView calls it only once, while building the
     * cached panel. Each tile has an image and a text child that are filled here, and every tile
     * shares mClickListener.
     */
    private View getWebShareView() {
        View webShareView = SkinManager.getInst().inflate(AddFriendsActivity.this, R.layout.add_friend_web_layout);

        View loverView = webShareView.findViewById(R.id.lover);
        ImageView iv = (ImageView) loverView.findViewById(R.id.image);
        iv.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.add_friend_web_lover));
        TextView tv = (TextView) loverView.findViewById(R.id.text);
        tv.setText(getString(R.string.add_friend_web_share_lover));
        loverView.setOnClickListener(mClickListener);

        View ballView = webShareView.findViewById(R.id.ball);
        iv = (ImageView) ballView.findViewById(R.id.image);
        iv.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.add_friend_web_ball));
        tv = (TextView) ballView.findViewById(R.id.text);
        tv.setText(getString(R.string.add_friend_web_share_ball));
        ballView.setOnClickListener(mClickListener);

        View carView = webShareView.findViewById(R.id.car);
        iv = (ImageView) carView.findViewById(R.id.image);
        iv.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.add_friend_web_car));
        tv = (TextView) carView.findViewById(R.id.text);
        tv.setText(getString(R.string.add_friend_web_share_car));
        carView.setOnClickListener(mClickListener);

        View travelView = webShareView.findViewById(R.id.travel);
        iv = (ImageView) travelView.findViewById(R.id.image);
        iv.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.add_friend_web_travel));
        tv = (TextView) travelView.findViewById(R.id.text);
        tv.setText(getString(R.string.add_friend_web_share_travel));
        travelView.setOnClickListener(mClickListener);

        View bestieView = webShareView.findViewById(R.id.bestie);
        iv = (ImageView) bestieView.findViewById(R.id.image);
        iv.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.add_friend_web_bestie));
        tv = (TextView) bestieView.findViewById(R.id.text);
        tv.setText(getString(R.string.add_friend_web_share_bestie));
        bestieView.setOnClickListener(mClickListener);

        View gayView = webShareView.findViewById(R.id.gay);
        iv = (ImageView) gayView.findViewById(R.id.image);
        iv.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.add_friend_web_gay));
        tv = (TextView) gayView.findViewById(R.id.text);
        tv.setText(getString(R.string.add_friend_web_share_gay));
        gayView.setOnClickListener(mClickListener);
        return webShareView;
    }

    /**
     * Reruns the search for the added number. A number that ContactManager now reports as a friend
     * then appears as a LOCAL entry instead of a remote or non-friend one.
     */
    @Override
    public void onFriendAdded(String userId, String phoneNumber) {
        TLog.d(TAG, "onFriendAdded: userId = " + userId + ", phoneNumber = " + phoneNumber);
        searchFriends(phoneNumber);
    }
}
