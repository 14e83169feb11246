/*
 * Runs each user job end to end through MainActivity under Robolectric with native graphics,
 * driving the screen by visible text and view tags. Progress comes from idling simulated time. The
 * diffuser object records the BLE frames it receives and holds the machine's power, fan, name and
 * schedule state. The server object collects uploaded feedback attachments, and diagnostic events
 * are read back by their type name.
 */
package com.dalnofen.aroma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;

import com.dalnofen.aroma.ble.BleProtocol;
import com.dalnofen.aroma.standin.DiffuserStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

/** One test for each job in jobs.md, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest extends AppHarness {
    /**
     * English texts are used to find buttons and check messages; the screen shows English unless a
     * test picks another language.
     */
    private final AromaText en = AromaText.fromCode("en");

    // Job 1: start
    @Test
    public void startShowsTheListAndScansByItselfWhenAllIsReady() {
        // After one second the list shows the title, the advertised "Aroma-01" and the stop-search
        // label, and the LE scanner holds an active scan, so scanning began without a press.
        launch();
        idle(1000);
        assertTrue(texts().contains(en.deviceListTitle()));
        assertTrue(texts().contains("Aroma-01"));
        assertTrue(texts().contains(en.stopSearchLabel()));
        assertFalse(shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
                .getActiveScans().isEmpty());
    }

    @Test
    public void startAsksForMissingPermissionsAndReportsThem() {
        // With BLUETOOTH_SCAN denied, launching requests permissions, lists no machine and emits a
        // "permission_missing" event.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        launch();
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
        assertFalse(texts().contains("Aroma-01"));
        assertNotNull(awaitEvent("permission_missing"));
    }

    // Job 2: search
    @Test
    public void searchRunsThreeSecondsAndAPressAgainStopsIt() {
        launch();
        // After 3.5 s the 3 s scan has ended by itself, so the button reads search again. Pressing
        // it starts a scan, and pressing the stop label ends it.
        idle(3500);
        assertTrue(texts().contains("Aroma-01"));
        click(en.searchDeviceLabel());
        assertTrue(texts().contains(en.stopSearchLabel()));
        click(en.stopSearchLabel());
        assertTrue(texts().contains(en.searchDeviceLabel()));
    }

    @Test
    public void searchWithNothingFoundSaysSoAndOffersBluetoothSettingsWhenOff() {
        // With nothing advertising, the list reports that no device was found.
        diffuser.stopAdvertising();
        launch();
        idle(3500);
        assertTrue(texts().contains(en.s(AromaText.Key.NO_DEVICE_FOUND)));
        // Turning the adapter off and refocusing the window changes the button to the Bluetooth
        // wait label, which then opens the system Bluetooth settings.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        activity.onWindowFocusChanged(true);
        click(en.s(AromaText.Key.BLUETOOTH_WAIT));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    // Job 3: connect and open a machine
    @Test
    public void connectSyncsTimeAndReadsTheMachineSettingsIntoTheEditor() {
        // The machine holds period 1 as enabled 09:30–11:00 with a 20 s spray and a 100 s pause,
        // which the editor must show as "1 min 40 sec".
        diffuser.schedules[0] = new int[]{1, 9, 30, 11, 0};
        diffuser.cycles[0] = new int[]{20, 100};
        connect();
        assertTrue(texts().contains("09:30"));
        assertTrue(texts().contains("11:00"));
        assertTrue(texts().contains("20 sec"));
        assertTrue(texts().contains("1 min 40 sec"));
        assertFalse(texts().contains(en.scheduleReadbackLoadingMessage()));
        // The time-sync frame starts with 0x08, and its second byte is the weekday counted from
        // Sunday as 0 (Calendar's DAY_OF_WEEK minus 1).
        byte[] timeSync = frameWithHead(0x08);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, timeSync[1]);
        // The back arrow returns to the list.
        click("‹");
        assertTrue(texts().contains(en.deviceListTitle()));
    }

    @Test
    public void silentMachineFallsBackToManualEditingAfterFiveSeconds() {
        // The machine answers nothing, so the schedule readback never arrives. The loading message
        // shows 2.5 s in and is gone 5 s later, leaving manual editing.
        diffuser.silent = true;
        launch();
        idle(1000);
        click(en.connectDeviceLabel());
        idle(1500);
        assertTrue(texts().contains(en.scheduleReadbackLoadingMessage()));
        idle(5000);
        assertFalse(texts().contains(en.scheduleReadbackLoadingMessage()));
    }

    @Test
    public void aFailedConnectRetriesOnceThenMovesOnToTheNextMachine() {
        DiffuserStandIn dead = new DiffuserStandIn(app, "Aroma-02", "AA:BB:CC:00:00:02");
        ShadowBluetoothDevice deadDevice = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(dead.address));
        // The interceptor does nothing, so connecting to this second machine never completes.
        deadDevice.setGattConnectionInterceptor(gatt -> { });
        dead.startAdvertising();
        launch();
        // The row's grandparent holds its controls, and clicking its third child tries to connect
        // to "Aroma-02".
        idle(1000);
        ((ViewGroup) find("Aroma-02").getParent().getParent()).getChildAt(2).performClick();
        // For the first 9 s the working machine receives nothing. By 21 s the dead machine has had
        // two GATT attempts (one retry), and the app has moved on and written to Aroma-01.
        idle(9000);
        assertTrue(diffuser.received.isEmpty());
        idle(12000);
        assertFalse(diffuser.received.isEmpty());
        assertEquals(2, deadDevice.getBluetoothGatts().size());
        assertTrue(texts().contains("Aroma-01"));
    }

    @Test
    public void lostLinkReconnects() {
        connect();
        // writes counts the frames so far, so the later check proves new frames were written after
        // reconnecting.
        int writes = diffuser.received.size();
        diffuser.dropLink();
        // Within 100 ms of the drop the edit label disappears, and within 8 s more it is back
        // after the reconnect.
        idle(100);
        assertFalse(texts().contains(en.editLabel()));
        idle(8000);
        assertTrue(texts().contains(en.editLabel()));
        assertTrue(diffuser.received.size() > writes);
    }

    // Job 4: power, fan, factory reset
    @Test
    public void powerAndFanFollowTheMachineEchoAndResetAsksFirst() {
        connect();
        // Each icon press must be confirmed by the machine's echo. After waiting, power and fan
        // are on, both icons show their white drawables, and no no-feedback event was raised.
        findTag("powerIcon").performClick();
        idle(500);
        findTag("fanIcon").performClick();
        idle(6000);
        assertTrue(diffuser.power);
        assertTrue(diffuser.fan);
        assertEquals(R.drawable.ic_power_white, iconOf("powerIcon"));
        assertEquals(R.drawable.ic_fan_white, iconOf("fanIcon"));
        assertNull(event("command_no_feedback"));

        // Reset first shows a confirmation dialog. Only after its positive button is the last
        // frame 04 04 and the power off.
        findTag("resetIcon").performClick();
        idle(50);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        idle(6000);
        assertEquals("0404", BleProtocol.toHex(diffuser.received.get(diffuser.received.size() - 1)));
        assertFalse(diffuser.power);
        assertNull(event("command_no_feedback"));
    }

    @Test
    public void commandWithoutEchoIsReported() {
        connect();
        // A silent machine gives no echo, so 5.5 s after the power press a "command_no_feedback"
        // event names power_on. Its 64-character device hash matches the selected-device hash in
        // the business context.
        diffuser.silent = true;
        findTag("powerIcon").performClick();
        idle(5500);
        JSONObject event = awaitEvent("command_no_feedback");
        assertEquals("power_on", event.optJSONObject("business_context").optString("command_name"));
        String hash = event.optString("device_id_hash");
        assertEquals(64, hash.length());
        assertEquals(hash, event.optJSONObject("business_context").optString("selected_device_hash"));
    }

    // Job 5: schedule
    @Test
    public void saveWritesTheSevenParameterCommandsThenReadsThemBack() {
        connect();
        // weekday(5) clears bit 6, and the second "●" enables period 2.
        click(en.weekday(5));
        findAll("●").get(1).performClick();
        int before = diffuser.received.size();
        // The success title appears at once. Within 2 s eight frames follow: seven parameter
        // commands and a final 05 05 readback request. The machine ends with mask 0x3F, period 2
        // at 13:00–18:00 and cycle 15/0, and the usage schedule is stored with the same mask.
        click("Save");
        assertTrue(texts().contains(en.saveSuccessTitle()));
        idle(2000);
        assertEquals(8, diffuser.received.size() - before);
        assertEquals("0505", BleProtocol.toHex(diffuser.received.get(diffuser.received.size() - 1)));
        assertEquals(0x3F, diffuser.workdayMask);
        assertArrayEquals(new int[]{1, 13, 0, 18, 0}, diffuser.schedules[1]);
        assertArrayEquals(new int[]{15, 0}, diffuser.cycles[1]);
        assertEquals(0x3F, new AromaStore(app).loadUsageScheduleWithLegacyFallback(ADDRESS).workdayMask);
    }

    @Test
    public void saveConnectsTheSelectedMachineFirstWhenTheLinkIsDown() {
        connect();
        // With the link down, Save reconnects to the selected machine and then writes. weekday(0)
        // clears bit 1, giving 0x7D.
        diffuser.dropLink();
        idle(100);
        click(en.weekday(0));
        click("Save");
        idle(6000);
        assertEquals(0x7F & ~2, diffuser.workdayMask);
    }

    @Test
    public void saveWithABadPeriodOrderShowsTheValidationDialogAndWritesNothing() {
        connect();
        // Setting the end-hour picker from 12 to 7 makes period 1 end before its 8:00 start. Save
        // then shows the period-1 message and writes no frame.
        click("12:00");
        pickers(ShadowDialog.getLatestDialog().getWindow().getDecorView())[0].setValue(7);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        int before = diffuser.received.size();
        click("Save");
        idle(2000);
        assertTrue(texts().contains(en.periodEndNotAfterStartMessage(1)));
        assertEquals(before, diffuser.received.size());
    }

    // Job 6: oil estimate
    @Test
    public void oilValuesAreSavedAndTheEstimateRestartsOnReset() {
        // The oil-change time is set two days back, so the remaining estimate falls below the
        // bottle size.
        new AromaStore(app).saveOilChangedAt(System.currentTimeMillis() - 2L * 24 * 3600 * 1000);
        connect();
        EditText bottle = (EditText) find("500");
        EditText perHour = (EditText) find("3600");
        bottle.setText("250");
        perHour.setText("36");
        // The Done action on the rate field saves both fields.
        perHour.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AromaStore store = new AromaStore(app);
        assertEquals(250.0, store.oilBottleMl(), 0.0);
        assertEquals(36.0, store.oilPerHourMl(), 0.0);
        // The remaining value is the second child of the row that holds the remaining label.
        double remaining = Double.parseDouble(text(((ViewGroup) find(en.oilRemainingLabel()).getParent()).getChildAt(1)));
        assertTrue(remaining > 0 && remaining < 250);

        // A bottle of 0 is refused, and 250 stays.
        bottle.setText("0");
        bottle.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(250.0, store.oilBottleMl(), 0.0);

        // The second view carrying the oil-change label is pressed. Confirming resets the change
        // time to now, and 250 is shown again.
        findAll(en.s(AromaText.Key.OIL_CHANGE)).get(1).performClick();
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts().contains("250"));
        assertTrue(System.currentTimeMillis() - store.oilChangedAt() < 60_000);
    }

    // Job 7: names and avatars
    @Test
    public void listEditSavesALocalNameAndAvatar() {
        launch();
        idle(1000);
        // In list edit mode, tapping a row opens its edit dialog, and the avatar comes back as a
        // picker result.
        click(en.editLabel());
        ((View) find("Aroma-01").getParent().getParent()).performClick();
        idle(50);
        click(en.changeAvatarLabel());
        Intent picked = new Intent().setData(Uri.parse("file:///sdcard/avatar.png"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, picked);
        ((EditText) find("Aroma-01")).setText("  ");
        // A blank name keeps the advertised name rather than saving a blank alias.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Aroma-01", new AromaStore(app).displayName(ADDRESS, "Aroma-01"));

        ((View) find("Aroma-01").getParent().getParent()).performClick();
        idle(50);
        ((EditText) find("Aroma-01")).setText("Lobby");
        // The second edit saves "Lobby" while the avatar from the first edit stays stored.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts().contains("Lobby"));
        assertEquals("file:///sdcard/avatar.png", new AromaStore(app).deviceAvatarUri(ADDRESS));
    }

    @Test
    public void controlEditRenamesTheMachineAndTakesOverItsNewName() {
        connect();
        // From the control screen the new name is written to the machine itself. After a new
        // search, both the list and the store show "Studio".
        click(en.editLabel());
        ((EditText) find("Aroma-01")).setText("Studio");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        idle(1000);
        assertEquals("Studio", diffuser.name);
        click("‹");
        click(en.searchDeviceLabel());
        idle(1000);
        assertTrue(texts().contains("Studio"));
        assertEquals("Studio", new AromaStore(app).displayName(ADDRESS, null));
    }

    // Job 8: language
    @Test
    public void languageChoiceRebuildsTheScreenAndIsKept() {
        // Under a Japanese default locale the screen shows English. The locale is restored in
        // finally so later tests are unaffected.
        Locale phone = Locale.getDefault();
        Locale.setDefault(Locale.JAPANESE);
        try {
            launch();
        } finally {
            Locale.setDefault(phone);
        }
        assertTrue(texts().contains(en.deviceListTitle()));
        click("EN");
        // Choosing the fourth item of the language list switches to German at once, and the choice
        // survives destroying and relaunching the activity.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        idle(50);
        AromaText de = AromaText.fromCode("de");
        assertTrue(texts().contains(de.deviceListTitle()));
        controller.pause().stop().destroy();
        launch();
        assertTrue(texts().contains(de.deviceListTitle()));
    }

    // Job 9: problem feedback
    @Test
    public void feedbackWithTwoImagesReachesTheServer() throws Exception {
        // Two picked images and a message reach the server. The event carries the message, and
        // each image arrives as its own attachment with its file name and the PNG content type.
        connect();
        openFeedback();
        pickImages(image("one.png"), image("two.png"));
        ((EditText) feedbackInput()).setText("Mist stops after a minute");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> server.attachments.size() == 2 && !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("Mist stops after a minute", event("user_feedback").getString("message"));
        assertEquals("one.png", server.attachments.get(0).fileName);
        assertEquals("image/png", server.attachments.get(1).contentType);
    }

    @Test
    public void emptyFeedbackIsRefusedAndARetrySendsOnlyTheMissingImage() throws Exception {
        // Sending with no text shows the empty-feedback message and sends no event.
        connect();
        openFeedback();
        pickImages(image("one.png"), image("two.png"));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts().contains(en.s(AromaText.Key.FEEDBACK_EMPTY)));
        assertNull(event("user_feedback"));

        // The server now accepts only one attachment, so the second fails with HTTP 503 and the
        // dialog stays open. The retry uploads only two.png under the same event id, for two
        // attachments in total.
        server.attachmentsToAccept = 1;
        ((EditText) feedbackInput()).setText("Fan is loud");
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> texts().contains(en.feedbackTextSavedAttachmentFailed("HTTP 503"))));
        server.attachmentsToAccept = Integer.MAX_VALUE;
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(2, server.attachments.size());
        assertEquals("two.png", server.attachments.get(1).fileName);
        assertEquals(server.attachments.get(0).eventId, server.attachments.get(1).eventId);
    }

    // Job 10: diagnostics
    @Test
    public void scanFailureIsReportedAndACrashIsSentAtTheNextStart() {
        // Every registered scan callback is told the scan failed with SCAN_FAILED_INTERNAL_ERROR,
        // whose value 3 appears in the reported message.
        launch();
        for (ScanCallback callback : shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        JSONObject scanFailure = awaitEvent("ble_scan_no_device");
        assertEquals("扫描失败，错误码：3", scanFailure.optString("message"));

        // An uncaught exception on another thread is handed to the installed default handler. The
        // next launch sends it as an "app_crash" event carrying the message and the stack trace.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        controller.pause().stop().destroy();
        launch();
        JSONObject crash = awaitEvent("app_crash");
        assertTrue(crash.optString("message").contains("boom"));
        assertTrue(crash.optJSONObject("diagnostic_context").optString("stack_trace").contains("IllegalStateException"));
    }

    // Job 11: store screenshot preview
    @Test
    public void previewSeedsDemoMachinesAndOpensTheChosenScreenWithoutBluetooth() {
        // Screenshot mode is started with a language and a screen. The schedule screen opens a
        // dialog with two pickers, the first demo machine appears under its name for language de,
        // and no frame reaches the diffuser.
        launch(new Intent().putExtra("store_screenshot_mode", true)
                .putExtra("store_screenshot_language", "de")
                .putExtra("store_screenshot_screen", "schedule"));
        idle(500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, pickers(screen()).length);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(texts().contains(StoreScreenshotPreview.from(true, true, "de", "schedule").devices().get(0).name));
        assertTrue(diffuser.received.isEmpty());
        controller.pause().stop().destroy();

        // Without a language extra, the settings screen lists the second and third demo machines,
        // and no LE scan is active.
        launch(new Intent().putExtra("store_screenshot_mode", true).putExtra("store_screenshot_screen", "settings"));
        assertTrue(texts().contains(StoreScreenshotPreview.from(true, true, null, "settings").devices().get(1).name));
        assertTrue(texts().contains(StoreScreenshotPreview.from(true, true, null, "settings").devices().get(2).name));
        assertTrue(shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    /**
     * Launches, waits 1 s for the scan to list the machine, presses connect, then waits 4 s for
     * the connection and readback.
     */
    private void connect() {
        launch();
        idle(1000);
        click(en.connectDeviceLabel());
        idle(4000);
    }

    /**
     * Returns the first received frame whose first byte equals head. The & 0xFF compares the byte
     * unsigned, so heads of 0x80 and above also match. Throws AssertionError when no frame
     * matches.
     */
    private byte[] frameWithHead(int head) {
        for (byte[] frame : diffuser.received) {
            if ((frame[0] & 0xFF) == head) {
                return frame;
            }
        }
        throw new AssertionError("no frame with head " + head);
    }

    /**
     * Gives the resource id the button's drawable was created from, so the icon state can be
     * compared with R.drawable values.
     */
    private int iconOf(String tag) {
        return shadowOf(((ImageButton) findTag(tag)).getDrawable()).getCreatedFromResId();
    }

    private void openFeedback() {
        click(en.s(AromaText.Key.FEEDBACK));
    }

    private View feedbackInput() {
        // The feedback message field is taken as the first EditText found.
        return findAll(EditText.class).get(0);
    }

    /**
     * Copies a real PNG from the app resources into the cache directory so the upload carries
     * image bytes. Files.copy throws if the target file already exists.
     */
    private File image(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.copy(new File("src/main/res/drawable/ic_fan_on.png").toPath(), file.toPath());
        return file;
    }

    /**
     * Answers the image chooser with a multi-item ClipData: the first file starts the clip, and
     * each further file is added as an item.
     */
    private void pickImages(File... files) {
        click(en.feedbackChooseImages(3));
        ClipData clip = ClipData.newRawUri("images", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, result);
        idle(50);
    }

    /**
     * Collects every NumberPicker under root into an array.
     */
    private static NumberPicker[] pickers(View root) {
        return findAll(root, NumberPicker.class).toArray(new NumberPicker[0]);
    }
}
