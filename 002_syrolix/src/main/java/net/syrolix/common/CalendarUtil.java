/*
 * Static helpers that change a Calendar in place to the first or last millisecond of its day or
 * month, optionally switching its time zone. They combine into a start/end Date pair spanning
 * whole months. The end-of-month helper picks the last day and then delegates to the end-of-day
 * helper.
 */
package net.syrolix.common;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import oshi.util.tuples.Pair;

public class CalendarUtil {

    public static Calendar timeNow() {
        return Calendar.getInstance();
    }

    /**
     * Mutates and returns the same Calendar; a null timezone keeps the calendar's current zone.
     */
    public static Calendar setTimeToStartOfDay(Calendar time, String timezone) {
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        if(timezone != null)
            time.setTimeZone(TimeZone.getTimeZone(timezone));
        return time;
    }

    public static  Calendar setTimeToEndOfDay(Calendar time, String timezone) {
        time.set(Calendar.HOUR_OF_DAY, 23);
        time.set(Calendar.MINUTE, 59);
        time.set(Calendar.SECOND, 59);
        time.set(Calendar.MILLISECOND, 999);
        if(timezone != null)
            time.setTimeZone(TimeZone.getTimeZone(timezone));
        return time;
    }

    public static Calendar setTimeToStartOfMonth(Calendar time, String timezone) {
        time.set(Calendar.DAY_OF_MONTH, time.getActualMinimum(Calendar.DAY_OF_MONTH));
        setTimeToStartOfDay(time, timezone);
        return time;
    }

    public static Calendar  setTimeToEndOfMonth(Calendar time, String timezone) {
        // getActualMaximum follows the month's real length, so a 30-day month ends on day 30 and a
        // leap-year February on day 29.
        time.set(Calendar.DAY_OF_MONTH, time.getActualMaximum(Calendar.DAY_OF_MONTH));
        setTimeToEndOfDay(time, timezone);
        return time;
    }

    /**
     * Months use Calendar.MONTH numbering, where 0 is January and 11 is December.
     */
    public static Pair<Date, Date> getDateRange(int startMonth, int startYear, int endMonth, int endYear, String timezone) {
        Calendar beginning = Calendar.getInstance();
        // The day is set to 1 before the month, so today's day (for example 31) cannot spill into
        // the next month when the target month is shorter.
        beginning.set(Calendar.DAY_OF_MONTH, 1);
        beginning.set(Calendar.YEAR, startYear);
        beginning.set(Calendar.MONTH, startMonth);
        beginning = setTimeToStartOfMonth(beginning, timezone);

        Calendar end = Calendar.getInstance();
        end.set(Calendar.DAY_OF_MONTH, 1);
        end.set(Calendar.YEAR, endYear);
        end.set(Calendar.MONTH, endMonth);
        end = setTimeToEndOfMonth(end, timezone);

        return new Pair<Date, Date>(beginning.getTime(), end.getTime());
    }
}
