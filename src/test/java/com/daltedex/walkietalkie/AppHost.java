/*
 * A test-side host that does what Robolectric leaves to the system: it launches the activities the
 * app starts, delivers started services, fires alarms that are due and finishes activities. The
 * constructor prepares storage and media, starts the loopback hosts and registers a binder for
 * each service in the manifest, so a bindService call creates the service lazily. start and run
 * pump the main looper in 50 ms steps. Each pump delivers queued services, launches the activities
 * started since the last pump, fires due alarms and tears down finishing activities. Teardown
 * returns results to callers and resumes the screen below. mActivities acts as the back stack,
 * mServices holds one instance per class name, and mCallers and mPendingStarts are the shared
 * queues.
 */
package com.daltedex.walkietalkie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves undone, for the start command and the tests: activities that
 * the app starts are launched, services it starts are created and given their intents, alarms that fall
 * due are delivered, while the main looper runs.
 */
public final class AppHost {

    /**
     * Controllers in launch order. Destroyed activities stay in the list, and top() picks the last
     * one that is not finishing.
     */
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    /**
     * Service instances keyed by class name, filled lazily by service(String, Intent);
     * service(Class) gives null for a service that was never started or bound.
     */
    private final Map<String, Service> mServices = new HashMap<>();
    /** activity started for a result -> the caller and what it asked */
    private final Map<Activity, Object[]> mCallers = new HashMap<>();

    public AppHost() {
        // Mounted external storage lets code that checks for it go ahead.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // the device plays whatever sound it is given
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        try {
            // The returned host is ignored; the call is made only to have the service's endpoints
            // running.
            com.daltedex.andes.net.LoopbackServiceHost.start(); // the service's hosts are up, on this machine
            // bindService(new Intent(ctx, SomeService.class)) connects to that service, created on first use
            android.content.pm.PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(),
                    android.content.pm.PackageManager.GET_SERVICES);
            // services is null when the manifest declares none, so the loop is skipped.
            if (info.services != null) {
                for (android.content.pm.ServiceInfo serviceInfo : info.services) {
                    final android.content.ComponentName cn = new android.content.ComponentName(app(), serviceInfo.name);
                    // Every declared service gets a binder for intents that name it. The real
                    // service is only created when a client first queries the binder's interface.
                    shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cn), cn,
                            new android.os.Binder() {
                                @Override
                                public android.os.IInterface queryLocalInterface(String descriptor) {
                                    startServices(cn.getClassName()); // what the app started before binding arrives first
                                    Intent intent = new Intent().setComponent(cn);
                                    return service(cn.getClassName(), intent).onBind(intent).queryLocalInterface(descriptor);
                                }
                            });
                }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity the intent names (or the launcher when null) and runs the app for waitMs. */
    public Activity start(Intent intent, long waitMs) {
        // A null intent becomes the package's launch intent, which is the same as starting the app
        // from the launcher.
        if (intent == null) {
            intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        }
        launch(intent);
        return run(waitMs);
    }

    /** Lets the main looper and the app's threads run for waitMs of app time; returns the top activity. */
    public Activity run(long waitMs) {
        // The end time is on SystemClock uptime, which the paused main looper moves forward
        // through idleFor. Because of this, waitMs is app time: 500 ms gives about ten 50 ms
        // rounds. The do-while always runs at least one round.
        long end = SystemClock.uptimeMillis() + waitMs;
        do {
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                // The short real sleep gives the app's background threads wall-clock time to post
                // their work between steps of the looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (SystemClock.uptimeMillis() < end);
        // A last pump handles anything posted during the final idle step before the top activity
        // is read.
        pump();
        return top();
    }

    /**
     * Returns the newest activity that is not finishing. If all are finishing it returns the
     * newest one, and if nothing was launched it returns null.
     */
    public Activity top() {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            Activity activity = mActivities.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).get();
    }

    /**
     * Gives null for an activity this host did not launch.
     */
    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : mActivities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    public Service service(Class<? extends Service> cls) {
        return mServices.get(cls.getName());
    }

    private void pump() {
        ShadowApplication shadowApp = shadowOf(app());
        // Runs the main-looper tasks that are due now before looking for the services and
        // activities they started.
        shadowOf(Looper.getMainLooper()).idle();
        startServices(null);
        Intent next;
        // getNextStartedActivity hands out the newest intent first, so inserting each one at the
        // front restores start order. The outer loop repeats because setting up a launched
        // activity can start more activities.
        for (List<Intent> started = new ArrayList<>(); ; started.clear()) { // in the order the app started them
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                started.add(0, next);
            }
            if (started.isEmpty()) {
                break;
            }
            for (Intent intent : started) {
                launch(intent);
            }
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            long now = System.currentTimeMillis();
            // An alarm counts as due when its trigger time has passed on the wall clock or on
            // elapsed realtime. This covers RTC and ELAPSED alarms without checking their type.
            if (alarm.getTriggerAtMs() <= now || alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
                alarms.fireAlarm(alarm);
                long interval = alarm.getIntervalMs();
                // Only a repeating RTC alarm whose next time has also passed is moved forward. For
                // example, trigger 2000, interval 3000 and now 10000 give 10000 + 3000 − (8000 %
                // 3000) = 11000, which is 2000 + 3 × 3000.
                if (interval > 0 && alarm.getType() == AlarmManager.RTC && alarm.getTriggerAtMs() + interval <= now) {
                    // as on Android, a repeating alarm that missed its times comes again at its next time to come
                    app().getSystemService(AlarmManager.class).setRepeating(alarm.getType(),
                            now + interval - (now - alarm.getTriggerAtMs()) % interval, interval, alarm.operation);
                }
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(mActivities)) {
            Activity activity = controller.get();
            // Each finishing activity is torn down only once, because a destroyed activity fails
            // this check on later pumps.
            if (activity.isFinishing() && !activity.isDestroyed()) {
                boolean wasTop = true; // no screen above it is still there
                for (ActivityController<? extends Activity> above
                        : mActivities.subList(mActivities.indexOf(controller) + 1, mActivities.size())) {
                    // The activity counts as top only if every activity launched after it has
                    // already been destroyed.
                    wasTop &= above.get().isDestroyed();
                }
                controller.pause().stop().destroy();
                // When the activity was started for a result, the caller receives the result code
                // and result intent together with the intent it asked with.
                Object[] caller = mCallers.remove(activity);
                if (caller != null) {
                    shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1],
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                // top() now skips the finishing activity. The screen below is resumed only if the
                // finished one was on top and a live activity other than itself remains.
                Activity below = top();
                if (wasTop && below != activity && !below.isFinishing()) {
                    controllerOf(below).resume(); // the screen below comes back
                }
            }
        }
    }

