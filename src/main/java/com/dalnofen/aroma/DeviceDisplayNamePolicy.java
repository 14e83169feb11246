/*
 * Picks the name shown for a device in a fixed order: a pending committed rename, then the exact
 * protocol name on devices without hardware rename, then a usable hardware name, then the cached
 * alias, then the advertised name, else "BT_CLEAN".
 */
package com.dalnofen.aroma;

import com.dalnofen.aroma.ble.DiscoveredDevice;

final class DeviceDisplayNamePolicy {
    private DeviceDisplayNamePolicy() {
    }

    static String displayName(DiscoveredDevice device, String cachedAlias) {
        return displayName(device, cachedAlias, null);
    }

    static String displayName(DiscoveredDevice device, String cachedAlias, String pendingCommittedName) {
        if (pendingCommittedName != null && !pendingCommittedName.trim().isEmpty()) {
            return pendingCommittedName.trim();
        }
        // e.g. a non-renamable device advertising " BT_CLEAN " with alias "Bedroom" shows
        // "BT_CLEAN".
        if (device != null && !device.supportsHardwareRename && isProtocolName(device.name)) {
            return device.name.trim();
        }
        if (device != null && shouldSyncHardwareName(device)) {
            return device.name.trim();
        }
        if (cachedAlias != null && !cachedAlias.trim().isEmpty()) {
            return cachedAlias.trim();
        }
        if (device != null && device.name != null && !device.name.trim().isEmpty()) {
            return device.name.trim();
        }
        return "BT_CLEAN";
    }

    static boolean shouldSyncHardwareName(DiscoveredDevice device) {
        return shouldSyncHardwareName(device, null);
    }

    static boolean shouldSyncHardwareName(DiscoveredDevice device, String pendingCommittedName) {
        if (pendingCommittedName != null && !pendingCommittedName.trim().isEmpty()) {
            // 有待确认的改名时，不同步硬件名。
            return false;
        }
        // Simulated devices never sync; a name merely containing BT_CLEAN is treated as unusable.
        return device != null
                && device.supportsHardwareRename
                && !device.simulated
                && isUsableHardwareName(device.name);
    }

    private static boolean isUsableHardwareName(String name) {
        // 含 BT_CLEAN 的名称视为默认名，不作为可用硬件名。
        return name != null && !name.trim().isEmpty() && !name.contains("BT_CLEAN");
    }

    private static boolean isProtocolName(String name) {
        return name != null && "BT_CLEAN".equals(name.trim());
    }
}
