package com.dalnofen.aroma;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;

import com.dalnofen.aroma.ble.BleConnection;
import com.dalnofen.aroma.ble.BleScanner;
import com.dalnofen.aroma.ble.DiscoveredDevice;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * Scanner and connection callbacks can arrive off the UI thread; each one hands its work to
 * runOnUiThread before touching views or state.
 */
public class MainActivity extends ComponentActivity implements BleScanner.Listener, BleConnection.Listener {
    private static final int REQUEST_BLE_PERMISSIONS = 701;
    private static final int REQUEST_FEEDBACK_IMAGES = 702;
    private static final int REQUEST_DEVICE_AVATAR = 703;
    private static final int MAX_FEEDBACK_IMAGES = 3;
    private static final int MAX_LOG_LINES = 10;
    private static final long AUTO_RECONNECT_BASE_DELAY_MS = 2500L;
    private static final int MAX_AUTO_RECONNECT_ATTEMPTS = 2;
    private static final long EMPTY_SCAN_RETRY_MS = 12_000L;
    private static final long AUTO_CONNECT_TIMEOUT_MS = 9000L;
    private static final long AUTO_CONNECT_RETRY_BASE_DELAY_MS = 1500L;
    private static final int MAX_AUTO_CONNECT_RETRIES = 1;
    private static final long AUTO_CONNECT_NEXT_DELAY_MS = 1800L;
    private static final long COMMAND_CONFIRM_TIMEOUT_MS = 5000L;
    private static final long COMMAND_CONFIRM_CHAIN_DELAY_MS = 250L;
    private static final long USAGE_REFRESH_MS = 60_000L;
    private static final int MAX_EMPTY_SCAN_RETRIES = 2;
    private static final int PROTO_CYAN = Color.rgb(67, 196, 207);
    private static final int PROTO_GREEN = Color.rgb(66, 215, 157);
    private static final int PROTO_GREEN_DARK = Color.rgb(32, 181, 123);
    private static final int PROTO_ORANGE = Color.rgb(251, 140, 0);
    private static final int PROTO_GOLD = Color.rgb(217, 144, 24);
    private static final int PROTO_BLUE_TEXT = Color.rgb(37, 136, 207);
    private static final int PROTO_SCREEN = Color.rgb(233, 238, 242);
    private static final int PROTO_HERO = Color.rgb(223, 229, 234);
    private static final int PROTO_LINE = Color.rgb(227, 231, 236);
    private static final int SYSTEM_BAR_DARK_SCRIM = Color.rgb(6, 17, 31);
    // Weekday bit flags, Monday first; Sunday maps to bit value 1.
    private static final int[] WORKDAY_BITS = {2, 4, 8, 16, 32, 64, 1};

    private AromaUi ui;
    private AromaStore store;
    private AromaText text;
    private BleScanner scanner;
    private BleConnection connection;
    private DiagnosticsReporter diagnostics;
    private StoreScreenshotPreview storeScreenshotPreview = StoreScreenshotPreview.disabled();

    private TextView helperView;
    private Button permissionButton;
    private Button listSearchButton;
    private Button nearbyDevicesButton;
    private Button recentDevicesButton;
    private LinearLayout deviceListRowsContainer;
    private ProgressBar deviceListProgress;
    private LinearLayout controlLoadingOverlay;
    private TextView controlLoadingTextView;
    private LinearLayout feedbackImagesContainer;
    private EditText feedbackInput;
    private TextView feedbackStatusView;
    private Button feedbackPickButton;
    private AlertDialog feedbackDialog;
    private FrameLayout editingAvatarPreview;
    private LinearLayout rootContainer;
    private TextView controlTitleView;
    private Button controlRenameButton;
    private TextView heroStatusView;
    private TextView heroDeviceNameView;
    private TextView oilRemainingView;
    private EditText oilBottleInput;
    private EditText oilPerHourInput;
    private final TextView[] periodSummaryViews = new TextView[3];
    private final DeviceDetailLoadState detailLoadState = new DeviceDetailLoadState();
    /**
     * Created on the thread that builds the activity, so every posted runnable runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private final List<View> deviceActionButtons = new ArrayList<>();
    private final List<Button> workdayButtons = new ArrayList<>();
    private final List<View> powerButtons = new ArrayList<>();
    private final List<View> fanButtons = new ArrayList<>();
    private final Button[] periodToggleButtons = new Button[3];
    private final Button[][] periodTimeButtons = new Button[3][2];
    private final Button[][] periodDurationButtons = new Button[3][2];
    private final View[] periodBodyViews = new View[3];
    private final List<FeedbackImage> feedbackImages = new ArrayList<>();
    private final Deque<String> logLines = new ArrayDeque<>();
    private final Set<String> renderedDeviceAddresses = new HashSet<>();
    /**
     * Insertion-ordered, so iteration follows the order in which devices were added.
     */
    private final Map<String, DiscoveredDevice> autoConnectCandidates = new LinkedHashMap<>();
    private final Map<String, DiscoveredDevice> confirmedDevices = new LinkedHashMap<>();
    private final Map<String, String> pendingHardwareRenameNames = new LinkedHashMap<>();
    private final Set<String> selectedDeviceAddresses = new LinkedHashSet<>();
    private final List<String> failedAutoConnectAddresses = new ArrayList<>();

