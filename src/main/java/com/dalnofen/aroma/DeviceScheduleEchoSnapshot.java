/*
 * Collects schedule echo frames from the device into a snapshot that can be turned into an
 * AromaSchedule. accept stores each recognised frame, keeping the latest one per stage and frame
 * type, and notes whether any stage echo used non-zero minutes. A snapshot with any frame can
 * update a schedule partially, while the complete check needs a workday frame plus schedule and
 * cycle frames for all three stages. toSchedule overlays the received fields on a copy of a
 * fallback, so stages with no frame keep the fallback values.
 */
package com.dalnofen.aroma;

import com.dalnofen.aroma.ble.BleProtocol;

final class DeviceScheduleEchoSnapshot {
    // One slot per schedule stage (stages 1..3).
    private final BleProtocol.EchoFrame[] scheduleFrames = new BleProtocol.EchoFrame[3];
    /**
     * Spray and pause cycle frames, indexed the same way as scheduleFrames (stage minus one).
     */
    private final BleProtocol.EchoFrame[] cycleFrames = new BleProtocol.EchoFrame[3];
    /**
     * 127 has the low seven bits set; this value stays until a workday frame arrives, and
     * toSchedule only uses the field once workdaySeen is true.
     */
    private int workdayMask = 127;
    private boolean workdaySeen;
    /**
     * Sticky: once any stage echo carries a non-zero minute this stays true, even if that stage is
     * later replaced by a whole-hour frame.
     */
    private boolean minuteSchedule;

    boolean accept(BleProtocol.EchoFrame frame) {
        if (frame == null) {
            return false;
        }
        // Frame types: 3 = workday mask, 4 = stage schedule, 5 = stage spray cycle.
        switch (frame.type) {
            case 5:
                // Stages are 1-based, so stage 0 or 4 is dropped and false tells the caller the
                // frame was not stored.
                if (!isStage(frame.stage)) {
                    return false;
                }
                // A later frame for the same stage replaces the earlier one.
                cycleFrames[frame.stage - 1] = frame;
                return true;
            case 4:
                if (!isStage(frame.stage)) {
                    return false;
                }
                scheduleFrames[frame.stage - 1] = frame;
                if (!DeviceScheduleCachePolicy.canApplyWholeHourScheduleEcho(frame.startMinute, frame.endMinute)) {
                    minuteSchedule = true;
                }
                return true;
            case 3:
                workdaySeen = true;
                // The mask is sanitized here on receipt and again when copied into a schedule.
                workdayMask = AromaSchedule.sanitizeWorkdayMask(frame.workdayMask);
                return true;
            default:
                return false;
        }
    }

    /**
     * Requires the workday frame and all six stage frames; a single missing cycle frame keeps the
     * snapshot incomplete.
     */
    boolean isComplete() {
        if (!workdaySeen) {
            return false;
        }
        for (int i = 0; i < scheduleFrames.length; i++) {
            if (scheduleFrames[i] == null || cycleFrames[i] == null) {
                return false;
            }
        }
        return true;
    }

    boolean canApply() {
        return hasAnyFrame();
    }

    boolean canApplyToEditor() {
        return isComplete();
    }

    boolean hasAnyFrame() {
        if (workdaySeen) {
            return true;
        }
        for (int i = 0; i < scheduleFrames.length; i++) {
            if (scheduleFrames[i] != null || cycleFrames[i] != null) {
                return true;
            }
        }
        return false;
    }

    boolean hasMinuteSchedule() {
        return minuteSchedule;
    }

    AromaSchedule toSchedule(AromaSchedule fallback) {
        // Works on a copy of the fallback, or on defaults when the fallback is null.
        AromaSchedule schedule = fallback == null ? AromaSchedule.defaults() : fallback.copy();
        if (!canApply()) {
            return schedule;
        }
        if (workdaySeen) {
            schedule.workdayMask = AromaSchedule.sanitizeWorkdayMask(workdayMask);
        }
        for (int i = 0; i < schedule.periods.length; i++) {
            BleProtocol.EchoFrame scheduleFrame = scheduleFrames[i];
            BleProtocol.EchoFrame cycle = cycleFrames[i];
            AromaSchedule.Period period = schedule.periods[i];
            if (scheduleFrame != null) {
                period.enabled = scheduleFrame.enabled;
                period.startHour = scheduleFrame.startHour;
                // Hours are copied as received, while minutes go through sanitizeMinute with the
                // fallback period's value as the second argument.
                period.startMinute = AromaSchedule.sanitizeMinute(scheduleFrame.startMinute, period.startMinute);
                period.endHour = scheduleFrame.endHour;
                period.endMinute = AromaSchedule.sanitizeMinute(scheduleFrame.endMinute, period.endMinute);
            }
            if (cycle != null) {
                // Cycle values are sanitized the same way, falling back to the period's existing
                // seconds.
                period.spraySeconds = AromaSchedule.sanitizeSpraySeconds(cycle.spraySeconds, period.spraySeconds);
                period.pauseSeconds = AromaSchedule.sanitizePauseSeconds(cycle.pauseSeconds, period.pauseSeconds);
            }
        }
        return schedule;
    }

    private boolean isStage(int stage) {
        return stage >= 1 && stage <= scheduleFrames.length;
    }
}
