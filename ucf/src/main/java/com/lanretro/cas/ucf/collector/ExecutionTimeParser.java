package com.lanretro.cas.ucf.collector;

import com.lanretro.cas.ucf.scheduling.DailyIterator;
import com.lanretro.cas.ucf.scheduling.RestrictedDailyIterator;
import com.lanretro.cas.ucf.scheduling.ScheduleIterator;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns schedule text into ScheduleIterators. Forms are tried in order: every day, every N days,
 * on weekdays, every N weeks, then a plain time list. Errors are logged, never thrown.
 */
public final class ExecutionTimeParser {

    private static final Logger log = LoggerFactory.getLogger(ExecutionTimeParser.class);

    /**
     * Scheduling constants
     */
    private static final long MILLISECS_PER_MINUTE = 60 * 1000;
    private static final long MILLISECS_PER_HOUR = 60 * MILLISECS_PER_MINUTE;
    private static final long MILLISECS_PER_DAY = 24 * MILLISECS_PER_HOUR;

    // constants for string parsing
    private static final Pattern everyDay = Pattern.compile(" *every +days? +at +(.+) *", Pattern.CASE_INSENSITIVE);
    private static final Pattern everyNDay = Pattern.compile(" *every +([^ ]+) +days? +at +(.+) *", Pattern.CASE_INSENSITIVE);
    private static final Pattern everyNWeeks = Pattern.compile("(every +([^ ]+ +)?weeks? on +)?(([a-z, ]+) at ([\\d ,:]+))+?", Pattern.CASE_INSENSITIVE);
    private static final Pattern onWeekDay = Pattern.compile(" *on +([a-zA-Z, ]+?) +at +(.+) *", Pattern.CASE_INSENSITIVE);
    /**
     * This pattern is case-sensitive, unlike the others, so "start at" or "starting at" must be
     * lowercase. After it come the day, month name and year.
     */
    private static final Pattern startDayPattern = Pattern.compile("start(ing)? +at +(\\d+) +(\\w+) +(\\d+) *");



