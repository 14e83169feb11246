package com.dalnofen.aroma;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.dalnofen.aroma.ble.BleConnection;
import com.dalnofen.aroma.ble.BleProtocol;
import com.dalnofen.aroma.ble.BleScanner;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.json.JSONObject;

public class MainActivity extends ComponentActivity implements BleScanner.Listener, BleConnection.Listener {
    private AromaStore store;
    private BleConnection connection;
    private AromaUi ui;
    private AromaText text;

    private AromaSchedule draftSchedule;
    private AromaSchedule savedSchedule;
    private AromaSchedule usageEstimateSchedule;
    private String loadedScheduleAddress;
    private String selectedDeviceAddress;
    private String selectedDeviceName;
    private boolean showingControlScreen;
    private boolean parameterWriteInFlight;
    private boolean multiDeviceApplyInFlight;
    private String applyingAddress;
    private String[] pendingApplyCommandNames;
    private byte[][] pendingApplyPayloads;

    /**
     * Generation counter for parameter writes; each new run and each abort increments it.
     */
    private int parameterWriteToken;
    private static final int PROTO_ORANGE = Color.rgb(251, 140, 0);
    // Weekday bits in display order, Monday first; Sunday is bit 1.
    private static final int[] WORKDAY_BITS = {2, 4, 8, 16, 32, 64, 1};
    private final TextView[] periodSummaryViews = new TextView[3];
    private final DeviceDetailLoadState detailLoadState = new DeviceDetailLoadState();
    private final Handler handler = new Handler();
    private final List<Button> workdayButtons = new ArrayList<>();
    private final Button[] periodToggleButtons = new Button[3];
    private final Button[][] periodTimeButtons;
    private final Button[][] periodDurationButtons;
    private final View[] periodBodyViews;
    private final Set<String> selectedDeviceAddresses;
    private final Deque<String> pendingApplyAddresses;

    /**
     * commandNames and payloads are parallel arrays: the name at index i labels the payload at
     * index i.
     */
    private static final class ParameterCommandBatch {
        final String[] commandNames;
        final byte[][] payloads;

        ParameterCommandBatch(String[] commandNames, byte[][] payloads) {
            this.commandNames = commandNames;
            this.payloads = payloads;
        }

        /**
         * One line per command, formatted as "name -> 0x<hex>", each preceded by a newline.
         */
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

    private void refreshPeriodToggleViews() {
        boolean blocked = detailInteractionBlocked();
        for (int periodIndex = 0; periodIndex < periodToggleButtons.length; periodIndex++) {
            Button toggle = periodToggleButtons[periodIndex];
            if (toggle == null) {
                continue;
            }
            AromaSchedule.Period period = draftSchedule.periods[periodIndex];
            // A period is locked off when it is disabled and the schedule refuses to enable it. An
            // enabled period can always be turned off.
            boolean lockedOff = !period.enabled && !draftSchedule.canEnablePeriod(periodIndex);
            toggle.setText("●");
            toggle.setTextColor(period.enabled ? Color.WHITE : Color.rgb(148, 163, 184));
            toggle.setBackground(ui.rounded(period.enabled ? PROTO_ORANGE : Color.rgb(226, 232, 240), ui.dp(999), 0));
            // The dot sits right when the period is on and left when it is off, like a switch
            // knob.
            toggle.setGravity(Gravity.CENTER_VERTICAL | (period.enabled ? Gravity.RIGHT : Gravity.LEFT));
            toggle.setEnabled(!lockedOff && !blocked);
            toggle.setAlpha(lockedOff || blocked ? 0.45f : 1f);
        }
    }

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

    private String draftWorkdayLabel() {
        // 127 is all seven weekday bits (1+2+4+...+64).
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
        // An empty mask is also shown as every day.
        return builder.length() == 0 ? text.s(AromaText.Key.WEEK_ALL) : builder.toString();
    }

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
     * For example, 45 gives "45 <second>", 120 gives "2 <minute>", and 90 gives "1 <minute> 30
     * <second>".
     */
    private String durationLabel(int seconds) {
        int minutes = seconds / 60;
        int rest = seconds % 60;
        if (minutes <= 0) return rest + " " + text.s(AromaText.Key.SECOND);
        if (rest == 0) return minutes + " " + text.s(AromaText.Key.MINUTE);
        return minutes + " " + text.s(AromaText.Key.MINUTE) + " " + rest + " " + text.s(AromaText.Key.SECOND);
    }

