/*
 * Applies a schedule echo snapshot to two schedules, one for the editor and one for usage, and
 * reports which of them took the snapshot. Usage is updated whenever the snapshot holds any frame;
 * the editor is updated only when the snapshot is complete, so a partial readback leaves the
 * editor at its copied input. Null inputs are replaced by defaults before anything else happens.
 */
package com.dalnofen.aroma;

final class DeviceScheduleReadbackMerge {
    private DeviceScheduleReadbackMerge() {}

    static Result merge(
            DeviceScheduleEchoSnapshot snapshot,
            AromaSchedule currentEditorSchedule,
            AromaSchedule currentUsageSchedule
    ) {
        AromaSchedule editor = copyOrDefault(currentEditorSchedule);
        AromaSchedule usage = copyOrDefault(currentUsageSchedule);
        // No snapshot or no frames at all: both flags are false and the copied inputs come back as
        // they were.
        if (snapshot == null || !snapshot.canApply()) {
            return new Result(editor, usage, false, false);
        }

        AromaSchedule nextUsage = snapshot.toSchedule(usage);
        // Partial snapshot, for example only the workday frame: usage gets the new mask, the
        // editor keeps its copy, and the flags are false for editor and true for usage.
        if (!snapshot.canApplyToEditor()) {
            return new Result(editor, nextUsage, false, true);
        }

        AromaSchedule nextEditor = snapshot.toSchedule(editor);
        return new Result(nextEditor, nextUsage, true, true);
    }

    private static AromaSchedule copyOrDefault(AromaSchedule schedule) {
        return schedule == null ? AromaSchedule.defaults() : schedule.copy();
    }

    /**
     * Final fields; each flag says whether its schedule was built from the snapshot rather than
     * from the input alone.
     */
    static final class Result {
        final AromaSchedule editorSchedule;
        final AromaSchedule usageSchedule;
        final boolean editorUpdated;
        final boolean usageUpdated;

        Result(
                AromaSchedule editorSchedule,
                AromaSchedule usageSchedule,
                boolean editorUpdated,
                boolean usageUpdated
        ) {
            this.editorSchedule = editorSchedule;
            this.usageSchedule = usageSchedule;
            this.editorUpdated = editorUpdated;
            this.usageUpdated = usageUpdated;
        }
    }
}
