/*
 * A static front that the host app calls. initialize creates the PresentationSystem, and startWork
 * wires the host's INativeAppInfo and IActionDriver into it through small remote adapters. The
 * other methods forward lifecycle events, user actions and lookups to
 * PresentationSystem.getInstance(). The auth token is cached in a static, so a token set before
 * the system exists is applied in startWork. sConnected makes the data-channel registration,
 * local-config load and update in startWork run once per process. Most methods dereference
 * getInstance() without a check, so initialize must come first.
 */
package com.daltedex.presentation.sdk;

import android.content.Context;

import com.daltedex.presentation.service.PresentationSystem;
import com.daltedex.presentation.service.toast.DummyToast;
import com.daltedex.presentation.service.toast.PresentToast;
import com.daltedex.presentation.service.toast.StatusbarToast;
import com.daltedex.presentation.service.toast.ToolbarToast;

import java.util.ArrayList;
import java.util.List;

/** The host app's entry to the presentation system, which runs in the app's process. */
public class PresentationManager {
    // events the host app reports, as the presentations' clean rules name them
    private static final int ACTION_WEB_PAGE_OPENED = 1;
    private static final int ACTION_WEB_PAGE_LOADED = 2;
    private static final int ACTION_INSTALL_STARTED = 3;

    private static String sAuthToken;
    /**
     * Volatile, so isServiceConnnected sees the value startWork wrote from any thread.
     */
    private static volatile boolean sConnected;

    public static void enableDebugMode() {
        // This is a static flag on the system class, so it takes effect whether or not initialize
        // has run.
        PresentationSystem.DUMPINFO = true;
    }

    public static void setAuthToken(String token) {
        sAuthToken = token;
        // Before initialize the token is only cached, and startWork applies it later.
        if (PresentationSystem.getInstance() != null) {
            PresentationSystem.getInstance().setAuthToken(token);
        }
    }

    public static void initialize(Context context) {
        PresentationSystem.init(context.getApplicationContext());
    }

    /** Hooks the host app to the system and loads the presentations once. */
    public static void startWork(final INativeAppInfo appInfo, final IActionDriver actionDriver) {
        PresentationSystem system = PresentationSystem.getInstance();
        // These adapters and the alarm are set again on every startWork call; only the block
        // guarded by sConnected runs once.
        system.setNativeAppInfo(new INativeAppInfoRemote() {
            @Override
            public boolean canCreateDesktopshortcut() {
                return appInfo.canCreateDesktopshortcut();
            }

            @Override
            public long getUpdateCheckInterval() {
                return appInfo.getUpdateCheckInterval();
            }

            @Override
            public long getFirstInstallTimestamp() {
                return appInfo.getFirstInstallTimestamp();
            }

            @Override
            public int getInitialQuietDays() {
                return appInfo.getInitialQuietDays();
            }
        });
        system.setActionDriver(new IActionDriverRemote() {
            @Override
            public void close(String id) {
                actionDriver.close(id);
            }

            @Override
            public boolean openUrl(String url, String tag, boolean tokenParam) {
                return actionDriver.openUrl(url, tag, tokenParam);
            }
        });
        // Applies a token cached by setAuthToken or onUserTokenUpdated, including one set before
        // initialize.
        if (sAuthToken != null) {
            system.setAuthToken(sAuthToken);
        }
        system.setUpdateAlarm();
        if (!sConnected) {
            system.startRegisterDataChannel();
            system.loadlocalConfig();
            sConnected = true;
            system.update();
        }
    }

    public static boolean isServiceConnnected() {
        return sConnected;
    }

    public static void onUserTokenUpdated(String token) {
        sAuthToken = token;
        // Unlike setAuthToken, this assumes the system exists and throws NullPointerException
        // before initialize.
        PresentationSystem.getInstance().onUserTokenUpdated(token);
    }

    public static void shown(String id) {
        PresentationSystem.getInstance().shown(id);
    }

    public static void clicked(String id) {
        PresentationSystem.getInstance().clicked(id, false);
    }

    public static void closed(String id) {
        PresentationSystem.getInstance().closed(id);
    }

    public static void cleaned(String id) {
        PresentationSystem.getInstance().cleaned(id);
    }

    /** The host app went to the background: a good time to look for a new config. */
    public static void hostAppClosed() {
        PresentationSystem.getInstance().updateWithDelay();
    }

    public static void webPageOpened(String url) {
        PresentationSystem.getInstance().actionPerformed(ACTION_WEB_PAGE_OPENED, url);
    }

    public static void webPageLoaded(String url) {
        PresentationSystem.getInstance().actionPerformed(ACTION_WEB_PAGE_LOADED, url);
    }

    public static void installStarted(String file) {
        PresentationSystem.getInstance().actionPerformed(ACTION_INSTALL_STARTED, file);
    }

    /** The class name of the presentation, or null when there is none of that id. */
    public static String getToastType(String id) {
        PresentToast toast = PresentationSystem.getInstance().getToastByFeatureId(id);
        // Returns the runtime class's fully qualified name, which is the form isToastExists takes
        // back.
        return toast == null ? null : toast.getClass().getName();
    }

    public static boolean isToastExists(String type) {
        try {
            // type must be a fully qualified class name. Unknown names and classes that are not
            // PresentToast subclasses give false instead of throwing.
            return PresentationSystem.getInstance().getPresentToast(Class.forName(type).asSubclass(PresentToast.class), null) != null;
        } catch (ClassNotFoundException | ClassCastException e) {
            return false;
        }
    }

    public static List<ToolbarToast> getToolbarToastList() {
        List<ToolbarToast> list = new ArrayList<>();
        // A null list from the system becomes an empty list. The cast relies on the lookup being
        // made by ToolbarToast.class.
        List<PresentToast> toasts = PresentationSystem.getInstance().getPresentToastList(ToolbarToast.class, null);
        if (toasts != null) {
            for (PresentToast toast : toasts) {
                list.add((ToolbarToast) toast);
            }
        }
        return list;
    }

    public static StatusbarToast getStatusbarToast() {
        // The cast relies on the lookup being made by StatusbarToast.class.
        return (StatusbarToast) PresentationSystem.getInstance().getPresentToast(StatusbarToast.class, null);
    }

    public static DummyToast getDummyToast() {
        return (DummyToast) PresentationSystem.getInstance().getPresentToast(DummyToast.class, null);
    }
}