    private String durationPickerLabel(int seconds) {
        // Only the "zh" text code uses the padded picker form, e.g. 90 seconds gives "01分30秒".
        if (!"zh".equals(text.code())) {
            return durationLabel(seconds);
        }
        int minutes = seconds / 60;
        int rest = seconds % 60;
        return String.format(Locale.CHINA, "%02d分%02d秒", minutes, rest);
    }

    private void confirmSaveDraft() {
        // Validation runs first; on error nothing is saved or written.
        AromaSchedule.StageOrderError validationError = draftSchedule.validateStageOrder();
        if (validationError != AromaSchedule.StageOrderError.NONE) {
            showScheduleValidationError(validationError);
            return;
        }
        ParameterCommandBatch batch = buildParameterCommandBatch();
        appendLog("用户保存香薰设置，已生成参数命令。");
        // Targets are normalized before the per-target usage save and before the selection is
        // persisted, so both use the same set.
        normalizeSelectedTargetsForCurrentSession();
        // The saved and usage schedules are updated, and the save dialog is shown, before any
        // device write starts. A later write failure does not undo them.
        savedSchedule.copyFrom(draftSchedule);
        usageEstimateSchedule.copyFrom(draftSchedule);
        saveUsageScheduleForCurrentTargets(usageEstimateSchedule);
        store.saveSelectedAddresses(selectedDeviceAddresses);
        refreshUsageViews();
        showSaveSuccessDialog();
        // Routing: a single selected target other than the connected device goes through the apply
        // queue so it gets connected first. A ready connection is written directly. A single
        // target with no ready connection also goes through the queue. Otherwise the schedule is
        // kept locally only.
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

    private void showScheduleValidationError(AromaSchedule.StageOrderError error) {
        String message;
        if (error == AromaSchedule.StageOrderError.PERIOD_END_NOT_AFTER_START) {
            // The period index is zero-based, so +1 gives the number shown to the user.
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

    private void ensureScheduleLoadedForAddress(String address) {
        String normalized = normalizeAddress(address);
        // Two null addresses count as the same, so an unaddressed schedule is not reloaded.
        if (sameAddress(loadedScheduleAddress, normalized)) {
            return;
        }
        loadScheduleForAddress(normalized);
    }

    private void loadScheduleForAddress(String address) {
        String normalized = normalizeAddress(address);
        usageEstimateSchedule = store.loadUsageScheduleWithLegacyFallback(normalized);
        savedSchedule = store.loadEditorSchedule(normalized);
        // The draft is a copy, so edits leave savedSchedule unchanged until the user saves.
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

    private void saveUsageScheduleForCurrentTargets(AromaSchedule schedule) {
        // Working on a copy keeps the fallback address out of selectedDeviceAddresses, and
        // LinkedHashSet keeps the selection order.
        Set<String> targets = new LinkedHashSet<>(selectedDeviceAddresses);
        if (targets.isEmpty() && selectedDeviceAddress != null) {
            targets.add(selectedDeviceAddress);
        }
        // With no target at all, the schedule is saved without an address and
        // loadedScheduleAddress is cleared. With several targets it is left unchanged, because no
        // single address owns the editor.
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
     * Surrounding whitespace is trimmed; a null or blank address becomes null.
     */
    private String normalizeAddress(String address) {
        if (address == null || address.trim().isEmpty()) return null;
        return address.trim();
    }

    private boolean sameAddress(String left, String right) {
        if (left == null) return right == null;
        return left.equals(right);
    }

    private void writeParameterCommandsSequentially(String[] commandNames, byte[][] payloads) {
        // Only one write run at a time; a second request is dropped, not queued.
        if (parameterWriteInFlight) {
            appendLog("已有参数命令正在串行写入，本次请求已忽略。");
            updateParameterFeedback(text.s(AromaText.Key.PARAM_BUSY));
            return;
        }
        clearPendingScheduleEchoSnapshot();
        parameterWriteInFlight = true;
        // Each write run gets a new token, so delayed commands left over from an earlier run see a
        // mismatch and drop out.
        parameterWriteToken++;
        updateParameterFeedback(text.s(AromaText.Key.PARAM_START));
        // After the last command is written, the machine's parameters are read back 900 ms later.
        writeParameterCommandsSequentiallyInternal(commandNames, payloads, parameterWriteToken, 0, () -> handler.postDelayed(() -> requestMachineScheduleReadback("保存后读取机器参数"), 900), null);
    }

    private void writeParameterCommandsSequentiallyInternal(String[] commandNames, byte[][] payloads, int token, int startIndex, Runnable onComplete, Runnable onAbort) {
        for (int i = startIndex; i < commandNames.length; i++) {
            int index = i;
            // All commands are posted at once, spaced 50 ms apart relative to startIndex; with
            // startIndex 0 and four commands the delays are 0, 50, 100 and 150 ms. Stopping a run
            // therefore depends on the token check inside each runnable.
            long delay = (i - startIndex) * 50L;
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
                    // Bumping the token on abort makes every runnable still queued from this run
                    // return without writing.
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
                // Completion fires only after the last command is accepted, so onComplete never
                // runs after a failed write. On this path the token is not bumped, since no later
                // runnables from this run remain.
                if (index == commandNames.length - 1) {
                    parameterWriteInFlight = false;
                    updateParameterFeedback(text.s(AromaText.Key.PARAM_WRITTEN));
                    if (onComplete != null) onComplete.run();
                }
            }, delay);
        }
    }

    private void startMultiDeviceApply(String[] commandNames, byte[][] payloads) {
        // Both flags are checked so a batch never starts while a single-device write is still
        // running.
        if (multiDeviceApplyInFlight || parameterWriteInFlight) {
            updateParameterFeedback(text.s(AromaText.Key.BATCH_BUSY));
            appendLog("批量参数写入请求已忽略：上一轮尚未完成。");
            return;
        }
        pendingApplyAddresses.clear();
        // Blank addresses are skipped. If nothing remains, the currently selected device is the
        // only target.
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
        // The batch arrays are kept so the same commands can be replayed for each target as it
        // connects.
        pendingApplyCommandNames = commandNames;
        pendingApplyPayloads = payloads;
        multiDeviceApplyInFlight = true;
        appendLog("开始批量应用参数到 " + pendingApplyAddresses.size() + " 台机器。");
        updateParameterFeedback(text.s(AromaText.Key.BATCH_WAIT_TARGET));
        connectNextApplyTarget();
    }

    private void connectNextApplyTarget() {
        if (!multiDeviceApplyInFlight) return;
        if (pendingApplyAddresses.isEmpty()) {
            completeMultiDeviceApply();
            return;
        }
        applyingAddress = pendingApplyAddresses.removeFirst();
        // If the target is already the ready, connected device, commands are written without
        // reconnecting.
        if (connection.isReady() && applyingAddress.equals(selectedDeviceAddress)) {
            writePendingApplyCommandsForCurrentDevice();
            return;
        }
        updateHelper(text.s(AromaText.Key.STATUS_CONNECTING) + " " + applyingAddress);
        appendLog("批量应用连接目标：" + applyingAddress);
        // Switching the selected device before connect() makes later status, logs and issue
        // reports refer to the target being applied.
        selectedDeviceAddress = applyingAddress;
        selectedDeviceName = labelForAddress(applyingAddress);
        updateSelectedDevice(selectedDeviceName);
        resetReadyBackgroundCommandState();
        connection.connect(applyingAddress);
        scheduleAutoConnectTimeout();
    }

    private void writePendingApplyCommandsForCurrentDevice() {
        // Writing needs a running batch and no write in progress. If the link is not ready yet, it
        // only updates feedback and writes nothing.
        if (!multiDeviceApplyInFlight || parameterWriteInFlight) return;
        if (!connection.isReady()) {
            updateParameterFeedback(text.s(AromaText.Key.BATCH_WAIT_TARGET));
            return;
        }
        parameterWriteInFlight = true;
        parameterWriteToken++;
        // Falls back to the selected device when no batch target has been set.
        String currentTarget = applyingAddress == null ? selectedDeviceAddress : applyingAddress;
        updateParameterFeedback(text.s(AromaText.Key.PARAM_START) + " " + currentTarget);
        appendLog("批量应用写入目标：" + currentTarget);
        writeParameterCommandsSequentiallyInternal(pendingApplyCommandNames, pendingApplyPayloads, parameterWriteToken, 0, () -> {
            appendLog("目标机器参数写入完成：" + currentTarget);
            // A 1800 ms gap follows each finished target before the next connection starts.
            handler.postDelayed(() -> connectNextApplyTarget(), 1800);
        }, () -> {
            appendLog("目标机器参数写入中断：" + currentTarget);
            // After an abort the queue advances only while the batch is still running and this
            // target is still the current one.
            if (multiDeviceApplyInFlight && currentTarget.equals(applyingAddress)) {
                handler.postDelayed(() -> connectNextApplyTarget(), 1800);
            }
        });
    }

}
