/*
 * Stand-in for the looop tunnel SDK. The tunnel "connects" when the assist gives an account that
 * can sign in and the device has a network; its local proxies (SIP: type 2, HTTP: type 3) are on
 * loopback ports nothing else uses, so no request ever leaves this machine. Signal strength 3
 * means no connection, as the app reads it; when the tunnel drops, the SIP stand-in behind it loses
 * the registration. The HTTP proxy is the service stand-in named by the setting
 * "andes.http.proxy" (host:port) when that is set.
 */
package com.daltedex.looop;

import org.pjsip.pjsua2.LoopbackSipServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

public class LooopLA {
    public static final String LOOPBACK = "127.0.0.1";
    private static final String HOST_LIST = "hostlist.pb.data";

    private static AbsLooopAssist sAssist;
    private static boolean sConnected;
    private static int sAppStatus;
    private static int sSysStatus;
    private static long sLastAlive;
    private static final Map<Integer, SockAddr> sProxies = new HashMap<>();

    public static synchronized void init(AbsLooopAssist assist) {
        sAssist = assist;
        connectNativeLooop();
    }

    public static synchronized boolean isInitialized() {
        return sAssist != null;
    }

    public static synchronized boolean isConnected() {
        return sConnected;
    }

    public static synchronized int getSignalStrength() {
        return sConnected ? 1 : 3;
    }

    /** (Re)connects the tunnel with the current account; tells the assist when the state changes. */
    public static void connectNativeLooop() {
        AbsLooopAssist assist;
        boolean was;
        boolean now;
        synchronized (LooopLA.class) {
            assist = sAssist;
            if (assist == null) {
                return;
            }
            was = sConnected;
            Account account = assist.getAccount();
            now = account != null && account.canSignIn() && assist.getNetworkType() != 0;
            sConnected = now;
        }
        if (now != was) {
            assist.onSignalChanged();
        }
        if (was && !now) {
            LoopbackSipServer.get().tunnelDown();
        }
        if (now && !was) {
            assist.onLooopReady();
        }
    }

    public static void accountUpdated() {
        connectNativeLooop();
    }

    public static void networkChanged() {
        connectNativeLooop();
    }

    public static void cloudMessageReceived() {
        connectNativeLooop();
    }

    public static synchronized void appStatusChanged() {
        if (sAssist != null) {
            sAppStatus = sAssist.getAppStatus();
        }
    }

    public static synchronized void sysStatusChanged() {
        if (sAssist != null) {
            sSysStatus = sAssist.getSysStatus();
        }
    }

    public static synchronized void backgroundAlive() {
        sLastAlive = System.currentTimeMillis();
    }

    /** Opens (once) the local proxy of the given type and returns its loopback address. */
    public static synchronized SockAddr startProxy(int type) {
        if (!sConnected) {
            return new SockAddr("0.0.0.0", 0);  // no tunnel yet: no local proxy
        }
        SockAddr addr = sProxies.get(type);
        String setting = System.getProperty("andes.http.proxy");
        if (type == 3 && setting != null) {
            return new SockAddr(setting.substring(0, setting.indexOf(':')), Integer.parseInt(setting.substring(setting.indexOf(':') + 1)));
        }
        if (addr == null) {
            int port = 0;
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(LOOPBACK))) {
                port = s.getLocalPort();
            } catch (IOException e) {
                e.printStackTrace();
            }
            addr = new SockAddr(LOOPBACK, port);
            sProxies.put(type, addr);
        }
        return addr;
    }

    /** Whether the pushed config file is a host list the tunnel can load. */
    public static boolean checkFile(String filename) {
        File f = new File(filename);
        return f.isFile() && f.length() > 0;
    }

    /** Reloads the host list from the config path and reconnects. */
    public static void reloadConfig() {
        synchronized (LooopLA.class) {
            if (sAssist == null || !new File(sAssist.getConfigPath(), HOST_LIST + ".push").isFile()) {
                return;
            }
            sConnected = false;
        }
        connectNativeLooop();
    }
}
