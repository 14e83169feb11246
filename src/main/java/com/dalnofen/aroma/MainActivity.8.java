package com.dalnofen.aroma;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.dalnofen.aroma.ble.BleConnection;
import com.dalnofen.aroma.ble.BleProtocol;
import com.dalnofen.aroma.ble.BleScanner;
import com.dalnofen.aroma.ble.DiscoveredDevice;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that drives BLE scanning, connecting and the control screen. It receives scanner and
 * connection callbacks, and keeps one command-confirmation slot shared by all device writes.
 */
public class MainActivity extends ComponentActivity implements BleScanner.Listener, BleConnection.Listener {
    private static final String TAG = "AromaApp";
    private static final int RC_BLE_PERMISSION = 701;

    private final Handler handler = new Handler();
    private final Deque<String> logLines;
    private final Map<String, DiscoveredDevice> confirmedDevices;
    private final List<View> deviceActionButtons = new ArrayList<>();
    private final List<String> failedAutoConnectAddresses;

    private AromaUi ui;
    private AromaText text;
    private LinearLayout controlLoadingOverlay;
    private TextView controlLoadingTextView;
    private TextView heroDeviceNameView;
    private TextView heroStatusView;
    private TextView helperView;
    private BleScanner scanner;
    private BleConnection connection;
    private DiagnosticsReporter diagnostics;
    private String lastReportedStatusIssue;

    private boolean scanStarted;
    private String selectedDeviceAddress;
    private String selectedDeviceName;
    private boolean autoConnectInFlight;
    private int discoveredDeviceCount;
    private long feedbackEventId;
    private String lastCommandName;
    private int lastCommandHead;
    private String waitingCommandName;
    private int waitingCommandHead;
    private boolean waitingForCommandConfirmation;
    private Runnable waitingCommandConfirmedAction;
    private Runnable waitingCommandTimeoutAction;
    private boolean parameterWriteInFlight;
    private boolean timeSyncedForCurrentConnection;
    private boolean scheduleReadbackRequestedForCurrentConnection;
    private int readyBackgroundCommandToken;
    private boolean multiDeviceApplyInFlight;
    private int reconnectAttempts;
    private boolean hasEverBeenReady;
    private AromaSchedule draftSchedule;

    private TextView controlTitleView;
    private Button controlRenameButton;
    private boolean showingControlScreen;
    private StoreScreenshotPreview storeScreenshotPreview = StoreScreenshotPreview.disabled();
    private final DeviceDetailLoadState detailLoadState = new DeviceDetailLoadState();

    private final Runnable emptyScanRetryRunnable;
    private final Runnable searchTimeoutRunnable;
    private final Runnable autoConnectNextRunnable;
    private final Runnable commandConfirmationTimeoutRunnable;

    /**
     * Immutable description of one image chosen for feedback; uri, name and type are passed on as
     * a diagnostics attachment.
     */
    private static final class FeedbackImage {
        final Uri uri;
        final String fileName;
        final String contentType;
        final long sizeBytes;

        FeedbackImage(Uri uri, String fileName, String contentType, long sizeBytes) {
            this.uri = uri;
            this.fileName = fileName;
            this.contentType = contentType;
            this.sizeBytes = sizeBytes;
        }
    }

    /**
     * A null key means a scan is running and the button should offer stop. The SCANNING key still
     * shows the plain search label.
     */
    private String searchButtonLabel() {
        AromaText.Key key = DeviceSearchAction.buttonKey(
                !missingPermissions().isEmpty(),
                isBluetoothEnabled(),
                isLocationServiceReadyForScan(),
                scanStarted
        );
        if (key == null) {
            return text.stopSearchLabel();
        }
        if (key == AromaText.Key.SCANNING) {
            return text.searchDeviceLabel();
        }
        return text.s(key);
    }

    private void requestBlePermissions() {
        List<String> missing = missingPermissions();
        if (missing.isEmpty()) {
            refreshPermissionState();
            appendLog("权限已经就绪。");
            return;
        }
        requestPermissions(missing.toArray(new String[0]), RC_BLE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_BLE_PERMISSION) {
            refreshPermissionState();
            appendLog("权限申请已返回。");
        }
    }

