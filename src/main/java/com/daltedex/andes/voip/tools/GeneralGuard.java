/*
 * Wraps one wake lock, created from the application context with a tag that includes the lock
 * type. The reflected release(int) lets a flag be passed when releasing. If that method cannot be
 * found, no lock is created and on and off do nothing. After off releases the lock, the field is
 * set to null, so a released guard cannot be turned on again.
 */
package com.daltedex.andes.voip.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.PowerManager;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;

import java.lang.reflect.Method;

/*
 * Holds a wake lock of the given type; off() releases it through the
 * flagged release method, either immediately or with the wait flag.
 */

public class GeneralGuard {
	
	protected Method mRelease = null;
	/**
	 * Flag passed to release when off(false) is called; it is 1 unless a constructor sets it.
	 */
	protected int mWaitOff = 1 ;
	protected int mLockFlag;
	protected PowerManager.WakeLock mLock = null;
	
	
	public GeneralGuard()
	{
		this(PowerManager.PARTIAL_WAKE_LOCK) ;
	}
	
	public GeneralGuard(int lockType)
	{
		this(lockType, 1);
	}
	/*
	 * Please give the proper flag according to the API doc.
	 */
	public GeneralGuard(int lockType, int flagOff)
	{
		try{
			mLockFlag = lockType ;
			mWaitOff = flagOff;
			Class<?> lockCls = PowerManager.WakeLock.class;
			// If release(int) is missing, the constructor returns before any wake lock is created.
			mRelease =lockCls.getMethod("release", int.class) ;
		} catch (Exception e) {
			mLock = null;
			e.printStackTrace();
			return;
		}
		
		PowerManager pm = (PowerManager) TPApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
		try{
			// An unsupported lock type raises IllegalArgumentException, which leaves mLock null.
			mLock = pm.newWakeLock(lockType, "SmartDialer_Guard_" + lockType);
		} catch (IllegalArgumentException e) {
			mLock = null;
			e.printStackTrace();
		}
	}
	
	@SuppressLint("Wakelock")
	public void on() {
		TLog.e(GeneralGuard.class, "on start");
		// Acquires only when the lock is not held, so repeated on calls do not raise the lock's
		// count.
		if (mLock != null && !mLock.isHeld()) {
			mLock.acquire();
			TLog.e(GeneralGuard.class, "on acquire");
		}
	}
	
	public void off(boolean immediately) {
		TLog.e(ScreenGuard.class, "off start");
		if (mLock == null || !mLock.isHeld()) {
			return;
		}
		try {
			// immediately passes 0; otherwise mWaitOff is passed. mLock is set to null whether the
			// call succeeds or throws.
			mRelease.invoke(mLock, immediately ? 0 : mWaitOff) ;
			mLock = null;
			TLog.e(GeneralGuard.class, "off end");
		} catch (Exception e) {
			mLock = null;
			e.printStackTrace();
		}
	}
	
}
