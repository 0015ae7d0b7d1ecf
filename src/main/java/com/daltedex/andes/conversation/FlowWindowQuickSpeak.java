/*
 * Places an invisible 1×1 overlay window that takes key focus so the volume-up key acts as
 * push-to-talk for the last key in FlowWindowModelManager's talking list, and Back removes the
 * window. showlowKeyView adds the window at most once and removeKeyView removes it, with
 * mKeyWindowShow tracking which state applies. The WindowManager and the content view are created
 * lazily from the application context and reused across show/hide cycles.
 */
package com.daltedex.andes.conversation;

import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.tools.uitools.WindowManagerLinearLayout;

public class FlowWindowQuickSpeak {
    // 浮动窗口管理类
    private WindowManager mWindowManager;
    // 浮动窗口布局
    private WindowManager.LayoutParams mWindowManagerLayout;
    // 接收按键事件的视图
    private WindowManagerLinearLayout mContentView;
    private static FlowWindowQuickSpeak sInst;
    private boolean mKeyWindowShow = false;

    public FlowWindowQuickSpeak() {
        if (mWindowManagerLayout == null) {
            mWindowManagerLayout = new WindowManager.LayoutParams();
            mWindowManagerLayout.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

            mWindowManagerLayout.format = PixelFormat.RGBA_8888;
            // The window is not marked FLAG_NOT_FOCUSABLE, so it can receive key events;
            // FLAG_NOT_TOUCH_MODAL lets touches outside its 1×1 area pass to the windows below.
            mWindowManagerLayout.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            mWindowManagerLayout.gravity = Gravity.LEFT | Gravity.TOP;
            mWindowManagerLayout.width = 1;
            mWindowManagerLayout.height = 1;

            // 窗口的起始位置
            mWindowManagerLayout.x = 0;
            mWindowManagerLayout.y = 0;
        }
    }

    public static FlowWindowQuickSpeak getInst() {
        if (sInst == null) {
            synchronized (FlowWindowQuickSpeak.class) {
                if (sInst == null) {
                    sInst = new FlowWindowQuickSpeak();
                }
            }
        }
        return sInst;
    }

    private WindowManager getWindowManager() {
        if (mWindowManager == null) {
            mWindowManager = (WindowManager)TPApplication.getAppContext().getSystemService(TPApplication.getAppContext().WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    private View getContentView() {
        if (mContentView == null) {
            mContentView = new WindowManagerLinearLayout(TPApplication.getAppContext());
            mContentView.setOnKeyListener(new View.OnKeyListener() {
                // Whether this listener has applied talk and not yet released it; it lasts across
                // events because the listener is created once with the view.
                boolean apply = false;

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                        final int size = FlowWindowModelManager.getInst().getCurrentTalkingList().size();
                        // Key action is not checked, so for a held volume-up the first down
                        // (repeat 0) falls through unconsumed, the first auto-repeat (repeat 1)
                        // applies talk, further repeats are consumed by the last branch, and the
                        // up event (repeat 0) releases. Each event targets whichever key is last
                        // in the list at that moment.
                        if (!apply && event.getRepeatCount() == 1 && size > 0) {
                            TLog.i(FlowWindowQuickSpeak.class, "quick window apply talk");
                            FlowWindowModelManager.getInst().applyTalk(FlowWindowModelManager.getInst().getCurrentTalkingList().get(size - 1));
                            apply = true;
                            return true;
                        } else if (apply && event.getRepeatCount() == 0 && size > 0) {
                            TLog.i(FlowWindowQuickSpeak.class, "quick window release talk");
                            FlowWindowModelManager.getInst().releaseTalk(FlowWindowModelManager.getInst().getCurrentTalkingList().get(size - 1));
                            apply = false;
                            return true;
                        } else if (apply && FlowWindowModelManager.getInst().getCurrentTalkingList().size() > 0) {
                            // keep consuming volume-up events while talking is applied
                            return true;
                        }
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        // Back removes the overlay, which ends volume-key capture until it is
                        // shown again.
                        removeKeyView();
                        return true;
                    }
                    return false;
                }
            });
        }
        return mContentView;
    }

    /**
     * If addView throws, the exception is swallowed and mKeyWindowShow stays false, so a later
     * call tries again.
     */
    public void showlowKeyView() {
        try {
            if (!mKeyWindowShow) {
                getWindowManager().addView(getContentView(), mWindowManagerLayout);
                mKeyWindowShow = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern as showlowKeyView: on failure the flag stays true, so a later call retries the
     * removal.
     */
    public void removeKeyView() {
        try {
            if (mKeyWindowShow) {
                getWindowManager().removeView(getContentView());
                mKeyWindowShow = false;
            }
        } catch (Exception e) {
        }
    }
}
