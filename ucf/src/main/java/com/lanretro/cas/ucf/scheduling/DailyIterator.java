package com.lanretro.cas.ucf.scheduling;

import java.util.Calendar;
import java.util.Date;

/**
 * This class returns the same time of day every period days
 */
public class DailyIterator implements ScheduleIterator {

    /**
     * Days between two occurrences
     */
    private final int period;

    /**
     * Calendar with specific hour, minute and second
     */
    private final Calendar calendar = Calendar.getInstance();

    /**
     * @param date - the start day
     * @param period - days between two occurrences
     */
    public DailyIterator(int hourOfDay, int minute, int second, Date date, int period) {
        // Non-positive periods act as 1.
        if(period<=0) period=1;
        this.period = period;

        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);

        // Step back a period so the first next() can return the start day if the time hasn't
        // passed.
        if (!calendar.getTime().before(date)) {
            calendar.add(Calendar.DAY_OF_MONTH, -this.period);
        }
    }

    /**
     * @see com.lanretro.cas.ucf.scheduling.ScheduleIterator#next()
     */
    @Override
    public Date next() {
        calendar.add(Calendar.DAY_OF_MONTH, period);
        return calendar.getTime();
    }

}
