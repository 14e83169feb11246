/*
 * Persists the app's settings in one private SharedPreferences file: per-device and global
 * schedules, usage schedules, oil estimate inputs, device names and avatars, the selected device
 * set and the language. Schedule and avatar keys join a prefix with the trimmed address, and a
 * null or blank address sends schedule reads and writes to the global key instead. Doubles are
 * kept as their raw long bits, and each stored double is read through sanitizePositive, so zero,
 * negative, NaN or infinite values come back as the default. Every write uses apply().
 */
package com.dalnofen.aroma;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class AromaStore {
    /**
     * All keys share this one file; renaming a key constant leaves values saved under the old name
     * unread.
     */
    private static final String PREFS_NAME = "aroma_app_state";
    private static final String KEY_SCHEDULE = "schedule";
    private static final String KEY_USAGE_SCHEDULE = "usage_schedule";
    /**
     * Joined with the trimmed address, e.g. "schedule_" + " AA:BB " gives "schedule_AA:BB".
     */
    private static final String SCHEDULE_PREFIX = "schedule_";
    private static final String USAGE_SCHEDULE_PREFIX = "usage_schedule_";
    private static final String KEY_OIL_CHANGED_AT = "oil_changed_at";
    private static final String KEY_OIL_BOTTLE_ML = "oil_bottle_ml";
    private static final String KEY_OIL_PER_HOUR_ML = "oil_per_hour_ml";
    private static final String KEY_OIL_PER_SECOND_ML = "oil_per_second_ml";
    /**
     * Unlike the schedule and avatar prefixes, this one is joined with the address exactly as
     * passed, without trimming.
     */
    private static final String NAME_PREFIX = "device_name_";
    private static final String KEY_SELECTED_ADDRESSES = "selected_addresses";
    private static final String KEY_LANGUAGE = "language";
    private static final String AVATAR_PREFIX = "device_avatar_";

    private final SharedPreferences preferences;

    AromaStore(Context context) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Takes an already-opened preferences instance, so a caller can supply any SharedPreferences
     * implementation.
     */
    AromaStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    AromaSchedule loadSchedule() {
        return AromaSchedule.decode(preferences.getString(KEY_SCHEDULE, ""));
    }

    AromaSchedule loadSchedule(String address) {
        String key = scheduleKey(address);
        // With a non-blank address only the device key is read, so a device with nothing saved
        // decodes an empty string instead of inheriting the global schedule.
        if (key == null) {
            return loadSchedule();
        }
        return AromaSchedule.decode(preferences.getString(key, ""));
    }

    AromaSchedule loadScheduleWithLegacyFallback(String address) {
        String key = scheduleKey(address);
        // Presence is tested with contains, so a device key holding an empty string still wins
        // over the global schedule.
        if (key != null && preferences.contains(key)) {
            return AromaSchedule.decode(preferences.getString(key, ""));
        }
        return loadSchedule();
    }

    AromaSchedule loadEditorSchedule(String address) {
        // 编辑页始终从默认排程开始。
        return AromaSchedule.defaults();
    }

    AromaSchedule loadUsageScheduleWithLegacyFallback(String address) {
        // 依次回退：设备使用排程、设备旧排程、全局使用排程、全局旧排程。
        String usageKey = usageScheduleKey(address);
        if (usageKey != null && preferences.contains(usageKey)) {
            return AromaSchedule.decode(preferences.getString(usageKey, ""));
        }
        String legacyKey = scheduleKey(address);
        if (legacyKey != null && preferences.contains(legacyKey)) {
            return AromaSchedule.decode(preferences.getString(legacyKey, ""));
        }
        if (preferences.contains(KEY_USAGE_SCHEDULE)) {
            return AromaSchedule.decode(preferences.getString(KEY_USAGE_SCHEDULE, ""));
        }
        // Reached only when none of the three keys exists; for a non-blank address the device
        // legacy key is already ruled out, so this ends at the global legacy schedule.
        return loadScheduleWithLegacyFallback(address);
    }

    void saveSchedule(AromaSchedule schedule) {
        preferences.edit().putString(KEY_SCHEDULE, schedule.encode()).apply();
    }

    void saveSchedule(String address, AromaSchedule schedule) {
        String key = scheduleKey(address);
        if (key == null) {
            saveSchedule(schedule);
        } else {
            preferences.edit().putString(key, schedule.encode()).apply();
        }
    }

    void saveUsageSchedule(AromaSchedule schedule) {
        preferences.edit().putString(KEY_USAGE_SCHEDULE, schedule.encode()).apply();
    }

    void saveUsageSchedule(String address, AromaSchedule schedule) {
        String key = usageScheduleKey(address);
        if (key == null) {
            saveUsageSchedule(schedule);
        } else {
            preferences.edit().putString(key, schedule.encode()).apply();
        }
    }

    long oilChangedAt() {
        long stored = preferences.getLong(KEY_OIL_CHANGED_AT, 0L);
        // A missing, zero or negative timestamp is replaced by the current time and saved, so the
        // estimate counts from the first read.
        if (stored > 0) {
            return stored;
        }
        long now = System.currentTimeMillis();
        saveOilChangedAt(now);
        return now;
    }

    void saveOilChangedAt(long timestamp) {
        preferences.edit().putLong(KEY_OIL_CHANGED_AT, timestamp).apply();
    }

    void resetOilEstimate(long timestamp) {
        saveOilChangedAt(timestamp);
    }

    /**
     * SharedPreferences has no double setter, so the volume is stored as doubleToLongBits; the
     * default is encoded the same way so a missing key decodes to BOTTLE_VOLUME_ML.
     */
    double oilBottleMl() {
        return sanitizePositive(
                Double.longBitsToDouble(preferences.getLong(
                        KEY_OIL_BOTTLE_ML,
                        Double.doubleToLongBits(AromaSchedule.BOTTLE_VOLUME_ML))),
                AromaSchedule.BOTTLE_VOLUME_ML);
    }

    void saveOilBottleMl(double value) {
        // Invalid input is swapped for the default before saving, so a bad value stores
        // BOTTLE_VOLUME_ML.
        preferences.edit().putLong(
                KEY_OIL_BOTTLE_ML,
                Double.doubleToLongBits(sanitizePositive(value, AromaSchedule.BOTTLE_VOLUME_ML))).apply();
    }

    double oilPerHourMl() {
        // 旧秒级 key 仅用于一次性迁移为按小时保存的值。
        if (preferences.contains(KEY_OIL_PER_HOUR_ML)) {
            return sanitizePositive(
                    Double.longBitsToDouble(preferences.getLong(
                            KEY_OIL_PER_HOUR_ML,
                            Double.doubleToLongBits(AromaSchedule.OIL_PER_HOUR_ML))),
                    AromaSchedule.OIL_PER_HOUR_ML);
        }
        if (preferences.contains(KEY_OIL_PER_SECOND_ML)) {
            double legacySeconds = sanitizePositive(
                    Double.longBitsToDouble(preferences.getLong(
                            KEY_OIL_PER_SECOND_ML,
                            Double.doubleToLongBits(1.0))),
                    1.0);
            // e.g. a legacy 0.01 ml per second becomes 36 ml per hour; an invalid legacy value
            // falls back to 1.0, giving 3600.
            double hourlyMl = legacySeconds * 3600.0;
            // Once the hourly key is written the first branch answers every later call; the legacy
            // key itself stays in place.
            saveOilPerHourMl(hourlyMl);
            return hourlyMl;
        }
        return AromaSchedule.OIL_PER_HOUR_ML;
    }

    void saveOilPerHourMl(double value) {
        preferences.edit().putLong(
                KEY_OIL_PER_HOUR_ML,
                Double.doubleToLongBits(sanitizePositive(value, AromaSchedule.OIL_PER_HOUR_ML))).apply();
    }

    String displayName(String address, String fallback) {
        // A null address returns fallback as given, even null or blank; the BT_CLEAN default
        // applies only when an address is present.
        if (address == null) {
            return fallback;
        }
        String stored = preferences.getString(NAME_PREFIX + address, null);
        if (stored != null && !stored.trim().isEmpty()) {
            return stored.trim();
        }
        if (fallback == null || fallback.trim().isEmpty()) {
            return "BT_CLEAN";
        }
        // A non-blank fallback is returned untrimmed, unlike a stored name.
        return fallback;
    }

    void saveDeviceName(String address, String displayName) {
        // Blank names are ignored, so this cannot clear a saved name.
        if (address == null || displayName == null || displayName.trim().isEmpty()) {
            return;
        }
        preferences.edit().putString(NAME_PREFIX + address, displayName.trim()).apply();
    }

    Set<String> loadSelectedAddresses() {
        return decodeAddressSet(preferences.getString(KEY_SELECTED_ADDRESSES, ""));
    }

    void saveSelectedAddresses(Set<String> addresses) {
        preferences.edit().putString(KEY_SELECTED_ADDRESSES, encodeAddressSet(addresses)).apply();
    }

    String loadLanguage() {
        return loadLanguage(AromaText.DEFAULT_CODE);
    }

    String loadLanguage(String fallbackCode) {
        String fallback = AromaText.resolveCode(fallbackCode);
        return AromaText.resolveCode(preferences.getString(KEY_LANGUAGE, fallback));
    }

    void saveLanguage(String languageCode) {
        preferences.edit().putString(KEY_LANGUAGE, AromaText.resolveCode(languageCode)).apply();
    }

    String deviceAvatarUri(String address) {
        // Returns an empty string, never null, when there is no address or no saved avatar.
        if (address == null || address.trim().isEmpty()) {
            return "";
        }
        return preferences.getString(AVATAR_PREFIX + address.trim(), "");
    }

    void saveDeviceAvatarUri(String address, String avatarUri) {
        // A blank URI is ignored, so an existing avatar cannot be cleared here.
        if (address == null || address.trim().isEmpty() || avatarUri == null || avatarUri.trim().isEmpty()) {
            return;
        }
        preferences.edit().putString(AVATAR_PREFIX + address.trim(), avatarUri.trim()).apply();
    }

    private Set<String> decodeAddressSet(String encoded) {
        Set<String> addresses = new LinkedHashSet<>();
        if (encoded == null || encoded.trim().isEmpty()) {
            return addresses;
        }
        // e.g. " AA ,,BB," splits into " AA ", "", "BB", "" and yields the ordered set {AA, BB};
        // repeated addresses collapse into one entry.
        String[] parts = encoded.split(",", -1);
        for (String part : parts) {
            String value = part.trim();
            if (!value.isEmpty()) {
                addresses.add(value);
            }
        }
        return addresses;
    }

    /**
     * Trims entries, drops null or blank ones and joins the rest with commas in iteration order,
     * e.g. {" AA ", "", "BB"} gives "AA,BB"; an address containing a comma reloads as two entries.
     */
    private String encodeAddressSet(Set<String> addresses) {
        List<String> values = new ArrayList<>();
        for (String address : addresses) {
            if (address != null && !address.trim().isEmpty()) {
                values.add(address.trim());
            }
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(values.get(i));
        }
        return builder.toString();
    }

    private String scheduleKey(String address) {
        if (address == null || address.trim().isEmpty()) {
            return null;
        }
        return SCHEDULE_PREFIX + address.trim();
    }

    private String usageScheduleKey(String address) {
        if (address == null || address.trim().isEmpty()) {
            return null;
        }
        return USAGE_SCHEDULE_PREFIX + address.trim();
    }

    private double sanitizePositive(double value, double fallback) {
        // NaN already fails value > 0.0; the infinity check is what rejects positive infinity,
        // which would pass the comparison.
        return value > 0.0 && !Double.isNaN(value) && !Double.isInfinite(value) ? value : fallback;
    }
}
