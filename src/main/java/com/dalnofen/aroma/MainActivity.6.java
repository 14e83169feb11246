package com.dalnofen.aroma;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.dalnofen.aroma.ble.BleConnection;
import com.dalnofen.aroma.ble.BleScanner;
import com.dalnofen.aroma.ble.DiscoveredDevice;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * Activity that scans for aroma devices, auto-connects to the first usable candidate, and drives
 * the power/fan controls and the device naming and avatar dialogs. It is its own scan and
 * connection listener, and all delayed work runs on the one main-thread handler.
 */
public class MainActivity extends ComponentActivity implements BleScanner.Listener, BleConnection.Listener {
    private static final int PROTO_GREEN = Color.rgb(66, 215, 157);
    private static final int PROTO_GREEN_DARK = Color.rgb(32, 181, 123);
    private final Handler handler = new Handler();
    private AromaStore store;
    private AromaText text;
    private AromaUi ui;

    private BleScanner scanner;
    private BleConnection connection;

    private boolean scanStarted;
    private boolean showingControlScreen;

    private DiscoveredDevice editingDevice;
    private FrameLayout editingAvatarPreview;

    private int discoveredDeviceCount;

    private String selectedDeviceName;
    private String selectedDeviceAddress;
    private final Map<String, DiscoveredDevice> autoConnectCandidates;
    private final Map<String, DiscoveredDevice> confirmedDevices;
    private final Map<String, String> pendingHardwareRenameNames;
    private final Set<String> selectedDeviceAddresses;
    private final List<String> failedAutoConnectAddresses;
    private String autoConnectingAddress;
    private boolean autoConnectInFlight;
    private int autoConnectRetryCount;
    private int reconnectAttempts;
    private boolean hasEverBeenReady;
    private final Runnable autoConnectTimeoutRunnable;
    private final Runnable autoConnectRetryRunnable;
    private int candidateConnectToken;
    private boolean reportedCandidatesFailedForSession;
    private final List<View> deviceActionButtons = new ArrayList<>();
    private final List<View> powerButtons = new ArrayList<>();
    private final List<View> fanButtons = new ArrayList<>();
    private boolean powerOn;
    private boolean fanOn;

    private void connectNextCandidate(boolean immediate) {
        // This does nothing while a link is ready or an attempt is in flight, so a second connect
        // never overlaps the first. It also does nothing when scanning is not allowed.
        if (connection.isReady() || autoConnectInFlight || !canStartBleScan()) {
            return;
        }
        DiscoveredDevice next = nextConnectableCandidate();
        if (next == null) {
            if (discoveredDeviceCount > 0) {
                updateScanStatus(text.s(AromaText.Key.SCANNED_NOT_CONNECTED));
                setMainButtonState(text.s(AromaText.Key.SCANNED), true);
                updateHelper(text.s(AromaText.Key.HELP_CONNECT_FAILED));
                // The "found but none connected" issue is reported at most once per session,
                // however many times the candidate list runs dry.
                if (!reportedCandidatesFailedForSession) {
                    reportedCandidatesFailedForSession = true;
                    JSONObject context = new JSONObject();
                    putJson(context, "candidate_count", discoveredDeviceCount);
                    putJson(context, "failed_candidate_count", failedAutoConnectAddresses.size());
                    reportIssue(
                            "ble_candidate_not_connected",
                            "error",
                            "Candidates were found but none reached control-ready state.",
                            context,
                            null
                    );
                }
            } else {
                setMainButtonState(text.s(AromaText.Key.SCANNED_NOT_FOUND), true);
            }
            return;
        }
        if (immediate) {
            connectCandidate(next);
        } else {
            // A delayed post carries no token. connectCandidate re-checks readiness and the
            // in-flight flag when it runs, so it drops out if another attempt has started
            // meanwhile.
            handler.postDelayed(() -> connectCandidate(next), 1800L);
        }
    }

    private DiscoveredDevice nextConnectableCandidate() {
        // Candidates are tried in the map's iteration order. Simulated entries and addresses that
        // already failed are skipped. Once every real address has failed, this returns null for
        // the rest of the session.
        for (DiscoveredDevice candidate : autoConnectCandidates.values()) {
            if (!candidate.simulated && !failedAutoConnectAddresses.contains(candidate.address)) {
                return candidate;
            }
        }
        return null;
    }