    /**
     * This flag is set while the outer delivery loop runs. A bind made inside a service's onCreate
     * or onStartCommand re-enters startServices and then takes the nested path instead of draining
     * the whole queue.
     */
    private boolean mStartingServices;
    /**
     * Started-service intents waiting for delivery, in FIFO order.
     */
    private final java.util.List<Intent> mPendingStarts = new java.util.ArrayList<>();

    /** Delivers the started services in order; a binding made while one is being created gets its own service's first. */
    private void startServices(String only) {
        queueStarts();
        // In the nested case, only the pending intents for the service being bound are delivered
        // now, so that service sees its start before its binding. Everything else stays queued for
        // the outer loop.
        if (mStartingServices) {
            for (Intent next : new java.util.ArrayList<>(mPendingStarts)) {
                // remove() returns true only while the intent is still queued, so an intent
                // already delivered by a deeper call is not delivered twice.
                if (only.equals(serviceName(next)) && mPendingStarts.remove(next)) {
                    startService(next);
                }
            }
            return;
        }
        mStartingServices = true;
        try {
            // queueStarts runs after each delivery, so services started by a service join the end
            // of the queue. The finally block clears the flag even when a service throws.
            for (; !mPendingStarts.isEmpty(); queueStarts()) {
                startService(mPendingStarts.remove(0));
            }
        } finally {
            mStartingServices = false;
        }
    }

    private void queueStarts() {
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            mPendingStarts.add(next);
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        String name = null;
        if (intent.getComponent() != null) {
            try {
                // The manifest entry is looked up so that an activity-alias launches its target
                // class.
                android.content.pm.ActivityInfo info = app().getPackageManager().getActivityInfo(intent.getComponent(), 0);
                name = info.targetActivity != null ? info.targetActivity : info.name;  // an activity-alias opens its target
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                // A component missing from the manifest is still launched by its class name.
                name = intent.getComponent().getClassName();
            }
        }
        if (name == null) {
            // An implicit intent that resolves to no activity is logged and dropped rather than
            // failing the pump.
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("[host] no activity for " + intent);
                return;
            }
            name = info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            Activity previous = top();
            org.robolectric.shadows.ShadowActivity.IntentForResult forResult =
                    previous == null ? null : shadowOf(previous).peekNextStartedActivityForResult();
            if (previous != null && !previous.isFinishing()) {
                // The previous screen is paused before the new one is created, following the order
                // Android uses.
                controllerOf(previous).pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // filterEquals compares action, data, type, component and categories but not extras,
            // so a request is matched to the launch by those fields alone.
            if (forResult != null && forResult.intent.filterEquals(intent)) {
                shadowOf(previous).getNextStartedActivityForResult();
                mCallers.put(controller.get(), new Object[] {previous, forResult.intent});
            }
            // setup() takes the new activity through create, start, resume and visible before it
            // joins the stack.
            mActivities.add(controller.setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the explicit component's class, or the service the package manager resolves for the
     * intent, or null when there is none.
     */
    private static String serviceName(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        return info == null ? null : info.serviceInfo.name;
    }

    private void startService(Intent intent) {
        String name = serviceName(intent);
        if (name == null) {
            System.out.println("[host] no service for " + intent);
            return;
        }
        // Each delivery uses flags 0 and start id 1, so a service cannot tell repeated starts
        // apart by their id.
        service(name, intent).onStartCommand(intent, 0, 1);
    }

    @SuppressWarnings("unchecked")
    private Service service(String name, Intent intent) {
        Service service = mServices.get(name);
        if (service == null) {
            try {
                org.robolectric.android.controller.ServiceController<? extends Service> controller =
                        Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
                service = controller.get();
                mServices.put(name, service); // one instance, even when onCreate lets a binding to it through
                service.onCreate(); // as on Android, nothing posted meanwhile (a bound client's answer) runs before its start
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return service;
    }

    /** The texts a person sees on the activity, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Views that are not shown or have no visible area are skipped together with all their
        // children, so only what is on screen counts.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText reports its hint, the text a person actually sees in the field.
            if ((text == null || text.length() == 0) && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Both sides are at least 1, because a view that has not been laid out can have zero size
        // and Bitmap.createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
