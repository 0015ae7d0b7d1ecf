/*
 * Creates the app-wide model singleton and the environment it needs, and acts as a shared
 * Observable hub whose message codes tell observers what changed. The first setupEnvironment call
 * builds the instance: the constructor installs a crash handler and touches TEngine, then init
 * sets up contacts and EdenActive. Init then runs the main-process steps (contact observer, VoIP
 * services, startup, presentation) or the remote-process steps (sound data, broadcast receivers),
 * depending on ProcessUtil. getInst may only be called after setupEnvironment, and notifyObservers
 * marks the instance changed so every notification is delivered.
 */
package com.daltedex.andes.actionmanager;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.TService;
import com.daltedex.andes.actionmanager.facility.bugreport.CustomExceptionHandler;
import com.daltedex.andes.eden.EdenAssist;
import com.daltedex.andes.listener.HeadsetPlugReceiver;
import com.daltedex.andes.listener.ScreenStateReceiver;
import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.model.TEngine;
import com.daltedex.andes.presentation.PresentationClient;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.AssetsUtil;
import com.daltedex.andes.utils.ProcessUtil;
import com.daltedex.andes.utils.StartupUtil;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.eden.EdenActive;

import java.util.HashSet;
import java.util.Observable;

public class ModelManager extends Observable {
	private static final String TAG = "ModelManager";
	public static final int UPDATE_SPEAK_MODE = 1505;

	/**
	 * The observer message codes run from 1501 upward, so LOAD_FRIENDS_FROM_ONLINE is 1501 + 5 =
	 * 1506 and CUSTOM_EMTION_RECORD_FINISH is 1510; the +4 slot, 1505, equals UPDATE_SPEAK_MODE.
	 */
	public static final int LOCAL_FRIENDS_LOADED = 1501;
	public static final int SYSTEM_CONTACT_CHECK = LOCAL_FRIENDS_LOADED + 1;
	public static final int LOCAL_FRIENDS_SORTED = LOCAL_FRIENDS_LOADED + 2;
	public static final int MISS_CALL_NOTI_CHANGE = LOCAL_FRIENDS_LOADED + 3;
	public static final int LOAD_FRIENDS_FROM_ONLINE = LOCAL_FRIENDS_LOADED + 5;
	public static final int REMOTE_FRIEND_CHANGE = LOCAL_FRIENDS_LOADED + 6;
	public static final int ON_INVITE_MESSAGE_ARRIVED = LOCAL_FRIENDS_LOADED + 7;
	public static final int ON_NEWER_PUSH_MESSAGE_ARRIVED = LOCAL_FRIENDS_LOADED + 8;
	public static final int CUSTOM_EMTION_RECORD_FINISH = LOCAL_FRIENDS_LOADED + 9;

	private static final int OBSERVER_INDEXBASE = 1500;

	/**
	 * Thread names passed to the crash handler through setIgnoreThread; the double-brace form
	 * builds an anonymous HashSet subclass that is filled when the class loads.
	 */
	private static final HashSet<String> IGNORE_CRASH_THREAD_NAME_SET = new HashSet<String>() {
		{
			add("camera_setup_thread");
		}
	};

	private static volatile ModelManager sInstance = null;
    private static boolean sEnvironmentSetup = false;

	public static boolean isEnvironmentSetup() {
		return sInstance != null;
	}

	/**
	 * The unlocked null check skips the lock once the instance exists; inside the lock the
	 * instance is created only if still null, and init runs on it in the same locked block.
	 */
	public static void setupEnvironment() {
		if (sInstance != null)
			return;

		synchronized (ModelManager.class) {
			TLog.d(TAG, "setupEnvironment");
			if (sInstance == null) {
				sInstance = new ModelManager();
			}
			sInstance.init();
		}
	}

	private void init() {
		// initialize the contact manager early
		ContactManager.getInst();

		EdenActive.initialize(new EdenAssist());
		doInMainProcess();
		doInRemoteProcess();
		ProxyProvider.getHttpProxy();
	}

