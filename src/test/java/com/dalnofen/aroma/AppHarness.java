/*
 * Base for Robolectric UI tests that start MainActivity with a DiffuserStandIn and a
 * DiagnosticsServerStandIn. Before each test, it points DiagnosticsReporter at the server through
 * the system property, grants the scan permissions and turns the Bluetooth adapter on, so that
 * BleScanner.start proceeds. After each test, it stops the server and clears the property. The
 * helpers read the top window by walking its shown views, and they drive the paused main looper
 * with idle or waitFor, because reports arrive from the reporter's own thread.
 */
package com.dalnofen.aroma;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnofen.aroma.standin.DiagnosticsServerStandIn;
import com.dalnofen.aroma.standin.DiffuserStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as the launcher does, with the diffuser and diagnostics stand-ins. */
abstract class AppHarness {
    static final String ADDRESS = "AA:BB:CC:00:00:01";
    Application app;
    DiffuserStandIn diffuser;
    DiagnosticsServerStandIn server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startStandIns() throws Exception {
        server = new DiagnosticsServerStandIn();
        // Set before any activity starts, and endpoint() reads it on every post, so every report
        // in the test goes to this server.
        System.setProperty(DiagnosticsReporter.ENDPOINT_PROPERTY, server.endpoint());
        app = RuntimeEnvironment.getApplication();
        // Both the API 31+ Bluetooth permissions and the location permissions are granted, so the
        // permission check passes whichever branch the SDK level picks.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        diffuser = new DiffuserStandIn(app, "Aroma-01", ADDRESS);
        diffuser.startAdvertising();
    }

    @After
    public void stopStandIns() {
        server.stop();
        // Cleared so that a later test does not keep posting to this stopped server's endpoint.
        System.clearProperty(DiagnosticsReporter.ENDPOINT_PROPERTY);
    }

    MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    MainActivity launch(Intent intent) {
        intent.setClass(app, MainActivity.class);
        // setup() drives the activity through create, start, resume and visible. idle(100) then
        // runs the main-looper work that falls due within the next 100 ms.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(100);
        return activity;
    }

    static void idle(long millis) {
        // Advances the paused looper's clock by the given time and runs every task due by then. It
        // does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds or 5 s of wall time passed. */
    static boolean waitFor(BooleanSupplier condition) {
        // Uses wall time, not looper time, because the condition may depend on a background
        // thread. On timeout it returns false instead of throwing, so callers must check the
        // result.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Each round runs the pending main-looper tasks, then sleeps 20 ms to let other
            // threads make progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /** The top window: the latest showing dialog, else the activity. */
    View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If the latest dialog has been dismissed, the activity window is used instead.
        return dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(screen(), texts, null);
        return texts;
    }

    View find(String text) {
        List<View> found = findAll(text);
        if (found.isEmpty()) {
            // The failure message lists every visible text, to show what the screen held instead.
            throw new AssertionError("No view \"" + text + "\" in " + texts());
        }
        return found.get(0);
    }

    List<View> findAll(String text) {
        List<View> found = new ArrayList<>();
        // The predicate adds matches as a side effect. Only a TextView whose whole text equals the
        // argument matches, and the pre-order walk makes find return the first match in layout
        // order.
        collect(screen(), new ArrayList<>(), v -> v instanceof TextView && text.equals(text(v)) && found.add(v));
        return found;
    }

    <T extends View> List<T> findAll(Class<T> type) {
        return findAll(screen(), type);
    }

    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, new ArrayList<>(), v -> type.isInstance(v) && found.add(type.cast(v)));
        return found;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The first event of this type that reached the diagnostics stand-in, or null. */
    JSONObject event(String type) {
        for (JSONObject event : server.events) {
            // Events are scanned in arrival order, so only the earliest event of a type is ever
            // returned.
            if (type.equals(event.optString("event_type"))) {
                return event;
            }
        }
        return null;
    }

    JSONObject awaitEvent(String type) {
        // The result of waitFor is ignored, so after 5 s without the event this returns null.
        waitFor(() -> event(type) != null);
        return event(type);
    }

    View findTag(String tag) {
        // Searches only the top window, and returns null when no view there carries the tag.
        return screen().findViewWithTag(tag);
    }

    void click(String text) {
        find(text).performClick();
        // The 50 ms idle lets the work that the click posted to the main looper run before the
        // next step.
        idle(50);
    }

    void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(50);
    }

    private static void collect(View view, List<String> texts, java.util.function.Predicate<View> visitor) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped entirely, including their texts.
        if (!view.isShown()) {
            return;
        }
        if (visitor != null) {
            visitor.test(view);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, visitor);
            }
        }
    }
}
