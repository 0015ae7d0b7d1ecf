/*
 * Shows an incoming-call banner as a free-floating window added through WindowManager, so it can
 * appear over other apps and, with a system window type, over the lock screen. showIncomingBar
 * fills the held IncomingCallTopBar for one peer and attaches this group to the window.
 * dismissIncomingBar detaches it again when the peer matches. The screen-off and user-present
 * callbacks swap the window type and re-attach the window while it is showing. A touch listener
 * lets the user drag the banner vertically and stores its final offset. mIsIncomingBarShowing
 * records whether the window is attached and gates the dismiss and the re-attaches.
 */
package com.daltedex.andes.ui.widgets.incomingcall;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.daltedex.andes.actionmanager.ScreenStateManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.model.basic.UserBasicInfo;
import com.daltedex.andes.skin.SkinManager;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.LayoutParaUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.ScreenStateUtil;
import com.daltedex.andes.utils.TextUtils;
import com.daltedex.walkietalkie.R;

//利用窗口机制展示锁屏状态下的接听挂断视窗
public class IncomingBarViewGroup extends RelativeLayout implements IIncomingTopBarController, ScreenStateManager.IScreenStateChangeListener {
    private static final String TAG = "IncomingBarViewGroup";

    private WindowManager mWindowManager;

    private WindowManager.LayoutParams mWindowLayoutParams;

    // incoming call to be shown
    private IncomingCallTopBar mIncomingCallTopBar;

    /**
     * True only while the window is attached. It is set from getParent() after an add, so an add
     * that throws leaves it false.
     */
    private boolean mIsIncomingBarShowing;


    public IncomingBarViewGroup(Context context) {
        super(context);
        setup(context);
    }

    public IncomingBarViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public IncomingBarViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    private void setup(Context context) {
        mIncomingCallTopBar = new IncomingCallTopBar(context);

        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // The window params must exist before anything calls addViewGroupToWindow, which passes
        // them to the WindowManager.
        setupWindowLayoutParams();
        setupContentView();
        mIsIncomingBarShowing = false;
    }

