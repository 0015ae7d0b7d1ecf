/*
 * Shows group members whose user ids arrive in an intent extra, under a title taken from another
 * extra. GroupAdapter turns each id into a ContactItem through ContactManager and shows its photo
 * and name. A row tap only performs the same friend lookup.
 */
package com.daltedex.andes.ui.activity.groupinfo;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseSettingActivity;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;

public class GroupMemberListActivity extends TPBaseSettingActivity {
    /**
     * User ids set in processIntent; every adapter call reads them.
     */
    private ArrayList<String> mDatas;
    private ListView mListView;
    private GroupAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        // These flags are set on the window attributes so the screen can show over the lock screen
        // and dismiss the keyguard.
        params.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

        // Runs before the adapter exists, since getCount reads mDatas.
        processIntent();

        mListView = new ListView(TPApplication.getAppContext());
        mListView.setDivider(null);
        mListView.setFadingEdgeLength(0);
        mListView.setFastScrollEnabled(false);
        mListView.setCacheColorHint(SkinManager.getInst().getColor(R.color.transparent));
        mAdapter = new GroupAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemClickListener);

        mRootLayout.addView(mListView, LayoutParaUtil.fullPara());
    }

    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        @Instrumented
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            VdsAgent.onItemClick(this, parent, view, position, id);
            // Rows map one-to-one to mDatas, so the position indexes it directly.
            String uId = mDatas.get(position);
            ContactManager.getInst().getFriendByUserId(uId);
        }
    };

    private void processIntent(){
        mDatas = getIntent().getStringArrayListExtra("group_member_normalized_list");

        String title = getIntent().getStringExtra("group_member_title");
        mHeadbar.setTitle(title);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    private class GroupAdapter extends BaseAdapter{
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and a row is inflated only when none is supplied.
            if (convertView == null) {
                convertView = SkinManager.getInst().inflate(TPApplication.getAppContext(), R.layout.search_list_item);
            }
            // The background is reset on every bind, because a recycled row may carry another.
            convertView.setBackgroundColor(SkinManager.getInst().getColor(R.color.transparent));
            String uId = mDatas.get(position);
            ContactItem memberItem = ContactManager.getInst().getFriendByUserId(uId);

            ContactPhotoView photoView = (ContactPhotoView) convertView.findViewById(R.id.photo_layout);

            View contentLayout = convertView.findViewById(R.id.content_layout);
            TextView content = (TextView) convertView.findViewById(R.id.content_main);
            TextView content_alt = (TextView) convertView.findViewById(R.id.content_alt);

            TextView main = (TextView) convertView.findViewById(R.id.main);

            photoView.setContactItem(memberItem);
            // The secondary content area is hidden, so a row shows only the photo and the name.
            contentLayout.setVisibility(View.GONE);
            main.setText(memberItem.getName());

            return convertView;
        }
    }

}
