/*
 * Drives AromaStore over a real Robolectric SharedPreferences file. It checks how schedules, oil
 * settings, names, avatars, selected addresses and language are keyed, trimmed and validated. Each
 * test saves through the store and reads back, sometimes after writing a raw legacy key directly.
 */
package com.dalnofen.aroma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class AromaStoreTest {
    private SharedPreferences preferences;
    private AromaStore store;

    @Before
    public void setUp() {
        // The store is given this same preferences object, so raw edits made here are seen by its
        // reads.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("aroma_app_state", Context.MODE_PRIVATE);
        store = new AromaStore(preferences);
    }

    @Test
    public void schedulesAreKeptPerTrimmedAddressWithTheGlobalOneAsFallback() {
        // The schedules differ only in workdayMask, which marks where a loaded schedule came from.
        AromaSchedule global = schedule(3);
        AromaSchedule device = schedule(5);
        store.saveSchedule(global);
        store.saveSchedule(" AA:01 ", device);
        // The address is trimmed on save, and a blank address reads the global schedule. An
        // unknown address gets the defaults (127) unless the legacy-fallback loader is used. The
        // editor schedule is kept apart from the saved device schedule, so it stays at 127.
        assertEquals(5, store.loadSchedule("AA:01").workdayMask);
        assertEquals(3, store.loadSchedule("  ").workdayMask);
        assertEquals(127, store.loadSchedule("AA:02").workdayMask);
        assertEquals(3, store.loadScheduleWithLegacyFallback("AA:02").workdayMask);
        assertEquals(127, store.loadEditorSchedule("AA:01").workdayMask);
    }

    @Test
    public void usageScheduleFallsBackThroughDeviceGlobalAndLegacyKeys() {
        // Each save adds a more specific source. The results show the order from highest to
        // lowest: device usage, device schedule, global usage, global schedule.
        store.saveSchedule(schedule(1));
        assertEquals(1, store.loadUsageScheduleWithLegacyFallback("AA:01").workdayMask);
        store.saveUsageSchedule(schedule(2));
        assertEquals(2, store.loadUsageScheduleWithLegacyFallback("AA:01").workdayMask);
        store.saveSchedule("AA:01", schedule(4));
        assertEquals(4, store.loadUsageScheduleWithLegacyFallback("AA:01").workdayMask);
        store.saveUsageSchedule("AA:01", schedule(8));
        assertEquals(8, store.loadUsageScheduleWithLegacyFallback("AA:01").workdayMask);
    }

    @Test
    public void oilSettingsMigrateFromTheLegacyRateAndRefuseNonPositiveValues() {
        // The legacy rate is stored as raw double bits, and 0.5 ml per second becomes 0.5 × 3600 =
        // 1800 ml per hour. A later change to the legacy key no longer alters the result.
        preferences.edit().putLong("oil_per_second_ml", Double.doubleToLongBits(0.5)).apply();
        assertEquals(1800.0, store.oilPerHourMl(), 0.0);
        preferences.edit().putLong("oil_per_second_ml", Double.doubleToLongBits(2.0)).apply();
        assertEquals(1800.0, store.oilPerHourMl(), 0.0);
        // A negative bottle size is refused, and the 500 ml default remains.
        store.saveOilBottleMl(-3);
        assertEquals(500.0, store.oilBottleMl(), 0.0);
        // The first read of the oil-change time yields a positive value, and later reads return
        // the same one.
        long first = store.oilChangedAt();
        assertTrue(first > 0);
        assertEquals(first, store.oilChangedAt());
    }

    @Test
    public void namesAvatarsSelectionAndLanguageAreNormalized() {
        // A blank stored name falls back to "BT_CLEAN". Blank saves leave the earlier trimmed name
        // and avatar in place.
        assertEquals("BT_CLEAN", store.displayName("AA:01", " "));
        assertEquals(null, store.displayName(null, null));
        store.saveDeviceName("AA:01", "  Lobby ");
        store.saveDeviceName("AA:01", "   ");
        assertEquals("Lobby", store.displayName("AA:01", "x"));
        store.saveDeviceAvatarUri(" AA:01 ", "content://a");
        store.saveDeviceAvatarUri("AA:01", " ");
        assertEquals("content://a", store.deviceAvatarUri("AA:01"));
        // Addresses are trimmed and empty or null entries are dropped, keeping insertion order.
        store.saveSelectedAddresses(new LinkedHashSet<>(Arrays.asList(" b ", "", "a", null)));
        assertEquals(Arrays.asList("b", "a"), Arrays.asList(store.loadSelectedAddresses().toArray()));
        // Language codes are lowercased. After saving the unsupported "ja", the result is "en",
        // which is neither the earlier "de" nor the "zh" argument.
        store.saveLanguage("DE");
        assertEquals("de", store.loadLanguage());
        store.saveLanguage("ja");
        assertEquals("en", store.loadLanguage("zh"));
    }

    private static AromaSchedule schedule(int workdayMask) {
        AromaSchedule schedule = AromaSchedule.defaults();
        schedule.workdayMask = workdayMask;
        return schedule;
    }
}
