/*
 * Holds a weekly diffuser schedule of three daily periods, each with a spray/pause cycle. It turns
 * the schedule into a text payload and back, checks the order of the periods, and estimates oil
 * use and the bottle level by replaying spray cycles day by day. Estimates flow from the
 * remaining* methods through consumedMlSince, spraySecondsBetween, spraySecondsInPeriod,
 * spraySecondsInWindow and spraySecondsUntil. BleProtocol supplies the weekday bits, the
 * concentration ratio and the oil formula. Enabling a period through setPeriodEnabled needs all
 * earlier periods enabled, and disabling one also disables every later one.
 */
package com.dalnofen.aroma;

import android.graphics.Color;

import com.dalnofen.aroma.ble.BleProtocol;

import java.util.Calendar;

final class AromaSchedule {
    /**
     * Preset levels, read by profile() at index level-1. decode uses their spray and pause seconds
     * for four-field rows, from level 1 (15 s spray, 500 s pause) to level 5 (20 s spray, 60 s
     * pause).
     */
    static final ScentProfile[] PROFILES = {
        new ScentProfile(1, 15, 500, Color.rgb(225, 247, 238)),
        new ScentProfile(2, 15, 300, Color.rgb(203, 239, 225)),
        new ScentProfile(3, 20, 180, Color.rgb(174, 228, 211)),
        new ScentProfile(4, 20, 120, Color.rgb(139, 216, 194)),
        new ScentProfile(5, 20, 60, Color.rgb(105, 202, 177))
    };

    static final double BOTTLE_VOLUME_ML = 500.0;
    /**
     * Default rate. consumedMlSince divides it by 3600 to get a per-second rate, so the default is
     * 1.0 ml per second. That rate goes to BleProtocol.oilUsed together with the count of spray
     * seconds.
     */
    static final double OIL_PER_HOUR_ML = 3600.0;
    static final int MAX_SPRAY_SECONDS = 300;
    static final int MAX_PAUSE_SECONDS = 1800;

    /**
     * Seven low bits, one per zero-based protocol weekday, tested through BleProtocol.workdayBit.
     * 127 sets all seven.
     */
    int workdayMask = 127;
    /**
     * Always three periods, because validateStageOrder reads indexes 0 to 2. By default only the
     * first is on, from 08:00 to 12:00 with 15 s spray and 300 s pause.
     */
    final Period[] periods = {
        new Period(true, 8, 12, 15, 300),
        new Period(false, 13, 18, 15, 300),
        new Period(false, 18, 23, 15, 500)
    };

    static AromaSchedule defaults() { return new AromaSchedule(); }

    /**
     * Parses "mask|row;row;row". A null or blank payload gives the defaults. Missing rows, and
     * rows with fewer than four fields, keep their default values. A NumberFormatException in any
     * field throws away everything parsed so far and returns fresh defaults.
     */
    static AromaSchedule decode(String payload) {
        AromaSchedule s = defaults();
        if (payload == null || payload.trim().isEmpty()) return s;
        try {
            // A limit of -1 keeps trailing empty fields, so field counts stay positional. "127|"
            // gives an empty row, which is skipped as too short.
            String[] parts = payload.split("\\|", -1);
            s.workdayMask = sanitizeWorkdayMask(Integer.parseInt(parts[0]));
            if (parts.length < 2) return s;
            String[] rows = parts[1].split(";", -1);
            for (int i = 0; i < s.periods.length && i < rows.length; i++) {
                String[] c = rows[i].split(",", -1);
                if (c.length < 4) continue;
                // Only the exact text "1" enables a period.
                Period p = s.periods[i]; p.enabled = "1".equals(c[0]);
                p.startHour = sanitizeHour(Integer.parseInt(c[1]), p.startHour);
                // Seven fields are enabled, start hour, start minute, end hour, end minute, spray,
                // pause, as encode writes them. Five or six fields carry whole hours: enabled,
                // start, end, spray, pause. Four fields carry a profile level in place of spray
                // and pause.
                if (c.length >= 7) {
                    p.startMinute = sanitizeMinute(Integer.parseInt(c[2]), p.startMinute);
                    p.endHour = sanitizeHour(Integer.parseInt(c[3]), p.endHour);
                    p.endMinute = sanitizeMinute(Integer.parseInt(c[4]), p.endMinute);
                    p.spraySeconds = sanitizeSpraySeconds(Integer.parseInt(c[5]), p.spraySeconds);
                    p.pauseSeconds = sanitizePauseSeconds(Integer.parseInt(c[6]), p.pauseSeconds);
                } else if (c.length >= 5) {
                    p.endHour = sanitizeHour(Integer.parseInt(c[2]), p.endHour);
                    p.startMinute = 0; p.endMinute = 0;
                    p.spraySeconds = sanitizeSpraySeconds(Integer.parseInt(c[3]), p.spraySeconds);
                    p.pauseSeconds = sanitizePauseSeconds(Integer.parseInt(c[4]), p.pauseSeconds);
                } else {
                    p.endHour = sanitizeHour(Integer.parseInt(c[2]), p.endHour);
                    p.startMinute = 0;
                    p.endMinute = 0;
                    // The level is clamped to 1 to 5, so 9 reads as level 5, giving 20 s spray and
                    // 60 s pause.
                    ScentProfile legacyProfile = profile(Integer.parseInt(c[3]));
                    p.spraySeconds = legacyProfile.spraySeconds;
                    p.pauseSeconds = legacyProfile.pauseSeconds;
                }
            }
        } catch (NumberFormatException e) { return defaults(); }
        return s;
    }