    private AromaSchedule draftSchedule;
    private AromaSchedule savedSchedule;
    private AromaSchedule usageEstimateSchedule;
    private DiscoveredDevice editingDevice;
    private String selectedDeviceName = "";
    private String lastCommandName = "";
    private String lastCommandHex = "";
    private int lastCommandHead = -1;
    private String waitingCommandName = "";
    private int waitingCommandHead = -1;
    private boolean powerOn;
    private boolean fanOn;
    /**
     * Only the first of the three periods starts expanded.
     */
    private final boolean[] periodExpanded = {true, false, false};
    private boolean hasEverBeenReady;
    private boolean deviceListEditing;
    private boolean scheduleReadbackRequestedForCurrentConnection;
    private boolean timeSyncedForCurrentConnection;
    private boolean resumedOnce;
    private long feedbackEventId;
    private boolean feedbackSubmitting;
    private boolean scanStarted;
    private boolean reconnectScheduled;
    private boolean autoConnectInFlight;
    private boolean multiDeviceApplyInFlight;
    private boolean waitingForCommandConfirmation;
    private DeviceScheduleEchoSnapshot pendingScheduleEchoSnapshot;
    private String pendingScheduleEchoSnapshotAddress;
    private String selectedDeviceAddress;
    private String autoConnectingAddress;
    private String loadedScheduleAddress;
    private int discoveredDeviceCount;
    private int reconnectAttempts;
    private int emptyScanRestartCount;
    private int autoConnectRetryCount;
    private int candidateConnectToken;
    private int readyBackgroundCommandToken;
    private int safeInsetTop;
    private int safeInsetBottom;
    private final Deque<String> pendingApplyAddresses = new ArrayDeque<>();
    private byte[][] pendingApplyPayloads;
    private String[] pendingApplyCommandNames;
    private String applyingAddress;
    private boolean reportedNoDeviceForSession;
    private boolean reportedCandidatesFailedForSession;
    private String lastReportedStatusIssue = "";
    private String lastReportedPermissionIssue = "";
    private boolean parameterWriteInFlight;
    private int parameterWriteToken;

    private boolean showingControlScreen;

    private boolean showingNearbyDevices = true;