    private void connectCandidate(DiscoveredDevice device) {
        if (connection.isReady() || autoConnectInFlight || device == null) {
            return;
        }
        // This must be read before scanStarted is cleared below. The post-stop delay depends on
        // whether a scan was actually running.
        boolean searchWasRunning = scanStarted;
        // Each attempt gets a fresh token. Any beginCandidateConnection still posted from an
        // earlier attempt then sees a mismatch and does nothing, so a stale delayed connect cannot
        // fire after a newer one starts.
        candidateConnectToken++;
        int connectToken = candidateConnectToken;
        autoConnectInFlight = true;
        autoConnectingAddress = device.address;
        autoConnectRetryCount = 0;
        selectedDeviceName = displayName(device) + " (" + device.address + ")";
        selectedDeviceAddress = device.address;
        resetReadyBackgroundCommandState();
        reconnectAttempts = 0;
        hasEverBeenReady = false;
        cancelAutoReconnect();
        cancelAutoConnectRetry();
        updateSelectedDevice(selectedDeviceName);
        updateConnectionReady(false);
        updateScanStatus(text.s(AromaText.Key.AUTO_CONNECTING));
        setMainButtonState(text.s(AromaText.Key.SCANNED), true);
        updateConnectionStatus(text.s(AromaText.Key.STATUS_CONNECTING));
        updateHelper(text.s(AromaText.Key.HELP_AUTO_CONNECTING));
        scanner.stop();
        scanStarted = false;
        cancelSearchTimeout();
        cancelEmptyScanRetry();
        refreshListSearchState();
        long connectDelay = DeviceSearchAction.connectDelayAfterSearchStop(searchWasRunning);
        if (connectDelay > 0L) {
            handler.postDelayed(() -> beginCandidateConnection(device.address, connectToken), connectDelay);
        } else {
            beginCandidateConnection(device.address, connectToken);
        }
    }

    private void beginCandidateConnection(String expectedAddress, int connectToken) {
        // Every guard is needed because this may run after a delay. The attempt may have been
        // superseded (token), failed or cancelled (in-flight flag), pointed at another address, or
        // a link may already be ready.
        if (connectToken != candidateConnectToken || !autoConnectInFlight || autoConnectingAddress == null
                || !autoConnectingAddress.equals(expectedAddress) || connection.isReady()) {
            return;
        }
        connection.connect(expectedAddress);
        scheduleAutoConnectTimeout();
    }

    private void markAutoConnectFailed(String message) {
        if (autoConnectingAddress == null || connection.isReady()) {
            return;
        }
        cancelAutoConnectTimeout();
        cancelAutoConnectRetry();
        // Recording the failure keeps nextConnectableCandidate from picking this address again,
        // and the chain then moves to the next one.
        failedAutoConnectAddresses.add(autoConnectingAddress);
        selectedDeviceAddresses.remove(autoConnectingAddress);
        autoConnectInFlight = false;
        autoConnectingAddress = null;
        autoConnectRetryCount = 0;
        selectedDeviceAddress = null;
        selectedDeviceName = text.s(AromaText.Key.NO_DEVICE);
        updateSelectedDevice(selectedDeviceName);
        // This passes false, so the next candidate starts 1800 ms later rather than right after
        // the failed link.
        connectNextCandidate(false);
    }

    private void scheduleAutoConnectTimeout() {
        // Cancelling first keeps at most one 9000 ms timeout pending for the current attempt.
        cancelAutoConnectTimeout();
        handler.postDelayed(autoConnectTimeoutRunnable, 9000L);
    }

    private void cancelAutoConnectTimeout() {
        handler.removeCallbacks(autoConnectTimeoutRunnable);
    }

    private boolean scheduleAutoConnectRetry(String reason) {
        // At most one retry per attempt, because connectCandidate resets the count. A false return
        // tells the caller no retry was scheduled and it must handle the failure itself.
        if (autoConnectingAddress == null || connection.isReady()
                || autoConnectRetryCount >= 1) {
            return false;
        }
        autoConnectRetryCount++;
        cancelAutoConnectTimeout();
        cancelAutoConnectRetry();
        String target = autoConnectingAddress;
        appendLog("自动连接重试：" + target + "（" + autoConnectRetryCount
                + "/1），原因：" + reason);
        // The old link is dropped before the delayed reconnect, so the retry starts from a
        // disconnected state.
        connection.disconnect();
        updateConnectionStatus(text.s(AromaText.Key.STATUS_CONNECTING));
        updateHelper(text.s(AromaText.Key.HELP_AUTO_CONNECTING));
        // The delay grows with the count. With the single allowed retry it is 1 × 1500 = 1500 ms.
        handler.postDelayed(autoConnectRetryRunnable, autoConnectRetryCount * 1500L);
        return true;
    }

