package com.dalnofen.aroma.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnofen.aroma.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: the host's part only. Starts the real MainActivity under Robolectric as the launcher
 * does, with permissions granted, Bluetooth and location on, the diffuser stand-in advertising and
 * the diagnostics stand-in on 127.0.0.1, runs the main looper through the entry flow, prints the
 * visible texts and writes target/aroma-screen.png. Launch extras come from -D properties:
 * store_screenshot_mode, store_screenshot_language, store_screenshot_screen.
 * Run: mvn -B test -Dtest=AromaLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AromaLauncher {
    @Test
    public void launch() throws Exception {
        DiagnosticsServerStandIn server = new DiagnosticsServerStandIn();
        System.setProperty("aroma.diagnostics.endpoint", server.endpoint());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        new DiffuserStandIn(app, "Aroma-01", "AA:BB:CC:00:00:01").startAdvertising();

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        if (System.getProperty("store_screenshot_mode") != null) {
            intent.putExtra("store_screenshot_mode", Boolean.parseBoolean(System.getProperty("store_screenshot_mode")));
        }
        for (String extra : new String[]{"store_screenshot_language", "store_screenshot_screen"}) {
            if (System.getProperty(extra) != null) {
                intent.putExtra(extra, System.getProperty(extra));
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        System.out.println("---- screen ----");
        printTexts(activity.getWindow().getDecorView());
        if (screen != activity.getWindow().getDecorView()) {
            System.out.println("---- dialog ----");
            printTexts(screen);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/aroma-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: target/aroma-screen.png ----");
        Thread.sleep(500);
        System.out.println("---- diagnostics stand-in received " + server.events.size() + " events ----");
        server.stop();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
