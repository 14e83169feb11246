/*
 * Holds the BLE timing constants and the pure checks that decide when, after a connection is
 * ready, the time sync is held back and the schedule readback is requested.
 */
package com.dalnofen.aroma;

public final class BleCommandWritePolicy {
    static final long READY_COMMAND_DELAY_MS = 2500L;
    static final long READY_COMMAND_RETRY_DELAY_MS = 700L;
    static final long SCHEDULE_READBACK_DELAY_MS = 900L;
    static final long SCHEDULE_READBACK_WINDOW_MS = 5000L;
    static final long PARAMETER_COMMAND_DELAY_MS = 50L;

    private BleCommandWritePolicy() {
    }

    /**
     * 写入前复制载荷；null 时返回空数组。
     */
    public static byte[] copyPayloadForWrite(byte[] payload) {
        return payload == null ? new byte[0] : payload.clone();
    }

    static boolean shouldDeferReadyTimeSync(
            boolean timeSynced,
            boolean connectionReady,
            boolean commandPipelineBusy) {
        // Only an unsynced clock is deferred, and only while the pipeline is busy.
        return !timeSynced && connectionReady && commandPipelineBusy;
    }

    static boolean shouldRequestReadyScheduleReadback(
            boolean scheduleReadbackRequested,
            boolean connectionReady,
            boolean timeSynced,
            boolean commandPipelineBusy) {
        // Asked once: after time sync, on an idle pipeline, with no earlier request.
        return !scheduleReadbackRequested && connectionReady && timeSynced && !commandPipelineBusy;
    }
}
