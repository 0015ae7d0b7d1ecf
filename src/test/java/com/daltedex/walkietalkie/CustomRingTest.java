/*
 * Robolectric tests of ringtones, covering four paths. The picker lists audio from a stub media
 * store, and the friend screen stores the ring picked for a friend. An incoming call from that
 * friend must play the friend's file, and a pick made while the scan still adds songs must be the
 * one returned. MediaProvider is registered under MediaStore's authority, so the picker's queries
 * reach its fixed rows. Results travel in intent extras: on back, the picker returns RING_CHANGE,
 * RING_NAME and RING_PATH, and CustomRingUtil stores and reads the path per user id.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ListView;

import com.daltedex.andes.model.basic.ContactItem;
import com.daltedex.andes.ui.activity.customring.CustomRingActivity;
import com.daltedex.andes.ui.activity.customring.CustomRingFriendActivity;
import com.daltedex.andes.ui.activity.customring.CustomRingFriendItem;
import com.daltedex.andes.ui.activity.customring.CustomRingItem;
import com.daltedex.andes.utils.CustomRingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.LoopbackSipServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Ringtones: picking one from the device's audio and giving one to an invited friend. */
@RunWith(RobolectricTestRunner.class)
public class CustomRingTest {

    /** The device's media store: the audio files on it. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, so each row gives its nine values in the
            // order the picker names its columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"1", "Zebra song", 3000, "A", "B", "2016", "audio/mpeg", 2400000, "/sdcard/zebra.mp3"});
            // The wav entry is the one the picker must leave out.
            cursor.addRow(new Object[] {"2", "Voice memo", 1000, "A", "B", "2016", "audio/x-wav", 1000, "/sdcard/memo.wav"});
            cursor.addRow(new Object[] {"3", "apple tune", 3000, "A", "B", "2016", "audio/mpeg", 1200000, "/sdcard/apple.mp3"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickerListsDeviceAudioAndReturnsTheChoice() throws Exception {
        new AppHost();
        // Registers the stub under MediaStore's authority, so the picker's queries are answered
        // from its three rows.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        Activity picker = Robolectric.buildActivity(CustomRingActivity.class,
                new Intent().putExtra(CustomRingActivity.RING_PATH, "/sdcard/zebra.mp3")).setup().get();
        ListView list = picker.findViewById(R.id.custom_ring_list_view);
        // The list fills off the main thread; waitFor polls until it holds 3 entries, the default
        // ring plus the two mp3 rows.
        VoiceEmoticonDownloadTest.waitFor(() -> list.getAdapter().getCount() == 3);
        // the default ring heads the list; wav files are left out; names are sorted
        assertEquals(3, list.getAdapter().getCount());
        // In plain character order 'Z' comes before 'a', so "apple tune" at position 1 shows the
        // sort is not case-sensitive.
        assertEquals("apple tune", ((CustomRingItem) list.getAdapter().getItem(1)).getName());

        // Position 2 is the zebra song; the back key ends the picker and sets the result intent.
        list.performItemClick(null, 2, 2);
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent result = shadowOf(picker).getResultIntent();
        assertTrue(result.getBooleanExtra(CustomRingActivity.RING_CHANGE, false));
        assertEquals("Zebra song", result.getStringExtra(CustomRingActivity.RING_NAME));
        assertEquals("/sdcard/zebra.mp3", result.getStringExtra(CustomRingActivity.RING_PATH));
    }

    @Test
    public void friendGetsTheRingPickedForHim() throws Exception {
        new AppHost();
        VoiceEmoticonChatTest.signIn("13800008888");
        // Stores a ring entry for one contact so the friend screen has a row to show.
        CustomRingUtil.insertCustomRingToDB(Collections.singletonList(
                new CustomRingFriendItem(new ContactItem(7L, "Ann", "+8613900001234", "u7"))));
        Activity friends = Robolectric.buildActivity(CustomRingFriendActivity.class).setup().get();
        ListView list = friends.findViewById(R.id.custom_ring_friends_list_view);
        VoiceEmoticonDownloadTest.waitFor(() -> list.getAdapter().getCount() > 0);

        list.performItemClick(null, 0, 0);
        // Clicking the friend opens the picker for a result.
        Intent pick = shadowOf(friends).getNextStartedActivityForResult().intent;
        assertEquals(CustomRingActivity.class.getName(), pick.getComponent().getClassName());
        // Returns the extras the picker would, under their literal keys; the friend screen must
        // then store the path for that friend's user id.
        shadowOf(friends).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ringChange", true)
                .putExtra("ringName", "Zebra song").putExtra("ringPath", "/sdcard/zebra.mp3"));
        assertEquals("/sdcard/zebra.mp3", CustomRingUtil.getCustomRingPath("u7"));
    }

    /** When the friend calls, the ring picked for him plays, not the built-in one. */
    @Test
    public void aFriendsCallPlaysTheRingPickedForHim() throws Exception {
        AppHost host = PushToTalkTest.onLine("13800008889");
        List<DataSource> played = new CopyOnWriteArrayList<>();
        // Records every data source a MediaPlayer is given and reports a 1000 ms duration, so the
        // ring chosen for the call can be observed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        File rain = new File(AppHost.app().getFilesDir(), "rain.mp3");
        // Three bytes are enough, because the shadow player never decodes the file.
        Files.write(rain.toPath(), new byte[] {1, 2, 3});
        // This constructor also takes the ring name and path, so the friend has a custom ring
        // before the call.
        CustomRingUtil.insertCustomRingToDB(Collections.singletonList(new CustomRingFriendItem(
                new ContactItem(8L, "Ben", "+8613900001235", "u100079"), "Rain on tin roof", rain.getPath())));

        // The loopback server rings this device as that friend; until then runs the host until
        // some sound has been set.
        LoopbackSipServer.get().callFromPeer("u100079", "+8613900001235");
        VoiceEmoticonChatTest.until(host, () -> !played.isEmpty());
        // The first sound played must be the friend's file.
        assertEquals(DataSource.toDataSource(rain.getPath()), played.get(0));
    }

    /** A ring picked while the scan still adds songs is the one returned. */
    @Test
    public void aRingPickedDuringTheScanIsTheOneReturned() throws Exception {
        new AppHost();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        CustomRingActivity picker = Robolectric.buildActivity(CustomRingActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.custom_ring_list_view);
        VoiceEmoticonDownloadTest.waitFor(() -> list.getAdapter().getCount() == 3);

        // Picks the zebra song at position 2 after the first scan is done.
        list.performItemClick(null, 2, 2);
        // Feeds one more scan result after the pick, with STOP as its last field; "banana" sorts
        // between the other two songs and shifts the zebra row down.
        picker.update(null, new CustomRingItem("4", "banana", 3000, "A", "B", "2016", "audio/mpeg", "1000",
                "/sdcard/banana.mp3", CustomRingItem.STOP));
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The returned path is still the zebra song, so the pick is kept by item and not by
        // position.
        assertEquals("/sdcard/zebra.mp3", shadowOf(picker).getResultIntent().getStringExtra(CustomRingActivity.RING_PATH));
    }
}