    /**
     * Always writes every period in the seven-field form, disabled ones included. Invalid times
     * become 0, and invalid spray or pause become 15 or 300. The defaults encode as
     * "127|1,8,0,12,0,15,300;0,13,0,18,0,15,300;0,18,0,23,0,15,500".
     */
    String encode() {
        StringBuilder b = new StringBuilder();
        b.append(sanitizeWorkdayMask(workdayMask)).append('|');
        for (int i = 0; i < periods.length; i++) {
            if (i > 0) b.append(';');
            Period p = periods[i];
            b.append(p.enabled ? '1' : '0').append(',')
                    .append(sanitizeHour(p.startHour, 0)).append(',')
                    .append(sanitizeMinute(p.startMinute, 0)).append(',')
                    .append(sanitizeHour(p.endHour, 0)).append(',')
                    .append(sanitizeMinute(p.endMinute, 0)).append(',')
                    .append(sanitizeSpraySeconds(p.spraySeconds, 15)).append(',')
                    .append(sanitizePauseSeconds(p.pauseSeconds, 300));
        }
        return b.toString();
    }

    /**
     * Copies through copyFrom, so invalid values in the source are replaced by default values.
     */
    AromaSchedule copy() { AromaSchedule c = defaults(); c.copyFrom(this); return c; }

    void copyFrom(AromaSchedule o) {
        workdayMask = sanitizeWorkdayMask(o.workdayMask);
        for (int i = 0; i < periods.length; i++) periods[i].copyFrom(o.periods[i]);
    }

    /**
     * Enabling is silently ignored unless every earlier period is enabled. Disabling cascades:
     * disabling index 1 turns off and zeroes periods 1 and 2.
     */
    void setPeriodEnabled(int index, boolean enabled) {
        if (enabled) {
            if (!canEnablePeriod(index)) return;
            periods[index].enabled = true;
            // Times zeroed by an earlier disable are restored from the defaults, so period 1 comes
            // back as 13:00–18:00. A period set to 00:00–00:00 is treated the same way.
            seedDefaultTimeIfCleared(index);
            return;
        }
        for (int i = index; i < periods.length; i++) {
            periods[i].enabled = false;
            clearPeriodTime(i);
        }
    }

    /**
     * Keeps the current minute of whichever end is being changed.
     */
    void setPeriodHour(int index, boolean start, int hour) {
        Period p = periods[index];
        int minute = start ? p.startMinute : p.endMinute;
        setPeriodTime(index, start, hour, minute);
    }

    /**
     * Hour and minute are checked separately. Setting 25:30 leaves the hour as it was and stores
     * minute 30.
     */
    void setPeriodTime(int index, boolean start, int hour, int minute) {
        Period p = periods[index];
        if (start) {
            p.startHour = sanitizeHour(hour, p.startHour);
            p.startMinute = sanitizeMinute(minute, p.startMinute);
        } else {
            p.endHour = sanitizeHour(hour, p.endHour);
            p.endMinute = sanitizeMinute(minute, p.endMinute);
        }
    }

    boolean canEnablePeriod(int index) {
        for (int i = 0; i < index; i++) if (!periods[i].enabled) return false;
        return true;
    }

    void clearPeriodTime(int index) {
        Period p = periods[index];
        p.startHour = 0;
        p.startMinute = 0;
        p.endHour = 0;
        p.endMinute = 0;
    }