    /**
     * Makes a full-width window as tall as its content, pinned at the top-left. FLAG_NOT_FOCUSABLE
     * leaves key input with the window behind, and FLAG_NOT_TOUCH_MODAL lets touches outside the
     * banner pass through.
     */
    private void setupWindowLayoutParams() {
        mWindowLayoutParams = new WindowManager.LayoutParams();
        mWindowLayoutParams.type = getIncomingWindowType();
        mWindowLayoutParams.format = PixelFormat.RGBA_8888;
        mWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        mWindowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mWindowLayoutParams.x = 0;
        mWindowLayoutParams.y = 0;
        mWindowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * Picks the type for the first add: TYPE_SYSTEM_ERROR when ScreenStateUtil reports a
     * restricted keyguard, TYPE_PHONE below KitKat, otherwise TYPE_TOAST. The screen callbacks
     * overwrite this later.
     */
    private int getIncomingWindowType() {
        int windowType = WindowManager.LayoutParams.TYPE_TOAST;
        if (ScreenStateUtil.isKeyguardRestricted()) {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        return windowType;
    }

    private void setupContentView() {
        setLayoutParams(LayoutParaUtil.wrapPara());
        setBackgroundColor(SkinManager.getInst().getColor(R.color.transparent));
        // The listener returns false, so the top bar's buttons still receive the same touches.
        setOnTouchListener(mViewGroupTouchListener);
        addView(mIncomingCallTopBar);
    }


    /**
     * A null peer is ignored. A second call for the same peer while the bar is showing does
     * nothing. A different peer, or a hidden bar, refills the content and re-attaches the window.
     */
    public void showIncomingBar(PeerInfo peerInfo, UserBasicInfo inviterInfo) {
        if (peerInfo != null) {
            TLog.d(TAG, "showIncomingBar: peerInfo = " + peerInfo + ", inviterInfo = " + inviterInfo +
                    ", current top bar peerInfo = " + mIncomingCallTopBar.getCurrentPeerInfo() + ", mIsIncomingBarShowing = " + mIsIncomingBarShowing);
            if (!mIsIncomingBarShowing ||
                    !peerInfo.isEqualTo(mIncomingCallTopBar.getCurrentPeerInfo())) {
                updateIncomingTopBarContent(peerInfo, inviterInfo);
                mIncomingCallTopBar.onShown();
                addViewGroupToWindow();
                // Reads the real attach state because addViewGroupToWindow swallows failures.
                mIsIncomingBarShowing = getParent() != null;
            }
        }
    }

    /**
     * Acts only when the top bar holds no peer or the peer ids match. This compares peerId alone,
     * whereas showIncomingBar uses isEqualTo. A null peer is ignored.
     */
    public void dismissIncomingBar(PeerInfo peerInfo) {
        PeerInfo currentPeerInfo = mIncomingCallTopBar.getCurrentPeerInfo();
        if (peerInfo != null
                && (
                currentPeerInfo == null
                        || TextUtils.equals(currentPeerInfo.peerId, peerInfo.peerId))
                ) {
            TLog.d(TAG, "dismissIncomingBar: peerInfo = " + peerInfo + ", current top bar peerInfo = " + currentPeerInfo +
                    ", mIsIncomingBarShowing = " + mIsIncomingBarShowing);
            if (mIsIncomingBarShowing) {
                // onDismiss unregisters the meta-info listener and clears the top bar's peer, so
                // the next show always refills.
                mIncomingCallTopBar.onDismiss();
                removeViewGroupFromWindow();
                mIsIncomingBarShowing = false;
            }
        }

    }

    /**
     * New answer and hangup configs are built for this peer with this group as controller, so
     * button presses act on the peer being shown.
     */
    private void updateIncomingTopBarContent(PeerInfo peerInfo, UserBasicInfo userBasicInfo) {
        mIncomingCallTopBar.setPeerInfo(peerInfo, userBasicInfo);
        mIncomingCallTopBar.setupButton(IncomingCallTopBar.ButtonType.ANSWER, new ButtonConfigAnswer(peerInfo, this));
        mIncomingCallTopBar.setupButton(IncomingCallTopBar.ButtonType.HANGUP, new ButtonConfigHangup(peerInfo, this));
    }

    private void addViewGroupToWindow() {
        try {
            // Adding a view that is already attached throws, so any existing attachment is removed
            // first. Failures are only printed, and the caller reads getParent() to learn the
            // outcome.
            if (getParent() != null) {
                mWindowManager.removeView(this);
            }
            mWindowManager.addView(this, mWindowLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeViewGroupFromWindow() {
        try {
            mWindowManager.removeView(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void dismissTopBar(PeerInfo peerInfo) {
        dismissIncomingBar(peerInfo);
    }

    @Override
    public void onScreenOff() {
        // A window's type only applies when it is added, so the new type takes effect through the
        // remove and re-add below.
        mWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        TLog.d(TAG, "onScreenOff: mWindowLayoutParams.type = " + mWindowLayoutParams.type
                + ", mIsIncomingBarShowing = " + mIsIncomingBarShowing);
        if (mIsIncomingBarShowing) {
            removeViewGroupFromWindow();
            addViewGroupToWindow();
        }
    }

    @Override
    public void onScreenOn() {
        TLog.d(TAG, "onScreenOn");
    }

    @Override
    public void onUserPresent() {
        // Reverts to the non-lock-screen type, TYPE_TOAST or TYPE_PHONE below KitKat, and
        // re-attaches if showing.
        mWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWindowLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        TLog.d(TAG, "onUserPresent: mWindowLayoutParams.type = " + mWindowLayoutParams.type
                + ", mIsIncomingBarShowing = " + mIsIncomingBarShowing);
        if (mIsIncomingBarShowing) {
            removeViewGroupFromWindow();
            addViewGroupToWindow();
        }
    }

    private View.OnTouchListener mViewGroupTouchListener = new View.OnTouchListener() {
        private float startY = 0;
        private float mDeltaY = 0;
        // A drag starts only after more than a twelfth of the screen width, e.g. 90 px on a 1080
        // px wide screen.
        private final int MIN_MOVE_THRESHOLD = ScreenSizeUtil.getScreenSize().widthPixels / 12;
        private boolean mIsMoving = false;
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mIsMoving = false;
                    startY = event.getY();
                    // Stores the offset between the window's y and the finger's raw y. Example:
                    // y=0 and rawY=50 give -50, so a later rawY of 200 moves the window to y=150.
                    mDeltaY = mWindowLayoutParams.y - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once moving, the threshold is no longer checked until the next down event.
                    if (mIsMoving || Math.abs(startY - event.getY()) > MIN_MOVE_THRESHOLD) {
                        mIsMoving = true;
                        mWindowLayoutParams.y = (int) event.getRawY() + (int) mDeltaY;
                        mWindowManager.updateViewLayout(IncomingBarViewGroup.this, mWindowLayoutParams);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The offset is saved on every up event, including taps that never moved the
                    // window.
                    PrefUtil.setKey("flow_window_incoming_y", mWindowLayoutParams.y);
                    mIsMoving = false;
                default:
                    break;
            }
            return false;
        }

    };
}
