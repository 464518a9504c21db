/*
 * Stands in for the Android system in these tests: started service intents run on one
 * ServiceController per service class, and local broadcasts with the constructor's actions are
 * collected in broadcasts. Tests start requests with start or let the app start them, then call
 * await, which keeps forwarding intents from the shadow application's started-service queue and
 * idling the main looper until a condition holds. stop must come before another host is made,
 * since it destroys the running services and unregisters the recorder.
 */
package com.pelvitix.allsongsmcburinho;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the tests: every service the app starts gets its intent on one running
 * instance (IntentServices then work on their own threads), and local broadcasts are recorded.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by service class name, so repeated starts of one class reuse the created instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Grows with every start, so each startCommand gets a new id, the first being 1.
     */
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    ServiceHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts carrying the default category still match; broadcasts with no category match
        // regardless.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        try {
            if (controller == null) {
                // Only the first intent for a class creates the service, so onCreate runs once and
                // later intents go to startCommand alone.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            // A component naming a missing class fails the test rather than being skipped.
            throw new AssertionError(e);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return (T) controller.get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        // Only works for a class already started on this host; otherwise the map gives null and
        // this throws.
        return (T) running.get(type.getName()).get();
    }

    /** Hands on the intents started so far, then runs the main looper, until done holds. */
    void await(Callable<Boolean> done) throws Exception {
        // Each wait allows 10 seconds in all, checked once per pass, with 10 ms sleeps between
        // passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            // Forwards every intent the app has started since the last pass, then runs pending
            // main-looper work such as local broadcast delivery, before testing the condition.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            // Fails with timed out once the deadline passes without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits for a broadcast of the action and returns the newest one. */
    Intent awaitBroadcast(final String action) throws Exception {
        await(() -> last(action) != null);
        return last(action);
    }

    Intent last(String action) {
        // Scans from the end so the newest broadcast with the action wins, and returns null when
        // none has arrived.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    void stop() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }
}
