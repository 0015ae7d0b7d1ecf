/*
 * Shows a chat view as a full-screen system overlay window, removes it again, and serves as that
 * view's delegate. getContentView builds one wrapper layout holding a ChatAssembleView on first
 * use and then reuses it, and getWindowManager caches the window service. showFlowChatPanel adds
 * the wrapper to the window manager, sets the peer and records the key. removeFlowChatPanel
 * removes the wrapper, asks FlowWindowModelManager to show its floating window again and clears
 * the key. mIsChatViewShown guards both calls, so a repeated show or remove does nothing, and
 * changeScreenOrientation edits the shared window params in place.
 */
package com.daltedex.andes.conversation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.WindowManagerLinearLayout;
import com.daltedex.andes.ui.widgets.chatpanel.ChatAssembleView;
import com.daltedex.andes.ui.widgets.chatpanel.ChatPanelControlDelegateType;
import com.daltedex.andes.ui.widgets.chatpanel.IChatAssembleViewDelegate;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.ScreenStateUtil;

/**
 * 悬浮窗聊天面板管理类
 */
public class FlowWindowChatPanelManager implements IChatAssembleViewDelegate {
    private static final String TAG = "FlowWindowChatPanelManager";
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowManagerLayout;
    private ChatAssembleView mChatAssembleView;
    /**
     * Set true only after addView succeeds in showFlowChatPanel and false after removeView
     * succeeds, so the wrapper is not added or removed twice.
     */
    private boolean mIsChatViewShown = false;
    private WindowManagerLinearLayout mContentView;
    /**
     * Key of the peer being shown; null before the first show and an empty string after each
     * removal, and refreshIcon compares against it.
     */
    private String mKey;

    public FlowWindowChatPanelManager() {
        TLog.d(TAG, "initialize FlowWindowChatPanelManager, mWindowManagerLayout = " + mWindowManagerLayout);
        if (null == mWindowManagerLayout) {
            mWindowManagerLayout = new WindowManager.LayoutParams();
            // A system overlay type lets the panel appear over other apps; it fills the screen
            // from the bottom and starts in portrait.
            mWindowManagerLayout.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            mWindowManagerLayout.format = PixelFormat.RGBA_8888;
            mWindowManagerLayout.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // FLAG_NOT_FOCUSABLE is left out, so the window takes key focus and the key listener
            // in getContentView receives back and volume events.
            mWindowManagerLayout.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            mWindowManagerLayout.gravity = Gravity.BOTTOM;
            mWindowManagerLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mWindowManagerLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mWindowManagerLayout.x = 0;
            mWindowManagerLayout.y = 0;
        }
    }

