/*
 * Shows the user's contacts who are not yet friends so they can pick numbers and send them an
 * invite. The list is loaded on a background task that shows a spinner meanwhile. Once loaded, a
 * sectioned contact view and a search view are stacked in the body, and the search bar text
 * decides which one is visible. Both views report taps to onSelectedNumberChange, which toggles a
 * shared list of selected numbers, pushes it to both views and updates the head bar. The loaded
 * contacts are added to the engine while holding a lock on the activity, and onDestroy removes
 * them under the same lock.
 */
package com.daltedex.andes.contactpicker;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.ContactManager;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.model.PhoneNumber;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.permission.PermissionGuideGenerator;
import com.daltedex.andes.share.IInviteShareCallback;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TAsyncTask;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.tools.uitools.InterceptTouchRelativeLayout;
import com.daltedex.andes.ui.widgets.IconCustomizableEditText;
import com.daltedex.andes.ui.widgets.SearchPickerEditText;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.utils.ContactUtil;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ShareUtil;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class PickerActivity extends TPBaseActivity implements PickerSelectChangeInterface {
    /**
     * Intent extra keys read once in onCreate; the group and member ids only matter when
     * PICK_FROM_GROUP_CALL is true.
     */
    public static final String PICK_EXTRA_GROUP_ID = "pick_extra_group_id";
    public static final String PICK_EXTRA_MEMBER_ID = "pick_extra_member_id";
    public static final String PICK_FROM_GROUP_CALL = "pick_from_group_call";

    public static final String FROM = "from";
    /**
     * When the FROM extra equals this value, the picker works as single-choice: the first
     * selection is returned under PHONE and PHONE_NAME and the activity finishes.
     */
    public static final String FROM_WEB_ACTIVITY = "WebActivity";
    public static final String PHONE = "phone";
    public static final String PHONE_NAME = "phone_name";


    private AndesNormalHeadBar mHeadBar;
    private SearchPickerEditText mEditText;

    private InterceptTouchRelativeLayout mBody;
    private RelativeLayout mLoadingLayout;
    private View mContactView;
    private ImageView mLoadingcircle;

    /**
     * Null until doInBackground assigns it; onDestroy and onPostExecute both read it.
     */
    private ArrayList<ContactItem> mUnFriends;
    /**
     * Selected numbers in the order they were tapped; this same instance is handed to both view
     * managers and to the share and send calls.
     */
    private ArrayList<String> mSelectNumberList = new ArrayList<String>();
    private PickerContactViewManager mContactViewManager;
    private PickerSearchViewManager mSearchViewManager;
    /**
     * Filled on the loading thread and read on the main thread by the search view and the share
     * hint dialog, hence the concurrent map.
     */
    ConcurrentHashMap<String, ContactItem> mNumberMap = new ConcurrentHashMap<>();

    private boolean mPickFromGroupCall = false;
    private String mExtraGroupId;
    private String mExtraMemberId;
    private String mFrom;
    /**
     * Set on the main thread and read by the loading thread and the cleanup thread, so it is
     * volatile to keep every thread seeing the latest value.
     */
    private volatile boolean mDestroyed = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set before the cleanup thread starts. Both that thread and doInBackground
        // lock the activity, so either the add runs first and is then undone, or the cleanup runs
        // first and the add is skipped.
        mDestroyed = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PickerActivity.this) {
                    if (mUnFriends != null && mUnFriends.size() > 0) {
                        PickerUtil.deleteUnFriendsFromEngine(mUnFriends);
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated through SkinManager rather than by resource id alone, so the
        // skin's colors and drawables apply.
        View rootView = SkinManager.getInst().inflate(this, R.layout.picker_layout);
        setContentView(rootView);

        mHeadBar = (AndesNormalHeadBar) rootView.findViewById(R.id.head_bar);
        mHeadBar.setBackClickListener(mHeadbarClickListener);
        mHeadBar.setActionClickListener(mHeadbarClickListener);
        mHeadBar.setTitle(getString(R.string.picker_unselected_title));
        // The action button stays hidden until at least one number is selected;
        // onSelectedNumberChange shows and hides it.
        mHeadBar.setActionVisibility(View.GONE);

        mEditText = (SearchPickerEditText) rootView.findViewById(R.id.search_bar);
        TextView icon = (TextView) mEditText.findViewById(R.id.icon_title);
        icon.setTextColor(SkinManager.getInst().getColor(R.color.search_icon_normal));
        mEditText.registerEditTextChangeListener(mEditTextListener);
        mEditText.setEnabled(false);//Just enable it when load data complete

        mBody = (InterceptTouchRelativeLayout) rootView.findViewById(R.id.content);
        // Lets a tap anywhere in the body take focus away from the search field.
        mBody.setInterceptTouchListener(mBodyInterceptTouchListener);

        mLoadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading_layout);
        mContactView = rootView.findViewById(R.id.contact_layout);

        Intent intent = getIntent();
        mFrom = intent.getStringExtra(FROM);
        mPickFromGroupCall = intent.getBooleanExtra(PICK_FROM_GROUP_CALL, false);
        mExtraGroupId = intent.getStringExtra(PICK_EXTRA_GROUP_ID);
        mExtraMemberId = intent.getStringExtra(PICK_EXTRA_MEMBER_ID);

        ScreenSizeUtil.initStatusBarBackground(this);

        // Must run after the view lookups above, because onPreExecute uses mLoadingLayout and
        // mContactView.
        prepareData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Loads the contact list off the main thread: the spinner goes up before the load, and
     * onPostExecute swaps it for the list or for a permission prompt.
     */
    private void prepareData() {
        new TAsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rl.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
                // createLoadingView also assigns mLoadingcircle, which onPostExecute needs when it
                // stops the animation.
                mLoadingLayout.addView(createLoadingView(), rl);
                mContactView.setVisibility(View.GONE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                mUnFriends = PickerUtil.getUnFriendsList();
                // Fills mNumberMap from the loaded list; the search view and showShareHintDialog
                // read the map later.
                ContactUtil.buildMapForContactManager(mUnFriends, null, null, mNumberMap);
                synchronized (PickerActivity.this) {
                    if (!mDestroyed) {
                        PickerUtil.addUnFriendsToEngine(mUnFriends);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // If the activity was destroyed during the load, its views are no longer used, so
                // nothing is shown.
                if (mDestroyed) {
                    return;
                }
                mLoadingLayout.setVisibility(View.GONE);
                mContactView.setVisibility(View.VISIBLE);
                mLoadingcircle.clearAnimation();

                // With no contacts, no friends and the contact guide needed, a dialog offers the
                // permission settings instead of building the lists. In that case both managers
                // stay null and the search bar stays disabled, so searchContact does nothing.
                if(mUnFriends.size() == 0 && ContactManager.getInst().getAndesFriendCount() == 0 && PermissionGuideGenerator.needContactGuide()) {
                    final TDialog dialog = TDialog.getDefaultDialog(PickerActivity.this, 2, getString(R.string.app_name), getString(R.string.no_contact_hint));
                    dialog.setPositiveBtnText(getString(R.string.no_contact_set));
                    dialog.setOnNegativeBtnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            dialog.dismiss();
                        }
                    });
                    dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            startContactPermission();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // This is the only place the managers are created. Passing this activity as
                    // the listener routes every selection back to onSelectedNumberChange.
                    mContactViewManager = new PickerContactViewManager(PickerActivity.this, mUnFriends, false, PickerActivity.this);
                    mSearchViewManager = new PickerSearchViewManager(mNumberMap, PickerActivity.this);

                    View searchView = mSearchViewManager.getView();
                    // Clears whatever the body held before the two views are added.
                    mBody.removeAllViews();
                    mBody.addView(mContactViewManager.getView(), LayoutParaUtil.fullPara());
                    // Added after the contact view, the search view draws on top of it whenever
                    // both are visible.
                    mBody.addView(searchView, LayoutParaUtil.fullPara());
                    //if there was key words in search bar, make the search view show up;
                    if(mEditText != null && !TextUtils.isEmpty(mEditText.getEditText().getText().toString())) {
                        // Setting the same text again fires afterTextChanged, so searchContact now
                        // runs with the managers in place.
                        mEditText.getEditText().setText(mEditText.getEditText().getText().toString());
                    } else {
                        searchView.setVisibility(View.GONE);
                    }
                    // Enabled only once the lists exist, which keeps searches from arriving before
                    // searchContact can handle them.
                    mEditText.setEnabled(true);
                }
            }
        }.execute();
    }

    /**
     * Switches between the two stacked views. An empty query shows the full list and drops focus
     * from the search field; any other query shows the search view and filters it with that text.
     * It returns early until prepareData has built both managers.
     */
    private void searchContact(String input) {
        if (mSearchViewManager == null || mSearchViewManager.getView() == null || mContactViewManager == null || mContactViewManager.getView() == null){
            return;
        }
        View v = mSearchViewManager.getView();
        View l = mContactViewManager.getView();
        if (TextUtils.isEmpty(input)) {
            v.setVisibility(View.GONE);
            l.setVisibility(View.VISIBLE);
            mEditText.getEditText().clearFocus();
        } else {
            v.setVisibility(View.VISIBLE);
            l.setVisibility(View.GONE);
            mSearchViewManager.setSearchText(input);
        }
    }

    @Override
    public void onSelectedNumberChange(String normalized, String name) {
        if (mSelectNumberList.contains(normalized)) {
            mSelectNumberList.remove(normalized);
        } else {
            mSelectNumberList.add(normalized);
        }
        // finish() does not stop this method, so the lines below still run and update the views
        // once more.
        if (FROM_WEB_ACTIVITY.equals(mFrom) && mSelectNumberList.size() == 1) {
            Intent result = new Intent();
            result.putExtra(PHONE, normalized);
            result.putExtra(PHONE_NAME, name);
            setResult(RESULT_OK, result);
            finish();
        }
        // Both managers get the same list, so the contact view and the search view stay in step.
        mSearchViewManager.setSelectNumberList(mSelectNumberList);
        mContactViewManager.setSelectNumberList(mSelectNumberList);
        mHeadBar.setTitle(mSelectNumberList.size() > 0? getString(R.string.picker_selected_title, mSelectNumberList.size()) : getString(R.string.picker_unselected_title));
        mHeadBar.setActionVisibility(mSelectNumberList.size() > 0? View.VISIBLE : View.GONE);
    }

    private void startContactPermission() {
        PermissionGuideGenerator.gotoReadContactPermission(PickerActivity.this);
    }

    /**
     * Builds the spinner: an image turning a full circle every 1000 ms at constant speed around
     * its own centre and repeating without end, with a text line centred under it. As a side
     * effect it stores the image in mLoadingcircle.
     */
    private View createLoadingView() {
        RotateAnimation rt = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rt.setInterpolator(new LinearInterpolator());
        rt.setRepeatMode(RotateAnimation.RESTART);
        rt.setRepeatCount(RotateAnimation.INFINITE);
        rt.setDuration(1000);

        LinearLayout container = new LinearLayout(TPApplication.getAppContext());
        container.setOrientation(LinearLayout.VERTICAL);

        mLoadingcircle = new ImageView(TPApplication.getAppContext());
        mLoadingcircle.setImageDrawable(SkinManager.getInst().getDrawable(R.drawable.loading_circle));
        mLoadingcircle.startAnimation(rt);
        LinearLayout.LayoutParams circleLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        circleLayout.gravity = Gravity.CENTER_HORIZONTAL;
        container.addView(mLoadingcircle, circleLayout);

        TextView loadingTextView = new TextView(TPApplication.getAppContext());
        loadingTextView.setTextColor(SkinManager.getInst().getColor(R.color.loading_text_color));
        loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_6));
        loadingTextView.setText(R.string.loading_system_text);
        LinearLayout.LayoutParams hintLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLayout.gravity = Gravity.CENTER_HORIZONTAL;
        hintLayout.topMargin = DimentionUtil.getDimen(R.dimen.loading_view_margin);
        container.addView(loadingTextView, hintLayout);

        return container;
    }

    /**
     * Asks the user to confirm the share. With one number the message uses that contact's name
     * from mNumberMap; otherwise it uses a hint holding the count. Confirming opens the invite
     * share dialog for the whole selection.
     */
    private void showShareHintDialog() {
        String message;
        if (mSelectNumberList.size() == 1) {
            String number = mSelectNumberList.get(0);
            // The number is normalized so that it matches the keys of mNumberMap.
            String normalizedNumber = new PhoneNumber(number).getNormalized();
            ContactItem item = mNumberMap.get(normalizedNumber);
            String name = item.getName();
            message = getString(R.string.share_from_system_message_base, name);
        } else {
            int count = mSelectNumberList.size();
            message = getString(R.string.share_from_system_message_base,
                    getString(R.string.share_from_system_multi_hint, count));
        }
        final TDialog dialog = TDialog.getDefaultDialog(this, 2,
                getString(R.string.bibi_hint), message);
        dialog.setPositiveBtnText(getString(R.string.share_do));
        dialog.setOnPositiveBtnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
                ShareUtil.showInviteShareDialog(PickerActivity.this, null, mSelectNumberList, false, "SMS_PICK");
            }
        });
        dialog.setNegativeBtnText(getString(R.string.share_cancel));
        dialog.setOnNegativeBtnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * On each ACTION_DOWN in the body, if the search field has focus and the raw touch point lies
     * outside the field's global visible rect, the field loses focus. Other touch actions are
     * ignored.
     */
    private InterceptTouchRelativeLayout.InterceptTouchListener mBodyInterceptTouchListener = new InterceptTouchRelativeLayout.InterceptTouchListener() {
        @Override
        public void onInterceptTouch(MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                EditText editText = mEditText.getEditText();
                if (editText.isFocused()) {
                    Rect outRect = new Rect();
                    editText.getGlobalVisibleRect(outRect);
                    if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        editText.clearFocus();
                    }
                }
            }
        }
    };

    /**
     * Every text change runs searchContact; focus changes are ignored.
     */
    private IconCustomizableEditText.ICustomizableEditTextListener mEditTextListener = new IconCustomizableEditText.ICustomizableEditTextListener() {
        @Override
        public void afterTextChanged(EditText editText) {
            searchContact(editText.getText().toString());
        }

        @Override
        public void onFocusChanged(EditText editText, boolean hasFocus) {

        }
    };

    /**
     * Handles the head bar. Back closes the picker, and the action sends an invite to the selected
     * numbers.
     */
    private View.OnClickListener mHeadbarClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            switch (v.getId()) {
                case R.id.action: {
                    // In the group call case, a missing group id starts the call service with a
                    // share-by-SMS bundle. Otherwise an invite code for the group is fetched and
                    // an SMS is sent. Either way the tab activity is then opened, and break skips
                    // the single-invite path below.
                    if (mPickFromGroupCall) {
                        if (TextUtils.isEmpty(mExtraGroupId)) {
                            Bundle bundle = new Bundle();
                            if(TextUtils.isEmpty(mExtraMemberId)) {
                                // An empty member array is sent when no member id was passed in.
                                bundle.putStringArray("groupcall_members_id", new String[0]);
                            } else {
                                bundle.putStringArray("groupcall_members_id", new String[]{mExtraMemberId});
                            }
                            bundle.putString("groupcall_name", "");
                            bundle.putString("action_group_call_action", "share_by_sms");
                            // The selection is copied into an array because the bundle takes a
                            // String[].
                            bundle.putStringArray("action_group_call_action_select_numbers", mSelectNumberList.toArray(new String[mSelectNumberList.size()]));
                            MicroCallService.startVoipService(TPApplication.getAppContext(), "com.daltedex.andes.voip.action.GROUPCALL_INVITE", bundle);
                        } else {
                            ShareUtil.getInviteCode(PickerActivity.this, mExtraGroupId, new IInviteShareCallback() {
                                @Override
                                public void onInviteCodeGetSuccess(String inviteCode, String shortUrl) {
                                    // The group's display name is built from its real name and its
                                    // member count.
                                    String group_name = ShareUtil.getGroupName(GroupMetaInfoManager.getInst().getGroupRealName(mExtraGroupId),
                                            GroupMetaInfoManager.getInst().getGroupUserIds(mExtraGroupId).length);
                                    String smsTitle = getString(R.string.share_title_group_sms, group_name);
                                    ShareUtil.sendMessage(PickerActivity.this, smsTitle, shortUrl, mSelectNumberList);
                                }
                            });
                        }
                        Intent intent = new Intent(TPApplication.getAppContext(), TTabActivity.class);
                        // setComponent replaces the class set in the constructor, so the component
                        // name given here decides which activity opens.
                        intent.setComponent(new ComponentName(TPApplication.getAppContext().getPackageName(), "com.daltedex.andes.chats"));
                        startActivity(intent);
                        break;
                    }
                    // Without a group call, an invite code is fetched without a group id and one
                    // SMS with the single-invite title goes to all selected numbers.
                    ShareUtil.getInviteCode(PickerActivity.this, null, new IInviteShareCallback() {
                        @Override
                        public void onInviteCodeGetSuccess(String inviteCode, String shortUrl) {
                            String smsTitle = getString(R.string.share_title_single_sms);
                            ShareUtil.sendMessage(PickerActivity.this, smsTitle, shortUrl, mSelectNumberList);
                        }
                    });

                    break;
                }
                // This is the last case, so it needs no break.
                case R.id.back:
                    finish();
            }
        }
    };
}
