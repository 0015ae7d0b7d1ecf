/*
 * Lets the user pick friends, either to add them to an existing group or to start a new group
 * call. processIntent reads the existing member ids and the group id, and an empty group id
 * selects new-group mode. getInviteeContact fills mDatas with friends who are not already members.
 * PickerContactViewManager shows them and reports taps to mPickerSelectChangeInterface, which
 * toggles entries in mSelectNumberList and updates the title and action button. The action
 * listener maps the selected numbers to user ids and either sends an add-member request or starts
 * a group call, then closes.
 */
package com.daltedex.andes.ui.activity.groupinfo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.contactpicker.PickerContactViewManager;
import com.daltedex.andes.contactpicker.PickerSelectChangeInterface;
import com.daltedex.andes.model.PhoneNumber;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.model.metainfo.GroupMetaInfo;
import com.daltedex.andes.tools.TPBaseSettingActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;

public class GroupAddActivity extends TPBaseSettingActivity {
    private static final String TAG = "GroupAddActivity";

    private PickerContactViewManager mViewManager;

    private String mGroupId;
    /**
     * Candidate contacts; they must be filled before PickerContactViewManager is built, since the
     * list is passed to its constructor.
     */
    private ArrayList<ContactItem> mDatas = new ArrayList<>();
    /**
     * Selected normalized numbers, in tap order.
     */
    private ArrayList<String> mSelectNumberList = new ArrayList<>();

    /**
     * Compared against user ids, both when filtering friends and when merging call members.
     */
    private ArrayList<String> mExistMemberList;

    /**
     * True when no group id was given: selecting people starts a new group call instead of adding
     * to a group.
     */
    private boolean mIsAddGroupIntent;

    private PickerSelectChangeInterface mPickerSelectChangeInterface = new PickerSelectChangeInterface() {
        @Override
        public void onSelectedNumberChange(String normalizeNumber, String showName) {
            // A second tap on a selected number removes it.
            if (mSelectNumberList.contains(normalizeNumber)) {
                mSelectNumberList.remove(normalizeNumber);
            } else {
                mSelectNumberList.add(normalizeNumber);
            }
            mViewManager.setSelectNumberList(mSelectNumberList);

            // The title shows the count when at least one number is selected, and the action is
            // enabled only then.
            mHeadbar.setTitle(mSelectNumberList.size() > 0
                    ? getString(R.string.picker_selected_title, mSelectNumberList.size())
                    : getString(R.string.group_info_select_friends));

            mHeadbar.setActionEnable(mSelectNumberList.size() > 0);
        }
    };

    private View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            ArrayList<String> userIdList = new ArrayList<>();

            for (String normalizedNumber:mSelectNumberList) {
                // Each number is normalized again through PhoneNumber before lookup, giving one
                // user id per selected number.
                String userId = ContactManager.getInst().getUserIdByNormalizedNumber(
                        new PhoneNumber(normalizedNumber).getNormalized()
                );
                userIdList.add(userId);
            }

            if (!mIsAddGroupIntent){
                GroupCallInterface groupCallInterface = MicroCallActionManager.getInst().getGroupCallInterface(mGroupId);
                groupCallInterface.addMember(userIdList.toArray(new String[userIdList.size()]));
                GroupMetaInfo groupMetaInfo = GroupMetaInfoManager.getInst().getGroupMetaInfo(mGroupId);

                for (String userId:userIdList) {
                    // Invitees are recorded locally as pending responders.
                    groupMetaInfo.addUserIdToList(GroupMetaInfo.LIST_TYPE_PENDING_RESPOND_USERS, userId);
                }//修改本地数据

                ToastUtil.forceToShowToast(getString(R.string.group_add_member_sent_hint));
            } else {
                //进群的人中包含之前的群成员
                if (mExistMemberList != null) {
                    // Previous members are appended without duplicates, so each id is passed once.
                    for (String userId: mExistMemberList) {
                        if (!userIdList.contains(userId)) {
                            userIdList.add(userId);
                        }
                    }
                }
                String[] realUserIdList = userIdList.toArray(new String[userIdList.size()]);

                MicroCallActionManager.getInst().makeGroupCall(realUserIdList, "", false, null);
                // The starting intent is returned with RESULT_FIRST_USER.
                setResult(RESULT_FIRST_USER, getIntent());
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // processIntent must run before mViewManager is built, since it fills mDatas and mGroupId.
        processIntent();

        View viewTop = new View(this);
        mRootLayout.addView(viewTop, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DimentionUtil.getDimen(R.dimen.group_info_photo_padding)
        ));
        mHeadbar.setTitle(getString(R.string.group_info_select_members));

        mViewManager = new PickerContactViewManager(GroupAddActivity.this, mDatas, true,
                mPickerSelectChangeInterface);

        String shareIntentUserId = null;
        // For a new call with prior members, the first member who is not the host becomes the
        // share target; otherwise it stays null.
        if (TextUtils.isEmpty(mGroupId) && mExistMemberList != null && mExistMemberList.size() > 0) {
            for (String userId:mExistMemberList) {
                if (!userId.equals(ContactManager.getInst().getHostUserId())) {
                    shareIntentUserId = userId;
                    break;
                }
            }
        }
        mViewManager.setShareInfo(mGroupId, shareIntentUserId);

        mRootLayout.addView(mViewManager.getView(), LayoutParaUtil.fullPara());

        mHeadbar.setActionClickListener(mActionClickListener);
        // Disabled until the first selection.
        mHeadbar.setActionEnable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void processIntent(){
        mExistMemberList = getIntent().getStringArrayListExtra("group_member_normalized_list");
        mGroupId = getIntent().getStringExtra("intent_extra_groupid");
        mIsAddGroupIntent = TextUtils.isEmpty(mGroupId);

        getInviteeContact(mExistMemberList);
    }

    private void getInviteeContact(ArrayList<String> memberList){
        TLog.d(TAG, "getInviteeContact: memberList = " + (memberList == null ? null : memberList.toString()));
        // Cleared so that repeated calls do not duplicate entries.
        mDatas.clear();
        for (ContactItem contactItem: ContactManager.getInst().getAndesFriendList()) {
            // With a null list, every friend is offered.
            if(memberList != null && memberList.contains(contactItem.getUserId())){
                continue;
            }
            mDatas.add(contactItem);
        }
    }
}
