/*
 * Shows the signed-in user's own echo-seeking profile as a header view plus a flow layout of tags.
 * The tags come from one list that this activity edits in place and shares with the adapter. Tags
 * are added through a result from AddEchoTagActivity and removed through the adapter's delete
 * callback; each change goes to PersonalInfoManager first, then to the local list and the adapter.
 * The header is rebuilt from PersonalInfoManager on resume, after a delete, and when a personal
 * info sync reports new data. The close button turns echo seeking off and moves to the discover
 * screen.
 */
package com.daltedex.andes.echoseeking.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoSyncTask;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.echoseeking.EchoSeekSwitchTask;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.FlowLayout;
import com.daltedex.andes.utils.DialogUtils;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;
import java.util.Calendar;

public class HostProfileActivity extends Activity implements TagFlowAdapter.ITagFlowOperationListener, PersonalInfoSyncTask.IPersonalInfoSyncResultListener {
    public static final String TAG_TAG_CONTENT = "add_tag_content";

    private static final String TAG = "HostProfileActivity";
    private static final int REQUEST_CODE_ADD_TAG = 4096;
    private static final long UPDATE_INTERVAL = 30000;
    /**
     * Static, so it outlives this activity; it is set when a sync reports changes and read in
     * onCreate. Because it starts at 0, the first onCreate in a process always syncs.
     */
    private static long sPersonalInfoLastSyncTimestamp = 0;

    private FlowLayout mFlowLayout;
    private TagFlowAdapter mFlowAdapter;
    private ProfileHeaderForHost mHeaderView;
    ArrayList<String> mTagDataList = new ArrayList<>();
    private TextView mDisableEchoSeekingButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TLog.d(TAG, "onCreate");
        setContentView(R.layout.activity_host_profile);
        ScreenSizeUtil.initStatusBarBackground(this);
        // Only resync personal info if the last sync is older than the update interval
        if (Calendar.getInstance().getTimeInMillis() - sPersonalInfoLastSyncTimestamp > UPDATE_INTERVAL) {
            // A sync 20 s ago is within the 30000 ms interval and is skipped; one 31 s ago
            // triggers a new sync.
            PersonalInfoUtils.syncPersonalInfoFromServer(this);
        }

        mHeaderView = (ProfileHeaderForHost)findViewById(R.id.host_profile_header);
        mFlowLayout = (FlowLayout)findViewById(R.id.tag_flow_layout);
        // The manager may return null; replacing it with an empty list keeps the adapter and the
        // contains, add and remove calls below off null. The adapter is given this same list
        // instance.
        mTagDataList = PersonalInfoManager.getInst().getSortedTagList();
        if (mTagDataList == null) {
            mTagDataList = new ArrayList<>();
        }
        mFlowAdapter = new TagFlowAdapter(this, mTagDataList, this);
        mFlowLayout.setAdapter(mFlowAdapter);
        mDisableEchoSeekingButton = (TextView)findViewById(R.id.close_btn);
        mDisableEchoSeekingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens when the network check reports a bad network; otherwise the user
                // must confirm the hint dialog before echo seeking is switched off.
                if (!DialogUtils.ShowDialogAndCheckIfBadNetwork(HostProfileActivity.this)) {
                    DialogUtils.showNotificationDialog(HostProfileActivity.this, getResources().getString(R.string.echo_close_hint), getResources().getString(R.string.got_it), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The switch-off task is started, and the activity finishes without
                            // waiting for its result.
                            new EchoSeekSwitchTask(false).execute();
                            Intent intent = new Intent(HostProfileActivity.this, TTabActivity.class);

                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // setComponent replaces the TTabActivity class given to the
                            // constructor, so the intent targets the "com.daltedex.andes.discover"
                            // component.
                            intent.setComponent(new ComponentName(getPackageName(), "com.daltedex.andes.discover"));
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads every field fresh from PersonalInfoManager. The tag count given to the header comes
     * from mTagDataList, so the add-more hint reflects local adds and deletes.
     */
    private void setupHeaderView() {
        PersonalInfoManager personalInfoManager = PersonalInfoManager.getInst();
        String nickName = personalInfoManager.getNickname();
        String avatarPath = personalInfoManager.getAvatarInfo();
        String gender = personalInfoManager.getGenderId();
        String constellation = personalInfoManager.getConstellationId();
        int rateCount = personalInfoManager.getRateCount();
        mHeaderView.setup(this, nickName, avatarPath, constellation, gender, mTagDataList, rateCount);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TLog.d(TAG, "onDestroy");
    }

    @Override
    public void onClickAddMoreTag() {
        Intent intent = new Intent(this, AddEchoTagActivity.class);
        startActivityForResult(intent, REQUEST_CODE_ADD_TAG);
    }

    @Override
    public void onClickConstellationAndGenderTag() {
        ToastUtil.forceToShowToast(getResources().getString(R.string.echo_tag_cannot_delete));
    }

    @Override
    public void onDeleteTag(String tagContent) {
        // Unknown tags are logged and ignored, so the manager and the list stay in step.
        if (!mTagDataList.contains(tagContent)) {
            TLog.w(TAG, "onDeleteTag: mTagDataList does not contain [%s]", tagContent);
            return;
        }

        // The manager is updated first, then the local list, then the adapter; ArrayList.remove
        // drops only the first matching entry. The header is rebuilt because its add-more hint
        // depends on the tag count.
        PersonalInfoManager.getInst().updateTag(tagContent, 0);
        mTagDataList.remove(tagContent);
        mFlowAdapter.notifyTagChange(mTagDataList);
        setupHeaderView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without an intent or extras carry no tag and are dropped.
        if (data == null || data.getExtras() == null) {
            return;
        }

        if (requestCode == REQUEST_CODE_ADD_TAG) {
            super.onActivityResult(requestCode, resultCode, data);
            String tagContent = data.getExtras().getString(TAG_TAG_CONTENT);
            TLog.d(TAG, "onActivityResult: requestCode=[%d], resultCode=[%d], tagContent=[%s]", requestCode, resultCode, tagContent);
            // An empty tag is ignored. Unlike a delete, this path does not rebuild the header;
            // onResume runs after this callback on return from the add screen and refreshes it.
            if (!TextUtils.isEmpty(tagContent)) {
                PersonalInfoManager.getInst().updateTag(tagContent, 1);
                mTagDataList.add(tagContent);
                mFlowAdapter.notifyTagChange(mTagDataList);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TLog.d(TAG, "onResume");
        // Refreshes the header and tag views on every return to the foreground, picking up changes
        // made in other screens such as PersonalInfoActivity.
        setupHeaderView();
        mFlowAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TLog.d(TAG, "onPause");
    }

    @Override
    public void onPersonalInfoChanged(String nickName, String avatarImagePath, String gender, String constellation, int rateCount) {
        // Recording the time here lets onCreate skip another sync for the next 30 seconds.
        sPersonalInfoLastSyncTimestamp = Calendar.getInstance().getTimeInMillis();
        setupHeaderView();
    }
}
