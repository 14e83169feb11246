package com.dalnofen.aroma;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.dalnofen.aroma.ble.BleConnection;
import com.dalnofen.aroma.ble.BleScanner;
import com.dalnofen.aroma.ble.DiscoveredDevice;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MainActivity extends ComponentActivity implements BleScanner.Listener, BleConnection.Listener {
    private static final int PROTO_GREEN = Color.rgb(66, 215, 157);
    private static final int PROTO_GREEN_DARK = Color.rgb(32, 181, 123);
    private static final int PROTO_BLUE_TEXT = Color.rgb(37, 136, 207);
    private static final int PROTO_LINE = Color.rgb(227, 231, 236);
    // Workday bit per button, in display order; the last button maps to bit 1.
    private static final int[] WORKDAY_BITS = {2, 4, 8, 16, 32, 64, 1};

    private AromaStore store;
    private AromaText text;
    private BleScanner scanner;
    private AromaUi ui;

    private LinearLayout rootContainer;

    private EditText oilBottleInput;
    private EditText oilPerHourInput;
    private TextView oilRemainingView;

    private boolean scanStarted;
    private AromaSchedule draftSchedule;
    private final List<Button> workdayButtons = new ArrayList<>();
    private final Button[][] periodTimeButtons;
    private final Button[][] periodDurationButtons;
    private final View[] periodBodyViews;
    private final Button[] periodToggleButtons = new Button[3];

    private boolean autoConnectInFlight;
    private int autoConnectRetryCount;
    private String autoConnectingAddress;
    private int candidateConnectToken;
    private int discoveredDeviceCount;
    private int emptyScanRestartCount;
    private boolean hasEverBeenReady;
    private int reconnectAttempts;
    private boolean reportedCandidatesFailedForSession;
    private boolean reportedNoDeviceForSession;
    private String selectedDeviceAddress;
    private final Handler handler = new Handler();
    private final Set<String> renderedDeviceAddresses;
    private final Map<String, DiscoveredDevice> autoConnectCandidates;
    private final Map<String, DiscoveredDevice> confirmedDevices;
    private final Map<String, String> pendingHardwareRenameNames;
    private final List<String> failedAutoConnectAddresses;
    private String selectedDeviceName;
    private final boolean[] periodExpanded;
    private String lastReportedStatusIssue;
    private final Runnable autoConnectNextRunnable;

    private void showDurationPicker(int periodIndex, boolean sprayField) {
        AromaSchedule.Period period = draftSchedule.periods[periodIndex];
        int seconds = sprayField
                ? period.spraySeconds
                : period.pauseSeconds;
        // The caps are 300 s for spray and 1800 s for pause, so the minute wheel runs 0–5 or 0–30.
        int maxMinutes = (sprayField ? 300 : 1800) / 60;
        // The stored seconds are split for the two wheels, e.g. 125 s shows as minute 2, second 5.
        NumberPicker minute = numberPicker(0, maxMinutes, seconds / 60, value -> String.format(Locale.US, "%02d", value));
        NumberPicker second = numberPicker(0, 59, seconds % 60, value -> String.format(Locale.US, "%02d", value));
        // This has to run after both pickers exist, because it reads the minute value and rewrites
        // the second wheel's range.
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
                    // The wheels' minute and second values go through AromaSchedule together with
                    // the period's current value; whatever it returns is what gets stored and
                    // logged.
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
                    // The views are refreshed before the log line, so the screen already shows the
                    // new duration when the entry is written.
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
        column.addView(label, new LinearLayout.LayoutParams(-1, ui.dp(24)));
        column.addView(picker, new LinearLayout.LayoutParams(ui.dp(84), ui.dp(132)));
        return column;
    }

    private NumberPicker numberPicker(int min, int max, int value, NumberPicker.Formatter formatter) {
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Out-of-range starting values are clamped rather than rejected, e.g. 7 with a max of 5
        // shows 5.
        picker.setValue(Math.max(min, Math.min(max, value)));
        picker.setWrapSelectorWheel(false);
        if (formatter != null) {
            picker.setFormatter(formatter);
        }
        return picker;
    }

    /**
     * At the top minute only zero seconds are allowed, so spray can reach 5:00 but never 5:30.
     */
    private void configureDurationSecondLimit(NumberPicker minute, NumberPicker second, int maxMinutes) {
        Runnable updateMaxSecond = () -> {
            int maxSecond = minute.getValue() >= maxMinutes ? 0 : 59;
            // The value is pulled down before the max shrinks, so the second wheel never holds a
            // value above its new limit.
            if (second.getValue() > maxSecond) {
                second.setValue(maxSecond);
            }
            if (second.getMaxValue() != maxSecond) {
                second.setMaxValue(maxSecond);
            }
        };
        minute.setOnValueChangedListener((picker, oldValue, newValue) -> updateMaxSecond.run());
        // This runs once up front, so a dialog that opens at the top minute is already capped at
        // zero seconds.
        updateMaxSecond.run();
    }

    private String localizedCompactLabel(String chineseLabel) {
        // Chinese labels pass through unchanged; in any other language they are matched against
        // the cases below.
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
            // Labels with no case fall back to the Chinese text itself.
            default:
                return chineseLabel;
        }
    }

    private View workdayPicker() {
        LinearLayout container = ui.column();
        // The list is cleared on each rebuild so its indexes keep matching WORKDAY_BITS.
        workdayButtons.clear();
        container.setPadding(ui.dp(8), ui.dp(9), ui.dp(8), ui.dp(10));
        LinearLayout row = ui.row();
        for (int i = 0; i < WORKDAY_BITS.length; i++) {
            addWorkdayButton(row, i);
        }
        container.addView(row);
        View line = new View(this);
        line.setBackgroundColor(PROTO_LINE);
        container.addView(line, new LinearLayout.LayoutParams(-1, ui.dp(1)));
        return container;
    }

    private void addWorkdayButton(LinearLayout row, int index) {
        Button day = ui.button(text.weekday(index), -1, AromaUi.MUTED);
        day.setTextSize(12);
        day.setPadding(ui.dp(2), 0, ui.dp(2), 0);
        day.setMinWidth(0);
        day.setMinimumWidth(0);
        // The bit is captured per button, so each click toggles only its own day.
        int bit = WORKDAY_BITS[index];
        day.setOnClickListener(v -> toggleDraftWorkday(bit));
        workdayButtons.add(day);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ui.dp(32), 1);
        // Only the last button has no trailing gap, so the row ends flush.
        params.setMargins(0, 0, index == WORKDAY_BITS.length - 1 ? 0 : ui.dp(5), 0);
        row.addView(day, params);
    }

    /**
     * This walks periodTimeButtons' length but also writes into periodToggleButtons, which holds
     * three slots. The other period arrays must be at least as long.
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

    private void togglePeriod(int index) {
        AromaSchedule.Period period = draftSchedule.periods[index];
        boolean enable = !period.enabled;
        // Enabling can be refused by the schedule, and then nothing changes. Disabling is always
        // applied.
        if (enable && !draftSchedule.canEnablePeriod(index)) {
            return;
        }
        draftSchedule.setPeriodEnabled(index, enable);
        // Every period from this index onward is expanded exactly when it is enabled. Earlier
        // periods keep their expanded state.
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
        oilBottleInput = oilInput(formatOilValue(store.oilBottleMl()));
        oilPerHourInput = oilInput(formatOilValue(store.oilPerHourMl()));
        oilRemainingView = ui.text("", 14, PROTO_BLUE_TEXT, false);
        oilRemainingView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        oilRemainingView.setPadding(ui.dp(6), 0, ui.dp(6), 0);
        Button oilChange = ui.subtleButton(text.s(AromaText.Key.OIL_CHANGE));
        // Non-Chinese labels get a smaller font so longer text fits in the two allowed lines.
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
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Both the IME Done action and a hardware Enter release finish editing. The event is null
        // for plain IME actions, hence the null check.
        input.setOnEditorActionListener((view, actionId, event) -> {
            boolean doneAction = actionId == EditorInfo.IME_ACTION_DONE;
            boolean enterKey = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP;
            if (!doneAction && !enterKey) {
                // Returning false leaves other keys to the default handling.
                return false;
            }
            finishOilInputEditing(view);
            return true;
        });
        return input;
    }

    private void finishOilInputEditing(View input) {
        // If the values don't parse as positive numbers, focus and keyboard stay put so the user
        // can correct them.
        if (!saveOilSettings()) {
            return;
        }
        if (input != null) {
            input.clearFocus();
        }
        if (rootContainer != null) {
            // Focus moves to the root so no input field keeps it after editing.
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
        cell.addView(label, new LinearLayout.LayoutParams(-1, -2));
        value.setMinHeight(ui.dp(32));
        cell.addView(value, new LinearLayout.LayoutParams(-1, -2));
        if (editable) {
            // Losing focus saves quietly without a helper message; invalid text is ignored.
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

    private void addEstimateColumn(LinearLayout row, View cell, boolean addEndMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(0, 0, addEndMargin ? ui.dp(8) : 0, 0);
        row.addView(cell, params);
    }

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
                // This saves on every keystroke without feedback. Partial text such as "", "0" or
                // "." fails to parse, so the store keeps its last valid values.
                persistOilSettingsFromInputs(false);
            }
        });
    }

    private boolean saveOilSettings() {
        return persistOilSettingsFromInputs(true);
    }

    /**
     * Both values must be positive. If either fails, neither is saved and false is returned. Only
     * user-triggered saves show a helper message or write a log line.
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
     * This returns -1 for a missing field, empty or unparsable text, and zero or negative numbers.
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

    private String formatOilValue(double value) {
        // Values within 0.0001 of a whole number print without decimals, e.g. 30.00003 gives "30".
        // Anything else gets two places, e.g. 12.5 gives "12.50".
        if (Math.abs(value - Math.round(value)) < 0.0001) {
            return String.format(Locale.US, "%.0f", value);
        }
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Only this entry point resets the empty-scan counter. Calls that go straight to
     * startScanSession keep counting.
     */
    private void startScan() {
        emptyScanRestartCount = 0;
        startScanSession();
    }

    private void startScanSession() {
        // Pending timers and auto-connect steps are cancelled before any state is reset, so a
        // callback queued earlier can't act on the fresh session.
        cancelEmptyScanRetry();
        cancelSearchTimeout();
        handler.removeCallbacks(autoConnectNextRunnable);
        cancelAutoConnectTimeout();
        scanStarted = true;
        refreshListSearchState();
        discoveredDeviceCount = 0;
        renderedDeviceAddresses.clear();
        // Visible candidates survive a restart unless the search policy says to clear them.
        // Confirmed devices and failed addresses are always cleared.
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
        // The token is bumped on every session start, so it differs from any value captured by
        // earlier connect attempts.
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
        // The scanner starts only after all session state is reset. The retry and timeout timers
        // are scheduled after it starts.
        scanner.start();
        scheduleEmptyScanRetry();
        scheduleSearchTimeout();
    }

    private void addDeviceCard(DiscoveredDevice device) {
        // add returns false for an address already shown, so discoveredDeviceCount counts distinct
        // addresses. The candidate entry is still replaced with the latest advertisement.
        boolean firstAdd = renderedDeviceAddresses.add(device.address);
        autoConnectCandidates.put(device.address, device);
        syncHardwareNameIfNeeded(device);
        // This only refreshes a device that is already confirmed and supports hardware rename. It
        // never confirms a new one.
        if (confirmedDevices.containsKey(device.address) && device.supportsHardwareRename) {
            confirmedDevices.put(device.address, device);
        }
        if (firstAdd) {
            discoveredDeviceCount++;
        }
        updateScanStatus(text.s(AromaText.Key.SCANNED));
        setMainButtonState(text.s(AromaText.Key.SCANNED), true);
        // Any discovered device stops the empty-scan retry for this session.
        cancelEmptyScanRetry();
        updateSelectedDevice(currentSelectionLabel());
        refreshDeviceListRows();
        if (device.simulated) {
            updateHelper(text.s(AromaText.Key.HELP_SIMULATED));
        }
    }

    private void syncHardwareNameIfNeeded(DiscoveredDevice device) {
        String pending = pendingHardwareRenameNames.get(device.address);
        // A pending rename that the hardware now reports is finished: the pending entry is
        // dropped, the name saved, and the sync policy is skipped.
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
     * Thresholds are inclusive: -55 and above is strong, -56 to -75 is medium, and below -75 is
     * weak, e.g. -80.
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

}
