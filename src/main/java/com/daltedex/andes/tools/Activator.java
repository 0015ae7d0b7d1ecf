/*
 * Drives device activation through EdenActive and gathers device details for it. activate,
 * freshActivate and effectiveActivate lock on the class and funnel into doActivate. doActivate
 * records the requested type in shared static state, asks EdenActive to activate, and then
 * requests a token and a recommended channel through one shared listener. When a non-empty token
 * arrives, the listener stores it, notifies the presentation and VoIP components, and calls
 * setActivatorInfo, which saves the user identifier and, for types other than effective, the
 * activated flag and success time. getUniqueIdentifier and getActivateInfo build the identifier
 * and static device fields from telephony, network, settings and display data.
 */
package com.daltedex.andes.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.daltedex.andes.TPApplication;
import com.daltedex.andes.presentation.PresentationClient;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.ChannelCodeUtils;
import com.daltedex.andes.utils.PrefEssentialUtil;
import com.daltedex.andes.utils.PrefUtil;
import com.daltedex.andes.utils.ScreenSizeUtil;
import com.daltedex.andes.utils.WifiUtil;
import com.daltedex.andes.voip.MicroCallService;
import com.daltedex.eden.ActivateType;
import com.daltedex.eden.EdenActive;
import com.daltedex.eden.ITokenRequirer;

import java.util.Locale;
import java.util.UUID;

public class Activator {

    private static final String TAG = "Activator";

    /**
     * Preference key for the activated flag; only setActivatorInfo sets it, and only for
     * non-effective types, while freshActivate reads it to decide whether to run.
     */
    public static final String IS_ACTIVATED ="is_mckinley_activated";

    /**
     * The four type strings below are what callers pass in and what doActivate maps onto
     * ActivateType values; any other string is treated as new.
     */
    public static final String ACTIVATE_TYPE_NEW = "new";

    public static final String ACTIVATE_TYPE_RENEW = "renew";

    public static final String ACTIVATE_TYPE_UPGRADE = "upgrade";

    public static final String ACTIVATE_TYPE_EFFECTIVE = "effective";

    /**
     * Type of the most recent doActivate call, read later by the token listener so
     * setActivatorInfo knows whether to mark the device activated; it is written only inside the
     * class lock.
     */
    private static String mActivatedType = null;

    // one day
    private static final long ACTIVATE_INTERVAL = 1000 * 60 * 60 * 24;

    /**
     * Time in milliseconds of the last activation that set the activated flag; zero means none
     * since process start or since resetActivateTimestampRecord, as the static field lives only in
     * memory.
     */
    private static long lastSuccessfulActive = 0;

    /**
     * Outcome recorded by the token listener: true after a non-empty token, false after a null or
     * empty one; doActivate returns whatever it holds when it finishes.
     */
    private static boolean mActivatedRet = false;

    public static String mLocalChannelFolderName = "activator";

    public static String mLocalChannelFileName = "channel.mp3";

    public static String mLocalRecommendChannelTAG = "recommend_channel_code";

    public static String mLocalTokenTAG = "dialer_token";

    /**
     * Key under which setActivatorInfo copies the user identifier and which getUniqueIdentifier
     * reads first.
     */
    public static final String KEY_UNIQUE_ACTIVATE_IDENTIFIER = "unique_activate_identifier";

    /**
     * One listener shared by every doActivate call for both the token and the recommended channel
     * requests.
     */
    private static ITokenRequirer mEdenRequirerTokenListener = new ITokenRequirer() {

        @Override
        public void onTokenAvailable(String token) {
            TLog.d(TAG, "onTokenAvailable: has token = " + (token != null && token.length() > 0));
            // Null and empty tokens are handled alike: nothing is stored and the result flag drops
            // to false.
            if (token != null && token.length() > 0) {
                PrefEssentialUtil.setKey("eden_tp_cookie", token);
                PrefEssentialUtil.setKey("seattle_tp_cookie", token);

                // Skipped when the presentation client has not been initialized yet.
                if (PresentationClient.isInitialized()) {
                    PresentationClient.getInstance().onUserTokenUpdated();
                }

                // Starts the VoIP service with the set-account action once the token has been
                // saved.
                MicroCallService.startVoipService(TPApplication.getAppContext(),
                        "action.voip.set_account", null);

                // Keeps a token history: the counter rises by one per token and the token is also
                // saved under a key ending in the new count, so a count of 2 becomes 3 and the
                // token goes to seattle_tp_cookie3.
                int activatCount = PrefUtil.getKeyInt("activate_count", 0);
                ++activatCount;
                PrefEssentialUtil.setKey("seattle_tp_cookie" + activatCount, token);
                PrefUtil.setKey("activate_count", activatCount);

                // Relies on doActivate having set mActivatedType before this callback runs.
                setActivatorInfo(mActivatedType);
                mActivatedRet = true;

            } else {
                mActivatedRet = false;
            }
        }

        // Ignored; success is judged only from onTokenAvailable.
        @Override
        public void onActivateResult(boolean result) {

        }

        @Override
        public void onRecommendAvailable(String recommendChannel) {
            // Stored as given, with no check for null or empty.
            PrefUtil.setKey("recommend_channel_from_eden", recommendChannel);
        }
    };

