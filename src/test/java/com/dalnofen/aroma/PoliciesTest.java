/*
 * Checks the app's decision helpers: which machines the list shows and can connect, and when a
 * rename goes to hardware or stays a local alias. It also covers how display names are chosen,
 * what a search press does first, when writes and readback may run, and how raw status strings map
 * to screen text. Three DiscoveredDevice constants, differing in name, address, signal and boolean
 * flags, feed most of these cases.
 */
package com.dalnofen.aroma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnofen.aroma.ble.DiscoveredDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PoliciesTest {
    /**
     * RENAMABLE and SIMULATED set the fifth constructor flag, SIMULATED also sets the fourth, and
     * PLAIN uses the four-argument form.
     */
    private static final DiscoveredDevice RENAMABLE = new DiscoveredDevice("Desk", "A", -40, false, true);
    private static final DiscoveredDevice PLAIN = new DiscoveredDevice("BT_CLEAN", "B", -60, false);
    private static final DiscoveredDevice SIMULATED = new DiscoveredDevice("Demo", "C", -70, true, true);

    @Test
    public void deviceListRowsFollowModeSelectionAndAvailability() {
        Map<String, DiscoveredDevice> confirmed = new LinkedHashMap<>();
        confirmed.put("B", PLAIN);
        Map<String, DiscoveredDevice> scanned = new LinkedHashMap<>();
        scanned.put("A", RENAMABLE);
        scanned.put("B", new DiscoveredDevice("scanned", "B", -1, false));
        // Builds a row for a selected address that neither map holds.
        DeviceListMode.MissingDeviceFactory factory = address -> new DiscoveredDevice("?", address, -100, false);
        // The selected entries are raw; " Z " and the duplicate "B " come out trimmed and merged.
        LinkedHashSet<String> selected = new LinkedHashSet<>(Arrays.asList(" Z ", "B", "B "));

        // Mode true lists the scanned map in its order. Mode false lists the selected addresses,
        // taking "B" from the confirmed map (name BT_CLEAN) and "Z" from the factory; "Z" is
        // dropped when no factory is given.
        assertEquals(Arrays.asList("A", "B"), addresses(DeviceListMode.rowsForMode(true, selected, confirmed, scanned, factory)));
        List<DiscoveredDevice> recent = DeviceListMode.rowsForMode(false, selected, confirmed, scanned, factory);
        assertEquals(Arrays.asList("Z", "B"), addresses(recent));
        assertEquals("BT_CLEAN", recent.get(1).name);
        assertEquals(Arrays.asList("B"), addresses(DeviceListMode.rowsForMode(false, selected, confirmed, scanned, null)));
        // With the first flag false and the second true, no rows are returned.
        assertTrue(DeviceListMode.rowsForAvailability(false, true, selected, confirmed, scanned, factory).isEmpty());

        scanned.put("C", SIMULATED);
        // A scanned address matches after trimming, and the SIMULATED entry cannot be connected.
        // An address absent from the scan is accepted when it equals the second argument, and a
        // blank one is refused.
        assertTrue(DeviceListMode.isConnectable(" A ", null, scanned));
        assertFalse(DeviceListMode.isConnectable("C", null, scanned));
        assertTrue(DeviceListMode.isConnectable("Q", "Q", scanned));
        assertFalse(DeviceListMode.isConnectable(" ", " ", scanned));
    }

    @Test
    public void renameNeedsHardwareSupportAndTheReadyMachine() {
        // With no device nothing can be renamed, and SIMULATED gets a local alias even with no
        // ready address. PLAIN lacks the fifth flag and is unsupported. RENAMABLE needs both its
        // own address as the ready one and the ready flag before the hardware protocol is used.
        assertEquals(DeviceRenamePolicy.Decision.UNSUPPORTED, DeviceRenamePolicy.decide(null, "A", true));
        assertEquals(DeviceRenamePolicy.Decision.LOCAL_ALIAS, DeviceRenamePolicy.decide(SIMULATED, null, false));
        assertEquals(DeviceRenamePolicy.Decision.UNSUPPORTED, DeviceRenamePolicy.decide(PLAIN, "B", true));
        assertEquals(DeviceRenamePolicy.Decision.HARDWARE_REQUIRES_READY, DeviceRenamePolicy.decide(RENAMABLE, "B", true));
        assertEquals(DeviceRenamePolicy.Decision.HARDWARE_REQUIRES_READY, DeviceRenamePolicy.decide(RENAMABLE, "A", false));
        assertEquals(DeviceRenamePolicy.Decision.HARDWARE_PROTOCOL, DeviceRenamePolicy.decide(RENAMABLE, "A", true));
        // In these two cases the first argument alone decides whether the control-screen rename
        // entry shows.
        assertFalse(DeviceRenamePolicy.shouldShowControlRenameEntry(false, RENAMABLE, "A", true));
        assertTrue(DeviceRenamePolicy.shouldShowControlRenameEntry(true, RENAMABLE, "A", true));
    }

    @Test
    public void displayNameFollowsItsPriorityOrder() {
        // A non-blank third argument wins after trimming. Otherwise PLAIN keeps "BT_CLEAN" and
        // RENAMABLE keeps "Desk" over the alias, a renamable device named "BT_CLEAN-2" shows the
        // alias, and a missing device with a blank alias gets "BT_CLEAN".
        assertEquals("New", DeviceDisplayNamePolicy.displayName(RENAMABLE, "Alias", " New "));
        assertEquals("BT_CLEAN", DeviceDisplayNamePolicy.displayName(PLAIN, "Alias"));
        assertEquals("Desk", DeviceDisplayNamePolicy.displayName(RENAMABLE, "Alias"));
        assertEquals("Alias", DeviceDisplayNamePolicy.displayName(new DiscoveredDevice("BT_CLEAN-2", "D", 0, false, true), "Alias"));
        assertEquals("Demo", DeviceDisplayNamePolicy.displayName(SIMULATED, null));
        assertEquals("BT_CLEAN", DeviceDisplayNamePolicy.displayName(null, " "));
        // Among these cases, hardware name sync applies only to RENAMABLE without a pending name.
        // It is off for SIMULATED and for a device named "x BT_CLEAN".
        assertTrue(DeviceDisplayNamePolicy.shouldSyncHardwareName(RENAMABLE));
        assertFalse(DeviceDisplayNamePolicy.shouldSyncHardwareName(RENAMABLE, "Pending"));
        assertFalse(DeviceDisplayNamePolicy.shouldSyncHardwareName(SIMULATED));
        assertFalse(DeviceDisplayNamePolicy.shouldSyncHardwareName(new DiscoveredDevice("x BT_CLEAN", "E", 0, false, true)));
    }

    @Test
    public void searchAsksForTheFirstMissingPrerequisite() {
        // Prerequisites are checked in order: permissions, then Bluetooth, then location. Scanning
        // starts only with the first flag false and the other two true.
        assertEquals(DeviceSearchAction.Decision.REQUEST_PERMISSIONS, DeviceSearchAction.decide(true, false, false));
        assertEquals(DeviceSearchAction.Decision.OPEN_BLUETOOTH_SETTINGS, DeviceSearchAction.decide(false, false, false));
        assertEquals(DeviceSearchAction.Decision.OPEN_LOCATION_SETTINGS, DeviceSearchAction.decide(false, true, false));
        assertEquals(DeviceSearchAction.Decision.START_SCAN, DeviceSearchAction.decide(false, true, true));
        assertNull(DeviceSearchAction.buttonKey(true, false, false, true));
        assertEquals(AromaText.Key.LOCATION_WAIT, DeviceSearchAction.buttonKey(false, true, false, false));
        // A connect right after stopping a search waits 500 ms; without a stop it runs at once.
        assertEquals(500L, DeviceSearchAction.connectDelayAfterSearchStop(true));
        assertEquals(0L, DeviceSearchAction.connectDelayAfterSearchStop(false));
    }

    @Test
    public void writesAndReadbackWaitForAnIdleReadyLink() {
        byte[] payload = {1, 2};
        // The write copy is independent of the caller's array, so the later change to payload[0]
        // does not reach it. A null payload gives an empty array.
        byte[] copy = BleCommandWritePolicy.copyPayloadForWrite(payload);
        payload[0] = 9;
        assertArrayEquals(new byte[]{1, 2}, copy);
        assertEquals(0, BleCommandWritePolicy.copyPayloadForWrite(null).length);
        // A true first flag stops both the deferred time sync and the readback request, and a
        // false third flag also stops the readback.
        assertTrue(BleCommandWritePolicy.shouldDeferReadyTimeSync(false, true, true));
        assertFalse(BleCommandWritePolicy.shouldDeferReadyTimeSync(true, true, true));
        assertTrue(BleCommandWritePolicy.shouldRequestReadyScheduleReadback(false, true, true, false));
        assertFalse(BleCommandWritePolicy.shouldRequestReadyScheduleReadback(false, true, false, false));
        assertFalse(BleCommandWritePolicy.shouldRequestReadyScheduleReadback(true, true, true, false));
        // Echo addresses match after trimming, null against null does not match, and a matching
        // readback with a true third flag is not merged.
        assertTrue(DeviceScheduleCachePolicy.canApplyEchoToCurrentMachine(" A ", "A"));
        assertFalse(DeviceScheduleCachePolicy.canApplyEchoToCurrentMachine(null, null));
        assertFalse(DeviceScheduleCachePolicy.canMergeReadbackSnapshot("A", "A", true));
    }

    @Test
    public void rawStatusesMapToTheirScreenTexts() {
        AromaText en = AromaText.fromCode("en");
        // Each raw status string maps to one key, including strings with a varying tail: an error
        // code, a device name, a GATT description or a hex payload. Unknown text maps to the
        // generic key, and null gives null.
        assertEquals(en.s(AromaText.Key.PERMISSION_WAIT), en.status("缺少蓝牙扫描权限，无法扫描设备。"));
        assertEquals(en.s(AromaText.Key.BLUETOOTH_WAIT), en.status("蓝牙未开启，无法扫描设备。"));
        assertEquals(en.s(AromaText.Key.STATUS_FAILED), en.status("无法启动 BLE 扫描：没有可用的扫描器。"));
        assertEquals(en.s(AromaText.Key.STATUS_FAILED), en.status("扫描失败，错误码：2"));
        assertEquals(en.s(AromaText.Key.STATUS_SCANNING), en.status("正在扫描附近的 BLE 设备…"));
        assertEquals(en.s(AromaText.Key.STATUS_STOPPED), en.status("扫描已停止。"));
        assertEquals(en.s(AromaText.Key.SCANNED), en.status("发现候选设备：Desk"));
        assertEquals(en.s(AromaText.Key.STATUS_READY), en.status("GATT 就绪：a / b / c"));
        assertEquals(en.s(AromaText.Key.STATUS_DISCONNECTED), en.status("设备已断开。"));
        assertEquals(en.s(AromaText.Key.STATUS_SENT), en.status("已下发：0x020103"));
        assertEquals(en.s(AromaText.Key.STATUS_GENERIC), en.status("?"));
        assertNull(en.status(null));
    }

    /**
     * Reduces rows to their addresses so the order can be compared as a list.
     */
    private static List<String> addresses(List<DiscoveredDevice> rows) {
        List<String> addresses = new ArrayList<>();
        for (DiscoveredDevice row : rows) {
            addresses.add(row.address);
        }
        return addresses;
    }
}