    /**
     * Listed in the order validateStageOrder checks them. NONE means every check passed.
     */
    enum StageOrderError {
        NONE,
        PERIOD_END_NOT_AFTER_START,
        STAGE_THREE_REQUIRES_STAGE_TWO,
        STAGE_ONE_END_AFTER_STAGE_TWO_START,
        STAGE_THREE_START_BEFORE_STAGE_TWO_END
    }

    private void seedDefaultTimeIfCleared(int index) {
        Period p = periods[index];
        if (p.startHour == 0 && p.startMinute == 0 && p.endHour == 0 && p.endMinute == 0) {
            AromaSchedule defaults = defaults();
            p.startHour = defaults.periods[index].startHour;
            p.startMinute = defaults.periods[index].startMinute;
            p.endHour = defaults.periods[index].endHour;
            p.endMinute = defaults.periods[index].endMinute;
        }
    }

    int enabledPeriodCount() {
        int count = 0;
        for (Period p : periods) if (p.enabled) count++;
        return count;
    }

    /**
     * Averages over enabled periods only, and returns 0 when none is enabled rather than dividing
     * by zero.
     */
    double averageConcentrationRatio() {
        double sum = 0; int count = 0;
        for (Period p : periods) if (p.enabled) {
            sum += BleProtocol.concentrationRatio(p.spraySeconds, p.pauseSeconds); count++;
        }
        return count == 0 ? 0 : sum / count;
    }

    double consumedMlSince(long fromMillis, long toMillis) {
        return consumedMlSince(fromMillis, toMillis, OIL_PER_HOUR_ML);
    }

    double consumedMlSince(long fromMillis, long toMillis, double oilPerHourMl) {
        // A non-positive start time, or an empty or reversed range, consumes nothing.
        if (fromMillis <= 0 || toMillis <= fromMillis) return 0.0;
        long seconds = spraySecondsBetween(fromMillis, toMillis);
        // A zero, negative, NaN or infinite rate falls back to 3600 ml/h.
        double oilPerSec = sanitizePositive(oilPerHourMl, OIL_PER_HOUR_ML) / 3600.0;
        return BleProtocol.oilUsed(oilPerSec, seconds);
    }

    int remainingPercentSince(long fromMillis, long toMillis) {
        return remainingPercentSince(fromMillis, toMillis, BOTTLE_VOLUME_ML, OIL_PER_HOUR_ML);
    }

    int remainingPercentSince(long fromMillis, long toMillis, double bottleVolumeMl,
                              double oilPerHourMl) {
        double bottleVolume = sanitizePositive(bottleVolumeMl, BOTTLE_VOLUME_ML);
        double remaining = remainingMlSince(fromMillis, toMillis, bottleVolume, oilPerHourMl);
        // Rounds, then clamps to 0 to 100. For example, 123.4 ml left of 500 ml gives 24.68, which
        // rounds to 25.
        return (int) Math.max(0, Math.min(100, Math.round(remaining * 100.0 / bottleVolume)));
    }

    double remainingMlSince(long fromMillis, long toMillis, double bottleVolumeMl,
                            double oilPerHourMl) {
        double bottleVolume = sanitizePositive(bottleVolumeMl, BOTTLE_VOLUME_ML);
        double consumed = consumedMlSince(fromMillis, toMillis, oilPerHourMl);
        // Never negative, even when consumption exceeds the bottle.
        return Math.max(0.0, bottleVolume - consumed);
    }

    String remainingDetailSince(long fromMillis, long toMillis, AromaText text) {
        return remainingDetailSince(fromMillis, toMillis, text, BOTTLE_VOLUME_ML, OIL_PER_HOUR_ML);
    }

    String remainingDetailSince(long fromMillis, long toMillis, AromaText text,
                                double bottleVolumeMl, double oilPerHourMl) {
        double bottleVolume = sanitizePositive(bottleVolumeMl, BOTTLE_VOLUME_ML);
        double remaining = remainingMlSince(fromMillis, toMillis, bottleVolume, oilPerHourMl);
        return text.remainingDetail(remaining, bottleVolume);
    }