    private void retryAutoConnectCandidate() {
        if (!autoConnectInFlight || autoConnectingAddress == null || connection.isReady()) {
            return;
        }
        // The candidate may have left the map or turned simulated since the first try. In that
        // case the address is marked failed instead of retried.
        DiscoveredDevice target = autoConnectCandidates.get(autoConnectingAddress);
        if (target == null || target.simulated || !canStartBleScan()) {
            markAutoConnectFailed("候选设备不可用");
            return;
        }
        selectedDeviceName = displayName(target) + " (" + target.address + ")";
        selectedDeviceAddress = target.address;
        resetReadyBackgroundCommandState();
        updateSelectedDevice(selectedDeviceName);
        updateConnectionStatus(text.s(AromaText.Key.STATUS_CONNECTING));
        connection.connect(target.address);
        scheduleAutoConnectTimeout();
    }

    private void cancelAutoConnectRetry() {
        handler.removeCallbacks(autoConnectRetryRunnable);
    }

    private Button commandToggleButton() {
        Button button = ui.button("", Color.rgb(245, 248, 250), AromaUi.INK);
        button.setTextSize(13);
        powerButtons.add(button);
        deviceActionButtons.add(button);
        // The click sends the opposite of the current powerOn. The flag is not changed here, so
        // the label follows whatever state is later applied.
        button.setOnClickListener(view -> sendControlCommand(powerOn ? "power_off" : "power_on"));
        // Text starts empty. Refreshing after registration gives the new button its label and
        // colours at once.
        refreshControlButtons();
        return button;
    }

    private Button fanToggleButton() {
        Button button = ui.button("", Color.rgb(245, 248, 250), AromaUi.INK);
        button.setTextSize(13);
        fanButtons.add(button);
        deviceActionButtons.add(button);
        button.setOnClickListener(view -> sendControlCommand(fanOn ? "fan_off" : "fan_on"));
        refreshControlButtons();
        return button;
    }

    private void refreshControlButtons() {
        for (View button : powerButtons) {
            refreshPowerControl(button);
        }
        for (View button : fanButtons) {
            refreshFanControl(button);
        }
    }

    private void refreshPowerControl(View control) {
        boolean active = powerOn;
        if (control instanceof ImageButton) {
            ((ImageButton) control).setImageResource(ControlSurfaceConfig.iconForTag("powerIcon", active));
        } else if (control instanceof Button) {
            Button button = (Button) control;
            // The label names the action a tap will perform: turn off while on, turn on while off.
            button.setText(text.s(active ? AromaText.Key.POWER_OFF : AromaText.Key.POWER_ON));
            button.setTextColor(active ? Color.WHITE : PROTO_GREEN_DARK);
        }
        // A 999 dp corner radius exceeds any button height, which rounds the ends into a pill
        // shape.
        control.setBackground(ui.rounded(active ? PROTO_GREEN : Color.WHITE, ui.dp(999),
                Color.argb(184, 66, 215, 157)));
    }

    private void refreshFanControl(View control) {
        boolean active = fanOn;
        if (control instanceof ImageButton) {
            ((ImageButton) control).setImageResource(ControlSurfaceConfig.iconForTag("fanIcon", active));
        } else if (control instanceof Button) {
            Button button = (Button) control;
            button.setText(text.s(active ? AromaText.Key.FAN_OFF : AromaText.Key.FAN_ON));
            button.setTextColor(active ? Color.WHITE : PROTO_GREEN_DARK);
        }
        control.setBackground(ui.rounded(active ? PROTO_GREEN : Color.WHITE, ui.dp(999),
                Color.argb(184, 66, 215, 157)));
    }

