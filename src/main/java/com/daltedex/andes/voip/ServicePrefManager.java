/*
 * Lazily created singleton that, when built, reads a small line-based service file from the app's
 * files directory into a Node. Its getters return server addresses and web base values fixed in
 * this class. The page URLs are built by appending page names to getWebBase, and the market
 * entrance also sets a promotion flag from a stored end time.
 */
package com.daltedex.andes.voip;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ServicePrefManager {
    /**
     * Each key is a line prefix that getValue strips off. createNode reads one line per key in
     * this exact order, starting with the version line.
     */
    private static final String KEY_VERSION = "#ver.";
    private static final String KEY_API_SERVER = "api_server=";
    private static final String KEY_API_HOST = "api_host=";
    private static final String KEY_WEB_SERVER = "web_server=";
    private static final String KEY_PSTN_SERVER = "pstn_server=";
    private static final String KEY_VOIP_MODULE = "voip_module=";

    private static final String API_SERVER_DEBUG = "203.0.113.10";
    private static final String WEB_SERVER_DEBUG = "203.0.113.10";
    private static final String WEB_SERVER_BASE_DEBUG = "http://203.0.113.10/smartdialerpro/";
    private static final String PSTN_SERVER_DEBUG = "203.0.113.9";

    /**
     * Evaluated when the class loads, so the application context must already exist the first time
     * this class is touched.
     */
    private static final String PATH_BASE = TPApplication.getAppContext().getFilesDir().getAbsolutePath();
    public static final String PATH_LOCAL = PATH_BASE + "/service";
    /**
     * Package-visible sibling of PATH_LOCAL with a "_tmp" suffix, e.g. ".../files/service_tmp".
     */
    static final String PATH_LOCAL_TMP = PATH_LOCAL + "_tmp";

    /**
     * The %s slot takes a host, and the app's current version code is built into the path.
     */
    private static final String WEB_SERVER_BASE = "http://%s/m/" + TPApplication.getCurVersionCode() + "/smartdialerpro/";

    private Node mNode;
    /**
     * Volatile, so the double-checked locking in getInst hands other threads a fully built
     * instance.
     */
    private static volatile ServicePrefManager sInstance = null;

    /**
     * The first check avoids the lock once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from each building an instance.
     */
    public static ServicePrefManager getInst() {
        if (sInstance == null) {
            synchronized (ServicePrefManager.class) {
                if (sInstance == null) {
                    sInstance = new ServicePrefManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * If parsing gives no node, the file is deleted and parsing is tried once more; mNode can
     * still end up null.
     */
    private ServicePrefManager() {
        File fLocal = new File(PATH_LOCAL);
        if (!fLocal.exists()) {
        }
        Node node = createNode(fLocal);
        if (node == null) {
            fLocal.delete();
            node = createNode(fLocal);
        }
        mNode = node;
    }

    public String getApiDomain() {
        return API_SERVER_DEBUG;
    }

    public String getApiHost() {
        return null;
    }


    public String getWebDomain() {
        return "/";
    }

    public String getWebBase() {
        return WEB_SERVER_BASE_DEBUG;
    }

    /**
     * The promotion flag is true only while now is before the stored end time, e.g. end 2000 and
     * now 1500 gives promotion=true. With no stored value the default 0 makes it false.
     */
    public String getWebMarketEntrance() {
        long current = System.currentTimeMillis();
        long endBenefitTime = PrefUtil.getKeyLong("voip_benefit_end_time", 0);
        if (current < endBenefitTime) {
            return getWebBase() + "vip.html?promotion=true";
        } else {
            return getWebBase()+ "vip.html?promotion=false";
        }
    }

    public String getWebAccountEntrance() {
        return getWebBase()+ "history.html";
    }

    public String getPSTNDomain() {
        return PSTN_SERVER_DEBUG;
    }

    /**
     * Returns null for a null line, for a line that does not start with key, or for one with
     * nothing after key. Otherwise it returns the text after key, e.g. "api_host=h" gives "h",
     * while "api_host=" alone gives null.
     */
    private String getValue(String line, String key) {
        if (line == null) {
            return null;
        }
        int keyLength = key.length();
        if (!line.startsWith(key) || line.length() <= keyLength) {
            return null;
        }
        return line.substring(keyLength);
    }

    /**
     * Each readLine moves down one line, so a missing or misordered line leaves its field null and
     * is not searched for elsewhere. The result is null on any caught failure.
     */
    private Node createNode(File file) {
        BufferedReader reader = null;
        Node node = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            // A missing version line or a non-numeric value throws NumberFormatException, which is
            // logged and leaves node null. An absent or unreadable file ends the same way through
            // IOException.
            int version = Integer.valueOf(getValue(line, KEY_VERSION));
            line = reader.readLine();
            String apiServer = getValue(line, KEY_API_SERVER);
            line = reader.readLine();
            String apiHost = getValue(line, KEY_API_HOST);
            line = reader.readLine();
            String webServer = getValue(line, KEY_WEB_SERVER);
            line = reader.readLine();
            String pstnServer = getValue(line, KEY_PSTN_SERVER);
            line = reader.readLine();
            String voipModule = getValue(line, KEY_VOIP_MODULE);

            node = new Node();
            node.version = version;
            node.apiServer = apiServer;
            node.apiHost = apiHost;
            node.webServer = webServer;
            node.pstnServer = pstnServer;
            node.voipModule = voipModule;
        } catch (NumberFormatException e) {
            TLog.printStackTrace(e);
        } catch (IOException e) {
            TLog.printStackTrace(e);
        } finally {
            // The reader is closed on every path; a failure while closing is only logged.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    TLog.printStackTrace(e);
                }
            }
        }
        return node;
    }

    /**
     * Parsed contents of the service file, one field per key line.
     */
    private static class Node {
        int version;
        String apiServer; // server domain for api
        String apiHost;
        String webServer; // server domain for web
        String pstnServer;
        String voipModule;
    }

}