    /**
     * Returns the first failure in a fixed order. Times are compared as minutes since midnight, so
     * equal times also fail. Stage one ending at 13:00 with stage two starting at 13:00 is an
     * error.
     */
    StageOrderError validateStageOrder() {
        Period stage1 = periods[0];
        Period stage2 = periods[1];
        Period stage3 = periods[2];
        if (firstEnabledPeriodEndingBeforeStartIndex() >= 0)
            return StageOrderError.PERIOD_END_NOT_AFTER_START;
        if (stage3.enabled && !stage2.enabled)
            return StageOrderError.STAGE_THREE_REQUIRES_STAGE_TWO;
        if (stage1.enabled && stage2.enabled
                && stage1.endTotalMinutes() >= stage2.startTotalMinutes())
            return StageOrderError.STAGE_ONE_END_AFTER_STAGE_TWO_START;
        if (stage2.enabled && stage3.enabled
                && stage3.startTotalMinutes() <= stage2.endTotalMinutes())
            return StageOrderError.STAGE_THREE_START_BEFORE_STAGE_TWO_END;
        return StageOrderError.NONE;
    }

    int firstEnabledPeriodEndingBeforeStartIndex() {
        for (int i = 0; i < periods.length; i++) {
            Period p = periods[i];
            if (p.enabled && p.endTotalMinutes() <= p.startTotalMinutes()) return i;
        }
        return -1;
    }

    /**
     * Walks local midnights, using the default time zone, from the day of fromMillis up to and
     * including a midnight equal to toMillis. On each day the mask allows, it adds the spray
     * seconds of every enabled period clipped to the range.
     */
    private long spraySecondsBetween(long fromMillis, long toMillis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(fromMillis);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long total = 0;
        while (day.getTimeInMillis() <= toMillis) {
            // Calendar's DAY_OF_WEEK starts at Sunday=1; the protocol weekday is zero-based.
            int protocolWeekday = day.get(Calendar.DAY_OF_WEEK) - 1;
            if ((workdayMask & BleProtocol.workdayBit(protocolWeekday)) != 0) {
                for (Period p : periods) {
                    if (p.enabled) total += spraySecondsInPeriod(day, p, fromMillis, toMillis);
                }
            }
            // Adding a calendar day keeps each step on local midnight even when a day lasts 23 or
            // 25 hours.
            day.add(Calendar.DATE, 1);
        }
        return total;
    }

