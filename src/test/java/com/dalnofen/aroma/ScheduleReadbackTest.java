/*
 * Checks how schedule echo frames read back from the device are gathered in a snapshot and merged
 * into two schedules. The usage schedule takes any readback, while the editor schedule changes
 * only once the snapshot is complete. Frames are built with BleProtocol builders and parsed back
 * as echoes, so each test runs build, parse, accept and merge in that order.
 */
package com.dalnofen.aroma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalnofen.aroma.ble.BleProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleReadbackTest {
    @Test
    public void snapshotAcceptsOnlyKnownFramesForRealStages() {
        // Three inputs must each be refused: null, a power echo, and a schedule echo forced to
        // stage 4, one past the 1 to 3 that the builders allow. After them the snapshot must still
        // hold no frame.
        DeviceScheduleEchoSnapshot snapshot = new DeviceScheduleEchoSnapshot();
        assertFalse(snapshot.accept(null));
        assertFalse(snapshot.accept(BleProtocol.parseEcho(BleProtocol.fixedCommand("power_on"))));
        BleProtocol.EchoFrame stageFour = BleProtocol.parseEcho(BleProtocol.saveScheduleCommand(1, 8, 0, 9, 0));
        stageFour.stage = 4;
        assertFalse(snapshot.accept(stageFour));
        assertFalse(snapshot.hasAnyFrame());
    }

    @Test
    public void partialReadbackUpdatesUsageOnlyAndCompleteReadbackUpdatesTheEditorToo() {
        DeviceScheduleEchoSnapshot snapshot = new DeviceScheduleEchoSnapshot();
        snapshot.accept(echo(BleProtocol.workdayCommand(0)));
        snapshot.accept(echo(BleProtocol.saveScheduleCommand(1, 9, 30, 11, 0)));
        AromaSchedule editor = AromaSchedule.defaults();
        AromaSchedule usage = AromaSchedule.defaults();
        DeviceScheduleReadbackMerge.Result partial = DeviceScheduleReadbackMerge.merge(snapshot, editor, usage);
        assertTrue(partial.usageUpdated);
        assertFalse(partial.editorUpdated);
        // A device workday mask of 0 is expected to reach the usage schedule as 127, with all
        // seven day bits set. The editor keeps its default minute because this readback is only
        // partial.
        assertEquals(127, partial.usageSchedule.workdayMask);
        assertEquals(30, partial.usageSchedule.periods[0].startMinute);
        assertEquals(0, partial.editorSchedule.periods[0].startMinute);
        assertTrue(snapshot.hasMinuteSchedule());

        // Completion needs a cycle frame for each of stages 1 to 3, and stages 2 and 3 also get a
        // disable frame.
        for (int stage = 1; stage <= 3; stage++) {
            snapshot.accept(echo(BleProtocol.saveScentCycleCommand(stage, 20, 0)));
            if (stage > 1) {
                snapshot.accept(echo(BleProtocol.disableScheduleCommand(stage)));
            }
        }
        // This later stage 1 frame replaces the 9:30 one, which is why the editor then shows start
        // hour 8.
        snapshot.accept(echo(BleProtocol.saveScheduleCommand(1, 8, 0, 12, 0)));
        assertTrue(snapshot.isComplete());
        assertTrue(snapshot.hasMinuteSchedule());
        DeviceScheduleReadbackMerge.Result complete = DeviceScheduleReadbackMerge.merge(snapshot, editor, usage);
        assertTrue(complete.editorUpdated);
        assertEquals(8, complete.editorSchedule.periods[0].startHour);
        assertEquals(20, complete.editorSchedule.periods[2].spraySeconds);
        assertEquals(0, complete.editorSchedule.periods[2].pauseSeconds);
        assertFalse(complete.editorSchedule.periods[2].enabled);
        // The editor that was passed in still encodes as the defaults, so merge returns new
        // schedules rather than changing its arguments.
        assertEquals(AromaSchedule.defaults().encode(), editor.encode());
    }

    @Test
    public void noSnapshotLeavesCopiesOfTheCurrentSchedules() {
        DeviceScheduleReadbackMerge.Result result = DeviceScheduleReadbackMerge.merge(null, null, null);
        assertFalse(result.usageUpdated);
        assertFalse(result.editorUpdated);
        assertEquals(AromaSchedule.defaults().encode(), result.editorSchedule.encode());
    }

    private static BleProtocol.EchoFrame echo(byte[] frame) {
        return BleProtocol.parseEcho(frame);
    }
}
