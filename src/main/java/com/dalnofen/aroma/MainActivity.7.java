package com.dalnofen.aroma;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.dalnofen.aroma.ble.BleConnection;
import com.dalnofen.aroma.ble.BleProtocol;
import com.dalnofen.aroma.ble.BleScanner;
import com.dalnofen.aroma.ble.DiscoveredDevice;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * Main screen that scans for machines, keeps a single selected target, and sends protocol commands
 * over the current BLE connection. Background commands after a connection becomes ready are
 * retried on the main-thread handler until the command pipeline is free.
 */
public class MainActivity extends ComponentActivity implements BleScanner.Listener, BleConnection.Listener {
    private static final int REQUEST_BLE_PERMISSIONS = 701;

    private boolean scanStarted;
    private boolean showingControlScreen;
    private String selectedDeviceAddress;
    private String selectedDeviceName;
    private int discoveredDeviceCount;
    private String lastReportedPermissionIssue;
    private boolean scheduleReadbackRequestedForCurrentConnection;
    private boolean timeSyncedForCurrentConnection;
    /**
     * Delayed ready-time retries carry the token they were posted with. Any retry whose token no
     * longer matches this value stops, so retries from an earlier connection never write to a
     * later one.
     */
    private int readyBackgroundCommandToken;

    private AromaStore store;
    private AromaText text;
    private BleConnection connection;

    private Button permissionButton;
    private Button listSearchButton;
    private ProgressBar deviceListProgress;
    private TextView oilRemainingView;
    private AromaSchedule usageEstimateSchedule;
    private AromaSchedule draftSchedule;

    private boolean powerOn;
    private boolean fanOn;

    private final Set<String> selectedDeviceAddresses;
    private final Map<String, DiscoveredDevice> confirmedDevices;
    private final Map<String, DiscoveredDevice> autoConnectCandidates;
    private final Map<String, String> pendingHardwareRenameNames;
    private final Handler handler = new Handler();

    private void renameCurrentDevice(DiscoveredDevice device, String deviceName) {
        DeviceRenamePolicy.Decision renameDecision = DeviceRenamePolicy.decide(
                device,
                selectedDeviceAddress,
                connection != null && connection.isReady()
        );
        // A local alias changes only the stored name. No BLE command is built or sent.
        if (renameDecision == DeviceRenamePolicy.Decision.LOCAL_ALIAS) {
            saveLocalDeviceName(device, deviceName);
            return;
        }

        byte[] command;
        try {
            // The name is checked against the protocol first. An invalid name stops here, before
            // any connection checks.
            command = BleProtocol.renameDeviceCommand(deviceName);
        } catch (IllegalArgumentException exception) {
            updateHelper(text.renameProtocolNameInvalid());
            appendLog("改名名称不符合硬件协议：" + exception.getMessage());
            return;
        }

        // A hardware rename goes only to the machine that is both selected and ready. Simulated
        // devices never receive the command.
        if (device.simulated || selectedDeviceAddress == null || !selectedDeviceAddress.equals(device.address) || !connection.isReady()) {
            updateHelper(text.renameRequiresCurrentMachine());
            appendLog("改名命令未下发，目标机器未连接就绪：" + device.address);
            return;
        }
        // Only one command may await device confirmation at a time.
        if (commandPipelineBusy()) {
            updateHelper(text.s(AromaText.Key.PARAM_BUSY));
            appendLog("改名命令已忽略：上一条命令仍在等待设备确认。");
            return;
        }

        rememberCommand("rename_device", command);
        appendLog("rename_device -> 0x" + BleProtocol.toHex(command));
        boolean written = connection.write(command);
        if (!written) {
            updateHelper(text.s(AromaText.Key.PARAM_REJECTED));
            return;
        }
        beginCommandConfirmation("rename_device", command, null, () -> updateHelper(text.s(AromaText.Key.ERROR_GENERIC)));
        // The local name and the pending hardware name are recorded only after the write succeeds.
        // displayName passes the pending name to the display policy, so the new name shows before
        // the device reports it.
        store.saveDeviceName(device.address, deviceName);
        pendingHardwareRenameNames.put(device.address, deviceName);
        updateSelectedDevice(currentSelectionLabel());
        updateHelper(text.renameCommandSent());
        appendLog("硬件改名命令已写出，本地展示名称已更新：" + device.address + " -> " + deviceName);
        refreshDeviceAppearance();
    }

