/*
 * Robolectric tests that drive a signed-in app while it talks from behind other apps or from the
 * lock screen. A call started with the process marked cached shows a floating bubble, which is
 * held to talk or tapped to open the chat panel; with the keyguard in restricted input mode the
 * tap opens an activity instead. Setup signs in through PushToTalkTest.onLine and clears the
 * window manager held by the app's floating-window singletons. Each test starts a call through
 * MicroCallActionManager and polls with until for the engine's call or talk state. Most tests end
 * with the loopback SIP server hanging up, and the group test quits its group.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.conversation.FlowWindowModelManager;
import com.daltedex.andes.conversation.FlowWindowQuickSpeak;
import com.daltedex.andes.tools.uitools.WindowManagerLinearLayout;
import com.daltedex.andes.ui.activity.ChatPanelActivity;
import com.daltedex.andes.ui.activity.groupinfo.GroupAddActivity;
import com.daltedex.andes.voip.MicroCallState;
import com.daltedex.andes.voip.MicroCallTalkState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.LoopbackSipServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Talking over other apps: floating bubbles, the floating chat panel, the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class FloatingPanelTest {
    /**
     * Host of the signed-in app; its run method advances the app by the given milliseconds and
     * returns the activity then on top.
     */
    private AppHost mHost;

    @Before
    public void signIn() throws Exception {
        mHost = PushToTalkTest.onLine("13800005555");
        // each test has a new window manager; the app's window singletons (one process on a device) take it up
        Object talking = ReflectionHelpers.getField(FlowWindowModelManager.getInst(), "mTalkingWindowManager");
        for (Object window : new Object[] {FlowWindowModelManager.getInst().getConnectWindowManager(), talking, FlowWindowQuickSpeak.getInst()}) {
            ReflectionHelpers.setField(window, "mWindowManager", null);
        }
    }

    private void until(java.util.function.BooleanSupplier done) {
        // Delegates to VoiceEmoticonChatTest.until with this test's host, so the app keeps running
        // while the condition is checked.
        VoiceEmoticonChatTest.until(mHost, done);
    }

    /** The app goes behind another app (or comes back on top). */
    private static void inBackground(boolean behind) {
        ActivityManager am = (ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // Only the first running process is changed, so the list must not be empty: it gets
        // IMPORTANCE_CACHED when behind and IMPORTANCE_FOREGROUND otherwise.
        processes.get(0).importance = behind ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The changed list is handed back to the shadow so later calls to getRunningAppProcesses
        // report the new importance.
        shadowOf(am).setProcesses(processes);
    }

    private static void locked(boolean locked) {
        // Restricted input mode on the keyguard shadow is what these tests treat as a locked
        // screen.
        shadowOf((KeyguardManager) AppHost.app().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
    }

    /** The bubble of the conversation (its cell in the floating window), or null. */
    private static View bubble() {
        View name = PushToTalkTest.overlay(R.id.flow_name);
        // The bubble is the parent of its flow_name label; with no label in any overlay the result
        // is null.
        return name == null ? null : (View) name.getParent();
    }

    private static MicroCallTalkState talk(String peer) {
        return MicroCallActionManager.getInst().getMicroTalkState(peer);
    }

    private void call(String peer) {
        // The number is built from the peer id's last five characters: a peer id ending in 00081
        // dials +8613900000081.
        MicroCallActionManager.getInst().makeMicroCall(peer, "+86139000" + peer.substring(peer.length() - 5), null);
        // Waits for three things at once: a bubble on screen, a call interface for the peer, and
        // that call in MICROCALL_STATE_TALK.
        until(() -> bubble() != null && MicroCallActionManager.getInst().getMicroCallInterface(peer) != null
                && MicroCallActionManager.getInst().getMicroCallInterface(peer).getMicroCallState() == MicroCallState.MICROCALL_STATE_TALK);
    }

    @Test
    public void aLiveTalkFloatsAsABubbleThatTalksWhileHeld() {
        String peer = PushToTalkTest.friend("13900000081");
        inBackground(true);
        call(peer);
        View bubble = bubble();
        // Pressing the bubble must start talking; it is then held for about 300 ms of wall-clock
        // time in 50 ms app steps before it is released.
        PushToTalkTest.touch(bubble, MotionEvent.ACTION_DOWN);
        until(() -> talk(peer) == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING);
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; ) {
            mHost.run(50); // held on the app's clock and the wall clock the cell reads
        }
        PushToTalkTest.touch(bubble, MotionEvent.ACTION_UP);
        until(() -> talk(peer) != MicroCallTalkState.MICROCALL_TALK_STATE_TALKING);

        // peerHangup reports whether the server ended the call; once it has, the bubble must go
        // away.
        assertTrue(LoopbackSipServer.get().peerHangup(peer));
        until(() -> bubble() == null);
    }

    @Test
    public void aTappedBubbleOpensTheChatPanelOverOtherAppsOrTheLockScreen() {
        String peer = PushToTalkTest.friend("13900000082");
        inBackground(true);
        call(peer);
        // From the background, a tap shows the chat panel as an overlay and removes the bubble;
        // BACK sent to the panel's root view closes it again.
        PushToTalkTest.tap(bubble());
        mHost.run(500);
        assertNotNull(PushToTalkTest.overlay(R.id.chat_status_text_view));
        assertNull(bubble());
        View panel = PushToTalkTest.overlay(R.id.chat_status_text_view).getRootView();
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        mHost.run(500);
        assertNull(PushToTalkTest.overlay(R.id.chat_status_text_view));

        locked(true);
        // With the screen locked, the same tap opens ChatPanelActivity instead, carrying
        // PeerInfo(0, peer).
        PushToTalkTest.tap(bubble());
        Activity top = mHost.run(1500);
        assertTrue(top instanceof ChatPanelActivity);
        assertEquals(new PeerInfo(0, peer), top.getIntent().getSerializableExtra(ChatPanelActivity.INTENT_EXTRA_PEER_INFO));
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // Masking the window flags with the three wanted bits checks that all three are set while
        // ignoring any other flags.
        assertEquals(flags, top.getWindow().getAttributes().flags & flags);
        top.finish();
        assertTrue(LoopbackSipServer.get().peerHangup(peer));
        mHost.run(1000);
    }

    @Test
    public void volumeUpTalksOnTheLockScreen() {
        String peer = PushToTalkTest.friend("13900000083");
        locked(true);
        call(peer);
        View keys = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(AppHost.app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // The key catcher is the attached WindowManagerLinearLayout whose layout width is 1;
            // the loop keeps the last such view.
            if (view instanceof WindowManagerLinearLayout && view.isAttachedToWindow() && view.getLayoutParams().width == 1) {
                keys = view;
            }
        }
        assertNotNull(keys);
        keys.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        // The second DOWN carries repeat count 1, as a held key sends; the UP after it must end
        // talking.
        keys.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1)); // held
        until(() -> talk(peer) == MicroCallTalkState.MICROCALL_TALK_STATE_TALKING);
        keys.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
        until(() -> talk(peer) != MicroCallTalkState.MICROCALL_TALK_STATE_TALKING);
        assertTrue(LoopbackSipServer.get().peerHangup(peer));
        mHost.run(1000);
    }

    @Test
    public void talkingAloneInAGroupOffersToInviteFriends() {
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true); // the shadow's runner fails on a window's root view
        String me = com.daltedex.andes.utils.PrefEssentialUtil.getKeyString("account_user_id", "");
        // A group call with only the signed-in user makes a group of one member, which the assert
        // below checks.
        MicroCallActionManager.getInst().makeGroupCall(new String[] {me}, "", false, null);
        until(() -> mHost.top() instanceof ChatPanelActivity);
        Activity panel = mHost.top();
        // The group id is taken from the PeerInfo the opened panel carries.
        String group = ((PeerInfo) panel.getIntent().getSerializableExtra(ChatPanelActivity.INTENT_EXTRA_PEER_INFO)).peerId;
        assertEquals(1, MicroCallActionManager.getInst().getGroupCallInterface(group).getAllMembers().length);
        // Pressing talk while alone must bring up a dialog overlay titled group_quit_dialog_title;
        // its positive button opens GroupAddActivity for this group.
        PushToTalkTest.touch(panel.findViewById(R.id.speaker_button), MotionEvent.ACTION_DOWN);
        until(() -> PushToTalkTest.overlay(R.id.positiveBtn) != null);
        PushToTalkTest.touch(panel.findViewById(R.id.speaker_button), MotionEvent.ACTION_UP);
        assertEquals(panel.getString(R.string.group_quit_dialog_title),
                ((android.widget.TextView) PushToTalkTest.overlay(R.id.title)).getText().toString());
        PushToTalkTest.overlay(R.id.positiveBtn).performClick();
        Activity top = mHost.run(1000);
        assertNull(PushToTalkTest.overlay(R.id.positiveBtn));
        assertTrue(top instanceof GroupAddActivity);
        assertEquals(group, top.getIntent().getStringExtra("intent_extra_groupid"));
        // Teardown finishes both activities and quits the group, then waits until the engine has
        // no call interface for it.
        top.finish();
        panel.finish();
        MicroCallActionManager.getInst().quitGroup(group, null);
        until(() -> MicroCallActionManager.getInst().getGroupCallInterface(group) == null);
    }
}