    /**
     * Reschedules itself every USAGE_REFRESH_MS (60 s). It stops only when onDestroy clears the
     * handler.
     */
    private final Runnable usageRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshUsageViews();
            handler.postDelayed(this, USAGE_REFRESH_MS);
        }
    };

    private final Runnable autoReconnectRunnable = () -> {
        // The flag is cleared first so that a failure during this attempt can schedule the next
        // one.
        reconnectScheduled = false;
        if (selectedDeviceAddress == null || connection.isReady()) {
            return;
        }
        reconnectAttempts++;
        resetReadyBackgroundCommandState();
        // The "/2" is written out by hand and matches MAX_AUTO_RECONNECT_ATTEMPTS; if the constant
        // changes, this text must change with it.
        updateConnectionStatus(text.s(AromaText.Key.STATUS_CONNECTING) + " (" + reconnectAttempts + "/2)");
        updateHelper(text.s(AromaText.Key.STATUS_CONNECTING));
        connection.connect(selectedDeviceAddress);
    };

    /**
     * Restarts an empty scan at most MAX_EMPTY_SCAN_RETRIES times, and only while scanning has
     * found nothing and no connection is selected, ready or in progress. After that it shows the
     * not-found state and reports it once per session.
     */
    private final Runnable emptyScanRetryRunnable = () -> {
        if (!scanStarted || discoveredDeviceCount > 0 || selectedDeviceAddress != null || connection.isReady()
                || autoConnectInFlight) {
            return;
        }
        if (!canStartBleScan()) {
            refreshPermissionState();
            return;
        }
        if (emptyScanRestartCount >= MAX_EMPTY_SCAN_RETRIES) {
            updateScanStatus(text.s(AromaText.Key.NO_DEVICE_FOUND));
            setMainButtonState(text.s(AromaText.Key.SCANNED_NOT_FOUND), true);
            updateHelper(text.s(AromaText.Key.HELP_NO_DEVICE));
            if (!reportedNoDeviceForSession) {
                reportedNoDeviceForSession = true;
                JSONObject business = new JSONObject();
                putJson(business, "empty_scan_retries", emptyScanRestartCount);
                reportIssue("ble_scan_no_device", "warning", "No real BLE device was found after retries.", business, null);
            }
            return;
        }
        emptyScanRestartCount++;
        // The running scan is stopped before a new session starts, so two scans never overlap.
        scanner.stop();
        startScanSession();
    };

    private final Runnable searchTimeoutRunnable = this::stopSearchAfterTimeout;
    private final Runnable autoConnectNextRunnable = () -> connectNextCandidate(false);
    private final Runnable autoConnectRetryRunnable = this::retryAutoConnectCandidate;
    private final Runnable scheduleEchoSnapshotTimeoutRunnable = this::finishPendingScheduleEchoSnapshot;
    private final Runnable commandConfirmationTimeoutRunnable = this::handleCommandConfirmationTimeout;
    private Runnable waitingCommandConfirmedAction;
    private Runnable waitingCommandTimeoutAction;
    private final Runnable autoConnectTimeoutRunnable = () -> {
        if (connection.isReady()) {
            return;
        }
        // A batch apply takes priority over auto-connect: the timed-out target is reported,
        // dropped and skipped, and the next target is tried without any retry.
        if (multiDeviceApplyInFlight && applyingAddress != null) {
            String timedOutAddress = applyingAddress;
            appendLog("批量应用连接超时：" + timedOutAddress);
            JSONObject business = new JSONObject();
            putJson(business, "flow", "multi_device_apply");
            reportIssue("ble_connection_timeout", "error", "Timed out while connecting selected target.", business,
                    timedOutAddress);
            connection.disconnect();
            connectNextApplyTarget();
            return;
        }
        if (!autoConnectInFlight) {
            return;
        }
        // A retry is tried first; the failure is reported and the candidate marked failed only
        // when no retry could be scheduled.
        if (!scheduleAutoConnectRetry("连接超时")) {
            JSONObject business = new JSONObject();
            putJson(business, "flow", "auto_connect");
            reportIssue("ble_connection_timeout", "warning", "Timed out while connecting candidate device.", business,
                    autoConnectingAddress);
            connection.disconnect();
            markAutoConnectFailed("连接超时");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // System bars are made transparent with a dark scrim before the content view is set.
        EdgeToEdge.enable(
                this,
                SystemBarStyle.light(Color.TRANSPARENT, SYSTEM_BAR_DARK_SCRIM),
                SystemBarStyle.light(Color.TRANSPARENT, SYSTEM_BAR_DARK_SCRIM));
        super.onCreate(savedInstanceState);
        // Installed before the rest of setup, so a crash during setup is also captured.
        DiagnosticsReporter.installCrashHandler(getApplicationContext());
        ui = new AromaUi(this);
        store = new AromaStore(this);
        Intent launchIntent = getIntent();
        // A missing launch intent is treated as no preview flags and null extras.
        storeScreenshotPreview = StoreScreenshotPreview.from(
                BuildConfig.DEBUG,
                launchIntent != null && launchIntent.getBooleanExtra("store_screenshot_mode", false),
                launchIntent == null ? null : launchIntent.getStringExtra("store_screenshot_language"),
                launchIntent == null ? null : launchIntent.getStringExtra("store_screenshot_screen"));
        storeScreenshotPreview.seed(store);
        text = AromaText.fromCode(store.loadLanguage(Locale.getDefault().getLanguage()));
        diagnostics = new DiagnosticsReporter(this, text.code());
        diagnostics.flushPendingCrash();
        selectedDeviceName = text.s(AromaText.Key.NO_DEVICE);
        lastCommandName = text.s(AromaText.Key.NONE);
        selectedDeviceAddresses.addAll(store.loadSelectedAddresses());
        // Called before singleSelectedAddress() is used to pick which schedules to load below.
        keepSingleSelectedAddress();
        usageEstimateSchedule = store.loadUsageScheduleWithLegacyFallback(singleSelectedAddress());
        savedSchedule = store.loadEditorSchedule(singleSelectedAddress());
        // The draft is a separate object from savedSchedule, so editing it leaves the saved
        // schedule as it was until the edit is stored.
        draftSchedule = savedSchedule.copy();
        loadedScheduleAddress = normalizeAddress(singleSelectedAddress());

        // Preview data replaces the loaded schedules and device state before buildContent, so the
        // first render already shows it.
        if (storeScreenshotPreview.enabled()) {
            AromaSchedule previewSchedule = storeScreenshotPreview.schedule();
            usageEstimateSchedule = previewSchedule.copy();
            savedSchedule = previewSchedule.copy();
            draftSchedule = previewSchedule.copy();
            loadedScheduleAddress = storeScreenshotPreview.primaryAddress();
            prepareStoreScreenshotPreview();
        }

        scanner = new BleScanner(this, this);
        connection = new BleConnection(this, this);
        setContentView(buildContent());
        // Preview mode skips permission checks, scanning and auto-connect entirely.
        if (storeScreenshotPreview.enabled()) {
            showStoreScreenshotPreview();
        } else {
            updateConnectionReady(false);
            refreshPermissionState();
            startAutomaticEntryFlow();
        }
        handler.post(usageRefreshRunnable);
    }

    private void prepareStoreScreenshotPreview() {
        selectedDeviceAddresses.clear();
        selectedDeviceAddresses.add(storeScreenshotPreview.primaryAddress());
        renderedDeviceAddresses.clear();
        autoConnectCandidates.clear();
        confirmedDevices.clear();
        for (DiscoveredDevice device : storeScreenshotPreview.devices()) {
            renderedDeviceAddresses.add(device.address);
            autoConnectCandidates.put(device.address, device);
            confirmedDevices.put(device.address, device);
        }
        discoveredDeviceCount = storeScreenshotPreview.devices().size();
        selectedDeviceAddress = storeScreenshotPreview.primaryAddress();
        // Assumes the preview supplies at least one device; an empty list throws here.
        DiscoveredDevice primary = storeScreenshotPreview.devices().get(0);
        selectedDeviceName = store.displayName(primary.address, primary.name) + " (" + primary.address + ")";
        powerOn = true;
        fanOn = true;
        hasEverBeenReady = true;
    }

    private void showStoreScreenshotPreview() {
        if (!storeScreenshotPreview.showsControlScreen()) {
            renderDeviceListScreen();
            return;
        }
        renderControlScreen();
        // Delayed 350 ms so the dialog opens over the control screen that was just rendered.
        handler.postDelayed(() -> {
            if (storeScreenshotPreview.showsScheduleDialog()) {
                showTimePicker(0, true);
            } else if (storeScreenshotPreview.showsOilDialog()) {
                confirmOilChange();
            }
        }, 350L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (storeScreenshotPreview.enabled()) {
            return;
        }
        // The first resume follows onCreate, which has already started the entry flow, so only
        // later returns to the foreground refresh the list and restart the scan.
        if (resumedOnce) {
            refreshDeviceListForCurrentPhoneState();
            restartScanAfterForegroundReturn();
        }
        resumedOnce = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (storeScreenshotPreview.enabled()) {
            return;
        }
        if (hasFocus) {
            refreshDeviceListForCurrentPhoneState();
        }
    }

    @Override
    protected void onPause() {
        cancelEmptyScanRetry();
        cancelSearchTimeout();
        // Scanning stops in the background only when it is idle browsing. While a device is
        // selected, ready or auto-connecting, the scan is left running.
        if (scanStarted && selectedDeviceAddress == null && !connection.isReady() && !autoConnectInFlight) {
            scanner.stop();
            scanStarted = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes every pending runnable, including the usage refresh that reposts itself, so no
        // callback fires after destruction.
        handler.removeCallbacksAndMessages(null);
        scanner.stop();
        connection.disconnect();
        super.onDestroy();
    }

    @Override
    public void onDevice(DiscoveredDevice device) {
        runOnUiThread(() -> addDeviceCard(device));
    }

    @Override
    public void onStatus(String message) {
        runOnUiThread(() -> {
            updateScanStatus(text.status(message));
            // These substrings are matched against the raw scanner message, not the translated
            // text, so rewording the scanner's status strings silently stops these scan failures
            // from being reported.
            if (message.contains("扫描失败") || message.contains("无法启动 BLE 扫描") || message.contains("系统拒绝 BLE 扫描")) {
                JSONObject business = new JSONObject();
                putJson(business, "raw_status", message);
                reportIssue("ble_scan_no_device", "error", message, business, null);
            }
        });
    }

    @Override
    public void onConnectionStatus(String message) {
        runOnUiThread(() -> {
            reportConnectionStatusIssue(message);
            if (messageIndicatesNotReady(message)) {
                failPendingCommandConfirmation(message);
                updateConnectionReady(false);
                // Increments parameterWriteToken so that any write started before the link dropped
                // holds an older value and can be recognised as stale.
                parameterWriteInFlight = false;
                parameterWriteToken += 1;
                resetReadyBackgroundCommandState();
                // The failure is handled by one flow only, checked in this order: the batch apply
                // target, then a candidate being auto-connected, then a reconnect to the selected
                // device.
                if (multiDeviceApplyInFlight && messageIndicatesAutoConnectFailure(message)) {
                    appendLog("批量应用目标连接失败：" + applyingAddress + "，原因：" + message);
                    connectNextApplyTarget();
                } else if (autoConnectInFlight && messageIndicatesAutoConnectFailure(message)) {
                    if (!scheduleAutoConnectRetry(message)) {
                        markAutoConnectFailed(message);
                    }
                } else if (shouldAutoReconnect(message)) {
                    scheduleAutoReconnect();
                }
            }
            // Any remembered command is cleared once the device reports a disconnect.
            if (message.contains("设备已断开")) {
                clearLastCommand();
            }
            // Command-write progress messages are kept out of the connection status line.
            if (!messageIndicatesCommandWrite(message)) {
                updateConnectionStatus(text.status(message));
            }
        });
    }

    @Override
    public void onReady(String address) {
        String readyAddress = normalizeAddress(address);
        runOnUiThread(() -> {
            // Ignore ready callbacks that belong to a machine other than the selected one.
            if (!DeviceScheduleCachePolicy.canApplyEchoToCurrentMachine(readyAddress, selectedDeviceAddress)) {
                appendLog("忽略非当前机器就绪回调：" + readyAddress + "，当前机器：" + selectedDeviceAddress);
                return;
            }
            clearPendingCommandConfirmation();
            cancelAutoReconnect();
            cancelAutoConnectTimeout();
            cancelAutoConnectRetry();
            // All retry and reconnect counters start again from zero for the next loss of this
            // link.
            reconnectAttempts = 0;
            hasEverBeenReady = true;
            autoConnectInFlight = false;
            autoConnectingAddress = null;
            autoConnectRetryCount = 0;
            confirmCurrentDevice();
            updateConnectionReady(true);
            ensureScheduleLoadedForAddress(readyAddress);
            // The token is captured now so the delayed time sync can tell whether
            // resetReadyBackgroundCommandState ran in between, for example after a disconnect.
            int readyCommandToken = readyBackgroundCommandToken;
            handler.postDelayed(() -> syncPhoneTimeAfterReady(readyCommandToken), 2500L);
            if (multiDeviceApplyInFlight && selectedDeviceAddress != null && selectedDeviceAddress.equals(applyingAddress)) {
                // This runs 50 ms after the 2500 ms time sync, so the batch writes for this target
                // start after the phone time has been sent.
                handler.postDelayed(() -> writePendingApplyCommandsForCurrentDevice(), 2550L);
            }
        });
    }

    @Override
    public void onNotify(String address, byte[] payload) {
        String notifyAddress = normalizeAddress(address);
        runOnUiThread(() -> handleNotify(notifyAddress, payload));
    }

    /**
     * Metadata for one picked feedback image; at most MAX_FEEDBACK_IMAGES are held in
     * feedbackImages.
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

}
