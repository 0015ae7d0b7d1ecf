/*
 * Picks per-device audio engine settings from a gzip-compressed, line-based config file and keeps
 * the result in static fields and app preferences. The file is copied from the app assets into
 * private storage when absent; setVoipEnginePref then parses it, matching lines on manufacturer
 * and model and falling back to wildcard defaults, and reports whether the sound, wake-up or FEC
 * settings changed. getVoipEnginePref serves the cached sound option and parses only when none is
 * cached. fetchOnlineConfig downloads a newer file over HTTP, overwrites the stored copy,
 * re-parses it and notifies the call service when something changed.
 */
package com.daltedex.andes.voip.engine;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.daltedex.andes.looop.ProxyProvider;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.storage.FileUtils;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.looop.SockAddr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VoipEngineHelper {

    /**
     * Name used both for the bundled asset and for its copy in app-private storage;
     * fetchOnlineConfig re-parses this name after a download.
     */
    public static final String PREF_FILE = "voipconfig";
    private static final String CALLBACK_HEADER = "callback:";
    private static final String FEC_HEADER = "fec:";

    /**
     * Last applied sound option, shared by getVoipEnginePref (which returns it as a cache) and
     * setVoipEnginePref (which compares against and replaces it); null until a parse finds a
     * match.
     */
    private static SoundOption mSoundOption;

    /**
     * Wake-up flag as 1 or 0, reloaded from the voip_c2c_wake_up preference at each parse and
     * written back when the file selects a different value.
     */
    private static int mWakeupOption;
    /**
     * Last FEC setting saved to preferences; a parsed one replaces it only when not equal.
     */
    private static FecOption mFecOption;

    /**
     * Specificity ranks for fallback lines: manufacturer wildcard, then whole-model wildcard for a
     * manufacturer, then model-prefix wildcard. A higher rank replaces a lower one, and an exact
     * model match beats all of them.
     */
    private static final int MANUFACTURER_DEFAULT = 1;
    private static final int MODEL_DEFAULT = 2;
    private static final int MODEL_PART_DEFAULT = 3;

    /**
     * Best fallback found so far during one parse; type 0 means none yet, in which case mSoundOpt
     * stays null and wakeupOpt stays 0.
     */
    private static class DefaultSoundOption {

        public SoundOption mSoundOpt;
        int type;
        int wakeupOpt;
    }

    /**
     * Copies the asset first when the private file does not exist. If that copy fails the returned
     * file still may not exist, and opening it later throws into setVoipEnginePref's catch block.
     */
    private static File ensurePrefFile(Context context, String fileName) {
        File prefFile = context.getFileStreamPath(fileName);
        if (prefFile == null || !prefFile.exists()) {
            copyLocalMessageToFile(context, fileName);
            prefFile = context.getFileStreamPath(fileName);
        }
        return prefFile;
    }

    /**
     * Replaces the fallback only when optionType is strictly higher, so among lines of equal rank
     * the first one in the file wins. Example: after a rank-1 line, a rank-3 line replaces it and
     * a later rank-2 line is ignored.
     */
    private static void setDefaultOptionIfNeeded(DefaultSoundOption option, int optionType,
            int aecOpt, int nsOpt, int codecId, int systemGain, float speakerVolRatio,
            float micVolRatio, int wakeupOpt) {
        TLog.i(VoipEngineHelper.class, "setDefaultOptionIfNeeded: " + optionType);
        if (option == null) {
            TLog.w("VoipEngineHelper", "setDefaultOptionIfNeeded: option is null!");
            return;
        }
        if (optionType > option.type) {
            option.type = optionType;
            option.wakeupOpt = wakeupOpt;
            option.mSoundOpt = new SoundOption(aecOpt, nsOpt, codecId, systemGain,
                    speakerVolRatio, micVolRatio);
        }
    }

    /**
     * Parses only when nothing is cached. It returns null when no line matched, and the next call
     * then parses again.
     */
    public static SoundOption getVoipEnginePref(Context context, String fileName,
            String manufacturer, String model) {
        if (mSoundOption != null) {
            return mSoundOption;
        } else {
            setVoipEnginePref(context, fileName, manufacturer, model);
            return mSoundOption;
        }
    }

    /**
     * Parses with one retry allowed.
     */
    public static boolean setVoipEnginePref(Context context, String fileName,
            String manufacturer, String model) {
        return setVoipEnginePref(context, fileName, manufacturer, model, true);
    }

    /**
     * Returns true when the sound option, wake-up flag or FEC setting differs from what was
     * applied before; the callback preference is written directly and does not affect the result.
     * On any exception (missing file, bad gzip data, unparsable number) with retry set, the stored
     * file is overwritten from the assets and parsed once more with retry cleared.
     */
    public static boolean setVoipEnginePref(Context context, String fileName,
            String manufacturer, String model, boolean retry) {
        boolean changed = false;
        BufferedReader reader = null;
        SoundOption option = null;
        FecOption fecOption = null;
        // Starts from the stored preference, so a file that keeps the same value reports no
        // wake-up change.
        mWakeupOption = PrefUtil.getKeyBoolean("voip_c2c_wake_up", true) ? 1 : 0;
        int wakeupOption = mWakeupOption;
        DefaultSoundOption defaultSoundOption = new DefaultSoundOption();
        try {
            File prefFile = ensurePrefFile(context, fileName);

            FileInputStream fileStream = new FileInputStream(prefFile);
            try {
                reader = new BufferedReader(
                        new InputStreamReader(new GZIPInputStream(fileStream)));
            } catch (IOException e) {
                // Closed here because reader is still null, so the finally block would not close
                // the file stream.
                fileStream.close();
                throw e;
            }
            while (true) {
                String line = reader.readLine();
                // readLine returns null at end of file, which isEmpty covers; it also stops at the
                // first blank line, so any lines after it are ignored.
                if (TextUtils.isEmpty(line)) {
                    break;
                }
                // check if fec option
                if (line.startsWith(FEC_HEADER)) {
                    String prefixRemoved = line.substring(FEC_HEADER.length());
                    //enable$groupPkts$sourcePkts
                    String[] elements = prefixRemoved.split("\\$");
                    // Lines with fewer than three fields are skipped and extra fields are ignored.
                    // Any first field above zero enables FEC, e.g. fec:1$10$8 gives enabled,
                    // groupPkts 10, sourcePkts 8.
                    if (elements == null || elements.length < 3) {
                        continue;
                    }
                    int i = 0;
                    String isEnable = elements[i++];
                    String groupPkts = elements[i++];
                    String sourcePkts = elements[i++];
                    boolean enable = Integer.parseInt(isEnable) > 0;
                    int groupPktsInt = Integer.parseInt(groupPkts);
                    int sourcePktsInt = Integer.parseInt(sourcePkts);
                    // Only the last fec line read before the loop stops is kept, and it is applied
                    // below only when a sound option was also found.
                    fecOption = new FecOption(enable, groupPktsInt, sourcePktsInt);
                    TLog.i("VoipEngineHelper", "parse fec: [%s, %d, %d]", enable, groupPktsInt,
                            sourcePktsInt);
                    continue;
                }

                // check if 2g callback option
                if (line.startsWith(CALLBACK_HEADER)) {
                    String callbackStr = line.substring(CALLBACK_HEADER.length());
                    // Saved to preferences at once, even if no sound option matches later; the old
                    // value is read only for the log.
                    if (!TextUtils.isEmpty(callbackStr)) {
                        boolean callback = PrefUtil.getKeyBoolean("voip_force_callback",
                                false);
                        boolean callbackOpt = Integer.parseInt(callbackStr) > 0;
                        PrefUtil.setKey("voip_force_callback",
                                callbackOpt);
                        TLog.i("VoipEngineHelper",
                                "parse 2g callback: %s, old: %s", callbackOpt, callback);
                    } else {
                        TLog.w("VoipEngineHelper", "parse 2g callback failed");
                    }
                    continue;
                }

                // check sound option and wakeup option
                String elements[] = line.split("\\$");
                // Sound lines carry nine fields in the order manufacturer, model, aec, ns, rec,
                // gain, spk, mic, wake; shorter lines are skipped, and a non-numeric value throws
                // and takes the retry path.
                if (elements == null || elements.length < 9) {
                    continue;
                }
                int i = 0;
                String manuStr = elements[i++];
                String modStr = elements[i++];
                String aecOptStr = elements[i++];
                String nsOptStr = elements[i++];
                String recOptStr = elements[i++];
                String gainOptStr = elements[i++];
                String spkOptStr = elements[i++];
                String micOptStr = elements[i++];
                String wakeupOptStr = elements[i++];
                int aecOpt = Integer.parseInt(aecOptStr);
                int nsOpt = Integer.parseInt(nsOptStr);
                float recOpt = Float.parseFloat(recOptStr);
                float gainOpt = Float.parseFloat(gainOptStr);
                int spkOpt = Integer.parseInt(spkOptStr);
                int micOpt = Integer.parseInt(micOptStr);
                int wake = Integer.parseInt(wakeupOptStr);
                // Matching example for manufacturer M and model AB12: '*' as manufacturer gives
                // rank 1; M$* gives rank 2; M$AB* gives rank 3 because AB12 starts with AB; M$AB12
                // is an exact match and ends the loop, so later lines, fec and callback lines
                // included, are not read. All comparisons are case-sensitive.
                if ("*".equals(manuStr)) {
                    // Values are passed in the same positional order used for the exact-match
                    // SoundOption below.
                    setDefaultOptionIfNeeded(defaultSoundOption, MANUFACTURER_DEFAULT, aecOpt, nsOpt, spkOpt, micOpt, recOpt,
                            gainOpt, wake);
                } else if (manufacturer.equals(manuStr)) {
                    if ("*".equals(modStr)) {
                        setDefaultOptionIfNeeded(defaultSoundOption, MODEL_DEFAULT, aecOpt, nsOpt, spkOpt,
                                micOpt, recOpt, gainOpt, wake);
                    } else if (modStr.endsWith("*")) {
                        String prefix = modStr.substring(0, modStr.length() - 1);
                        if (model.startsWith(prefix)) {
                            setDefaultOptionIfNeeded(defaultSoundOption, MODEL_PART_DEFAULT, aecOpt, nsOpt, spkOpt, micOpt,
                                    recOpt, gainOpt, wake);
                        }
                    } else if (model.equals(modStr)) {
                        option = new SoundOption(aecOpt, nsOpt, spkOpt, micOpt, recOpt, gainOpt);
                        wakeupOption = wake;
                        break;
                    }
                }
            }
            // if model compliance failed, then use default parameters
            if (option == null) {
                if (defaultSoundOption != null) {
                    // mSoundOpt is null when no fallback matched, leaving option null, so nothing
                    // below is applied and the method returns false.
                    option = defaultSoundOption.mSoundOpt;
                    wakeupOption = defaultSoundOption.wakeupOpt;
                } else {
                    TLog.w("VoipEngineHelper", "setVoipEnginePref: parsed option and defaultOption all are null, can't set option!");
                }
            }

            if (option != null) {
                TLog.i("VoipEngineHelper", "setVoipEnginePref old: [%s, %s], %s, [%d]"
                        , manufacturer, model, mSoundOption, mWakeupOption);
                TLog.i("VoipEngineHelper", "setVoipEnginePref new: [%s, %s], %s, [%d]"
                        , manufacturer, model, option, wakeupOption);

                // Compared with SoundOption.equals, so an equal option parsed again keeps the
                // cached instance and reports no change.
                if (!option.equals(mSoundOption)) {
                    TLog.i("VoipEngineHelper", "setVoipEnginePref: soundOption changed!");
                    mSoundOption = option;
                    changed = true;
                }

                if (mWakeupOption != wakeupOption) {
                    mWakeupOption = wakeupOption;
                    // Persisted so the next parse, which reloads mWakeupOption from this key,
                    // starts from the new value.
                    PrefUtil.setKey("voip_c2c_wake_up", mWakeupOption > 0);
                    changed = true;
                }

                // A file without a fec line leaves the previous FEC preferences untouched.
                if (fecOption != null && !fecOption.equals(mFecOption)) {
                    mFecOption = fecOption;
                    boolean enable = mFecOption.isEnabled();
                    PrefUtil.setKey("voip_fec_enable_option", enable);
                    int groupPkts = mFecOption.getGroupPkts();
                    PrefUtil.setKey("voip_fec_group_option", groupPkts);
                    int sourcePkts = mFecOption.getSourcePkts();
                    PrefUtil.setKey("voip_fec_source_option", sourcePkts);
                    changed = true;
                }
            }
        } catch (Exception e) {
            TLog.printStackTrace(e);
            // Replaces a stored file that failed to parse with the bundled asset and parses once
            // more; passing false stops the recursion if the asset fails too.
            if (retry) {
                copyLocalMessageToFile(context, fileName);
                changed = setVoipEnginePref(context, fileName, manufacturer, model, false);
            }
        } finally {
            // Closing the reader also closes the gzip and file streams beneath it.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    TLog.printStackTrace(e);
                }
            }
        }
        return changed;
    }

    /**
     * Walks the paired manufacturer and model arrays by index; only models.length bounds the loop,
     * so both arrays must keep the same length.
     */
    public static void testPref(Context context) {
        String manufacturers[] = {
                "allgo",
                "samsung",
                "samsung",
                "samsung",
                "samsung",
                "Xiaomi",
                "Xiaomi",
                "Xiaomi",
                "Xiaomi",
                "Xiaomi",
                "Xiaomi",
                "Xiaomi",
                "Xiaomi",
                "LGE",
                "LGE",
                "LGE",
                "Coolpad",
                "Coolpad",
                "HTC",
                "HTC",
                "LENOVO",
                "LENOVO",
                "HUAWEI",
                "HUAWEI",
                "HUAWEI",
                "HUAWEI",
                "HUAWEI",
                "HUAWEI",
                "HUAWEI",
                "HUAWEI",
                "HUAWEI",
                "HUAWEI",
                "Meizu",
                "Meizu",
                "nubia",
                "nubia",
                "ZTE",
                "smartisan",
                "YuLong"};
        String models[] = {
                "allgo",
                "allgo",
                "GT-I9300",
                "GT-I9500",
                "SM-G9006V",
                "HM allgo",
                "HM 1SC",
                "MI allgo",
                "MI 2S",
                "MI 3",
                "MI 4W",
                "MI 4LTE",
                "HM NOTE 1TD",
                "allgo",
                "Nexus 5",
                "LG-D802",
                "allgo",
                "Coolpad 8297",
                "allgo",
                "HTC M8t",
                "allgo",
                "Lenovo A788t",
                "allgo",
                "HUAWEI D2-2010",
                "HUAWEI G510-0010",
                "HUAWEI P7-L00",
                "HUAWEI MT7-TL10",
                "HUAWEI H60-L02",
                "HONOR H30-L01",
                "HUAWEI G750-T00",
                "HUAWEI B199",
                "H30-T10",
                "M351",
                "M040",
                "NX403A",
                "NX505J",
                "ZTE M901C",
                "SM705",
                "Coolpad 5930"
        };
        int len = models.length;
        for (int i = 0; i < len; ++i) {
            // Clears the cache so getVoipEnginePref really parses each pair instead of returning
            // the first result; the last pair's result stays cached afterward.
            mSoundOption = null;
            mWakeupOption = PrefUtil.getKeyBoolean("voip_c2c_wake_up", true) ? 1 : 0;

            String manufacturer = manufacturers[i];
            String model = models[i];
            getVoipEnginePref(context, "voipconfig", manufacturer, model);
        }
    }

    /**
     * Parses the same device twice, then a different one, logging whether each call reported a
     * change; it replaces the live cached settings.
     */
    public static void testOptionUpdate(Context context) {
        boolean change = setVoipEnginePref(context, "voipconfig", "samsung", "GT-I9300");
        TLog.i("VoipEngineHelper", "testOptionUpdate updated? " + change);

        change = setVoipEnginePref(context, "voipconfig", "samsung", "GT-I9300");
        TLog.i("VoipEngineHelper", "testOptionUpdate updated? " + change);

        change = setVoipEnginePref(context, "voipconfig", "Meizu", "M351");
        TLog.i("VoipEngineHelper", "testOptionUpdate updated? " + change);

    }

    /**
     * Overwrites the private file with the asset of the same name; errors are only printed, so a
     * failure shows up only when the file is read later.
     */
    private static void copyLocalMessageToFile(Context context, String fileName) {
        InputStream inStream = null;
        FileOutputStream outStream = null;
        try {
            inStream = context.getAssets().open(fileName);
            File prefFile = context.getFileStreamPath(fileName);
            outStream = new FileOutputStream(prefFile);
            FileUtils.copyFile(inStream, outStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Makes up to three blocking HTTP attempts; the loop ends after the first status-200 response
     * whose body was stored, while a non-200 status or any exception moves on to the next attempt.
     */
    public static void fetchOnlineConfig(Context context, String fileName) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean transmission = false;
        int tryCount = 0;
        do {
            HttpClient httpClient = null;
            try {
                String url = "http://config.example/voipconfig";
                TLog.i("VoipEngineHelper", "fetchOnlineConfig url: "
                        + url + ", count: " + tryCount);
                httpClient = new DefaultHttpClient();
                // When a proxy is provided, it becomes the client's default route.
                SockAddr httpProxy = ProxyProvider.getHttpProxy();
                if (httpProxy != null) {
                    HttpHost httpHost = new HttpHost(httpProxy.ip, httpProxy.port);
                    httpClient.getParams().setParameter("http.route.default-proxy", httpHost);
                }
                HttpGet httpGet = new HttpGet(url);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    inputStream = httpResponse.getEntity().getContent();
                    File prefFile = context.getFileStreamPath(fileName);
                    // The response body replaces the stored file under fileName; the parse below
                    // always reads PREF_FILE with the device's own Build values.
                    outputStream = new FileOutputStream(prefFile);
                    FileUtils.copyFile(inputStream, outputStream);
                    boolean updated = setVoipEnginePref(context, PREF_FILE, Build.MANUFACTURER, Build.MODEL);
                    if (updated) {
                        // Starts the call service with the update action only when the parse
                        // reported a change.
                        MicroCallService.startVoipService(context, "com.daltedex.andes.voip.action.update_config", null);
                    }
                    // Set after the copy and parse, so an exception while copying leaves it false
                    // and another attempt follows.
                    transmission = true;
                }
            } catch (ClientProtocolException e) {
                TLog.printStackTrace(e);
            } catch (Exception e) {
                TLog.printStackTrace(e);
            } finally {

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        TLog.printStackTrace(ex);
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex) {
                        TLog.printStackTrace(ex);
                    }
                }

                if (httpClient != null) {
                    // Releases this attempt's connections; each attempt creates a new client.
                    httpClient.getConnectionManager().shutdown();
                }

                // Counted in finally, so every attempt, failed or not, uses up one of the three
                // tries.
                tryCount++;
                TLog.i("VoipEngineHelper", "fetchOnlineConfig: transmission: %s, count: %d",
                        transmission, tryCount);
            }
        } while (!transmission && tryCount < 3);
    }
}
