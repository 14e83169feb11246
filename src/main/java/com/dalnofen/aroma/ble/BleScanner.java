/*
 * Finds diffusers with a Bluetooth LE scan and passes each matching advertisement to a Listener as
 * a DiscoveredDevice, with progress and errors sent as status text. start checks the scan
 * permission and that the adapter is on, then starts one scan. activeScanner doubles as the
 * running flag, so a second start only repeats the status. stop and onScanFailed clear that flag
 * so that a later start can scan again. The system scan gets no filter, so handleResult does the
 * matching on every result.
 */
package com.dalnofen.aroma.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.List;

/**
 * Runs at most one low-latency LE scan and hands every diffuser candidate to the listener.
 * Candidates advertise the standard or the legacy service, or carry BT_CLEAN in their name.
 */
public class BleScanner {
    /**
     * Both methods are called from wherever the scan callback runs. onDevice fires again for each
     * new advertisement of the same machine.
     */
    public interface Listener {
        void onDevice(DiscoveredDevice device);

        void onStatus(String status);
    }

    private final Context context;
    private final Listener listener;
    /**
     * Non-null while a scan started here is running. stop needs this same instance, together with
     * callback, to end the scan.
     */
    private BluetoothLeScanner activeScanner;

    public BleScanner(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        if (!hasScanPermission()) {
            listener.onStatus("缺少蓝牙扫描权限，无法扫描设备。");
            return;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            listener.onStatus("蓝牙未开启，无法扫描设备。");
            return;
        }
        // A scan already running is kept, so repeated starts never stack callbacks.
        if (activeScanner != null) {
            listener.onStatus("正在扫描附近的 BLE 设备…");
            return;
        }
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            listener.onStatus("无法启动 BLE 扫描：没有可用的扫描器。");
            return;
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // The flag is set before startScan and cleared again if the system refuses the scan, so a
        // refused scan leaves start able to try again.
        activeScanner = leScanner;
        try {
            leScanner.startScan(null, settings, callback);
        } catch (SecurityException e) {
            activeScanner = null;
            listener.onStatus("系统拒绝 BLE 扫描，请检查蓝牙扫描权限。");
            return;
        }
        listener.onStatus("正在扫描附近的 BLE 设备…");
    }

    public void stop() {
        if (activeScanner == null) {
            return;
        }
        BluetoothLeScanner leScanner = activeScanner;
        activeScanner = null;
        // The flag is already cleared at this point, so the next start scans again even when
        // stopScan is skipped for a missing permission or throws.
        if (hasScanPermission()) {
            try {
                leScanner.stopScan(callback);
            } catch (SecurityException | IllegalStateException ignored) {
            }
        }
        listener.onStatus("扫描已停止。");
    }

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Clearing the flag lets the next start begin a new scan instead of reporting that one
            // is already running.
            activeScanner = null;
            listener.onStatus("扫描失败，错误码：" + errorCode);
        }
    };

    private void handleResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        ScanRecord record = result.getScanRecord();
        List<ParcelUuid> serviceUuids = record == null ? null : record.getServiceUuids();
        boolean standard = serviceUuids != null && serviceUuids.contains(new ParcelUuid(BleProtocol.SERVICE_UUID));
        boolean legacy = serviceUuids != null && serviceUuids.contains(new ParcelUuid(BleProtocol.LEGACY_SERVICE_UUID));
        // The advertised name is preferred. The device's own name needs the connect permission on
        // newer systems, and stays null when that permission is refused.
        String name = record == null ? null : record.getDeviceName();
        if (name == null) {
            try {
                name = device.getName();
            } catch (SecurityException ignored) {
            }
        }
        // Example: a device with no service UUIDs named BT_CLEAN_02 passes on its name. A device
        // advertising only the legacy service also passes, but gets supportsHardwareRename false,
        // because that flag is the standard-service match.
        if (!standard && !legacy && (name == null || !name.contains("BT_CLEAN"))) {
            return;
        }
        listener.onStatus("发现候选设备：" + (name == null ? device.getAddress() : name));
        // No de-duplication happens here: every matching result, including repeats of one address,
        // reaches onDevice with its current RSSI.
        listener.onDevice(new DiscoveredDevice(name, device.getAddress(), result.getRssi(), false, standard));
    }

    private boolean hasScanPermission() {
        // BLUETOOTH_SCAN replaces the location permission for scanning from API 31.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_SCAN
                : Manifest.permission.ACCESS_FINE_LOCATION;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
