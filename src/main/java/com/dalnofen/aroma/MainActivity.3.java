package com.dalnofen.aroma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.dalnofen.aroma.ble.BleConnection;
import com.dalnofen.aroma.ble.BleScanner;
import com.dalnofen.aroma.ble.DiscoveredDevice;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Main screen that drives BLE scanning, device selection and control commands, and a feedback
 * dialog that can attach up to 3 images. It receives scan and connection callbacks through the two
 * listener interfaces.
 */
public class MainActivity extends ComponentActivity implements BleScanner.Listener, BleConnection.Listener {
    private static final int PROTO_HERO = Color.rgb(223, 229, 234);

    /**
     * Metadata of one image picked for feedback, kept together with the URI it was read from.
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

    private final Map<String, DiscoveredDevice> autoConnectCandidates;
    private final List<View> deviceActionButtons = new ArrayList<>();
    private final List<View> powerButtons = new ArrayList<>();
    private final List<View> fanButtons = new ArrayList<>();
    private final List<FeedbackImage> feedbackImages;
    private AromaStore store;
    private AromaText text;
    private AromaUi ui;
    private BleScanner scanner;
    private BleConnection connection;
    private DiagnosticsReporter diagnostics;
    private TextView heroStatusView;
    private TextView heroDeviceNameView;
    private TextView helperView;
    private TextView controlLoadingTextView;
    private TextView feedbackStatusView;
    private LinearLayout controlLoadingOverlay;
    private LinearLayout feedbackImagesContainer;
    private Button permissionButton;
    private Button feedbackPickButton;
    private AlertDialog feedbackDialog;
    private EditText feedbackInput;
    private boolean scanStarted;
    private boolean powerOn;
    private boolean fanOn;
    private String selectedDeviceName;
    private String selectedDeviceAddress;
    private String autoConnectingAddress;
    private boolean autoConnectInFlight;
    private boolean showingControlScreen;
    private boolean deviceListEditing;
    private boolean feedbackSubmitting;
    /**
     * Reset to 0 each time the feedback dialog opens.
     */
    private long feedbackEventId;
    
    private void handleListSearchButton() {
        // A second press stops the scan. Pending empty-scan retries and the search timeout are
        // cancelled too, so neither can restart or end a scan the user already stopped.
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
     * Only START_SCAN scans. The other outcomes send the user to grant permissions or enable
     * Bluetooth or location, and the user presses search again after that.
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
        // A device that is not connectable only refreshes the rows and shows the not-found help.
        // The current selection and connection stay as they are.
        if (!isDeviceConnectableFromList(device)) {
            updateScanStatus(text.s(AromaText.Key.NO_DEVICE_FOUND));
            updateHelper(text.s(AromaText.Key.HELP_NO_DEVICE));
            refreshDeviceListRows();
            return;
        }
        // Must be computed before selectedDeviceAddress is overwritten below. Afterwards it would
        // always compare the device with itself.
        boolean alreadyReadyForSelectedDevice = connection != null &&
                connection.isReady() &&
                device.address.equals(selectedDeviceAddress);
        selectSingleDeviceAddress(device.address);
        selectedDeviceName = displayName(device) + " (" + device.address + ")";
        selectedDeviceAddress = device.address;
        loadScheduleForAddress(device.address);
        updateSelectedDevice(selectedDeviceName);
        renderControlScreen();
        if (alreadyReadyForSelectedDevice) {
            return;
        }

        // Clears any pending auto-connect timeout and retry before the manual connect, so they
        // cannot fire against the newly chosen device.
        autoConnectInFlight = false;
        autoConnectingAddress = null;
        cancelAutoConnectTimeout();
        cancelAutoConnectRetry();
        connection.disconnect();
        updateConnectionReady(false);
        connectCandidate(device);
    }

    private boolean isDeviceConnectableFromList(DiscoveredDevice device) {
        if (device == null) return false;
        // A connected address is passed only while the link is ready. A selected but unconnected
        // device counts as not connected.
        String connectedAddress = connection != null && connection.isReady() ? selectedDeviceAddress : null;
        return DeviceListMode.isConnectable(device.address, connectedAddress, autoConnectCandidates);
    }

