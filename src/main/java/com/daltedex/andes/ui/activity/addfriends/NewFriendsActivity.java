/*
 * Lists the users recorded as new friends, each row showing a photo and name, with a centred guide
 * view shown in their place when there are none. The new-friend ids are read once in onCreate and
 * then cleared in ContactManager, so only this opening shows them. The guide view has to be
 * created before prepareDatas runs, because prepareDatas sets its visibility. Tapping a row looks
 * up the friend by id and opens ChatPanelActivity for a single-peer chat.
 */
package com.daltedex.andes.ui.activity.addfriends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseSettingActivity;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.NotificationCenter;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewFriendsActivity extends TPBaseSettingActivity {
    /**
     * Starts as an empty list, so the size check and adapter still work when ContactManager
     * returns no ids.
     */
    private List<String> mDatas = new ArrayList<String>();
    private ListView mListView;
    private GroupAdapter mAdapter;
    private View mNoNewFriendView;
    public static final String ENTRANCE_NEWER_PUSH = "newer_push";
    public static final String ENTRANCE_INVITE = "invite";
    public static final String EXTRA_ENTRANCE = "entrance";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setGuideNoFriendView();
        // Turns off the stored contact badge flag as soon as the screen opens.
        PrefUtil.setKey("contact_badge_need_show", false);
        processIntent();
        prepareDatas();
        mListView = new ListView(TPApplication.getAppContext());
        mListView.setDivider(null);
        mListView.setFadingEdgeLength(0);
        mListView.setFastScrollEnabled(false);
        // A transparent cache colour hint keeps the list from painting a solid colour behind rows
        // while scrolling.
        mListView.setCacheColorHint(SkinManager.getInst().getColor(R.color.transparent));
        mAdapter = new GroupAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemClickListener);
        // Added after the guide view, so the list follows it among the root layout's children.
        mRootLayout.addView(mListView, LayoutParaUtil.fullPara());
        NotificationCenter.cancelNotification(708);
        NotificationCenter.cancelNotification(710);
    }

    private void prepareDatas() {
        String[] userids = ContactManager.getInst().getNewFriendInContactView();

        if (userids != null) {
            // Arrays.asList gives a fixed-size list backed by the array, which is fine because the
            // adapter only reads it.
            mDatas = Arrays.asList(userids);
        }

        // A null or empty id array both end up here with size 0 and show the guide view.
        if (mDatas.size() == 0) {
            mNoNewFriendView.setVisibility(View.VISIBLE);
        } else {
            mNoNewFriendView.setVisibility(View.GONE);
        }

        mHeadbar.setTitle(getString(R.string.new_friend_title));
        // Both stores are cleared after reading, so a later opening lists only friends added since
        // then.
        ContactManager.getInst().clearNewFriendInContactView();
        ContactManager.getInst().clearNewerFriendForPush();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        @Instrumented
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            VdsAgent.onItemClick(this, parent, view, position, id);
            // Positions map straight onto mDatas because the list has no header or footer views.
            String userId = mDatas.get(position);
            ContactItem item = ContactManager.getInst().getFriendByUserId(userId);
            Context ct = TPApplication.getAppContext();
            Intent activityIntent = new Intent(ct, ChatPanelActivity.class);
            PeerInfo peerInfo = new PeerInfo(PeerInfo.PEER_TYPE_SINGLE, item.getUserId());
            activityIntent.putExtra("peer_info", peerInfo);
            // NEW_TASK is needed because the chat is started from the application context, not
            // from this activity.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ct.startActivity(activityIntent);
        }
    };

    /**
     * Builds one row per user id in mDatas, resolving the contact on every bind.
     */
    private class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so clicks are resolved by position rather than by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row layout is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = SkinManager.getInst().inflate(TPApplication.getAppContext(), R.layout.search_list_item);
            }
            ContactItem item = ContactManager.getInst().getFriendByUserId(mDatas.get(position));
            ContactPhotoView photoView = (ContactPhotoView) convertView.findViewById(R.id.photo_layout);
            View content = convertView.findViewById(R.id.content_layout);
            TextView main = (TextView) convertView.findViewById(R.id.main);
            photoView.setContactItem(item);
            // only the name is shown for a new friend
            content.setVisibility(View.GONE);
            main.setText(item.getName());
            return convertView;
        }
    }

    /**
     * Creates the empty-state guide, sized to its content and centred in the root layout.
     */
    private void setGuideNoFriendView() {
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;
        mNoNewFriendView = SkinManager.getInst().inflate(this, R.layout.no_new_friend_guide);
        mRootLayout.addView(mNoNewFriendView, param);
    }

    private void processIntent() {
        // Only the newer_push entrance records a usage event; invite, other values or a missing
        // extra record nothing.
        if (getIntent() != null) {
            String entrance = getIntent().getStringExtra(EXTRA_ENTRANCE);
            if (ENTRANCE_NEWER_PUSH.equals(entrance)) {
                UsageUtils.record("/UI/NEWER_PUSH/", "NEWER_PUSH_MESSAGE", "CLICK");
            }
        }
    }
}