    private WindowManager getWindowManager() {
        if (null == mWindowManager) {
            // Uses the application context, so the cached manager is tied to no activity.
            mWindowManager = (WindowManager) TPApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    private View getContentView() {
        TLog.d(TAG, "getContentView: mContentView = " + mContentView);
        if (null == mContentView) {
            mContentView = new WindowManagerLinearLayout(TPApplication.getAppContext());
            mContentView.setLayoutParams(LayoutParaUtil.fullPara());
            mContentView.setOrientation(LinearLayout.VERTICAL);
            mChatAssembleView = new ChatAssembleView(TPApplication.getAppContext(), false);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mChatAssembleView.setLayoutParams(linearLayoutParams);
            // Registering this manager as delegate routes the view's dismiss requests, orientation
            // changes and state queries back to the methods below.
            mChatAssembleView.setAssembleViewDelegate(FlowWindowChatPanelManager.this);
            mContentView.addView(mChatAssembleView, linearLayoutParams);

            mContentView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean result = false;
                    // Back is acted on only at ACTION_UP, so one press triggers once. The chat
                    // view decides through checkToDismiss and is given removeFlowChatPanel to run.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        result = true;
                        mChatAssembleView.checkToDismiss(new Runnable() {
                            @Override
                            public void run() {
                                removeFlowChatPanel();
                            }
                        });
                    } else if ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)) {
                        // Both actions of either volume key are consumed and passed to the chat
                        // view, so they do not reach the default volume handling while this window
                        // has focus.
                        result = true;
                        mChatAssembleView.backgroundAdjustVolume(event);
                    }
                    return result;
                }
            });
        }
        return mContentView;
    }

    public void showFlowChatPanel(String myKey) {
        TLog.d(TAG, "showFlowChatPanel: key = " + myKey + ", mIsChatViewShown = " + mIsChatViewShown);
        try {
            if (!mIsChatViewShown) {
                // getContentView must run before mChatAssembleView is used because it creates the
                // view. If addView throws, the catch skips every later step and leaves the flag
                // false.
                getWindowManager().addView(getContentView(), mWindowManagerLayout);
                // The peer type is 0 when isSingleId accepts the key and 1 otherwise.
                mChatAssembleView.setPeerInfo(new PeerInfo(MicroCallActionManager.getInst().isSingleId(myKey) ? 0 : 1, myKey));
                mIsChatViewShown = true;
                mKey = myKey;
                mChatAssembleView.onAddToWindow();
                mChatAssembleView.onShownInWindow();
                ScreenStateUtil.setsFlowWindowChatPanelShow(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeFlowChatPanel() {
        TLog.d(TAG, "removeFlowChatPanel: mIsChatViewShown = " + mIsChatViewShown);
        try {
            if (mIsChatViewShown) {
                // The same cached wrapper is removed, so a later show adds back the same
                // ChatAssembleView instance.
                getWindowManager().removeView(getContentView());
                mIsChatViewShown = false;
                FlowWindowModelManager.getInst().showFlowWindow();
                ScreenStateUtil.setsFlowWindowChatPanelShow(false);
                mChatAssembleView.onRemoveFromWindow();
                mChatAssembleView.onDismissFromWindow();
                // An empty string rather than null, so getCurrentKey returns "" after a removal.
                mKey = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismissAssembleView() {
        TLog.d(TAG, "dismissAssembleView");
        removeFlowChatPanel();
    }

    @Override
    public ChatPanelControlDelegateType getType() {
        return ChatPanelControlDelegateType.FLOAT_WINDOW;
    }

    @Override
    public Context getDelegateContext() {
        return TPApplication.getAppContext();
    }

    @Override
    public void changeScreenOrientation(boolean landScreen) {
        // Each branch acts only when the stored orientation differs, so repeated calls with the
        // same value skip updateViewLayout. The wrapper must already be added to the window
        // manager for updateViewLayout to apply.
        if (landScreen && mWindowManagerLayout.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            mWindowManagerLayout.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            getWindowManager().updateViewLayout(getContentView(), mWindowManagerLayout);
            mChatAssembleView.setScreenOrientationChanged(true, true);
        } else if (!landScreen && mWindowManagerLayout.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            mWindowManagerLayout.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            getWindowManager().updateViewLayout(getContentView(), mWindowManagerLayout);
            // Landscape always passes true for both arguments. Portrait passes false and the
            // chat-panel flow-window state from ScreenStateUtil.
            mChatAssembleView.setScreenOrientationChanged(false, ScreenStateUtil.isChatPanelFlowWindow());
        }
    }

    @Override
    public int getOrientation() {
        // Returns an ActivityInfo constant: portrait from the constructor, or whichever value
        // changeScreenOrientation last set.
        return mWindowManagerLayout.screenOrientation;
    }

    @Override
    public boolean isAssembleViewShown() {
        // mChatAssembleView is null until getContentView first runs, so this depends on a prior
        // show.
        return mChatAssembleView.isChatPanelShown();
    }

    public void refreshIcon(String key) {
        if (!TextUtils.isEmpty(key) && key.equals(mKey)) {
        }
    }

    private class CloseChatPanelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the panel on any broadcast it receives, whatever the intent holds.
            removeFlowChatPanel();
        }
    }

    public String getCurrentKey() {
        return mKey;
    }
}
