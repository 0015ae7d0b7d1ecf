/*
 * Builds a guard for the proximity screen-off wake lock, reading the lock type and the wait flag
 * from PowerManager fields looked up by name. createScreenGuard falls back to a plain GeneralGuard
 * with flag 1 when a field lookup fails. If the lock-type field itself is missing, the fallback
 * throws too and the exception reaches the caller.
 */
package com.daltedex.andes.voip.tools;

import android.annotation.SuppressLint;
import android.os.PowerManager;

/*
 * Guard holding a proximity screen-off wake lock.
 */

@SuppressLint("Wakelock")
public class ScreenGuard extends GeneralGuard {
	public static GeneralGuard createScreenGuard() throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
		GeneralGuard guard = null;
		try {
			guard = new ScreenGuard();
		} catch (NoSuchFieldException e) {
			guard = new GeneralGuard(PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null), 1);
		}
		return guard;

	}

	public ScreenGuard() throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException {
		// Throws NoSuchFieldException if either named field is missing on the running platform.
		super(PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null), PowerManager.class.getField("WAIT_FOR_PROXIMITY_NEGATIVE").getInt(null));
	}

}