    private void toggleDeviceListEditing() {
        deviceListEditing = !deviceListEditing;
        renderDeviceListScreen();
    }

    private void editCurrentControlDevice() {
        String address = selectedDeviceAddress;
        if (address == null || address.trim().isEmpty()) {
            // Falls back to the single selected address when no device has been chosen in this
            // session.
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

    private void applyLanguage(String languageCode) {
        store.saveLanguage(languageCode);
        text = AromaText.fromCode(languageCode);
        // Rebuilt because the reporter takes the language code at construction.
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

        // heroCard also assigns this field. Status updates reach whichever of the two views was
        // built last.
        heroStatusView = ui.text(text.s(AromaText.Key.CONNECTION_NOT_READY), 12, Color.WHITE, false);
        LinearLayout actions = ui.row();
        actions.setGravity(Gravity.CENTER);
        // Passes false, so this action is never added to deviceActionButtons.
        actions.addView(controlAction(shortControlLabel("雷达", "Radar"), view -> {}, "radarIcon", false));
        actions.addView(controlAction(shortControlLabel("恢复出厂", "Reset"), view -> confirmFactoryReset(), "resetIcon"));
        // The command depends on the current powerOn state at click time, not at build time.
        actions.addView(controlAction(shortControlLabel("开关", "Power"), view -> sendControlCommand(powerOn ? "power_off" : "power_on"), "powerIcon"));
        actions.addView(controlAction(shortControlLabel("风扇", "Fan"), view -> sendControlCommand(fanOn ? "fan_off" : "fan_on"), "fanIcon"));
        header.addView(actions);
        // Runs after the power and fan buttons are registered, so they show the current state
        // right away.
        refreshControlButtons();
        return header;
    }

    private LinearLayout controlLoadingOverlay() {
        LinearLayout overlay = ui.column();
        overlay.setGravity(Gravity.CENTER_HORIZONTAL);
        overlay.setPadding(ui.dp(20), ui.dp(84), ui.dp(20), ui.dp(84));
        overlay.setBackgroundColor(Color.argb(235, 255, 255, 255));
        // Clickable so taps do not fall through to the controls underneath while readback is
        // loading. A tap repeats the loading message instead.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        overlay.setOnClickListener(view -> updateHelper(text.scheduleReadbackLoadingMessage()));

        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        overlay.addView(progress, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));

        controlLoadingTextView = ui.text(text.scheduleReadbackLoadingMessage(), 14, Color.rgb(51, 65, 85), false);
        controlLoadingTextView.setGravity(Gravity.CENTER);
        controlLoadingTextView.setPadding(0, ui.dp(12), 0, 0);
        overlay.addView(controlLoadingTextView, new LinearLayout.LayoutParams(-1, -2));
        return overlay;
    }

    private String shortControlLabel(String zhValue, String enValue) {
        // Only the exact code "zh" gets the Chinese label. Every other language gets the English
        // one.
        return "zh".equals(text.code()) ? zhValue : enValue;
    }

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
        // A 999dp corner radius is larger than the 38dp button, so the background is drawn as a
        // circle.
        button.setBackground(ui.rounded(Color.WHITE, ui.dp(999), Color.argb(184, 66, 215, 157)));
        if (requiresConnection) {
            // Only actions that need a connection are collected here.
            deviceActionButtons.add(button);
        }
        if ("powerIcon".equals(tag)) {
            powerButtons.add(button);
        } else if ("fanIcon".equals(tag)) {
            fanButtons.add(button);
        }
        column.addView(button, new LinearLayout.LayoutParams(ui.dp(38), ui.dp(38)));
        TextView labelView = ui.text(label, 12, Color.WHITE, false);
        labelView.setGravity(Gravity.CENTER);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setPadding(0, ui.dp(3), 0, 0);
        column.addView(labelView, new LinearLayout.LayoutParams(-1, -2));
        // Zero width with weight 1 gives every action an equal share of the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(ui.dp(6), 0, ui.dp(6), 0);
        column.setLayoutParams(params);
        return column;
    }

