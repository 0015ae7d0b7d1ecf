/*
 * Exercises the voice-emoticon catalogue, singles, packs and the resumable downloader against the
 * loopback HTTP server. setUp first clears the singleton managers so they rebuild from this test
 * app's files, then signs in and checks that an HTTP proxy is set. Tests either call the manager
 * directly (updateVersionFile, downloadFile, updateData) or build the show, detail, management and
 * sort activities with Robolectric. They then wait with waitFor on a file, toast, adapter count or
 * text. Downloaded bytes are compared with what the same URL serves, and resuming is tested by
 * writing a .tmp part and its ETag file before calling downloadUrlApk.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.facility.StorageManager;
import com.daltedex.andes.actionmanager.playback.LocalAudioType;
import com.daltedex.andes.actionmanager.voiceemoticon.DownloadVoiceEmoticonManager;
import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.net.LoopbackHttpServer;
import com.daltedex.andes.net.download.DownloadManager;
import com.daltedex.andes.net.download.MultiPackDownloader;
import com.daltedex.andes.ui.activity.downloadvoicemoticon.DownloadVoiceEmoticonGroupDetailActivity;
import com.daltedex.andes.ui.activity.downloadvoicemoticon.DownloadVoiceEmoticonManagementActivity;
import com.daltedex.andes.ui.activity.downloadvoicemoticon.DownloadVoiceEmoticonShowActivity;
import com.daltedex.andes.ui.activity.downloadvoicemoticon.DownloadVoiceEmoticonSortActivity;
import com.daltedex.andes.utils.AliyunUtil;
import com.daltedex.andes.ui.widgets.emojiboard.EmojiModelManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Voice emoticon catalogue, packs and downloads from the CDN stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEmoticonDownloadTest {
    /**
     * Only the flying-names test starts an activity through this host; the others build their
     * activities with Robolectric.
     */
    private AppHost mHost;

    /**
     * The managers are cleared before sign-in, so any catalogue work that sign-in triggers already
     * uses fresh instances.
     */
    @Before
    public void setUp() throws Exception {
        freshManagers();
        mHost = new AppHost();
        VoiceEmoticonChatTest.signIn("13800005555");
        // Runs the main-thread work posted during sign-in before the proxy is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ProxyProvider.getHttpProxy()); // signed in: downloads go through the tunnel
    }

    /**
     * Loops up to 300 times, idling the main looper and sleeping 20 ms each time, so about 6 s
     * plus the idle work. A last idle always follows, so queued main-thread work is flushed even
     * when the condition was already true. It never throws on timeout.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resolves a name inside the manager's download folder; this covers downloaded sounds as well
     * as the manager's own info.json and singleSort.json.
     */
    private static File downloaded(String name) {
        return new File(DownloadVoiceEmoticonManager.getInst().getDownloadFilePath(name));
    }

    /** The singles page of the pager: the one that offers to go and get singles. */
    static ListView singles(Activity activity) {
        // A page is the singles page if its subtree contains goto_single_emoticon; the method
        // returns null if the pager has not created that page.
        ViewPager pager = activity.findViewById(R.id.voice_emoticon_page_viewer);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.goto_single_emoticon) != null) {
                return pager.getChildAt(i).findViewById(R.id.more_voice_emoticon_list_view);
            }
        }
        return null;
    }

    /** A new app process: the managers start again from the files of this test's app. */
    static void freshManagers() throws Exception {
        // Clears each field whose type is the class itself, passing null as the target, so these
        // fields must be static; the next getInst call then cannot return the instance from an
        // earlier test.
        for (Class<?> cls : new Class<?>[] {DownloadVoiceEmoticonManager.class, EmojiModelManager.class}) {
            for (java.lang.reflect.Field field : cls.getDeclaredFields()) {
                if (field.getType() == cls) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * Builds a fresh row view from the adapter and passes the position as both position and id.
     */
    private static void clickItem(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * The manager reads the catalogue itself: version "3" matches the "3/" path used for files
     * below, and the three groups start with farm.
     */
    @Test
    public void catalogueComesFromTheCdn() {
        DownloadVoiceEmoticonManager manager = DownloadVoiceEmoticonManager.getInst();
        manager.updateVersionFile();
        assertEquals("3", manager.getmEmoticonVersion());
        assertEquals(3, manager.getmVoiceEmoticonData().size());
        assertEquals("farm", manager.getmGroupVoiceEmoticonDataItem(0).get("id"));
        assertTrue(downloaded("info.json").exists());
    }

    /** Signed in, the first open (no manager yet, shown once the new version is saved) lists the CDN's packs, and the next too. */
    @Test
    public void firstOpenAfterSignInListsTheCatalogueAndTheNextToo() throws Exception {
        // Only create runs at first; the test waits for version.json to appear in the storage
        // folder before the rest of the lifecycle.
        ActivityController<DownloadVoiceEmoticonShowActivity> first = Robolectric.buildActivity(DownloadVoiceEmoticonShowActivity.class).create();
        File version = new File(StorageManager.getInst().getDirectory("voice_emoticon_downloaded"), "version.json");
        waitFor(version::exists);
        ListView singles = singles(first.start().postCreate(null).resume().visible().get());
        waitFor(() -> singles.getAdapter().getCount() == 3);
        assertEquals(3, singles.getAdapter().getCount());
        // The first screen is destroyed and a second one is opened, to check that the list is
        // filled again on a later open.
        first.pause().stop().destroy();
        ListView again = singles(Robolectric.buildActivity(DownloadVoiceEmoticonShowActivity.class).setup().get());
        waitFor(() -> again.getAdapter().getCount() == 3);
        assertEquals(3, again.getAdapter().getCount());
    }

    @Test
    public void showDownloadsAndPlaysASingle() throws Exception {
        // Covers the singles page: tapping the first single downloads it, shows the finish toast,
        // and starts playing it as a voice emotion.
        Activity show = Robolectric.buildActivity(DownloadVoiceEmoticonShowActivity.class).setup().get();
        ListView singles = singles(show);
        waitFor(() -> singles.getAdapter().getCount() == 3);
        assertEquals(3, singles.getAdapter().getCount());

        clickItem(singles, 0);
        waitFor(() -> show.getString(R.string.download_finish_message).equals(ShadowToast.getTextOfLatestToast()));
        // The stored file must equal, byte for byte, what the same URL serves when read directly.
        assertArrayEquals(new URL(AliyunUtil.getTargetEmoticonBucket() + "3/laugh.wav").openStream().readAllBytes(),
                Files.readAllBytes(downloaded("laugh.wav").toPath()));
        // Playback is checked through the shared local audio player's current item type.
        assertEquals(LocalAudioType.VOICE_EMOTION, StateEngine.getInst().getLocalAudioPlayer().getCurrentPlayingAudio().localAudioType);
    }

    @Test
    public void packDetailDownloadsUnzipsAndPlaysEachPack() throws Exception {
        // The catalogue must be loaded first, because the detail screen finds its pack by the
        // position extra.
        DownloadVoiceEmoticonManager.getInst().updateVersionFile();
        // Each entry is a file that must exist after pack i is unzipped; i is also the position
        // extra, so position 0 yields farm/sheep.wav and position 1 yields city/bell.wav.
        String[] lastItems = {"farm/sheep.wav", "city/bell.wav"};
        for (int i = 0; i < lastItems.length; i++) {
            Intent intent = new Intent().putExtra("position", i).putExtra("version", "3").putExtra("from", "fromShowActivity");
            Activity detail = Robolectric.buildActivity(DownloadVoiceEmoticonGroupDetailActivity.class, intent).setup().get();
            // play: the button goes blank while the preview sound is fetched, shows pause (or play again) once it plays
            detail.findViewById(R.id.play_round_progressbar).performClick();
            TextView play = detail.findViewById(R.id.emoticon_play_text);
            waitFor(() -> play.getText().length() > 0);
            assertTrue(play.getText().length() > 0);
            // The status button starts the download; the wait is for the unzipped file inside the
            // download folder.
            detail.findViewById(R.id.voice_emoticon_status).performClick();
            File item = new File(DownloadVoiceEmoticonManager.getInst().getDownloadFileDirctory(), lastItems[i]);
            waitFor(item::exists);
            assertTrue(item.exists());
        }
    }

    /** While a pack's preview plays, each of its names flies across once a play, and the app runs on. */
    @Test(timeout = 120000)
    public void aPackPreviewFliesItsNamesAcrossWhileTheAppRunsOn() {
        // Catalogue first, so position 0 resolves to the farm pack.
        DownloadVoiceEmoticonManager.getInst().updateVersionFile();
        // Zero run time, so the listener below is in place before the screen's own first play.
        Activity detail = mHost.start(new Intent(AppHost.app(), DownloadVoiceEmoticonGroupDetailActivity.class)
                .putExtra("position", 0).putExtra("version", "3").putExtra("from", "fromShowActivity"), 0);
        List<String> names = new ArrayList<>();
        ((ViewGroup) detail.findViewById(R.id.emoticon_danmu_layout)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    // Records the text of each child added to the danmu layout; removals are
                    // ignored, so the list keeps growing with every flight.
                    public void onChildViewAdded(View parent, View child) {
                        names.add(((TextView) child).getText().toString());
                    }

                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        detail.findViewById(R.id.play_round_progressbar).performClick(); // the screen plays it too, a second after opening
        // Three names played twice, once by this click and once by the screen itself, give six
        // flights.
        VoiceEmoticonChatTest.until(mHost, () -> names.size() >= 6);
        // The extra 5 s would let any further flights show up in the list before the check.
        mHost.run(5000);
        // Sorting removes the order of flights from the check; exactly two of each name means each
        // play sends each name across once.
        java.util.Collections.sort(names);
        assertEquals(java.util.Arrays.asList("Cow", "Cow", "Duck", "Duck", "Sheep", "Sheep"), names);
    }

    /**
     * Covers deleting a downloaded single after confirmation, then saving the order of the singles
     * that are left.
     */
    @Test
    public void managementDeletesAndSortSavesTheOrder() throws Exception {
        DownloadVoiceEmoticonManager manager = DownloadVoiceEmoticonManager.getInst();
        manager.updateVersionFile();
        for (String name : new String[] {"laugh.wav", "clap.wav"}) {
            // Downloads two singles directly into the manager's folder, bypassing the screens;
            // updateData then reloads them.
            manager.downloadFile(AliyunUtil.getTargetEmoticonBucket() + "3/" + name, downloaded(name).getPath());
        }
        manager.updateData();
        Activity management = Robolectric.buildActivity(DownloadVoiceEmoticonManagementActivity.class,
                new Intent().putExtra("back_with_action", 1)).setup().get();
        ListView singles = singles(management);
        assertEquals(2, singles.getAdapter().getCount());
        View row = singles.getAdapter().getView(0, null, singles);
        // Row 0 is laugh, so confirming the dialog must delete laugh.wav and keep clap.wav.
        row.findViewById(R.id.voice_emoticon_status).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        assertTrue(!downloaded("laugh.wav").exists() && downloaded("clap.wav").exists());

        management.findViewById(R.id.sort).performClick();
        // The sort screen is started for a result with sort type 1 and is then built from that
        // same intent.
        Intent sort = shadowOf(management).getNextStartedActivityForResult().intent;
        assertEquals(1, sort.getIntExtra(DownloadVoiceEmoticonSortActivity.SORT_TYPE, -1));
        Activity sorter = Robolectric.buildActivity(DownloadVoiceEmoticonSortActivity.class, sort).setup().get();
        sorter.findViewById(R.id.sort).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(sorter).getResultCode());
        // Only the remaining single is saved, by name without its extension.
        assertEquals("{\"sort_list\":[\"clap\"]}", new String(Files.readAllBytes(downloaded("singleSort.json").toPath())));
    }

    /**
     * Covers resuming: a partial .tmp file with its ETag file must be kept and only the rest of
     * the file fetched.
     */
    @Test
    public void downloaderResumesAPartialFile() throws Exception {
        String url = AliyunUtil.getTargetEmoticonBucket() + "3/farm.zip";
        byte[] whole = new URL(url).openStream().readAllBytes();
        File target = new File(AppHost.app().getFilesDir(), "farm.zip");
        File part = new File(target.getPath() + ".tmp");
        byte[] expected = whole.clone();
        // The first 100 bytes are overwritten with 7 in the expected copy and written to the part
        // file; if the downloader fetched the whole file again, those bytes would differ from
        // expected.
        java.util.Arrays.fill(expected, 0, 100, (byte) 7);
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(expected, 0, 100);
        }
        DownloadManager.init(AppHost.app());
        // The ETag file records the server's Last-Modified value as text and the full length,
        // which is what lets the part be resumed.
        DownloadManager.getInstance().createETagFile(part, String.valueOf(new URL(url).openConnection().getLastModified()), whole.length);
        // A one-element array lets the callback hand the finished file back to the test.
        final File[] done = new File[1];
        DownloadManager.getInstance().downloadUrlApk(url, "farm.zip", "Farm", new MultiPackDownloader.IDownloaderCallback() {
            public void onFileDownloaded(File file) {
                done[0] = file;
            }

            public void OnFileDownloadFailed(File file) {
            }
        });
        waitFor(() -> done[0] != null);
        // the part already stored is kept, only the rest is fetched
        assertArrayEquals(expected, Files.readAllBytes(target.toPath()));
        NotificationManager notifications = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification whose ticker is the finish title formatted with "1" must be among those
        // posted.
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                AppHost.app().getString(R.string.notification_download_finish_title, "1").equals(String.valueOf(n.tickerText))));
    }

    /**
     * Covers a resume answered with the whole file: the stale part must be replaced, not
     * prepended.
     */
    @Test
    public void aResumeAnsweredWithTheWholeFileStartsTheFileAgain() throws Exception {
        LoopbackHttpServer server = LoopbackHttpServer.get();
        // 4096 bytes of 3, against a part of 100 zero bytes; a correct result is 4096 threes with
        // no zeros.
        byte[] whole = new byte[4096];
        Arrays.fill(whole, (byte) 3);
        server.put("/apk/walkietalkie-3.apk", whole); // this host ignores "Range" and answers 200
        File target = new File(AppHost.app().getFilesDir(), "walkietalkie-3.apk");
        File part = new File(target.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(new byte[100]);
        }
        DownloadManager.init(AppHost.app());
        // The ETag file says "0" for Last-Modified and 4096 for the length.
        DownloadManager.getInstance().createETagFile(part, "0", whole.length);
        final File[] done = new File[1];
        DownloadManager.getInstance().downloadUrlApk(server.url("/apk/walkietalkie-3.apk"), "walkietalkie-3.apk", "Update",
                new MultiPackDownloader.IDownloaderCallback() {
                    public void onFileDownloaded(File file) {
                        done[0] = file;
                    }

                    public void OnFileDownloadFailed(File file) {
                    }
                });
        waitFor(() -> done[0] != null);
        assertArrayEquals(whole, Files.readAllBytes(target.toPath()));
    }

    /** Back on the management screen from recording a first custom emoticon, the custom list shows it. */
    @Test
    public void managementListsAFirstCustomEmoticonRecordedMeanwhile() {
        // back_with_action 2 opens the management screen; the custom page is found as the
        // grandparent of goto_custom_emoticon.
        ActivityController<DownloadVoiceEmoticonManagementActivity> management = Robolectric.buildActivity(
                DownloadVoiceEmoticonManagementActivity.class, new Intent().putExtra("back_with_action", 2)).setup();
        View page = (View) management.get().findViewById(R.id.goto_custom_emoticon).getParent().getParent();
        ListView custom = page.findViewById(R.id.more_voice_emoticon_list_view);
        // With no custom emoticon yet, the list is hidden.
        assertEquals(View.GONE, custom.getVisibility());
        management.pause().stop();
        EmojiModelManager.getInst().getCustomEmojiManager().saveEmotionByte(new byte[4096], "mine");
        // The emoticon is saved while the screen is stopped, so the list must be refreshed on
        // restart to show it with one item.
        management.restart().start().resume();
        assertEquals(View.VISIBLE, custom.getVisibility());
        assertEquals(1, custom.getAdapter().getCount());
    }
}
