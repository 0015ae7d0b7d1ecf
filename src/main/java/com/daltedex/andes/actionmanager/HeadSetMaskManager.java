/*
 * Dims the whole screen with a translucent black overlay window and, while it is shown, lets a
 * held volume-up key start and stop talking. The single instance builds its window parameters and
 * mask view once, and the view's key listener turns a long press into a talk request and the key
 * release into a talk release, choosing single or group calls for the first id in the current
 * talking list. showMaskView and removeMaskView attach and detach the overlay, and removal also
 * releases any talk for that first id.
 */
package com.daltedex.andes.actionmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.StateDriver;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.uitools.WindowManagerLinearLayout;
import com.daltedex.walkietalkie.R;

import java.util.List;

/**
 * Take over the power of volume key for push to talk
 */

public class HeadSetMaskManager {

    private WindowManager wManager;
    /**
     * Built once in the constructor and reused on every addView.
     */
    private WindowManager.LayoutParams mParams;
    private WindowManagerLinearLayout mMaskView;
    public static HeadSetMaskManager sInst;

    /**
     * Lazily creates the one instance under the class lock.
     */
    public static synchronized HeadSetMaskManager getInst() {
        if (sInst == null) {
            if (sInst == null) {
                sInst = new HeadSetMaskManager();
            }
        }
        return sInst;
    }

    @SuppressLint("WrongConstant")
    private HeadSetMaskManager() {
        // Uses the application context, so the window and view are not tied to any activity.
        wManager = (WindowManager) TPApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        mParams = new WindowManager.LayoutParams();
        mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        mParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mParams.x = 0;
        mParams.y = 0;
        // The display size is measured once, when the instance is built, and becomes the overlay
        // size.
        Point size = new Point(0, 0);
        wManager.getDefaultDisplay().getSize(size);
        mParams.width = size.x;
        mParams.height = size.y;
        // With the black background this gives a 70% opaque dimming layer.
        mParams.alpha = 0.7f;

        mMaskView = new WindowManagerLinearLayout(TPApplication.getAppContext());
        mMaskView.setOrientation(LinearLayout.VERTICAL);
        mMaskView.setBackgroundColor(SkinManager.getInst().getColor(R.color.black));
        mMaskView.setOnKeyListener(new View.OnKeyListener() {
            // Remembers across key events whether the current hold has already issued a talk
            // request.
            boolean apply = false;
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only volume-up is handled, and only while someone is in the talking list; the
                // first entry is the talk target.
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP && FlowWindowModelManager.getInst().getCurrentTalkingList().size() > 0) {
                    String userId = FlowWindowModelManager.getInst().getCurrentTalkingList().get(0);
                    // A repeat count of 1 is the first auto-repeat of a held key; apply becomes
                    // true even if the controller refuses the start, so the release still goes
                    // through releaseTalk.
                    if (!apply && event.getRepeatCount() == 1) {
                        if (StateDriver.getInst().getChatPanelController().externalTriggerTalkStart()) {
                            if (MicroCallActionManager.getInst().isSingleId(userId)) {
                                MicroCallActionManager.getInst().applyTalk(userId, null);
                            } else {
                                MicroCallActionManager.getInst().applyGroupTalk(userId, null);
                            }
                        }
                        apply = true;
                        return true;
                    } else if (apply && event.getRepeatCount() == 0) {
                        releaseTalk(userId);
                        apply = false;
                        return true;
                    } else if (!apply && event.getRepeatCount() == 0) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Releases only when the chat panel controller accepts the move to talk idle, then picks the
     * single or group release call by the id type.
     */
    void releaseTalk(String userId) {
        if (StateDriver.getInst().getChatPanelController().externalTriggerEnterTalkIdle()) {
            if (MicroCallActionManager.getInst().isSingleId(userId)) {
                MicroCallActionManager.getInst().releaseTalk(userId, null);
            } else {
                MicroCallActionManager.getInst().releaseGroupTalk(userId, null);
            }
        }
    }

    public void showMaskView() {
        // The parent check keeps the view from being added to the window manager twice.
        if (mMaskView.getParent() == null) {
            wManager.addView(mMaskView, mParams);
        }
    }

    public void removeMaskView() {
        // Releasing first keeps a talk started by a held key from staying open after the overlay,
        // and its key listener, are gone.
        if (mMaskView.getParent() != null) {
            List<String> idList = FlowWindowModelManager.getInst().getCurrentTalkingList();
            if (idList.size() > 0) {
                String userId = idList.get(0);
                releaseTalk(userId);
            }
            wManager.removeView(mMaskView);
        }
    }

}
