/*
 * Exercises AromaSchedule's text codec, its rules for enabling periods and ordering stages, and
 * the spray-time and oil estimates it derives. The time-based tests use the fixed local Monday
 * midnight MONDAY, so day arithmetic is predictable. The encoded form is a workday bitmask, then
 * "|", then period rows separated by ";" with comma-separated fields.
 */
package com.dalnofen.aroma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AromaScheduleTest {
    /**
     * Millisecond spans used to build window ends such as MONDAY + DAY - 1, the last millisecond
     * of Monday.
     */
    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;
    /** Monday 2026-12-14, 00:00 local time. */
    private static final long MONDAY = new GregorianCalendar(2026, Calendar.DECEMBER, 14).getTimeInMillis();

    @Test
    public void decodesSevenFiveAndFourFieldRows() {
        // Rows of seven, five and four fields all decode. The five-field row "1,13,18,30,400"
        // leaves both minutes at 0. The four-field row "1,19,21,3" ends with a 20 s spray, and its
        // last field 3 becomes a 180 s pause.
        AromaSchedule s = AromaSchedule.decode("62|1,9,30,11,15,20,100;1,13,18,30,400;1,19,21,3");
        assertEquals(62, s.workdayMask);
        assertPeriod(s.periods[0], true, 9, 30, 11, 15, 20, 100);
        assertPeriod(s.periods[1], true, 13, 0, 18, 0, 30, 400);
        assertPeriod(s.periods[2], true, 19, 0, 21, 0, 20, 180);
        // Round trip: decoding the encoded text and encoding it again must give the same text.
        assertEquals(s.encode(), AromaSchedule.decode(s.encode()).encode());
    }

    @Test
    public void badValuesKeepDefaultsAndBadNumbersDiscardEverything() {
        // Out-of-range values (hour 25, minute 61, spray 900, pause 2000) leave the first period
        // at its defaults of 8:00–12:00 and 15/300. A mask of 0 becomes 127, and the two-field row
        // "1,2" leaves period 1 disabled.
        AromaSchedule s = AromaSchedule.decode("0|1,25,0,12,61,900,2000;1,2");
        assertEquals(127, s.workdayMask);
        assertPeriod(s.periods[0], true, 8, 0, 12, 0, 15, 300);
        assertFalse(s.periods[1].enabled);
        // A non-numeric field such as "x", or a null string, yields the full defaults instead.
        assertEquals(AromaSchedule.defaults().encode(), AromaSchedule.decode("127|1,x,0,12,0,15,300").encode());
        assertEquals(AromaSchedule.defaults().encode(), AromaSchedule.decode(null).encode());
    }

    @Test
    public void enabledPeriodsAlwaysFormAPrefix() {
        // Period 2 can be enabled only while period 1 is. Disabling period 1 also disables period
        // 2 and resets its end hour to 0, and re-enabling period 1 brings back its 13:00 start.
        AromaSchedule s = AromaSchedule.defaults();
        s.setPeriodEnabled(2, true);
        assertFalse(s.periods[2].enabled);
        s.setPeriodEnabled(1, true);
        s.setPeriodEnabled(2, true);
        assertTrue(s.periods[2].enabled);
        s.setPeriodEnabled(1, false);
        assertFalse(s.periods[2].enabled);
        assertEquals(0, s.periods[2].endHour);
        s.setPeriodEnabled(1, true);
        assertEquals(13, s.periods[1].startHour);
    }

    @Test
    public void stageOrderReportsTheFirstFault() {
        // Only one error is returned, so each step repairs the previous fault before creating the
        // next. An end exactly equal to the next start, 13:00 against period 1's 13:00, is already
        // reported as a fault.
        AromaSchedule s = AromaSchedule.defaults();
        assertEquals(AromaSchedule.StageOrderError.NONE, s.validateStageOrder());
        s.periods[0].endHour = 8;
        assertEquals(AromaSchedule.StageOrderError.PERIOD_END_NOT_AFTER_START, s.validateStageOrder());
        assertEquals(0, s.firstEnabledPeriodEndingBeforeStartIndex());
        s.periods[0].endHour = 13;
        s.periods[1].enabled = true;
        assertEquals(AromaSchedule.StageOrderError.STAGE_ONE_END_AFTER_STAGE_TWO_START, s.validateStageOrder());
        s.periods[0].endHour = 12;
        s.periods[2].enabled = true;
        s.periods[2].startHour = 17;
        assertEquals(AromaSchedule.StageOrderError.STAGE_THREE_START_BEFORE_STAGE_TWO_END, s.validateStageOrder());
        s.periods[1].enabled = false;
        // Period 3 enabled while period 2 is disabled gets its own error code.
        assertEquals(AromaSchedule.StageOrderError.STAGE_THREE_REQUIRES_STAGE_TWO, s.validateStageOrder());
    }

    @Test
    public void sprayTimeCountsOnlyWorkdaysAndTheClippedWindow() {
        AromaSchedule s = AromaSchedule.defaults();
        // 8:00-12:00 at 15 s spray / 300 s pause: 45 whole cycles and one more spray = 690 s a day.
        assertEquals(690.0, s.consumedMlSince(MONDAY, MONDAY + DAY - 1), 1e-9);
        // Two workdays double the daily 690 to 1380.
        assertEquals(1380.0, s.consumedMlSince(MONDAY, MONDAY + 2 * DAY - 1), 1e-9);
        // Starting the window at 10:00 leaves the 10:00–12:00 half of the 8:00–12:00 period, so
        // the count halves to 345.
        assertEquals(345.0, s.consumedMlSince(MONDAY + 10 * HOUR, MONDAY + DAY - 1), 1e-9);
        // 127 & ~2 = 125 clears bit 1, which drops one of the two days, so the two-day span counts
        // only 690.
        s.workdayMask = 127 & ~2;
        assertEquals(690.0, s.consumedMlSince(MONDAY, MONDAY + 2 * DAY - 1), 1e-9);
        // A start time of 0 gives 0 consumed rather than years of use.
        assertEquals(0.0, s.consumedMlSince(0, MONDAY), 1e-9);
    }

    @Test
    public void remainingOilFollowsRateAndBottle() {
        AromaSchedule s = AromaSchedule.defaults();
        // At 360 ml per hour (0.1 ml per spray second), a day's 690 s uses 69 ml: 500 - 69 = 431,
        // which is 86.2 % and is reported as 86. At 3600 ml per hour the 690 ml used exceeds the
        // bottle, and the percent floors at 0.
        assertEquals(431.0, s.remainingMlSince(MONDAY, MONDAY + DAY - 1, 500, 360), 1e-9);
        assertEquals(86, s.remainingPercentSince(MONDAY, MONDAY + DAY - 1, 500, 360));
        assertEquals(0, s.remainingPercentSince(MONDAY, MONDAY + DAY - 1, 500, 3600));
        // A negative bottle size falls back to 500 ml, giving the same 431.
        assertEquals(431.0, s.remainingMlSince(MONDAY, MONDAY + DAY - 1, -1, 360), 1e-9);
    }

    @Test
    public void durationsFromPickersAreRangeChecked() {
        // Picker values are minutes and seconds. 5 min 0 s gives 300, while 5 min 30 s and 0 min 0
        // s both fall back to the supplied 15. A zero pause stays 0 rather than taking the 300
        // fallback.
        assertEquals(300, AromaSchedule.sprayDurationSeconds(5, 0, 15));
        assertEquals(15, AromaSchedule.sprayDurationSeconds(5, 30, 15));
        assertEquals(15, AromaSchedule.sprayDurationSeconds(0, 0, 15));
        assertEquals(0, AromaSchedule.pauseDurationSeconds(0, 0, 300));
    }

    /**
     * Checks every stored field of one period in a single call.
     */
    private static void assertPeriod(AromaSchedule.Period p, boolean enabled, int sh, int sm, int eh, int em,
                                     int spray, int pause) {
        assertEquals(enabled, p.enabled);
        assertEquals(sh, p.startHour);
        assertEquals(sm, p.startMinute);
        assertEquals(eh, p.endHour);
        assertEquals(em, p.endMinute);
        assertEquals(spray, p.spraySeconds);
        assertEquals(pause, p.pauseSeconds);
    }
}
