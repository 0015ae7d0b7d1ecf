/*
 * Robolectric tests that open WebActivity pages and check three things: the URL each page's
 * WebView loaded, the JavaScript bridge registered on it under "AndesJSHandler", and what reached
 * the local server. signedIn starts that server, activates the device and signs a number in. await
 * lets the app's host run in 100 ms steps until a condition holds. find walks a view tree
 * depth-first, and webView uses it to reach the page's WebView. The last two tests build
 * WebActivity intents directly and never sign in.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;

import com.daltedex.andes.actionmanager.ContactViewManager;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.net.LoopbackServiceHost;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.net.ShadowNetEngine;
import com.daltedex.andes.tools.Activator;
import com.daltedex.andes.tools.uitools.AndesNormalHeadBar;
import com.daltedex.andes.tools.uitools.PinnedHeaderListView;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.web.WebActivity;
import com.daltedex.andes.web.WebJSInterface;
import com.daltedex.andes.web.WebUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Web pages with the native bridge; pages and uploads go to the loopback stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Static and replaced by every signedIn call; tests that skip signedIn leave it as an earlier
     * test set it, or null.
     */
    static LoopbackServiceHost sServer;

    /** The device activated at the stand-in and a new number signed in, as the first start and the login screen do. */
    static AppHost signedIn(String phone) throws Exception {
        sServer = LoopbackServiceHost.start();
        // Robolectric grants no dangerous permission by default, so it is granted before AppHost
        // is built and start-up already holds it.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PrefUtil.setKey("first_in_default_app", false);
        AppHost host = new AppHost();
        // The false call and a 300 ms run come before activate(true); the cookie setting then
        // turning non-empty is what marks activation as finished.
        Activator.activate(false);
        host.run(300);
        Activator.activate(true);
        await(host, () -> !PrefEssentialUtil.getKeyString("seattle_tp_cookie", "").isEmpty());
        // The verify call reads the code kept for the phone after the request, so the request must
        // come first.
        NetEngine.getInst().requestVerifyCode(phone, "sms");
        NetEngine.getInst().verifyCode(phone, ShadowNetEngine.getLastVerifyCode(phone));
        return host;
    }

    /**
     * The condition is checked before the clock, so one that already holds returns without running
     * the host; otherwise each pass runs 100 ms and the assertion fails once 15000 ms of
     * wall-clock time have passed.
     */
    static void await(AppHost host, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(100);
        }
    }

    /** How many broadcasts the app has sent with the action. */
    static long broadcasts(String action) {
        // Counts the intents Robolectric recorded as sent; action.equals means an intent with no
        // action never matches.
        return shadowOf(AppHost.app()).getBroadcastIntents().stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    /** The first view of the type (with the text, when given) under view. */
    static <T extends View> T find(View view, Class<T> type, String... text) {
        // Pre-order search: the view itself, then each child in index order, so the
        // shallowest-first match in that order wins. Only text[0] is compared, and exactly, so
        // find(root, TextView.class, "OK") skips a TextView reading "OK ".
        if (type.isInstance(view) && (text.length == 0
                || view instanceof TextView && text[0].contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the search here with
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Null when the activity's window holds no WebView.
     */
    static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    @Test
    public void discoverOpensTheSoundWallWithTheBridge() throws Exception {
        AppHost host = signedIn("13800000101");
        TTabActivity tabs = (TTabActivity) host.start(null, 1000);
        // Tab index 2 holds the sound_wall view, so it must be selected and laid out (300 ms)
        // before the click.
        tabs.selectTab(2);
        host.run(300);
        tabs.findViewById(R.id.sound_wall).performClick();
        Activity web = host.run(500);

        assertTrue(web instanceof WebActivity);
        WebView view = webView(web);
        // The page is loaded with its first-page query current=0&num=20.
        assertEquals("http://app-service.example/andes/sound_wall.html?current=0&num=20", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getMeasuredHeight() > 0); // the space it is given: a WebView here takes no frame
        // Robolectric's ShadowWebView keeps each object passed to addJavascriptInterface under its
        // name, which is how the bridge is reached here.
        WebJSInterface bridge = (WebJSInterface) shadowOf(view).getJavascriptInterface("AndesJSHandler");
        assertTrue(sServer.hasToken(bridge.getToken()));
        // The bridge reports the signed-in number with the country prefix: "13800000101" becomes
        // "+8613800000101".
        assertEquals("+8613800000101", bridge.getLoginPhone());
    }

    @Test
    public void theAssistantRowOfTheContactsOpensItsHelpPageWithoutTheHeadBar() throws Exception {
        AppHost host = signedIn("13800000103");
        TTabActivity tabs = (TTabActivity) host.start(null, 1000);
        tabs.selectTab(1);
        host.run(300);
        PinnedHeaderListView list = find(tabs.getWindow().getDecorView(), PinnedHeaderListView.class);
        // Every row whose item has the assistant id is clicked, with the position also passed as
        // the row id; with no such row nothing opens and the checks below fail.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ContactItem) list.getAdapter().getItem(i)).getId() == ContactViewManager.BIBI_ASSIS_ID) {
                list.performItemClick(null, i, i);
            }
        }
        Activity web = host.run(300);

        assertEquals("http://assistant.example/help/assistant.html", shadowOf(webView(web)).getLastLoadedUrl());
        assertEquals(View.GONE, find(web.getWindow().getDecorView(), AndesNormalHeadBar.class).getVisibility());
        // Defaults to false, so this passes only if opening the help page stored true.
        assertTrue(PrefUtil.getKeyBoolean("first_in_bibi_assistant", false));
    }

    @Test
    public void aVoiceCardIsRecordedAndUploadedForTheFriend() throws Exception {
        AppHost host = signedIn("13800000102");
        // With EXTRA_REQUEST_TOKEN set the page URL gets "?_token=" plus the auth token appended,
        // as the next assertion shows.
        Intent page = new Intent(AppHost.app(), WebActivity.class).putExtra("url", "http://www.service.example/invite_card.html")
                .putExtra("EXTRA_REQUEST_TOKEN", true);
        Activity web = host.start(page, 500);
        WebView view = webView(web);
        assertEquals("http://www.service.example/invite_card.html?_token=" + WebUtils.getAuthToken(), shadowOf(view).getLastLoadedUrl());
        WebJSInterface bridge = (WebJSInterface) shadowOf(view).getJavascriptInterface("AndesJSHandler");

        bridge.startRecord("+8613900000000", "onRecording");
        host.run(200);
        String started = shadowOf(view).getLastLoadedUrl();
        // The recording callback arrives as a javascript: URL with the file name in double quotes;
        // for javascript:onRecording("a.wav") this gives a.wav.
        String name = started.substring(started.indexOf('"') + 1, started.lastIndexOf('"'));
        // Both numbers appear without "+86": the friend "+8613900000000" becomes 13900000000.
        assertTrue(name, name.startsWith("13800000102_13900000000_") && name.endsWith(".wav"));
        // Gives the recording 200 ms of real time before it is stopped.
        Thread.sleep(200);
        bridge.stopRecord("onStopped");
        bridge.uploadVoiceFile(name, "Bob", "onUploaded");
        // The upload answer comes back later, so the host keeps running until the onUploaded
        // callback is the last URL loaded.
        await(host, () -> shadowOf(view).getLastLoadedUrl().startsWith("javascript:onUploaded"));

        assertEquals("javascript:onUploaded(\"success\");", shadowOf(view).getLastLoadedUrl());
        assertNotNull(sServer.voiceCard(name));
        // "RIFF" is the first four bytes of a WAV file, so the server received the recording
        // itself.
        assertEquals("RIFF", new String(sServer.voiceCard(name), 0, 4, "US-ASCII"));
    }

    @Test
    public void aTokenPageTakesTheTokenFromACookieWithAnotherFieldFirst() {
        // The auth_token field is not first in the cookie, so the page must pick it by name: the
        // loaded URL ends with "_token=abc", not the uid.
        PrefEssentialUtil.setKey("seattle_tp_cookie", "uid=7; auth_token=abc; path=/");
        Intent page = new Intent(AppHost.app(), WebActivity.class).putExtra("url", "http://www.service.example/invite_card.html")
                .putExtra("EXTRA_REQUEST_TOKEN", true);
        Activity web = new AppHost().start(page, 500);
        assertEquals("http://www.service.example/invite_card.html?_token=abc", shadowOf(webView(web)).getLastLoadedUrl());
    }

    @Test
    public void aLinkToAnotherSiteLeavesThePageWithItsBridge() {
        // No EXTRA_REQUEST_TOKEN, so the URL is loaded unchanged.
        Intent page = new Intent(AppHost.app(), WebActivity.class).putExtra("url", "http://www.service.example/invite_card.html");
        Activity web = new AppHost().start(page, 500);
        WebView view = webView(web);

        // The client is called directly with an off-site link; the WebView keeps its page, and the
        // link instead becomes the data of the next activity started.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://elsewhere.example/page.html");
        assertEquals("http://www.service.example/invite_card.html", shadowOf(view).getLastLoadedUrl());
        assertEquals("http://elsewhere.example/page.html", shadowOf(web).getNextStartedActivity().getDataString());
    }
}
