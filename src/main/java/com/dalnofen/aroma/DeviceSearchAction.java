/*
 * Decides what a device search button does and shows, checking permissions, then Bluetooth, then
 * location, so only the first unmet requirement is reported. buttonKey maps the same decision to a
 * text key and returns null while a scan is already running. The remaining helpers fix search
 * timing: a three-second scan limit and a half-second pause before connecting when a search had to
 * be stopped.
 */
package com.dalnofen.aroma;

final class DeviceSearchAction {
    private static final long MAX_SEARCH_DURATION_MS = 3_000L;
    /**
     * Only used when a search was actually active; see connectDelayAfterSearchStop.
     */
    private static final long SEARCH_TO_CONNECT_HANDOFF_DELAY_MS = 500L;

    enum Decision {
        REQUEST_PERMISSIONS,
        OPEN_BLUETOOTH_SETTINGS,
        OPEN_LOCATION_SETTINGS,
        START_SCAN
    }

    private DeviceSearchAction() {
    }

    static Decision decide(boolean missingPermissions, boolean bluetoothEnabled, boolean locationReady) {
        if (missingPermissions) {
            return Decision.REQUEST_PERMISSIONS;
        }
        if (!bluetoothEnabled) {
            return Decision.OPEN_BLUETOOTH_SETTINGS;
        }
        if (!locationReady) {
            return Decision.OPEN_LOCATION_SETTINGS;
        }
        return Decision.START_SCAN;
    }

    static AromaText.Key buttonKey(
            boolean missingPermissions,
            boolean bluetoothEnabled,
            boolean locationReady,
            boolean scanning
    ) {
        if (scanning) {
            return null;
        }
        switch (decide(missingPermissions, bluetoothEnabled, locationReady)) {
            case REQUEST_PERMISSIONS:
                return AromaText.Key.PERMISSION_WAIT;
            case OPEN_BLUETOOTH_SETTINGS:
                return AromaText.Key.BLUETOOTH_WAIT;
            case OPEN_LOCATION_SETTINGS:
                return AromaText.Key.LOCATION_WAIT;
            case START_SCAN:
            default:
                // START_SCAN and any decision without its own case both map to the SCANNING key.
                return AromaText.Key.SCANNING;
        }
    }

    /**
     * Constant rule: restarting a scan always clears the visible candidate list.
     */
    static boolean shouldClearVisibleCandidatesWhenRestartingScan() {
        return true;
    }

    /**
     * Example: stopping an active search gives a 500 ms wait before connecting; with no search
     * running the delay is 0 and the connect can start at once.
     */
    static long connectDelayAfterSearchStop(boolean searchWasActive) {
        return searchWasActive ? SEARCH_TO_CONNECT_HANDOFF_DELAY_MS : 0L;
    }

    static long maxSearchDurationMs() {
        return MAX_SEARCH_DURATION_MS;
    }
}
