/*
 * Sets up what the app expects from the device and moves time forward for the tests. The
 * constructor declares the LE feature, turns the adapter on, creates MainService and registers the
 * binder from its onBind as the answer to bindService for an intent naming MainService. pass()
 * advances the main looper in simulated time and also sleeps that long, so background threads
 * progress too; waitFor() repeats 20 ms passes until its condition holds or 30 s of real time are
 * spent.
 */
package com.zendatro.trakdotwatch18;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zendatro.trakdotwatch18.core.MainService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a phone would do it: Bluetooth LE present and on, the real MainService
 * created and its binder handed to whoever binds it.
 */
public final class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<MainService> service;

    public Phone() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.buildService(MainService.class).create();
        // A bind to MainService thus receives the binder of the same instance that service.get()
        // returns.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MainService.class),
                new ComponentName(app, MainService.class), service.get().onBind(null));
    }

    /** Runs the main looper, in steps of simulated and real time, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The budget is in real time; the condition is checked before each step, so one that
        // already holds returns without any time passing.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pass(20);
        }
    }

    /** Lets this much time pass, for the main looper (simulated) and for the other threads (real). */
    public static void pass(long millis) {
        // Main-looper work runs first, then the same span passes in real time for the other
        // threads, so pass(200) costs 200 ms of wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than being swallowed.
            throw new AssertionError(e);
        }
    }
}