    /**
     * Parses an execution time description and appends the resulting iterators to the given list.
     */
    public static void parse(String propertyValueToParse, List<ScheduleIterator> timeIterators) {

        String startDateString = null;
        int pos;
        // A "start" clause counts only when it is past position 0. Detection ignores case but
        // startDayPattern does not, so "Start at" is rejected.
        if ((pos = propertyValueToParse.toLowerCase().indexOf("start")) > 0) {
            // parse start date
            startDateString = propertyValueToParse.substring(pos);
            // Drops the character just before "start", which is expected to be the separating
            // space.
            propertyValueToParse = propertyValueToParse.substring(0, pos - 1);

            // check for correct value of start date
            if (!startDayPattern.matcher(startDateString).matches()) {
                log.error("Wrong start date value: {}", startDateString);
                // An invalid start clause adds nothing to the list.
                return;
            }
        }


        Date startDate = null;
        Matcher m;
        // first attempt: every day scheduling
        if ((m = everyDay.matcher(propertyValueToParse)).matches()) {
            try {
                startDate = getStartTime(startDateString, 1, false);

                // schedule daily
                createDailyIterators(m.group(1), 1, timeIterators, startDate);

            } catch (Exception e) {
                log.error(e.getMessage());
            }
        } else {

            // second attempt: every N-th day scheduling
            if ((m = everyNDay.matcher(propertyValueToParse)).matches()) {

                try {
                    int period = Integer.parseInt(m.group(1));

                    startDate = getStartTime(startDateString, period, false);

                    // schedule daily
                    createDailyIterators(m.group(2), period, timeIterators, startDate);

                } catch (NumberFormatException ex) {
                    log.error("Wrong execution period in sensor config: \"" + propertyValueToParse + "\"");
                } catch (Exception e) {
                    log.error(e.getMessage());
                }
            } else {

                // third attempt: on <week day> at <time>
                if ((m = onWeekDay.matcher(propertyValueToParse)).matches()) {
                    try {
                        startDate = getStartTime(startDateString, 1, true);

                        // schedule limited daily
                        createRestrictedDailyIterators(m.group(1), m.group(2), 1, timeIterators, startDate);
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                } else {

                    // fourth attempt: every N weeks on <day1> at <time1>, <day2> at <time2> ...
                    if ((m = everyNWeeks.matcher(propertyValueToParse)).find()) {

                        // find() above consumed the first match; reset so the loop sees it again.
                        m.reset();
                        Integer period = null;
                        String errorMessage = null;
                        int end = propertyValueToParse.length() - 1;
                        int start = 0;

                        while (m.find()) {
                            end = m.end();
                            // Only whitespace may separate matches. E.g. "every 2 weeks on mon at
                            // 10:00, fri at 9:30" gives two matches: period 2 with mon at "10:00,
                            // ", then fri at "9:30".
                            if (propertyValueToParse.substring(start, m.start()).trim().length() > 0) {
                                errorMessage = "Wrong execution time format.";
                                break;
                            } else
                                start = end;
                            // Period and start date come from the first match only; an "every N
                            // weeks" prefix in a later segment is ignored.
                            if (period == null) {
                                try {
                                    //Default is to execute weekly on specified days
                                    if(m.group(2) != null) {
                                        period = Integer.valueOf(m.group(2).trim());
                                        // get start date
                                        startDate = getStartTime(startDateString, period, true);
                                    } else {
                                        // fill period with the default value of 1
                                        period = 1;
                                        // get start date
                                        startDate = getStartTime(startDateString, period, true);
                                    }
                                } catch (NumberFormatException | ArithmeticException ex) {
                                    // A period of 0 with a past start date divides by zero.
                                    errorMessage = "Wrong execution period in sensor config: \"" + propertyValueToParse + "\"";
                                    break;
                                } catch (ParseException ex) {
                                    errorMessage = "Wrong start date value: \"" + startDateString + "\"";
                                    break;
                                }
                            }

                            // schedule on the given week days
                            try {
                                createRestrictedDailyIterators(m.group(4), m.group(5), period, timeIterators, startDate);
                            } catch (Exception e) {
                                errorMessage = e.getMessage();
                                break;
                            }
                        }

                        // Text left after the last match is an error too.
                        if (errorMessage == null && propertyValueToParse.substring(end).trim().length() > 0)
                            errorMessage = "Undefined execution time: \"" + propertyValueToParse.substring(end) + "\"";

                        if (errorMessage != null) {
                            log.error(errorMessage);
                            // Clears the whole list, including iterators that were in it before
                            // this call.
                            timeIterators.clear();
                        }
                    } else {

                        // last attempt: <time 1>, <time 2>, ..., <time N>
                        // schedule rest daily
                        try {
                            // Fallback: a plain comma-separated time list, run daily from the
                            // start date.
                            startDate = getStartTime(startDateString, 1, false);

                            createDailyIterators(propertyValueToParse, 1, timeIterators, startDate);
                        } catch (Exception e) {
                            log.error(e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a daily iterator for each comma separated time in timeStr.
     */
    private static void createDailyIterators(String timeStr, int period, List<ScheduleIterator> timeIterators, Date startDate) throws Exception {
        // Logs and returns instead of throwing, so the caller's catch is never reached for this
        // case.
        if (period <= 0) {
            log.error("Wrong period value in sensor config: {}. Period should be greater then zero", period);
            return;
        }

        String[] time = timeStr.split(",");
        List<ScheduleIterator> newIteratorList = new LinkedList<>();
        for (String aTime : time) {
            if (aTime.trim().length() > 0) {
                // Each entry is H:M or H:M:S. An entry without a colon fails on hms[1] and is
                // reported like any other format error.
                String[] hms = aTime.split(":");
                try {
                    if (hms.length > 3)
                        throw new Exception();
                    int hourOfDay = Integer.parseInt(hms[0].trim());
                    int minute = Integer.parseInt(hms[1].trim());
                    int second = (hms.length > 2) ? Integer.parseInt(hms[2].trim()) : 0;
                    if ((hourOfDay > 23) || (hourOfDay < 0) ||
                            (minute < 0) || (minute > 59) ||
                            (second < 0) || (second > 59))
                        throw new Exception();
                    ScheduleIterator iterator = new DailyIterator(hourOfDay, minute, second, ((startDate != null) ? startDate : new Date()), period);
                    newIteratorList.add(iterator);
                } catch (Exception ex) {
                    // The message quotes the whole time list, not the failing entry.
                    throw new Exception("Wrong time format in sensor config: \"" + timeStr + "\"");
                }
            }
        }

        // Added only after every entry parsed, so a bad entry leaves the list unchanged.
        timeIterators.addAll(newIteratorList);
    }

    /**
     * Creates an iterator restricted to the given week days for each comma separated time in timeStr.
     */
    private static void createRestrictedDailyIterators(String weekDays, String timeStr, int period, List<ScheduleIterator> timeIterators, Date startDate) throws Exception {
        if (period <= 0)
            throw new Exception("Wrong period value in sensor config: \"" + period + "\". Period should be greater then zero");

        // Names may be full or short, in any case, comma-separated. Blank entries are skipped and
        // an unknown name throws.
        String[] weekDaysArray = weekDays.split(",");
        int[] days = new int[weekDaysArray.length];
        int resultLength = 0;
        for (String dayTitle : weekDaysArray) {
            dayTitle = dayTitle.trim();
            if (dayTitle.length() > 0) {
                int day = getDayOfWeek(dayTitle.toLowerCase());
                if (day < 0)
                    throw new Exception("Wrong week days format in sensor config: \"" + weekDays + "\"");
                days[resultLength] = day;
                resultLength++;
            }
        }

        // Trimmed to the names actually found, since blanks leave trailing slots unused.
        int[] resultDays = new int[resultLength];
        System.arraycopy(days, 0, resultDays, 0, resultLength);

        String[] time = timeStr.split(",");
        List<ScheduleIterator> newIteratorList = new LinkedList<>();
        for (String aTime : time) {
            if (aTime.trim().length() > 0) {
                String[] hms = aTime.split(":");
                try {
                    if (hms.length > 3)
                        throw new Exception();
                    int hourOfDay = Integer.parseInt(hms[0].trim());
                    int minute = Integer.parseInt(hms[1].trim());
                    int second = (hms.length > 2) ? Integer.parseInt(hms[2].trim()) : 0;
                    if ((hourOfDay > 23) || (hourOfDay < 0) ||
                            (minute < 0) || (minute > 59) ||
                            (second < 0) || (second > 59))
                        throw new Exception();
                    ScheduleIterator iterator = new RestrictedDailyIterator(hourOfDay, minute, second, resultDays, ((startDate != null) ?
                            startDate : new Date()), period);
                    newIteratorList.add(iterator);
                } catch (Exception ex) {
                    throw new Exception("Wrong time format in sensor config: \"" + timeStr + "\"");
                }
            }
        }

        timeIterators.addAll(newIteratorList);
    }

    /**
     * Returns actual start date and time.
     *
     * @param timeStr - start date in text view
     * @param period - execution period
     * @param isPeriodInWeeks - true if period is in weeks, otherwise period is in days
     * @return Date object with actual start date.
     * @throws ParseException - if start date format is not correct.
     */
    private static Date getStartTime(String timeStr, int period, boolean isPeriodInWeeks) throws ParseException {
        Calendar now = Calendar.getInstance();
        // No start clause: start now.
        if (timeStr == null)
            return now.getTime();

        Matcher m = startDayPattern.matcher(timeStr);
        if (!m.matches())
            throw new ParseException("Wrong start date format", 0);

        SimpleDateFormat startDayFormatter = new SimpleDateFormat("d MMM yyyy", Locale.US);

        Date startDate = startDayFormatter.parse(m.group(2) + " " + m.group(3) + " " + m.group(4));
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        // Midnight of the start day is used as is if it is not yet past.
        if (!cal.before(now)) {
            // start date is in future - use it
            return cal.getTime();
        } else {
            // start date in past - adjust to nearest start date in future
            if (isPeriodInWeeks) {
                // set starting date to first day of week
                while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek())
                    cal.add(Calendar.DATE, -1);
                // get difference from now
                long deltaDays = diffDayPeriods(cal, now);
                // The start was rewound to the first day of its week in the default locale, so
                // cycles count from week starts. E.g. period 2 gives 14-day cycles: deltaDays 17
                // gives daysIntoPeriod = 3, inside an execution week, so start now. deltaDays 10
                // gives daysIntoPeriod = 10, so the start moves to start + 14 days.
                long fullPeriodInDays = period * 7;
                long daysIntoPeriod = deltaDays % fullPeriodInDays;
                if (daysIntoPeriod < 7) {
                    // now is in this execution week - do not modify start date
                    return now.getTime();
                } else {
                    // now is *not* in this execution week - move start date to next exec week
                    long wholePeriodsCount = deltaDays / fullPeriodInDays;
                    cal.add(Calendar.DATE, (int) ((wholePeriodsCount + 1) * fullPeriodInDays));
                }
            } else {
                // calculate difference between now and start date in days
                long deltaDays = diffDayPeriods(cal, now);
                // E.g. period 3, deltaDays 7: 7 % 3 = 1, so the start moves (2 + 1) * 3 = 9 days
                // on, two days after today.
                if (deltaDays % period == 0) {
                    // now is on the adding day - do not modify start date
                    return now.getTime();
                } else {
                    // now is not on the adding day, calculate days to nearest sampling day
                    long wholePeriodsCount = deltaDays / period;
                    cal.add(Calendar.DATE, (int) ((wholePeriodsCount + 1) * period));
                }
            }
        }
        return cal.getTime();
    }

    /**
     * Compares two days and returns difference in days.
     *
     * @param start - days of start date
     * @param end - days of end date
     * @return difference in days
     */
    private static final long diffDayPeriods(Calendar start, Calendar end) {
        // Zone offsets are added so the count follows local calendar days across DST. Division
        // truncates, so 23 hours apart counts as 0.
        long endL = end.getTimeInMillis() + end.getTimeZone().getOffset(end.getTimeInMillis());
        long startL = start.getTimeInMillis() + start.getTimeZone().getOffset(start.getTimeInMillis());
        return (endL - startL) / MILLISECS_PER_DAY;

    }

    /**
     * Static initializers run in textual order: dfSymbols and weekDaysArray must stay above the
     * block that fills them, and weekDays below it.
     */
    private static final DateFormatSymbols dfSymbols = new DateFormatSymbols(Locale.US);
    private static final String[] weekDaysArray = new String[16];

    static {

        // Slots 0-7 take full names and 8-15 short names, both indexed like
        // Calendar.SUNDAY..SATURDAY. E.g. "fri" lands at 14, and 14 % 8 = 6 = Calendar.FRIDAY.
        System.arraycopy(dfSymbols.getWeekdays(), 0, weekDaysArray, 0, 8);
        System.arraycopy(dfSymbols.getShortWeekdays(), 0, weekDaysArray, 8, 8);
        for (int i = 0; i < weekDaysArray.length; i++) {
            weekDaysArray[i] = weekDaysArray[i].toLowerCase();
        }


    }
    private static final List<String> weekDays = Arrays.asList(weekDaysArray);

    private static int getDayOfWeek(String strInLowCase) {
        int pos = weekDays.indexOf(strInLowCase);
        // Lookup is exact, so the argument must already be lowercase.
        return pos < 0 ? -1 : pos % 8;
    }


}
