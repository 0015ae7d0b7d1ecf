/*
 * Keeps a floating overlay window of conversation cells in step with a list of keys, and turns
 * gestures on the cells into chat, talk and drag actions. notifyDataChange rebuilds the cells in
 * the given order, reusing those whose key remains. showFlowWindow and hideFlowWindow only record
 * the wish. updateWindow attaches the view when it is wanted and has at least one cell, and
 * detaches it otherwise. The peer-talking key set colours cells and defers the user's own talk,
 * and mLongPressedKey pairs each applied talk with the release that ends it.
 */
package com.daltedex.andes.conversation;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.voip.GroupCallInterface;
import com.daltedex.walkietalkie.R;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * The floating window: one cell per conversation in the talking list. A click opens the chat panel,
 * a long press talks while it is held, a drag moves the window.
 */
public class FlowWindowManager implements FlowWindowCell.CellInterface {
    private static final String TAG = "FlowWindowManager";

    private WindowManager mWindowManager;
    /**
     * One LayoutParams instance is kept and mutated: drag handling writes x and y into it and
     * pushes it back with updateViewLayout.
     */
    private final WindowManager.LayoutParams mWindowLayoutParams;
    private LinearLayout mContentView;

    /**
     * Insertion order follows the keys of the last notifyDataChange, which is also the order of
     * the views in the content view.
     */
    private final LinkedHashMap<String, FlowWindowCell> mCells = new LinkedHashMap<>();
    // conversations whose peer side is talking now
    private final HashSet<String> mPeerTalkingKeys = new HashSet<>();

    /**
     * mShowRequested is what callers asked for and mIsShowing is whether the view is really
     * attached; updateWindow compares the two so it never adds or removes twice.
     */
    private boolean mShowRequested = false;
    private boolean mIsShowing = false;

    /**
     * An empty string stands for no key; setPressedKey maps null to it, and releaseTalk resets the
     * long-pressed key to it.
     */
    private String mPressedKey = "";
    private String mLongPressedKey = "";

    // drag state
    private float mDownRawX;
    private float mDownRawY;
    private int mDownWindowX;
    private int mDownWindowY;

    @SuppressWarnings("deprecation")
    public FlowWindowManager() {
        mWindowLayoutParams = new WindowManager.LayoutParams();
        // A system-level window type keeps the overlay above other windows; FLAG_NOT_FOCUSABLE
        // leaves key input with what is underneath, and FLAG_NOT_TOUCH_MODAL passes touches
        // outside the window through.
        mWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        mWindowLayoutParams.format = PixelFormat.RGBA_8888;
        mWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which is
        // what the drag code adds to.
        mWindowLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWindowLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowLayoutParams.x = 0;
        mWindowLayoutParams.y = 0;
    }

