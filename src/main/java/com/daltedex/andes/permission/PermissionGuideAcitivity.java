/*
 * Shows a dialog-styled activity that takes the user through a list of permissions one at a time.
 * A strategy from PermissionGuideGenerator supplies the ordered permission list and the icon and
 * text maps, from which getContentView builds one row per permission. mStep indexes the current
 * permission: each press of the positive button runs the strategy's action for that permission,
 * advances the step, disables the button for one second, then either relabels the button and
 * highlights the next row or stores the "permission_shown" preference and finishes. Leaving early
 * by back or the close icon is possible only when the CAN_CLOSE extra is true. processIntent must
 * run before the content view is built, because building it reads the strategy.
 */
package com.daltedex.andes.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.skin.TouchPalTypeface;
import com.daltedex.andes.tools.TPBaseActivity;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.ContactPhotoView;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.utils.DimentionUtil;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;

public class PermissionGuideAcitivity extends TPBaseActivity {
    /**
     * Intent extra key; when true the close icon is wired up and back presses finish the activity.
     * It defaults to false.
     */
    public static final String CAN_CLOSE = "can_close";
    private boolean mCanClose = false;
    private IPermissionGuideStrategy guideStrategy = null;

    private Button mPositiveBtn;
    private ArrayList<PermissionItemLayout> mPermissionItem = new ArrayList<PermissionItemLayout>();
    /**
     * Index of the permission whose action the next button press runs; it equals the list size
     * once every permission has been handled.
     */
    private int mStep = 0; // 0 is nothing gogogo, 1 is first step, ...

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before getContentView, which reads guideStrategy and would fail while it is
        // still null.
        processIntent();
        // The view built by getContentView is passed to TDialog.inflate, and initDialogView then
        // finds the title and buttons in the resulting view.
        View dialogView = TDialog.inflate(this, getContentView());
        setContentView(dialogView);
        initDialogView(dialogView);
    }

    @Override
    public void onBackPressed() {
        // With mCanClose false, back presses are ignored, so the guide ends only by going through
        // the steps.
        if (mCanClose) {
            super.onBackPressed();
        }
    }

    private void initDialogView(View dialogView) {
        TextView title = (TextView) dialogView.findViewById(R.id.title);
        title.setText(R.string.permission_dialog_main);

        Button negativeBtn = (Button)dialogView.findViewById(R.id.negativeBtn);
        negativeBtn.setVisibility(View.GONE);
        if (mCanClose) {
            TextView closetv = (TextView) dialogView.findViewById(R.id.title_close);
            closetv.setTypeface(TouchPalTypeface.ICON1);
            // The glyph is drawn with the ICON1 typeface; clicking it finishes the activity.
            closetv.setText("4");
            closetv.setOnClickListener(mClickListener);
        }

        mPositiveBtn = (Button) dialogView.findViewById(R.id.positiveBtn);
        mPositiveBtn.setText(getStepButtonText());
        mPositiveBtn.setOnClickListener(mClickListener);

        // At start mStep is 0, so the first row is highlighted.
        updateItemHighlight();
    }

    private void processIntent() {
        Intent intent = getIntent();
        mCanClose = intent.getBooleanExtra(CAN_CLOSE, false);
        guideStrategy = PermissionGuideGenerator.generateGuideStratagy(
                PermissionGuideAcitivity.this);
    }

    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.title_close:
                    finish();
                    break;
                case R.id.positiveBtn:
                    // Example with three permissions: presses at steps 0, 1 and 2 each run one
                    // permission's action; after the third, mStep is 3, getStepButtonText returns
                    // null in the delayed task, and the activity finishes. With an empty list the
                    // first press goes straight to the else branch.
                    int permissionSize = guideStrategy.getPermissionList().size();
                    if (mStep < permissionSize) {
                        String permission = guideStrategy.getPermissionList().get(mStep);
                        try {
                            // A failure in the strategy's action is only logged; the finally block
                            // still advances the step, so that permission is not offered again.
                            guideStrategy.generateButtonFunction(permission);
                        } catch (Exception e) {
                            TLog.e(PermissionGuideAcitivity.class, e.getMessage());
                        } finally {
                            mStep++;
                            // The button is disabled during the 1000 ms delay, so taps then are
                            // ignored and cannot run several steps at once.
                            mPositiveBtn.setEnabled(false);
                            ModelManager.getInst().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mPositiveBtn.setEnabled(true);
                                    // Evaluated after mStep++, so the text reflects the step that
                                    // is now current.
                                    String nextStr = getStepButtonText();
                                    if (!TextUtils.isEmpty(nextStr)) {
                                        mPositiveBtn.setText(getStepButtonText());
                                        updateItemHighlight();
                                    } else {
                                        // Both ways of finishing the guide set this same
                                        // preference.
                                        PrefUtil.setKey("permission_shown", true);
                                        finish();
                                    }
                                }
                            }, 1000);
                        }
                    } else {
                        PrefUtil.setKey("permission_shown", true);
                        PermissionGuideAcitivity.this.finish();
                    }
                    break;
            }
        }
    };

    private View getContentView () {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(this);
        hint.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_300));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_5_5));
        hint.setText(R.string.permission_dialog_hint);
        hint.setPadding(DimentionUtil.getDimen(R.dimen.dlg_container_text_padding), 0, 0, DimentionUtil.getDimen(R.dimen.dlg_container_text_padding) + DimentionUtil.getDimen(R.dimen.dlg_standard_padding));
        ll.addView(hint, LayoutParaUtil.wrapVertical());

        // Rows are added in list order, so mPermissionItem index i matches step i in
        // updateItemHighlight.
        ArrayList<String> permissionList = guideStrategy.getPermissionList();
        for (int i = 0; i < permissionList.size(); i++) {
            String permission = permissionList.get(i);
            // The icon map holds display strings, while the main and alt maps hold string resource
            // ids resolved through getString.
            String icon = guideStrategy.iconTextMap.get(permission);
            String main = getString(guideStrategy.mainTextMap.get(permission));
            String alt = getString(guideStrategy.altTextMap.get(permission));
            PermissionItemLayout itemLayout = new PermissionItemLayout(this, icon, main, alt);
            ll.addView(itemLayout, LayoutParaUtil.wrapVertical());
            mPermissionItem.add(itemLayout);
        }

        return ll;
    }

    private View getItemView(String icon, String main, String alt) {
        return new PermissionItemLayout(this, icon, main, alt);
    }

    /**
     * One permission row: the icon view on the left and a column on the right with the main text
     * above the alternative text.
     */
    private class PermissionItemLayout extends LinearLayout {
        private ContactPhotoView photoView;
        private TextView mainTextView;
        private TextView subTextView;

        public PermissionItemLayout (Context context,String icon, String main, String alt) {
            super(context);
            init(icon, main, alt);
        }

        private void init(String icon, String main, String alt) {
            LayoutParams photoViewLayout = new LayoutParams(DimentionUtil.getDimen(R.dimen.permission_icon_size) , DimentionUtil.getDimen(R.dimen.permission_icon_size));
            photoView = new ContactPhotoView(getContext());
            photoView.setTextIcon(icon, SkinManager.getInst().getColor(R.color.grey_500));
            photoView.setPadding(DimentionUtil.getDimen(R.dimen.dlg_container_text_padding), 0, 0, DimentionUtil.getDimen(R.dimen.dlg_container_text_padding));
            addView(photoView, photoViewLayout);

            LinearLayout textLayout = new LinearLayout(getContext());
            textLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams textLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Weight 1 lets the text column take the width that remains beside the fixed-size
            // icon.
            textLayoutParams.weight = 1;
            textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            mainTextView = new TextView(getContext());
            mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_3));
            mainTextView.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_850));
            mainTextView.setText(main);
            textLayout.addView(mainTextView, textLayoutParams);

            subTextView = new TextView(getContext());
            subTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimentionUtil.getDimen(R.dimen.basic_text_size_6));
            subTextView.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_300));
            subTextView.setText(alt);
            textLayout.addView(subTextView, textLayoutParams);

            textLayout.setPadding(DimentionUtil.getDimen(R.dimen.dlg_standard_padding), 0, 0, 0);
            addView(textLayout, LayoutParaUtil.wrapVertical());
        }

        /**
         * Highlighting recolors both the icon background and the main text; clearHighlight
         * restores the grey and the default text color.
         */
        public void setHighlight() {
            photoView.setTextIconBackground(SkinManager.getInst().getColor(R.color.andes_highlight));
            mainTextView.setTextColor(SkinManager.getInst().getColor(R.color.andes_highlight));
        }

        public void clearHighlight () {
            photoView.setTextIconBackground(SkinManager.getInst().getColor(R.color.grey_500));
            mainTextView.setTextColor(SkinManager.getInst().getColor(R.color.black_transparency_850));
        }
    }

    // null once every permission step has been gone through
    private String getStepButtonText() {
        // Example with three permissions: step 0 gives the start text, steps 1 and 2 give the next
        // text, and step 3 gives null. With an empty list step 0 still gives the start text.
        return mStep == 0 ? getString(R.string.permission_dialog_step_start) :
                mStep == guideStrategy.getPermissionList().size() ? null : getString(R.string.permission_dialog_step_next);
    }

    private void updateItemHighlight() {
        // Once mStep reaches the list size, nothing changes, so the last highlighted row keeps its
        // highlight while the activity finishes.
        if(mStep < guideStrategy.getPermissionList().size()) {
            for (int i = 0; i < mPermissionItem.size(); i++) {
                PermissionItemLayout item = mPermissionItem.get(i);
                // Exactly one row, the one at index mStep, is highlighted; every other row is
                // reset.
                if (mStep == i)
                    item.setHighlight();
                else
                    item.clearHighlight();
            }
        }
    }
}