    private void refreshUsageViews() {
        // Both the estimate schedule and the view may not exist yet, in which case nothing is
        // shown.
        if (usageEstimateSchedule == null || oilRemainingView == null) {
            return;
        }
        long oilChangedAt = store.oilChangedAt();
        long now = System.currentTimeMillis();
        double bottleMl = store.oilBottleMl();
        double oilPerHourMl = store.oilPerHourMl();
        double remaining = usageEstimateSchedule.remainingMlSince(oilChangedAt, now, bottleMl, oilPerHourMl);
        oilRemainingView.setText(formatOilValue(remaining));
    }

    private void confirmOilChange() {
        new AlertDialog.Builder(this)
                .setTitle(text.s(AromaText.Key.OIL_CHANGE))
                .setMessage(text.s(AromaText.Key.OIL_DIALOG_MESSAGE))
                .setPositiveButton(text.s(AromaText.Key.OIL_DIALOG_CONFIRM), (dialog, which) -> {
                    // The current time becomes the new start of the usage estimate.
                    store.resetOilEstimate(System.currentTimeMillis());
                    refreshUsageViews();
                    appendLog("已重置本地用量估算起点，剩余量按当前精油总量重新计算。");
                    updateHelper(text.s(AromaText.Key.OIL_RESET_HELP));
                })
                .setNegativeButton(text.s(AromaText.Key.CANCEL), null)
                .show();
    }

