/*
 * Hands the process id, the Android user serial and the previously stored id to a native init
 * routine, then saves the id that routine returns in preferences. getUserSerial reaches
 * UserManager through reflection, and init stores the context first because getUserSerial depends
 * on it.
 */
package com.daltedex.andes.actionmanager;

import android.content.Context;
import android.os.Build;

import com.daltedex.andes.model.TEngine;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Troy {
	private static final String TAG = "troy_tag";
	/**
	 * Read once when the class loads, so it holds the pid of the process that loaded the class.
	 */
	private static final String processId = "" + android.os.Process.myPid();
	private static final String TROI_ID_KEY = "troy_id_key";
	private static Context sContext;

	public static void init(Context context) {
		TLog.d(Troy.class, "context null %s", String.valueOf(context == null));
		TEngine.getInst();
		sContext = context;
		// -1 is passed to the native routine when no id has been saved yet.
		int lastTroyId = PrefUtil.getKeyInt(TROI_ID_KEY, -1);
		// Process.myUserHandle and UserManager.getSerialNumberForUser appeared in API 17, so older
		// devices pass a null serial.
		if (Build.VERSION.SDK_INT < 17) {
			lastTroyId = init(processId, null, lastTroyId);
		} else {
			lastTroyId = init(processId, getUserSerial(), lastTroyId);
		}
		PrefUtil.setKey(TROI_ID_KEY, lastTroyId);
	}

	private static String getUserSerial() {
		Object userManager = sContext.getSystemService(Context.USER_SERVICE);
		if (userManager == null) {
			TLog.e(TAG, "userManager not exsit !!!");
			return null;
		}
		try {
			// Both methods are looked up by reflection, and any reflection failure makes the
			// method return null, just as a missing UserManager does.
			Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
			Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
			Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser",
					myUserHandle.getClass());
			long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
			return String.valueOf(userSerial);
		} catch (NoSuchMethodException e) {
			TLog.e(TAG, "", e);
		} catch (IllegalArgumentException e) {
			TLog.e(TAG, "", e);
		} catch (IllegalAccessException e) {
			TLog.e(TAG, "", e);
		} catch (InvocationTargetException e) {
			TLog.e(TAG, "", e);
		}
		return null;
	}

	/**
	 * Receives the pid, the user serial (possibly null) and the last stored id, and returns the id
	 * that init writes back to preferences.
	 */
	private static native int init(String processId, String userSerial, int lastTroyId);

	static native void onSocketSetup();
}
