/*
 * Keeps one instance of each requested service in a static map keyed by class name and drops the
 * map when Robolectric supplies a new Application. service creates an instance and registers its
 * binder, and serve must run before a screen binds. pump alternates main-looper idling with
 * delivery of queued startService intents, and waitFor repeats pump until a condition holds.
 */
package com.mivorio.dev628627.app688396;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android for the app under Robolectric: starts the activities it asks for,
 * creates its services, hands their binders to bindService and delivers startService intents.
 */
public class AppHost {
    /**
     * The actions the app binds its services with: each served service answers the intents of
     * its own class with these, so that several services can be served at once.
     */
    private static final String[] BIND_ACTIONS = {
            "com.mivorio.dev628627.app688396.audio.action.START",
            "com.mivorio.dev628627.app688396.AudioCache.action.START"};
    /**
     * Valid only for the Application held in application; cleared when that changes.
     */
    private static final Map<String, Service> services = new HashMap<>();
    private static Application application;
    /**
     * Incremented for every delivered intent, so each onStartCommand gets a distinct start id,
     * across tests too.
     */
    private static int startId;

    static Activity launch(Activity from, Intent intent) throws ClassNotFoundException {
        // Only explicit intents work: an intent without a component throws NullPointerException
        // here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible before returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Creates each service (once per test) so that bindService reaches it.
     */
    @SafeVarargs
    static void serve(Class<? extends Service>... types) {
        for (Class<? extends Service> type : types) {
            service(type);
        }
    }

    static <T extends Service> T service(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application, so a different instance means services
        // from an earlier test are stale.
        if (app != application) {
            application = app;
            services.clear();
        }
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
            ComponentName name = new ComponentName(app, type);
            // The binder is taken once and registered for the bare component and for each bind
            // action, so every kind of bind reaches this same instance.
            IBinder binder = service.onBind(new Intent().setComponent(name));
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            for (String action : BIND_ACTIONS) {
                // The intent carries the action and this service's component together.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), name, binder);
            }
        }
        return type.cast(service);
    }

    /**
     * Runs the main looper and hands each started service its intent, until nothing is left.
     */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        boolean more = true;
        while (more) {
            // Idling first runs the main-thread work that may start services, before the queue is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            more = intent != null;
            if (more) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // onStartCommand may post more work or start other services, so the loop goes
                    // on until a pass finds nothing started.
                    service(type).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    // A started intent naming an unknown class fails the test.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Pumps until the condition holds (work on other threads included); false after ten seconds.
     */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        pump();
        // Checked after each pump, with a 10 ms sleep between polls so worker threads can
        // progress; a condition that turns true after 300 ms returns true after about thirty
        // polls.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt visible to the caller and gives up.
                Thread.currentThread().interrupt();
                return false;
            }
            pump();
        }
        return true;
    }
}
