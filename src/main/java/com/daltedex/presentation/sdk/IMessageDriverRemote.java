package com.daltedex.presentation.sdk;

import android.os.RemoteException;

import java.util.List;

/** The host app's side of pushed messages: its push ids and the services whose messages it takes. */
public interface IMessageDriverRemote {
    String getAccessId() throws RemoteException;

    String getDefaultSenderId() throws RemoteException;

    String getGoogleAppId() throws RemoteException;

    List<String> registerServiceIds() throws RemoteException;

    void onMessageReceived(CharSequence serviceId, CharSequence messageId, CharSequence data) throws RemoteException;
}
