/*
 * Robolectric tests of the custom voice emoticon screen. One test records through the
 * press-and-hold button, checks the naming rules and looks at the saved emoticon. The other two
 * open the magic voice web page from a recording and check its retry and its link handling. Each
 * test creates fresh managers, logs in as its own number, and starts the record activity through
 * the host, which runs the main looper for the given milliseconds. hold and save are the shared
 * steps: a timed press on the record button, and typing a name before clicking the action button.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.daltedex.andes.ui.widgets.emojiboard.CustomEmojiActivty;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiCustomManager;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiData;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager;
import com.daltedex.andes.web.AndesWebView;
import com.daltedex.andes.web.jshandlers.MagicVoiceJSHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Recording a custom voice emoticon through the kernel and saving it under a name. */
@RunWith(RobolectricTestRunner.class)
public class CustomEmojiTest {

    /**
     * Presses the view, runs the host for ms so the recording lasts that long, releases, and runs
     * 500 ms more for the release handling; a hold of 0 is a plain tap.
     */
    private static void hold(AppHost host, View button, long ms) {
        long t = SystemClock.uptimeMillis();
        // Both events are stamped with the current uptime, so the view measures the press by the
        // host's clock.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        host.run(ms);
        t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        host.run(500);
    }

    /**
     * Sets the name field and clicks the action button; a broken rule shows a toast, and a valid
     * name saves and finishes the activity.
     */
    private static void save(Activity activity, String name) {
        ((EditText) activity.findViewById(R.id.emoji_name)).setText(name);
        activity.findViewById(R.id.action).performClick();
    }

    @Test
    public void recordsNamesAndSavesACustomEmoji() throws Exception {
        VoiceEmoticonDownloadTest.freshManagers();
        AppHost host = VoiceEmoticonChatTest.login("13800007777");
        Activity record = host.start(new Intent(AppHost.app(), CustomEmojiActivty.class), 300);

        // Saving before anything is recorded is refused with the record-first toast.
        save(record, "hi");
        assertEquals(record.getString(R.string.custom_emoji_record_first), ShadowToast.getTextOfLatestToast());
        // Holding for 1300 ms records a little over one second of sound.
        hold(host, record.findViewById(R.id.button_image), 1300);
        hold(host, record.findViewById(R.id.button_image), 0); // plays it back, counting its 2 s
        // After the playback tap, the 1300 ms recording shows as 00:01.
        assertEquals("00:01", ((TextView) record.findViewById(R.id.time_text)).getText().toString());
        // A name made of a single space counts as empty.
        save(record, " ");
        assertEquals(record.getString(R.string.custom_emoji_name_empty), ShadowToast.getTextOfLatestToast());
        save(record, "hi");
        // A valid name saves the emoticon and closes the screen.
        assertTrue(record.isFinishing());

        EmojiCustomManager custom = EmojiModelManager.getInst().getCustomEmojiManager();
        // The first custom emoticon uses the name as its id and has a non-empty sound file.
        EmojiData saved = custom.getCustomEmojiList().get(0);
        assertEquals("hi", saved.id);
        assertTrue(new File(saved.soundPath).length() > 0);

        Activity again = host.start(new Intent(AppHost.app(), CustomEmojiActivty.class), 300);
        hold(host, again.findViewById(R.id.button_image), 600);
        save(again, "hi");
        // Reusing a saved name is refused: the screen stays open and the list still holds one
        // emoticon.
        assertEquals(again.getString(R.string.custom_emoji_name_used), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        assertEquals(1, custom.getCustomEmojiList().size());
    }

    @Test
    public void aMagicPageThatFailsToLoadKeepsItsRetryWhichLoadsItAgain() throws Exception {
        AndesWebView magic = openMagicPage("13800007778");
        WebView web = WebPagesTest.find(magic, WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Drives the client callbacks by hand in the order a WebView would: start, a failed host
        // lookup reported as error -2, then finish; the error must survive the finish and leave
        // the retry view shown.
        client.onPageStarted(web, AndesWebView.MAGIC_VOICE_URL, null);
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", AndesWebView.MAGIC_VOICE_URL);
        client.onPageFinished(web, AndesWebView.MAGIC_VOICE_URL);
        View retry = magic.findViewById(R.id.action);
        assertTrue(retry.isShown());
        retry.performClick();
        // Retry loads the magic voice URL again.
        assertEquals(AndesWebView.MAGIC_VOICE_URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aLinkFromTheMagicPageToAnotherSiteOpensOutsideIt() throws Exception {
        WebView web = WebPagesTest.find(openMagicPage("13800007779"), WebView.class);
        ((MagicVoiceJSHandler) shadowOf(web).getJavascriptInterface("AndesJSHandler")).getSourceAud("onSound");
        String samePage = AndesWebView.MAGIC_VOICE_URL + "?step=2";
        // A URL under the magic page's own address stays in the WebView and becomes its last
        // loaded URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, samePage);
        assertEquals(samePage, shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://elsewhere.example/page.html");
        // A link to another site leaves the WebView's last URL unchanged and starts an outside
        // activity with that URL as its data.
        assertEquals(samePage, shadowOf(web).getLastLoadedUrl());
        assertEquals("http://elsewhere.example/page.html", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
    }

    /** Records a sound as a signed-in user and opens its magic voice page. */
    private static AndesWebView openMagicPage(String phone) throws Exception {
        // The 1300 ms recording gives the magic button a sound to work on; the page is then found
        // in the record activity's decor view.
        VoiceEmoticonDownloadTest.freshManagers();
        AppHost host = VoiceEmoticonChatTest.login(phone);
        Activity record = host.start(new Intent(AppHost.app(), CustomEmojiActivty.class), 300);
        hold(host, record.findViewById(R.id.button_image), 1300);
        record.findViewById(R.id.magic).performClick();
        return WebPagesTest.find(record.getWindow().getDecorView(), AndesWebView.class);
    }
}
