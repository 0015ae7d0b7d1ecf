/*
 * Application subclass that runs process-wide setup and offers static access to the application
 * context, the package version and a build time read from the installed APK. attachBaseContext
 * installs MultiDex before onCreate runs, and onCreate stores the context in a static field before
 * it initializes the database layer, the model environment, the async task helper and statistics,
 * in that order. The static getters all read that stored context, so they may be called only after
 * onCreate has set it in the current process.
 */
package com.daltedex.andes;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;

import com.daltedex.andes.actionmanager.ModelManager;
import com.daltedex.andes.statistics.StatisticsUtil;
import com.daltedex.andes.tools.debug.TAsyncTask;
import com.daltedex.andes.tools.debug.TLog;
import com.daltedex.andes.utils.ProcessUtil;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class TPApplication extends Application {

    private static final String TAG = "TPApplication";
    private static Context sAppCtx;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any initializer runs, so code those initializers reach can already call
        // getAppContext.
        sAppCtx = this;
        TLog.d(TAG, "onCreate: currentProcessName = " + ProcessUtil.getCurProcessName());

        FlowManager.init(this);
        ModelManager.setupEnvironment();

        TAsyncTask.init();
        StatisticsUtil.init(this);
    }

    public static Context getAppContext() {
        return sAppCtx;
    }

    public static int getCurVersionCode() {
        // Stays 0 when the package manager cannot find this package.
        int versionCode = 0;
        try {
            PackageInfo info = sAppCtx.getPackageManager().getPackageInfo(sAppCtx.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            TLog.printStackTrace(e);
        }
        return versionCode;
    }

    public static String getCurVersionName() {
        String versionName;
        try {
            PackageInfo info = sAppCtx.getPackageManager().getPackageInfo(sAppCtx.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TLog.printStackTrace(e);
            // A failed lookup yields the version name "0" instead of null.
            versionName = "0";
        }
        return versionName;
    }

    public static String getAppBuildTimestamp() {
        String buildTimestamp = "";
        try {
            ApplicationInfo ai = sAppCtx.getPackageManager().getApplicationInfo(sAppCtx.getPackageName(), 0);
            // Opens the installed APK as a zip and takes the modification time stored on its
            // classes.dex entry as the build time.
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            // Uses the default locale's date-time style. Any failure, such as a missing entry that
            // leaves ze null, goes to the catch, and the method returns the empty string.
            buildTimestamp = SimpleDateFormat.getInstance().format(new Date(time));
            zf.close();
        } catch (Exception e) {
            TLog.printStackTrace(e);
        }
        return buildTimestamp;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so that classes outside the primary dex resolve during
        // startup.
        MultiDex.install(this);
    }

}
