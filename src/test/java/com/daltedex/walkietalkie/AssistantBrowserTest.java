/*
 * Robolectric tests that open the assistant's tutorial panel and the in-app browser through
 * AppHost. The browser tests take the page's WebView through WebPagesTest.webView and call its
 * WebViewClient directly to simulate load errors and link clicks. They check the loaded URL, the
 * title, the view's visibility and any intents started for outside links.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.daltedex.andes.assistant.ui.DemoChatPanelActivity;
import com.daltedex.andes.assistant.ui.UserGuideActivity;
import com.daltedex.andes.ui.activity.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The assistant's push-to-talk tutorial and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class AssistantBrowserTest {

    @Test
    public void theTutorialOpensItsFirstGuideOverThePanel() {
        // With HAS_CONTACT false the panel is expected to forward at once to the user guide.
        Intent demo = new Intent(AppHost.app(), DemoChatPanelActivity.class).putExtra(DemoChatPanelActivity.HAS_CONTACT, false);
        Activity top = new AppHost().start(demo, 1000);

        // The guide is on top only because the host's pump launched the intent the panel started
        // during the 1000 ms run.
        assertTrue(top instanceof UserGuideActivity);
        // The default of 0 makes a missing GUIDE_INDEX extra fail the assertion, since the
        // expected index is 2.
        assertEquals(2, top.getIntent().getIntExtra(UserGuideActivity.GUIDE_INDEX, 0));
    }

    @Test
    public void theBrowserShowsTheForwardedPageWithItsTitle() {
        Intent page = new Intent(AppHost.app(), BrowserActivity.class)
                .putExtra("target_forward_url", "http://www.service.example/andes/help.html").putExtra("target_forward_title", "Help");
        Activity top = new AppHost().start(page, 500);

        // The page must load exactly the URL passed in the target_forward_url extra, and the title
        // view must show target_forward_title.
        assertEquals("http://www.service.example/andes/help.html", shadowOf(WebPagesTest.webView(top)).getLastLoadedUrl());
        assertEquals("Help", ((TextView) top.findViewById(R.id.title)).getText().toString());
        // A positive measured height shows that the WebView was laid out, not only created.
        assertTrue(WebPagesTest.webView(top).getMeasuredHeight() > 0);
    }

    @Test
    public void theBrowserHidesAPageThatFailsToLoad() {
        Intent page = new Intent(AppHost.app(), BrowserActivity.class)
                .putExtra("target_forward_url", "http://www.service.example/andes/help.html");
        Activity top = new AppHost().start(page, 500);
        WebView web = WebPagesTest.webView(top);

        // The error is delivered straight to the page's own WebViewClient, so no real network
        // failure is needed.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://www.service.example/andes/help.html");
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void aLinkToAnotherSiteOpensInTheSystemBrowserNotWithThePagesCalls() {
        Intent page = new Intent(AppHost.app(), BrowserActivity.class)
                .putExtra("target_forward_url", "http://www.service.example/andes/help.html");
        Activity top = new AppHost().start(page, 500);
        WebView web = WebPagesTest.webView(top);

        // The return value for a link on the same site is not checked; what matters is that the
        // WebView itself loads the link.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.service.example/andes/faq.html");
        assertEquals("http://www.service.example/andes/faq.html", shadowOf(web).getLastLoadedUrl());
        // For another site the client returns true and leaves the last loaded URL unchanged. It
        // records an ACTION_VIEW intent for that URL on the activity instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/page.html"));
        assertEquals("http://www.service.example/andes/faq.html", shadowOf(web).getLastLoadedUrl());
        Intent outside = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://elsewhere.example/page.html", outside.getDataString());
    }
}