    /**
     * Android 12+ needs scan and connect permissions plus location; older versions scan with fine
     * location only.
     */
    private List<String> missingPermissions() {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addIfMissing(missing, Manifest.permission.BLUETOOTH_SCAN);
            addIfMissing(missing, Manifest.permission.BLUETOOTH_CONNECT);
            addLocationPermissionIfMissing(missing);
        } else {
            addIfMissing(missing, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return missing;
    }

    /**
     * If fine location is already granted, nothing is added. Otherwise coarse and fine are
     * requested together, since Android 12+ requires coarse alongside any fine location request.
     */
    private void addLocationPermissionIfMissing(List<String> missing) {
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        addIfMissing(missing, Manifest.permission.ACCESS_COARSE_LOCATION);
        addIfMissing(missing, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void addIfMissing(List<String> missing, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            missing.add(permission);
        }
    }

    /**
     * Helper text is chosen from the first matching substring. A message containing both the
     * failure and the not-enabled text shows the generic error.
     */
    private void appendLog(String message) {
        Log.d(TAG, message);
        if (message.contains("失败")) {
            updateHelper(text.s(AromaText.Key.ERROR_GENERIC));
        } else if (message.contains("未开启")) {
            updateHelper(text.s(AromaText.Key.HELP_BLUETOOTH));
        } else if (message.contains("缺少")) {
            updateHelper(text.s(AromaText.Key.HELP_PERMISSION));
        }
        // Keeps the ten most recent lines for the diagnostics context; the oldest is dropped
        // first.
        if (logLines.size() == 10) {
            logLines.removeFirst();
        }
        logLines.addLast(message);
    }

    private void updateScanStatus(String value) {
        updateHeroStatus(value);
    }

    private void updateSelectedDevice(String value) {
        selectedDeviceName = value;
        if (showingControlScreen && controlTitleView != null) {
            controlTitleView.setText(shortDeviceLabel(value));
        }
        if (heroDeviceNameView != null) {
            heroDeviceNameView.setText(shortDeviceLabel(value));
        }
    }

    private void updateConnectionStatus(String value) {
        updateHeroStatus(value);
    }

    private void updateHeroStatus(String value) {
        if (heroStatusView != null) {
            heroStatusView.setText(value);
        }
    }

    /**
     * Action controls work only when connected and the detail screen is not loading; 0.45 alpha
     * dims them otherwise.
     */
    private void updateConnectionReady(boolean ready) {
        boolean detailsReady = ready && !detailInteractionBlocked();
        for (View control : deviceActionButtons) {
            control.setEnabled(detailsReady);
            control.setAlpha(detailsReady ? 1.0f : 0.45f);
        }
        refreshControlButtons();
        refreshControlRenameEntry();
        updateConnectionStatus(text.s(ready ? AromaText.Key.CONNECTED_READY : AromaText.Key.CONNECTION_NOT_READY));
        if (ready) {
            setMainButtonState(text.s(AromaText.Key.CONNECTED_BUTTON), true);
            updateHelper(text.s(AromaText.Key.HELP_CONNECTED));
        }
    }

    /**
     * Loading blocks interaction only while the control screen is visible.
     */
    private boolean detailInteractionBlocked() {
        return showingControlScreen && detailLoadState.blocksInteraction();
    }

    private void refreshDetailLoadingState() {
        if (!showingControlScreen) {
            return;
        }
        boolean blocked = detailInteractionBlocked();
        if (controlLoadingOverlay != null) {
            controlLoadingOverlay.setVisibility(blocked ? View.VISIBLE : View.GONE);
        }
        if (controlLoadingTextView != null) {
            controlLoadingTextView.setText(text.scheduleReadbackLoadingMessage());
        }
        refreshControlRenameEntry();
        refreshDraftViews();
        if (connection != null) {
            // Screenshot preview mode counts as ready whatever the real connection state is.
            updateConnectionReady(storeScreenshotPreview.enabled() || connection.isReady());
        }
    }

    private void refreshControlRenameEntry() {
        if (controlRenameButton == null) {
            return;
        }
        boolean visible = shouldShowCurrentControlRenameEntry();
        // INVISIBLE rather than GONE keeps the button's space, so the title does not shift.
        controlRenameButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        controlRenameButton.setEnabled(visible && !detailInteractionBlocked());
        controlRenameButton.setAlpha(detailInteractionBlocked() ? 0.45f : 1.0f);
    }

    /**
     * Pending auto-connect steps and reconnects are cancelled and the link is dropped before
     * scanning, so no queued step reconnects while the new scan runs.
     */
    private void retryScan() {
        if (!canStartBleScan()) {
            refreshPermissionState();
            return;
        }
        handler.removeCallbacks(autoConnectNextRunnable);
        cancelAutoReconnect();
        connection.disconnect();
        scanner.stop();
        startScan();
    }

    /**
     * Returning to the foreground rescans only when no device is selected and nothing is
     * connected.
     */
    private void restartScanAfterForegroundReturn() {
        if (selectedDeviceAddress != null || connection.isReady()) {
            return;
        }
        if (!canStartBleScan()) {
            refreshPermissionState();
            return;
        }
        scanner.stop();
        startScan();
    }

    private boolean canStartBleScan() {
        return missingPermissions().isEmpty() && isBluetoothEnabled() && isLocationServiceReadyForScan();
    }

    private boolean isBluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * From API 28 the single location switch is checked; before that, either GPS or network
     * provider counts. A SecurityException is treated as not ready.
     */
    private boolean isLocationServiceReadyForScan() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return manager.isLocationEnabled();
            }
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return false;
        }
    }

    private void scheduleEmptyScanRetry() {
        cancelEmptyScanRetry();
        // Cancelling first keeps at most one retry pending; the retry fires 12 s later.
        handler.postDelayed(emptyScanRetryRunnable, 12000L);
    }

    private void cancelEmptyScanRetry() {
        handler.removeCallbacks(emptyScanRetryRunnable);
    }

    private void scheduleSearchTimeout() {
        cancelSearchTimeout();
        handler.postDelayed(searchTimeoutRunnable, DeviceSearchAction.maxSearchDurationMs());
    }

    private void cancelSearchTimeout() {
        handler.removeCallbacks(searchTimeoutRunnable);
    }

    /**
     * The timeout is ignored while connected or during an auto-connect, so an attempt in progress
     * is not cut short. The shown texts depend only on whether any device was found.
     */
    private void stopSearchAfterTimeout() {
        if (!scanStarted || connection.isReady() || autoConnectInFlight) {
            return;
        }
        scanner.stop();
        scanStarted = false;
        cancelEmptyScanRetry();
        updateScanStatus(discoveredDeviceCount > 0 ? text.s(AromaText.Key.SCANNED) : text.s(AromaText.Key.NO_DEVICE_FOUND));
        setMainButtonState(discoveredDeviceCount > 0 ? text.s(AromaText.Key.SCANNED) : text.s(AromaText.Key.SCANNED_NOT_FOUND), true);
        updateHelper(discoveredDeviceCount > 0 ? text.s(AromaText.Key.SCANNED) : text.s(AromaText.Key.HELP_NO_DEVICE));
        refreshListSearchState();
    }

    private void updateHelper(String value) {
        if (helperView != null) {
            helperView.setText(value);
        }
    }

    private void updateParameterFeedback(String value) {
        updateHelper(value);
    }

    private void reportIssue(String eventType, String severity, String message) {
        reportIssue(eventType, severity, message, null, selectedDeviceAddress);
    }

    /**
     * Does nothing when diagnostics is null. A passed businessContext is modified in place with
     * the candidate counts and the hashed device id.
     */
    private void reportIssue(String eventType, String severity, String message,
                             JSONObject businessContext, String rawDeviceId) {
        if (diagnostics == null) {
            return;
        }
        JSONObject business = businessContext == null ? new JSONObject() : businessContext;
        putJson(business, "candidate_count", discoveredDeviceCount);
        putJson(business, "failed_candidate_count", failedAutoConnectAddresses.size());
        putJson(business, "selected_device_hash", diagnostics.hashDeviceId(rawDeviceId));
        diagnostics.report(eventType, severity, message, business, currentDiagnosticContext(),
                null, rawDeviceId);
    }

    /**
     * Without a reporter, the failure is shown in both the feedback status and the helper. The
     * submitting state is set before the call and is expected to be cleared via
     * handleFeedbackResult.
     */
    private void reportUserFeedback(String note, List<FeedbackImage> pendingImages) {
        if (diagnostics == null) {
            String message = text.feedbackSubmitFailed("Diagnostics reporter is unavailable.");
            updateFeedbackStatus(message, AromaUi.DANGER);
            updateHelper(message);
            return;
        }
        JSONObject business = new JSONObject();
        putJson(business, "candidate_count", discoveredDeviceCount);
        putJson(business, "confirmed_device_count", confirmedDevices.size());
        putJson(business, "attachment_count", pendingImages.size());
        putJson(business, "screen", "home_bottom_feedback");
        List<DiagnosticsReporter.Attachment> attachments = new ArrayList<>();
        for (FeedbackImage image : pendingImages) {
            attachments.add(new DiagnosticsReporter.Attachment(image.uri, image.fileName, image.contentType));
        }
        setFeedbackSubmitting(true);
        diagnostics.submitUserFeedback(
                note,
                business,
                currentDiagnosticContext(),
                selectedDeviceAddress,
                feedbackEventId,
                attachments,
                result -> handleFeedbackResult(result, pendingImages)
        );
    }

    /**
     * Maps raw status text to a diagnostics event by substring; the first matching branch wins, so
     * order matters. A disconnect is reported only once the device has reached ready at least
     * once. Unmatched or blank messages are not reported.
     */
    private void reportConnectionStatusIssue(String message) {
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        String eventType = "";
        String severity = "warning";
        if (message.contains("Notify 开启失败")
                || message.contains("系统拒绝开启 Notify")
                || message.contains("系统拒绝写入 Notify 描述符")
                || message.contains("未找到 Notify 描述符")) {
            eventType = "ble_notify_failed";
            severity = "error";
        } else if (message.contains("服务发现失败")
                || message.contains("未找到可用的写入")
                || message.contains("未找到可用的写入或通知特征")) {
            eventType = "ble_service_resolution_failed";
        } else if (message.contains("设备已断开") && hasEverBeenReady) {
            eventType = "ble_disconnected_after_ready";
        } else if (message.startsWith("写入请求被系统拒绝")
                || message.contains("未写入：")
                || message.contains("无法写入")
                || message.contains("当前写入特征不支持写入")) {
            eventType = "command_write_rejected";
            severity = "error";
        } else if (message.contains("蓝牙连接失败")) {
            eventType = "ble_candidate_not_connected";
        }
        if (eventType.isEmpty()) {
            return;
        }
        // Only a repeat of the immediately previous event:message pair is suppressed; A, B, A
        // reports all three.
        String key = eventType + ":" + message;
        if (key.equals(lastReportedStatusIssue)) {
            return;
        }
        lastReportedStatusIssue = key;
        JSONObject business = new JSONObject();
        putJson(business, "raw_status", message);
        reportIssue(eventType, severity, message, business, selectedDeviceAddress);
    }

    /**
     * Called when a connection's ready-time work must start over. The token increments on every
     * reset, so a value captured before the reset no longer equals the current one.
     */
    private void resetReadyBackgroundCommandState() {
        timeSyncedForCurrentConnection = false;
        scheduleReadbackRequestedForCurrentConnection = false;
        clearPendingScheduleEchoSnapshot();
        readyBackgroundCommandToken++;
    }

    private JSONObject currentDiagnosticContext() {
        JSONObject context = new JSONObject();
        putJson(context, "scan_started", scanStarted);
        putJson(context, "connection_ready", connection != null && connection.isReady());
        putJson(context, "auto_connect_in_flight", autoConnectInFlight);
        putJson(context, "multi_device_apply_in_flight", multiDeviceApplyInFlight);
        putJson(context, "time_synced_for_current_connection", timeSyncedForCurrentConnection);
        putJson(context, "schedule_readback_requested_for_current_connection",
                scheduleReadbackRequestedForCurrentConnection);
        putJson(context, "ready_background_command_token", readyBackgroundCommandToken);
        putJson(context, "last_command_name", lastCommandName);
        putJson(context, "last_command_head", lastCommandHead);
        putJson(context, "waiting_command_name", waitingCommandName);
        putJson(context, "waiting_command_head", waitingCommandHead);
        putJson(context, "reconnect_attempts", reconnectAttempts);
        JSONArray recentLogs = new JSONArray();
        for (String line : logLines) {
            recentLogs.put(line);
        }
        putJson(context, "recent_logs", recentLogs);
        return context;
    }

    /**
     * Put failures are swallowed so building diagnostics never throws. With org.json a null value
     * removes the key, so a null lastCommandName is simply absent.
     */
    private void putJson(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * No new command should start while a write is outstanding or a confirmation is pending.
     */
    private boolean commandPipelineBusy() {
        return parameterWriteInFlight || waitingForCommandConfirmation;
    }

    /**
     * Only one command can wait for confirmation at a time; any earlier wait is dropped without
     * running its callbacks. The head is the first payload byte read as unsigned, so byte 0xA5
     * (-91) gives 165. An empty payload gives -1. The timeout fires after 5 s unless
     * confirmPendingCommand or a failure clears it first.
     */
    private void beginCommandConfirmation(String commandName, byte[] payload,
                                         Runnable onConfirmed, Runnable onTimeout) {
        clearPendingCommandConfirmation();
        waitingForCommandConfirmation = true;
        waitingCommandName = commandName;
        waitingCommandHead = payload.length == 0 ? -1 : payload[0] & 0xff;
        waitingCommandConfirmedAction = onConfirmed;
        waitingCommandTimeoutAction = onTimeout;
        handler.postDelayed(commandConfirmationTimeoutRunnable, 5000L);
    }

    private void clearPendingCommandConfirmation() {
        handler.removeCallbacks(commandConfirmationTimeoutRunnable);
        waitingForCommandConfirmation = false;
        waitingCommandName = "";
        waitingCommandHead = -1;
        waitingCommandConfirmedAction = null;
        waitingCommandTimeoutAction = null;
    }

    /**
     * Feedback whose head differs from the waiting command is ignored. State is cleared before the
     * callback runs, so the callback may begin a new confirmation without it being wiped.
     */
    private void confirmPendingCommand(int head) {
        if (!waitingForCommandConfirmation || waitingCommandHead != head) {
            return;
        }
        Runnable onConfirmed = waitingCommandConfirmedAction;
        clearPendingCommandConfirmation();
        if (onConfirmed != null) {
            onConfirmed.run();
        }
    }

    /**
     * Name and head are read for the report before clearing, because clearing resets them to ""
     * and -1. The timeout callback runs after clearing, so it sees an idle pipeline.
     */
    private void failPendingCommandConfirmation(String message) {
        if (!waitingForCommandConfirmation) {
            return;
        }
        Runnable onTimeout = waitingCommandTimeoutAction;
        String commandName = waitingCommandName;
        JSONObject business = new JSONObject();
        putJson(business, "command_name", commandName);
        putJson(business, "command_head", waitingCommandHead);
        reportIssue("command_write_rejected", "error", message, business, selectedDeviceAddress);
        clearPendingCommandConfirmation();
        appendLog(commandName + " 等待设备确认失败：" + message);
        if (onTimeout != null) {
            onTimeout.run();
        }
    }

    /**
     * Runs from the 5 s handler post. The flag check makes a late post a no-op once the wait has
     * been confirmed or failed.
     */
    private void handleCommandConfirmationTimeout() {
        if (!waitingForCommandConfirmation) {
            return;
        }
        Runnable onTimeout = waitingCommandTimeoutAction;
        String commandName = waitingCommandName;
        JSONObject business = new JSONObject();
        putJson(business, "command_name", commandName);
        putJson(business, "command_head", waitingCommandHead);
        reportIssue("command_no_feedback", "warning",
                "Command was accepted but no matching device feedback arrived.", business,
                selectedDeviceAddress);
        clearPendingCommandConfirmation();
        appendLog(commandName + " 等待设备确认超时。");
        if (onTimeout != null) {
            onTimeout.run();
        }
    }

    private Button compactScheduleButton(String label) {
        Button button = ui.secondaryButton(label);
        // Button carries both a TextView min width and a View minimum width; both are zeroed so
        // compact buttons can shrink to their text.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        return button;
    }

    /**
     * XOR toggles one day bit. A result of zero is rejected, so at least one day stays selected.
     * For example, mask 1 toggled with bit 1 gives 0.
     */
    private void toggleDraftWorkday(int dayBit) {
        int nextMask = draftSchedule.workdayMask ^ dayBit;
        if (nextMask == 0) {
            updateHelper(text.s(AromaText.Key.DAY_REQUIRED));
            appendLog("工作制草稿未更新：至少需要选择一天。");
            return;
        }
        setDraftWorkdayMask(nextMask);
    }

    private void setDraftWorkdayMask(int daysMask) {
        // The mask is sanitized before storing; the logged hex is the workday command built from
        // the stored mask.
        draftSchedule.workdayMask = AromaSchedule.sanitizeWorkdayMask(daysMask);
        refreshDraftViews();
        appendLog("已更新工作制草稿：" + draftWorkdayLabel()
                + " -> 0x" + BleProtocol.toHex(BleProtocol.workdayCommand(draftSchedule.workdayMask)));
    }

    private void refreshDraftViews() {
        refreshWorkdayButtons();
        refreshPeriodToggleViews();
        refreshPeriodEditorViews();
        refreshPeriodSummaryViews();
    }

}
