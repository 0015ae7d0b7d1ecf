package com.daltedex.walkietalkie;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (not a test): mvn -q test -Dtest=StartApp [-Dactivity=CLASS] [-Dextras=k=v,k=v] [-Dwait=MS] [-Dlog=true]
 * Starts the launcher activity (or the one named) under Robolectric, runs the app, prints what is on
 * screen and saves a screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        Intent intent = null;
        String activity = System.getProperty("activity", "");
        if (!activity.isEmpty()) {
            intent = new Intent().setComponent(new ComponentName(AppHost.app(), activity));
            for (String pair : System.getProperty("extras", "").split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        AppHost host = new AppHost();
        Activity top = host.start(intent, Long.parseLong(System.getProperty("wait", "3000")));
        System.out.println("== on screen: " + top.getClass().getName());
        for (String text : AppHost.texts(top)) {
            System.out.println("  " + text);
        }
        System.out.println("== screenshot: " + AppHost.screenshot(top, new File("target/start.png")).getAbsolutePath());
    }
}
