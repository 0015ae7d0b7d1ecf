package com.daltedex.presentation.sdk;

import android.os.RemoteException;

/** The host app's information as the presentation service reaches it. */
public interface INativeAppInfoRemote {
    boolean canCreateDesktopshortcut() throws RemoteException;

    long getUpdateCheckInterval() throws RemoteException;

    long getFirstInstallTimestamp() throws RemoteException;

    int getInitialQuietDays() throws RemoteException;
}