    private WindowManager getWindowManager() {
        if (mWindowManager == null) {
            // Fetched lazily from the application context rather than from an activity.
            mWindowManager = (WindowManager) TPApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

    private LinearLayout getContentView() {
        if (mContentView == null) {
            mContentView = new LinearLayout(TPApplication.getAppContext());
            mContentView.setOrientation(LinearLayout.VERTICAL);
        }
        return mContentView;
    }

    public void notifyDataChange(LinkedList<String> keys) {
        TLog.d(TAG, "notifyDataChange: keys = " + keys);
        // Cells still wanted are taken out of this copy as they are reused; whatever remains
        // afterwards belongs to conversations that left the list.
        LinkedHashMap<String, FlowWindowCell> oldCells = new LinkedHashMap<>(mCells);
        mCells.clear();
        getContentView().removeAllViews();
        for (String key : keys) {
            // A key already present keeps its existing cell; a new key gets a fresh cell.
            FlowWindowCell cell = oldCells.remove(key);
            if (cell == null) {
                cell = new FlowWindowCell(key, this);
            }
            mCells.put(key, cell);
            // Called after the put because updateCellState looks the cell up in mCells.
            updateCellState(key);
            getContentView().addView(cell.getCellRoot());
        }
        // Peer-talking state of removed conversations is dropped, so a key that returns later
        // starts unhighlighted.
        for (String key : oldCells.keySet()) {
            mPeerTalkingKeys.remove(key);
        }
        // The list may have become empty or non-empty, so the window may now need adding or
        // removing.
        updateWindow();
    }

    public void showFlowWindow() {
        mShowRequested = true;
        updateWindow();
    }

    public void hideFlowWindow() {
        mShowRequested = false;
        updateWindow();
    }

    public boolean isFlowWindowShowing() {
        return mIsShowing;
    }

    // the window is up while it is wanted and there is a conversation to show
    private void updateWindow() {
        boolean show = mShowRequested && !mCells.isEmpty();
        // If addView or removeView throws, mIsShowing is left unchanged, so the next call tries
        // again.
        try {
            if (show && !mIsShowing) {
                getWindowManager().addView(getContentView(), mWindowLayoutParams);
                mIsShowing = true;
            } else if (!show && mIsShowing) {
                getWindowManager().removeView(getContentView());
                mIsShowing = false;
            }
        } catch (RuntimeException e) {
            TLog.e(TAG, "updateWindow failed: " + e);
        }
    }

    public void setPressedKey(String key) {
        mPressedKey = key == null ? "" : key;
    }

    public String getCurrentPressedKey() {
        return mPressedKey;
    }

    public String getCurrentLongPressedKey() {
        return mLongPressedKey;
    }

    public void beginTalkByOppisite(String key) {
        mPeerTalkingKeys.add(key);
        updateCellState(key);
    }

    public void endTalkByOppisite(String key) {
        mPeerTalkingKeys.remove(key);
        updateCellState(key);
    }

    // the user talks in this conversation: the talking popup stands over its cell
    public void beginTalking(String key) {
        FlowWindowCell cell = mCells.get(key);
        // The popup is placed from the cell's on-screen location, which is only meaningful while
        // the window is attached.
        if (cell != null && mIsShowing) {
            View root = cell.getCellRoot();
            int[] location = new int[2];
            root.getLocationOnScreen(location);
            // Anchored at the cell's horizontal centre and top edge: a cell at screen (40, 300)
            // that is 80 px wide gives (80, 300).
            FlowWindowModelManager.getInst().showTalkingPopup(location[0] + root.getWidth() / 2, location[1], key);
        }
    }

    public void applyTalk(String key) {
        TLog.d(TAG, "applyTalk: key = " + key);
        // Recorded even when the talk is deferred, so the end of the long press or a cancel still
        // releases it.
        mLongPressedKey = key;
        if (mPeerTalkingKeys.contains(key)) {
            // the talk is applied when the peer side stops talking
            return;
        }
        beginTalking(key);
        // isSingleId selects the one-to-one talk path; any other key is treated as a group id.
        if (MicroCallActionManager.getInst().isSingleId(key)) {
            MicroCallActionManager.getInst().applyTalk(key, null);
        } else {
            MicroCallActionManager.getInst().applyGroupTalk(key, null);
        }
    }

    public void releaseTalk(String key) {
        TLog.d(TAG, "releaseTalk: key = " + key);
        // Cleared first, so later cancel or end events for the same key do not release a second
        // time.
        mLongPressedKey = "";
        FlowWindowModelManager.getInst().dismissTalkingPopup(key);
        if (MicroCallActionManager.getInst().isSingleId(key)) {
            MicroCallActionManager.getInst().releaseTalk(key, null);
        } else {
            MicroCallActionManager.getInst().releaseGroupTalk(key, null);
        }
    }

    public void updateAllCellData() {
        for (String key : mCells.keySet()) {
            FlowWindowCell cell = mCells.get(key);
            cell.updateData();
            // Single-contact cells also refresh the shown user name; group cells only refresh
            // their data.
            if (MicroCallActionManager.getInst().isSingleId(key)) {
                cell.updateUserName();
            }
        }
    }

    public void updateCellInfo(String key) {
        FlowWindowCell cell = mCells.get(key);
        if (cell != null) {
            cell.updateData();
        }
    }

    public void updateCellName(GroupCallInterface group, String name) {
        FlowWindowCell cell = mCells.get(group.getGroupID());
        if (cell != null) {
            // The member count shown next to the name comes from the group's current member array.
            cell.updateGroupName(name, group.getAllMembers().length);
        }
    }

    public void updateCellIconForVideo(String key, boolean switchOn) {
        FlowWindowCell cell = mCells.get(key);
        if (cell != null) {
            cell.updateIconForVideo(switchOn);
        }
    }

    private void updateCellState(String key) {
        FlowWindowCell cell = mCells.get(key);
        if (cell != null) {
            // The cell is highlighted while the peer side talks and white otherwise.
            cell.setBackground(SkinManager.getInst().getColor(
                    mPeerTalkingKeys.contains(key) ? R.color.andes_highlight : R.color.white));
        }
    }

    // FlowWindowCell.CellInterface

    @Override
    public void doClick(String key) {
        // PeerInfo gets type 0 when isSingleId holds and 1 otherwise.
        ScreenStateUtil.showChatPanel(new PeerInfo(MicroCallActionManager.getInst().isSingleId(key) ? 0 : 1, key));
    }

    @Override
    public void onActionDown(String key, MotionEvent event) {
        // Raw coordinates are used because the window moves under the finger, which would shift
        // coordinates relative to the view.
        mDownRawX = event.getRawX();
        mDownRawY = event.getRawY();
        mDownWindowX = mWindowLayoutParams.x;
        mDownWindowY = mWindowLayoutParams.y;
    }

    @Override
    public void onActionMoved(String key, MotionEvent event) {
        // The window follows the finger by the total distance since the press: pressed at (100,
        // 200) with the window at (10, 50), a move to (130, 180) puts it at (40, 30).
        mWindowLayoutParams.x = mDownWindowX + (int) (event.getRawX() - mDownRawX);
        mWindowLayoutParams.y = mDownWindowY + (int) (event.getRawY() - mDownRawY);
        // x and y are still updated while hidden, so the next addView uses the new position.
        if (mIsShowing) {
            getWindowManager().updateViewLayout(getContentView(), mWindowLayoutParams);
        }
    }

    @Override
    public void onActionUp(String key, MotionEvent event) {
    }

    @Override
    public void onActionCancel(String key, MotionEvent event) {
        // A cancelled gesture releases a talk only when that talk was applied for this cell's key.
        if (key.equals(mLongPressedKey)) {
            releaseTalk(key);
        }
    }

    @Override
    public void doLongPressed(String key, boolean isLongPressDraggable) {
        if (isLongPressDraggable) {
            applyTalk(key);
        }
    }

    @Override
    public void endLongPressed(String key, boolean isLongPressDraggable) {
        // Ending a long press releases the talk only for the key that applied it; events for other
        // keys are ignored.
        if (key.equals(mLongPressedKey)) {
            releaseTalk(key);
        }
    }
}
