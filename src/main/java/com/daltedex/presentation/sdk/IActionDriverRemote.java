package com.daltedex.presentation.sdk;

import android.os.RemoteException;

/** The host app's action driver as the presentation service reaches it. */
public interface IActionDriverRemote {
    void close(String id) throws RemoteException;

    boolean openUrl(String url, String tag, boolean tokenParam) throws RemoteException;
}
