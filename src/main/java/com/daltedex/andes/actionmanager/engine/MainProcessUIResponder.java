/*
 * Connects the main process to MicroCallService, which runs in another process, and relays events
 * both ways over its binder interface. Creating the singleton starts the bind. Once connected, the
 * connection registers mMainProcessCallback with the remote side and seeds
 * CallLogStatusChangeUIResponder with the current status map. The remote side calls back on binder
 * threads, and each callback is reposted to the main looper before it reaches the call-log, user,
 * group, Glide or push-message handlers. The notify methods send changes the other way and do
 * nothing while mRemoteService is null, that is, before connection or after disconnection.
 */
package com.daltedex.andes.actionmanager.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.actionmanager.IMainProcessBinder;
import com.daltedex.andes.actionmanager.IRemoteProcessBinder;
import com.daltedex.andes.actionmanager.contact.GroupMetaInfoManager;
import com.daltedex.andes.actionmanager.contact.UserMetaInfoManager;
import com.daltedex.andes.integration.glide.imageloader.GlideImageLoader;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PushMessageUtil;
import com.daltedex.andes.voip.MicroCallService;

import java.util.HashMap;

/**
 * MainProcessUIResponder is responsible for listening for MicroCallService,
 * which runs in another process. All UI changes should be feed back to UI threads
 * in main process.
 */
public class MainProcessUIResponder {

    private static final String TAG = "MainProcessUIResponder";

    /**
     * It is volatile so the double-checked locking in getInst publishes a fully constructed
     * instance to other threads.
     */
    private static volatile MainProcessUIResponder sInstance;
    private CallLogStatusChangeUIResponder mCallLogStatusChangeUIResponder;
    /**
     * It is bound to the main looper, and every binder callback posts its work through it so
     * handlers run on the UI thread.
     */
    private Handler mMainLooperHandler;
    /**
     * This typed proxy to the remote process is set on connect and cleared on disconnect, so every
     * user must null-check it.
     */
    private IRemoteProcessBinder mRemoteService;

    public static MainProcessUIResponder getInst() {
        if (sInstance == null) {
            synchronized (MainProcessUIResponder.class) {
                // This second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (sInstance == null) {
                    sInstance = new MainProcessUIResponder();
                }
            }
        }
        return sInstance;
    }

    private MainProcessUIResponder() {
        // The bind only starts here, and mRemoteService stays null until onServiceConnected runs
        // later.
        bindToMicroCallService();
        mCallLogStatusChangeUIResponder = new CallLogStatusChangeUIResponder();
        mMainLooperHandler = new Handler(Looper.getMainLooper());
    }

    public CallLogStatusChangeUIResponder getCallLogStatusUIResponder() {
        return mCallLogStatusChangeUIResponder;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TLog.d(TAG, "onServiceConnected: name = " + name + ", service = " + service);
            // This turns the raw IBinder into the typed IRemoteProcessBinder proxy used by every
            // remote call in this class.
            mRemoteService = IRemoteProcessBinder.Stub.asInterface(service);
            try {
                // The callback is registered before the status map is read, so changes made after
                // the snapshot are still delivered through the callback.
                mRemoteService.registerMainProcessBinder(mMainProcessCallback);
                HashMap<String, Integer> map = (HashMap<String, Integer>)
                        mRemoteService.getCurrentCallLogStatusMap();
                // The responder starts from the remote process's current call-log statuses instead
                // of an empty state.
                mCallLogStatusChangeUIResponder.onConnectedToRemoteProcess(map);
            } catch (RemoteException e) {
                // If either call fails, mRemoteService stays set but the responder is not seeded.
                e.printStackTrace();

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            TLog.d(TAG, "onServiceDisconnected: name = " + name);
            // Clearing the proxy turns the notify methods into no-ops and lets
            // bindToMicroCallService bind again.
            mRemoteService = null;
            mCallLogStatusChangeUIResponder.onDisconnectedFromRemoteProcess();
        }
    };

    public void bindToMicroCallService() {
        TLog.d(TAG, String.format("bindToMicroCallService: [%s]", mRemoteService));
        // Binding is skipped only once a proxy is held, and a bind still pending is not tracked
        // here.
        if (mRemoteService == null) {
            Context context = TPApplication.getAppContext();
            Intent intent = new Intent(context, MicroCallService.class);
            // BIND_AUTO_CREATE creates the service if it is not running and keeps it alive while
            // the binding lasts.
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * UI callback will be invoked from binder threads, we need to let it run on
     * main thread.
     */
    private IMainProcessBinder mMainProcessCallback = new IMainProcessBinder.Stub() {
        @Override
        public void onCallLogStatusChange(final String peerId, final int peerType, final int callLogStatus) throws RemoteException {
            // The arguments are final so the Runnable can capture them, and the PeerInfo is built
            // on the main thread.
            mMainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    PeerInfo peer = new PeerInfo(peerType, peerId);
                    mCallLogStatusChangeUIResponder.onCallLogStatusChange(peer, callLogStatus);
                }
            });
        }

        @Override
        public void onUserMetaInfoChange() throws RemoteException {
            mMainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    UserMetaInfoManager.getInst().onNotifiedDataChange();
                }
            });

        }

        @Override
        public void onGroupMetaInfoChange() throws RemoteException {
            mMainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    GroupMetaInfoManager.getInst().onNotifiedDataChange();
                }
            });
        }

        @Override
        public void onGlideRequestInfoChange(final String requestKey ,final String signature) throws RemoteException {
            mMainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    GlideImageLoader.getRequestHelper().onRequestInfoChange(requestKey, signature, true);
                }
            });
        }

        @Override
        public void onMessageArrived(final String from, final String content) throws RemoteException {

            mMainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    PushMessageUtil.processPushMessageInMainProcess(from,content);
                }
            });
        }
    };

    /**
     * This one-way call to the remote process is dropped while disconnected, and a RemoteException
     * is only printed, not rethrown.
     */
    public void notifyMetaInfoChangeForUser() {
        TLog.d(TAG, "notifyMetaInfoChangeForUser: mRemoteService = " + mRemoteService);
        if (mRemoteService != null) {
            try {
                mRemoteService.onUserMetaInfoChange();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyMetaInfoChangeForGroup() {
        TLog.d(TAG, "notifyMetaInfoChangeForGroup: mRemoteService = " + mRemoteService);
        if (mRemoteService != null) {
            try {
                mRemoteService.onGroupMetaInfoChange();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * It forwards a Glide request change under the same rules: skipped when unbound and failures
     * only printed.
     */
    public void notifyMetaInfoChangeForGlideRequest(String requestKey, String signature) {
        TLog.d(TAG, "notifyMetaInfoChangeForGlideRequest: mRemoteService = " + mRemoteService);
        if (mRemoteService != null) {
            try {
                mRemoteService.onGlideRequestInfoChange(requestKey, signature);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
