/*
 * Reads Wi-Fi status and current connection details through one WifiManager cached on first use.
 * Each query returns a fallback (false, WIFI_STATE_UNKNOWN or null) when the manager or the
 * connection info is null.
 */
package com.daltedex.andes.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Locale;

public class WifiUtil {
	
	public static final int WIFI_POWER_SAVE = 0;
	public static final int WIFI_AWAKE = 1;
	
	/**
	 * Taken from the first non-null context passed in and kept for the life of the process. Later
	 * calls ignore their context, and a null context throws only before the cache is filled.
	 */
	private static WifiManager sWifiManager = null;
	private static WifiManager getWifiManager(final Context ctx) {
		if(sWifiManager == null) {
			if(ctx == null) {
				throw new NullPointerException();
			}
			sWifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		}
		return sWifiManager;
	}
	
	public static final boolean isEnabled(final Context ctx) {
		final WifiManager wm = getWifiManager(ctx);
		return (wm == null) ? false : wm.isWifiEnabled();
	}

	public static final int getstate(final Context ctx) {
        final WifiManager wm = getWifiManager(ctx);
        return (wm == null) ? WifiManager.WIFI_STATE_UNKNOWN : wm.getWifiState();
    }

	public static final String getIPAddress(final Context ctx) {
		String s = null;
		final WifiManager wm = getWifiManager(ctx);
		if(wm != null) {
			final WifiInfo info = wm.getConnectionInfo();
			if(info != null) {
				final int addr = info.getIpAddress();
				// The int holds the address with the first octet in its lowest byte, so the bytes
				// are read from low to high: 0x0100A8C0 gives 192.168.0.1.
				s = String.format(Locale.US, "%d.%d.%d.%d", addr & 0xff, addr >> 8 & 0xff, addr >> 16 & 0xff, addr >> 24 & 0xff);
			}
		}
		return s;
	}
	
	public static final String getMACAddress(final Context ctx) {
		String s = null;
		final WifiManager wm = getWifiManager(ctx);
		if(wm != null) {
			final WifiInfo info = wm.getConnectionInfo();
			if(info != null) {
				s = info.getMacAddress();
			}
		}
		return s;
	}
	
	public static final String getSSID(final Context ctx) {
		String s = null;
		final WifiManager wm = getWifiManager(ctx);
		if(wm != null) {
			final WifiInfo info = wm.getConnectionInfo();
			if(info != null) {
				s = info.getSSID();
			}
		}
		return s;
	}

}
