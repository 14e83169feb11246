/*
 * Builds the ordered device rows for the list screen and decides whether an address can be
 * connected. Outside nearby mode, selected addresses come first, each taken from the confirmed
 * map, then the scanned map, then an optional placeholder factory, followed by remaining confirmed
 * devices. A shared seen set keeps one row per address.
 */
package com.dalnofen.aroma;

import com.dalnofen.aroma.ble.DiscoveredDevice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class DeviceListMode {
    private DeviceListMode() {
    }

    static List<DiscoveredDevice> rowsForMode(
            boolean nearbyMode,
            Set<String> selectedAddresses,
            Map<String, DiscoveredDevice> confirmedDevices,
            Map<String, DiscoveredDevice> scannedDevices,
            MissingDeviceFactory missingDeviceFactory) {
        List<DiscoveredDevice> rows = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        if (nearbyMode) {
            // Nearby mode lists scanned devices in map order and ignores the selection and
            // confirmed devices.
            addDevices(rows, seen, scannedDevices);
            return rows;
        }
        if (selectedAddresses != null) {
            for (String address : selectedAddresses) {
                String normalized = normalizeAddress(address);
                // Blank addresses are skipped and trimmed duplicates count once, e.g. {"AA", "
                // AA"} gives one row.
                if (normalized == null || !seen.add(normalized)) {
                    continue;
                }
                // A confirmed entry takes precedence over the scanned entry for the same address.
                DiscoveredDevice fresh = deviceForAddress(normalized, confirmedDevices, scannedDevices);
                // Addresses found in neither map get a placeholder from the factory; without a
                // factory they produce no row.
                if (fresh == null && missingDeviceFactory != null) {
                    fresh = missingDeviceFactory.create(normalized);
                }
                if (fresh != null) {
                    rows.add(fresh);
                }
            }
        }
        // 已选设备之后追加其余已确认设备。
        addDevices(rows, seen, confirmedDevices);
        return rows;
    }

    static List<DiscoveredDevice> rowsForUnifiedList(
            Set<String> selectedAddresses,
            Map<String, DiscoveredDevice> confirmedDevices,
            Map<String, DiscoveredDevice> scannedDevices,
            MissingDeviceFactory missingDeviceFactory) {
        return rowsForMode(true, selectedAddresses, confirmedDevices, scannedDevices, missingDeviceFactory);
    }

    static List<DiscoveredDevice> rowsForSearchState(
            boolean scanning,
            Set<String> selectedAddresses,
            Map<String, DiscoveredDevice> confirmedDevices,
            Map<String, DiscoveredDevice> scannedDevices,
            MissingDeviceFactory missingDeviceFactory) {
        if (scanning) {
            // Both branches end in rowsForMode with nearbyMode true, so the rows come only from
            // scannedDevices.
            return rowsForMode(true, selectedAddresses, confirmedDevices, scannedDevices, missingDeviceFactory);
        }
        return rowsForUnifiedList(selectedAddresses, confirmedDevices, scannedDevices, missingDeviceFactory);
    }

    static List<DiscoveredDevice> rowsForAvailability(
            boolean scanPrerequisitesReady,
            boolean scanning,
            Set<String> selectedAddresses,
            Map<String, DiscoveredDevice> confirmedDevices,
            Map<String, DiscoveredDevice> scannedDevices,
            MissingDeviceFactory missingDeviceFactory) {
        // 扫描前提（蓝牙、权限）未就绪时返回空列表。
        if (!scanPrerequisitesReady) {
            return new ArrayList<>();
        }
        return rowsForSearchState(
                scanning, selectedAddresses, confirmedDevices, scannedDevices, missingDeviceFactory);
    }

    static boolean isConnectable(
            String address,
            String connectedAddressInDetail,
            Map<String, DiscoveredDevice> scannedDevices) {
        String normalized = normalizeAddress(address);
        if (normalized == null) {
            return false;
        }
        // The device currently open in detail counts as connectable even when the scan no longer
        // sees it.
        if (connectedAddressInDetail != null && normalized.equals(normalizeAddress(connectedAddressInDetail))) {
            return true;
        }
        // Looked up by the trimmed address, so scanned map keys must be in trimmed form to match.
        DiscoveredDevice scanned = scannedDevices == null ? null : scannedDevices.get(normalized);
        // 只有当前扫描到的真实（非模拟）设备可连接。
        return scanned != null && !scanned.simulated;
    }

    private static DiscoveredDevice deviceForAddress(
            String address,
            Map<String, DiscoveredDevice> confirmedDevices,
            Map<String, DiscoveredDevice> scannedDevices) {
        DiscoveredDevice confirmed = confirmedDevices == null ? null : confirmedDevices.get(address);
        if (confirmed != null) {
            return confirmed;
        }
        return scannedDevices == null ? null : scannedDevices.get(address);
    }

    private static void addDevices(
            List<DiscoveredDevice> rows,
            Set<String> seen,
            Map<String, DiscoveredDevice> devices) {
        if (devices == null) {
            return;
        }
        for (DiscoveredDevice device : devices.values()) {
            if (device != null && seen.add(device.address)) {
                rows.add(device);
            }
        }
    }

    private static String normalizeAddress(String address) {
        return address == null || address.trim().isEmpty() ? null : address.trim();
    }

    interface MissingDeviceFactory {
        DiscoveredDevice create(String address);
    }
}
