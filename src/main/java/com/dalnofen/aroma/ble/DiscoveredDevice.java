package com.dalnofen.aroma.ble;

/**
 * One advertising machine as seen by a scan. Immutable; a newer advertisement of the same address
 * arrives as a new instance.
 */
public final class DiscoveredDevice {
    public final String name;
    public final String address;
    public final int rssi;
    /**
     * True for placeholder rows that no real advertisement stands behind.
     */
    public final boolean simulated;
    /**
     * True when the machine advertises the standard service, which accepts the rename command.
     */
    public final boolean supportsHardwareRename;

    public DiscoveredDevice(String name, String address, int rssi, boolean simulated) {
        this(name, address, rssi, simulated, false);
    }

    public DiscoveredDevice(String name, String address, int rssi, boolean simulated, boolean supportsHardwareRename) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.simulated = simulated;
        this.supportsHardwareRename = supportsHardwareRename;
    }
}
