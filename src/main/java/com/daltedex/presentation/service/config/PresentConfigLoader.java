/*
 * Turns the stored config text into a sorted Presentations set, installs that set in the
 * presentation system and starts image downloads for the toolbar banners. load parses, sorts and
 * publishes in that order, then calls prepare for each banner id. prepare downloads on a
 * background thread, records the saved file's path in the history store and signals
 * onMessageReady. broadcast and sort act on whatever set is already published.
 */
package com.daltedex.presentation.service.config;

import android.text.TextUtils;
import android.util.Log;

import com.daltedex.presentation.service.PresentationSystem;
import com.daltedex.presentation.service.Presentations;
import com.daltedex.presentation.service.history.PresentHistoryManager;
import com.daltedex.presentation.service.toast.PresentToast;
import com.daltedex.presentation.service.toast.ToolbarToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Builds the presentations from the current config and gets their content ready. */
public class PresentConfigLoader {
    private static final String TAG = "PresentConfigLoader";

    public void load() {
        PresentationSystem system = PresentationSystem.getInstance();
        List<PresentToast> toasts = null;
        String config = system.getCurrentConfig();
        // An empty config or any parse exception leaves toasts null. A Presentations built from
        // that null list is still sorted and passed to setPresentations.
        if (!TextUtils.isEmpty(config)) {
            try {
                toasts = new PresentConfigParser().parse(config);
            } catch (Exception e) {
                Log.w(TAG, "bad presentation config: " + e);
            }
        }
        Presentations presents = new Presentations(toasts);
        presents.sort();
        system.setPresentations(presents);
        // Each entry findList returns for ToolbarToast is prepared by its id.
        for (PresentToast toast : presents.findList(ToolbarToast.class, null)) {
            prepare(toast.getId());
        }
    }

    public void broadcast() {
        PresentationSystem.getInstance().onMessageReady();
    }

    public void sort() {
        Presentations presents = PresentationSystem.getInstance().getPresentations();
        if (presents != null) {
            presents.sort();
        }
    }

    /** Downloads the image of a toolbar presentation once, records where it is and announces it. */
    public void prepare(String toastId) {
        final PresentationSystem system = PresentationSystem.getInstance();
        PresentToast toast = system.getToastByFeatureId(toastId);
        // Returns early for unknown ids, for toasts that are not ToolbarToast, and for banners
        // without an image url.
        if (!(toast instanceof ToolbarToast) || TextUtils.isEmpty(((ToolbarToast) toast).getImageUrl())) {
            return;
        }
        String path = system.getPresentImagePath(toastId);
        // A recorded path whose file still exists means the image is already there. A recorded
        // path whose file is gone leads to a fresh download.
        if (path != null && new File(path).exists()) {
            return;
        }
        final String url = ((ToolbarToast) toast).getImageUrl();
        // Images are stored in the app's private files directory under "presentation", as files
        // named by toast id.
        final File dir = new File(system.getContext().getFilesDir(), "presentation");
        final File file = new File(dir, toastId);
        try {
            // The id becomes a file name, so its canonical parent must be the presentation
            // directory itself. An id such as "a/b" or "../x" fails this check and is not
            // downloaded.
            if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                Log.w(TAG, "prepare " + toastId + " skipped: id is not a plain file name");
                return;
            }
        } catch (IOException e) {
            Log.w(TAG, "prepare " + toastId + " failed: " + e);
            return;
        }
        // The download runs on its own thread so the caller is not blocked by up to 15 s of
        // connecting plus 15 s per read.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                file.getParentFile().mkdirs();
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // Only a 200 response writes the file and records its path. Any other code records
                // nothing, so a later prepare tries again.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[4096];
                        // read returns -1 at end of stream, which ends the copy loop.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // The path is saved only after try-with-resources has closed the file, so a
                    // copy that throws leaves no recorded path.
                    system.getHistoryManager().setFeatureSetting(toastId, PresentHistoryManager.IMAGE_PATH, file.getAbsolutePath());
                    system.onMessageReady(); // the banners are drawn again, now with the image
                }
            } catch (Exception e) {
                Log.w(TAG, "prepare " + toastId + " failed: " + e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }, "PresentPrepare").start();
    }
}
