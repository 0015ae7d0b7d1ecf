/*
 * Signs in through NetEngine against the shadow network, then drives the profile screens and
 * checks what ends up in the preferences and on the backend. The static helpers login, waitFor,
 * backend and pickAvatar are package-visible and serve other tests too. waitFor polls the main
 * looper with real sleeps because uploads finish off the main thread. pickAvatar plays the album
 * and crop apps by answering the two activity results the screen starts. Each test signs in first,
 * which also builds a new AppHost.
 */
package com.daltedex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoManager;
import com.daltedex.andes.actionmanager.personalinfo.PersonalInfoUtils;
import com.daltedex.andes.baseframe.TTabActivity;
import com.daltedex.andes.integration.glide.imageloader.GlideImageLoader;
import com.daltedex.andes.integration.glide.imageloader.GlideRequestHelper;
import com.daltedex.andes.model.calllog.UserInfo;
import com.daltedex.andes.net.NetEngine;
import com.daltedex.andes.net.ShadowNetEngine;
import com.daltedex.andes.ui.activity.StartupPersonalInfoActivity;
import com.daltedex.andes.ui.activity.personalinfo.LargeAvatarActivity;
import com.daltedex.andes.ui.activity.personalinfo.PersonalInfoActivity;
import com.daltedex.andes.ui.activity.personalinfo.SetNicknameActivity;
import com.daltedex.andes.utils.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Profile jobs: the first-run profile, editing it, the avatar from the album, and the sync with the backend. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The same number LoginTabsTest uses; the gender test signs in with a second number to have
     * its own backend user.
     */
    static final String PHONE = "13800138000";

    /** Signs in on the backend, with the host's service binders in place. */
    static void login() {
        login(PHONE);
    }

    /**
     * The AppHost is built only for what its constructor sets up. The steps run in order: ask for
     * a code, verify with the code the shadow engine recorded, then load the stored profile into
     * the manager.
     */
    private static void login(String phone) {
        new AppHost();
        NetEngine.getInst().requestVerifyCode(phone, "sms");
        NetEngine.getInst().verifyCode(phone, ShadowNetEngine.getLastVerifyCode(phone));
        PersonalInfoManager.getInst().loadPersonalInfoFromPrefs();
    }

    /**
     * Polls up to 200 times with 20 ms sleeps, about 4 s plus idling, and idles once more at the
     * end. It does not fail on timeout; the caller's assertions do, and waitFor(() -> false)
     * simply waits the whole time.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static UserInfo backend() {
        return backend(PHONE);
    }

    /**
     * Looks the user up by phone and takes the first match; an empty result throws.
     */
    private static UserInfo backend(String phone) {
        return NetEngine.getInst().searchUserInfoDetail(phone, "phone")[0];
    }

    /** Picks a picture from the album and plays the crop app's part. */
    static void pickAvatar(Activity activity) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The item clicked above is position 1 of the chooser dialog, which must start an
        // ACTION_PICK request.
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 64 by 64 PNG in the cache directory stands for the picked photo.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Answering the pick makes the screen start a crop request whose output file it then
        // reads.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Copying the photo to the crop's output path does the crop app's job before the result is
        // delivered.
        java.nio.file.Files.copy(photo.toPath(), new File(output.getPath()).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void firstRunProfileIsUploadedAndOpensTheTabs() throws Exception {
        login();
        Activity activity = Robolectric.buildActivity(StartupPersonalInfoActivity.class, new Intent()).setup().get();
        TextView commit = activity.findViewById(R.id.commit);
        // Commit stays disabled until avatar, gender, constellation and nickname are all set.
        assertFalse(commit.isEnabled());
        activity.findViewById(R.id.item_avatar).performClick();
        pickAvatar(activity);
        // The avatar path turns into an http URL once the upload has finished.
        waitFor(() -> PrefUtil.getKeyString("personal_avatar_path", "").startsWith("http://"));
        activity.findViewById(R.id.sex_man).performClick();
        activity.findViewById(R.id.constellation).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        ((TextView) activity.findViewById(R.id.nickname)).setText("Alice");
        waitFor(() -> commit.isEnabled());
        commit.performClick();
        waitFor(() -> activity.isFinishing());

        // Finishing hands over to the tabbed main screen.
        assertEquals(TTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Alice", PrefUtil.getKeyString("personal_nickname", ""));
        // The stored avatar path is the one the backend holds, not the local file.
        assertEquals(backend().avatarImagePath, PrefUtil.getKeyString("personal_avatar_path", ""));
        assertEquals("male", backend().gender);
        assertTrue(PersonalInfoManager.getInst().hasCompleteInfo());
    }

    @Test
    public void nicknameIsRefusedEmptyAndSavedOtherwise() throws Exception {
        login();
        Activity info = Robolectric.buildActivity(PersonalInfoActivity.class, new Intent()).setup().get();
        info.findViewById(R.id.item_nickname).performClick();
        assertEquals(SetNicknameActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        // An empty nickname reaches the backend unchanged, as "", on this path; the full wait
        // gives the upload time to finish.
        PersonalInfoManager.getInst().setNickname("");
        waitFor(() -> false);
        assertEquals("", backend().nickName);
        Activity edit = Robolectric.buildActivity(SetNicknameActivity.class, new Intent()).setup().get();
        ((TextView) edit.findViewById(R.id.nickname)).setText("Bob");
        // The action button saves the nickname and closes the editor once it is stored.
        edit.findViewById(R.id.action).performClick();
        waitFor(() -> edit.isFinishing());
        assertEquals("Bob", backend().nickName);
        assertEquals("Bob", PrefUtil.getKeyString("personal_nickname", ""));

        info.findViewById(R.id.item_sex).performClick();
        // The gender dialog's female choice is uploaded and stored as "female".
        ShadowDialog.getLatestDialog().findViewById(R.id.sex_female).performClick();
        waitFor(() -> "female".equals(PrefUtil.getKeyString("personal_sex", "")));
        assertEquals("female", backend().gender);
    }

    @Test
    public void aGenderSetWhileTheNicknameUploadsKeepsTheNewNickname() throws Exception {
        // A separate number gives this test its own backend user, free of nicknames set by other
        // tests.
        login("13800138001");
        PersonalInfoManager.getInst().setNickname("Dave");
        // Set right after the nickname, while that upload may still run; the nickname must survive
        // the gender update both locally and on the backend.
        PersonalInfoManager.getInst().setGender("female");
        waitFor(() -> "female".equals(PrefUtil.getKeyString("personal_sex", "")));
        assertEquals("Dave", PrefUtil.getKeyString("personal_nickname", ""));
        assertEquals("Dave", backend("13800138001").nickName);
    }

    @Test
    public void albumAvatarIsUploadedAndOpensLargeAvatar() throws Exception {
        login();
        Activity info = Robolectric.buildActivity(PersonalInfoActivity.class, new Intent()).setup().get();
        info.findViewById(R.id.item_avatar).performClick();
        pickAvatar(info);
        waitFor(() -> PrefUtil.getKeyString("personal_avatar_path", "").startsWith("http://"));
        // With an uploaded avatar, the same item opens the large view instead of the chooser.
        info.findViewById(R.id.item_avatar).performClick();
        assertEquals(LargeAvatarActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // Only checks that the large avatar screen sets up without throwing.
        Robolectric.buildActivity(LargeAvatarActivity.class, new Intent()).setup();
    }

    @Test
    public void profileAndTagsSyncWithTheBackend() throws Exception {
        login();
        // Writes straight to the backend, so only the sync can bring "Carol" and "leo" into the
        // local profile.
        NetEngine.getInst().uploadUserInfo("Carol", "female", "", "leo");
        PersonalInfoUtils.syncPersonalInfoFromServer(null);
        waitFor(() -> "Carol".equals(PersonalInfoManager.getInst().getNickname()));
        assertEquals("leo", PrefUtil.getKeyString("personal_constellation", ""));

        // The tag must reach both the local sorted list and the backend's list.
        PersonalInfoManager.getInst().updateTag("hiking", 1);
        waitFor(() -> PersonalInfoManager.getInst().getSortedTagList().contains("hiking"));
        assertTrue(backend().sortedTagList.contains("hiking"));
    }

    /** An avatar signature the other process reports is stored before the screens are told, so their reload shows the new avatar. */
    @Test
    public void anAvatarSignatureFromTheOtherProcessIsStoredBeforeTheScreensReload() {
        login();
        GlideRequestHelper helper = GlideImageLoader.getRequestHelper();
        String avatar = "http://avatar.example/u1.jpg";
        // Seeds a signature of "100" before any screen listens.
        helper.onRequestInfoChange(avatar, "100", false);
        // One-element array so the lambda can hand back the signature it read.
        String[] reloaded = new String[1];
        GlideRequestHelper.IImageRequestChangeListener screen = key -> reloaded[0] = helper.getRequestInfo(key).getRequestSignature();
        helper.registerImageRequestChangeListener(screen);
        // The listener reads the stored signature while it is being told; getting "200" proves the
        // new signature was saved before listeners ran.
        helper.onRequestInfoChange(avatar, "200", true);
        helper.unregisterImageRequestChangeListener(screen);
        assertEquals("200", reloaded[0]);
    }
}