    /**
     * Places the period on the given day, clips it to the range, and keeps the cycle phase tied to
     * the period's own start. For 08:00–12:00 clipped from 09:00:30, the offset is 3630 s.
     */
    private long spraySecondsInPeriod(Calendar day, Period period, long fromMillis,
                                      long toMillis) {
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, sanitizeHour(period.startHour, 0));
        start.set(Calendar.MINUTE, sanitizeMinute(period.startMinute, 0));
        Calendar end = (Calendar) day.clone();
        end.set(Calendar.HOUR_OF_DAY, sanitizeHour(period.endHour, 0));
        end.set(Calendar.MINUTE, sanitizeMinute(period.endMinute, 0));
        // An end at or before the start runs into the next day.
        if (!end.after(start)) end.add(Calendar.DATE, 1);
        long startMs = Math.max(start.getTimeInMillis(), fromMillis);
        long endMs = Math.min(end.getTimeInMillis(), toMillis);
        if (endMs <= startMs) return 0;
        long offset = Math.max(0, (startMs - start.getTimeInMillis()) / 1000L);
        long duration = (endMs - startMs) / 1000L;
        return spraySecondsInWindow(offset, duration, period.spraySeconds,
                period.pauseSeconds);
    }

    /**
     * Takes the spray seconds up to the end of the window and subtracts those up to its start.
     * With 15 s spray and 300 s pause (a 315 s cycle), offset 3630 and duration 600, the result is
     * 210 minus 180, which is 30.
     */
    private long spraySecondsInWindow(long offsetSeconds, long durationSeconds,
                                      int spraySeconds, int pauseSeconds) {
        long cycle = spraySeconds + pauseSeconds;
        // Guards the division and modulo in spraySecondsUntil against a zero cycle.
        if (cycle <= 0 || durationSeconds <= 0) return 0;
        long before = spraySecondsUntil(offsetSeconds, cycle, spraySeconds);
        long after = spraySecondsUntil(offsetSeconds + durationSeconds, cycle, spraySeconds);
        return Math.max(0, after - before);
    }

    /**
     * Each cycle sprays first and then pauses, so a partial cycle adds at most spraySeconds. For
     * 3630 s on a 315 s cycle, that is 11 cycles times 15, plus min(165, 15), which gives 180.
     */
    private long spraySecondsUntil(long elapsedSeconds, long cycle, int spraySeconds) {
        long completeCycles = elapsedSeconds / cycle;
        long remainder = elapsedSeconds % cycle;
        return completeCycles * spraySeconds + Math.min(remainder, spraySeconds);
    }

    /**
     * Out-of-range levels are clamped rather than rejected.
     */
    static ScentProfile profile(int level) {
        int safeLevel = sanitizeProfileLevel(level);
        return PROFILES[safeLevel - 1];
    }

    static int sanitizeProfileLevel(int level) {
        if (level < 1) return 1;
        if (level > PROFILES.length) return PROFILES.length;
        return level;
    }

    /**
     * Accepts 1 to 300 seconds. Anything else gives the fallback.
     */
    static int sanitizeSpraySeconds(int value, int fallback) {
        return value >= 1 && value <= MAX_SPRAY_SECONDS ? value : fallback;
    }

    /**
     * Zero pause is allowed, while spray needs at least 1 second.
     */
    static int sanitizePauseSeconds(int value, int fallback) {
        return value >= 0 && value <= MAX_PAUSE_SECONDS ? value : fallback;
    }

    /**
     * Negative minutes become 0 and seconds are clamped to 0 to 59 before the range check. So 5
     * min 30 s is 330, which is over 300, and the fallback is returned.
     */
    static int sprayDurationSeconds(int minutes, int seconds, int fallback) {
        return sanitizeSpraySeconds(durationSeconds(minutes, seconds), fallback);
    }

    static int pauseDurationSeconds(int minutes, int seconds, int fallback) {
        return sanitizePauseSeconds(durationSeconds(minutes, seconds), fallback);
    }

    private static int durationSeconds(int minutes, int seconds) {
        int safeMinutes = Math.max(0, minutes);
        int safeSeconds = Math.max(0, Math.min(59, seconds));
        return safeMinutes * 60 + safeSeconds;
    }

    /**
     * Keeps the low seven bits, and an empty result becomes 127, so no schedule ends up with zero
     * active days. 128 becomes 127, and 0x85 becomes 5.
     */
    static int sanitizeWorkdayMask(int workdayMask) {
        int mask = workdayMask & 0x7F;
        return mask == 0 ? 127 : mask;
    }

    private static int sanitizeHour(int value, int fallback) {
        return value >= 0 && value <= 23 ? value : fallback;
    }

    static int sanitizeMinute(int value, int fallback) {
        return value >= 0 && value <= 59 ? value : fallback;
    }

    /**
     * Rejects zero, negative, NaN and infinite values.
     */
    private static double sanitizePositive(double value, double fallback) {
        return value <= 0 || Double.isNaN(value) || Double.isInfinite(value) ? fallback : value;
    }

    /**
     * A preset level. color holds the packed int that Color.rgb returns.
     */
    static final class ScentProfile {
        final int level, spraySeconds, pauseSeconds, color;
        ScentProfile(int level, int spraySeconds, int pauseSeconds, int color) {
            this.level = level; this.spraySeconds = spraySeconds;
            this.pauseSeconds = pauseSeconds; this.color = color;
        }
    }

    /**
     * Mutable period. Hours are expected in 0 to 23 and minutes in 0 to 59, and the accessors
     * below read invalid values as 0.
     */
    static final class Period {
        boolean enabled; int startHour, startMinute, endHour, endMinute;
        int spraySeconds, pauseSeconds;
        Period(boolean enabled, int startHour, int endHour, int spray, int pause) {
            this.enabled = enabled; this.startHour = startHour; this.startMinute = 0;
            this.endHour = endHour; this.endMinute = 0;
            this.spraySeconds = spray; this.pauseSeconds = pause;
        }
        /**
         * enabled is copied as it is. Any invalid field in the source leaves this period's own
         * value in place.
         */
        void copyFrom(Period o) {
            enabled = o.enabled;
            startHour = sanitizeHour(o.startHour, startHour);
            startMinute = sanitizeMinute(o.startMinute, startMinute);
            endHour = sanitizeHour(o.endHour, endHour);
            endMinute = sanitizeMinute(o.endMinute, endMinute);
            spraySeconds = sanitizeSpraySeconds(o.spraySeconds, spraySeconds);
            pauseSeconds = sanitizePauseSeconds(o.pauseSeconds, pauseSeconds);
        }
        /**
         * Minutes since midnight, so 13:30 gives 810.
         */
        int startTotalMinutes() {
            return sanitizeHour(startHour, 0) * 60 + sanitizeMinute(startMinute, 0);
        }
        int endTotalMinutes() {
            return sanitizeHour(endHour, 0) * 60 + sanitizeMinute(endMinute, 0);
        }
    }
}
