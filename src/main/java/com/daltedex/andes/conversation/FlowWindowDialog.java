/*
 * Shows a two-button dialog as a full-screen system overlay window, outside any activity. The
 * constructor sets window params sized to the screen and stores the group id. getContentView
 * builds and caches the dialog view, and getWindowManager caches the window service.
 * showFlowDialogViewInWindow picks the window type, adds the view and fades it in. The back key
 * and both buttons call removeFlowDialogView; the positive button also opens GroupAddActivity for
 * the stored group id and dismisses the chat panel window through FlowWindowModelManager.
 */
package com.daltedex.andes.conversation;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.WindowManagerLinearLayout;
import com.daltedex.andes.ui.activity.groupinfo.GroupAddActivity;
import com.daltedex.andes.ui.widgets.dialog.TDialog;
import com.daltedex.andes.ui.widgets.dialog.TDialogLayout;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.PackageUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.walkietalkie.R;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class FlowWindowDialog {
    private WindowManagerLinearLayout mContentView;
    private WindowManager.LayoutParams mWindowManagerLayout;
    private WindowManager mWindowManager;
    /**
     * Passed to GroupAddActivity under the extra "intent_extra_groupid".
     */
    private String mGroupid;

    public FlowWindowDialog(String groupid) {
        mWindowManagerLayout = new WindowManager.LayoutParams();
        mWindowManagerLayout.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        mWindowManagerLayout.format = PixelFormat.RGBA_8888;
        mWindowManagerLayout.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        // Anchored top-left at (0,0) and sized to the screen width and available height, so it
        // covers the usable screen without FLAG_LAYOUT_IN_SCREEN.
        mWindowManagerLayout.gravity = Gravity.LEFT | Gravity.TOP;
        mWindowManagerLayout.width = ScreenSizeUtil.getScreenSize().widthPixels;
        mWindowManagerLayout.height = ScreenSizeUtil.getAvailScreenHeight();
        mWindowManagerLayout.x = 0;
        mWindowManagerLayout.y = 0;
        // The type set above is replaced on each show, so it only matters until the first call.
        mGroupid = groupid;
    }

    private WindowManager getWindowManager() {
        if (null == mWindowManager) {
            mWindowManager = (WindowManager) TPApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        }

        return mWindowManager;
    }

    private View getContentView() {
        if (null == mContentView) {
            mContentView = new WindowManagerLinearLayout(TPApplication.getAppContext());
            mContentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = false;
                    // Back is matched on any action, so both down and up call
                    // removeFlowDialogView. A call after the view is gone makes removeView throw,
                    // and the empty catch there absorbs it.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        result = true;
                        removeFlowDialogView();
                    }
                    return result;
                }
            });

            // Inflates the standard dialog container; the buttons and texts below are found in it
            // by id and filled from string resources.
            TDialogLayout dialog = TDialog.inflate(TPApplication.getAppContext(), R.layout.dlg_standard_container);
            final Button negativeButton = (Button) dialog.findViewById(R.id.negativeBtn);
            final Button positiveButton = (Button) dialog.findViewById(R.id.positiveBtn);
            positiveButton.setText(R.string.group_quit_dialog_ok_title);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    removeFlowDialogView();
                }
            });
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // The overlay is removed before the activity starts, so it does not cover the
                    // new screen.
                    removeFlowDialogView();
                    Intent it = new Intent(TPApplication.getAppContext(), GroupAddActivity.class);
                    it.putExtra("intent_extra_groupid", mGroupid);
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an activity.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TPApplication.getAppContext().startActivity(it);
                    FlowWindowModelManager.getInst().dismissChatPanelWindow();
                }
            });

            TextView titleTextView = (TextView) dialog.findViewById(android.support.design.R.id.title);
            titleTextView.setText(R.string.group_quit_dialog_title);
            TextView msgTextView = (TextView) dialog.findViewById(R.id.msg);
            msgTextView.setText(R.string.group_quit_dialog_subtitle);

            mContentView.addView(dialog, LayoutParaUtil.fullPara());
        }
        return mContentView;
    }

    public void showFlowDialogViewInWindow() {
        try {
            // TYPE_TOAST is used when isAndesAtTop reports the app in front, otherwise
            // TYPE_SYSTEM_ERROR. The type is set before each addView because the window manager
            // reads the params when the view is added.
            if(PackageUtil.isAndesAtTop()) {
                mWindowManagerLayout.type = WindowManager.LayoutParams.TYPE_TOAST;
            }else{
                mWindowManagerLayout.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
            getWindowManager().addView(getContentView(), mWindowManagerLayout);
            // Fades from transparent to opaque over 300 ms; getContentView returns the same cached
            // view that was just added.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1.0f);
            alphaAnimation.setDuration(300);
            getContentView().startAnimation(alphaAnimation);
        } catch (Exception e) {
            // A failed add, including a second show while the view is still attached, is only
            // logged and leaves the view unattached.
            TLog.e("FlowWindowDialog", "unable to add flow dialog window: " + e);
        }
    }

    public void removeFlowDialogView() {
        try {
            // The empty catch lets this run any number of times, even when the view is not
            // attached.
            getWindowManager().removeView(getContentView());
        } catch (Exception e) {

        }
    }
}
