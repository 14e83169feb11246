/*
 * Finds nearby spray-schedule devices over Bluetooth Low Energy, connects to one, and edits its
 * weekly spray schedule and oil-use estimate. Scanner and connection callbacks are reposted to the
 * main thread, where every flow shares this activity's fields: scanning with timed restarts,
 * automatic and manual connection with retry and reconnect timers, a ready sequence that syncs the
 * clock and then reads the schedule back, and serial parameter writes to one machine or a queue of
 * them. All delayed work runs on one Handler, and integer tokens are bumped so that callbacks
 * queued for an earlier connection, session or write drop themselves. The UI is built in code and
 * rebuilt whole when switching between the device list and the control screen, so per-screen view
 * references are nulled first and the refresh helpers skip views that are not built. User feedback
 * with image attachments and issue reports go out through DiagnosticsReporter.
 */
package com.dalnofen.aroma;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalnofen.aroma.ble.BleConnection;
import com.dalnofen.aroma.ble.BleProtocol;
import com.dalnofen.aroma.ble.BleScanner;
import com.dalnofen.aroma.ble.DiscoveredDevice;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity implements BleScanner.Listener, BleConnection.Listener {
    /**
     * Request code for the runtime BLE permission dialog; onRequestPermissionsResult acts only on
     * this code, refreshing permission state and logging the return.
     */
    private static final int REQUEST_BLE_PERMISSIONS = 701;

    private static final String TAG = "AromaApp";
    /**
     * Request codes for the two document or photo pickers. onActivityResult routes results by
     * these values, so the two must differ from each other and from REQUEST_BLE_PERMISSIONS.
     */
    private static final int REQUEST_FEEDBACK_IMAGES = 702;
    private static final int REQUEST_DEVICE_AVATAR = 703;
    /**
     * Cap on attached feedback images. It is checked when the picker opens, when each returned URI
     * is added and when the pick button label is computed.
     */
    private static final int MAX_FEEDBACK_IMAGES = 3;
    /**
     * appendLog keeps only this many of the newest messages, and they travel as recent_logs in
     * every diagnostic context.
     */
    private static final int MAX_LOG_LINES = 10;
    /**
     * The reconnect delay grows linearly with the attempt count: the first reconnect waits 2500 ms
     * and the second 5000 ms, after which scheduleAutoReconnect stops and shows the exhausted
     * message.
     */
    private static final long AUTO_RECONNECT_BASE_DELAY_MS = 2500L;
    private static final int MAX_AUTO_RECONNECT_ATTEMPTS = 2;
    /**
     * Time after a scan session starts before emptyScanRetryRunnable checks whether anything was
     * found. The check is re-armed for every session, including restarts.
     */
    private static final long EMPTY_SCAN_RETRY_MS = 12_000L;
    /**
     * Watchdog for a connect to an auto-connect candidate or a batch-apply target;
     * autoConnectTimeoutRunnable acts if the link is not ready within 9 s.
     */
    private static final long AUTO_CONNECT_TIMEOUT_MS = 9000L;
    /**
     * Retry delay is this base times the retry count. With MAX_AUTO_CONNECT_RETRIES at 1 there is
     * a single retry, which waits 1500 ms after the failure.
     */
    private static final long AUTO_CONNECT_RETRY_BASE_DELAY_MS = 1500L;
    private static final int MAX_AUTO_CONNECT_RETRIES = 1;
    /**
     * Pause before connectNextCandidate's non-immediate path tries the next candidate, giving the
     * previous link time to close.
     */
    private static final long AUTO_CONNECT_NEXT_DELAY_MS = 1800L;
    /**
     * How long a sent command waits for a Notify with a matching head before
     * handleCommandConfirmationTimeout reports that no feedback came.
     */
    private static final long COMMAND_CONFIRM_TIMEOUT_MS = 5000L;
    private static final long COMMAND_CONFIRM_CHAIN_DELAY_MS = 250L;
    /**
     * usageRefreshRunnable recomputes the remaining-oil figure at this interval while the activity
     * lives.
     */
    private static final long USAGE_REFRESH_MS = 60_000L;
    /**
     * With two restarts an empty search runs three sessions of 12 s each before the no-device
     * state is shown and reported, unless something else ends the search first.
     */
    private static final int MAX_EMPTY_SCAN_RETRIES = 2;
    /**
     * Fixed colours for the screens built in code.
     */
    private static final int PROTO_CYAN = Color.rgb(67, 196, 207);
    private static final int PROTO_GREEN = Color.rgb(66, 215, 157);
    private static final int PROTO_GREEN_DARK = Color.rgb(32, 181, 123);
    private static final int PROTO_ORANGE = Color.rgb(251, 140, 0);
    private static final int PROTO_GOLD = Color.rgb(217, 144, 24);
    private static final int PROTO_BLUE_TEXT = Color.rgb(37, 136, 207);
    private static final int PROTO_SCREEN = Color.rgb(233, 238, 242);
    private static final int PROTO_HERO = Color.rgb(223, 229, 234);
    private static final int PROTO_LINE = Color.rgb(227, 231, 236);
    /**
     * Scrim colour handed to EdgeToEdge for both system bars.
     */
    private static final int SYSTEM_BAR_DARK_SCRIM = Color.rgb(6, 17, 31);
    // Weekday bit flags, Monday first; Sunday maps to bit value 1.
    private static final int[] WORKDAY_BITS = {2, 4, 8, 16, 32, 64, 1};

    /**
     * Collaborators created in onCreate. applyLanguage later replaces text and diagnostics with
     * instances for the new language code.
     */
    private AromaUi ui;
    private AromaStore store;
    private AromaText text;
    /**
     * The scanner and connection report back through the Listener methods below; those callbacks
     * hand their work to runOnUiThread before touching any field.
     */
    private BleScanner scanner;
    private BleConnection connection;
    private DiagnosticsReporter diagnostics;
    /**
     * Starts as a disabled preview so nothing before onCreate sees preview data; onCreate replaces
     * it from BuildConfig.DEBUG and the launch intent extras.
     */
    private StoreScreenshotPreview storeScreenshotPreview = StoreScreenshotPreview.disabled();

    /**
     * View references belong to whichever screen is built right now. resetScreenReferences nulls
     * them before each rebuild, so every updater checks for null before writing.
     */
    private TextView helperView;
    private Button permissionButton;
    private Button listSearchButton;
    private Button nearbyDevicesButton;
    private Button recentDevicesButton;
    private LinearLayout deviceListRowsContainer;
    private ProgressBar deviceListProgress;
    private LinearLayout controlLoadingOverlay;
    private TextView controlLoadingTextView;
    /**
     * Feedback dialog views, set while the dialog is open and nulled by its dismiss listener.
     */
    private LinearLayout feedbackImagesContainer;
    private EditText feedbackInput;
    private TextView feedbackStatusView;
    private Button feedbackPickButton;
    private AlertDialog feedbackDialog;
    /**
     * Avatar preview inside the open device editor dialog, redrawn when the avatar picker returns.
     */
    private FrameLayout editingAvatarPreview;
    private LinearLayout rootContainer;
    private TextView controlTitleView;
    private Button controlRenameButton;
    private TextView heroStatusView;
    private TextView heroDeviceNameView;
    private TextView oilRemainingView;
    private EditText oilBottleInput;
    private EditText oilPerHourInput;
    /**
     * Per-period widget slots. The arrays are sized for three periods and indexed 0 to 2 by period
     * number.
     */
    private final TextView[] periodSummaryViews = new TextView[3];
    /**
     * Tracks whether the control screen still waits for a schedule readback. While it blocks
     * interaction, editing controls are disabled and the loading overlay covers the editor.
     */
    private final DeviceDetailLoadState detailLoadState = new DeviceDetailLoadState();
    /**
     * Handler for every delayed step and timer. Created with the activity on the main thread;
     * onDestroy drops all of its pending callbacks in one call.
     */
    private final Handler handler = new Handler();
    /**
     * Controls that need a ready link; updateConnectionReady enables and dims them together. Lists
     * are cleared on every rebuild and refilled by the builders.
     */
    private final List<View> deviceActionButtons = new ArrayList<>();
    private final List<Button> workdayButtons = new ArrayList<>();
    private final List<View> powerButtons = new ArrayList<>();
    private final List<View> fanButtons = new ArrayList<>();
    private final Button[] periodToggleButtons = new Button[3];
    private final Button[][] periodTimeButtons = new Button[3][2];
    private final Button[][] periodDurationButtons = new Button[3][2];
    private final View[] periodBodyViews = new View[3];
    private final List<FeedbackImage> feedbackImages = new ArrayList<>();
    /**
     * Ring of recent log lines, bounded by appendLog to MAX_LOG_LINES.
     */
    private final Deque<String> logLines = new ArrayDeque<>();
    /**
     * Addresses already counted this scan session, so repeated advertisements from one device do
     * not raise discoveredDeviceCount.
     */
    private final Set<String> renderedDeviceAddresses = new HashSet<>();
    /**
     * Every device the scanner reported, keyed by address in first-seen order. That insertion
     * order decides which candidate auto-connect tries first.
     */
    private final Map<String, DiscoveredDevice> autoConnectCandidates = new LinkedHashMap<>();
    /**
     * Devices that reached the ready state this session. The machine menu lists them, and target
     * normalisation keeps only these once any exist.
     */
    private final Map<String, DiscoveredDevice> confirmedDevices = new LinkedHashMap<>();
    /**
     * Names written to hardware by a rename command, kept until an advertisement carries the same
     * name or a local rename overrides it.
     */
    private final Map<String, String> pendingHardwareRenameNames = new LinkedHashMap<>();
    /**
     * Persisted selection. The code holds it to at most one address through
     * keepSingleSelectedAddress and selectSingleDeviceAddress.
     */
    private final Set<String> selectedDeviceAddresses = new LinkedHashSet<>();
    /**
     * Candidates that failed auto-connect in this session. nextConnectableCandidate skips them and
     * startScanSession clears the list.
     */
    private final List<String> failedAutoConnectAddresses = new ArrayList<>();

    /**
     * Three schedules: the draft is what the editor changes, saved is the last confirmed or
     * read-back state, and the usage schedule drives the remaining-oil estimate.
     */
    private AromaSchedule draftSchedule;
    private AromaSchedule savedSchedule;
    private AromaSchedule usageEstimateSchedule;
    /**
     * Device whose editor dialog is open; avatar picker results apply to it and are ignored once
     * it is cleared.
     */
    private DiscoveredDevice editingDevice;
    private String selectedDeviceName = "";
    /**
     * Last written command name, hex and first byte. handleNotify treats a Notify whose first byte
     * equals lastCommandHead as confirmation.
     */
    private String lastCommandName = "";
    private String lastCommandHex = "";
    private int lastCommandHead = -1;
    /**
     * Command awaiting device confirmation; a head of -1 means nothing is waiting.
     */
    private String waitingCommandName = "";
    private int waitingCommandHead = -1;
    private boolean powerOn;
    private boolean fanOn;
    private final boolean[] periodExpanded = {true, false, false};
    private boolean hasEverBeenReady;
    private boolean deviceListEditing;
    /**
     * Per-connection flags reset by resetReadyBackgroundCommandState, so each new connection syncs
     * time once and reads the schedule back once.
     */
    private boolean scheduleReadbackRequestedForCurrentConnection;
    private boolean timeSyncedForCurrentConnection;
    /**
     * Lets onResume skip its first call, because onCreate already ran the entry flow.
     */
    private boolean resumedOnce;
    /**
     * Event id returned by a submit; reused when the same dialog submits again and reset to 0 each
     * time the dialog opens.
     */
    private long feedbackEventId;
    private boolean feedbackSubmitting;
    /**
     * Whether this class started the scanner and has not yet stopped it; it also drives the
     * spinner and the search button label.
     */
    private boolean scanStarted;
    /**
     * Guards against posting autoReconnectRunnable twice while one is pending.
     */
    private boolean reconnectScheduled;
    /**
     * True from connectCandidate until ready or failure; while set, another candidate connection
     * cannot start.
     */
    private boolean autoConnectInFlight;
    private boolean multiDeviceApplyInFlight;
    /**
     * While a command awaits confirmation, commandPipelineBusy rejects new control commands and
     * defers background reads.
     */
    private boolean waitingForCommandConfirmation;
    /**
     * Readback collector for one machine, bounded by a timeout; frames from another address or
     * outside the window are only logged.
     */
    private DeviceScheduleEchoSnapshot pendingScheduleEchoSnapshot;
    private String pendingScheduleEchoSnapshotAddress;
    private String selectedDeviceAddress;
    private String autoConnectingAddress;
    private String loadedScheduleAddress;
    /**
     * Distinct devices seen this scan session. Zero keeps the empty-scan restart active and
     * selects the no-device texts.
     */
    private int discoveredDeviceCount;
    private int reconnectAttempts;
    private int emptyScanRestartCount;
    private int autoConnectRetryCount;
    /**
     * Invalidation tokens. Delayed candidate connects and post-ready steps compare the value they
     * captured with the current one and do nothing when it has moved on.
     */
    private int candidateConnectToken;
    private int readyBackgroundCommandToken;
    /**
     * System bar and cutout insets stored by the inset listener and subtracted in
     * screenBodyHeight.
     */
    private int safeInsetTop;
    private int safeInsetBottom;
    /**
     * Batch-apply queue of target addresses, plus the command set written to each target in turn.
     */
    private final Deque<String> pendingApplyAddresses = new ArrayDeque<>();
    private byte[][] pendingApplyPayloads;
    private String[] pendingApplyCommandNames;
    private String applyingAddress;
    /**
     * Once-per-session and last-value guards so the same issue is not reported over and over.
     */
    private boolean reportedNoDeviceForSession;
    private boolean reportedCandidatesFailedForSession;
    private String lastReportedStatusIssue = "";
    private String lastReportedPermissionIssue = "";
    /**
     * Set while a serial parameter write runs. Clearing it, or bumping parameterWriteToken, stops
     * the writes still queued on the handler.
     */
    private boolean parameterWriteInFlight;
    private int parameterWriteToken;

    private boolean showingControlScreen;

    /**
     * Which tab of the device list is active; starts on nearby devices.
     */
    private boolean showingNearbyDevices = true;

    /**
     * Recomputes the oil estimate and reposts itself every USAGE_REFRESH_MS. onCreate posts it
     * first; onDestroy removes it along with every other callback.
     */
    private final Runnable usageRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshUsageViews();
            handler.postDelayed(this, USAGE_REFRESH_MS);
        }
    };

    /**
     * Fires after scheduleAutoReconnect's delay. The scheduled flag is cleared first so a later
     * failure can schedule the next attempt, and nothing happens if the selection was dropped or
     * the link is already ready.
     */
    private final Runnable autoReconnectRunnable = () -> {
        reconnectScheduled = false;
        if (selectedDeviceAddress == null || connection.isReady()) {
            return;
        }
        // The count rises before connecting, so the status shows 1/2 on the first try and
        // scheduleAutoReconnect refuses once it reaches the maximum.
        reconnectAttempts++;
        resetReadyBackgroundCommandState();
        updateConnectionStatus(text.s(AromaText.Key.STATUS_CONNECTING) + " (" + reconnectAttempts + "/"
                + MAX_AUTO_RECONNECT_ATTEMPTS + ")");
        updateHelper(text.s(AromaText.Key.STATUS_CONNECTING));
        connection.connect(selectedDeviceAddress);
    };

    /**
     * Restarts an empty scan. It stands down when the scan has stopped, anything was found, a
     * device is selected, the link is ready or a candidate connect is running.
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
        // After the allowed restarts the no-device state is shown; the issue is reported only once
        // per scan session through reportedNoDeviceForSession.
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
        // startScanSession is called directly rather than startScan, so the restart count carries
        // across sessions and the limit is reached.
        emptyScanRestartCount++;
        scanner.stop();
        startScanSession();
    };

    /**
     * Runnables kept as fields have a fixed identity, so handler.removeCallbacks can cancel
     * exactly these posts.
     */
    private final Runnable searchTimeoutRunnable = this::stopSearchAfterTimeout;
    private final Runnable autoConnectNextRunnable = () -> connectNextCandidate(false);
    private final Runnable autoConnectRetryRunnable = this::retryAutoConnectCandidate;
    private final Runnable scheduleEchoSnapshotTimeoutRunnable = this::finishPendingScheduleEchoSnapshot;
    private final Runnable commandConfirmationTimeoutRunnable = this::handleCommandConfirmationTimeout;
    private Runnable waitingCommandConfirmedAction;
    private Runnable waitingCommandTimeoutAction;
    /**
     * Watchdog shared by both connect paths. A batch target that times out is reported,
     * disconnected and skipped so the batch moves on; an auto-connect candidate first gets a
     * retry, and only when none is left is it reported, disconnected and marked failed, which
     * moves to the next candidate.
     */
    private final Runnable autoConnectTimeoutRunnable = () -> {
        if (connection.isReady()) {
            return;
        }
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
        // Edge-to-edge drawing is set up before super.onCreate; the inset listener in buildContent
        // then pads content away from bars, cutout and keyboard.
        EdgeToEdge.enable(
                this,
                SystemBarStyle.light(Color.TRANSPARENT, SYSTEM_BAR_DARK_SCRIM),
                SystemBarStyle.light(Color.TRANSPARENT, SYSTEM_BAR_DARK_SCRIM));
        super.onCreate(savedInstanceState);
        // The crash handler is installed before anything else can fail. A crash saved on an
        // earlier run is sent once the diagnostics reporter exists.
        DiagnosticsReporter.installCrashHandler(getApplicationContext());
        ui = new AromaUi(this);
        store = new AromaStore(this);
        Intent launchIntent = getIntent();
        // Preview mode is decided from BuildConfig.DEBUG and the launch extras; seed may write
        // preview data into the store before the language and schedules are read from it.
        storeScreenshotPreview = StoreScreenshotPreview.from(
                BuildConfig.DEBUG,
                launchIntent != null && launchIntent.getBooleanExtra(StoreScreenshotPreview.EXTRA_ENABLED, false),
                launchIntent == null ? null : launchIntent.getStringExtra(StoreScreenshotPreview.EXTRA_LANGUAGE),
                launchIntent == null ? null : launchIntent.getStringExtra(StoreScreenshotPreview.EXTRA_SCREEN));
        storeScreenshotPreview.seed(store);
        // The stored language wins; the device locale's language is the fallback handed to
        // loadLanguage.
        text = AromaText.fromCode(store.loadLanguage(Locale.getDefault().getLanguage()));
        diagnostics = new DiagnosticsReporter(this, text.code());
        diagnostics.flushPendingCrash();
        selectedDeviceName = text.s(AromaText.Key.NO_DEVICE);
        lastCommandName = text.s(AromaText.Key.NONE);
        // The persisted selection is loaded and trimmed to one address, since schedules are stored
        // and loaded per single address.
        selectedDeviceAddresses.addAll(store.loadSelectedAddresses());
        keepSingleSelectedAddress();
        // With no single selection, singleSelectedAddress returns null and both store loads
        // receive a null address.
        usageEstimateSchedule = store.loadUsageScheduleWithLegacyFallback(singleSelectedAddress());
        savedSchedule = store.loadEditorSchedule(singleSelectedAddress());
        // The draft is a copy so editor changes leave savedSchedule alone until the user saves or
        // a readback arrives.
        draftSchedule = savedSchedule.copy();
        loadedScheduleAddress = normalizeAddress(singleSelectedAddress());

        // Preview mode overrides all three schedules and the device state with canned data before
        // the UI is built.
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
        // Preview skips permissions and scanning entirely. Otherwise controls start disabled,
        // permission state is shown, and the entry flow either requests permissions or starts
        // scanning.
        if (storeScreenshotPreview.enabled()) {
            showStoreScreenshotPreview();
        } else {
            updateConnectionReady(false);
            refreshPermissionState();
            startAutomaticEntryFlow();
        }
        // Starts the repeating oil-estimate refresh; the first run happens on the next loop pass.
        handler.post(usageRefreshRunnable);
    }

    /**
     * Fills every session map from the preview device list so the screens render as if those
     * devices were found and the primary one had reached ready. It reads element 0, so the preview
     * list must not be empty.
     */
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
        DiscoveredDevice primary = storeScreenshotPreview.devices().get(0);
        selectedDeviceName = store.displayName(primary.address, primary.name) + " (" + primary.address + ")";
        powerOn = true;
        fanOn = true;
        hasEverBeenReady = true;
    }

    /**
     * Shows the requested preview screen. A schedule or oil dialog is opened 350 ms later, so it
     * appears over the already laid-out control screen.
     */
    private void showStoreScreenshotPreview() {
        if (!storeScreenshotPreview.showsControlScreen()) {
            renderDeviceListScreen();
            return;
        }
        renderControlScreen();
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
        // The first resume follows onCreate, which already ran the entry flow. Later resumes
        // recheck phone state on the list and restart an idle scan.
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
        // Focus returns after a system dialog or settings page, so the list rechecks whether
        // scanning became possible.
        if (hasFocus) {
            refreshDeviceListForCurrentPhoneState();
        }
    }

    @Override
    protected void onPause() {
        cancelEmptyScanRetry();
        cancelSearchTimeout();
        // Only an idle scan is stopped. A selected device, a ready link or a connect in flight
        // leaves the scanner state alone so those flows can continue.
        if (scanStarted && selectedDeviceAddress == null && !connection.isReady() && !autoConnectInFlight) {
            scanner.stop();
            scanStarted = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending steps are dropped before the BLE shutdown so none run against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        scanner.stop();
        connection.disconnect();
        super.onDestroy();
    }

    @Override
    public void onDevice(DiscoveredDevice device) {
        // Scanner callbacks move to the main thread, where all session state is changed.
        runOnUiThread(() -> addDeviceCard(device));
    }

    @Override
    public void onStatus(String message) {
        runOnUiThread(() -> {
            updateScanStatus(text.status(message));
            // Scan failures are recognised by phrases in the scanner's status text and reported as
            // errors; other statuses only update the status line.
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
            // Every status is first classified for diagnostics. Messages meaning the link is not
            // usable then tear down per-connection work.
            reportConnectionStatusIssue(message);
            if (messageIndicatesNotReady(message)) {
                // A command waiting for confirmation fails at once instead of waiting out its
                // timeout, and its timeout action runs.
                failPendingCommandConfirmation(message);
                updateConnectionReady(false);
                // Clearing the flag and bumping the token cancels the rest of any serial parameter
                // write still queued.
                parameterWriteInFlight = false;
                parameterWriteToken += 1;
                resetReadyBackgroundCommandState();
                // Failure routing: a batch target moves on to the next address, an auto-connect
                // candidate retries or is marked failed, and a device that was ready before may
                // get a delayed reconnect.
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
            // The last command is forgotten on disconnect so a later Notify cannot confirm it by
            // matching its head.
            if (message.contains("设备已断开")) {
                clearLastCommand();
            }
            // Write result messages do not replace the connection status line.
            if (!messageIndicatesCommandWrite(message)) {
                updateConnectionStatus(text.status(message));
            }
        });
    }

    @Override
    public void onReady(String address) {
        // The address is trimmed before posting so the comparison with selectedDeviceAddress works
        // on the trimmed form.
        String readyAddress = normalizeAddress(address);
        runOnUiThread(() -> {
            // Ignore ready callbacks that belong to a machine other than the selected one.
            if (!DeviceScheduleCachePolicy.canApplyEchoToCurrentMachine(readyAddress, selectedDeviceAddress)) {
                appendLog("忽略非当前机器就绪回调：" + readyAddress + "，当前机器：" + selectedDeviceAddress);
                return;
            }
            // Ready resets all connect bookkeeping: the pending confirmation, reconnect, timeout
            // and retry timers, and every counter, so a later failure starts counting from zero.
            clearPendingCommandConfirmation();
            cancelAutoReconnect();
            cancelAutoConnectTimeout();
            cancelAutoConnectRetry();
            reconnectAttempts = 0;
            hasEverBeenReady = true;
            autoConnectInFlight = false;
            autoConnectingAddress = null;
            autoConnectRetryCount = 0;
            // The device joins confirmedDevices and becomes the single persisted selection before
            // controls are enabled.
            confirmCurrentDevice();
            updateConnectionReady(true);
            // Loads the stored schedule for this address unless it is already the one in the
            // editor.
            ensureScheduleLoadedForAddress(readyAddress);
            // The token captured now lets the delayed time sync skip itself if a reset or another
            // connection happens before it runs.
            int readyCommandToken = readyBackgroundCommandToken;
            handler.postDelayed(() -> syncPhoneTimeAfterReady(readyCommandToken),
                    BleCommandWritePolicy.READY_COMMAND_DELAY_MS);
            // During a batch apply, when the ready device is the current target, its commands are
            // written 2550 ms after ready.
            if (multiDeviceApplyInFlight && selectedDeviceAddress != null && selectedDeviceAddress.equals(applyingAddress)) {
                handler.postDelayed(() -> writePendingApplyCommandsForCurrentDevice(), 2550L);
            }
        });
    }

    @Override
    public void onNotify(String address, byte[] payload) {
        // Trimmed before posting, as in onReady, so handleNotify compares the same form.
        String notifyAddress = normalizeAddress(address);
        runOnUiThread(() -> handleNotify(notifyAddress, payload));
    }

    /**
     * Metadata for one chosen feedback image; sizeBytes stays -1 when the provider reports no
     * size.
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

    private View buildContent() {
        // One scroll view wraps rootContainer, which each render method clears and refills; layout
        // direction is fixed left-to-right.
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        rootContainer = ui.column();
        rootContainer.setFocusable(true);
        rootContainer.setFocusableInTouchMode(true);
        scrollView.addView(rootContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        // Insets are applied as padding on the scroll view. The bottom uses the larger of the
        // navigation bar and the keyboard, so fields stay reachable while typing; the stored top
        // and bottom feed screenBodyHeight.
        ViewCompat.setOnApplyWindowInsetsListener(scrollView, (view, windowInsets) -> {
            Insets safeArea = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            safeInsetTop = safeArea.top;
            safeInsetBottom = safeArea.bottom;
            view.setPadding(safeArea.left, safeArea.top, safeArea.right, Math.max(safeArea.bottom, ime.bottom));
            updateRootContainerHeight();
            return windowInsets;
        });
        // The list screen is built first; requestApplyInsets then makes the listener run and size
        // the root to the real insets.
        renderDeviceListScreen();
        ViewCompat.requestApplyInsets(scrollView);
        return scrollView;
    }

    private void renderDeviceListScreen() {
        showingControlScreen = false;
        // References to the previous screen's views are dropped before those views are removed, so
        // updaters stop touching detached views.
        resetScreenReferences();
        if (rootContainer == null) return;
        rootContainer.removeAllViews();
        rootContainer.setBackgroundColor(Color.WHITE);
        rootContainer.setPadding(0, 0, 0, 0);
        // The list screen gets a fixed height so its weighted content area fills the screen below
        // the title bar.
        rootContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                screenBodyHeight()
        ));

        rootContainer.addView(topBar(text.deviceListTitle()));
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(16), ui.dp(20), ui.dp(16), ui.dp(18));
        content.addView(deviceListToolbar());
        content.addView(deviceListGuidance());
        content.addView(deviceListSearchAction());
        deviceListRowsContainer = ui.column();
        deviceListRowsContainer.setPadding(0, ui.dp(12), 0, ui.dp(12));
        content.addView(deviceListRowsContainer);
        rootContainer.addView(content, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1
        ));
        refreshDeviceListRows();
        refreshListSearchState();
        rootContainer.requestFocus();
    }

    private void renderControlScreen() {
        // Load state resets only when arriving from the list. Re-rendering the control screen for
        // a language change or rename keeps a readback that has already finished.
        boolean enteringControlScreen = !showingControlScreen;
        showingControlScreen = true;
        if (enteringControlScreen) {
            detailLoadState.enterDetail();
            // Preview has no machine to read from, so manual editing is unblocked at once.
            if (storeScreenshotPreview.enabled()) {
                detailLoadState.allowManualFallback();
            }
        }
        resetScreenReferences();
        if (rootContainer == null) return;
        rootContainer.removeAllViews();
        rootContainer.setBackgroundColor(PROTO_SCREEN);
        rootContainer.setPadding(0, 0, 0, 0);
        rootContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        rootContainer.addView(controlTopBar(shortDeviceLabel(currentSelectionLabel())));
        FrameLayout detailFrame = new FrameLayout(this);
        LinearLayout detailContent = ui.column();
        detailContent.addView(connectedDeviceHeader());
        detailContent.addView(parameterPanel());
        detailFrame.addView(detailContent, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        // The loading overlay sits above the detail content in the same frame and catches taps
        // until a readback finishes or manual fallback is allowed.
        controlLoadingOverlay = controlLoadingOverlay();
        detailFrame.addView(controlLoadingOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        rootContainer.addView(detailFrame, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        updateSelectedDevice(currentSelectionLabel());
        updateConnectionReady(storeScreenshotPreview.enabled() || (connection != null && connection.isReady()));
        refreshUsageViews();
        refreshDraftViews();
        refreshDetailLoadingState();
        if (!storeScreenshotPreview.enabled()) {
            // The machine's schedule is read 700 ms after entering; requestMachineScheduleReadback
            // itself waits while another command is pending.
            handler.postDelayed(() -> requestMachineScheduleReadback("进入机器页面读取参数"), 700);
        }
        rootContainer.requestFocus();
    }

    /**
     * Screen height minus the stored insets, never below 640 dp. For example, a 2400 px screen
     * with 120 px top and 60 px bottom insets gives 2220 px.
     */
    private int screenBodyHeight() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int available = screenHeight - safeInsetTop - safeInsetBottom;
        return Math.max(ui.dp(640), available);
    }

    /**
     * Called from the inset listener. The list screen takes the computed body height, while the
     * control screen wraps its content so the scroll view can scroll it.
     */
    private void updateRootContainerHeight() {
        if (rootContainer == null) return;
        rootContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                showingControlScreen
                        ? FrameLayout.LayoutParams.WRAP_CONTENT
                        : screenBodyHeight()
        ));
    }

    /**
     * Nulls every per-screen reference and clears the registration lists; each builder repopulates
     * only what its new screen contains.
     */
    private void resetScreenReferences() {
        permissionButton = null;
        helperView = null;
        controlTitleView = null;
        controlRenameButton = null;
        controlLoadingOverlay = null;
        controlLoadingTextView = null;
        heroDeviceNameView = null;
        heroStatusView = null;
        oilRemainingView = null;
        oilBottleInput = null;
        oilPerHourInput = null;
        deviceListRowsContainer = null;
        listSearchButton = null;
        recentDevicesButton = null;
        nearbyDevicesButton = null;
        deviceListProgress = null;
        deviceActionButtons.clear();
        powerButtons.clear();
        fanButtons.clear();
        workdayButtons.clear();
        clearPeriodEditorViews();
        for (int index = 0; index < periodSummaryViews.length; index++) {
            periodSummaryViews[index] = null;
        }
    }

    private TextView topBar(String titleText) {
        TextView title = ui.text(titleText, 21, Color.WHITE, false);
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        title.setMinHeight(ui.dp(56));
        title.setBackgroundColor(PROTO_CYAN);
        return title;
    }

    private View controlTopBar(String titleText) {
        FrameLayout bar = new FrameLayout(this);
        bar.setBackgroundColor(PROTO_CYAN);
        bar.setMinimumHeight(ui.dp(56));
        Button back = ui.button("‹", Color.TRANSPARENT, Color.WHITE);
        back.setTextSize(28);
        back.setContentDescription("zh".equals(text.code()) ? "返回设备列表" : "Back to device list");
        back.setOnClickListener(view -> renderDeviceListScreen());
        controlRenameButton = ui.button(text.editLabel(), PROTO_GREEN_DARK, Color.WHITE);
        controlRenameButton.setTextSize(15);
        controlRenameButton.setMinWidth(0);
        controlRenameButton.setMinimumWidth(0);
        controlRenameButton.setMaxLines(2);
        controlRenameButton.setGravity(Gravity.CENTER);
        controlRenameButton.setMinHeight(ui.dp(40));
        controlRenameButton.setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(6));
        controlRenameButton.setBackground(ui.rounded(PROTO_GREEN_DARK, ui.dp(4), Color.WHITE));
        controlRenameButton.setContentDescription(text.editLabel());
        controlRenameButton.setOnClickListener(view -> editCurrentControlDevice());
        // The rename button is capped at a third of the display width, kept between 80 and 132 dp.
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int renameMaxWidth = Math.max(ui.dp(80), Math.min(ui.dp(132), displayWidth / 3));
        controlRenameButton.setMaxWidth(renameMaxWidth);
        // Measuring now gives the button's width before layout, so the centred title is padded on
        // both sides by at least that much plus 8 dp and never runs under it; a 110 dp button
        // gives 118 dp side padding, above the 64 dp floor.
        controlRenameButton.measure(
                View.MeasureSpec.makeMeasureSpec(renameMaxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        int titleSideInset = Math.max(
                ui.dp(64),
                controlRenameButton.getMeasuredWidth() + ui.dp(8)
        );
        controlTitleView = ui.text(titleText, 21, Color.WHITE, false);
        controlTitleView.setGravity(Gravity.CENTER);
        controlTitleView.setSingleLine(true);
        controlTitleView.setEllipsize(TextUtils.TruncateAt.END);
        controlTitleView.setPadding(titleSideInset, 0, titleSideInset, 0);
        bar.addView(controlTitleView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ui.dp(56),
                Gravity.CENTER
        ));
        bar.addView(back, new FrameLayout.LayoutParams(ui.dp(56), ui.dp(56), Gravity.START | Gravity.CENTER_VERTICAL));
        FrameLayout.LayoutParams renameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL
        );
        renameParams.setMargins(0, 0, ui.dp(8), 0);
        bar.addView(controlRenameButton, renameParams);
        // Visibility and enablement of the rename button depend on link and load state and are
        // applied right away.
        refreshControlRenameEntry();
        return bar;
    }

    private View deviceListToolbar() {
        LinearLayout row = ui.row();
        TextView title = ui.text(text.nearbyAllDevicesLabel(), 18, Color.rgb(17, 24, 39), false);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        row.addView(title, new LinearLayout.LayoutParams(0, ui.dp(42), 1));
        deviceListProgress = new ProgressBar(this);
        deviceListProgress.setIndeterminate(true);
        // The spinner reflects scanStarted when built; setMainButtonState and
        // refreshListSearchState keep it in step afterwards.
        deviceListProgress.setVisibility(scanStarted ? View.VISIBLE : View.INVISIBLE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ui.dp(32), ui.dp(32));
        progressParams.setMargins(ui.dp(8), 0, ui.dp(14), 0);
        row.addView(deviceListProgress, progressParams);

        Button language = ui.button(text.code().toUpperCase(Locale.US), PROTO_GREEN, Color.WHITE);
        language.setTextSize(14);
        language.setContentDescription(text.s(AromaText.Key.LANGUAGE));
        language.setOnClickListener(view -> showLanguageDialog());
        LinearLayout.LayoutParams languageParams = new LinearLayout.LayoutParams(ui.dp(68), ui.dp(34));
        languageParams.setMargins(0, 0, ui.dp(10), 0);
        row.addView(language, languageParams);

        // Reads Done while list editing is on; toggling rebuilds the whole list screen so both the
        // label and the row mode change.
        Button edit = ui.secondaryButton(deviceListEditing
                ? text.s(AromaText.Key.DONE)
                : text.editLabel());
        edit.setTextSize(14);
        edit.setTextColor(PROTO_GREEN_DARK);
        edit.setBackground(ui.rounded(Color.WHITE, ui.dp(4), Color.argb(166, 32, 181, 123)));
        edit.setOnClickListener(view -> toggleDeviceListEditing());
        row.addView(edit, new LinearLayout.LayoutParams(ui.dp(70), ui.dp(34)));
        return row;
    }

    private View deviceListGuidance() {
        TextView guidance = ui.text(text.deviceSearchGuidanceLabel(), 13, AromaUi.MUTED, false);
        guidance.setPadding(0, ui.dp(10), 0, 0);
        return guidance;
    }

    private View deviceListSearchAction() {
        LinearLayout row = ui.row();
        row.setPadding(0, ui.dp(12), 0, ui.dp(2));
        listSearchButton = ui.button(searchButtonLabel(), AromaUi.SUCCESS, Color.WHITE);
        listSearchButton.setTextSize(14);
        listSearchButton.setMaxLines(2);
        listSearchButton.setGravity(Gravity.CENTER);
        listSearchButton.setMinimumWidth(ui.dp(122));
        // The maximum width leaves room for the 16 dp content padding on each side, so long
        // localised labels wrap instead of overflowing.
        listSearchButton.setMaxWidth(getResources().getDisplayMetrics().widthPixels - ui.dp(32));
        listSearchButton.setMinHeight(ui.dp(38));
        listSearchButton.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(8));
        listSearchButton.setOnClickListener(view -> handleListSearchButton());
        row.addView(listSearchButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        return row;
    }

    /**
     * Acts only on the list screen and only when scanning is blocked, so a permission, Bluetooth
     * or location change made elsewhere shows up; when scanning is possible nothing is redrawn
     * here.
     */
    private void refreshDeviceListForCurrentPhoneState() {
        if (showingControlScreen || canStartBleScan()) return;
        refreshPermissionState();
        refreshDeviceListRows();
    }

    /**
     * Builds the nearby and recent tab pair; each tab calls setDeviceListMode with its mode.
     */
    private View deviceListSegments() {
        LinearLayout row = ui.row();
        row.setPadding(0, ui.dp(14), 0, 0);
        nearbyDevicesButton = addSegment(row, text.nearbyMachineLabel(), showingNearbyDevices, 0);
        nearbyDevicesButton.setOnClickListener(view -> setDeviceListMode(true));
        recentDevicesButton = addSegment(row, text.recentMachineLabel(), !showingNearbyDevices, 1);
        recentDevicesButton.setOnClickListener(view -> setDeviceListMode(false));
        refreshDeviceSegmentButtons();
        return row;
    }

    /**
     * The first segment has no start margin and later ones get 8 dp; the active one is filled
     * orange.
     */
    private Button addSegment(LinearLayout row, String label, boolean active, int index) {
        Button button = ui.button(
                label,
                active ? PROTO_ORANGE : Color.WHITE,
                active ? Color.WHITE : AromaUi.MUTED
        );
        button.setTextSize(13);
        button.setEnabled(true);
        button.setAlpha(1f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ui.dp(36), 1);
        params.setMargins(index == 0 ? 0 : ui.dp(8), 0, 0, 0);
        row.addView(button, params);
        return button;
    }

    /**
     * Does nothing when the mode is unchanged, so repeated taps do not rebuild the rows.
     */
    private void setDeviceListMode(boolean nearbyMode) {
        if (showingNearbyDevices == nearbyMode) return;
        showingNearbyDevices = nearbyMode;
        refreshDeviceSegmentButtons();
        refreshDeviceListRows();
    }

    private void refreshDeviceSegmentButtons() {
        styleDeviceSegment(recentDevicesButton, !showingNearbyDevices);
        styleDeviceSegment(nearbyDevicesButton, showingNearbyDevices);
    }

    private void styleDeviceSegment(Button button, boolean active) {
        if (button == null) return;
        button.setTextColor(active ? Color.WHITE : Color.rgb(123, 127, 134));
        button.setBackground(ui.rounded(
                active ? PROTO_ORANGE : Color.WHITE,
                ui.dp(4),
                active ? PROTO_ORANGE : Color.rgb(215, 215, 215)
        ));
    }

    /**
     * Editing mode lists only devices seen in this scan session. Normal mode asks DeviceListMode,
     * passing permission and scan state together with the selection and both device maps.
     */
    private void refreshDeviceListRows() {
        if (deviceListRowsContainer == null) return;
        deviceListRowsContainer.removeAllViews();
        List<DiscoveredDevice> devices = deviceListEditing
                ? currentSearchDevicesForEditing()
                : listDevicesForDisplay();
        if (devices.isEmpty()) {
            TextView empty = ui.text(text.s(AromaText.Key.NO_DEVICE_FOUND), 13, AromaUi.MUTED, false);
            empty.setPadding(0, ui.dp(18), 0, ui.dp(12));
            deviceListRowsContainer.addView(empty);
            return;
        }
        for (DiscoveredDevice device : devices) {
            deviceListRowsContainer.addView(deviceListRow(device));
        }
    }

    /**
     * Preview counts as permission ready. Rows for addresses without a scan record are filled with
     * a placeholder built from the stored name, RSSI -100 and not simulated.
     */
    private List<DiscoveredDevice> listDevicesForDisplay() {
        boolean permissionReady = storeScreenshotPreview.enabled() || canStartBleScan();
        return DeviceListMode.rowsForAvailability(
                permissionReady,
                scanStarted,
                selectedDeviceAddresses,
                confirmedDevices,
                autoConnectCandidates,
                address -> new DiscoveredDevice(
                        store.displayName(address, "BT_CLEAN"),
                        address,
                        -100,
                        false
                )
        );
    }

    /**
     * A fresh list built from the current candidates, in first-seen order.
     */
    private List<DiscoveredDevice> currentSearchDevicesForEditing() {
        return new ArrayList<>(autoConnectCandidates.values());
    }

    private View deviceListRow(DiscoveredDevice device) {
        LinearLayout row = ui.row();
        row.setPadding(0, ui.dp(14), 0, ui.dp(14));
        row.addView(deviceAvatarView(device.address, ui.dp(40)));

        LinearLayout meta = ui.column();
        meta.setPadding(ui.dp(12), 0, ui.dp(8), 0);
        TextView name = ui.text(listDisplayName(device), 16, Color.rgb(17, 24, 39), false);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(name);
        row.addView(meta, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // The device that is selected and ready shows the select label instead of connect.
        boolean currentReady = connection != null
                && connection.isReady()
                && device.address.equals(selectedDeviceAddress);
        // Rows DeviceListMode rejects get a greyed, disabled button with no click handler.
        boolean connectable = isDeviceConnectableFromList(device);
        Button connect = ui.secondaryButton(currentReady ? text.selectDeviceLabel() : text.connectDeviceLabel());
        connect.setTextColor(connectable ? PROTO_GREEN_DARK : Color.rgb(148, 163, 184));
        connect.setTextSize(12);
        connect.setSingleLine(true);
        connect.setPadding(ui.dp(5), 0, ui.dp(5), 0);
        connect.setBackground(ui.rounded(
                Color.WHITE,
                ui.dp(4),
                connectable ? Color.argb(166, 32, 181, 123) : Color.rgb(203, 213, 225)
        ));
        connect.setEnabled(connectable);
        connect.setAlpha(connectable ? 1f : 0.55f);
        if (connectable) {
            connect.setOnClickListener(view -> chooseDeviceFromList(device));
        }
        // In edit mode the whole row opens the name and avatar editor, and the connect button is
        // not added.
        if (deviceListEditing) {
            row.setClickable(true);
            row.setContentDescription(text.editDeviceInfoTitle());
            row.setOnClickListener(view -> showListDeviceEditor(device));
        } else {
            row.addView(connect, new LinearLayout.LayoutParams(ui.dp(106), ui.dp(42)));
        }
        LinearLayout wrapper = ui.column();
        wrapper.addView(row);
        View line = new View(this);
        line.setBackgroundColor(Color.rgb(222, 222, 222));
        wrapper.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(1)));
        return wrapper;
    }

    /**
     * A null device gets the BT_CLEAN placeholder name, which visibleDeviceName elsewhere turns
     * into the generic label.
     */
    private String listDisplayName(DiscoveredDevice device) {
        if (device == null) return "BT_CLEAN";
        return store.displayName(device.address, device.name);
    }

    /**
     * A non-empty stored avatar URI shows as a round, centre-cropped image; otherwise a text badge
     * of the same size. A URI that fails to load leaves the image blank.
     */
    private View deviceAvatarView(String address, int size) {
        String avatar = store.deviceAvatarUri(address);
        if (!avatar.isEmpty()) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(ui.rounded(Color.WHITE, size / 2, AromaUi.SUCCESS));
            image.setPadding(ui.dp(2), ui.dp(2), ui.dp(2), ui.dp(2));
            image.setClipToOutline(true);
            try {
                image.setImageURI(Uri.parse(avatar));
            } catch (Exception ignored) {
                // An unreadable avatar URI leaves the image empty.
            }
            image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            return image;
        }
        TextView avatarView = ui.text(text.avatarLabel(), 10, Color.rgb(84, 167, 55), true);
        avatarView.setGravity(Gravity.CENTER);
        avatarView.setSingleLine(true);
        avatarView.setIncludeFontPadding(false);
        avatarView.setBackground(ui.rounded(Color.WHITE, size / 2, Color.rgb(125, 211, 252)));
        avatarView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return avatarView;
    }
    
    /**
     * The same button stops a running scan, cancelling the empty-retry and search timers, or when
     * idle resolves the first blocker or starts scanning.
     */
    private void handleListSearchButton() {
        if (scanStarted) {
            scanner.stop();
            scanStarted = false;
            cancelEmptyScanRetry();
            cancelSearchTimeout();
            updateScanStatus(text.s(AromaText.Key.STATUS_STOPPED));
            refreshListSearchState();
            return;
        }
        handleSearchStartRequest();
        refreshListSearchState();
    }

    /**
     * DeviceSearchAction picks one step from permission, Bluetooth and location state: ask for
     * permissions, open the matching settings page, or rescan; any other result just refreshes
     * state.
     */
    private void handleSearchStartRequest() {
        DeviceSearchAction.Decision decision = DeviceSearchAction.decide(
            !missingPermissions().isEmpty(),
            isBluetoothEnabled(),
            isLocationServiceReadyForScan()
        );
        switch (decision) {
        case REQUEST_PERMISSIONS:
            requestBlePermissions();
            break;
        case OPEN_BLUETOOTH_SETTINGS:
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            break;
        case OPEN_LOCATION_SETTINGS:
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            break;
        case START_SCAN:
            retryScan();
            break;
        default:
            refreshPermissionState();
            break;
        }
    }

    private void chooseDeviceFromList(DiscoveredDevice device) {
        if (device == null) return;
        // A row can become unconnectable between drawing and the tap; the list is redrawn instead
        // of connecting.
        if (!isDeviceConnectableFromList(device)) {
            updateScanStatus(text.s(AromaText.Key.NO_DEVICE_FOUND));
            updateHelper(text.s(AromaText.Key.HELP_NO_DEVICE));
            refreshDeviceListRows();
            return;
        }
        // Computed before the selection changes, because it compares against the previous
        // selectedDeviceAddress.
        boolean alreadyReadyForSelectedDevice = connection != null &&
                connection.isReady() &&
                device.address.equals(selectedDeviceAddress);
        selectSingleDeviceAddress(device.address);
        selectedDeviceName = displayName(device) + " (" + device.address + ")";
        selectedDeviceAddress = device.address;
        loadScheduleForAddress(device.address);
        updateSelectedDevice(selectedDeviceName);
        renderControlScreen();
        // Tapping the device that is already ready only opens its control screen; no reconnect
        // happens.
        if (alreadyReadyForSelectedDevice) {
            return;
        }

        // Auto-connect bookkeeping is cleared and the old link closed before connecting, since
        // connectCandidate returns early while a connect is in flight or a link is ready.
        autoConnectInFlight = false;
        autoConnectingAddress = null;
        cancelAutoConnectTimeout();
        cancelAutoConnectRetry();
        connection.disconnect();
        updateConnectionReady(false);
        connectCandidate(device);
    }

    /**
     * The connected address is passed only while the link is ready; otherwise DeviceListMode
     * receives null.
     */
    private boolean isDeviceConnectableFromList(DiscoveredDevice device) {
        if (device == null) return false;
        String connectedAddress = connection != null && connection.isReady() ? selectedDeviceAddress : null;
        return DeviceListMode.isConnectable(device.address, connectedAddress, autoConnectCandidates);
    }

    /**
     * Rebuilds the list screen so both the toolbar label and the row behaviour switch.
     */
    private void toggleDeviceListEditing() {
        deviceListEditing = !deviceListEditing;
        renderDeviceListScreen();
    }

    /**
     * Prefers the live selection, then the persisted one. A device found in neither map gets a
     * placeholder built from the stored name so the dialog can still open.
     */
    private void editCurrentControlDevice() {
        String address = selectedDeviceAddress;
        if (address == null || address.trim().isEmpty()) {
            address = singleSelectedAddress();
        }
        if (address == null || address.trim().isEmpty()) {
            updateHelper(text.s(AromaText.Key.NO_DEVICE));
            return;
        }
        DiscoveredDevice device = deviceForAddress(address);
        if (device == null) {
            device = new DiscoveredDevice(store.displayName(address, "BT_CLEAN"), address, -100, false);
        }
        showEditDeviceDialog(device);
    }

    /**
     * Picking an option applies it immediately and closes the dialog; Cancel leaves the language
     * unchanged.
     */
    private void showLanguageDialog() {
        AromaText.LanguageOption[] options = text.languageOptions();
        String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = options[i].label;
        }
        new AlertDialog.Builder(this)
            .setTitle(text.s(AromaText.Key.LANGUAGE))
            .setSingleChoiceItems(labels, text.languageIndex(), (dialog, which) -> {
                applyLanguage(options[which].code);
                dialog.dismiss();
            })
            .setNegativeButton(text.s(AromaText.Key.CANCEL), null)
            .show();
    }

    /**
     * Saves the code, rebuilds the text and the diagnostics reporter with it, and re-renders
     * whichever screen is showing. The permission refresh then rewrites status texts in the new
     * language.
     */
    private void applyLanguage(String languageCode) {
        store.saveLanguage(languageCode);
        text = AromaText.fromCode(languageCode);
        diagnostics = new DiagnosticsReporter(this, text.code());
        if (showingControlScreen) {
            renderControlScreen();
        } else {
            renderDeviceListScreen();
        }
        refreshPermissionState();
    }

    private View connectedDeviceHeader() {
        LinearLayout header = ui.column();
        header.setPadding(ui.dp(16), ui.dp(10), ui.dp(16), ui.dp(8));
        header.setBackgroundColor(PROTO_HERO);

        heroStatusView = ui.text(text.s(AromaText.Key.CONNECTION_NOT_READY), 12, Color.WHITE, false);
        LinearLayout actions = ui.row();
        actions.setGravity(Gravity.CENTER);
        actions.addView(controlAction(shortControlLabel("雷达", "Radar"), view -> {}, ControlSurfaceConfig.TAG_RADAR_ICON, false));
        // Reset, power and fan are registered as connection-dependent controls. Power and fan send
        // the opposite of the current local on/off state.
        actions.addView(controlAction(shortControlLabel("恢复出厂", "Reset"), view -> confirmFactoryReset(), ControlSurfaceConfig.TAG_RESET_ICON));
        actions.addView(controlAction(shortControlLabel("开关", "Power"), view -> sendControlCommand(powerOn ? "power_off" : "power_on"), ControlSurfaceConfig.TAG_POWER_ICON));
        actions.addView(controlAction(shortControlLabel("风扇", "Fan"), view -> sendControlCommand(fanOn ? "fan_off" : "fan_on"), ControlSurfaceConfig.TAG_FAN_ICON));
        header.addView(actions);
        // Sets the power and fan icons for the current state before the header is shown.
        refreshControlButtons();
        return header;
    }

    private LinearLayout controlLoadingOverlay() {
        LinearLayout overlay = ui.column();
        overlay.setGravity(Gravity.CENTER_HORIZONTAL);
        overlay.setPadding(ui.dp(20), ui.dp(84), ui.dp(20), ui.dp(84));
        overlay.setBackgroundColor(Color.argb(235, 255, 255, 255));
        // Being clickable, the overlay takes taps meant for the editor beneath and answers them
        // with the loading message.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setOnClickListener(view -> updateHelper(text.scheduleReadbackLoadingMessage()));

        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        overlay.addView(progress, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));

        controlLoadingTextView = ui.text(text.scheduleReadbackLoadingMessage(), 14, Color.rgb(51, 65, 85), false);
        controlLoadingTextView.setGravity(Gravity.CENTER);
        controlLoadingTextView.setPadding(0, ui.dp(12), 0, 0);
        overlay.addView(controlLoadingTextView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return overlay;
    }

    /**
     * Returns the Chinese label when the language code is zh and the English label for every other
     * language.
     */
    private String shortControlLabel(String zhValue, String enValue) {
        return "zh".equals(text.code()) ? zhValue : enValue;
    }

    /**
     * Defaults to a control that needs a ready link.
     */
    private View controlAction(String label, View.OnClickListener listener, String tag) {
        return controlAction(label, listener, tag, true);
    }

    private View controlAction(String label, View.OnClickListener listener, String tag, boolean requiresConnection) {
        LinearLayout column = ui.column();
        column.setGravity(Gravity.CENTER);
        ImageButton button = new ImageButton(this);
        button.setTag(tag);
        button.setOnClickListener(listener);
        button.setContentDescription(label);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setAdjustViewBounds(false);
        button.setPadding(ui.dp(7), ui.dp(7), ui.dp(7), ui.dp(7));
        button.setImageResource(ControlSurfaceConfig.iconForTag(tag, false));
        button.setBackground(ui.rounded(Color.WHITE, ui.dp(999), Color.argb(184, 66, 215, 157)));
        // Connection-dependent buttons are enabled and dimmed together by updateConnectionReady.
        if (requiresConnection) {
            deviceActionButtons.add(button);
        }
        // Power and fan buttons are also tracked so their icons follow the on/off state.
        if (ControlSurfaceConfig.TAG_POWER_ICON.equals(tag)) {
            powerButtons.add(button);
        } else if (ControlSurfaceConfig.TAG_FAN_ICON.equals(tag)) {
            fanButtons.add(button);
        }
        column.addView(button, new LinearLayout.LayoutParams(ui.dp(38), ui.dp(38)));
        TextView labelView = ui.text(label, 12, Color.WHITE, false);
        labelView.setGravity(Gravity.CENTER);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setPadding(0, ui.dp(3), 0, 0);
        column.addView(labelView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(ui.dp(6), 0, ui.dp(6), 0);
        column.setLayoutParams(params);
        return column;
    }

    /**
     * Builds a status card with title, device name, status line and main action button. It sets
     * heroDeviceNameView, heroStatusView and permissionButton, which the status updaters write to
     * while they exist.
     */
    private View heroCard() {
        LinearLayout hero = ui.column();
        hero.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
        hero.setBackground(ui.gradient(Color.rgb(6, 78, 96), AromaUi.PRIMARY, ui.dp(26)));

        LinearLayout header = ui.row();
        TextView title = ui.text(text.s(AromaText.Key.BRAND), 31, Color.WHITE, true);
        title.setSingleLine(true);
        title.setIncludeFontPadding(false);
        title.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5));
        heroDeviceNameView = ui.text(selectedDeviceName, 14, Color.WHITE, true);
        heroDeviceNameView.setGravity(Gravity.RIGHT);
        heroDeviceNameView.setSingleLine(true);
        heroDeviceNameView.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(heroDeviceNameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        Button menuButton = ui.button("...", Color.argb(46, 255, 255, 255), Color.WHITE);
        menuButton.setOnClickListener(view -> showDeviceMenu());
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(ui.dp(46), ui.dp(36));
        menuParams.setMargins(ui.dp(6), ui.dp(-12), ui.dp(-14), 0);
        header.addView(menuButton, menuParams);
        header.setGravity(Gravity.TOP);
        header.setPadding(0, 0, 0, ui.dp(16));

        heroStatusView = ui.text(text.s(AromaText.Key.CHECKING_STATUS), 13, Color.rgb(207, 250, 254), false);
        heroStatusView.setPadding(0, 0, 0, ui.dp(12));

        permissionButton = ui.button(text.s(AromaText.Key.CHECKING_BUTTON), Color.rgb(209, 250, 229), AromaUi.SUCCESS);
        permissionButton.setOnClickListener(view -> handleMainStateButton());

        hero.addView(header);
        hero.addView(heroStatusView);
        hero.addView(permissionButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(46)));
        return ui.withMargins(hero, 0, 0, 0, ui.dp(8));
    }

    /**
     * Builds the feedback entry and the helper line; the helperView assigned here is what
     * updateHelper writes to.
     */
    private View feedbackPanel() {
        LinearLayout panel = ui.card();
        Button feedbackButton = ui.secondaryButton(text.s(AromaText.Key.FEEDBACK));
        feedbackButton.setOnClickListener(view -> showFeedbackDialog());
        panel.addView(feedbackButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(46)));
        helperView = ui.text(text.s(AromaText.Key.HELP_SCANNING), 12, AromaUi.MUTED, false);
        helperView.setPadding(0, ui.dp(10), 0, 0);
        panel.addView(helperView);
        return panel;
    }

    private void showFeedbackDialog() {
        // Each open starts with no images, no event id and not submitting.
        resetFeedbackState();
        ScrollView scroll = new ScrollView(this);
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(2), ui.dp(6), ui.dp(2), 0);
        scroll.addView(content);

        TextView noteLabel = ui.text(text.feedbackDescriptionLabel(), 13, AromaUi.MUTED, true);
        noteLabel.setPadding(0, 0, 0, ui.dp(6));
        content.addView(noteLabel);
        feedbackInput = new EditText(this);
        feedbackInput.setMinLines(3);
        feedbackInput.setMaxLines(6);
        feedbackInput.setGravity(Gravity.TOP | Gravity.START);
        feedbackInput.setHint(text.s(AromaText.Key.FEEDBACK_HINT));
        feedbackInput.setInputType(EditorInfo.TYPE_CLASS_TEXT |
                EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES |
                EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
        // The note is capped at 1000 characters.
        feedbackInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(1000)
        });
        content.addView(feedbackInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(116)));

        TextView imageLabel = ui.text(text.feedbackImagesLabel(), 13, AromaUi.MUTED, true);
        imageLabel.setPadding(0, ui.dp(12), 0, ui.dp(6));
        content.addView(imageLabel);
        feedbackPickButton = ui.secondaryButton(text.feedbackChooseImages(MAX_FEEDBACK_IMAGES));
        feedbackPickButton.setOnClickListener(view -> openFeedbackImagePicker());
        content.addView(feedbackPickButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(44)));
        feedbackImagesContainer = ui.column();
        feedbackImagesContainer.setPadding(0, ui.dp(8), 0, 0);
        content.addView(feedbackImagesContainer);

        feedbackStatusView = ui.text("", 12, AromaUi.MUTED, false);
        feedbackStatusView.setPadding(0, ui.dp(10), 0, 0);
        content.addView(feedbackStatusView);

        // The send button gets a null listener here and its real handler in the show listener,
        // because AlertDialog's own button handling dismisses the dialog; this way an empty or
        // failed send keeps it open.
        feedbackDialog = new AlertDialog.Builder(this)
                .setTitle(text.s(AromaText.Key.FEEDBACK_TITLE))
                .setView(scroll)
                .setPositiveButton(text.s(AromaText.Key.FEEDBACK_SEND), null)
                .setNegativeButton(text.s(AromaText.Key.CANCEL), null)
                .create();
        feedbackDialog.setOnShowListener(dialog -> {
            Button sendButton = feedbackDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            sendButton.setOnClickListener(view -> submitFeedbackDialog());
            refreshFeedbackImages();
            setFeedbackSubmitting(false);
        });
        // References are dropped on dismiss, so a late result or picker return finds no dialog
        // views and only skips UI work.
        feedbackDialog.setOnDismissListener(dialog -> {
            feedbackDialog = null;
            feedbackInput = null;
            feedbackPickButton = null;
            feedbackStatusView = null;
            feedbackImagesContainer = null;
            feedbackSubmitting = false;
        });
        feedbackDialog.show();
    }

    private void resetFeedbackState() {
        feedbackImages.clear();
        feedbackSubmitting = false;
        feedbackEventId = 0L;
    }

    private void openFeedbackImagePicker() {
        if (feedbackSubmitting) return;
        // Remaining slots decide how many may be picked; with one image attached, two more are
        // allowed.
        int remaining = MAX_FEEDBACK_IMAGES - feedbackImages.size();
        if (remaining <= 0) {
            updateFeedbackStatus(text.feedbackImageLimitReached(MAX_FEEDBACK_IMAGES), AromaUi.DANGER);
            return;
        }

        Intent intent;
        // Android 13 and later use the system photo picker. The maximum extra is set only when
        // more than one image may be picked, and never above the platform's limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            if (remaining > 1) {
                intent.putExtra(
                        MediaStore.EXTRA_PICK_IMAGES_MAX,
                        Math.min(remaining, MediaStore.getPickImagesMaxLimit())
                );
            }
        } else {
            // Older versions use the document picker and ask for persistable read access, so a
            // chosen image stays readable when the upload runs.
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, remaining > 1);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        try {
            // The request code is matched in onActivityResult. A failure to start, such as no app
            // handling the intent, is shown in the dialog status.
            startActivityForResult(intent, REQUEST_FEEDBACK_IMAGES);
        } catch (Exception exception) {
            updateFeedbackStatus(text.feedbackPickerUnavailable(), AromaUi.DANGER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Avatar results are handled and returned from first. Feedback results need the matching
        // code, RESULT_OK and non-null data.
        if (requestCode == REQUEST_DEVICE_AVATAR) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                handleDeviceAvatarResult(data);
            }
            return;
        }
        if (requestCode != REQUEST_FEEDBACK_IMAGES || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        handleFeedbackImageResult(data);
    }

    private void handleFeedbackImageResult(Intent data) {
        int added = 0;
        ClipData clipData = data.getClipData();
        // Multi-select results arrive as ClipData, single ones through getData. Adding stops once
        // the cap is hit: with two slots left and three images returned, only the first two are
        // kept.
        if (clipData != null) {
            for (int index = 0; index < clipData.getItemCount(); index++) {
                Uri uri = clipData.getItemAt(index).getUri();
                if (addFeedbackImage(uri, data)) {
                    added += 1;
                }
                if (feedbackImages.size() >= MAX_FEEDBACK_IMAGES) {
                    break;
                }
            }
        } else if (data.getData() != null) {
            if (addFeedbackImage(data.getData(), data)) {
                added += 1;
            }
        }
        refreshFeedbackImages();
        // A full set shows the limit message. Otherwise the count is shown only when something was
        // added, so a pick where every image was rejected keeps the error set by
        // inspectFeedbackImage.
        if (feedbackImages.size() >= MAX_FEEDBACK_IMAGES) {
            updateFeedbackStatus(text.feedbackImageLimitReached(MAX_FEEDBACK_IMAGES), AromaUi.MUTED);
        } else if (added > 0) {
            updateFeedbackStatus(text.feedbackImagesSelected(feedbackImages.size(), MAX_FEEDBACK_IMAGES), AromaUi.MUTED);
        }
    }

    /**
     * Rejects null, URIs already attached (compared as strings) and anything past the cap before
     * touching the provider.
     */
    private boolean addFeedbackImage(Uri uri, Intent grantIntent) {
        if (uri == null || feedbackImages.size() >= MAX_FEEDBACK_IMAGES || containsFeedbackImage(uri)) {
            return false;
        }
        takeFeedbackReadPermission(uri, grantIntent);
        FeedbackImage image = inspectFeedbackImage(uri);
        if (image == null) {
            return false;
        }
        feedbackImages.add(image);
        return true;
    }

    /**
     * A persistable grant is taken only when the result intent offers one; failures are ignored,
     * leaving whatever access the picker result already carries. The avatar picker uses this too.
     */
    private void takeFeedbackReadPermission(Uri uri, Intent grantIntent) {
        if (grantIntent == null) {
            return;
        }
        int flags = grantIntent.getFlags();
        if ((flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0) {
            return;
        }
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
        }
    }

    private FeedbackImage inspectFeedbackImage(Uri uri) {
        // The provider's MIME type is normalised by DiagnosticsReporter; an empty result sends the
        // check on to the file name's extension.
        String mimeType = DiagnosticsReporter.normalizedImageType(getContentResolver().getType(uri));
        String displayName = "";
        long size = -1L;
        // The provider query may return no row or throw; name and size then keep their defaults.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) displayName = cursor.getString(nameIndex);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex);
            }
        } catch (Exception ignored) {
            // Some providers do not expose metadata; the name falls back to the
            // URI's last path segment below.
        }
        if (displayName == null || displayName.trim().isEmpty()) {
            displayName = uri.getLastPathSegment();
        }
        // Falls back to the extension when the provider gave no usable type; if that is empty too,
        // the image is refused with a message.
        if (mimeType.isEmpty()) {
            mimeType = DiagnosticsReporter.normalizedImageType(contentTypeFromName(displayName));
        }
        if (mimeType.isEmpty()) {
            updateFeedbackStatus(text.feedbackUnsupportedImage(), AromaUi.DANGER);
            return null;
        }
        // Images larger than 5 MB are rejected.
        if (size > 5242880L) {
            updateFeedbackStatus(text.feedbackImageTooLarge(), AromaUi.DANGER);
            return null;
        }
        // An unknown size of -1 passes the limit above and is shown as unknown size.
        return new FeedbackImage(uri, safeFeedbackFileName(displayName), mimeType, size);
    }

    /**
     * Maps .jpg, .jpeg, .png and .webp, compared case-insensitively; any other name gives an empty
     * type.
     */
    private String contentTypeFromName(String value) {
        String name = value == null ? "" : value.toLowerCase(Locale.US);
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".webp")) return "image/webp";
        return "";
    }

    /**
     * Line breaks become spaces and the name is cut to 80 characters; a blank name becomes
     * feedback-image.
     */
    private String safeFeedbackFileName(String value) {
        if (value == null || value.trim().isEmpty()) return "feedback-image";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() <= 80 ? clean : clean.substring(0, 80);
    }

    private boolean containsFeedbackImage(Uri uri) {
        String key = uri.toString();
        for (FeedbackImage image : feedbackImages) {
            if (key.equals(image.uri.toString())) return true;
        }
        return false;
    }

    /**
     * Rebuilds the attachment rows and updates the buttons to match the new count.
     */
    private void refreshFeedbackImages() {
        if (feedbackImagesContainer == null) return;
        feedbackImagesContainer.removeAllViews();
        if (feedbackImages.isEmpty()) {
            TextView empty = ui.text(text.feedbackNoImages(), 12, AromaUi.MUTED, false);
            empty.setPadding(0, ui.dp(4), 0, ui.dp(4));
            feedbackImagesContainer.addView(empty);
        } else {
            for (FeedbackImage image : new ArrayList<>(feedbackImages)) {
                feedbackImagesContainer.addView(feedbackImageRow(image));
            }
        }
        refreshFeedbackButtons();
    }

    private View feedbackImageRow(FeedbackImage image) {
        LinearLayout row = ui.row();
        row.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        row.setBackground(ui.rounded(Color.rgb(248, 250, 252), ui.dp(14), Color.rgb(226, 232, 240)));

        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        preview.setBackgroundColor(Color.rgb(226, 232, 240));
        try {
            preview.setImageURI(image.uri);
        } catch (Exception ignored) {
            // The preview is optional; the row is shown without it.
        }
        row.addView(preview, new LinearLayout.LayoutParams(ui.dp(52), ui.dp(52)));

        LinearLayout meta = ui.column();
        meta.setPadding(ui.dp(10), 0, ui.dp(8), 0);
        TextView fileName = ui.text(image.fileName, 13, AromaUi.INK, true);
        fileName.setSingleLine(true);
        fileName.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(fileName);
        TextView detail = ui.text(feedbackImageDetail(image), 12, AromaUi.MUTED, false);
        detail.setPadding(0, ui.dp(3), 0, 0);
        meta.addView(detail);
        row.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button remove = ui.dangerButton(text.feedbackRemoveImage());
        remove.setTextSize(12f);
        // Removal is locked while a submit runs, and the click handler checks the flag again.
        remove.setEnabled(!feedbackSubmitting);
        remove.setAlpha(feedbackSubmitting ? 0.55f : 1f);
        remove.setOnClickListener(v -> {
            if (feedbackSubmitting) return;
            feedbackImages.remove(image);
            refreshFeedbackImages();
            updateFeedbackStatus(text.feedbackImagesSelected(feedbackImages.size(), MAX_FEEDBACK_IMAGES), AromaUi.MUTED);
        });
        row.addView(remove, new LinearLayout.LayoutParams(ui.dp(76), ui.dp(40)));
        return ui.withMargins(row, 0, 0, 0, ui.dp(8));
    }

    /**
     * The size is shown only when positive; 0 or -1 gives the unknown-size text.
     */
    private String feedbackImageDetail(FeedbackImage image) {
        String size = image.sizeBytes > 0
                ? Formatter.formatShortFileSize(this, image.sizeBytes)
                : text.feedbackUnknownSize();
        return image.contentType + " · " + size;
    }

    /**
     * Blank notes are refused in both the dialog status and the helper. A copy of the image list
     * is sent, so the result removes exactly the images that were submitted even if the list
     * changes.
     */
    private void submitFeedbackDialog() {
        if (feedbackSubmitting || feedbackInput == null) {
            return;
        }
        String message = feedbackInput.getText().toString().trim();
        if (message.isEmpty()) {
            String tip = text.s(AromaText.Key.FEEDBACK_EMPTY);
            updateFeedbackStatus(tip, AromaUi.DANGER);
            updateHelper(tip);
            return;
        }
        List<FeedbackImage> pendingImages = new ArrayList<>(feedbackImages);
        reportUserFeedback(message, pendingImages);
    }

    private void setFeedbackSubmitting(boolean value) {
        feedbackSubmitting = value;
        refreshFeedbackButtons();
        if (feedbackInput != null) {
            // Once a submit has returned an event id the note stays locked; a resend passes that
            // id to submitUserFeedback.
            feedbackInput.setEnabled(!value && feedbackEventId <= 0L);
            feedbackInput.setAlpha(feedbackInput.isEnabled() ? 1f : 0.68f);
        }
        if (feedbackStatusView != null && value) {
            updateFeedbackStatus(text.feedbackSubmitting(), AromaUi.MUTED);
        }
    }

    private void refreshFeedbackButtons() {
        if (feedbackDialog != null) {
            Button submit = feedbackDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (submit != null) submit.setEnabled(!feedbackSubmitting);
            Button cancel = feedbackDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (cancel != null) cancel.setEnabled(!feedbackSubmitting);
        }
        if (feedbackPickButton != null) {
            // The floor keeps the label from showing a negative count.
            int remaining = Math.max(0, MAX_FEEDBACK_IMAGES - feedbackImages.size());
            feedbackPickButton.setText(text.feedbackChooseImages(remaining));
            feedbackPickButton.setEnabled(!feedbackSubmitting && remaining > 0);
            feedbackPickButton.setAlpha(feedbackPickButton.isEnabled() ? 1f : 0.55f);
        }
    }

    private void updateFeedbackStatus(String value, int color) {
        if (feedbackStatusView != null) {
            feedbackStatusView.setText(value == null ? "" : value);
            feedbackStatusView.setTextColor(color);
        }
    }

    /**
     * Runs on the main thread. A positive event id is kept for a resend and uploaded images leave
     * the list. Success closes the dialog and clears state; failure keeps the remaining images for
     * another try and says whether the text was saved.
     */
    private void handleFeedbackResult(
            DiagnosticsReporter.FeedbackResult result, List<FeedbackImage> pendingImages) {
        runOnUiThread(() -> {
            setFeedbackSubmitting(false);
            if (result.eventId > 0L) {
                feedbackEventId = result.eventId;
            }
            removeUploadedFeedbackImages(pendingImages, result.uploadedCount);
            if (result.success) {
                String message = text.s(AromaText.Key.FEEDBACK_SENT);
                updateHelper(message);
                if (feedbackDialog != null) feedbackDialog.dismiss();
                resetFeedbackState();
            } else {
                refreshFeedbackImages();
                String message = result.textSaved
                        ? text.feedbackTextSavedAttachmentFailed(result.message)
                        : text.feedbackSubmitFailed(result.message);
                updateFeedbackStatus(message, AromaUi.DANGER);
                updateHelper(message);
                setFeedbackSubmitting(false);
            }
        });
    }

    /**
     * The first uploadedCount entries of the submitted copy count as uploaded; 2 of 3 removes the
     * first two, and the count is clamped to the list size.
     */
    private void removeUploadedFeedbackImages(List<FeedbackImage> pendingImages, int uploadedCount) {
        int count = Math.min(uploadedCount, pendingImages == null ? 0 : pendingImages.size());
        for (int index = 0; index < count; ++index) {
            feedbackImages.remove(pendingImages.get(index));
        }
    }

    /**
     * Builds a row with power, fan and factory reset buttons, all registered as
     * connection-dependent.
     */
    private View controlPanel() {
        LinearLayout panel = ui.card();

        LinearLayout row = ui.row();
        Button command = commandToggleButton();
        Button fan = fanToggleButton();
        Button factoryReset = ui.dangerButton(text.s(AromaText.Key.FACTORY_RESET));
        factoryReset.setTextSize(12f);
        factoryReset.setOnClickListener(v -> confirmFactoryReset());
        deviceActionButtons.add(factoryReset);
        ui.addWeighted(row, command, null);
        ui.addWeighted(row, fan, null);
        ui.addWeighted(row, factoryReset, null);
        panel.addView(row);

        return panel;
    }

    private View parameterPanel() {
        LinearLayout panel = ui.column();
        panel.setPadding(0, 0, 0, 0);
        panel.setBackgroundColor(Color.WHITE);

        // Period slots are cleared before periodEditor fills them for this build.
        clearPeriodEditorViews();
        panel.addView(estimatePanel());
        panel.addView(workdayPicker());
        for (int i = 0; i < draftSchedule.periods.length; i++) {
            panel.addView(periodEditor(i));
        }

        LinearLayout lower = ui.column();
        lower.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        lower.setBackgroundColor(PROTO_SCREEN);
        Button save = ui.button(shortControlLabel("确定", "Save"), PROTO_GREEN, Color.WHITE);
        save.setTextSize(18f);
        save.setBackground(ui.rounded(PROTO_GREEN, ui.dp(6), Color.TRANSPARENT));
        // Save first validates and stores the oil fields; invalid oil values stop the schedule
        // save as well.
        save.setOnClickListener(v -> {
            if (!saveOilSettings()) return;
            confirmSaveDraft();
        });
        lower.addView(save, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(46)));
        Button feedbackButton = ui.subtleButton(text.s(AromaText.Key.FEEDBACK));
        feedbackButton.setTextSize(14f);
        feedbackButton.setTextColor(Color.rgb(111, 122, 134));
        feedbackButton.setBackground(ui.rounded(
                Color.WHITE, ui.dp(6), Color.rgb(210, 216, 224)));
        feedbackButton.setOnClickListener(v -> showFeedbackDialog());
        LinearLayout.LayoutParams feedbackParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(38));
        feedbackParams.setMargins(0, ui.dp(8), 0, 0);
        lower.addView(feedbackButton, feedbackParams);

        panel.addView(lower);

        refreshDraftViews();
        return panel;
    }

    private View periodEditor(int index) {
        AromaSchedule.Period period = draftSchedule.periods[index];
        LinearLayout group = ui.column();
        group.setBackgroundColor(Color.WHITE);
        if (index > 0) {
            View gap = new View(this);
            gap.setBackgroundColor(PROTO_SCREEN);
            group.addView(gap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(4)));
        }

        LinearLayout title = ui.row();
        title.setPadding(ui.dp(12), 0, ui.dp(12), 0);
        TextView label = ui.text(text.s(AromaText.Key.PERIOD) + " " + (index + 1), 12, PROTO_GOLD, false);
        // The dot sits right when enabled and left when off, like a switch.
        Button toggle = ui.button("●", period.enabled ? PROTO_ORANGE : Color.rgb(226, 232, 240), Color.WHITE);
        toggle.setTextSize(14f);
        toggle.setPadding(ui.dp(3), 0, ui.dp(3), 0);
        toggle.setGravity((period.enabled ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        periodToggleButtons[index] = toggle;
        toggle.setOnClickListener(v -> togglePeriod(index));
        title.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(ui.dp(42), ui.dp(24));
        toggleParams.setMargins(ui.dp(8), 0, 0, 0);
        title.addView(toggle, toggleParams);
        group.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(38)));

        LinearLayout body = ui.column();
        body.addView(periodTimeRow(index));
        body.addView(periodCycleRow(index));
        // Time and cycle rows show only for enabled periods; refreshPeriodEditorViews keeps this
        // in step after changes.
        body.setVisibility(period.enabled ? View.VISIBLE : View.GONE);
        periodBodyViews[index] = body;
        group.addView(body);
        return group;
    }

    /**
     * Start and end buttons open the time picker and are stored in slots 0 and 1 for later
     * refreshes.
     */
    private View periodTimeRow(int index) {
        AromaSchedule.Period period = draftSchedule.periods[index];

        Button start = compactValueButton(timeLabel(period.startHour, period.startMinute));
        start.setOnClickListener(v -> showTimePicker(index, true));
        periodTimeButtons[index][0] = start;

        Button end = compactValueButton(timeLabel(period.endHour, period.endMinute));
        end.setOnClickListener(v -> showTimePicker(index, false));
        periodTimeButtons[index][1] = end;

        return compactButtonRow(
                localizedCompactLabel("时间:"),
                text.s(AromaText.Key.START),
                start,
                text.s(AromaText.Key.END),
                end);
    }

    /**
     * Spray and pause buttons, slots 0 and 1, open the duration picker for their field.
     */
    private View periodCycleRow(int index) {
        AromaSchedule.Period period = draftSchedule.periods[index];

        Button spray = compactValueButton(durationPickerLabel(period.spraySeconds));
        spray.setOnClickListener(v -> showDurationPicker(index, true));
        periodDurationButtons[index][0] = spray;

        Button pause = compactValueButton(durationPickerLabel(period.pauseSeconds));
        pause.setOnClickListener(v -> showDurationPicker(index, false));
        periodDurationButtons[index][1] = pause;

        return compactButtonRow(
                localizedCompactLabel("浓度:"),
                localizedCompactLabel("喷"),
                spray,
                localizedCompactLabel("停"),
                pause);
    }

    /**
     * A label, then two badge-and-button pairs sharing the width equally, with a 1 dp rule below.
     */
    private View compactButtonRow(
            String label, String firstBadge, Button firstButton,
            String secondBadge, Button secondButton) {
        LinearLayout container = ui.column();
        LinearLayout row = ui.row();
        row.setPadding(ui.dp(10), 0, ui.dp(10), 0);
        TextView title = ui.text(label, 13, Color.BLACK, false);
        title.setSingleLine(true);
        row.addView(title, new LinearLayout.LayoutParams(ui.dp(54), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView first = ui.text(firstBadge, 12, Color.rgb(139, 139, 139), false);
        first.setGravity(Gravity.CENTER);
        first.setSingleLine(true);
        row.addView(first, new LinearLayout.LayoutParams(ui.dp(43), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(firstButton, new LinearLayout.LayoutParams(0, ui.dp(34), 1f));
        TextView second = ui.text(secondBadge, 12, Color.rgb(139, 139, 139), false);
        second.setGravity(Gravity.CENTER);
        second.setSingleLine(true);
        row.addView(second, new LinearLayout.LayoutParams(ui.dp(43), ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(secondButton, new LinearLayout.LayoutParams(0, ui.dp(34), 1f));
        container.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(40)));
        View rule = new View(this);
        rule.setBackgroundColor(PROTO_LINE);
        container.addView(rule, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(1)));
        return container;
    }

    private Button compactValueButton(String value) {
        Button button = ui.button(value, Color.rgb(246, 247, 248), PROTO_BLUE_TEXT);
        button.setTextSize(13f);
        button.setPadding(ui.dp(4), 0, ui.dp(4), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        button.setBackground(ui.rounded(
                Color.rgb(246, 247, 248), ui.dp(4), Color.TRANSPARENT));
        return button;
    }

    private void showTimePicker(int index, boolean start) {
        AromaSchedule.Period period = draftSchedule.periods[index];
        int initialHour = start ? period.startHour : period.endHour;
        int initialMinute = start ? period.startMinute : period.endMinute;
        // Hours 0 to 23 and minutes 0 to 59 with two digits; numberPicker clamps any out-of-range
        // starting value.
        NumberPicker hour = numberPicker(0, 23, initialHour,
                value -> String.format(Locale.US, "%02d", value));
        NumberPicker minute = numberPicker(0, 59, initialMinute,
                value -> String.format(Locale.US, "%02d", value));

        LinearLayout picker = ui.row();
        picker.setGravity(Gravity.CENTER);
        picker.setPadding(ui.dp(18), ui.dp(8), ui.dp(18), 0);
        picker.addView(pickerColumn(localizedCompactLabel("时"), hour));
        TextView separator = ui.text(":", 22, Color.rgb(83, 94, 108), false);
        separator.setGravity(Gravity.CENTER);
        picker.addView(separator, new LinearLayout.LayoutParams(ui.dp(24), ViewGroup.LayoutParams.MATCH_PARENT));
        picker.addView(pickerColumn(localizedCompactLabel("分"), minute));

        String fieldLabel = text.s(start ? AromaText.Key.START : AromaText.Key.END);
        new AlertDialog.Builder(this)
                .setTitle(text.s(AromaText.Key.PERIOD) + " " + (index + 1) + " " + fieldLabel)
                .setView(picker)
                .setNegativeButton(text.s(AromaText.Key.CANCEL), null)
                .setPositiveButton(text.s(AromaText.Key.DONE), (dialog, which) -> {
                    // Done writes through setPeriodTime on the draft only; nothing reaches the
                    // device until the user saves.
                    updatePeriodTime(index, start, hour.getValue(), minute.getValue());
                    refreshDraftViews();
                    appendLog("时间段 " + (index + 1) + " " + fieldLabel + "："
                            + timeLabel(hour.getValue(), minute.getValue()));
                })
                .show();
    }

    private void showDurationPicker(int periodIndex, boolean sprayField) {
        AromaSchedule.Period period = draftSchedule.periods[periodIndex];
        int seconds = sprayField
                ? period.spraySeconds
                : period.pauseSeconds;
        // The minute wheel's range is the schedule maximum in whole minutes;
        // configureDurationSecondLimit then caps the seconds.
        int maxMinutes = (sprayField ? AromaSchedule.MAX_SPRAY_SECONDS : AromaSchedule.MAX_PAUSE_SECONDS) / 60;
        NumberPicker minute = numberPicker(0, maxMinutes, seconds / 60, value -> String.format(Locale.US, "%02d", value));
        NumberPicker second = numberPicker(0, 59, seconds % 60, value -> String.format(Locale.US, "%02d", value));
        configureDurationSecondLimit(minute, second, maxMinutes);
        LinearLayout content = ui.row();
        content.setGravity(Gravity.CENTER);
        content.setPadding(ui.dp(18), ui.dp(8), ui.dp(18), 0);
        content.addView(pickerColumn(localizedCompactLabel("\u5206"), minute));
        content.addView(pickerColumn(localizedCompactLabel("\u79d2"), second));
        String fieldLabel = localizedCompactLabel(sprayField ? "\u55b7" : "\u505c");
        new AlertDialog.Builder(this)
                .setTitle(text.s(AromaText.Key.PERIOD) + " " + (periodIndex + 1) + " " + fieldLabel)
                .setView(content)
                .setNegativeButton(text.s(AromaText.Key.CANCEL), null)
                .setPositiveButton(text.s(AromaText.Key.DONE), (dialog, which) -> {
                    // AromaSchedule turns the picked minutes and seconds into the stored total and
                    // is also given the current value.
                    int total = sprayField
                            ? AromaSchedule.sprayDurationSeconds(minute.getValue(), second.getValue(),
                            period.spraySeconds)
                            : AromaSchedule.pauseDurationSeconds(minute.getValue(), second.getValue(),
                            period.pauseSeconds);
                    if (sprayField) {
                        period.spraySeconds = total;
                    } else {
                        period.pauseSeconds = total;
                    }
                    refreshDraftViews();
                    appendLog("时间段 " + (periodIndex + 1) + " " + fieldLabel + "：" + durationLabel(total));
                })
                .show();
    }

    private LinearLayout pickerColumn(String labelText, NumberPicker picker) {
        LinearLayout column = ui.column();
        column.setGravity(Gravity.CENTER);
        TextView label = ui.text(labelText, 12, Color.rgb(111, 122, 134), false);
        label.setGravity(Gravity.CENTER);
        column.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(24)));
        column.addView(picker, new LinearLayout.LayoutParams(ui.dp(84), ui.dp(132)));
        return column;
    }

    /**
     * The value is clamped into range, so 30 with a 0–23 range shows 23; wrap-around is off so
     * scrolling stops at either end.
     */
    private NumberPicker numberPicker(int min, int max, int value, NumberPicker.Formatter formatter) {
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(Math.max(min, Math.min(max, value)));
        picker.setWrapSelectorWheel(false);
        if (formatter != null) {
            picker.setFormatter(formatter);
        }
        return picker;
    }

    /**
     * When the minute wheel reaches maxMinutes the seconds are limited to 0 and lowered if needed,
     * so the total cannot pass the limit; below that they span 0 to 59. It runs once now and on
     * every minute change.
     */
    private void configureDurationSecondLimit(NumberPicker minute, NumberPicker second, int maxMinutes) {
        Runnable updateMaxSecond = () -> {
            int maxSecond = minute.getValue() >= maxMinutes ? 0 : 59;
            if (second.getValue() > maxSecond) {
                second.setValue(maxSecond);
            }
            if (second.getMaxValue() != maxSecond) {
                second.setMaxValue(maxSecond);
            }
        };
        minute.setOnValueChangedListener((picker, oldValue, newValue) -> updateMaxSecond.run());
        updateMaxSecond.run();
    }

    /**
     * English mapping for the compact Chinese labels; labels not listed pass through unchanged.
     */
    private String localizedCompactLabel(String chineseLabel) {
        if ("zh".equals(text.code())) {
            return chineseLabel;
        }
        switch (chineseLabel) {
            case "时":
                return "Hour";
            case "分":
                return "Min";
            case "秒":
                return "Sec";
            case "喷":
                return "Spray";
            case "停":
                return "Pause";
            case "时间:":
                return "Time:";
            case "浓度:":
                return "Cycle:";
            default:
                return chineseLabel;
        }
    }

    /**
     * One button per weekday, Monday first, each toggling its bit; the button list is rebuilt with
     * the row.
     */
    private View workdayPicker() {
        LinearLayout container = ui.column();
        workdayButtons.clear();
        container.setPadding(ui.dp(8), ui.dp(9), ui.dp(8), ui.dp(10));
        LinearLayout row = ui.row();
        for (int i = 0; i < WORKDAY_BITS.length; i++) {
            addWorkdayButton(row, i);
        }
        container.addView(row);
        View line = new View(this);
        line.setBackgroundColor(PROTO_LINE);
        container.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(1)));
        return container;
    }

    private void addWorkdayButton(LinearLayout row, int index) {
        Button day = ui.button(text.weekday(index), Color.WHITE, AromaUi.MUTED);
        day.setTextSize(12);
        day.setPadding(ui.dp(2), 0, ui.dp(2), 0);
        day.setMinWidth(0);
        day.setMinimumWidth(0);
        int bit = WORKDAY_BITS[index];
        day.setOnClickListener(v -> toggleDraftWorkday(bit));
        workdayButtons.add(day);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ui.dp(32), 1);
        // Every button except the last gets a 5 dp end gap.
        params.setMargins(0, 0, index == WORKDAY_BITS.length - 1 ? 0 : ui.dp(5), 0);
        row.addView(day, params);
    }

    /**
     * Drops references to period widgets, so refreshes skip them until they are built again.
     */
    private void clearPeriodEditorViews() {
        for (int i = 0; i < periodTimeButtons.length; i++) {
            periodTimeButtons[i][0] = null;
            periodTimeButtons[i][1] = null;
            periodDurationButtons[i][0] = null;
            periodDurationButtons[i][1] = null;
            periodBodyViews[i] = null;
            periodToggleButtons[i] = null;
        }
    }

    /**
     * Enabling is refused when AromaSchedule says this period cannot be on yet, and
     * refreshPeriodToggleViews greys such toggles. After the change, the expanded flags from this
     * index onward are copied from the schedule.
     */
    private void togglePeriod(int index) {
        AromaSchedule.Period period = draftSchedule.periods[index];
        boolean enable = !period.enabled;
        if (enable && !draftSchedule.canEnablePeriod(index)) {
            return;
        }
        draftSchedule.setPeriodEnabled(index, enable);
        for (int i = index; i < periodExpanded.length; i++) {
            periodExpanded[i] = draftSchedule.periods[i].enabled;
        }
        refreshDraftViews();
        appendLog("时间段 " + (index + 1) + (draftSchedule.periods[index].enabled ? " 已启用" : " 已关闭"));
    }

    private void updatePeriodTime(int index, boolean start, int hour, int minute) {
        draftSchedule.setPeriodTime(index, start, hour, minute);
    }

    private View estimatePanel() {
        LinearLayout panel = ui.column();
        panel.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(12));
        panel.setBackground(ui.rounded(Color.WHITE, ui.dp(10), Color.rgb(203, 213, 225)));
        panel.setElevation(ui.dp(2));
        // Inputs start from the stored bottle size and hourly use, formatted by formatOilValue.
        oilBottleInput = oilInput(formatOilValue(store.oilBottleMl()));
        oilPerHourInput = oilInput(formatOilValue(store.oilPerHourMl()));
        oilRemainingView = ui.text("", 14, PROTO_BLUE_TEXT, false);
        oilRemainingView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        oilRemainingView.setPadding(ui.dp(6), 0, ui.dp(6), 0);
        Button oilChange = ui.subtleButton(text.s(AromaText.Key.OIL_CHANGE));
        oilChange.setTextSize("zh".equals(text.code()) ? 12 : 10);
        oilChange.setMaxLines(2);
        oilChange.setGravity(Gravity.CENTER);
        oilChange.setMinWidth(ui.dp(64));
        oilChange.setMinHeight(ui.dp(36));
        oilChange.setMaxWidth(ui.dp(96));
        oilChange.setPadding(ui.dp(10), ui.dp(6), ui.dp(10), ui.dp(6));
        oilChange.setTextColor(PROTO_GREEN_DARK);
        oilChange.setBackground(ui.rounded(Color.WHITE, ui.dp(4), Color.argb(115, 32, 181, 123)));
        oilChange.setOnClickListener(v -> confirmOilChange());
        LinearLayout inputRow = ui.row();
        inputRow.setGravity(Gravity.TOP);
        addEstimateColumn(inputRow,
                oilMetricCell(text.oilBottleLabel(), oilBottleInput, true), true);
        addEstimateColumn(inputRow,
                oilMetricCell(text.oilPerHourLabel(), oilPerHourInput, true), false);
        panel.addView(inputRow);
        LinearLayout remainingRow = ui.row();
        remainingRow.setGravity(Gravity.CENTER_VERTICAL);
        remainingRow.setPadding(0, ui.dp(8), 0, 0);
        addEstimateColumn(remainingRow,
                oilMetricCell(text.oilRemainingLabel(), oilRemainingView, false), true);
        FrameLayout oilChangeWrap = new FrameLayout(this);
        oilChangeWrap.setMinimumHeight(ui.dp(62));
        oilChangeWrap.addView(oilChange, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        addEstimateColumn(remainingRow,
                oilChangeWrap, false);
        panel.addView(remainingRow);
        // Both inputs save quietly on every change and when focus leaves; an explicit Done or Save
        // validates and reports.
        bindOilInputAutoSave(oilBottleInput);
        bindOilInputAutoSave(oilPerHourInput);
        refreshUsageViews();
        return ui.withMargins(panel, ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
    }

    private EditText oilInput(String value) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setSelectAllOnFocus(true);
        input.setText(value);
        input.setTextSize(14);
        input.setTextColor(PROTO_BLUE_TEXT);
        input.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        input.setPadding(ui.dp(6), 0, ui.dp(6), 0);
        input.setMinHeight(0);
        input.setMinimumHeight(0);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setInputType(ControlSurfaceConfig.OIL_INPUT_TYPE);
        input.setImeOptions(ControlSurfaceConfig.OIL_INPUT_IME_OPTIONS);
        // Done, or a released Enter key, finishes editing; other actions return false and keep
        // default handling.
        input.setOnEditorActionListener((view, actionId, event) -> {
            boolean doneAction = actionId == EditorInfo.IME_ACTION_DONE;
            boolean enterKey = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP;
            if (!doneAction && !enterKey) {
                return false;
            }
            finishOilInputEditing(view);
            return true;
        });
        return input;
    }

    /**
     * Invalid values keep focus and keyboard so the user can correct them; otherwise focus moves
     * to the root and the keyboard closes.
     */
    private void finishOilInputEditing(View input) {
        if (!saveOilSettings()) {
            return;
        }
        if (input != null) {
            input.clearFocus();
        }
        if (rootContainer != null) {
            rootContainer.requestFocus();
        }
        hideKeyboard(input);
    }

    private void hideKeyboard(View input) {
        if (input == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    private View oilMetricCell(String labelText, TextView value, boolean editable) {
        LinearLayout cell = ui.column();
        cell.setPadding(ui.dp(8), ui.dp(6), ui.dp(8), ui.dp(5));
        cell.setMinimumHeight(ui.dp(62));
        int background = editable ? Color.WHITE : Color.rgb(248, 250, 252);
        int border = editable ? Color.rgb(207, 216, 226) : Color.rgb(226, 232, 240);
        cell.setBackground(ui.rounded(background, ui.dp(7), border));
        cell.setElevation(ui.dp(editable ? 2 : 0));
        TextView label = ui.text(labelText, 10, Color.rgb(90, 101, 116), true);
        label.setMaxLines(2);
        label.setGravity(Gravity.LEFT);
        label.setIncludeFontPadding(false);
        cell.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        value.setMinHeight(ui.dp(32));
        cell.addView(value, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (editable) {
            // Editable cells highlight their border while focused and save quietly when focus
            // leaves.
            value.setOnFocusChangeListener((view, hasFocus) -> {
                cell.setBackground(ui.rounded(Color.WHITE, ui.dp(7),
                        hasFocus ? PROTO_GREEN : Color.rgb(207, 216, 226)));
                cell.setElevation(ui.dp(hasFocus ? 4 : 2));
                if (!hasFocus) {
                    persistOilSettingsFromInputs(false);
                }
            });
        }
        return cell;
    }

    /**
     * Equal-weight column; only the first cell of each row gets an 8 dp gap.
     */
    private void addEstimateColumn(LinearLayout row, View cell, boolean addEndMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(0, 0, addEndMargin ? ui.dp(8) : 0, 0);
        row.addView(cell, params);
    }

    /**
     * Saves after every edit without messages, so partial text such as an empty field is skipped
     * until it parses as a positive number.
     */
    private void bindOilInputAutoSave(EditText input) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                persistOilSettingsFromInputs(false);
            }
        });
    }

    private boolean saveOilSettings() {
        return persistOilSettingsFromInputs(true);
    }

    /**
     * Both values must parse as positive numbers; an empty field or 0 returns false and stores
     * nothing. userTriggered adds the helper message and the log line.
     */
    private boolean persistOilSettingsFromInputs(boolean userTriggered) {
        double bottleMl = parsePositiveDecimal(oilBottleInput);
        double perHourMl = parsePositiveDecimal(oilPerHourInput);
        if (bottleMl <= 0 || perHourMl <= 0) {
            if (userTriggered) {
                updateHelper(text.oilSettingsInvalid());
            }
            return false;
        }
        store.saveOilBottleMl(bottleMl);
        store.saveOilPerHourMl(perHourMl);
        refreshUsageViews();
        if (userTriggered) {
            updateHelper(text.oilSettingsSaved());
            appendLog("已更新油耗估算参数：总量 " + bottleMl + " ml，油耗 " + perHourMl + " ml/H。");
        }
        return true;
    }

    /**
     * Returns -1 for a missing view, unparsable text or a value at or below zero.
     */
    private double parsePositiveDecimal(EditText input) {
        if (input == null) {
            return -1;
        }
        try {
            double value = Double.parseDouble(input.getText().toString().trim());
            return value > 0 ? value : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Whole values print without decimals and others with two: 250.00001 gives 250 and 12.5 gives
     * 12.50.
     */
    private String formatOilValue(double value) {
        if (Math.abs(value - Math.round(value)) < 0.0001) {
            return String.format(Locale.US, "%.0f", value);
        }
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * A fresh search resets the empty-scan restart count; the retry path skips this reset.
     */
    private void startScan() {
        emptyScanRestartCount = 0;
        startScanSession();
    }

    /**
     * Resets the whole session: timers, found devices, failed list, report guards, selection and
     * connect state. Bumping candidateConnectToken makes a delayed candidate connect from before
     * this point drop itself.
     */
    private void startScanSession() {
        cancelEmptyScanRetry();
        cancelSearchTimeout();
        handler.removeCallbacks(autoConnectNextRunnable);
        cancelAutoConnectTimeout();
        scanStarted = true;
        refreshListSearchState();
        discoveredDeviceCount = 0;
        renderedDeviceAddresses.clear();
        // Whether candidates from the previous session are forgotten is decided by
        // DeviceSearchAction.
        if (DeviceSearchAction.shouldClearVisibleCandidatesWhenRestartingScan()) {
            autoConnectCandidates.clear();
        }
        confirmedDevices.clear();
        failedAutoConnectAddresses.clear();
        reportedNoDeviceForSession = false;
        reportedCandidatesFailedForSession = false;
        lastReportedStatusIssue = "";
        selectedDeviceName = text.s(AromaText.Key.NO_DEVICE);
        selectedDeviceAddress = null;
        autoConnectingAddress = null;
        autoConnectInFlight = false;
        autoConnectRetryCount = 0;
        candidateConnectToken++;
        resetReadyBackgroundCommandState();
        reconnectAttempts = 0;
        hasEverBeenReady = false;
        cancelAutoReconnect();
        cancelAutoConnectRetry();
        updateSelectedDevice(currentSelectionLabel());
        updateScanStatus(text.s(AromaText.Key.SCANNING));
        updateConnectionReady(false);
        updateHelper(text.s(AromaText.Key.HELP_SCANNING));
        refreshDeviceListRows();
        // The scanner starts after the UI shows the new session; then the empty-retry and overall
        // search timers are armed.
        scanner.start();
        scheduleEmptyScanRetry();
        scheduleSearchTimeout();
    }

    /**
     * Called for every advertisement. The candidate map always keeps the newest record, but only a
     * first sighting raises the count.
     */
    private void addDeviceCard(DiscoveredDevice device) {
        boolean firstAdd = renderedDeviceAddresses.add(device.address);
        autoConnectCandidates.put(device.address, device);
        syncHardwareNameIfNeeded(device);
        // A confirmed device's record is replaced only by one that supports hardware rename.
        if (confirmedDevices.containsKey(device.address) && device.supportsHardwareRename) {
            confirmedDevices.put(device.address, device);
        }
        if (firstAdd) {
            discoveredDeviceCount++;
        }
        updateScanStatus(text.s(AromaText.Key.SCANNED));
        setMainButtonState(text.s(AromaText.Key.SCANNED), true);
        // Any find cancels the empty-scan restart for this session.
        cancelEmptyScanRetry();
        updateSelectedDevice(currentSelectionLabel());
        refreshDeviceListRows();
        if (device.simulated) {
            updateHelper(text.s(AromaText.Key.HELP_SIMULATED));
        }
    }

    /**
     * When the advertised name equals a rename this app sent, the rename is complete: it is saved
     * and no longer pending. Otherwise DeviceDisplayNamePolicy decides whether the hardware name
     * overwrites the stored one.
     */
    private void syncHardwareNameIfNeeded(DiscoveredDevice device) {
        String pending = pendingHardwareRenameNames.get(device.address);
        if (pending != null && pending.equals(device.name)) {
            pendingHardwareRenameNames.remove(device.address);
            store.saveDeviceName(device.address, device.name);
            return;
        }
        if (DeviceDisplayNamePolicy.shouldSyncHardwareName(device, pending)) {
            store.saveDeviceName(device.address, device.name);
        }
    }

    /**
     * At or above -55 dBm is strong, from -75 up to -56 medium, below that weak; -60 gives medium.
     */
    private String signalLabel(int rssi) {
        if (rssi >= -55) {
            return text.s(AromaText.Key.SIGNAL_STRONG);
        }
        if (rssi >= -75) {
            return text.s(AromaText.Key.SIGNAL_MEDIUM);
        }
        return text.s(AromaText.Key.SIGNAL_WEAK);
    }

    /**
     * Does nothing while ready, already connecting, or unable to scan. With no untried candidate
     * left, the found-but-not-connected case is reported once per session; immediate false waits
     * AUTO_CONNECT_NEXT_DELAY_MS before connecting.
     */
    private void connectNextCandidate(boolean immediate) {
        if (connection.isReady() || autoConnectInFlight || !canStartBleScan()) {
            return;
        }
        DiscoveredDevice next = nextConnectableCandidate();
        if (next == null) {
            if (discoveredDeviceCount > 0) {
                updateScanStatus(text.s(AromaText.Key.SCANNED_NOT_CONNECTED));
                setMainButtonState(text.s(AromaText.Key.SCANNED), true);
                updateHelper(text.s(AromaText.Key.HELP_CONNECT_FAILED));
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
            handler.postDelayed(() -> connectCandidate(next), AUTO_CONNECT_NEXT_DELAY_MS);
        }
    }

    /**
     * Returns the first non-simulated candidate, in discovery order, that has not failed this
     * session, or null.
     */
    private DiscoveredDevice nextConnectableCandidate() {
        for (DiscoveredDevice candidate : autoConnectCandidates.values()) {
            if (!candidate.simulated && !failedAutoConnectAddresses.contains(candidate.address)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Claims the connect slot, makes the device the selection, stops scanning, then connects now
     * or after the delay DeviceSearchAction asks for when a search was just stopped.
     */
    private void connectCandidate(DiscoveredDevice device) {
        if (connection.isReady() || autoConnectInFlight || device == null) {
            return;
        }
        boolean searchWasRunning = scanStarted;
        // The new token lets the delayed begin drop itself if another connect or a scan restart
        // intervenes.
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
        // The delay depends on whether a search was running when this method stopped it.
        long connectDelay = DeviceSearchAction.connectDelayAfterSearchStop(searchWasRunning);
        if (connectDelay > 0L) {
            handler.postDelayed(() -> beginCandidateConnection(device.address, connectToken), connectDelay);
        } else {
            beginCandidateConnection(device.address, connectToken);
        }
    }

    /**
     * Connects only if nothing replaced this attempt: same token, still in flight, same address
     * and not already ready; the timeout watchdog is armed with it.
     */
    private void beginCandidateConnection(String expectedAddress, int connectToken) {
        if (connectToken != candidateConnectToken || !autoConnectInFlight || autoConnectingAddress == null
                || !autoConnectingAddress.equals(expectedAddress) || connection.isReady()) {
            return;
        }
        connection.connect(expectedAddress);
        scheduleAutoConnectTimeout();
    }

    /**
     * Records the candidate as failed for this session, drops it from the selection, clears the
     * connect state and moves on to the next candidate after the usual delay.
     */
    private void markAutoConnectFailed(String message) {
        if (autoConnectingAddress == null || connection.isReady()) {
            return;
        }
        cancelAutoConnectTimeout();
        cancelAutoConnectRetry();
        failedAutoConnectAddresses.add(autoConnectingAddress);
        selectedDeviceAddresses.remove(autoConnectingAddress);
        autoConnectInFlight = false;
        autoConnectingAddress = null;
        autoConnectRetryCount = 0;
        selectedDeviceAddress = null;
        selectedDeviceName = text.s(AromaText.Key.NO_DEVICE);
        updateSelectedDevice(selectedDeviceName);
        connectNextCandidate(false);
    }

    /**
     * Re-arming cancels any earlier timeout first, so at most one is pending.
     */
    private void scheduleAutoConnectTimeout() {
        cancelAutoConnectTimeout();
        handler.postDelayed(autoConnectTimeoutRunnable, AUTO_CONNECT_TIMEOUT_MS);
    }

    private void cancelAutoConnectTimeout() {
        handler.removeCallbacks(autoConnectTimeoutRunnable);
    }

    /**
     * Returns false when there is no target, the link is ready or the retry budget is spent,
     * telling the caller to mark failure. Otherwise it disconnects and retries after retryCount
     * times 1500 ms, with the timeout cancelled until the retry re-arms it.
     */
    private boolean scheduleAutoConnectRetry(String reason) {
        if (autoConnectingAddress == null || connection.isReady()
                || autoConnectRetryCount >= MAX_AUTO_CONNECT_RETRIES) {
            return false;
        }
        autoConnectRetryCount++;
        cancelAutoConnectTimeout();
        cancelAutoConnectRetry();
        String target = autoConnectingAddress;
        appendLog("自动连接重试：" + target + "（" + autoConnectRetryCount
                + "/" + MAX_AUTO_CONNECT_RETRIES + "），原因：" + reason);
        connection.disconnect();
        updateConnectionStatus(text.s(AromaText.Key.STATUS_CONNECTING));
        updateHelper(text.s(AromaText.Key.HELP_AUTO_CONNECTING));
        handler.postDelayed(autoConnectRetryRunnable, autoConnectRetryCount * AUTO_CONNECT_RETRY_BASE_DELAY_MS);
        return true;
    }

    /**
     * Re-checks the candidate: gone, simulated, or scanning blocked counts as failure. Otherwise
     * it reconnects with a fresh background-command cycle and a new timeout.
     */
    private void retryAutoConnectCandidate() {
        if (!autoConnectInFlight || autoConnectingAddress == null || connection.isReady()) {
            return;
        }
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

    /**
     * Text power button; refreshControlButtons sets its label and colours from powerOn.
     */
    private Button commandToggleButton() {
        Button button = ui.button("", Color.rgb(245, 248, 250), AromaUi.INK);
        button.setTextSize(13);
        powerButtons.add(button);
        deviceActionButtons.add(button);
        button.setOnClickListener(view -> sendControlCommand(powerOn ? "power_off" : "power_on"));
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

    /**
     * Updates every registered power and fan control from the local on/off state.
     */
    private void refreshControlButtons() {
        for (View button : powerButtons) {
            refreshPowerControl(button);
        }
        for (View button : fanButtons) {
            refreshFanControl(button);
        }
    }

    /**
     * Image buttons swap icons; text buttons show the action a tap will take, such as power off
     * while on.
     */
    private void refreshPowerControl(View control) {
        boolean active = powerOn;
        if (control instanceof ImageButton) {
            ((ImageButton) control).setImageResource(ControlSurfaceConfig.iconForTag(ControlSurfaceConfig.TAG_POWER_ICON, active));
        } else if (control instanceof Button) {
            Button button = (Button) control;
            button.setText(text.s(active ? AromaText.Key.POWER_OFF : AromaText.Key.POWER_ON));
            button.setTextColor(active ? Color.WHITE : PROTO_GREEN_DARK);
        }
        control.setBackground(ui.rounded(active ? PROTO_GREEN : Color.WHITE, ui.dp(999),
                Color.argb(184, 66, 215, 157)));
    }

    private void refreshFanControl(View control) {
        boolean active = fanOn;
        if (control instanceof ImageButton) {
            ((ImageButton) control).setImageResource(ControlSurfaceConfig.iconForTag(ControlSurfaceConfig.TAG_FAN_ICON, active));
        } else if (control instanceof Button) {
            Button button = (Button) control;
            button.setText(text.s(active ? AromaText.Key.FAN_OFF : AromaText.Key.FAN_ON));
            button.setTextColor(active ? Color.WHITE : PROTO_GREEN_DARK);
        }
        control.setBackground(ui.rounded(active ? PROTO_GREEN : Color.WHITE, ui.dp(999),
                Color.argb(184, 66, 215, 157)));
    }

    /**
     * Lists confirmed machines, each with a checkbox; the checkboxes act as a single choice.
     */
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

    /**
     * Only devices seen in this session can be edited from the list, and there only the local name
     * is saved.
     */
    private void showListDeviceEditor(DiscoveredDevice device) {
        if (device == null || !autoConnectCandidates.containsKey(device.address)) {
            return;
        }
        showDeviceEditorDialog(device, listDisplayName(device),
                value -> saveListDeviceName(device, value));
    }

    /**
     * Asks DeviceRenamePolicy before opening: unsupported devices, and hardware renames without a
     * ready link, are refused with a message and a log line.
     */
    private void showEditDeviceDialog(DiscoveredDevice device) {
        if (device == null) {
            return;
        }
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
     * editingDevice is what the avatar picker result applies to. It and the preview are cleared on
     * dismiss, so a late picker result is ignored.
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

    /**
     * Uses the document picker with persistable read access so the stored avatar URI can be read
     * again later.
     */
    private void openDeviceAvatarPicker() {
        if (editingDevice == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_DEVICE_AVATAR);
        } catch (Exception e) {
            updateHelper(text.feedbackPickerUnavailable());
        }
    }

    /**
     * Takes the persistable grant, stores the URI for the device, and redraws both the dialog
     * preview and the current screen.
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

    /**
     * Blank names are refused. The policy then routes to a hardware rename, a refusal with a
     * message, or a local name.
     */
    private void saveEditedDeviceName(DiscoveredDevice device, String input) {
        String name = input == null ? "" : input.trim();
        if (name.isEmpty()) {
            updateHelper(text.s(AromaText.Key.NAME_REQUIRED));
            return;
        }
        DeviceRenamePolicy.Decision renameDecision = DeviceRenamePolicy.decide(
                device,
                selectedDeviceAddress,
                connection != null && connection.isReady()
        );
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

    /**
     * List editing always stores a local name after the blank check.
     */
    private void saveListDeviceName(DiscoveredDevice device, String input) {
        String name = input == null ? "" : input.trim();
        if (name.isEmpty()) {
            updateHelper(text.s(AromaText.Key.NAME_REQUIRED));
            return;
        }
        saveLocalDeviceName(device, name);
    }

    /**
     * A local name also cancels any pending hardware rename for that address.
     */
    private void saveLocalDeviceName(DiscoveredDevice device, String name) {
        store.saveDeviceName(device.address, name);
        pendingHardwareRenameNames.remove(device.address);
        updateSelectedDevice(currentSelectionLabel());
        updateHelper(text.localNameSaved());
        appendLog("本地展示名称已更新：" + device.address + " -> " + name);
        refreshDeviceAppearance();
    }

    /**
     * Redraws whichever screen shows names and avatars.
     */
    private void refreshDeviceAppearance() {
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
        // Checking a row makes it the only selection, loads its schedule into the editor and
        // unchecks the other boxes, so the group behaves as a single choice.
        checkbox.setOnClickListener(view -> {
            selectSingleDeviceAddress(device.address);
            loadScheduleForAddress(device.address);
            updateSelectedDevice(currentSelectionLabel());
            refreshDraftViews();
            for (CheckBox item : menuCheckboxes) {
                item.setChecked(device.address.equals(item.getTag()));
            }
        });
        menuCheckboxes.add(checkbox);
        top.addView(checkbox, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));

        TextView name = ui.text(displayName(device), 15, AromaUi.INK, true);
        top.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Rename appears only where DeviceRenamePolicy allows it for this device and link state.
        if (canShowRenameEntry(device)) {
            Button rename = ui.secondaryButton(text.s(AromaText.Key.RENAME));
            rename.setOnClickListener(view -> showRenameDialog(device));
            top.addView(rename, new LinearLayout.LayoutParams(ui.dp(74), ui.dp(40)));
        }

        TextView meta = ui.text(device.address + " · " + signalLabel(device.rssi), 12, AromaUi.MUTED, false);
        meta.setPadding(ui.dp(48), 0, 0, 0);
        row.addView(top);
        row.addView(meta);
        return ui.withMargins(row, 0, 0, 0, ui.dp(8));
    }

    /**
     * Name dialog; saving follows the same blank check and policy route as the device editor.
     */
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

    /**
     * Callback from the shared editor dialog with the entered name.
     */
    private interface DeviceNameSaveAction {
        void save(String provisionalName);
    }

    private void renameCurrentDevice(DiscoveredDevice device, String deviceName) {
        DeviceRenamePolicy.Decision renameDecision = DeviceRenamePolicy.decide(
                device,
                selectedDeviceAddress,
                connection != null && connection.isReady()
        );
        // The policy may say a local alias is enough; then no command is sent.
        if (renameDecision == DeviceRenamePolicy.Decision.LOCAL_ALIAS) {
            saveLocalDeviceName(device, deviceName);
            return;
        }

        // renameDeviceCommand throws IllegalArgumentException for names the protocol cannot carry;
        // the user is told and nothing is written.
        byte[] command;
        try {
            command = BleProtocol.renameDeviceCommand(deviceName);
        } catch (IllegalArgumentException exception) {
            updateHelper(text.renameProtocolNameInvalid());
            appendLog("改名名称不符合硬件协议：" + exception.getMessage());
            return;
        }

        // A hardware rename needs the target to be the current, ready, non-simulated machine.
        if (device.simulated || selectedDeviceAddress == null || !selectedDeviceAddress.equals(device.address) || !connection.isReady()) {
            updateHelper(text.renameRequiresCurrentMachine());
            appendLog("改名命令未下发，目标机器未连接就绪：" + device.address);
            return;
        }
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
        // Without confirmation the generic error is shown. The local name and pending record are
        // set regardless, so a later advertisement with that name completes the rename.
        beginCommandConfirmation("rename_device", command, null, () -> updateHelper(text.s(AromaText.Key.ERROR_GENERIC)));
        store.saveDeviceName(device.address, deviceName);
        pendingHardwareRenameNames.put(device.address, deviceName);
        updateSelectedDevice(currentSelectionLabel());
        updateHelper(text.renameCommandSent());
        appendLog("硬件改名命令已写出，本地展示名称已更新：" + device.address + " -> " + deviceName);
        refreshDeviceAppearance();
    }

    /**
     * Remaining oil is computed by remainingMlSince over the time from the last oil change to now,
     * using the stored bottle size and hourly rate; skipped until the usage schedule and view
     * exist.
     */
    private void refreshUsageViews() {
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

    /**
     * Confirming moves the estimate's start time to now, so the remaining amount restarts from the
     * full bottle.
     */
    private void confirmOilChange() {
        new AlertDialog.Builder(this)
                .setTitle(text.s(AromaText.Key.OIL_CHANGE))
                .setMessage(text.s(AromaText.Key.OIL_DIALOG_MESSAGE))
                .setPositiveButton(text.s(AromaText.Key.OIL_DIALOG_CONFIRM), (dialog, which) -> {
                    store.resetOilEstimate(System.currentTimeMillis());
                    refreshUsageViews();
                    appendLog("已重置本地用量估算起点，剩余量按当前精油总量重新计算。");
                    updateHelper(text.s(AromaText.Key.OIL_RESET_HELP));
                })
                .setNegativeButton(text.s(AromaText.Key.CANCEL), null)
                .show();
    }

    /**
     * Refused before asking when the link is not ready; the reset then goes through the normal
     * command path, including the busy check.
     */
    private void confirmFactoryReset() {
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

    /**
     * Enabled periods joined with a full-width semicolon, numbered from 1, each with spray and
     * pause durations; the empty-profile text when none is enabled.
     */
    private String profileSummaryLabel() {
        StringBuilder summary = new StringBuilder();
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
        if (summary.length() == 0) {
            return text.s(AromaText.Key.EMPTY_PROFILE);
        }
        return summary.toString();
    }

    /**
     * An out-of-range index gives the empty-period text and a disabled period gives the disabled
     * text.
     */
    private String periodSummaryLabel(int periodIndex) {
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

    /**
     * The count falls back to 1 when only the live address is set. One target shows its name or
     * raw address; more show a count.
     */
    private String selectedTargetsLabel() {
        keepSingleSelectedAddress();
        int count = selectedDeviceAddresses.size();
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

    /**
     * Null unless exactly one address remains after trimming the set.
     */
    private String singleSelectedAddress() {
        keepSingleSelectedAddress();
        if (selectedDeviceAddresses.size() != 1) {
            return null;
        }
        return selectedDeviceAddresses.iterator().next();
    }

    /**
     * Once any device was confirmed this session, the selection keeps only confirmed real devices.
     * An empty selection with a ready link falls back to the current device.
     */
    private void normalizeSelectedTargetsForCurrentSession() {
        keepSingleSelectedAddress();
        if (!confirmedDevices.isEmpty()) {
            Set<String> knownAddresses = new LinkedHashSet<>();
            for (DiscoveredDevice device : confirmedDevices.values()) {
                if (!device.simulated) {
                    knownAddresses.add(device.address);
                }
            }
            selectedDeviceAddresses.retainAll(knownAddresses);
        }
        if (selectedDeviceAddresses.isEmpty() && selectedDeviceAddress != null && connection.isReady()) {
            selectSingleDeviceAddress(selectedDeviceAddress);
        }
        keepSingleSelectedAddress();
        updateSelectedDevice(currentSelectionLabel());
    }

    /**
     * Prefers the selection set; with none, the live device's name or the stored label; more than
     * one shows a count.
     */
    private String currentSelectionLabel() {
        if (selectedDeviceAddresses.isEmpty()) {
            if (selectedDeviceAddress != null) {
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

    /**
     * Combines the scan record, the stored local name and any pending hardware rename through
     * DeviceDisplayNamePolicy, then hides placeholder names.
     */
    private String displayName(DiscoveredDevice device) {
        String localName = store.displayName(device.address, null);
        String deviceName = DeviceDisplayNamePolicy.displayName(
                device,
                localName,
                pendingHardwareRenameNames.get(device.address)
        );
        return visibleDeviceName(deviceName);
    }

    /**
     * Appends the address in parentheses; shortDeviceLabel strips it again for titles.
     */
    private String labelForAddress(String address) {
        DiscoveredDevice device = deviceForAddress(address);
        if (device != null) {
            return displayName(device) + " (" + address + ")";
        }
        return visibleDeviceName(store.displayName(address, address)) + " (" + address + ")";
    }

    /**
     * A confirmed record wins over a scanned one for the same address.
     */
    private DiscoveredDevice deviceForAddress(String address) {
        DiscoveredDevice confirmed = confirmedDevices.get(address);
        if (confirmed != null) {
            return confirmed;
        }
        return autoConnectCandidates.get(address);
    }

    private boolean canShowCurrentRenameEntry() {
        if (selectedDeviceAddress == null || selectedDeviceAddress.trim().isEmpty()) {
            return false;
        }
        return canShowRenameEntry(deviceForAddress(selectedDeviceAddress));
    }

    /**
     * The control bar shows rename only when the policy allows it on this screen for the current
     * device and link state.
     */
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

    /**
     * Adds the current device to confirmedDevices, with a placeholder when it connected without a
     * scan record, and makes it the single persisted selection.
     */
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

    /**
     * Stores the trimmed address, or an empty selection for blank input, and persists the result.
     */
    private void selectSingleDeviceAddress(String address) {
        selectedDeviceAddresses.clear();
        if (address != null && !address.trim().isEmpty()) {
            selectedDeviceAddresses.add(address.trim());
        }
        store.saveSelectedAddresses(selectedDeviceAddresses);
    }

    /**
     * Keeps only the first address in insertion order and persists the trimmed set.
     */
    private void keepSingleSelectedAddress() {
        if (selectedDeviceAddresses.size() <= 1) {
            return;
        }
        String address = selectedDeviceAddresses.iterator().next();
        selectedDeviceAddresses.clear();
        selectedDeviceAddresses.add(address);
        store.saveSelectedAddresses(selectedDeviceAddresses);
    }

    /**
     * Blank names, or names containing the BT_CLEAN placeholder, show the generic device name.
     */
    private String visibleDeviceName(String deviceName) {
        if (deviceName == null || deviceName.trim().isEmpty() || deviceName.contains("BT_CLEAN")) {
            return text.genericDeviceName();
        }
        return deviceName;
    }

    /**
     * Cuts the " (address)" suffix, so "Hall (AA:BB)" becomes "Hall". A label that starts with the
     * suffix, index 0, is kept whole.
     */
    private String shortDeviceLabel(String label) {
        if (label == null || label.trim().isEmpty()) {
            return text.s(AromaText.Key.NO_DEVICE);
        }
        int index = label.indexOf(" (");
        if (index > 0) {
            return label.substring(0, index);
        }
        return label;
    }

    /**
     * Refused while a write or confirmation is pending. Only an accepted write starts the
     * confirmation wait and updates the local on/off state, ahead of the device's echo.
     */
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
        beginCommandConfirmation(commandName, command, null, null);
        applyLocalControlIntent(commandName);
    }

    /**
     * reset and unknown names change no local state and trigger no refresh.
     */
    private void applyLocalControlIntent(String commandName) {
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
     * Writes a fixed command without the busy check or a confirmation wait.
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

    /**
     * Sends the read_time payload, remembered as read_echo, and opens a readback window to collect
     * the machine's schedule frames; a refused write clears any window.
     */
    private void requestDeviceEchoAfterReady() {
        if (!connection.isReady()) {
            return;
        }
        byte[] readCommand = buildCommand("read_time");
        rememberCommand("read_echo", readCommand);
        appendLog("auto_read_echo -> 0x" + BleProtocol.toHex(readCommand));
        boolean written = connection.write(readCommand);
        if (written) {
            beginPendingScheduleEchoSnapshot();
        } else {
            clearPendingScheduleEchoSnapshot();
        }
        updateHelper(text.s(written ? AromaText.Key.HELP_CONNECTED : AromaText.Key.PARAM_REJECTED));
    }

    /**
     * Only for the control screen with a ready link. While another command is pending it re-posts
     * itself after the retry delay.
     */
    private void requestMachineScheduleReadback(String reason) {
        if (!showingControlScreen || !connection.isReady()) {
            return;
        }
        if (commandPipelineBusy()) {
            handler.postDelayed(() -> requestMachineScheduleReadback(reason),
                    BleCommandWritePolicy.READY_COMMAND_RETRY_DELAY_MS);
            return;
        }
        appendLog(reason);
        scheduleReadbackRequestedForCurrentConnection = true;
        requestDeviceEchoAfterReady();
    }

    /**
     * Token-checked step that follows the time sync. BleCommandWritePolicy decides when it may go;
     * otherwise it re-posts itself after the retry delay with the same token.
     */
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
        handler.postDelayed(() -> requestReadyScheduleReadback(readyToken),
                BleCommandWritePolicy.READY_COMMAND_RETRY_DELAY_MS);
    }

    /**
     * First background step after ready. Skipped when the token changed, time is already synced or
     * the link is down, and deferred while the policy says so. A written sync schedules the
     * readback with the same token.
     */
    private void syncPhoneTimeAfterReady(int readyToken) {
        if (readyToken != readyBackgroundCommandToken || timeSyncedForCurrentConnection || !connection.isReady()) {
            return;
        }
        if (BleCommandWritePolicy.shouldDeferReadyTimeSync(
                timeSyncedForCurrentConnection,
                connection.isReady(),
                commandPipelineBusy())) {
            handler.postDelayed(() -> syncPhoneTimeAfterReady(readyToken),
                    BleCommandWritePolicy.READY_COMMAND_RETRY_DELAY_MS);
            return;
        }
        byte[] command = buildCommand("sync_time");
        rememberCommand("sync_time", command);
        appendLog("auto_sync_time -> 0x" + BleProtocol.toHex(command));
        boolean written = connection.write(command);
        if (written) {
            timeSyncedForCurrentConnection = true;
            handler.postDelayed(() -> requestReadyScheduleReadback(readyToken),
                    BleCommandWritePolicy.SCHEDULE_READBACK_DELAY_MS);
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
            return BleProtocol.syncTimeCommand(day, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
        }
        // Every other command name maps to a fixed payload in BleProtocol.
        return BleProtocol.fixedCommand(commandName);
    }

    /**
     * Walks the blockers in order: permissions, Bluetooth, location. The first one found sets
     * status, button and helper text and returns; missing permissions are reported only when the
     * missing set changes. With none, scanning starts if idle.
     */
    private void refreshPermissionState() {
        List<String> missing = missingPermissions();
        if (!missing.isEmpty()) {
            updateHeroStatus(text.s(AromaText.Key.PERMISSION_WAIT));
            setMainButtonState(text.s(AromaText.Key.PERMISSION_BUTTON), true);
            updateScanStatus(text.s(AromaText.Key.SCAN_WAIT_PERMISSION));
            updateHelper(text.s(AromaText.Key.HELP_PERMISSION));
            refreshDeviceListRows();
            String issueKey = missing.toString();
            if (!issueKey.equals(lastReportedPermissionIssue)) {
                lastReportedPermissionIssue = issueKey;
                JSONObject context = new JSONObject();
                putJson(context, "missing_permissions", issueKey);
                reportIssue("permission_missing", "warning", "Required BLE permissions are missing.", context, null);
            }
            return;
        }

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
        // The main button shows readiness only before any device is found or connected.
        if (!connection.isReady() && discoveredDeviceCount == 0) {
            setMainButtonState(text.s(scanStarted ? AromaText.Key.PERMISSION_READY_SCANNING : AromaText.Key.PERMISSION_READY), true);
        }
        if (!scanStarted) {
            startScan();
        }
    }

    /**
     * On launch, missing permissions are requested straight away; onRequestPermissionsResult
     * continues the flow.
     */
    private void startAutomaticEntryFlow() {
        List<String> missing = missingPermissions();
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQUEST_BLE_PERMISSIONS);
            return;
        }
        refreshPermissionState();
    }

    private void handleMainStateButton() {
        handleSearchStartRequest();
    }

    /**
     * The list button takes its label from searchButtonLabel; the given label applies only to
     * permissionButton when it exists.
     */
    private void setMainButtonState(String label, boolean enabled) {
        if (listSearchButton != null) {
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

    /**
     * A null key from DeviceSearchAction means a scan is running and shows as stop; SCANNING shows
     * as the search label.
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

    /**
     * If nothing is missing, state is refreshed instead of prompting.
     */
    private void requestBlePermissions() {
        List<String> missing = missingPermissions();
        if (missing.isEmpty()) {
            refreshPermissionState();
            appendLog("权限已经就绪。");
            return;
        }
        requestPermissions(missing.toArray(new String[0]), REQUEST_BLE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLE_PERMISSIONS) {
            refreshPermissionState();
            appendLog("权限申请已返回。");
        }
    }

    /**
     * Android 12 and later need scan, connect and location; earlier versions need fine location
     * only.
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
     * Fine location already granted satisfies the check. Otherwise coarse and fine are requested
     * together, as Android 12 and later require when asking for precise location.
     */
    private void addLocationPermissionIfMissing(List<String> missing) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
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
     * Besides logging, messages containing the Chinese words for failure, not enabled or missing
     * set the matching helper text. The ring then drops the oldest line once MAX_LOG_LINES is
     * reached.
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
        if (logLines.size() == MAX_LOG_LINES) {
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
     * Controls are usable only when ready and the detail screen is not waiting for readback.
     * Becoming ready also sets the connected texts.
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
     * Only the control screen blocks, and only while the load state says so.
     */
    private boolean detailInteractionBlocked() {
        return showingControlScreen && detailLoadState.blocksInteraction();
    }

    /**
     * Syncs overlay, editor and action enablement with the load state.
     */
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
            updateConnectionReady(storeScreenshotPreview.enabled() || connection.isReady());
        }
    }

    /**
     * INVISIBLE keeps the button's space, so the title padding measured in controlTopBar still
     * fits.
     */
    private void refreshControlRenameEntry() {
        if (controlRenameButton == null) {
            return;
        }
        boolean visible = shouldShowCurrentControlRenameEntry();
        controlRenameButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        controlRenameButton.setEnabled(visible && !detailInteractionBlocked());
        controlRenameButton.setAlpha(detailInteractionBlocked() ? 0.45f : 1.0f);
    }

    /**
     * Stops all link and scan activity, including a pending next-candidate post and reconnect,
     * before a fresh scan.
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
     * Left alone while a device is selected or the link is ready.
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
     * Android 9 and later ask the location manager directly; older versions accept GPS or network
     * provider. A SecurityException counts as not ready.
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
        handler.postDelayed(emptyScanRetryRunnable, EMPTY_SCAN_RETRY_MS);
    }

    private void cancelEmptyScanRetry() {
        handler.removeCallbacks(emptyScanRetryRunnable);
    }

    /**
     * The overall search length comes from DeviceSearchAction; each session re-arms it after
     * cancelling the previous one.
     */
    private void scheduleSearchTimeout() {
        cancelSearchTimeout();
        handler.postDelayed(searchTimeoutRunnable, DeviceSearchAction.maxSearchDurationMs());
    }

    private void cancelSearchTimeout() {
        handler.removeCallbacks(searchTimeoutRunnable);
    }

    /**
     * Ends a search that is still running, unless a ready link or a connect in flight owns it; the
     * texts depend on whether anything was found.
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

    /**
     * Does nothing while no helper view is built.
     */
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
     * Adds candidate and failure counts and a hashed device id, then sends with the current
     * diagnostic context; the raw id is also handed to the reporter.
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
     * Without a reporter the failure is shown at once. Otherwise the dialog locks while
     * submitting, and handleFeedbackResult moves the result back to the main thread.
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
     * Classifies known status texts into event types; a disconnect counts only after the link was
     * ready once. The same type and text twice in a row is sent only once.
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
     * Starts a fresh per-connection cycle: time sync and readback flags cleared, the readback
     * window closed, and the token bumped so delayed steps from the old cycle stop.
     */
    private void resetReadyBackgroundCommandState() {
        timeSyncedForCurrentConnection = false;
        scheduleReadbackRequestedForCurrentConnection = false;
        clearPendingScheduleEchoSnapshot();
        readyBackgroundCommandToken++;
    }

    /**
     * Snapshot of flow flags, command state and the recent log lines, attached to each report.
     */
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
     * JSON put failures are ignored, so a bad value just leaves its key out.
     */
    private void putJson(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Any serial write or unconfirmed command makes the pipeline busy.
     */
    private boolean commandPipelineBusy() {
        return parameterWriteInFlight || waitingForCommandConfirmation;
    }

    /**
     * Replaces any earlier wait. The payload's first byte, unsigned, is what the Notify must
     * carry; an empty payload uses -1, which no confirmation call passes.
     */
    private void beginCommandConfirmation(String commandName, byte[] payload,
                                         Runnable onConfirmed, Runnable onTimeout) {
        clearPendingCommandConfirmation();
        waitingForCommandConfirmation = true;
        waitingCommandName = commandName;
        waitingCommandHead = payload.length == 0 ? -1 : payload[0] & 0xff;
        waitingCommandConfirmedAction = onConfirmed;
        waitingCommandTimeoutAction = onTimeout;
        handler.postDelayed(commandConfirmationTimeoutRunnable, COMMAND_CONFIRM_TIMEOUT_MS);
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
     * Ignored unless a wait is open for this head. State is cleared before running onConfirmed, so
     * that action can start a new wait.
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
     * Called when the link drops: the command is reported as rejected and its timeout action runs
     * right away.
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
     * After COMMAND_CONFIRM_TIMEOUT_MS with no matching Notify, reports missing feedback and runs
     * the timeout action.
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
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        return button;
    }

    /**
     * XOR flips one day. The last selected day cannot be turned off: with mask 2, Monday only,
     * tapping Monday would give 0 and is refused.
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

    /**
     * AromaSchedule sanitises the mask before it is stored; the log shows the workday command it
     * would produce.
     */
    private void setDraftWorkdayMask(int daysMask) {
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

    /**
     * Parallel arrays where name i describes payload i; describe lists them one per line in hex.
     */
    private static final class ParameterCommandBatch {
        final String[] commandNames;
        final byte[][] payloads;

        ParameterCommandBatch(String[] commandNames, byte[][] payloads) {
            this.commandNames = commandNames;
            this.payloads = payloads;
        }

        String describe() {
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < commandNames.length; index++) {
                builder.append("\n")
                        .append(commandNames[index])
                        .append(" -> 0x")
                        .append(BleProtocol.toHex(payloads[index]));
            }
            return builder.toString();
        }
    }

    /**
     * A disabled period that cannot be enabled yet, or any period while loading, gets a dimmed,
     * disabled toggle.
     */
    private void refreshPeriodToggleViews() {
        boolean blocked = detailInteractionBlocked();
        for (int periodIndex = 0; periodIndex < periodToggleButtons.length; periodIndex++) {
            Button toggle = periodToggleButtons[periodIndex];
            if (toggle == null) {
                continue;
            }
            AromaSchedule.Period period = draftSchedule.periods[periodIndex];
            boolean lockedOff = !period.enabled && !draftSchedule.canEnablePeriod(periodIndex);
            toggle.setText("●");
            toggle.setTextColor(period.enabled ? Color.WHITE : Color.rgb(148, 163, 184));
            toggle.setBackground(ui.rounded(period.enabled ? PROTO_ORANGE : Color.rgb(226, 232, 240), ui.dp(999), 0));
            toggle.setGravity(Gravity.CENTER_VERTICAL | (period.enabled ? Gravity.RIGHT : Gravity.LEFT));
            toggle.setEnabled(!lockedOff && !blocked);
            toggle.setAlpha(lockedOff || blocked ? 0.45f : 1f);
        }
    }

    /**
     * Sets visibility, text and enablement of each period's widgets from the draft, skipping
     * widgets not built.
     */
    private void refreshPeriodEditorViews() {
        boolean blocked = detailInteractionBlocked();
        for (int periodIndex = 0; periodIndex < draftSchedule.periods.length; periodIndex++) {
            AromaSchedule.Period period = draftSchedule.periods[periodIndex];
            View body = periodBodyViews[periodIndex];
            if (body != null) {
                body.setVisibility(period.enabled ? View.VISIBLE : View.GONE);
            }
            if (periodTimeButtons[periodIndex][0] != null) {
                periodTimeButtons[periodIndex][0].setText(timeLabel(period.startHour, period.startMinute));
                periodTimeButtons[periodIndex][0].setEnabled(period.enabled && !blocked);
                periodTimeButtons[periodIndex][0].setAlpha(period.enabled && !blocked ? 1f : 0.45f);
            }
            if (periodTimeButtons[periodIndex][1] != null) {
                periodTimeButtons[periodIndex][1].setText(timeLabel(period.endHour, period.endMinute));
                periodTimeButtons[periodIndex][1].setEnabled(period.enabled && !blocked);
                periodTimeButtons[periodIndex][1].setAlpha(period.enabled && !blocked ? 1f : 0.45f);
            }
            if (periodDurationButtons[periodIndex][0] != null) {
                periodDurationButtons[periodIndex][0].setText(durationPickerLabel(period.spraySeconds));
                periodDurationButtons[periodIndex][0].setEnabled(period.enabled && !blocked);
                periodDurationButtons[periodIndex][0].setAlpha(period.enabled && !blocked ? 1f : 0.45f);
            }
            if (periodDurationButtons[periodIndex][1] != null) {
                periodDurationButtons[periodIndex][1].setText(durationPickerLabel(period.pauseSeconds));
                periodDurationButtons[periodIndex][1].setEnabled(period.enabled && !blocked);
                periodDurationButtons[periodIndex][1].setAlpha(period.enabled && !blocked ? 1f : 0.45f);
            }
        }
    }

    private void refreshPeriodSummaryViews() {
        for (int periodIndex = 0; periodIndex < periodSummaryViews.length; periodIndex++) {
            if (periodSummaryViews[periodIndex] != null) {
                periodSummaryViews[periodIndex].setText(periodSummaryLabel(periodIndex));
            }
        }
    }

    /**
     * 127 has all seven bits set (1+2+…+64) and reads as every day; otherwise selected days are
     * listed Monday first.
     */
    private String draftWorkdayLabel() {
        if (draftSchedule.workdayMask == 127) {
            return text.s(AromaText.Key.WEEK_ALL);
        }
        StringBuilder builder = new StringBuilder();
        for (int dayIndex = 0; dayIndex < WORKDAY_BITS.length; dayIndex++) {
            if ((draftSchedule.workdayMask & WORKDAY_BITS[dayIndex]) != 0) {
                if (builder.length() > 0) builder.append("、");
                builder.append(text.weekday(dayIndex));
            }
        }
        return builder.length() == 0 ? text.s(AromaText.Key.WEEK_ALL) : builder.toString();
    }

    /**
     * Selected days are orange; all day buttons lock while loading.
     */
    private void refreshWorkdayButtons() {
        boolean blocked = detailInteractionBlocked();
        for (int index = 0; index < workdayButtons.size(); index++) {
            Button button = workdayButtons.get(index);
            boolean selected = (draftSchedule.workdayMask & WORKDAY_BITS[index]) != 0;
            button.setTextColor(selected ? Color.WHITE : Color.rgb(140, 140, 140));
            button.setBackground(ui.rounded(selected ? PROTO_ORANGE : Color.WHITE, ui.dp(4), selected ? PROTO_ORANGE : Color.rgb(215, 215, 215)));
            button.setEnabled(!blocked);
            button.setAlpha(blocked ? 0.45f : 1f);
        }
    }

    private String draftWorkdayCode() {
        return BleProtocol.toHex(BleProtocol.workdayCommand(draftSchedule.workdayMask));
    }

    private String draftWorkdayLabelWithCode() {
        return draftWorkdayLabel() + "（0x" + draftWorkdayCode() + "）";
    }

    private String scheduleLabel() {
        StringBuilder builder = new StringBuilder();
        for (int periodIndex = 0; periodIndex < draftSchedule.periods.length; periodIndex++) {
            AromaSchedule.Period period = draftSchedule.periods[periodIndex];
            if (!period.enabled) {
                continue;
            }
            if (builder.length() > 0) builder.append("；");
            builder.append(periodIndex + 1).append(" ").append(timeLabel(period.startHour, period.startMinute)).append("-").append(timeLabel(period.endHour, period.endMinute));
        }
        return builder.length() == 0 ? text.s(AromaText.Key.NO_ENABLED_PERIODS) : builder.toString();
    }

    private String hourLabel(int hour) {
        return String.format("%02d:00", hour);
    }

    private String timeLabel(int hour, int minute) {
        return String.format("%02d:%02d", hour, minute);
    }

    /**
     * For example 45 gives 45 s, 120 gives 2 min and 125 gives 2 min 5 s, using the localised unit
     * words.
     */
    private String durationLabel(int seconds) {
        int minutes = seconds / 60;
        int rest = seconds % 60;
        if (minutes <= 0) return rest + " " + text.s(AromaText.Key.SECOND);
        if (rest == 0) return minutes + " " + text.s(AromaText.Key.MINUTE);
        return minutes + " " + text.s(AromaText.Key.MINUTE) + " " + rest + " " + text.s(AromaText.Key.SECOND);
    }

    /**
     * Chinese uses zero-padded minutes and seconds, so 125 gives 02分05秒; other languages reuse
     * durationLabel.
     */
    private String durationPickerLabel(int seconds) {
        if (!"zh".equals(text.code())) {
            return durationLabel(seconds);
        }
        int minutes = seconds / 60;
        int rest = seconds % 60;
        return String.format(Locale.CHINA, "%02d分%02d秒", minutes, rest);
    }

    /**
     * Validation comes first. The batch is then built from the draft, and the draft becomes the
     * saved and usage state locally before anything is written, so the success dialog shows before
     * device writes finish.
     */
    private void confirmSaveDraft() {
        AromaSchedule.StageOrderError validationError = draftSchedule.validateStageOrder();
        if (validationError != AromaSchedule.StageOrderError.NONE) {
            showScheduleValidationError(validationError);
            return;
        }
        ParameterCommandBatch batch = buildParameterCommandBatch();
        appendLog("用户保存香薰设置，已生成参数命令。");
        normalizeSelectedTargetsForCurrentSession();
        savedSchedule.copyFrom(draftSchedule);
        usageEstimateSchedule.copyFrom(draftSchedule);
        saveUsageScheduleForCurrentTargets(usageEstimateSchedule);
        store.saveSelectedAddresses(selectedDeviceAddresses);
        refreshUsageViews();
        showSaveSuccessDialog();
        // Routing: a single target other than the current device goes through the batch path; a
        // ready current device is written directly; a single target without a link also uses the
        // batch path; with no target the save stays local.
        String singleTargetAddress = singleSelectedAddress();
        if (singleTargetAddress != null && !singleTargetAddress.equals(selectedDeviceAddress)) {
            startMultiDeviceApply(batch.commandNames, batch.payloads);
        } else if (connection.isReady()) {
            writeParameterCommandsSequentially(batch.commandNames, batch.payloads);
        } else if (singleTargetAddress != null) {
            startMultiDeviceApply(batch.commandNames, batch.payloads);
        } else {
            updateParameterFeedback(text.s(AromaText.Key.SAVE_LOCAL_HELP));
        }
    }

    private void showSaveSuccessDialog() {
        new AlertDialog.Builder(this)
                .setTitle(text.saveSuccessTitle())
                .setMessage(text.saveSuccessMessage())
                .setPositiveButton(text.s(AromaText.Key.DONE), null)
                .show();
    }

    /**
     * A period-order error names the first period whose end is not after its start, numbered from
     * 1.
     */
    private void showScheduleValidationError(AromaSchedule.StageOrderError error) {
        String message;
        if (error == AromaSchedule.StageOrderError.PERIOD_END_NOT_AFTER_START) {
            message = text.periodEndNotAfterStartMessage(draftSchedule.firstEnabledPeriodEndingBeforeStartIndex() + 1);
        } else {
            message = text.stageOrderMessage(error);
        }
        updateParameterFeedback(message);
        new AlertDialog.Builder(this)
                .setTitle(text.scheduleValidationTitle())
                .setMessage(message)
                .setPositiveButton(text.s(AromaText.Key.DONE), null)
                .show();
    }

    /**
     * Skips the reload when that address's schedule is already in the editor.
     */
    private void ensureScheduleLoadedForAddress(String address) {
        String normalized = normalizeAddress(address);
        if (sameAddress(loadedScheduleAddress, normalized)) {
            return;
        }
        loadScheduleForAddress(normalized);
    }

    /**
     * Replaces all three schedules from the store. On the control screen the load state restarts,
     * so the editor stays blocked until a readback or fallback.
     */
    private void loadScheduleForAddress(String address) {
        String normalized = normalizeAddress(address);
        usageEstimateSchedule = store.loadUsageScheduleWithLegacyFallback(normalized);
        savedSchedule = store.loadEditorSchedule(normalized);
        draftSchedule = savedSchedule.copy();
        loadedScheduleAddress = normalized;
        appendLog("编辑页不使用本地排程缓存，等待机器回显：" + normalized);
        if (showingControlScreen) {
            detailLoadState.enterDetail();
        }
        refreshDraftViews();
        refreshUsageViews();
        refreshDetailLoadingState();
    }

    /**
     * Saves per target address, or as the address-less schedule when there are none.
     * loadedScheduleAddress follows a single target and is cleared in the address-less case.
     */
    private void saveUsageScheduleForCurrentTargets(AromaSchedule schedule) {
        Set<String> targets = new LinkedHashSet<>(selectedDeviceAddresses);
        if (targets.isEmpty() && selectedDeviceAddress != null) {
            targets.add(selectedDeviceAddress);
        }
        if (targets.isEmpty()) {
            store.saveUsageSchedule(schedule);
            loadedScheduleAddress = null;
            return;
        }
        for (String target : targets) {
            store.saveUsageSchedule(target, schedule);
        }
        if (targets.size() == 1) {
            loadedScheduleAddress = normalizeAddress(targets.iterator().next());
        }
    }

    /**
     * Saves for one address, or as the address-less schedule when it is blank, and updates
     * loadedScheduleAddress to match.
     */
    private void saveUsageScheduleForDevice(String address, AromaSchedule schedule) {
        String normalized = normalizeAddress(address);
        if (normalized == null) {
            store.saveUsageSchedule(schedule);
            loadedScheduleAddress = null;
            return;
        }
        store.saveUsageSchedule(normalized, schedule);
        loadedScheduleAddress = normalized;
    }

    /**
     * Trims, and maps null or blank to null so comparisons treat them alike.
     */
    private String normalizeAddress(String address) {
        if (address == null || address.trim().isEmpty()) return null;
        return address.trim();
    }

    private boolean sameAddress(String left, String right) {
        if (left == null) return right == null;
        return left.equals(right);
    }

    /**
     * Refuses a second run. The readback window is closed so frames arriving during the write are
     * not merged; after the last write the schedule is read back following the readback delay.
     */
    private void writeParameterCommandsSequentially(String[] commandNames, byte[][] payloads) {
        if (parameterWriteInFlight) {
            appendLog("已有参数命令正在串行写入，本次请求已忽略。");
            updateParameterFeedback(text.s(AromaText.Key.PARAM_BUSY));
            return;
        }
        clearPendingScheduleEchoSnapshot();
        parameterWriteInFlight = true;
        parameterWriteToken++;
        updateParameterFeedback(text.s(AromaText.Key.PARAM_START));
        writeParameterCommandsSequentiallyInternal(commandNames, payloads, parameterWriteToken, 0, () -> handler.postDelayed(() -> requestMachineScheduleReadback("保存后读取机器参数"), BleCommandWritePolicy.SCHEDULE_READBACK_DELAY_MS), null);
    }

    /**
     * All commands are posted at once, staggered by index: seven commands with delay d go out at
     * 0, d, …, 6d. A run stops when the link is not ready or a write is refused, and the last
     * command clears the flag and runs onComplete.
     */
    private void writeParameterCommandsSequentiallyInternal(String[] commandNames, byte[][] payloads, int token, int startIndex, Runnable onComplete, Runnable onAbort) {
        for (int i = startIndex; i < commandNames.length; i++) {
            int index = i;
            long delay = (i - startIndex) * BleCommandWritePolicy.PARAMETER_COMMAND_DELAY_MS;
            handler.postDelayed(() -> {
                // A newer write or an abort invalidates commands still queued from this run.
                if (token != parameterWriteToken || !parameterWriteInFlight) return;
                if (!connection.isReady()) {
                    appendLog("参数写入中断：设备连接未就绪，已停止后续写入。");
                    updateParameterFeedback(text.s(AromaText.Key.PARAM_INTERRUPTED));
                    JSONObject updateBusinessContext = new JSONObject();
                    putJson(updateBusinessContext, "reason", "connection_not_ready");
                    putJson(updateBusinessContext, "command_index", index);
                    reportIssue("parameter_sync_failed", "error", "Parameter sync stopped because the device was not ready.", updateBusinessContext, selectedDeviceAddress);
                    parameterWriteInFlight = false;
                    parameterWriteToken++;
                    if (onAbort != null) onAbort.run();
                    return;
                }
                String commandName = commandNames[index];
                byte[] payload = payloads[index];
                rememberCommand(commandName, payload);
                appendLog(commandName + " -> 0x" + BleProtocol.toHex(payload));
                boolean accepted = connection.write(payload);
                if (!accepted) {
                    appendLog("参数命令写入请求未被系统接受，已停止后续写入。");
                    updateParameterFeedback(text.s(AromaText.Key.PARAM_REJECTED));
                    JSONObject updateBusinessContext = new JSONObject();
                    putJson(updateBusinessContext, "reason", "write_rejected");
                    putJson(updateBusinessContext, "command_name", commandName);
                    putJson(updateBusinessContext, "command_index", index);
                    reportIssue("parameter_sync_failed", "error", "Parameter command write was rejected.", updateBusinessContext, selectedDeviceAddress);
                    parameterWriteInFlight = false;
                    parameterWriteToken++;
                    if (onAbort != null) onAbort.run();
                    return;
                }
                updateParameterFeedback(text.s(AromaText.Key.PARAM_START) + " (" + (index + 1) + "/" + commandNames.length + ")");
                if (index == commandNames.length - 1) {
                    parameterWriteInFlight = false;
                    updateParameterFeedback(text.s(AromaText.Key.PARAM_WRITTEN));
                    if (onComplete != null) onComplete.run();
                }
            }, delay);
        }
    }

    /**
     * Queues each selected address, or the live one when none is selected; the same commands are
     * then written to each target in turn.
     */
    private void startMultiDeviceApply(String[] commandNames, byte[][] payloads) {
        if (multiDeviceApplyInFlight || parameterWriteInFlight) {
            updateParameterFeedback(text.s(AromaText.Key.BATCH_BUSY));
            appendLog("批量参数写入请求已忽略：上一轮尚未完成。");
            return;
        }
        pendingApplyAddresses.clear();
        for (String address : selectedDeviceAddresses) {
            if (address != null && !address.trim().isEmpty()) {
                pendingApplyAddresses.addLast(address);
            }
        }
        if (pendingApplyAddresses.isEmpty() && selectedDeviceAddress != null) {
            pendingApplyAddresses.addLast(selectedDeviceAddress);
        }
        if (pendingApplyAddresses.isEmpty()) {
            updateParameterFeedback(text.s(AromaText.Key.BATCH_NO_TARGET));
            return;
        }
        pendingApplyCommandNames = commandNames;
        pendingApplyPayloads = payloads;
        multiDeviceApplyInFlight = true;
        appendLog("开始批量应用参数到 " + pendingApplyAddresses.size() + " 台机器。");
        updateParameterFeedback(text.s(AromaText.Key.BATCH_WAIT_TARGET));
        connectNextApplyTarget();
    }

    /**
     * Takes the next address. A target that is the ready current device is written at once;
     * otherwise it becomes the selection and is connected under the timeout watchdog, and onReady
     * writes its commands.
     */
    private void connectNextApplyTarget() {
        if (!multiDeviceApplyInFlight) return;
        if (pendingApplyAddresses.isEmpty()) {
            completeMultiDeviceApply();
            return;
        }
        applyingAddress = pendingApplyAddresses.removeFirst();
        if (connection.isReady() && applyingAddress.equals(selectedDeviceAddress)) {
            writePendingApplyCommandsForCurrentDevice();
            return;
        }
        updateHelper(text.s(AromaText.Key.STATUS_CONNECTING) + " " + applyingAddress);
        appendLog("批量应用连接目标：" + applyingAddress);
        selectedDeviceAddress = applyingAddress;
        selectedDeviceName = labelForAddress(applyingAddress);
        updateSelectedDevice(selectedDeviceName);
        resetReadyBackgroundCommandState();
        connection.connect(applyingAddress);
        scheduleAutoConnectTimeout();
    }

    /**
     * Waits for readiness and for no other write. After a target finishes or aborts, the next
     * follows 1800 ms later; an abort advances only if that target is still the one being applied.
     */
    private void writePendingApplyCommandsForCurrentDevice() {
        if (!multiDeviceApplyInFlight || parameterWriteInFlight) return;
        if (!connection.isReady()) {
            updateParameterFeedback(text.s(AromaText.Key.BATCH_WAIT_TARGET));
            return;
        }
        parameterWriteInFlight = true;
        parameterWriteToken++;
        String currentTarget = applyingAddress == null ? selectedDeviceAddress : applyingAddress;
        updateParameterFeedback(text.s(AromaText.Key.PARAM_START) + " " + currentTarget);
        appendLog("批量应用写入目标：" + currentTarget);
        writeParameterCommandsSequentiallyInternal(pendingApplyCommandNames, pendingApplyPayloads, parameterWriteToken, 0, () -> {
            appendLog("目标机器参数写入完成：" + currentTarget);
            handler.postDelayed(() -> connectNextApplyTarget(), 1800);
        }, () -> {
            appendLog("目标机器参数写入中断：" + currentTarget);
            if (multiDeviceApplyInFlight && currentTarget.equals(applyingAddress)) {
                handler.postDelayed(() -> connectNextApplyTarget(), 1800);
            }
        });
    }

    /**
     * Clears the batch state so a new batch can be accepted.
     */
    private void completeMultiDeviceApply() {
        multiDeviceApplyInFlight = false;
        applyingAddress = null;
        pendingApplyCommandNames = null;
        pendingApplyPayloads = null;
        updateParameterFeedback(text.s(AromaText.Key.BATCH_COMPLETE));
        appendLog("批量参数应用流程完成。");
    }

    /**
     * Workday first, then for each period, numbered from 1, either schedule and cycle or disable
     * and clear; three periods give seven commands.
     */
    private ParameterCommandBatch buildParameterCommandBatch() {
        List<String> commandNames = new ArrayList<>();
        List<byte[]> payloads = new ArrayList<>();
        addParameterCommand(commandNames, payloads, "workday", BleProtocol.workdayCommand(draftSchedule.workdayMask));
        for (int index = 0; index < draftSchedule.periods.length; index += 1) {
            int protocolStage = index + 1;
            AromaSchedule.Period period = draftSchedule.periods[index];
            if (period.enabled) {
                addParameterCommand(
                        commandNames,
                        payloads,
                        "stage" + protocolStage + "Schedule",
                        BleProtocol.saveScheduleCommand(
                                protocolStage,
                                period.startHour,
                                period.startMinute,
                                period.endHour,
                                period.endMinute
                        )
                );
                addParameterCommand(
                        commandNames,
                        payloads,
                        "stage" + protocolStage + "Cycle",
                        BleProtocol.saveScentCycleCommand(
                                protocolStage,
                                period.spraySeconds,
                                period.pauseSeconds
                        )
                );
            } else {
                addParameterCommand(
                        commandNames,
                        payloads,
                        "stage" + protocolStage + "ScheduleOff",
                        BleProtocol.disableScheduleCommand(protocolStage)
                );
                addParameterCommand(
                        commandNames,
                        payloads,
                        "stage" + protocolStage + "CycleClear",
                        BleProtocol.clearScentCycleCommand(protocolStage)
                );
            }
        }
        return new ParameterCommandBatch(
                commandNames.toArray(new String[0]),
                payloads.toArray(new byte[0][])
        );
    }

    private void addParameterCommand(
            List<String> commandNames,
            List<byte[]> payloads,
            String commandName,
            byte[] payload
    ) {
        commandNames.add(commandName);
        payloads.add(payload);
    }

    /**
     * The head is the first byte as 0–255, or -1 for an empty payload.
     */
    private void rememberCommand(String commandName, byte[] payload) {
        lastCommandName = commandName;
        lastCommandHex = BleProtocol.toHex(payload);
        lastCommandHead = payload.length == 0 ? -1 : payload[0] & 0xff;
    }

    private void clearLastCommand() {
        lastCommandName = text.s(AromaText.Key.NONE);
        lastCommandHex = "";
        lastCommandHead = -1;
    }

    /**
     * The order of checks matters: frames from another machine are dropped, then echo frames are
     * applied, then the time frame, then a reply whose first byte matches the last command
     * confirms it. Remaining frames only show the generic status.
     */
    private void handleNotify(String deviceAddress, byte[] value) {
        String hex = BleProtocol.toHex(value);
        appendLog("Notify <- 0x" + hex);
        if (!DeviceScheduleCachePolicy.canApplyEchoToCurrentMachine(deviceAddress, selectedDeviceAddress)) {
            appendLog("忽略非当前机器Notify：" + deviceAddress + "，当前机器：" + selectedDeviceAddress);
            return;
        }
        if (value.length == 0) {
            updateHelper(text.s(AromaText.Key.STATUS_GENERIC));
            return;
        }
        BleProtocol.EchoFrame echoFrame = BleProtocol.parseEcho(value);
        if (applyEchoFrame(deviceAddress, echoFrame)) {
            return;
        }
        String timeStatus = parseTimePayload(value);
        if (timeStatus != null) {
            confirmPendingCommand(8);
            updateHelper(text.s(AromaText.Key.STATUS_GENERIC) + " " + timeStatus);
            return;
        }
        int responseHead = value[0] & 0xff;
        // A one-byte frame counts as valid; longer ones need the last byte to equal
        // BleProtocol.checksum over the rest.
        boolean checksumValid = value.length < 2
                || BleProtocol.checksum(value, value.length - 1) == (value[value.length - 1] & 0xff);
        // A head match confirms even when the checksum fails, because this check runs first.
        if (lastCommandHead >= 0 && responseHead == lastCommandHead) {
            confirmPendingCommand(responseHead);
            updateHelper(text.s(AromaText.Key.PARAM_WRITTEN));
            return;
        }
        if (!checksumValid) {
            updateHelper(text.s(AromaText.Key.STATUS_GENERIC));
            return;
        }
        if (value.length >= 2) {
            updateHelper(text.s(AromaText.Key.STATUS_GENERIC));
            return;
        }
        updateHelper(text.s(AromaText.Key.STATUS_GENERIC));
    }

    /**
     * Each echo type confirms a different command head: power 2, fan 3, type 3 head 6, schedule
     * 10, cycle 9; types 3 to 5 feed the readback snapshot. Unknown types return false so other
     * parsing runs.
     */
    private boolean applyEchoFrame(String deviceAddress, BleProtocol.EchoFrame echoFrame) {
        if (echoFrame == null) {
            return false;
        }
        switch (echoFrame.type) {
            case 1:
                powerOn = echoFrame.enabled;
                refreshControlButtons();
                confirmPendingCommand(2);
                updateHelper(text.s(AromaText.Key.STATUS_GENERIC) + " " + (powerOn ? text.s(AromaText.Key.POWER_ON) : text.s(AromaText.Key.POWER_OFF)));
                return true;
            case 2:
                fanOn = echoFrame.enabled;
                refreshControlButtons();
                confirmPendingCommand(3);
                updateHelper(text.s(AromaText.Key.STATUS_GENERIC) + " " + (fanOn ? text.s(AromaText.Key.FAN_ON) : text.s(AromaText.Key.FAN_OFF)));
                return true;
            case 3:
                confirmPendingCommand(6);
                return collectScheduleEchoSnapshot(deviceAddress, echoFrame);
            case 4:
                return applyScheduleEcho(deviceAddress, echoFrame);
            case 5:
                return applyCycleEcho(deviceAddress, echoFrame);
            default:
                return false;
        }
    }

    /**
     * The stage is 1-based and must fit the draft's period count. Echoes with minutes are still
     * collected; only a notice is shown.
     */
    private boolean applyScheduleEcho(String deviceAddress, BleProtocol.EchoFrame echoFrame) {
        if (draftSchedule == null || savedSchedule == null || echoFrame.stage < 1 || echoFrame.stage > draftSchedule.periods.length) {
            return false;
        }
        confirmPendingCommand(10);
        if (!DeviceScheduleCachePolicy.canApplyWholeHourScheduleEcho(echoFrame.startMinute, echoFrame.endMinute)) {
            appendLog("设备回显时段" + echoFrame.stage + "包含分钟："
                    + echoFrame.startMinute + "/" + echoFrame.endMinute
                    + "，继续同步机器返回的排程与循环。");
            updateHelper(text.scheduleEchoMinuteUnsupportedMessage());
        }
        return collectScheduleEchoSnapshot(deviceAddress, echoFrame);
    }

    private boolean applyCycleEcho(String deviceAddress, BleProtocol.EchoFrame echoFrame) {
        if (draftSchedule == null || savedSchedule == null || echoFrame.stage < 1 || echoFrame.stage > draftSchedule.periods.length) {
            return false;
        }
        confirmPendingCommand(9);
        return collectScheduleEchoSnapshot(deviceAddress, echoFrame);
    }

    /**
     * Always reports the frame as handled. Frames outside a window, from another address or during
     * a write are only logged; a complete snapshot is applied at once instead of waiting for the
     * timeout.
     */
    private boolean collectScheduleEchoSnapshot(String deviceAddress, BleProtocol.EchoFrame echoFrame) {
        if (pendingScheduleEchoSnapshot == null
                || !DeviceScheduleCachePolicy.canMergeReadbackSnapshot(deviceAddress, pendingScheduleEchoSnapshotAddress, parameterWriteInFlight)) {
            appendLog("方案回显仅记录，不刷新时间段编辑页：0x" + Integer.toHexString(echoFrame.type).toUpperCase(Locale.US));
            return true;
        }
        if (!pendingScheduleEchoSnapshot.accept(echoFrame)) {
            return true;
        }
        if (!pendingScheduleEchoSnapshot.isComplete()) {
            return true;
        }
        finishPendingScheduleEchoSnapshot();
        return true;
    }

    /**
     * Runs on completion or window timeout and clears the window first, so it applies once. With
     * no usable frames the editor falls back to manual; otherwise it merges unless a write is
     * running or the machine changed. Usage updates are kept even when the editor cannot be
     * filled.
     */
    private void finishPendingScheduleEchoSnapshot() {
        handler.removeCallbacks(scheduleEchoSnapshotTimeoutRunnable);
        DeviceScheduleEchoSnapshot snapshot = pendingScheduleEchoSnapshot;
        String deviceAddress = pendingScheduleEchoSnapshotAddress;
        pendingScheduleEchoSnapshot = null;
        pendingScheduleEchoSnapshotAddress = null;
        if (snapshot == null) {
            return;
        }
        if (!snapshot.canApply()) {
            appendLog("读回窗口结束，未收到机器方案帧。");
            allowManualScheduleFallback(deviceAddress);
            return;
        }
        if (parameterWriteInFlight) {
            appendLog("读回窗口结束时正在写入参数，本次机器回显不刷新时间段编辑页。");
            return;
        }
        if (!DeviceScheduleCachePolicy.canApplyEchoToCurrentMachine(deviceAddress, selectedDeviceAddress)) {
            appendLog("读回窗口结束时当前机器已变化，本次机器回显不刷新时间段编辑页。");
            return;
        }
        DeviceScheduleReadbackMerge.Result merge = DeviceScheduleReadbackMerge.merge(
                snapshot,
                savedSchedule,
                usageEstimateSchedule
        );
        if (merge.usageUpdated) {
            usageEstimateSchedule.copyFrom(merge.usageSchedule);
            saveUsageScheduleForDevice(deviceAddress, usageEstimateSchedule);
            refreshUsageViews();
        }
        if (!merge.editorUpdated) {
            appendLog("读回窗口结束，仅收到部分机器方案帧，本次不刷新时间段编辑页。");
            allowManualScheduleFallback(deviceAddress);
            return;
        }
        // The readback unblocks the editor and replaces both draft and saved with the machine's
        // schedule.
        detailLoadState.completeReadback();
        draftSchedule.copyFrom(merge.editorSchedule);
        savedSchedule.copyFrom(merge.editorSchedule);
        refreshDraftViews();
        refreshDetailLoadingState();
        updateHelper(text.s(AromaText.Key.STATUS_GENERIC));
        appendLog("已同步机器" + (snapshot.isComplete() ? "完整" : "部分") + "回显方案并刷新时间段编辑页："
                + scheduleLabel());
        if (snapshot.hasMinuteSchedule()) {
            appendLog("机器回显包含分钟字段；本地已保留机器时间，当前时间选择器按分钟编辑。");
        }
    }

    /**
     * Unblocks manual editing unless a write is running or the machine changed since the window
     * opened.
     */
    private void allowManualScheduleFallback(String deviceAddress) {
        if (parameterWriteInFlight) {
            return;
        }
        if (!DeviceScheduleCachePolicy.canApplyEchoToCurrentMachine(deviceAddress, selectedDeviceAddress)) {
            return;
        }
        detailLoadState.allowManualFallback();
        refreshDraftViews();
        refreshDetailLoadingState();
        updateHelper(text.scheduleReadbackNoFramesMessage());
        appendLog("未读取到完整机器参数，已进入手动设置兜底模式。");
    }

    /**
     * Opens a readback window for the current device, replacing any earlier window and its
     * timeout.
     */
    private void beginPendingScheduleEchoSnapshot() {
        pendingScheduleEchoSnapshot = new DeviceScheduleEchoSnapshot();
        pendingScheduleEchoSnapshotAddress = selectedDeviceAddress;
        handler.removeCallbacks(scheduleEchoSnapshotTimeoutRunnable);
        handler.postDelayed(scheduleEchoSnapshotTimeoutRunnable, BleCommandWritePolicy.SCHEDULE_READBACK_WINDOW_MS);
    }

    private void clearPendingScheduleEchoSnapshot() {
        handler.removeCallbacks(scheduleEchoSnapshotTimeoutRunnable);
        pendingScheduleEchoSnapshot = null;
        pendingScheduleEchoSnapshotAddress = null;
    }

    /**
     * An hour from 0 to 23 passes; anything else gives the fallback.
     */
    private int sanitizeEchoHour(int value, int fallback) {
        return value >= 0 && value <= 23 ? value : fallback;
    }

    // Time frame: head 0x08, weekday, hour, minute, second, checksum.
    private String parseTimePayload(byte[] value) {
        // Length, head and checksum must match; BleProtocol decodes the weekday, and any
        // out-of-range field makes this not a time frame.
        if (value.length != 6 || (value[0] & 0xff) != 8) {
            return null;
        }
        int checksum = BleProtocol.checksum(value, value.length - 1);
        if (checksum != (value[value.length - 1] & 0xff)) {
            return null;
        }
        int weekday;
        try {
            weekday = BleProtocol.decodeTimeWeekday(value[1] & 0xff);
        } catch (IllegalArgumentException exception) {
            return null;
        }
        int hour = value[2] & 0xff;
        int minute = value[3] & 0xff;
        int second = value[4] & 0xff;
        if (hour > 23 || minute > 59 || second > 59) {
            return null;
        }
        return weekdayLabel(weekday) + " " + String.format("%02d:%02d:%02d", hour, minute, second);
    }

    private String weekdayLabel(int weekday) {
        return text.protocolWeekday(weekday);
    }

    /**
     * The delay is the base times attempts plus one, 2500 ms and then 5000 ms; at two attempts it
     * stops and tells the user.
     */
    private void scheduleAutoReconnect() {
        if (reconnectScheduled || reconnectAttempts >= MAX_AUTO_RECONNECT_ATTEMPTS) {
            if (reconnectAttempts >= MAX_AUTO_RECONNECT_ATTEMPTS) {
                updateHelper(text.s(AromaText.Key.AUTO_RECONNECT_EXHAUSTED));
            }
            return;
        }
        if (selectedDeviceAddress == null) {
            return;
        }
        reconnectScheduled = true;
        long delay = AUTO_RECONNECT_BASE_DELAY_MS * (reconnectAttempts + 1L);
        handler.postDelayed(autoReconnectRunnable, delay);
    }

    private void cancelAutoReconnect() {
        reconnectScheduled = false;
        handler.removeCallbacks(autoReconnectRunnable);
    }

    /**
     * Status code 133 triggers a reconnect even before the first ready; disconnects and connect
     * failures do so only after the link was ready once.
     */
    private boolean shouldAutoReconnect(String message) {
        if (selectedDeviceAddress == null) {
            return false;
        }
        if (message.contains("状态码：133")) {
            return true;
        }
        if (!hasEverBeenReady) {
            return false;
        }
        return message.contains("设备已断开")
                || message.contains("蓝牙连接失败");
    }

    /**
     * Also matches in-progress texts such as connecting or discovering services, which disable
     * controls without counting as failure.
     */
    private boolean messageIndicatesNotReady(String message) {
        return message.contains("正在连接")
                || message.contains("已连接，正在发现服务")
                || message.contains("设备已断开")
                || message.contains("连接失败")
                || message.contains("超时")
                || message.contains("服务发现失败")
                || message.contains("未找到")
                || message.contains("Notify 开启失败")
                || message.contains("系统拒绝开启 Notify")
                || message.contains("系统拒绝写入 Notify 描述符")
                || message.contains("蓝牙不可用或未开启")
                || message.contains("缺少蓝牙连接权限");
    }

    /**
     * The same list without the in-progress texts, so only real failures advance auto-connect or
     * batch targets.
     */
    private boolean messageIndicatesAutoConnectFailure(String message) {
        return message.contains("设备已断开")
                || message.contains("连接失败")
                || message.contains("超时")
                || message.contains("服务发现失败")
                || message.contains("未找到")
                || message.contains("Notify 开启失败")
                || message.contains("系统拒绝开启 Notify")
                || message.contains("系统拒绝写入 Notify 描述符")
                || message.contains("蓝牙不可用或未开启")
                || message.contains("缺少蓝牙连接权限");
    }

    /**
     * Write results are kept out of the connection status line.
     */
    private boolean messageIndicatesCommandWrite(String message) {
        return message.startsWith("已下发：")
                || message.startsWith("写入请求被系统拒绝：")
                || message.contains("未写入：")
                || message.contains("无法写入")
                || message.contains("当前写入特征不支持写入");
    }

}
