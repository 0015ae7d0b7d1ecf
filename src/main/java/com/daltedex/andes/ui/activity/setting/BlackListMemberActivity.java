/*
 * Shows the blocked users as a list and lets the user unblock one after a confirmation dialog.
 * collectData copies the user ids that carry the black-list identifier from UserMetaInfoManager
 * into mDatas. The inner adapter reads mDatas for its row count and looks up each row's contact
 * through ContactManager to get the photo and name. The activity registers as a meta-info listener
 * in onCreate and unregisters in onDestroy. Each onUserMetaInfoChanged call rebuilds mDatas, so
 * after the first load the rows change only through that callback.
 */
package com.daltedex.andes.ui.activity.setting;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.BlackListManager;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.metainfo.IUserMetaInfoChangeListener;
import com.daltedex.andes.model.metainfo.UserIdentifier;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseSettingActivity;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;

public class BlackListMemberActivity extends TPBaseSettingActivity implements IUserMetaInfoChangeListener {
    private static final String TAG = "BlackListMemberActivity";

    /**
     * User ids of blocked contacts, in the order the manager returns them; a row position is used
     * directly as an index here.
     */
    private ArrayList<String> mDatas = new ArrayList<>();

    private ListView mListView;
    private BlackListMemberAdapter mAdapter;
    private View mEmptyHint;


    /**
     * A tap anywhere on a row opens the same unblock confirmation as the row's remove view.
     */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        @Instrumented
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            VdsAgent.onItemClick(this, parent, view, position, id);
            removeBlack(mDatas.get(position));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hint is added to the root layout before the list, and collectData shows it only when
        // no blocked users are found.
        mEmptyHint = SkinManager.getInst().inflate(this, R.layout.blacklist_empty_guide);
        mRootLayout.addView(mEmptyHint, LayoutParaUtil.fullPara());

        mHeadbar.setTitle(getString(R.string.black_list_member));

        mListView = new ListView(TPApplication.getAppContext());
        mListView.setDivider(null);
        mListView.setFadingEdgeLength(0);
        mListView.setFastScrollEnabled(false);
        mListView.setCacheColorHint(SkinManager.getInst().getColor(R.color.transparent));

        // The adapter and mEmptyHint must both exist before collectData runs, because collectData
        // changes the hint's visibility and notifies the adapter.
        this.mAdapter = new BlackListMemberAdapter();
        mListView.setAdapter(this.mAdapter);
        mListView.setOnItemClickListener(mItemClickListener);
        mRootLayout.addView(mListView, LayoutParaUtil.fullPara());
        collectData();
        // Registered after the first load; from then on every meta-info change reloads mDatas.
        UserMetaInfoManager.getInst().registerInfoChangeListener(this);

    }

    /**
     * Rebuilds mDatas from scratch, clearing it first so repeated calls never duplicate ids. A
     * null or empty result shows the empty hint and still notifies the adapter so old rows
     * disappear. Otherwise the hint is hidden and each contact's user id is appended.
     */
    private void collectData() {
        mDatas.clear();
        ArrayList<ContactItem> list = UserMetaInfoManager.getInst().getUserMetaInfoListWithIdentify(UserIdentifier.IDENTIFIER_BLACK_LIST);
        if (list == null || list.size() == 0) {
            mEmptyHint.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        } else {
            mEmptyHint.setVisibility(View.GONE);
            for (int i = 0; i < list.size(); i++) {
                mDatas.add(list.get(i).getUserId());
                mAdapter.notifyDataSetChanged();

            }
        }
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
        // Pairs with the registration in onCreate, so change callbacks stop once the activity is
        // gone.
        UserMetaInfoManager.getInst().unregisterInfoChangeListener(this);
    }

    /**
     * Builds a non-cancelable confirmation for one user id and hides the negative button, leaving
     * only the positive one. Pressing it asks BlackListManager to drop the id and closes the
     * dialog. The list shown here is not edited at that point; it changes only when collectData
     * runs again.
     */
    private void removeBlack(final String peerId) {
        final TDialog dialog = TDialog.getDefaultDialog(this, 2, null, getString(R.string.remove_confirmed_black_list_member));
        dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                BlackListManager.getInst().removeBlackList(peerId);
                dialog.dismiss();
                Log.d(TAG,"onItemClick: ");
            }
        });
        dialog.setPositiveBtnText(getString(R.string.got_it));
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.remove_confirmed_title_black_list_member));
        dialog.findViewById(R.id.negativeBtn).setVisibility(View.GONE);
        dialog.show();
    }


    @Override
    public void onUserMetaInfoUpdateStarted() {

    }

    @Override
    public void onUserMetaInfoUpdateFinished() {

    }

    /**
     * This is the only meta-info callback that does anything; the start and finish callbacks are
     * empty.
     */
    @Override
    public void onUserMetaInfoChanged() {
        collectData();

    }

    /**
     * Row views are reused through convertView. Each getView call rebinds the photo, the name and
     * a fresh click listener for the current position, so a recycled view never keeps the listener
     * of an earlier row.
     */
    private class BlackListMemberAdapter extends BaseAdapter {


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
            // Every row reports id 0, so ids do not tell rows apart.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = SkinManager.getInst().inflate(TPApplication.getAppContext(), R.layout.black_list_item);
            }

            ContactItem item = ContactManager.getInst().getFriendByUserId(mDatas.get(position));
            ContactPhotoView photoView = (ContactPhotoView) convertView.findViewById(R.id.photo_layout);
            TextView main = (TextView) convertView.findViewById(R.id.main);
            View remove = convertView.findViewById(R.id.remove_text);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    removeBlack(mDatas.get(position));
                }
            });
            photoView.setContactItem(item);

            main.setText(item.getName());
            return convertView;
        }

    }
}
