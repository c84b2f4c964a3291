/*
 * Checks the schedule texts that ExecutionTimeParser turns into ScheduleIterator objects. Each
 * expected run time is computed from the current clock and compared with what next() returns. The
 * helpers build dates at a time of day with milliseconds cleared, and they roll past times forward
 * as the iterators do. Each test calls next() in order, because every call advances the iterator's
 * calendar.
 */
package com.lanretro.cas.ucf.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.cas.ucf.scheduling.DailyIterator;
import com.lanretro.cas.ucf.scheduling.RestrictedDailyIterator;
import com.lanretro.cas.ucf.scheduling.ScheduleIterator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class ExecutionTimeParserTest {

    /**
     * Collects whatever the parser appends to a fresh list. A rejected text leaves the list empty,
     * which badTextAddsNothing relies on.
     */
    private static List<ScheduleIterator> parse(String text) {
        final List<ScheduleIterator> iterators = new ArrayList<>();
        ExecutionTimeParser.parse(text, iterators);
        return iterators;
    }

    /** Today plus the given days, at the given time. */
    private static Calendar day(int plusDays, int hour, int minute, int second) {
        // The calendar starts from the current instant, so seconds and milliseconds must be set
        // explicitly. Otherwise the dates would never equal the iterators' dates, which have
        // milliseconds at 0.
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, plusDays);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** The first time at hour:minute:second that has not passed, today or a later day. */
    private static Date firstDaily(int hour, int minute, int second) {
        // This mirrors DailyIterator's first step. At 11:00, a 10:00 run has passed and is
        // expected tomorrow, while 18:30 is still expected today.
        final Calendar cal = day(0, hour, minute, second);
        if (cal.getTime().before(new Date())) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return cal.getTime();
    }

    private static Date plusDays(Date date, int days) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    @Test
    void everyDayAtSeveralTimes() {
        final List<ScheduleIterator> iterators = parse("every day at 10:00, 18:30");
        assertEquals(2, iterators.size());
        assertTrue(iterators.get(0) instanceof DailyIterator);
        final Date first = firstDaily(10, 0, 0);
        assertEquals(first, iterators.get(0).next());
        assertEquals(plusDays(first, 1), iterators.get(0).next());
        assertEquals(firstDaily(18, 30, 0), iterators.get(1).next());
    }

    @Test
    void plainTimeList() {
        final List<ScheduleIterator> iterators = parse("10:00, 23:59:30");
        assertEquals(2, iterators.size());
        assertEquals(firstDaily(10, 0, 0), iterators.get(0).next());
        assertEquals(firstDaily(23, 59, 30), iterators.get(1).next());
    }

    @Test
    void everyNDaysFromAStartDate() {
        // Locale.US keeps month abbreviations such as "Dec" in English whatever the default locale
        // is, since the parser is expected to read those names.
        final SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.US);
        // Started 7 days ago every 3 days: runs fell 6 days ago and 3 days ago, the next is in 2.
        final String past = format.format(day(-7, 0, 0, 0).getTime());
        List<ScheduleIterator> iterators = parse("every 3 days at 12:00 start at " + past);
        assertEquals(1, iterators.size());
        assertEquals(day(2, 12, 0, 0).getTime(), iterators.get(0).next());
        assertEquals(day(5, 12, 0, 0).getTime(), iterators.get(0).next());

        // A start date to come is the first run day.
        final String future = format.format(day(10, 0, 0, 0).getTime());
        // With a start date still ahead there is no earlier run, so the first run is that day
        // itself at 12:00.
        iterators = parse("every 3 days at 12:00 start at " + future);
        assertEquals(day(10, 12, 0, 0).getTime(), iterators.get(0).next());
    }

    @Test
    void onWeekDays() {
        final List<ScheduleIterator> iterators = parse("on mon, fri at 9:15");
        assertEquals(1, iterators.size());
        assertTrue(iterators.get(0) instanceof RestrictedDailyIterator);

        // The loop walks forward one day at a time to the next Monday or Friday that has not
        // passed, and it checks three runs in turn. The extra day added after each check keeps the
        // same day from matching twice.
        final Calendar expected = day(0, 9, 15, 0);
        if (expected.getTime().before(new Date())) {
            expected.add(Calendar.DAY_OF_MONTH, 1);
        }
        for (int n = 0; n < 3; n++) {
            while (expected.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY && expected.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) {
                expected.add(Calendar.DAY_OF_MONTH, 1);
            }
            assertEquals(expected.getTime(), iterators.get(0).next());
            expected.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Test
    void everyNWeeksOnSeveralDays() {
        final List<ScheduleIterator> iterators = parse("every 2 weeks on mon at 10:00, fri at 9:30");
        assertEquals(2, iterators.size());
        assertEquals(firstInEveryOtherWeek(Calendar.MONDAY, 10, 0), iterators.get(0).next());
        assertEquals(plusDays(firstInEveryOtherWeek(Calendar.MONDAY, 10, 0), 14), iterators.get(0).next());
        assertEquals(firstInEveryOtherWeek(Calendar.FRIDAY, 9, 30), iterators.get(1).next());
    }

    /** The week day in this week, or else two weeks on, as this week is the first run week. */
    private static Date firstInEveryOtherWeek(int dayOfWeek, int hour, int minute) {
        // The first day of the week depends on the locale: Sunday under US rules, Monday in many
        // others. If the week starts on Monday, today is Wednesday and Monday 10:00 has passed,
        // the expected run is 2 days back plus 14, which is 12 days ahead.
        final Calendar cal = day(0, hour, minute, 0);
        while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        while (cal.get(Calendar.DAY_OF_WEEK) != dayOfWeek) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        if (cal.getTime().before(new Date())) {
            cal.add(Calendar.DAY_OF_MONTH, 14);
        }
        return cal.getTime();
    }

    @Test
    void badTextAddsNothing() {
        // Each text is expected to be rejected as a whole. The cases are an hour of 24, an unknown
        // day name, an unknown month, a start that is not a date, trailing words, and a period of
        // zero weeks.
        assertEquals(0, parse("every day at 24:00").size());
        assertEquals(0, parse("on mon, someday at 10:00").size());
        assertEquals(0, parse("every day at 10:00 start at 1 Foo 2026").size());
        assertEquals(0, parse("every day at 10:00 start at tomorrow").size());
        assertEquals(0, parse("every 2 weeks on mon at 10:00 and more").size());
        assertEquals(0, parse("every 0 weeks on mon at 10:00 start at 1 Dec 2025").size());
    }
}
