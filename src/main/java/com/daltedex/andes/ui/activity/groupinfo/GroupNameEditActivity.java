/*
 * Edits a group's name. onCreate builds an edit field and a divider under the header, fills the
 * field from an intent extra, and shows the soft keyboard after a delay. mEditTextListener caps
 * the input at 10 characters and enables the action only for a non-empty trimmed name that differs
 * from the original. The action click checks the trimmed name with
 * CharSetUtils.isAcceptableString, then sends it through MicroCallActionManager.setGroupName and
 * closes, or shows a toast and stays open.
 */
package com.daltedex.andes.ui.activity.groupinfo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.TPBaseSettingActivity;
import com.daltedex.andes.ui.widgets.IconCustomizableEditText;
import com.daltedex.andes.ui.widgets.group.GroupNameEditText;
import com.daltedex.andes.utils.CharSetUtils;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.ToastUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class GroupNameEditActivity extends TPBaseSettingActivity {
    private EditText mEditText;
    /**
     * Original name, "" when the extra is missing; it is compared with the input to decide whether
     * saving is allowed.
     */
    private String mGroupName;
    /**
     * "" when the extra is missing.
     */
    private String mGroupId;

    private View.OnClickListener mActionClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            String inputName = mEditText.getText().toString().trim();

            if (CharSetUtils.isAcceptableString(inputName)) {
                MicroCallActionManager.getInst().setGroupName(mGroupId, inputName, null);
                finish();
            } else {
                // A rejected name keeps the screen open so the user can correct it.
                ToastUtil.forceToShowToast(getString(R.string.group_name_contains_illegal_char), 60);
            }
        }
    };

    private IconCustomizableEditText.ICustomizableEditTextListener mEditTextListener = new IconCustomizableEditText.ICustomizableEditTextListener() {
        @Override
        public void onFocusChanged(EditText editText, boolean hasFocus) {}
        @Override
        public void afterTextChanged(EditText editText) {
            if (editText != null && editText.getText() != null) {
                String string = editText.getText().toString();
                // Input longer than 10 UTF-16 chars, such as a 12-char paste, is cut to the first
                // 10, and the cursor moves to the end.
                if (string.length() > 10) {
                    ToastUtil.forceToShowToastInCenter(getString(R.string.group_name_out_of_bound));
                    editText.setText(string.substring(0, 10));
                    mEditText.setSelection(editText.getText().toString().length());
                }

                String newName = editText.getText().toString().trim();
                // For example, with original "Team", the input " Team " trims to "Team" and keeps
                // the action disabled.
                mHeadbar.setActionEnable(!TextUtils.isEmpty(newName) && !mGroupName.equals(newName));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the editor show over the lock screen and dismiss the keyguard.
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

        mHeadbar.setTitle(getString(R.string.group_info_name));

        GroupNameEditText groupNameEditText = new GroupNameEditText(this);
        mEditText = groupNameEditText.getEditText();
        mRootLayout.addView(groupNameEditText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DimentionUtil.getDimen(R.dimen.group_info_item_height)
        ));

        View dividerView = new View(this);
        dividerView.setBackgroundColor(SkinManager.getInst().getColor(R.color.black_transparency_50));
        mRootLayout.addView(dividerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DimentionUtil.getDimen(R.dimen.group_info_divide_height)
        ));

        mHeadbar.setActionClickListener(mActionClickListener);

        // Disabled until the text changes to a valid new name.
        mHeadbar.setActionEnable(false);

        String groupName = getIntent().getStringExtra("group_name_extra");
        String groupId = getIntent().getStringExtra("intent_extra_groupid");
        groupId = groupId == null ? "" : groupId;

        this.mGroupId = groupId;
        this.mGroupName = groupName == null ? "" : groupName;

        // The field is prefilled only when the extra is present, with the cursor at the end.
        if (groupName != null) {
            mEditText.setText(groupName);
            mEditText.setSelection(groupName.length());
        }

        // The keyboard request is posted on ModelManager's handler to run 998 ms later;
        // "input_method" is the INPUT_METHOD_SERVICE name.
        ModelManager.getInst().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        GroupNameEditActivity.this.getSystemService("input_method");
                inputMethodManager.showSoftInput(mEditText, 0);
            }
        }, 998L);

        // Registered last, after mGroupName has been set, since the listener compares against it.
        groupNameEditText.registerEditTextChangeListener(mEditTextListener);
    }
}
