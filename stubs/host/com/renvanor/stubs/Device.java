/*
 * The device's part of running the app under Robolectric, shared by the start (AppHost) and the
 * tests: Android would run the main looper, launch the activities and run the services the app
 * starts, and stop them again; here step() does that. It also grants the phone-state permission
 * the app asks for at its start and puts the stand-in executables in the native library folder.
 */
package com.renvanor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class Device {
    private final Application app;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<Intent> others = new ArrayList<>();

    public Device() {
        // Libraries such as Retrofit tell an Android VM by this name and then deliver their
        // callbacks on the main thread, as on a device.
        System.setProperty("java.vm.name", "Dalvik");
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        StandIns.installExecutables(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    public Application app() {
        return app;
    }

    /** Opens the activity the manifest names as the launcher. */
    public Activity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the intent's activity in front of the current one, which is paused. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Intent intent) {
        for (ActivityController<? extends Activity> resumed : activities) {
            if (stopped.add(resumed)) resumed.pause().stop();
        }
        Class<T> type = (Class<T>) load(intent.getComponent());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** The activity in front, or null. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) return activity;
        }
        return null;
    }

    /** The running instance of a service, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : type.cast(controller.get());
    }

    /** Intents of activities outside the app that the app started (home, VPN consent, links). */
    public List<Intent> others() {
        return others;
    }

    /**
     * Runs what the main looper holds for the next 20 ms, runs and stops the services the app
     * started and stopped, launches the activities, and ends the activities that finished. Those
     * that finished before are ended first, as on a device: the one beneath is in front again
     * before a service they started (such as the VPN) gets on.
     */
    @SuppressWarnings("unchecked")
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        endFinished();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) load(intent.getComponent());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopService(load(intent.getComponent()));
        }
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(type).get()).isStoppedBySelf()) stopService(type);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            Class<?> type = intent.getComponent() == null ? null : load(intent.getComponent());
            if (type != null && Activity.class.isAssignableFrom(type)) launch(intent);
            else others.add(intent);
        }
        endFinished();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The app's tunnel code may interrupt the thread that stops it, here the main thread.
            Thread.interrupted();
        }
    }

    /** Steps until the condition holds; fails after the timeout. */
    public void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            step();
        }
    }

    /**
     * Ends every activity and service still running, once the app's HTTP calls, and those it
     * posts for the next second, are answered and their callbacks have run while the screens
     * still exist, and a reconnect the app began has ended, so that none reaches the next test.
     */
    public void close() {
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil("the app's HTTP calls and reconnect to end", 30_000, () -> !appThreadsRunning()
                && shadowOf(Looper.getMainLooper()).isIdle() && !taskWithinASecond());
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) end(controller);
        for (Class<?> type : new ArrayList<>(services.keySet())) stopService(type);
        // A second passes, as on a device: the process lifecycle then reports the app stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * OkHttp runs each call on a new "OkHttp Dispatcher" thread, named after the call's URL until
     * its callback is posted to the main looper. The SSH tunnel reconnects on a "RECONNECTThread".
     */
    private static boolean appThreadsRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http")
                || t.getName().equals("OkHttp Dispatcher") && t.getState() == Thread.State.RUNNABLE
                || t.getName().equals("RECONNECTThread"));
    }

    private static boolean taskWithinASecond() {
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        return next != 0 && next <= SystemClock.uptimeMillis() + 1000;
    }

    /** Ends the activities that finished and resumes the one then in front. */
    private void endFinished() {
        boolean ended = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                end(controller);
                ended = true;
            }
        }
        Activity top = top();
        if (ended && top != null && stopped.remove(controllerOf(top))) controllerOf(top).restart().resume();
    }

    private void end(ActivityController<? extends Activity> controller) {
        if (!stopped.remove(controller)) controller.pause().stop();
        controller.destroy();
        activities.remove(controller);
    }

    private void stopService(Class<?> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private ActivityController<Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) return (ActivityController<Activity>) controller;
        }
        throw new IllegalStateException("not launched here: " + activity);
    }

    private static Class<?> load(ComponentName component) {
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