    /**
     * Activate device.
     * @param renew
     *         whether to renew rather than activate as new
     */
    public static boolean activate(boolean renew) {
        TLog.d(TAG, "activate: renew = " + renew);
        // Copies the last recorded API call, token, result and response under separate keys, so
        // the state just before this activation is kept; this copying runs outside the class lock.
        PrefUtil.setKey("activate_unexpected_new_or_renew", renew);
        String api = PrefUtil.getKeyString("recent_api_call", "");
        String token = PrefUtil.getKeyString("recent_api_token", "");
        int result = PrefUtil.getKeyInt("recent_api_result", -1);
        String response = PrefUtil.getKeyString("recent_api_response", "");
        PrefUtil.setKey("activate_unexpected_api", api);
        PrefUtil.setKey("activate_unexpected_token", token);
        PrefUtil.setKey("activate_unexpected_result", result);
        PrefUtil.setKey("activate_unexpectec_response", response);
        // The lock serializes this with freshActivate and effectiveActivate, since all three share
        // the static type and result fields.
        synchronized (Activator.class) {
            return doActivate(renew ? ACTIVATE_TYPE_RENEW : ACTIVATE_TYPE_NEW);
        }
    }

    /**
     * Activate device with the given type if not activated yet.
     */
    public static void freshActivate(String activateType) {
        synchronized (Activator.class) {
            // The flag check and the activation run under the same lock, so two concurrent callers
            // cannot both see the flag unset and both activate.
            if (!PrefUtil.getKeyBoolean(IS_ACTIVATED, false)) {
                doActivate(activateType);
            }
        }
    }

    /**
     * Runs every time regardless of the activated flag; a token received for this type never sets
     * the flag or the timestamp.
     */
    public static boolean effectiveActivate() {
        synchronized (Activator.class) {
            return doActivate(ACTIVATE_TYPE_EFFECTIVE);
        }
    }

    /**
     * Callers hold the class lock and must pass a non-null type. mActivatedRet is not reset here,
     * so the return value is the listener's latest outcome after the token and channel requests.
     */
    private static boolean doActivate(String activateType) {
        TLog.d(TAG, "doActivate: type = " + activateType);
        if (activateType.equals(ACTIVATE_TYPE_NEW) || activateType.equals(ACTIVATE_TYPE_RENEW)) {
            long timeFromLastSuccess = System.currentTimeMillis() - lastSuccessfulActive;
            if (timeFromLastSuccess < ACTIVATE_INTERVAL) {
            }
        }

        // Set before calling EdenActive so the listener sees this call's type.
        mActivatedType = activateType;
        // Maps each known string to its ActivateType, for example upgrade to UPGRADE; an
        // unrecognised string falls through to NEW.
        EdenActive.activate(activateType.equals(ACTIVATE_TYPE_NEW) ? ActivateType.NEW : activateType.equals(ACTIVATE_TYPE_RENEW) ? ActivateType.RENEW : activateType
                .equals(ACTIVATE_TYPE_UPGRADE) ? ActivateType.UPGRADE : activateType.equals(ACTIVATE_TYPE_EFFECTIVE) ? ActivateType.EFFECTIVE : ActivateType.NEW,
                TPApplication.getAppContext());

        EdenActive.getToken(TPApplication.getAppContext(), mEdenRequirerTokenListener);
        EdenActive.getRecommendChannel(TPApplication.getAppContext(), mEdenRequirerTokenListener);
        return mActivatedRet;
    }

    /**
     * Reuses the stored user identifier or builds one with getUniqueIdentifier and saves it, then
     * copies it under KEY_UNIQUE_ACTIVATE_IDENTIFIER.
     */
    private static void setActivatorInfo(String activatorType) {
        String userId = PrefEssentialUtil.getKeyString("user_identifier", "");
        if (TextUtils.isEmpty(userId)) {
            userId = getUniqueIdentifier();
            PrefEssentialUtil.setKey("user_identifier", userId);
        }
        PrefUtil.setKey(KEY_UNIQUE_ACTIVATE_IDENTIFIER, userId);
        // Effective activations only refresh the identifier; they never mark the device activated
        // or move the timestamp.
        if (!activatorType.equals(ACTIVATE_TYPE_EFFECTIVE)) {
            PrefUtil.setKey(IS_ACTIVATED, true);
            lastSuccessfulActive = System.currentTimeMillis();
        }
    }