    private void showDeviceMenu() {
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), 0);
        LinearLayout header = ui.row();
        TextView title = ui.text(text.s(AromaText.Key.MACHINE_MENU), 15, AromaUi.INK, true);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        List<CheckBox> menuCheckboxes = new ArrayList<>();
        content.addView(header);
        if (confirmedDevices.isEmpty()) {
            TextView empty = ui.text(text.s(AromaText.Key.NO_MACHINES), 13, AromaUi.MUTED, false);
            empty.setPadding(0, ui.dp(8), 0, ui.dp(12));
            content.addView(empty);
        } else {
            for (DiscoveredDevice device : confirmedDevices.values()) {
                content.addView(deviceMenuRow(device, menuCheckboxes));
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(text.s(AromaText.Key.MACHINE_DIALOG))
                .setView(content)
                .setPositiveButton(text.s(AromaText.Key.DONE), null)
                .show();
    }

    private void showListDeviceEditor(DiscoveredDevice device) {
        // List edits are allowed only for addresses still among the candidates.
        if (device == null || !autoConnectCandidates.containsKey(device.address)) {
            return;
        }
        showDeviceEditorDialog(device, listDisplayName(device),
                value -> saveListDeviceName(device, value));
    }

    private void showEditDeviceDialog(DiscoveredDevice device) {
        if (device == null) {
            return;
        }
        // This checks up front so the editor is not opened for a device that cannot be renamed
        // now.
        DeviceRenamePolicy.Decision renameDecision = DeviceRenamePolicy.decide(
                device,
                selectedDeviceAddress,
                connection != null && connection.isReady()
        );
        if (renameDecision == DeviceRenamePolicy.Decision.UNSUPPORTED) {
            updateHelper(text.renameUnsupported());
            appendLog("设备不支持改名：" + device.address);
            return;
        }
        if (renameDecision == DeviceRenamePolicy.Decision.HARDWARE_REQUIRES_READY) {
            updateHelper(text.renameRequiresCurrentMachine());
            appendLog("协议设备改名需要先连接就绪：" + device.address);
            return;
        }
        showDeviceEditorDialog(device, displayName(device), value -> saveEditedDeviceName(device, value));
    }

    /**
     * editingDevice and editingAvatarPreview exist only while this dialog is open. The avatar
     * picker and its result rely on them.
     */
    private void showDeviceEditorDialog(
            DiscoveredDevice device,
            String initialName,
            DeviceNameSaveAction onSave) {
        editingDevice = device;
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(6), ui.dp(8), ui.dp(6), 0);
        content.setGravity(Gravity.CENTER_HORIZONTAL);

        editingAvatarPreview = new FrameLayout(this);
        content.addView(editingAvatarPreview, new LinearLayout.LayoutParams(ui.dp(72), ui.dp(72)));
        refreshEditingAvatarPreview();

        Button changeAvatar = ui.secondaryButton(text.changeAvatarLabel());
        changeAvatar.setOnClickListener(view -> openDeviceAvatarPicker());
        LinearLayout.LayoutParams avatarButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ui.dp(42)
        );
        avatarButtonParams.setMargins(0, ui.dp(12), 0, ui.dp(18));
        content.addView(changeAvatar, avatarButtonParams);

        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(initialName);
        input.setSelectAllOnFocus(true);
        input.setTextSize(18);
        content.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ui.dp(52)
        ));

        new AlertDialog.Builder(this)
                .setTitle(text.editDeviceInfoTitle())
                .setView(content)
                .setPositiveButton(text.s(AromaText.Key.SAVE), (dialog, which) ->
                        onSave.save(input.getText().toString()))
                .setNegativeButton(text.s(AromaText.Key.CANCEL), null)
                .setOnDismissListener(dialog -> {
                    editingDevice = null;
                    editingAvatarPreview = null;
                })
                .show();
    }

    private void openDeviceAvatarPicker() {
        if (editingDevice == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // The persistable read grant lets the stored URI string be reopened later, not only during
        // this result.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            // The same request code must be used when matching the returned result. If no app can
            // handle the intent, this shows a message instead of crashing.
            startActivityForResult(intent, 703);
        } catch (Exception e) {
            updateHelper(text.feedbackPickerUnavailable());
        }
    }

    /**
     * Only acts while an editor dialog is open. Its dismiss listener clears editingDevice, so a
     * picker result that arrives after dismissal is ignored.
     */
    private void handleDeviceAvatarResult(Intent data) {
        if (editingDevice == null || data.getData() == null) {
            return;
        }
        Uri sourceUri = data.getData();
        takeFeedbackReadPermission(sourceUri, data);
        store.saveDeviceAvatarUri(editingDevice.address, sourceUri.toString());
        refreshEditingAvatarPreview();
        updateHelper(text.avatarUpdated());
        refreshDeviceAppearance();
    }

    private void refreshEditingAvatarPreview() {
        if (editingAvatarPreview == null || editingDevice == null) {
            return;
        }
        editingAvatarPreview.removeAllViews();
        editingAvatarPreview.addView(
                deviceAvatarView(editingDevice.address, ui.dp(72)),
                new FrameLayout.LayoutParams(ui.dp(72), ui.dp(72))
        );
    }

    private void saveEditedDeviceName(DiscoveredDevice device, String input) {
        String name = input == null ? "" : input.trim();
        if (name.isEmpty()) {
            updateHelper(text.s(AromaText.Key.NAME_REQUIRED));
            return;
        }
        // The decision is taken again at save time because the link may have dropped or changed
        // while the dialog was open.
        DeviceRenamePolicy.Decision renameDecision = DeviceRenamePolicy.decide(
                device,
                selectedDeviceAddress,
                connection != null && connection.isReady()
        );
        // A hardware rename goes only through renameCurrentDevice and skips the local save below.
        // Any decision not handled here falls through to a local display name.
        if (renameDecision == DeviceRenamePolicy.Decision.HARDWARE_PROTOCOL) {
            renameCurrentDevice(device, name);
            return;
        }
        if (renameDecision == DeviceRenamePolicy.Decision.HARDWARE_REQUIRES_READY) {
            updateHelper(text.renameRequiresCurrentMachine());
            appendLog("协议设备改名需要先连接就绪：" + device.address);
            return;
        }
        if (renameDecision == DeviceRenamePolicy.Decision.UNSUPPORTED) {
            updateHelper(text.renameUnsupported());
            appendLog("设备不支持改名：" + device.address);
            return;
        }
        saveLocalDeviceName(device, name);
    }

    private void saveListDeviceName(DiscoveredDevice device, String input) {
        String name = input == null ? "" : input.trim();
        if (name.isEmpty()) {
            updateHelper(text.s(AromaText.Key.NAME_REQUIRED));
            return;
        }
        saveLocalDeviceName(device, name);
    }

    private void saveLocalDeviceName(DiscoveredDevice device, String name) {
        store.saveDeviceName(device.address, name);
        // A pending hardware rename for this address is dropped, so the local name just saved is
        // what gets shown.
        pendingHardwareRenameNames.remove(device.address);
        updateSelectedDevice(currentSelectionLabel());
        updateHelper(text.localNameSaved());
        appendLog("本地展示名称已更新：" + device.address + " -> " + name);
        refreshDeviceAppearance();
    }

    private void refreshDeviceAppearance() {
        // Only the visible screen is redrawn.
        if (showingControlScreen) {
            renderControlScreen();
        } else {
            refreshDeviceListRows();
        }
    }

    private View deviceMenuRow(DiscoveredDevice device, List<CheckBox> menuCheckboxes) {
        LinearLayout row = ui.column();
        row.setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10));
        row.setBackground(ui.rounded(Color.rgb(248, 250, 252), ui.dp(16), Color.rgb(226, 232, 240)));

        LinearLayout top = ui.row();
        CheckBox checkbox = new CheckBox(this);
        checkbox.setTag(device.address);
        checkbox.setChecked(selectedDeviceAddresses.contains(device.address));
        checkbox.setOnClickListener(view -> {
            selectSingleDeviceAddress(device.address);
            loadScheduleForAddress(device.address);
            updateSelectedDevice(currentSelectionLabel());
            refreshDraftViews();
            // The shared checkbox list makes the menu single-select. Clicking one row checks it
            // and unchecks every other row.
            for (CheckBox item : menuCheckboxes) {
                item.setChecked(device.address.equals(item.getTag()));
            }
        });
        menuCheckboxes.add(checkbox);
        top.addView(checkbox, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));

        TextView name = ui.text(displayName(device), 15, AromaUi.INK, true);
        top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (canShowRenameEntry(device)) {
            Button rename = ui.secondaryButton(text.s(AromaText.Key.RENAME));
            rename.setOnClickListener(view -> showRenameDialog(device));
            top.addView(rename, new LinearLayout.LayoutParams(ui.dp(74), ui.dp(40)));
        }

        TextView meta = ui.text(device.address + " · " + signalLabel(device.rssi), 12, AromaUi.MUTED, false);
        // The 48 dp left padding matches the checkbox width, so the address line lines up under
        // the name.
        meta.setPadding(ui.dp(48), 0, 0, 0);
        row.addView(top);
        row.addView(meta);
        return ui.withMargins(row, 0, 0, 0, ui.dp(8));
    }

    private void showRenameDialog(DiscoveredDevice device) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(displayName(device));
        input.setSelectAllOnFocus(true);
        new AlertDialog.Builder(this)
                .setTitle(text.s(AromaText.Key.RENAME_TITLE))
                .setView(input)
                .setPositiveButton(text.s(AromaText.Key.SAVE), (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) {
                        updateHelper(text.s(AromaText.Key.NAME_REQUIRED));
                        return;
                    }
                    saveEditedDeviceName(device, name);
                })
                .setNegativeButton(text.s(AromaText.Key.CANCEL), null)
                .show();
    }

    private interface DeviceNameSaveAction {
        /**
         * The raw text from the dialog, which may be untrimmed or empty. Each implementation trims
         * and rejects it if empty.
         */
        void save(String provisionalName);
    }
}
