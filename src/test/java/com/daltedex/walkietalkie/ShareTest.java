/*
 * Checks sharing from the add-friends screen, the me tab and a web page's JavaScript bridge, each
 * test with its own host signed in through WebPagesTest. choose picks an entry in the newest list
 * dialog. The outcome is then read from the latest toast, the clipboard, the activity on top, or
 * the javascript: URL the web view last loaded, which passes the result to the callback named in
 * the share call.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;

import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.ui.activity.addfriends.AddFriendsActivity;
import com.daltedex.andes.web.WebActivity;
import com.daltedex.andes.web.WebConstants;
import com.daltedex.andes.web.WebJSInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing the app and web pages to QQ, WeChat and the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Clicks the item at that index in the newest alert dialog, then runs the host for 300 so the
     * choice can do its work and show its toast or call back.
     */
    private static void choose(AppHost host, int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        host.run(300);
    }

    @Test
    public void addFriendsInvitesThroughWeChatAndOpensTheThemedCards() throws Exception {
        AppHost host = WebPagesTest.signedIn("13800000303");
        Activity add = host.start(new Intent(AppHost.app(), AddFriendsActivity.class), 500);
        // Finds the view that shows the WeChat share label; the loop climbs to the first ancestor
        // with a click listener, since the label itself may not take clicks.
        View row = WebPagesTest.find(add.getWindow().getDecorView(), View.class, add.getString(R.string.add_friend_share_weixin));
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // With no WeChat app the share ends in a toast, which the test waits for instead of
        // assuming a fixed run is enough.
        WebPagesTest.await(host, () -> ShadowToast.getLatestToast() != null);
        assertEquals(add.getString(R.string.no_wechat_installed), ShadowToast.getTextOfLatestToast());

        // The themed card opens a web screen whose loaded URL must be the share page with a type
        // parameter.
        add.findViewById(R.id.car).performClick();
        Activity card = host.run(300);
        assertTrue(shadowOf(WebPagesTest.webView(card)).getLastLoadedUrl().startsWith("http://invite.example/andes/share_before.html?type="));
    }

    @Test
    public void meSharesTheInviteLinkToQQWhichIsNotOnThePhone() throws Exception {
        AppHost host = WebPagesTest.signedIn("13800000301");
        // A null intent takes the launcher path, which for this signed-in user must land on the
        // tab screen.
        TTabActivity tabs = (TTabActivity) host.start(null, 1000);
        tabs.selectTab(3);
        host.run(300);
        tabs.findViewById(R.id.share_setting).performClick();
        choose(host, 2);
        WebPagesTest.await(host, () -> ShadowToast.getLatestToast() != null);

        assertEquals(tabs.getString(R.string.no_qq_installed), ShadowToast.getTextOfLatestToast());
        // No other app was opened, so the tab screen is still on top.
        assertTrue(host.top() instanceof TTabActivity);
    }

    @Test
    public void aPageSharesToWeChatQQAndTheClipboardAndHearsTheResult() throws Exception {
        AppHost host = WebPagesTest.signedIn("13800000302");
        // Registers a package under QQ's package name so the QQ path sees an app on the phone, yet
        // the page is still told fail below.
        PackageInfo qqApp = new PackageInfo();
        qqApp.packageName = "com.tencent.mobileqq";
        shadowOf(AppHost.app().getPackageManager()).installPackage(qqApp);
        Activity web = host.start(new Intent(AppHost.app(), WebActivity.class).putExtra("url", WebConstants.VOICE_CARD_SHARE_URL), 500);
        WebView view = WebPagesTest.webView(web);
        // Takes the object the page reaches as AndesJSHandler and calls it the way the page would.
        WebJSInterface bridge = (WebJSInterface) shadowOf(view).getJavascriptInterface("AndesJSHandler");

        // The last argument names the page function that receives the result; item 0 is the WeChat
        // entry, which has no app here.
        bridge.showShare("Card", "Hear me", "http://www.service.example/andes/card.html", null, null, null, "WEBPAGE", "onShared");
        choose(host, 0);
        assertEquals(web.getString(R.string.no_wechat_installed), ShadowToast.getTextOfLatestToast());
        // The result comes back as a javascript: URL that calls that function with fail.
        assertEquals("javascript:onShared(\"fail\");", shadowOf(view).getLastLoadedUrl());

        bridge.showShare("Card", "Hear me", "http://www.service.example/andes/card.html", null, null, null, "WEBPAGE", "onQQ");
        choose(host, 2);
        assertTrue(host.top() instanceof WebActivity);
        assertEquals("javascript:onQQ(\"fail\");", shadowOf(view).getLastLoadedUrl());

        bridge.showShare("Card", "Hear me", "http://www.service.example/andes/card.html", null, null, null, "WEBPAGE", "onCopied");
        // Item 4 copies the description and the link, joined by one space, and reports success.
        choose(host, 4);
        ClipboardManager clipboard = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hear me http://www.service.example/andes/card.html", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("javascript:onCopied(\"success\");", shadowOf(view).getLastLoadedUrl());
    }
}