    /**
     * Clear the timestamp of last successful activation.
     */
    public static void resetActivateTimestampRecord() {
        // Only the in-memory time is cleared; the stored activated flag stays as it is.
        lastSuccessfulActive = 0;
    }

    /**
     * True when the app package carries the system flag; false if the package lookup fails.
     */
    private static boolean isSysApp() {
        Context context = TPApplication.getAppContext();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Returns the stored identifier if one exists. Otherwise takes up to two non-empty values, in
     * order, from the telephony device id, the Wi-Fi MAC address and the Android ID, trims them
     * and joins them with ##; an empty device id, MAC a1 and Android ID b2 give a1##b2. With none
     * available it returns a random UUID. Nothing is saved here; setActivatorInfo saves it.
     */
    public static String getUniqueIdentifier() {
        String identifierUpdated = PrefUtil.getKeyString(KEY_UNIQUE_ACTIVATE_IDENTIFIER, "");
        if (identifierUpdated.length() <= 0) {
            TelephonyManager telephonyManager = (TelephonyManager) TPApplication.getAppContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
            String[] identifiers = {
                    telephonyManager.getDeviceId(),
                    WifiUtil.getMACAddress(TPApplication.getAppContext()),
                    Settings.Secure.getString(TPApplication.getAppContext()
                            .getContentResolver(), Settings.Secure.ANDROID_ID)
            };
            int nIdCount = 0;
            for (int i = 0; i < 3; ++i) {
                if (identifiers[i] != null && identifiers[i].length() > 0) {
                    if (nIdCount > 0) {
                        identifierUpdated += "##" + identifiers[i].trim();
                    } else {
                        identifierUpdated = identifiers[i].trim();
                    }
                    ++nIdCount;
                }
                // Stops after two values, so the Android ID is not used when both earlier values
                // exist.
                if (nIdCount >= 2) {
                    break;
                }
            }
            if (identifierUpdated.length() == 0) {
                identifierUpdated = UUID.randomUUID().toString();
            }
            return identifierUpdated;
        }
        return identifierUpdated;
    }

    /**
     * Device details filled in by getActivateInfo and kept in static fields.
     */
    private static String mImei;

    private static String mIdentifier; // Not null.

    private static String mChannelCode;

    private static String mRecommendChannel;

    private static String mAppVersion; // Not null.

    private static String mOsName; // Not null.

    private static String mOsVersion;

    private static String mDeviceInfo;

    private static String mManufacturer;

    private static String mSimId;

    private static String mLocaleStr; // Not null.

    private static String mMnc;

    private static String mApiLevel;

    private static String mResolution; // Not null.

    private static String mDpi; // Not null.

    private static String mPhysicalSize; // Not null.

    /**
     * Returns nothing; each call overwrites every static device field in one pass.
     */
    public static void getActivateInfo() {
        Context context = TPApplication.getAppContext();
        mChannelCode = ChannelCodeUtils.getChannelCode(context);
        // The recommended channel is cleared here rather than read.
        mRecommendChannel = null;
        mAppVersion = String.valueOf(TPApplication.getCurVersionCode());
        mOsName = "Android";
        mOsVersion = android.os.Build.VERSION.RELEASE;
        mDeviceInfo = android.os.Build.MODEL;
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        mImei = telephonyManager.getDeviceId();

        mSimId = telephonyManager.getSimSerialNumber();
        Locale locale = TPApplication.getAppContext().getResources().getConfiguration().locale;
        // Language and lower-cased country joined by a dash: en and US give en-us, and a locale
        // with no country gives en-.
        mLocaleStr = locale.getLanguage() + "-"
                + locale.getCountry().toLowerCase(Locale.ENGLISH);
        mMnc = telephonyManager.getSimOperator();
        mManufacturer = android.os.Build.MANUFACTURER;
        mApiLevel = String.valueOf(Build.VERSION.SDK_INT);
        DisplayMetrics metrics = TPApplication.getAppContext().getResources().getDisplayMetrics();
        // Longer side first, so a 1080 by 1920 portrait screen gives 1920*1080, the same as in
        // landscape.
        int w = metrics.heightPixels > metrics.widthPixels ? metrics.heightPixels
                : metrics.widthPixels;
        int h = metrics.heightPixels <= metrics.widthPixels ? metrics.heightPixels
                : metrics.widthPixels;
        mResolution = String.format(Locale.US, "%d*%d", w, h);
        mDpi = String.valueOf(metrics.densityDpi);
        mIdentifier = getUniqueIdentifier(); // Never return null.
        double size = ScreenSizeUtil.getScreenSize().size;
        // Two decimals in US format, so 5.456 becomes 5.46 with a dot whatever the device locale.
        mPhysicalSize = String.format(Locale.US, "%.2f", size);

    }

}
