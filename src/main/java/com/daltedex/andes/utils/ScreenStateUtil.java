/*
 * Keeps UI and screen state in static flags and re-evaluates two floating windows whenever a flag
 * changes: the quick-speak key view and the "paopao" flow window. Each setter stores its flag and
 * then calls checkVolumnUpRegister, checkPaoPao or both, so callers must use the setters on every
 * change to keep the windows in step. showChatPanel opens the chat panel as an activity or as a
 * floating window, depending on lock state and whether the app is in front. The remaining methods
 * wrap keyguard and power queries.
 */
package com.daltedex.andes.utils;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.WindowManager;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.conversation.FlowWindowQuickSpeak;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.ui.activity.ChatPanelActivity;

public class ScreenStateUtil {
    private static boolean sIsDoingTalking = false;
    private static boolean sFlowWindowChatPanelShow = false;
    private static boolean sChatMessageActivity = false;
    private static boolean sChatReplayActivity = false;
    private static boolean sChatPanelActivity = false;
    private static boolean sSreenOn = true;
    private static boolean sDialogShown = false;
    /**
     * Created on the first disableKeyguard call and reused afterwards, so repeated calls act on
     * the same lock.
     */
    private static KeyguardManager.KeyguardLock sKeyguardLock;

    /**
     * Talking state affects both windows, though checkPaoPao's condition doesn't read this flag.
     */
    public static void setsIsDoingTalking(boolean isDoingTalking) {
        ScreenStateUtil.sIsDoingTalking = isDoingTalking;
        checkVolumnUpRegister();
        checkPaoPao();
    }

    public static void setsFlowWindowChatPanelShow(boolean isShow) {
        ScreenStateUtil.sFlowWindowChatPanelShow = isShow;
        checkVolumnUpRegister();
        checkPaoPao();
    }

    /**
     * Activity and dialog flags affect only the flow window, never the key view.
     */
    public static void setsChatPanelActivity(boolean isShow) {
        ScreenStateUtil.sChatPanelActivity = isShow;
        checkPaoPao();
    }

    public static void setsChatMessageActivity(boolean isShow) {
        ScreenStateUtil.sChatMessageActivity = isShow;
        checkPaoPao();
    }

    public static void setsChatReplayActivity(boolean isShow) {
        ScreenStateUtil.sChatReplayActivity = isShow;
        checkPaoPao();
    }

    /**
     * Screen state affects only the key view.
     */
    public static void setsSreenOn(boolean isSreenOn) {
        ScreenStateUtil.sSreenOn = isSreenOn;
        checkVolumnUpRegister();
    }

    public static void setsDialogShown(boolean isDialogShow) {
        ScreenStateUtil.sDialogShown = isDialogShow;
        checkPaoPao();
    }

    /**
     * Shows the key view only when the "volumn_mode" preference (default true) is on, talking is
     * in progress, the screen is on, the keyguard is restricting input and the flow-window chat
     * panel is hidden. Any false condition removes it. The keyguard state is queried fresh on each
     * call rather than stored.
     */
    public static void checkVolumnUpRegister() {
        KeyguardManager mKeyguardManager = (KeyguardManager)TPApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        boolean mInKeyguard = mKeyguardManager.inKeyguardRestrictedInputMode();
        if(PrefUtil.getKeyBoolean("volumn_mode", true) && sIsDoingTalking && sSreenOn && mInKeyguard && !sFlowWindowChatPanelShow) {
            FlowWindowQuickSpeak.getInst().showlowKeyView();
        } else {
            FlowWindowQuickSpeak.getInst().removeKeyView();
        }
    }

    /**
     * The flow window shows only when its preference (default true) is on and none of the five
     * panel, activity or dialog flags is set. For example, setsDialogShown(true) dismisses it
     * until the flag is set back to false.
     */
    public static void checkPaoPao() {
        if (PrefUtil.getKeyBoolean("paopao_enable", true)
            && !sFlowWindowChatPanelShow
            && !sChatPanelActivity
            && !sChatMessageActivity
            && !sDialogShown
            && !sChatReplayActivity) {
            FlowWindowModelManager.getInst().showFlowWindow();
        } else {
            FlowWindowModelManager.getInst().dismissFlowWindow();
        }
    }

    public static boolean isKeyguardRestricted() {
        KeyguardManager mKeyguardManager =
            (KeyguardManager) TPApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    public static boolean isChatPanelActivity() {
        return sChatPanelActivity;
    }

    public static boolean isChatPanelFlowWindow() {
        return sFlowWindowChatPanelShow;
    }

    public static void showChatPanel(PeerInfo peerInfo) {
        showChatPanel(peerInfo, false);
    }

    /**
     * When locked, missKeyguardForActivity chooses the floating panel instead of activities. When
     * unlocked, the app being at the top chooses ChatPanelActivity, and otherwise the floating
     * panel. Any existing floating chat panel is dismissed first in every case.
     */
    public static void showChatPanel(PeerInfo peerInfo, boolean missKeyguardForActivity) {
        boolean isKeyguardRestricted = isKeyguardRestricted();
        TLog.d(ScreenStateUtil.class.getSimpleName(),
                "showChatPanel: peerInfo = " + peerInfo
                        + ", isKeyguardRestricted = " + isKeyguardRestricted);
        FlowWindowModelManager.getInst().dismissChatPanelWindow();
        Context context = TPApplication.getAppContext();
        if (isKeyguardRestricted) {
            if (missKeyguardForActivity) {
                FlowWindowModelManager.getInst().showChatPanelWindow(peerInfo.peerId);
            } else {
                // The lock-screen flags are not applied here; they travel as the int extra
                // "window_flags" on both intents.
                int windowFlag = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

                Intent intent1 = new Intent();
                // Started before ChatPanelActivity. Both intents need FLAG_ACTIVITY_NEW_TASK
                // because they are launched from the application context, not from an activity.
                intent1.setComponent(new ComponentName(context.getPackageName(), "com.daltedex.andes.chats"));
                intent1.setAction(Intent.ACTION_MAIN);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.putExtra("window_flags", windowFlag);
                context.startActivity(intent1);

                Intent intent = new Intent(context, ChatPanelActivity.class);
                intent.putExtra("peer_info", peerInfo);
                intent.putExtra("window_flags", windowFlag);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

        } else if (PackageUtil.isAndesAtTop()) {
            Intent intent = new Intent(context, ChatPanelActivity.class);
            intent.putExtra("peer_info", peerInfo);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            FlowWindowModelManager.getInst().showChatPanelWindow(peerInfo.peerId);
        }
    }

    public static void disableKeyguard() {
        KeyguardManager km = (KeyguardManager) TPApplication.getAppContext()
                .getSystemService(Context.KEYGUARD_SERVICE);
        if (sKeyguardLock == null) {
            sKeyguardLock = km.newKeyguardLock("unLock");
        }
        sKeyguardLock.disableKeyguard();
    }

    public static boolean isScreenOn() {
        PowerManager pm = (PowerManager) TPApplication.getAppContext()
                .getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * Unlike isKeyguardRestricted, this uses the caller's context and returns false when the
     * keyguard service is null.
     */
    public static boolean isLockScreen(Context context) {
        boolean isLocked = false;
        KeyguardManager mKeyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        if (mKeyguardManager != null) {
            isLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
        }
        return isLocked;
    }
}
