/*
 * Robolectric tests of Echo, which finds strangers near a GPS position. They cover seeking by
 * blowing into the microphone, stranger profiles with upvotes, voice messages, and accept or
 * reject, the user's own tags, and turning Echo off. Strangers are created by running backend
 * calls as another phone through ShadowNetEngine.onOtherPhone, and seekFrom checks the same way
 * what other people find. setUp pauses Choreographer frames, resets the net shadow, signs in,
 * grants location and places GPS at LAT, LON; seek then goes from the Discover tab into Echo with
 * a loud fake microphone. The tests read a stranger's relation from the stored userType: -1 for no
 * row, 1 for friend, 8 for an inviter who left a message, 9 after a message was left for them.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.actionmanager.engine.PeerInfo;
import com.daltedex.andes.actionmanager.engine.StateEngine;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.echoseeking.EchoSeekResult;
import com.daltedex.andes.echoseeking.LiveAudienceAdapter;
import com.daltedex.andes.echoseeking.ui.AddEchoTagActivity;
import com.daltedex.andes.echoseeking.ui.EchoMarqueeView;
import com.daltedex.andes.echoseeking.ui.EchoRootActivity;
import com.daltedex.andes.echoseeking.ui.EchoSeekingActivity;
import com.daltedex.andes.echoseeking.ui.HostProfileActivity;
import com.daltedex.andes.echoseeking.ui.MicroButton;
import com.daltedex.andes.echoseeking.ui.StrangerProfileActivity;
import com.daltedex.andes.model.metainfo.UserMetaInfo;
import com.daltedex.andes.model.metainfo.UserMetaInfo_Table;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.net.ShadowNetEngine;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.LoopbackSipServer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Echo: seeking strangers nearby, their profiles (upvotes, voice messages, accept/reject), my tags, turning Echo off. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EchoSeekingTest {
    /**
     * This device's position; strangers seek from LON and a latitude near LAT, so their latitude
     * alone sets their distance.
     */
    private static final double LAT = 31.23, LON = 121.47;
    /**
     * Host that runs the main looper for a given time and returns the top activity.
     */
    private AppHost mHost;

    /** Someone on another phone with Echo on, who sought from latitude lat, and their user id. */
    static String stranger(String phone, final String nickname, final double lat) {
        // One-slot array, so the lambda can hand the id back out.
        final String[] id = new String[1];
        ShadowNetEngine.onOtherPhone(phone, () -> {
            // Gives the stranger a nickname, a gender, one tag built from the nickname and a role
            // over the whole day, then seeks from lat so the backend holds that phone's position.
            NetEngine.getInst().pushTalkUserInfo(nickname, "female", "");
            NetEngine.getInst().updateProfileTag(nickname + " likes jazz", 1);
            NetEngine.getInst().pushTalkSetRole("00:00", "24:00", new String[0]);
            NetEngine.getInst().echoSeekingByLocation(lat, LON, 0);
            // The phone's own search by number returns its user id.
            id[0] = NetEngine.getInst().pushTalkSearch(phone, "phone")[0].userId;
        });
        return id[0];
    }

    static List<String> seekFrom(String phone) {
        // Seeks from another phone at this device's position and collects the ids found; the tests
        // use it to tell whether this user is visible.
        List<String> names = new ArrayList<>();
        ShadowNetEngine.onOtherPhone(phone, () -> {
            for (EchoSeekResult r : NetEngine.getInst().echoSeekingByLocation(LAT, LON, 0)) {
                names.add(r.userInfo.userId);
            }
        });
        return names;
    }

    static int userType(String userId) {
        UserMetaInfo row = SQLite.select().from(UserMetaInfo.class).where(UserMetaInfo_Table.userId.eq(userId)).querySingle();
        // -1 stands for no stored row at all.
        return row == null ? -1 : row.userType;
    }

    static int rateOf(String userId) {
        // Upvote count the backend holds for the user.
        return NetEngine.getInst().searchUserInfoDetail(userId, "user_id")[0].rateCount;
    }

    static List<String> myTags() {
        // This user's tags as the backend returns them, sorted.
        return NetEngine.getInst().searchUserInfoDetail(PrefEssentialUtil.getKeyString("account_user_id", ""), "user_id")[0].sortedTagList;
    }

    /**
     * Presses the view's center for ms of host time, releases, then runs 500 ms more; the up event
     * keeps t as its down time, so both events belong to one press.
     */
    static void hold(AppHost host, View view, long ms) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        host.run(ms);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        host.run(500);
    }

    static void tap(View view) {
        // A 50 ms tap at (1,1) that runs no host time.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void clickDialogButton(String text) {
        // Clicks the first view in the latest dialog whose text matches; it fails when none does.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Before
    public void setUp() throws Exception {
        // floating tags and waves animate without end: let frames come only as the host's clock moves
        ShadowChoreographer.setPaused(true);
        ShadowNetEngine.reset(); // Robolectric runs no @Resetter of a shadow named in robolectric.properties
        // A signed-in host whose user id is stored under account_user_id.
        mHost = WebPagesTest.signedIn("13800138000");
        PrefUtil.setKey("FIRST_SHOW_IMPORT_HINT", true); // the contacts import was seen before
        shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is on with a fix at LAT, LON, so seeking has a position to send.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        shadowOf(manager).simulateLocation(here);
    }

    /** From the Discover tab into Echo; blowing into the mic seeks. */
    private EchoSeekingActivity seek() {
        // the microphone hears a loud blow
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Every sample byte is 100, a steady loud level that the seek screen treats as a
                // blow.
                Arrays.fill(buffer, offset, offset + size, (byte) 100);
                return size;
            }
        });
        // Starting with no intent opens the launch activity, the tab screen.
        TTabActivity tabs = (TTabActivity) mHost.start(null, 1000);
        // Tab 2 is Discover, which holds the Echo entry.
        tabs.selectTab(2);
        mHost.run(300);
        tabs.findViewById(R.id.echo_seeking).performClick();
        // Two seconds let the blow be heard and the results load; the top activity then is the
        // Echo screen.
        return (EchoSeekingActivity) mHost.run(2000);
    }

    /** Taps the seek result that shows the nickname. */
    private Activity openProfile(EchoSeekingActivity echo, String nickname) {
        RecyclerView list = echo.findViewById(R.id.matched_user_list);
        // Starts at child 1 because child 0 is the list header.
        for (int i = 1; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, nickname, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                list.getChildAt(i).performClick();
                break;
            }
        }
        // Returns whatever activity the click opened.
        return mHost.run(1000);
    }

    @Test
    public void blowingFindsEchoStrangersNearestFirstWithoutFriends() {
        stranger("13900000001", "Ann", LAT + 0.01);
        // Latitude offsets of 0.01, 0.001 and 0.002 put Bob nearest, then Cat, then Ann.
        stranger("13900000002", "Bob", LAT + 0.001);
        UserMetaInfo friend = new UserMetaInfo();
        friend.userId = stranger("13900000003", "Cat", LAT + 0.002);
        // Type 1 stores Cat as a friend, which the seek must leave out.
        friend.userType = 1;
        friend.save();

        EchoSeekingActivity echo = seek();

        assertTrue(PrefUtil.getKeyBoolean("ECHO_SETTING", false));
        // Seeking also turns Echo on, so other phones now find this user.
        assertTrue(seekFrom("13900000004").contains(PrefEssentialUtil.getKeyString("account_user_id", ""))); // others find me now
        List<String> texts = AppHost.texts(echo);
        // "2" is the count shown: the two strangers without the friend.
        assertTrue(texts.toString(), texts.contains("2"));
        assertTrue(texts.contains("Bob") && texts.indexOf("Bob") < texts.indexOf("Ann"));
        assertFalse(texts.contains("Cat"));
    }

    @Test
    public void aSeekAsksPageByPageUntilTwentyAreFound() {
        // Makes 25 strangers, i from 10 to 34, each 0.0001 degrees further away than the last.
        for (int i = 10; i < 35; i++) {
            stranger("139000000" + i, "Mate" + i, LAT + i * 0.0001);
        }
        // The count of 20 shows the seek stops once twenty are found.
        assertTrue(AppHost.texts(seek()).contains("20"));
    }

    @Test
    public void withTheGpsOffNobodyIsFound() {
        stranger("13900000001", "Ann", LAT + 0.001);
        LocationManager manager = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        // Turns GPS off after setUp gave it a fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        List<String> texts = AppHost.texts(seek());
        // The count shows 0 and the nearby stranger is missing.
        assertTrue(texts.contains("0"));
        assertFalse(texts.contains("Ann"));
    }

    @Test
    public void aStrangersProfileFloatsTheirTagsAndSendsMyUpvotesThreeSecondsLater() {
        String ann = stranger("13900000001", "Ann", LAT + 0.001);
        Activity profile = openProfile(seek(), "Ann");

        assertTrue(profile instanceof StrangerProfileActivity);
        assertTrue(AppHost.texts(profile).contains("Ann likes jazz"));
        // Two upvotes in a row are held, not sent right away.
        profile.findViewById(R.id.upvote_button).performClick();
        profile.findViewById(R.id.upvote_button).performClick();
        mHost.run(1000);
        // After one second nothing has reached the backend.
        assertEquals(0, rateOf(ann));
        mHost.run(3000);
        // After three seconds more, both upvotes are sent together.
        assertEquals(2, rateOf(ann));
        assertTrue(AppHost.texts(profile).contains("2"));
    }

    @Test
    public void holdingRecordLeavesAVoiceMessageOnlyWithACompleteProfile() {
        String ann = stranger("13900000001", "Ann", LAT + 0.001);
        Activity profile = openProfile(seek(), "Ann");
        View record = profile.findViewById(R.id.button_micro_speaker);

        // Without a nickname, gender and constellation, holding record opens a dialog and stores
        // no row for the stranger.
        hold(mHost, record, 1000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // complete your profile first
        assertEquals(-1, userType(ann));
        ShadowDialog.getLatestDialog().dismiss();

        // Completing the profile lets the next recording be sent.
        PersonalInfoManager me = PersonalInfoManager.getInst();
        me.setNickname("Me");
        me.setGender("male");
        me.setConstellation("leo");
        mHost.run(500);
        // Counts earlier messages, so the check below counts only this recording.
        int sent = LoopbackSipServer.get().messagesTo(ann).size();
        hold(mHost, record, 1000);
        mHost.run(1000);
        // Sending the message stores the stranger with type 9.
        assertEquals(9, userType(ann));
        assertEquals(sent + 1, LoopbackSipServer.get().messagesTo(ann).size());
    }

    @Test
    public void anInviterIsAcceptedWithAMessageOrRejectedIntoTheBlacklist() {
        String ann = stranger("13900000001", "Ann", LAT + 0.001);
        String bob = stranger("13900000002", "Bob", LAT + 0.002);
        for (String inviter : new String[]{ann, bob}) { // each leaves me a voice message as an echo seeker
            StateEngine.getInst().onOfflineVoice(inviter + PeerInfo.PEER_ID_SUFFIX_USER, inviter + PeerInfo.PEER_ID_SUFFIX_USER,
                    "http://voice.example/7/1", System.currentTimeMillis(), 1000, 0, 0, 1);
        }
        mHost.run(500);
        // An inviter who left a message is stored with type 8.
        assertEquals(8, userType(ann));

        // as the call log opens an inviter's profile
        Intent open = new Intent(AppHost.app(), StrangerProfileActivity.class).putExtra("echo_mate_role", 0);
        // Copies the shared intent, so each start carries its own peer_id.
        Activity profile = mHost.start(new Intent(open).putExtra("peer_id", ann), 1000);
        // Accepting sends the acceptance JSON, closes the profile and makes the inviter a friend
        // with type 1.
        profile.findViewById(R.id.accept_echo_request).performClick();
        mHost.run(1000);
        assertTrue(profile.isFinishing());
        assertEquals(1, userType(ann));
        assertTrue(LoopbackSipServer.get().messagesTo(ann).contains("{\"type\":\"accept_echo_seek_request\"}"));

        profile = mHost.start(new Intent(open).putExtra("peer_id", bob), 1000);
        // Rejecting puts the inviter on the blacklist.
        profile.findViewById(R.id.reject_echo_request).performClick();
        mHost.run(1000);
        assertTrue(UserMetaInfoManager.getInst().isInBlackList(bob));
    }

    @Test
    public void anAcceptanceArrivingMakesTheStrangerAFriend() {
        String ann = stranger("13900000001", "Ann", LAT + 0.001);
        UserMetaInfo left = new UserMetaInfo(); // I left Ann a voice message
        left.userId = ann;
        left.userType = 9;
        left.save();
        // Starts the launch activity before the message arrives.
        mHost.start(null, 500);

        // An acceptance from the user a message was left with turns type 9 into type 1.
        StateEngine.getInst().onArbitraryMessage(ann + PeerInfo.PEER_ID_SUFFIX_USER, "{\"type\":\"accept_echo_seek_request\"}", new HashMap<String, String>());
        assertEquals(1, userType(ann));
    }

    @Test
    public void myTagsAreAddedAndRemovedOnTheBackend() {
        EchoSeekingActivity echo = seek();
        // The action button opens this user's own profile.
        echo.findViewById(R.id.action).performClick();
        Activity profile = mHost.run(1000);
        assertTrue(profile instanceof HostProfileActivity);
        ArrayList<View> add = new ArrayList<>();
        profile.getWindow().getDecorView().findViewsWithText(add, profile.getString(R.string.echo_seeking_tag_add), View.FIND_VIEWS_WITH_TEXT);
        // The touch goes to the label's grandparent, the item that opens the add screen.
        tap((View) add.get(0).getParent().getParent());
        Activity addTag = mHost.run(500);
        assertTrue(addTag instanceof AddEchoTagActivity);

        EditText text = addTag.findViewById(R.id.edit_tag_text);
        // This text is longer than twenty characters, so confirm shows the length toast and
        // nothing is sent.
        text.setText("A tag far longer than twenty");
        addTag.findViewById(R.id.confirm).performClick();
        assertEquals(addTag.getString(R.string.tag_out_of_length_toast), ShadowToast.getTextOfLatestToast());
        text.setText("Jazz");
        addTag.findViewById(R.id.confirm).performClick();
        // A valid tag closes the screen, and after a second the backend holds just that tag.
        assertTrue(addTag.isFinishing());
        mHost.run(1000);
        assertEquals(Arrays.asList("Jazz"), myTags());

        ArrayList<View> jazz = new ArrayList<>();
        profile.getWindow().getDecorView().findViewsWithText(jazz, "Jazz", View.FIND_VIEWS_WITH_TEXT);
        // Tapping an existing tag's item removes it on the backend.
        tap((View) jazz.get(0).getParent().getParent());
        mHost.run(1000);
        assertTrue(myTags().isEmpty());
    }

    @Test
    public void turningEchoOffHidesMeFromSeekersAndReturnsToDiscover() {
        EchoSeekingActivity echo = seek();
        // Visible to other seekers before Echo is turned off.
        assertTrue(seekFrom("13900000004").contains(PrefEssentialUtil.getKeyString("account_user_id", "")));
        echo.findViewById(R.id.action).performClick();
        Activity profile = mHost.run(1000);

        // The close button asks first, and "got it" in the dialog confirms.
        profile.findViewById(R.id.close_btn).performClick();
        clickDialogButton(profile.getString(R.string.got_it));
        Activity top = mHost.run(1000);

        // Turning off clears the setting, hides this user from seekers and returns to the tab
        // screen.
        assertFalse(PrefUtil.getKeyBoolean("ECHO_SETTING", true));
        assertTrue(seekFrom("13900000004").isEmpty());
        assertTrue(top instanceof TTabActivity);
    }

    /** Confiding on a tag probes the people who have it with an echo call. */
    @Test
    public void confidingOnATagProbesItsPeopleWithAnEchoCall() {
        String ann = stranger("13900000001", "Ann", LAT + 0.001);
        // A nickname is set before confiding.
        PersonalInfoManager.getInst().setNickname("Me");
        Activity root = mHost.start(new Intent(AppHost.app(), EchoRootActivity.class), 500);
        root.findViewById(R.id.confide).performClick();
        Activity confide = mHost.run(1000);

        ArrayList<View> tag = new ArrayList<>();
        confide.findViewById(R.id.tags_layout).findViewsWithText(tag, "Ann likes jazz", View.FIND_VIEWS_WITH_TEXT);
        // Choosing the stranger's tag aims the confide at the people who have it; the micro button
        // then starts the probe.
        tag.get(0).performClick();
        ((MicroButton) confide.findViewById(R.id.micro_button)).getButton().performClick();
        Activity top = mHost.run(1000);
        // The loopback server shows an echo call with the stranger.
        assertTrue(LoopbackSipServer.get().inCallWith(ann));
        // answered: the seek succeeds, the matching stops and the chat panel opens with Ann
        assertEquals(View.GONE, confide.findViewById(R.id.waiting).getVisibility());
        assertEquals(ann, ((PeerInfo) top.getIntent().getSerializableExtra("peer_info")).peerId);
    }

    @Test
    public void anUpvoteMadeWhileTheLastOnesAreBeingSentIsSentToo() {
        String ann = stranger("13900000001", "Ann", LAT + 0.001);
        Activity profile = openProfile(seek(), "Ann");
        profile.findViewById(R.id.upvote_button).performClick();
        // While this block holds the shadow's monitor, the three seconds that start the first send
        // pass and the second upvote is tapped.
        synchronized (org.robolectric.shadow.api.Shadow.extract(NetEngine.getInst())) { // the server is slow to take the first one
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
            profile.findViewById(R.id.upvote_button).performClick();
        }
        mHost.run(4000);
        // After the release and four more seconds, both upvotes reach the backend.
        assertEquals(2, rateOf(ann));
    }

    @Test
    public void theLastSeekResultUnderTheHeaderIsShown() {
        ArrayList<EchoSeekResult> results = new ArrayList<>();
        results.add(new EchoSeekResult("u1", "Ann", "", "", "female", "", null, 0, null, 100));
        results.add(new EchoSeekResult("u2", "Bob", "", "", "male", "", null, 0, null, 200));
        LiveAudienceAdapter adapter = new LiveAudienceAdapter(AppHost.app(), results, LiveAudienceAdapter.DATA_SOURCE_TYPE_ECHO_SEEKING);
        adapter.setHeadView(new View(AppHost.app()));
        // Raw cast, so the RecyclerView adapter methods can be called directly.
        RecyclerView.Adapter<RecyclerView.ViewHolder> rows = (RecyclerView.Adapter) adapter;
        RecyclerView.ViewHolder last = rows.onCreateViewHolder(new FrameLayout(AppHost.app()), 1);
        rows.onBindViewHolder(last, results.size()); // row 0 is the header
        // With a header, position n binds result n-1, so position 2 shows the second result.
        assertEquals("Bob", ((TextView) last.itemView.findViewById(R.id.nickname)).getText().toString());
    }

    @Test
    public void aMarqueeLineOfTwoTagsShowsThemInTurn() {
        EchoMarqueeView line = new EchoMarqueeView(AppHost.app(), new ArrayList<>(Arrays.asList("Jazz", "Rock")), 60);
        // Two tags give three children, and the third one shows the first tag.
        assertEquals(3, line.getChildCount());
        assertEquals("Jazz", ((TextView) line.getChildAt(2)).getText().toString());
    }
}
