/*
 * Runs BleScanner against Robolectric's LE scanner shadow, with the test as the listener that
 * collects discovered devices and status texts. Scan results are built from raw advertising bytes
 * and fed straight into the callback of the first registered scan. This lets the tests check
 * filtering and the flags set on each device without any radio.
 */
package com.dalnofen.aroma.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleScannerTest implements BleScanner.Listener {
    private final List<DiscoveredDevice> devices = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private Application app;
    private BluetoothAdapter adapter;
    private BleScanner scanner;

    @Override
    public void onDevice(DiscoveredDevice device) {
        devices.add(device);
    }

    @Override
    public void onStatus(String status) {
        statuses.add(status);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        scanner = new BleScanner(app, this);
    }

    @Test
    public void candidatesReachTheListenerWithTheirFlagsAndForeignDevicesDoNot() {
        // A second start while a scan is running must not register another scan.
        scanner.start();
        scanner.start();
        assertEquals(1, scans().getActiveScans().size());
        deliver("11:00:00:00:00:01", "Diffuser", BleProtocol.SERVICE_UUID);
        deliver("11:00:00:00:00:02", "Old", BleProtocol.LEGACY_SERVICE_UUID);
        // This device advertises no service UUID and is expected to pass on its name alone. The
        // next one advertises an unrelated service and is dropped, which leaves three devices.
        deliver("11:00:00:00:00:03", "BT_CLEAN-7", null);
        deliver("11:00:00:00:00:04", "Headphones", UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        assertEquals(3, devices.size());
        assertEquals("Diffuser", devices.get(0).name);
        assertEquals("11:00:00:00:00:01", devices.get(0).address);
        assertEquals(-50, devices.get(0).rssi);
        // Only the device advertising the main service supports renaming. The legacy-service
        // device and the name-only device do not.
        assertTrue(devices.get(0).supportsHardwareRename);
        assertFalse(devices.get(0).simulated);
        assertFalse(devices.get(1).supportsHardwareRename);
        assertFalse(devices.get(2).supportsHardwareRename);
        assertTrue(statuses.contains("发现候选设备：Diffuser"));

        scanner.stop();
        assertTrue(scans().getActiveScans().isEmpty());
        assertTrue(statuses.get(statuses.size() - 1).contains("扫描已停止"));
        int reported = statuses.size();
        // A second stop must add no status.
        scanner.stop();
        assertEquals(reported, statuses.size());
    }

    @Test
    public void missingPermissionAndBluetoothOffStartNoScan() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        scanner.start();
        assertTrue(statuses.get(0).contains("缺少蓝牙扫描权限"));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(false);
        scanner.start();
        assertTrue(statuses.get(1).contains("蓝牙未开启"));
        // The adapter is switched back on before scans() is called, because
        // BluetoothAdapter.getBluetoothLeScanner returns null while Bluetooth is off.
        shadowOf(adapter).setEnabled(true);
        assertTrue(scans().getActiveScans().isEmpty());
    }

    @Test
    public void scanFailureIsReportedAndAllowsANewStart() {
        scanner.start();
        // The failure is raised directly on the callback, and the status carries the numeric code,
        // which is 3 for SCAN_FAILED_INTERNAL_ERROR.
        scans().getActiveScans().get(0).scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals("扫描失败，错误码：3", statuses.get(statuses.size() - 1));
        scanner.start();
        // The failed registration stays in the shadow's list. A count of 2 therefore shows that
        // the new start issued a fresh scan instead of being ignored as a duplicate.
        assertEquals(2, scans().getActiveScans().size());
    }

    private ShadowBluetoothLeScanner scans() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /**
     * Builds advertising data as length-type-value structures, where each length byte counts the
     * type byte plus the value.
     */
    private void deliver(String address, String name, UUID service) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        if (service != null) {
            ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
            // 17 is 1 type byte plus 16 UUID bytes, and type 0x07 is a complete list of 128-bit
            // service UUIDs. That list stores the UUID least significant byte first, hence the
            // little-endian buffer with the low half written first.
            ad.write(17);
            ad.write(0x07);
            ad.write(uuid.array(), 0, 16);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ad.write(nameBytes.length + 1);
        // Type 0x09 is the complete local name.
        ad.write(0x09);
        ad.write(nameBytes, 0, nameBytes.length);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), -50,
                SystemClock.elapsedRealtimeNanos());
        // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES. The result goes only to the
        // first registered scan.
        scans().getActiveScans().get(0).scanCallback().onScanResult(1, result);
    }
}
