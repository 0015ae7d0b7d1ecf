/*
 * Holds one maker's permission guide. The constructor builds three lookup maps (icon text, main
 * text resource, alternate text resource) keyed by permission name from two parallel tables.
 * Subclasses supply the list of permissions shown on the device. A tap on a permission goes
 * through generateButtonFunction, which maps the name to an action hook. The hooks here only log
 * and record a usage click, and subclasses override them to open settings and call popupWindow
 * with a guide view.
 */
package com.daltedex.andes.permission;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.usage.UsageUtils;
import com.daltedex.walkietalkie.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A maker's way to the system settings that keep the app alive: each permission of the guide list
 * opens the setting and a guide over it. The texts of each permission are in the maps.
 */
public abstract class IPermissionGuideStrategy {
    private static final String TAG = "IPermissionGuideStrategy";
    /**
     * Row i here pairs with row i of TEXTS because the constructor reads both by the same index,
     * so rows must be added, removed or reordered together; the names, spelling included, must
     * also match the switch cases in generateButtonFunction.
     */
    private static final String[][] PERMISSIONS = {
            // permission, icon
            {"autoboot_permission", "A"}, {"autoboot_permission_miui5", "A"}, {"toast_permission", "T"},
            {"background_protect_permission_huawei", "B"}, {"background_protect_permission", "P"},
            {"oppo_process_protect_persmission", "P"}, {"meizu_process_protect_persmission", "P"}};
    /**
     * Each row is {main text, alternate text} as string resources; the two autoboot rows and the
     * two process rows share the same texts.
     */
    private static final int[][] TEXTS = {
            {R.string.permission_autoboot_main, R.string.permission_autoboot_alt},
            {R.string.permission_autoboot_main, R.string.permission_autoboot_alt},
            {R.string.permission_toast_main, R.string.permission_toast_alt},
            {R.string.permission_background_main, R.string.permission_background_alt},
            {R.string.permission_trust_main, R.string.permission_trust_alt},
            {R.string.permission_process_main, R.string.permission_process_alt},
            {R.string.permission_process_main, R.string.permission_process_alt}};

    protected Context mContext;
    /**
     * Filled once in the constructor; a permission name not in PERMISSIONS gets null from all
     * three maps.
     */
    public HashMap<String, String> iconTextMap = new HashMap<>();
    public HashMap<String, Integer> mainTextMap = new HashMap<>();
    public HashMap<String, Integer> altTextMap = new HashMap<>();

    public IPermissionGuideStrategy(Context context) {
        mContext = context;
        for (int i = 0; i < PERMISSIONS.length; i++) {
            iconTextMap.put(PERMISSIONS[i][0], PERMISSIONS[i][1]);
            mainTextMap.put(PERMISSIONS[i][0], TEXTS[i][0]);
            altTextMap.put(PERMISSIONS[i][0], TEXTS[i][1]);
        }
    }

    /**
     * Names returned here are expected to be keys of the maps and cases of the switch below;
     * others have no texts and only log a warning when tapped.
     */
    protected abstract ArrayList<String> getPermissionList();

    /** Runs the step of the guide for one permission of the list. */
    public void generateButtonFunction(String permission) {
        // A switch on a String throws NullPointerException for a null permission, so callers must
        // pass a name.
        switch (permission) {
            case "autoboot_permission":
            case "autoboot_permission_miui5":
                actionAutoBootPermission();
                break;
            case "toast_permission":
                actionToastPermission();
                break;
            case "background_protect_permission_huawei":
                // The Huawei background name goes to actionBackgroundPermisssion, while the plain
                // background name goes to the trust hook.
                actionBackgroundPermisssion();
                break;
            case "background_protect_permission":
                actionTrustApplicationPermission();
                break;
            case "oppo_process_protect_persmission":
            case "meizu_process_protect_persmission":
                actionProcessProtect();
                break;
            default:
                TLog.w(TAG, "no guide for %s", permission);
                break;
        }
    }

    protected void actionAutoBootPermission() {
        record("AUTOBOOT");
    }

    protected void actionToastPermission() {
        record("TOAST");
    }

    protected void actionBackgroundPermisssion() {
        record("BACKGROUND");
    }

    protected void actionTrustApplicationPermission() {
        record("TRUST_APPLICATION");
    }

    protected void actionProcessProtect() {
        record("PROCESS_PROTECT");
    }

    /**
     * This hook and the three below are not reached from generateButtonFunction; they are called
     * directly, as PermissionGuideGenerator does with actionPermissionDeny(1).
     */
    protected void actionNetworkPermission() {
        record("NETWORK");
    }

    protected void actionAudioRecord() {
        record("AUDIO_RECORD");
    }

    protected void actionVideoRecord() {
        record("VIDEO_RECORD");
    }

    /**
     * The type is appended to the step, so 1 records "PERMISSION_DENY_1".
     */
    protected void actionPermissionDeny(int type) {
        record("PERMISSION_DENY_" + type);
    }

    /** Shows the guide view over the settings screen the user was sent to. */
    protected void popupWindow(View view) {
        // Built on the application context and laid along the full bottom width for the long
        // duration, so the guide sits over whatever settings screen is in front.
        Toast toast = new Toast(mContext.getApplicationContext());
        toast.setView(view);
        toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Each default hook ends here. An override that does not call super logs and records nothing.
     */
    private void record(String step) {
        TLog.d(TAG, "guide step %s", step);
        UsageUtils.record("/UI/PERMISSION_GUIDE/", step, "CLICK");
    }
}