    private View heroCard() {
        LinearLayout hero = ui.column();
        hero.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(20));
        hero.setBackground(ui.gradient(Color.rgb(6, 78, 96), AromaUi.PRIMARY, ui.dp(26)));

        LinearLayout header = ui.row();
        TextView title = ui.text(text.s(AromaText.Key.BRAND), 31, Color.WHITE, true);
        title.setSingleLine(true);
        title.setIncludeFontPadding(false);
        title.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 5));
        heroDeviceNameView = ui.text(selectedDeviceName, 14, Color.WHITE, true);
        heroDeviceNameView.setGravity(Gravity.RIGHT);
        heroDeviceNameView.setSingleLine(true);
        heroDeviceNameView.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(heroDeviceNameView, new LinearLayout.LayoutParams(0, -2, 2));
        Button menuButton = ui.button("...", Color.argb(46, 255, 255, 255), Color.WHITE);
        menuButton.setOnClickListener(view -> showDeviceMenu());
        LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(ui.dp(46), ui.dp(36));
        // Negative top and right margins pull the menu button into the hero's 20dp padding, toward
        // the corner.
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
        hero.addView(permissionButton, new LinearLayout.LayoutParams(-1, ui.dp(46)));
        return ui.withMargins(hero, 0, 0, 0, ui.dp(8));
    }

    private View feedbackPanel() {
        LinearLayout panel = ui.card();
        Button feedbackButton = ui.secondaryButton(text.s(AromaText.Key.FEEDBACK));
        feedbackButton.setOnClickListener(view -> showFeedbackDialog());
        panel.addView(feedbackButton, new LinearLayout.LayoutParams(-1, ui.dp(46)));
        helperView = ui.text(text.s(AromaText.Key.HELP_SCANNING), 12, AromaUi.MUTED, false);
        helperView.setPadding(0, ui.dp(10), 0, 0);
        panel.addView(helperView);
        return panel;
    }

    private void showFeedbackDialog() {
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
        // Caps the feedback text at 1000 characters.
        feedbackInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(1000)
        });
        content.addView(feedbackInput, new LinearLayout.LayoutParams(-1, ui.dp(116)));

        TextView imageLabel = ui.text(text.feedbackImagesLabel(), 13, AromaUi.MUTED, true);
        imageLabel.setPadding(0, ui.dp(12), 0, ui.dp(6));
        content.addView(imageLabel);
        feedbackPickButton = ui.secondaryButton(text.feedbackChooseImages(3));
        feedbackPickButton.setOnClickListener(view -> openFeedbackImagePicker());
        content.addView(feedbackPickButton, new LinearLayout.LayoutParams(-1, ui.dp(44)));
        feedbackImagesContainer = ui.column();
        feedbackImagesContainer.setPadding(0, ui.dp(8), 0, 0);
        content.addView(feedbackImagesContainer);

        feedbackStatusView = ui.text("", 12, AromaUi.MUTED, false);
        feedbackStatusView.setPadding(0, ui.dp(10), 0, 0);
        content.addView(feedbackStatusView);

        feedbackDialog = new AlertDialog.Builder(this)
                .setTitle(text.s(AromaText.Key.FEEDBACK_TITLE))
                .setView(scroll)
                .setPositiveButton(text.s(AromaText.Key.FEEDBACK_SEND), null)
                .setNegativeButton(text.s(AromaText.Key.CANCEL), null)
                .create();
        // The send listener is installed after show. The builder's default handler would close the
        // dialog on every tap, even while sending or after a failure. getButton returns null
        // before show.
        feedbackDialog.setOnShowListener(dialog -> {
            Button sendButton = feedbackDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            sendButton.setOnClickListener(view -> submitFeedbackDialog());
            refreshFeedbackImages();
            setFeedbackSubmitting(false);
        });
        // Drops the references to the closed dialog's views, so later picker results do not write
        // into a dismissed dialog.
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
        // Each dialog opening starts with no images and no event id.
        feedbackImages.clear();
        feedbackSubmitting = false;
        feedbackEventId = 0L;
    }

    private void openFeedbackImagePicker() {
        if (feedbackSubmitting) return;
        // Example: with 1 image already picked, remaining is 2, so the picker may return up to 2
        // more.
        int remaining = 3 - feedbackImages.size();
        if (remaining <= 0) {
            updateFeedbackStatus(text.feedbackImageLimitReached(3), AromaUi.DANGER);
            return;
        }

        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            // EXTRA_PICK_IMAGES_MAX only accepts values above 1 and up to getPickImagesMaxLimit().
            // With one slot left, the extra is omitted and the picker stays single-select.
            if (remaining > 1) {
                intent.putExtra(
                        MediaStore.EXTRA_PICK_IMAGES_MAX,
                        Math.min(remaining, MediaStore.getPickImagesMaxLimit())
                );
            }
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // Pickers can still return more items than remaining. handleFeedbackImageResult
            // enforces the limit of 3.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, remaining > 1);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        try {
            // 702 is matched in onActivityResult. A failure to start, such as no app handling the
            // intent, is shown in the dialog status.
            startActivityForResult(intent, 702);
        } catch (Exception exception) {
            updateFeedbackStatus(text.feedbackPickerUnavailable(), AromaUi.DANGER);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 703: device avatar picker, 702: feedback image picker
        if (requestCode == 703) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                handleDeviceAvatarResult(data);
            }
            return;
        }
        if (requestCode != 702 || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        handleFeedbackImageResult(data);
    }

    private void handleFeedbackImageResult(Intent data) {
        int added = 0;
        ClipData clipData = data.getClipData();
        // Multiple selections arrive as ClipData and a single pick arrives in getData. ClipData is
        // checked first, and containsFeedbackImage prevents a URI present in both from being added
        // twice.
        if (clipData != null) {
            for (int index = 0; index < clipData.getItemCount(); index++) {
                Uri uri = clipData.getItemAt(index).getUri();
                if (addFeedbackImage(uri, data)) {
                    added += 1;
                }
                // Stops reading the selection once 3 images are held. The extra items are dropped.
                if (feedbackImages.size() >= 3) {
                    break;
                }
            }
        } else if (data.getData() != null) {
            if (addFeedbackImage(data.getData(), data)) {
                added += 1;
            }
        }
        refreshFeedbackImages();
        // When nothing new was added and the limit is not reached, the previous status text is
        // left unchanged.
        if (feedbackImages.size() >= 3) {
            updateFeedbackStatus(text.feedbackImageLimitReached(3), AromaUi.MUTED);
        } else if (added > 0) {
            updateFeedbackStatus(text.feedbackImagesSelected(feedbackImages.size(), 3), AromaUi.MUTED);
        }
    }

    private boolean addFeedbackImage(Uri uri, Intent grantIntent) {
        // A null URI, a full list or a duplicate URI is rejected without touching the grant.
        if (uri == null || feedbackImages.size() >= 3 || containsFeedbackImage(uri)) {
            return false;
        }
        // The grant is taken before inspecting, so reading the metadata and any later read of the
        // URI are both covered.
        takeFeedbackReadPermission(uri, grantIntent);
        FeedbackImage image = inspectFeedbackImage(uri);
        // URIs whose metadata cannot be read are skipped and do not count toward the 3.
        if (image == null) {
            return false;
        }
        feedbackImages.add(image);
        return true;
    }

    private void takeFeedbackReadPermission(Uri uri, Intent grantIntent) {
        if (grantIntent == null) {
            return;
        }
        int flags = grantIntent.getFlags();
        // takePersistableUriPermission throws SecurityException unless the result granted a
        // persistable permission, so it is tried only when that flag is present.
        if ((flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) == 0) {
            return;
        }
        try {
            // A failure is ignored. The image is still added and relies on the temporary read
            // grant from the result intent.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
        }
    }

}
