/*
 * Maps a discovered device and the current connection state onto one of four rename decisions,
 * checked in a fixed order: missing device, simulated device, hardware support, then whether this
 * exact device is the connected one. Both entry helpers show a rename entry only for the
 * hardware-protocol outcome, so a simulated device that gets a local alias never shows it here.
 */
package com.dalnofen.aroma;

import com.dalnofen.aroma.ble.DiscoveredDevice;

final class DeviceRenamePolicy {
    enum Decision {
        HARDWARE_PROTOCOL,
        HARDWARE_REQUIRES_READY,
        UNSUPPORTED,
        LOCAL_ALIAS
    }

    private DeviceRenamePolicy() {
    }

    static Decision decide(DiscoveredDevice device, String connectedAddress, boolean connected) {
        if (device == null) {
            return Decision.UNSUPPORTED;
        }
        // Checked before hardware support, so a simulated device gets a local alias even when its
        // support flag is false.
        if (device.simulated) {
            return Decision.LOCAL_ALIAS;
        }
        if (!device.supportsHardwareRename) {
            return Decision.UNSUPPORTED;
        }
        // The address match is an exact, case-sensitive equals; being connected to some other
        // device still yields the requires-ready decision.
        if (!connected || connectedAddress == null || !connectedAddress.equals(device.address)) {
            return Decision.HARDWARE_REQUIRES_READY;
        }
        return Decision.HARDWARE_PROTOCOL;
    }

    static boolean canShowRenameEntry(DiscoveredDevice device, String connectedAddress, boolean connected) {
        return decide(device, connectedAddress, connected) == Decision.HARDWARE_PROTOCOL;
    }

    static boolean shouldShowControlRenameEntry(
            boolean controlScreenVisible,
            DiscoveredDevice device,
            String connectedAddress,
            boolean connected
    ) {
        return controlScreenVisible && canShowRenameEntry(device, connectedAddress, connected);
    }
}
