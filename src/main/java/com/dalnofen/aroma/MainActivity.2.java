package com.dalnofen.aroma;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dalnofen.aroma.ble.BleConnection;
import com.dalnofen.aroma.ble.BleScanner;
import com.dalnofen.aroma.ble.DiscoveredDevice;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Device list screen, control screen header and the device row and avatar rendering.
 */
public class MainActivity extends ComponentActivity implements BleScanner.Listener, BleConnection.Listener {
    private static final int PROTO_ORANGE = Color.rgb(251, 140, 0);
    private static final int PROTO_GREEN = Color.rgb(66, 215, 157);
    private static final int PROTO_CYAN = Color.rgb(67, 196, 207);
    private static final int PROTO_GREEN_DARK = Color.rgb(32, 181, 123);
    private static final int PROTO_SCREEN = Color.rgb(233, 238, 242);

    private AromaStore store;
    private AromaText text;
    private AromaUi ui;
    private LinearLayout rootContainer;
    private Button permissionButton;
    private TextView helperView;
    private TextView controlTitleView;
    private Button controlRenameButton;
    private LinearLayout controlLoadingOverlay;
    private TextView controlLoadingTextView;
    private TextView heroDeviceNameView;
    private TextView heroStatusView;
    private TextView oilRemainingView;
    private EditText oilBottleInput;
    private EditText oilPerHourInput;
    private LinearLayout deviceListRowsContainer;
    private Button listSearchButton;
    private Button recentDevicesButton;
    private Button nearbyDevicesButton;
    private ProgressBar deviceListProgress;
    private final TextView[] periodSummaryViews = new TextView[3];
    private BleConnection connection;
    private StoreScreenshotPreview storeScreenshotPreview = StoreScreenshotPreview.disabled();
    private final DeviceDetailLoadState detailLoadState = new DeviceDetailLoadState();
    private final Handler handler = new Handler();
    private final List<View> deviceActionButtons = new ArrayList<>();
    private final List<Button> workdayButtons = new ArrayList<>();
    private final List<View> powerButtons = new ArrayList<>();
    private final List<View> fanButtons = new ArrayList<>();
    private final Map<String, DiscoveredDevice> autoConnectCandidates;
    private final Map<String, DiscoveredDevice> confirmedDevices;
    private final Set<String> selectedDeviceAddresses;
    private String selectedDeviceAddress;
    private boolean showingNearbyDevices;
    private boolean deviceListEditing;
    private boolean showingControlScreen;
    private boolean scanStarted;
    private int safeInsetTop;
    private int safeInsetBottom;