	/**
	 * Throws instead of creating lazily, so setupEnvironment must have run earlier in this
	 * process.
	 */
	public static ModelManager getInst() {
        if (sInstance == null) {
            throw new IllegalStateException("Call ModelManager.init(AppCtx) first.");
		}

        return sInstance;
    }

	private ModelManager() {
		setupCustomCrashHandler();

        TEngine.getInst();

	}

	/**
	 * If installing the handler fails, the failure is only logged and the platform's default
	 * uncaught-exception handler stays in place.
	 */
	private void setupCustomCrashHandler() {
		try {
			CustomExceptionHandler handler = new CustomExceptionHandler();
			handler.setIgnoreThread(IGNORE_CRASH_THREAD_NAME_SET);
			Thread.setDefaultUncaughtExceptionHandler(handler);
		} catch (SecurityException e) {
			TLog.e(TAG, "setupCustomCrashHandler: " + e.getMessage());
		} catch (IllegalAccessException e) {
			TLog.e(TAG, "setupCustomCrashHandler: " + e.getMessage());
		}
	}

	private void doInMainProcess() {
		if (ProcessUtil.isMainProcess()) {
			registerContentObserver();
			startVoipService();
			StartupUtil.init();
			PresentationClient.initPresentation();
		}
	}

	private void doInRemoteProcess() {
		if (ProcessUtil.isRemoteProcess()) {
			AssetsUtil.readSoundTimes();
			registerReceiver();
		}
	}

	public void startVoipService() {
		TPApplication.getAppContext().startService(new Intent(TPApplication.getAppContext(), TService.class));
		MicroCallService.startVoipService(TPApplication.getAppContext(), "com.daltedex.andes.voip.action.MICROCALL_CORE_INIT",
				null);
	}

	/**
	 * Bound to the main looper, so anything posted through getHandler runs on the UI thread
	 * whichever thread posts it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public Handler getHandler() {
		return mHandler;
	}

    /**
     * java.util.Observable delivers nothing unless its changed flag is set, so both overloads set
     * it first; each call therefore reaches every observer, and super clears the flag again.
     */
    @Override
    public void notifyObservers() {
        setChanged();
        super.notifyObservers();
    }

	@Override
	public void notifyObservers(Object message) {
		setChanged();
		super.notifyObservers(message);
	}

	private ContactSynchronizer contactObserver = null;
	private boolean mRegisterContentObserver = false;

	/**
	 * The flag keeps the observer from being registered twice; the same ContactSynchronizer
	 * instance is reused if registration happens again after unregisterContentObserver.
	 */
	public void registerContentObserver() {
		if (!mRegisterContentObserver) {
			mRegisterContentObserver = true;
			if (contactObserver == null) {
				contactObserver = new ContactSynchronizer(TPApplication.getAppContext());
			}
			// Passing true for notifyForDescendants also reports changes to URIs below the
			// Contacts content URI.
			TPApplication.getAppContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
					contactObserver);
		}
	}
	
	public void unregisterContentObserver() {
		TPApplication.getAppContext().getContentResolver().unregisterContentObserver(contactObserver);
		mRegisterContentObserver = false;
	}
	
	/**
	 * Runs only in the remote process and registers on the application context, so the receivers
	 * last as long as that process.
	 */
	private void registerReceiver() {
		ScreenStateReceiver screenStateReceiver = new ScreenStateReceiver();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		TPApplication.getAppContext().registerReceiver(screenStateReceiver, filter);

        HeadsetPlugReceiver headsetPlugReceiver = new HeadsetPlugReceiver();
        IntentFilter headsetFilter = new IntentFilter();
        headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        TPApplication.getAppContext().registerReceiver(headsetPlugReceiver, headsetFilter);

		IntentFilter bluetoothFilter = new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
		// The same headset receiver instance gets a second registration for Bluetooth headset
		// connection-state broadcasts, so both wired and Bluetooth events reach one object.
		TPApplication.getAppContext().registerReceiver(headsetPlugReceiver, bluetoothFilter);
	}
}
