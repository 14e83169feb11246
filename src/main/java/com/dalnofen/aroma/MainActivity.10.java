package com.dalnofen.aroma;

import android.net.Uri;
import android.os.Handler;

import androidx.activity.ComponentActivity;

import com.dalnofen.aroma.ble.BleConnection;
import com.dalnofen.aroma.ble.BleProtocol;
import com.dalnofen.aroma.ble.BleScanner;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends ComponentActivity implements BleScanner.Listener, BleConnection.Listener {
    private final Handler handler = new Handler();
    private AromaSchedule draftSchedule;
    private final DeviceDetailLoadState detailLoadState = new DeviceDetailLoadState();
    private AromaText text;
    private AromaSchedule savedSchedule;
    private AromaSchedule usageEstimateSchedule;
    private String selectedDeviceAddress;
    private String lastCommandName;
    private String lastCommandHex;
    private int lastCommandHead;
    private boolean powerOn;
    private boolean fanOn;
    private boolean parameterWriteInFlight;
    private boolean multiDeviceApplyInFlight;
    private boolean reconnectScheduled;
    private boolean hasEverBeenReady;
    private int reconnectAttempts;
    private String[] pendingApplyCommandNames;
    private byte[][] pendingApplyPayloads;
    private DeviceScheduleEchoSnapshot pendingScheduleEchoSnapshot;
    private String pendingScheduleEchoSnapshotAddress;
    private String applyingAddress;

    private final Runnable autoReconnectRunnable;

    private final Runnable scheduleEchoSnapshotTimeoutRunnable;

    private static final class ParameterCommandBatch {
        final String[] commandNames;
        final byte[][] payloads;

        ParameterCommandBatch(String[] commandNames, byte[][] payloads) {
            this.commandNames = commandNames;
            this.payloads = payloads;
        }

        String describe() {
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < commandNames.length; index += 1) {
                builder.append("\n")
                        .append(commandNames[index])
                        .append(" -> 0x")
                        .append(BleProtocol.toHex(payloads[index]));
            }
            return builder.toString();
        }
    }

    /**
     * This clears every piece of pending multi-device apply state, so a later apply starts fresh.
     */
    private void completeMultiDeviceApply() {
        multiDeviceApplyInFlight = false;
        applyingAddress = null;
        pendingApplyCommandNames = null;
        pendingApplyPayloads = null;
        updateParameterFeedback(text.s(AromaText.Key.BATCH_COMPLETE));
        appendLog("批量参数应用流程完成。");
    }

    private ParameterCommandBatch buildParameterCommandBatch() {
        List<String> commandNames = new ArrayList<>();
        List<byte[]> payloads = new ArrayList<>();
        addParameterCommand(commandNames, payloads, "workday", BleProtocol.workdayCommand(draftSchedule.workdayMask));
        for (int index = 0; index < draftSchedule.periods.length; index += 1) {
            // Protocol stages count from 1, while the array index counts from 0.
            int protocolStage = index + 1;
            AromaSchedule.Period period = draftSchedule.periods[index];
            // Disabled periods still send an off command and a clear command. The batch therefore
            // always holds 1 + 2 × periods entries, for example 7 with three periods.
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
        // The two arrays run in parallel, with the same length and order. describe pairs them by
        // index.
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

    private void rememberCommand(String commandName, byte[] payload) {
        lastCommandName = commandName;
        lastCommandHex = BleProtocol.toHex(payload);
        // The head is kept unsigned, from 0 to 255. An empty payload stores -1, which no response
        // head can equal.
        lastCommandHead = payload.length == 0 ? -1 : payload[0] & 0xff;
    }

    /**
     * Head -1 makes sure no later notify is taken as confirmation of a stale command.
     */
    private void clearLastCommand() {
        lastCommandName = text.s(AromaText.Key.NONE);
        lastCommandHex = "";
        lastCommandHead = -1;
    }

    /**
     * Order matters here. Frames from another device are dropped first, then echo frames, then the
     * 6-byte time frame, and only then the match against the last sent command's head. A frame
     * whose first byte equals that head confirms the command before any checksum test.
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
            // 8 is the head of the time frame parsed just above.
            confirmPendingCommand(8);
            updateHelper(text.s(AromaText.Key.STATUS_GENERIC) + " " + timeStatus);
            return;
        }
        // Masking with 0xff turns the signed byte into 0 to 255, so it can be compared with
        // lastCommandHead.
        int responseHead = value[0] & 0xff;
        // A frame shorter than 2 bytes has no checksum byte and counts as valid.
        boolean checksumValid = value.length < 2
                || BleProtocol.checksum(value, value.length - 1) == (value[value.length - 1] & 0xff);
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

    private boolean applyEchoFrame(String deviceAddress, BleProtocol.EchoFrame echoFrame) {
        if (echoFrame == null) {
            return false;
        }
        // Each echo type confirms the pending command with the head passed here. Types 4 and 5
        // confirm only after their stage passes validation.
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

    private boolean applyScheduleEcho(String deviceAddress, BleProtocol.EchoFrame echoFrame) {
        // Stages are 1-based, so valid values are 1 to periods.length. Returning false lets
        // handleNotify try the other parsers on this frame.
        if (draftSchedule == null || savedSchedule == null || echoFrame.stage < 1 || echoFrame.stage > draftSchedule.periods.length) {
            return false;
        }
        confirmPendingCommand(10);
        // Echoes with non-zero minutes still go into the snapshot; they only add a log line and a
        // helper message.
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

    private boolean collectScheduleEchoSnapshot(String deviceAddress, BleProtocol.EchoFrame echoFrame) {
        // This returns true even when the frame is only logged or rejected. handleNotify then
        // treats the frame as handled and does not try the time or head-match paths.
        if (pendingScheduleEchoSnapshot == null
                || !DeviceScheduleCachePolicy.canMergeReadbackSnapshot(deviceAddress, pendingScheduleEchoSnapshotAddress, parameterWriteInFlight)) {
            // Locale.US keeps the hex letters in the same case regardless of the device locale.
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
     * The timeout callback is removed and the pending fields are cleared before any check. This
     * way neither a late frame nor the timeout can apply the same snapshot twice, even when this
     * returns early.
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
        // A write or a change of device can happen during the 5 second window, so both are checked
        // again here. They are not only checked when the snapshot began.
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
        // Usage estimates are updated and stored even when the editor is not refreshed, such as
        // when only some frames arrived.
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
        // The load state is completed before the views refresh, so they read it in its finished
        // state.
        detailLoadState.completeReadback();
        // Draft and saved are set to the same merged schedule, so the editor shows no unsaved
        // changes after a readback.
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
     * Manual fallback is offered only when no write is in flight and the device has not changed
     * since the readback began.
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
     * The old timeout is removed before posting, so only one 5000 ms window is ever pending.
     */
    private void beginPendingScheduleEchoSnapshot() {
        pendingScheduleEchoSnapshot = new DeviceScheduleEchoSnapshot();
        pendingScheduleEchoSnapshotAddress = selectedDeviceAddress;
        handler.removeCallbacks(scheduleEchoSnapshotTimeoutRunnable);
        handler.postDelayed(scheduleEchoSnapshotTimeoutRunnable, 5000L);
    }

    private void clearPendingScheduleEchoSnapshot() {
        handler.removeCallbacks(scheduleEchoSnapshotTimeoutRunnable);
        pendingScheduleEchoSnapshot = null;
        pendingScheduleEchoSnapshotAddress = null;
    }

    private int sanitizeEchoHour(int value, int fallback) {
        return value >= 0 && value <= 23 ? value : fallback;
    }

    // Time frame: head 0x08, weekday, hour, minute, second, checksum.
    private String parseTimePayload(byte[] value) {
        // Only exactly 6 bytes with head 8 qualify. The checksum covers the first 5 bytes and is
        // compared with the last one.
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
        // Out-of-range time fields reject the whole frame rather than clamping them.
        if (hour > 23 || minute > 59 || second > 59) {
            return null;
        }
        return weekdayLabel(weekday) + " " + String.format("%02d:%02d:%02d", hour, minute, second);
    }

    private String weekdayLabel(int weekday) {
        return text.protocolWeekday(weekday);
    }

    private void scheduleAutoReconnect() {
        // Once two attempts are used up, the user sees the exhausted message. If a reconnect is
        // already posted, this returns silently so the runnable is never queued twice.
        if (reconnectScheduled || reconnectAttempts >= 2) {
            if (reconnectAttempts >= 2) {
                updateHelper(text.s(AromaText.Key.AUTO_RECONNECT_EXHAUSTED));
            }
            return;
        }
        if (selectedDeviceAddress == null) {
            return;
        }
        reconnectScheduled = true;
        // The delay grows with each attempt: attempt 0 waits 2500 ms and attempt 1 waits 5000 ms.
        // No third attempt is posted.
        long delay = 2500L * (reconnectAttempts + 1L);
        handler.postDelayed(autoReconnectRunnable, delay);
    }

    private void cancelAutoReconnect() {
        reconnectScheduled = false;
        handler.removeCallbacks(autoReconnectRunnable);
    }

    /**
     * Only status code 133 reconnects a device that never reached ready. Disconnect and
     * connection-failure messages reconnect only after the first ready state. All checks match
     * substrings of the message text, so changing that wording changes this behaviour.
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
     * This is the not-ready list without its two in-progress connecting messages. A connection
     * still being set up is not counted as a failure.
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
     * Success and rejection messages are matched by prefix, and other write failures anywhere in
     * the text.
     */
    private boolean messageIndicatesCommandWrite(String message) {
        return message.startsWith("已下发：")
                || message.startsWith("写入请求被系统拒绝：")
                || message.contains("未写入：")
                || message.contains("无法写入")
                || message.contains("当前写入特征不支持写入");
    }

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

    private interface DeviceNameSaveAction {
        void save(String name);
    }
}