    private View buildContent() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.WHITE);
        // The scroll view and root are focusable so that requestFocus at the end of each render
        // lands on the container rather than on a text field.
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        // Layout direction is fixed to left-to-right whatever the locale.
        scrollView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        rootContainer = ui.column();
        rootContainer.setFocusable(true);
        rootContainer.setFocusableInTouchMode(true);
        scrollView.addView(rootContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        // Pads the scroll view by the system bars and display cutout. The bottom padding takes the
        // larger of the bar inset and the keyboard inset, so an open keyboard does not cover the
        // fields at the bottom. Only the bar insets are stored, which keeps the keyboard out of
        // screenBodyHeight. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(scrollView, (view, windowInsets) -> {
            Insets safeArea = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            safeInsetTop = safeArea.top;
            safeInsetBottom = safeArea.bottom;
            view.setPadding(safeArea.left, safeArea.top, safeArea.right, Math.max(safeArea.bottom, ime.bottom));
            // The list screen height depends on the stored insets, so it is recomputed each time
            // they change.
            updateRootContainerHeight();
            return windowInsets;
        });
        renderDeviceListScreen();
        // The first render runs with both insets at zero. This request makes the listener fire and
        // correct the height afterwards.
        ViewCompat.requestApplyInsets(scrollView);
        return scrollView;
    }

    private void renderDeviceListScreen() {
        showingControlScreen = false;
        // References are cleared even when there is no root container, so no stale view survives a
        // failed render.
        resetScreenReferences();
        if (rootContainer == null) return;
        rootContainer.removeAllViews();
        rootContainer.setBackgroundColor(Color.WHITE);
        rootContainer.setPadding(0, 0, 0, 0);
        // A fixed height is needed here because the content below takes the remaining space with
        // weight 1 and zero height.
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
        // Only a change from the list screen counts as entering. Re-rendering while already on the
        // control screen keeps the current detail load state.
        boolean enteringControlScreen = !showingControlScreen;
        showingControlScreen = true;
        if (enteringControlScreen) {
            detailLoadState.enterDetail();
            if (storeScreenshotPreview.enabled()) {
                // In screenshot preview there is no device to read from, so the manual fallback is
                // allowed straight away.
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
        // The overlay is added after the content and matches its size, so it draws on top of the
        // detail views.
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
        // Controls count as ready in preview mode, or when a connection exists and reports ready.
        updateConnectionReady(storeScreenshotPreview.enabled() || (connection != null && connection.isReady()));
        refreshUsageViews();
        refreshDraftViews();
        refreshDetailLoadingState();
        // The machine readback is posted 700 ms after each control-screen render and is skipped in
        // screenshot preview.
        if (!storeScreenshotPreview.enabled()) {
            handler.postDelayed(() -> requestMachineScheduleReadback("进入机器页面读取参数"), 700);
        }
        rootContainer.requestFocus();
    }

    /**
     * The list body is the screen height minus the stored bar insets, but never less than 640dp.
     * For example, at density 3 a 2400px screen with 96px top and 48px bottom gives 2256px. A
     * 1800px screen would give 1656px, which is lifted to 1920px and scrolls.
     */
    private int screenBodyHeight() {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int available = screenHeight - safeInsetTop - safeInsetBottom;
        return Math.max(ui.dp(640), available);
    }

    /**
     * The list screen keeps a fixed height so its weighted content can fill it. The control screen
     * wraps its content and scrolls freely.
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
     * Clears every screen-specific view reference before a rebuild. Refresh methods null-check
     * these fields, so views from the previous screen are never updated. The period summary array
     * keeps its length of three, with every slot set to null.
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

    /**
     * The rename button is measured before layout so the centred title can be padded clear of both
     * corner buttons. The same inset is used on both sides to keep the text visually centred.
     */
    private View controlTopBar(String titleText) {
        FrameLayout bar = new FrameLayout(this);
        bar.setBackgroundColor(PROTO_CYAN);
        bar.setMinimumHeight(ui.dp(56));
        Button back = ui.button("‹", 0, Color.WHITE);
        back.setTextSize(28);
        // The back description is Chinese only when the language code is "zh", and English
        // otherwise.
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
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        // Caps the rename button at a third of the display width, held between 80dp and 132dp. At
        // density 3 and 1080px wide, 80dp is 240px, 132dp is 396px and 1080/3 is 360px, so the cap
        // is 360px.
        int renameMaxWidth = Math.max(ui.dp(80), Math.min(ui.dp(132), displayWidth / 3));
        controlRenameButton.setMaxWidth(renameMaxWidth);
        controlRenameButton.measure(
                View.MeasureSpec.makeMeasureSpec(renameMaxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        );
        // The inset is at least 64dp, which clears the 56dp back button, or the measured rename
        // width plus an 8dp gap if that is wider.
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
        // The back button is added after the title, so it draws above the title's padded area and
        // receives its touches.
        bar.addView(back, new FrameLayout.LayoutParams(ui.dp(56), ui.dp(56), Gravity.START | Gravity.CENTER_VERTICAL));
        FrameLayout.LayoutParams renameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL
        );
        renameParams.setMargins(0, 0, ui.dp(8), 0);
        bar.addView(controlRenameButton, renameParams);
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
        // INVISIBLE rather than GONE keeps the toolbar layout stable when scanning starts or
        // stops.
        deviceListProgress.setVisibility(scanStarted ? View.VISIBLE : View.INVISIBLE);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ui.dp(32), ui.dp(32));
        progressParams.setMargins(ui.dp(8), 0, ui.dp(14), 0);
        row.addView(deviceListProgress, progressParams);

        // Locale.US keeps the upper-casing of the language code independent of the device locale.
        Button language = ui.button(text.code().toUpperCase(Locale.US), PROTO_GREEN, Color.WHITE);
        language.setTextSize(14);
        language.setContentDescription(text.s(AromaText.Key.LANGUAGE));
        language.setOnClickListener(view -> showLanguageDialog());
        LinearLayout.LayoutParams languageParams = new LinearLayout.LayoutParams(ui.dp(68), ui.dp(34));
        languageParams.setMargins(0, 0, ui.dp(10), 0);
        row.addView(language, languageParams);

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
        // The button can grow up to the screen width minus the 16dp content padding on each side.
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
     * Acts only on the list screen and only when a scan cannot be started. In that case it shows
     * the permission state and redraws the rows.
     */
    private void refreshDeviceListForCurrentPhoneState() {
        if (showingControlScreen || canStartBleScan()) return;
        refreshPermissionState();
        refreshDeviceListRows();
    }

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
     * Segments share the row width equally through weight 1. Every segment after the first gets an
     * 8dp left gap.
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
     * Selecting the mode already shown does nothing, which avoids a redundant rebuild of the rows.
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
     * In editing mode only the devices from the current search are listed. Otherwise the
     * availability rules decide the rows. An empty result shows a single "no device" message
     * instead.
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
     * Permission counts as ready in screenshot preview. Addresses without a discovery record get a
     * placeholder row named from the store, with "BT_CLEAN" as the fallback and fixed values -100
     * and false.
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
     * Returns a copy, so later changes to the candidate map do not alter a list that is being
     * rendered.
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

        // The "select" label appears only for the selected device and only while its connection is
        // ready. Every other row offers "connect".
        boolean currentReady = connection != null
                && connection.isReady()
                && device.address.equals(selectedDeviceAddress);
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
        // Non-connectable rows get a disabled, dimmed button with no click handler.
        if (connectable) {
            connect.setOnClickListener(view -> chooseDeviceFromList(device));
        }
        // In editing mode the whole row opens the editor and the connect button is left out.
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

    private String listDisplayName(DiscoveredDevice device) {
        // A null device shows the fallback name "BT_CLEAN".
        if (device == null) return "BT_CLEAN";
        return store.displayName(device.address, device.name);
    }

    private View deviceAvatarView(String address, int size) {
        String avatar = store.deviceAvatarUri(address);
        // A stored avatar URI is shown as an image clipped to a circle, with a corner radius of
        // half the size. Without a stored URI, a text label is shown instead.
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

}