    private void confirmFactoryReset() {
        // The reset dialog is offered only while the connection is ready.
        if (!connection.isReady()) {
            updateHelper(text.s(AromaText.Key.CONNECTION_NOT_READY));
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(text.s(AromaText.Key.FACTORY_RESET))
                .setMessage(text.s(AromaText.Key.FACTORY_RESET_DIALOG_MESSAGE))
                .setPositiveButton(text.s(AromaText.Key.FACTORY_RESET_DIALOG_CONFIRM), (dialog, which) -> {
                    sendControlCommand("reset");
                    updateHelper(text.s(AromaText.Key.FACTORY_RESET_HELP));
                })
                .setNegativeButton(text.s(AromaText.Key.CANCEL), null)
                .show();
    }

    private String profileSummaryLabel() {
        StringBuilder summary = new StringBuilder();
        // Numbers use each period's 1-based position in the full array, so disabled periods leave
        // gaps. For example, periods 1 and 3 enabled produce "1 …；3 …".
        for (int index = 0; index < draftSchedule.periods.length; index++) {
            AromaSchedule.Period period = draftSchedule.periods[index];
            if (!period.enabled) {
                continue;
            }
            if (summary.length() > 0) {
                summary.append("；");
            }
            summary.append(index + 1)
                    .append(" ")
                    .append(text.sprayDurationLabel())
                    .append(" ")
                    .append(durationLabel(period.spraySeconds))
                    .append(" / ")
                    .append(text.pauseDurationLabel())
                    .append(" ")
                    .append(durationLabel(period.pauseSeconds));
        }
        // When no period is enabled, the empty-profile text is shown.
        if (summary.length() == 0) {
            return text.s(AromaText.Key.EMPTY_PROFILE);
        }
        return summary.toString();
    }

    private String periodSummaryLabel(int periodIndex) {
        // An out-of-range index yields the empty-period text instead of throwing.
        if (periodIndex < 0 || periodIndex >= draftSchedule.periods.length) {
            return text.s(AromaText.Key.EMPTY_PERIOD);
        }
        AromaSchedule.Period period = draftSchedule.periods[periodIndex];
        if (!period.enabled) {
            return text.s(AromaText.Key.PERIOD_DISABLED);
        }
        return timeLabel(period.startHour, period.startMinute)
                + "-"
                + timeLabel(period.endHour, period.endMinute)
                + " · "
                + text.sprayDurationLabel()
                + " "
                + durationLabel(period.spraySeconds)
                + " / "
                + text.pauseDurationLabel()
                + " "
                + durationLabel(period.pauseSeconds);
    }

    private String selectedTargetsLabel() {
        // Collapses the set to its first element before counting, so the count here is 0 or 1.
        keepSingleSelectedAddress();
        int count = selectedDeviceAddresses.size();
        // With nothing selected, the connected address still counts as the target.
        if (count == 0 && selectedDeviceAddress != null) {
            count = 1;
        }
        if (count <= 0) {
            return text.s(AromaText.Key.CURRENT_MACHINE);
        }
        if (count == 1) {
            String address = selectedDeviceAddresses.isEmpty() ? selectedDeviceAddress : selectedDeviceAddresses.iterator().next();
            DiscoveredDevice device = deviceForAddress(address);
            return device == null ? address : displayName(device);
        }
        return text.machineCount(count);
    }

    private String singleSelectedAddress() {
        keepSingleSelectedAddress();
        if (selectedDeviceAddresses.size() != 1) {
            return null;
        }
        return selectedDeviceAddresses.iterator().next();
    }

    private void normalizeSelectedTargetsForCurrentSession() {
        keepSingleSelectedAddress();
        // Filtering runs only when some devices are confirmed. An empty confirmed map leaves the
        // selection untouched, and simulated devices are always dropped.
        if (!confirmedDevices.isEmpty()) {
            Set<String> knownAddresses = new LinkedHashSet<>();
            for (DiscoveredDevice device : confirmedDevices.values()) {
                if (!device.simulated) {
                    knownAddresses.add(device.address);
                }
            }
            selectedDeviceAddresses.retainAll(knownAddresses);
        }
        // If filtering emptied the selection, fall back to the connected machine, but only while
        // the link is ready.
        if (selectedDeviceAddresses.isEmpty() && selectedDeviceAddress != null && connection.isReady()) {
            selectSingleDeviceAddress(selectedDeviceAddress);
        }
        keepSingleSelectedAddress();
        updateSelectedDevice(currentSelectionLabel());
    }

    private String currentSelectionLabel() {
        if (selectedDeviceAddresses.isEmpty()) {
            if (selectedDeviceAddress != null) {
                // With no explicit selection, the connected address is labelled from its scan
                // result, or else from selectedDeviceName.
                DiscoveredDevice current = autoConnectCandidates.get(selectedDeviceAddress);
                return current == null ? selectedDeviceName : displayName(current);
            }
            return text.s(AromaText.Key.NO_DEVICE);
        }
        if (selectedDeviceAddresses.size() == 1) {
            String address = selectedDeviceAddresses.iterator().next();
            DiscoveredDevice device = deviceForAddress(address);
            return device == null ? address : displayName(device);
        }
        return text.selectedCount(selectedDeviceAddresses.size());
    }

    private String displayName(DiscoveredDevice device) {
        String localName = store.displayName(device.address, null);
        String deviceName = DeviceDisplayNamePolicy.displayName(
                device,
                localName,
                pendingHardwareRenameNames.get(device.address)
        );
        return visibleDeviceName(deviceName);
    }

    private String labelForAddress(String address) {
        DiscoveredDevice device = deviceForAddress(address);
        if (device != null) {
            return displayName(device) + " (" + address + ")";
        }
        // For an unknown device, the stored name is used, with the address as its default.
        return visibleDeviceName(store.displayName(address, address)) + " (" + address + ")";
    }

    private DiscoveredDevice deviceForAddress(String address) {
        // Confirmed devices take priority over scan candidates.
        DiscoveredDevice confirmed = confirmedDevices.get(address);
        if (confirmed != null) {
            return confirmed;
        }
        return autoConnectCandidates.get(address);
    }

    private boolean canShowCurrentRenameEntry() {
        // A missing or blank current address never shows the rename entry.
        if (selectedDeviceAddress == null || selectedDeviceAddress.trim().isEmpty()) {
            return false;
        }
        return canShowRenameEntry(deviceForAddress(selectedDeviceAddress));
    }

    private boolean shouldShowCurrentControlRenameEntry() {
        return DeviceRenamePolicy.shouldShowControlRenameEntry(
                showingControlScreen,
                deviceForAddress(selectedDeviceAddress),
                selectedDeviceAddress,
                connection != null && connection.isReady()
        );
    }

    private boolean canShowRenameEntry(DiscoveredDevice device) {
        return DeviceRenamePolicy.canShowRenameEntry(
                device,
                selectedDeviceAddress,
                connection != null && connection.isReady()
        );
    }

    private void confirmCurrentDevice() {
        if (selectedDeviceAddress == null) {
            return;
        }
        DiscoveredDevice scanned = autoConnectCandidates.get(selectedDeviceAddress);
        DiscoveredDevice device = scanned == null
                ? new DiscoveredDevice(store.displayName(selectedDeviceAddress, "BT_CLEAN"), selectedDeviceAddress, -100, false)
                : scanned;
        confirmedDevices.put(selectedDeviceAddress, device);
        selectSingleDeviceAddress(selectedDeviceAddress);
        updateSelectedDevice(currentSelectionLabel());
        refreshDeviceListRows();
    }

    private void selectSingleDeviceAddress(String address) {
        selectedDeviceAddresses.clear();
        // A null or blank address clears the selection. Addresses are stored trimmed, and the
        // result is persisted either way.
        if (address != null && !address.trim().isEmpty()) {
            selectedDeviceAddresses.add(address.trim());
        }
        store.saveSelectedAddresses(selectedDeviceAddresses);
    }

    private void keepSingleSelectedAddress() {
        // Keeps the first address in iteration order and drops the rest. The store is written only
        // when something was actually dropped.
        if (selectedDeviceAddresses.size() <= 1) {
            return;
        }
        String address = selectedDeviceAddresses.iterator().next();
        selectedDeviceAddresses.clear();
        selectedDeviceAddresses.add(address);
        store.saveSelectedAddresses(selectedDeviceAddresses);
    }

    private String visibleDeviceName(String deviceName) {
        // Any name containing "BT_CLEAN" anywhere is replaced by the generic name.
        if (deviceName == null || deviceName.trim().isEmpty() || deviceName.contains("BT_CLEAN")) {
            return text.genericDeviceName();
        }
        return deviceName;
    }

    private String shortDeviceLabel(String label) {
        if (label == null || label.trim().isEmpty()) {
            return text.s(AromaText.Key.NO_DEVICE);
        }
        int index = label.indexOf(" (");
        // Strips a trailing " (address)". For example, "Desk (11:22)" becomes "Desk". A label that
        // starts with " (" is returned unchanged.
        if (index > 0) {
            return label.substring(0, index);
        }
        return label;
    }

    private void sendControlCommand(String commandName) {
        if (commandPipelineBusy()) {
            updateHelper(text.s(AromaText.Key.PARAM_BUSY));
            appendLog("控制命令已忽略：上一条命令仍在等待设备确认。");
            return;
        }
        byte[] command = buildCommand(commandName);
        rememberCommand(commandName, command);
        appendLog(commandName + " -> 0x" + BleProtocol.toHex(command));
        boolean written = connection.write(command);
        if (!written) {
            updateHelper(text.s(AromaText.Key.PARAM_REJECTED));
            return;
        }
        updateHelper(text.s(AromaText.Key.STATUS_SENT));
        // Local power and fan state follows the write being accepted, not the device's
        // confirmation.
        applyLocalControlIntent(commandName);
    }

    private void applyLocalControlIntent(String commandName) {
        // Commands other than the four toggles, such as "reset", leave the button state unchanged.
        boolean changed = true;
        switch (commandName) {
            case "power_on":
                powerOn = true;
                break;
            case "power_off":
                powerOn = false;
                break;
            case "fan_on":
                fanOn = true;
                break;
            case "fan_off":
                fanOn = false;
                break;
            default:
                changed = false;
                break;
        }
        if (changed) {
            refreshControlButtons();
        }
    }

    /**
     * Unlike sendControlCommand, this has no busy check and no local state update.
     */
    private void logCommand(String commandName) {
        byte[] command = buildCommand(commandName);
        rememberCommand(commandName, command);
        appendLog(commandName + " -> 0x" + BleProtocol.toHex(command));
        boolean written = connection.write(command);
        if (!written) {
            updateHelper(text.s(AromaText.Key.PARAM_REJECTED));
        }
    }

    private void requestDeviceEchoAfterReady() {
        if (!connection.isReady()) {
            return;
        }
        byte[] readCommand = buildCommand("read_time");
        // Stored under "read_echo" even though the bytes come from "read_time".
        rememberCommand("read_echo", readCommand);
        appendLog("auto_read_echo -> 0x" + BleProtocol.toHex(readCommand));
        boolean written = connection.write(readCommand);
        // The echo snapshot starts only if the bytes were actually written. Otherwise any snapshot
        // from an earlier attempt is cleared.
        if (written) {
            beginPendingScheduleEchoSnapshot();
        } else {
            clearPendingScheduleEchoSnapshot();
        }
        updateHelper(text.s(written ? AromaText.Key.HELP_CONNECTED : AromaText.Key.PARAM_REJECTED));
    }

    private void requestMachineScheduleReadback(String reason) {
        if (!showingControlScreen || !connection.isReady()) {
            return;
        }
        if (commandPipelineBusy()) {
            // Retried every 700 ms while a command is still awaiting confirmation. This has no
            // token; the loop ends only when the control screen is left or the connection is not
            // ready.
            handler.postDelayed(() -> requestMachineScheduleReadback(reason), 700L);
            return;
        }
        appendLog(reason);
        scheduleReadbackRequestedForCurrentConnection = true;
        requestDeviceEchoAfterReady();
    }

    private void requestReadyScheduleReadback(int readyToken) {
        if (readyToken != readyBackgroundCommandToken || !connection.isReady() || scheduleReadbackRequestedForCurrentConnection) {
            return;
        }
        if (BleCommandWritePolicy.shouldRequestReadyScheduleReadback(
                scheduleReadbackRequestedForCurrentConnection,
                connection.isReady(),
                timeSyncedForCurrentConnection,
                commandPipelineBusy())) {
            scheduleReadbackRequestedForCurrentConnection = true;
            requestDeviceEchoAfterReady();
            return;
        }
        // Keeps polling every 700 ms until the policy allows the readback or one of the guards
        // above ends the loop.
        handler.postDelayed(() -> requestReadyScheduleReadback(readyToken), 700L);
    }

    private void syncPhoneTimeAfterReady(int readyToken) {
        if (readyToken != readyBackgroundCommandToken || timeSyncedForCurrentConnection || !connection.isReady()) {
            return;
        }
        if (BleCommandWritePolicy.shouldDeferReadyTimeSync(
                timeSyncedForCurrentConnection,
                connection.isReady(),
                commandPipelineBusy())) {
            // Re-posts itself every 700 ms while the policy says to wait. It stops once the token
            // changes, the sync is done, or the link drops.
            handler.postDelayed(() -> syncPhoneTimeAfterReady(readyToken), 700L);
            return;
        }
        byte[] command = buildCommand("sync_time");
        rememberCommand("sync_time", command);
        appendLog("auto_sync_time -> 0x" + BleProtocol.toHex(command));
        boolean written = connection.write(command);
        if (written) {
            // The flag is set only when the write is accepted. After a rejected write it stays
            // false, so a later call with the same token can try the sync again.
            timeSyncedForCurrentConnection = true;
            // The readback is queued 900 ms after the time sync is written, so the sync always
            // goes out first. It carries the same token, so it dies with this connection.
            handler.postDelayed(() -> requestReadyScheduleReadback(readyToken), 900L);
            updateHelper(text.s(AromaText.Key.HELP_CONNECTED));
        } else {
            updateHelper(text.s(AromaText.Key.PARAM_REJECTED));
        }
    }

    private byte[] buildCommand(String commandName) {
        if ("sync_time".equals(commandName)) {
            Calendar now = Calendar.getInstance();
            // Calendar counts Sunday as 1; the protocol expects a zero-based weekday.
            int day = now.get(Calendar.DAY_OF_WEEK) - 1;
            // For example, a Wednesday (DAY_OF_WEEK 4) at 14:05:09 is sent as day 3, 14, 5, 9.
            return BleProtocol.syncTimeCommand(day, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        }
        // Every name except sync_time maps to a fixed byte sequence.
        return BleProtocol.fixedCommand(commandName);
    }

    private void refreshPermissionState() {
        List<String> missing = missingPermissions();
        if (!missing.isEmpty()) {
            updateHeroStatus(text.s(AromaText.Key.PERMISSION_WAIT));
            setMainButtonState(text.s(AromaText.Key.PERMISSION_BUTTON), true);
            updateScanStatus(text.s(AromaText.Key.SCAN_WAIT_PERMISSION));
            updateHelper(text.s(AromaText.Key.HELP_PERMISSION));
            refreshDeviceListRows();
            String issueKey = missing.toString();
            // An issue is reported once per distinct set of missing permissions. Repeated
            // refreshes with the same set stay silent.
            if (!issueKey.equals(lastReportedPermissionIssue)) {
                lastReportedPermissionIssue = issueKey;
                JSONObject context = new JSONObject();
                putJson(context, "missing_permissions", issueKey);
                reportIssue("permission_missing", "warning", "Required BLE permissions are missing.", context, null);
            }
            return;
        }

        // The checks run in order: permissions, then Bluetooth, then location. Each failing step
        // stops before any scan is started.
        if (!isBluetoothEnabled()) {
            updateHeroStatus(text.s(AromaText.Key.BLUETOOTH_WAIT));
            setMainButtonState(text.s(AromaText.Key.BLUETOOTH_BUTTON), true);
            updateScanStatus(text.s(AromaText.Key.SCAN_WAIT_BLUETOOTH));
            updateHelper(text.s(AromaText.Key.HELP_BLUETOOTH));
            scanStarted = false;
            refreshDeviceListRows();
            return;
        }
        if (!isLocationServiceReadyForScan()) {
            updateHeroStatus(text.s(AromaText.Key.LOCATION_WAIT));
            setMainButtonState(text.s(AromaText.Key.LOCATION_BUTTON), true);
            updateScanStatus(text.s(AromaText.Key.SCAN_WAIT_LOCATION));
            updateHelper(text.s(AromaText.Key.HELP_LOCATION));
            scanStarted = false;
            refreshDeviceListRows();
            return;
        }

        updateHeroStatus(text.s(AromaText.Key.PERMISSION_READY));
        // The main button label changes only while not connected and nothing has been found, so a
        // list in progress keeps its state.
        if (!connection.isReady() && discoveredDeviceCount == 0) {
            setMainButtonState(text.s(scanStarted ? AromaText.Key.PERMISSION_READY_SCANNING : AromaText.Key.PERMISSION_READY), true);
        }
        // A scan is started at most once until a failing check above resets scanStarted.
        if (!scanStarted) {
            startScan();
        }
    }

    private void startAutomaticEntryFlow() {
        List<String> missing = missingPermissions();
        if (!missing.isEmpty()) {
            // The request code lets the permission result callback recognise this request.
            requestPermissions(missing.toArray(new String[0]), REQUEST_BLE_PERMISSIONS);
            return;
        }
        refreshPermissionState();
    }

    private void handleMainStateButton() {
        handleSearchStartRequest();
    }

    private void setMainButtonState(String label, boolean enabled) {
        if (listSearchButton != null) {
            // The list button always shows searchButtonLabel. The label parameter applies only to
            // permissionButton.
            listSearchButton.setText(searchButtonLabel());
            listSearchButton.setEnabled(enabled);
            listSearchButton.setAlpha(enabled ? 1f : 0.72f);
        }
        if (deviceListProgress != null) {
            deviceListProgress.setVisibility(scanStarted ? View.VISIBLE : View.INVISIBLE);
        }
        if (permissionButton == null) {
            return;
        }
        permissionButton.setText(label);
        permissionButton.setEnabled(enabled);
        permissionButton.setAlpha(enabled ? 1f : 0.72f);
    }

    private void refreshListSearchState() {
        if (listSearchButton != null) {
            listSearchButton.setText(searchButtonLabel());
        }
        if (deviceListProgress != null) {
            deviceListProgress.setVisibility(scanStarted ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
