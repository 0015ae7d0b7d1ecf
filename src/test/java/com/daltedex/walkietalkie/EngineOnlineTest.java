package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.andes.actionmanager.microcall.MicroCallUIResponder;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.looop.LooopLA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.LoopbackSipServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The engine comes online after sign-in, follows the network and logs out on a refused password. */
@RunWith(RobolectricTestRunner.class)
public class EngineOnlineTest {
    private static final String PHONE = "13800007777";
    private AppHost mHost;
    private Activity mTabs;

    /** The last online state the call process broadcast (null: none yet). */
    static Boolean online() {
        Boolean last = null;
        for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents()) {
            if (MicroCallUIResponder.ACTION_ONLINE_STATE_CHANGE.equals(i.getAction())) {
                last = i.getBooleanExtra(MicroCallUIResponder.ACTION_EXTRA_IS_ONLINE, false);
            }
        }
        return last;
    }

    /** The phone is on Wi-Fi (up) or has no network, as the system tells it. */
    static void wifi(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void network(boolean up) {
        wifi(up);
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        VoiceEmoticonChatTest.until(mHost, () -> Boolean.valueOf(up).equals(online()));
        mHost.run(1500);
    }

    private int banner() {
        return mTabs.findViewById(R.id.bad_network_hint).getVisibility();
    }

    /** The user signs out from the Me tab. */
    static void signOut(AppHost host, Activity tabs) {
        ((TTabActivity) tabs).selectTab(3);
        tabs.findViewById(R.id.logout_setting).performClick();
        host.run(1500);
    }

    @Before
    public void signIn() {
        mHost = VoiceEmoticonChatTest.login(PHONE);
        mTabs = mHost.start(new Intent(AppHost.app(), TTabActivity.class), 1500);
    }

    @Test
    public void signingInRegistersThroughTheTunnel() {
        assertEquals(Boolean.TRUE, online());
        assertTrue(LooopLA.isConnected());
        assertEquals(LooopLA.LOOPBACK, ProxyProvider.getHttpProxy().ip);
        assertTrue(mHost.service(MicroCallService.class) != null);
        assertEquals(View.GONE, banner());
    }

    @Test
    public void aNetworkChangeReRegisters() {
        network(false);
        assertEquals(Boolean.FALSE, online());
        assertEquals(View.VISIBLE, banner());

        network(true);
        assertEquals(Boolean.TRUE, online());
        assertEquals(View.GONE, banner());
    }

    /** Joining a group while the network is down leaves the engine offline, and it comes back with the network. */
    @Test
    public void joiningAGroupOfflineKeepsTheEngineOffline() {
        network(false);
        MicroCallActionManager.getInst().joinGroup("g77" + PeerInfo.PEER_ID_SUFFIX_GROUP, null);
        mHost.run(1500);
        assertEquals(Boolean.FALSE, online());

        network(true);
        assertEquals(Boolean.TRUE, online());
    }

    @Test
    public void aRefusedPasswordLogsOut() {
        LoopbackSipServer.get().revokeCredentials(PrefEssentialUtil.getKeyString("account_user_id", ""));
        network(false);
        network(true);
        assertEquals("", PrefEssentialUtil.getKeyString("account_user_id", "x"));
        assertTrue(mTabs.isFinishing());
    }

    /** Signing out ends the user's registration, so the next user on the phone registers anew. */
    @Test
    public void signingOutEndsTheRegistration() {
        signOut(mHost, mTabs);
        assertFalse(LoopbackSipServer.get().callFromPeer("u100123", "+8613900001234")); // nobody is registered here
    }
}
