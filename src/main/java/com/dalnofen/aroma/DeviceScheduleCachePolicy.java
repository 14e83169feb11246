/*
 * Gates whether schedule data read back from a device may be applied, by comparing trimmed device
 * addresses. Null, empty and whitespace-only addresses normalize to null and never match, so an
 * echo without an address is refused even when the current address is also missing.
 */
package com.dalnofen.aroma;

final class DeviceScheduleCachePolicy {
    private DeviceScheduleCachePolicy() {}

    static boolean canApplyEchoToCurrentMachine(String echoAddress, String currentConfigAddress) {
        String normalizedEcho = normalizeAddress(echoAddress);
        String normalizedCurrent = normalizeAddress(currentConfigAddress);
        return normalizedEcho != null && normalizedEcho.equals(normalizedCurrent);
    }

    /**
     * While a write is pending the readback is refused, whatever the addresses are.
     */
    static boolean canMergeReadbackSnapshot(String snapshotAddress, String connectedAddress, boolean writePending) {
        return !writePending && canApplyEchoToCurrentMachine(snapshotAddress, connectedAddress);
    }

    /**
     * True only when both minutes are zero; a 30 in either one marks the echo as a minute-level
     * schedule.
     */
    static boolean canApplyWholeHourScheduleEcho(int startMinute, int endMinute) {
        return startMinute == 0 && endMinute == 0;
    }

    static String normalizeAddress(String address) {
        if (address == null) {
            return null;
        }
        // Only surrounding whitespace is removed; case is kept, so "AA:BB" and "aa:bb" do not
        // match.
        String normalized = address.trim();
        return normalized.isEmpty() ? null : normalized;
    }
}
