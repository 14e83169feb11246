/*
 * Builds a fixed preview state for store screenshots, which is active only when a debug build
 * explicitly asks for it. The factory resolves the requested language and screen into a small set
 * of allowed values. Query methods then report which screen or dialog to show. The instance also
 * supplies three fixed devices and a schedule preset, and seed writes all of this into an
 * AromaStore. A disabled instance answers false to every show query and leaves the store
 * untouched.
 */
package com.dalnofen.aroma;

import com.dalnofen.aroma.ble.DiscoveredDevice;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class StoreScreenshotPreview {
    static final String EXTRA_ENABLED = "store_screenshot_mode";
    static final String EXTRA_LANGUAGE = "store_screenshot_language";
    static final String EXTRA_SCREEN = "store_screenshot_screen";

    static final String SCREEN_LIST = "list";
    static final String SCREEN_CONTROL = "control";
    static final String SCREEN_SCHEDULE = "schedule";
    static final String SCREEN_OIL = "oil";

    private static final String PRIMARY_ADDRESS = "02:00:00:00:00:01";
    private static final List<DiscoveredDevice> DEVICES = Arrays.asList(
            new DiscoveredDevice("Manxn Lobby", PRIMARY_ADDRESS, -42, false),
            new DiscoveredDevice("Manxn Studio", "02:00:00:00:00:02", -58, false),
            new DiscoveredDevice("Manxn Lounge", "02:00:00:00:00:03", -67, false)
    );

    private final boolean enabled;
    private final String language;
    private final String screen;

    private StoreScreenshotPreview(boolean enabled, String language, String screen) {
        this.enabled = enabled;
        this.language = language;
        this.screen = screen;
    }

    static StoreScreenshotPreview disabled() {
        return new StoreScreenshotPreview(false, AromaText.DEFAULT_CODE, SCREEN_LIST);
    }

    /**
     * Both a debug build and an explicit request are required; otherwise the disabled preset is
     * returned, so a non-debug build never enters preview mode.
     */
    static StoreScreenshotPreview from(boolean debugBuild, boolean requested, String requestedLanguage, String requestedScreen) {
        if (!debugBuild || !requested) {
            return disabled();
        }
        String language = AromaText.resolveCode(requestedLanguage);
        String screen = normalizeScreen(requestedScreen);
        return new StoreScreenshotPreview(true, language, screen);
    }

    /**
     * Only control, schedule and oil pass through unchanged. Null or any other value falls back to
     * list, and null is safe here because equals is called on the constants.
     */
    private static String normalizeScreen(String value) {
        if (SCREEN_CONTROL.equals(value) || SCREEN_SCHEDULE.equals(value) || SCREEN_OIL.equals(value)) {
            return value;
        }
        return SCREEN_LIST;
    }

    boolean enabled() {
        return enabled;
    }

    /**
     * Because screen is normalized to one of four values, this is true for control, schedule and
     * oil alike, so both dialog screens also report the control screen.
     */
    boolean showsControlScreen() {
        return enabled && !SCREEN_LIST.equals(screen);
    }

    boolean showsScheduleDialog() {
        return enabled && SCREEN_SCHEDULE.equals(screen);
    }

    boolean showsOilDialog() {
        return enabled && SCREEN_OIL.equals(screen);
    }

    String primaryAddress() {
        return PRIMARY_ADDRESS;
    }

    List<DiscoveredDevice> devices() {
        return DEVICES;
    }

    /**
     * Each call builds a new preset from the defaults and fills periods 0 to 2, for example period
     * 1 runs 13:00 to 17:30 with 15 s spray and 180 s pause. It assumes the defaults hold at least
     * three periods.
     */
    AromaSchedule schedule() {
        AromaSchedule schedule = AromaSchedule.defaults();
        schedule.workdayMask = 62;
        configurePeriod(schedule.periods[0], 8, 0, 11, 30, 20, 100);
        configurePeriod(schedule.periods[1], 13, 0, 17, 30, 15, 180);
        configurePeriod(schedule.periods[2], 18, 30, 21, 30, 10, 240);
        return schedule;
    }

    /**
     * Does nothing when disabled. Otherwise it saves the language, selects only the primary device
     * and names all three devices. It then stores the same preset object as both the schedule and
     * the usage schedule for the primary address.
     */
    void seed(AromaStore store) {
        if (!enabled) {
            return;
        }
        store.saveLanguage(language);
        Set<String> selected = new LinkedHashSet<String>();
        selected.add(PRIMARY_ADDRESS);
        store.saveSelectedAddresses(selected);
        for (DiscoveredDevice device : DEVICES) {
            store.saveDeviceName(device.address, device.name);
        }
        AromaSchedule preset = schedule();
        store.saveSchedule(PRIMARY_ADDRESS, preset);
        store.saveUsageSchedule(PRIMARY_ADDRESS, preset);
        store.saveOilBottleMl(500.0);
        store.saveOilPerHourMl(50.0);
        // Records the oil as changed seven days before now, which is 604,800,000 ms earlier.
        store.saveOilChangedAt(System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L);
    }

    private void configurePeriod(AromaSchedule.Period period, int startHour, int startMinute,
                                 int endHour, int endMinute, int spraySeconds, int pauseSeconds) {
        period.enabled = true;
        period.startHour = startHour;
        period.startMinute = startMinute;
        period.endHour = endHour;
        period.endMinute = endMinute;
        period.spraySeconds = spraySeconds;
        period.pauseSeconds = pauseSeconds;
    }
}
