/*
 * Produces run times at a fixed hour, minute and second, only on the listed days of week, in every
 * Nth week. The constructor sets a calendar one step before the first candidate, and each next()
 * call moves it forward a day at a time, jumping skipped weeks at each week start.
 */
package com.lanretro.cas.ucf.scheduling;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * This class returns dates with restriction on days of week
 */
public class RestrictedDailyIterator implements ScheduleIterator {

    private final int period;

    /**
     * Allowed days of week
     */
    private final int[] days;

    /**
     * Calendar with specific hour, minute and second
     */
    private final Calendar calendar = Calendar.getInstance();



    /**
     * @param days - allowed days of week
     */
    public RestrictedDailyIterator(int hourOfDay, int minute, int second, int[] days, int period) {
        this(hourOfDay, minute, second, days, new Date(), period);
    }

    /**
     * @param days - allowed days of week
     */
    public RestrictedDailyIterator(int hourOfDay, int minute, int second, int[] days, Date date, int period) {
        if(period<=0) period=1;
        // Stored as the number of weeks to skip. For example, period 2 stores 1, so each week
        // boundary adds 7 extra days.
        this.period = period - 1;

        // Sorted because next() finds days with a binary search.
        this.days = days.clone();
        Arrays.sort(this.days);

        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);

        // If the time on the given date is still ahead or equal, step back a day so the first
        // next() can return that same day.
        if (!calendar.getTime().before(date)) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }

        Calendar nextDay = (Calendar) calendar.clone();
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        // Rewinds by the skip so the jump next() makes on entering the week start lands back in
        // the current week.
        if(nextDay.get(Calendar.DAY_OF_WEEK) == calendar.getFirstDayOfWeek()) {
            calendar.add(Calendar.DAY_OF_MONTH, -this.period*7);
        }
    }

    /**
     * @see com.lanretro.cas.ucf.scheduling.ScheduleIterator#next()
     */
    @Override
    public Date next() {
        do {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            if(calendar.get(Calendar.DAY_OF_WEEK) == calendar.getFirstDayOfWeek()) {
                calendar.add(Calendar.DAY_OF_MONTH, period*7);
            }
        } while (Arrays.binarySearch(days, calendar.get(Calendar.DAY_OF_WEEK))<0);
        return calendar.getTime();
    }

}
