/*
 * Static date helpers that move a Calendar to the first or last millisecond of its day or month,
 * and build a whole-month Date range from month and year numbers. The setters change and return
 * the Calendar they are given.
 */
package net.syrolix.common;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.tuple.Pair;

public class CalendarUtil {

   public static Calendar timeNow() {
      return Calendar.getInstance();
   }


   public static Calendar setTimeToStartOfDay(Calendar time, String timezone) {
      time.set(Calendar.HOUR_OF_DAY, 0);
      time.set(Calendar.MINUTE, 0);
      time.set(Calendar.SECOND, 0);
      time.set(Calendar.MILLISECOND, 0);
      // A null timezone keeps the calendar's own zone; TimeZone.getTimeZone turns an unknown ID
      // into GMT.
      if (timezone != null) {
         time.setTimeZone(TimeZone.getTimeZone(timezone));
      }
      return time;
   }

   public static Calendar setTimeToEndOfDay(Calendar time, String timezone) {
      time.set(Calendar.HOUR_OF_DAY, 23);
      time.set(Calendar.MINUTE, 59);
      time.set(Calendar.SECOND, 59);
      time.set(Calendar.MILLISECOND, 999);
      if (timezone != null) {
         time.setTimeZone(TimeZone.getTimeZone(timezone));
      }
      return time;
   }

   public static Calendar setTimeToStartOfMonth(Calendar time, String timezone) {
      time.set(Calendar.DAY_OF_MONTH, time.getActualMinimum(Calendar.DAY_OF_MONTH));
      setTimeToStartOfDay(time, timezone);
      return time;
   }

   public static Calendar setTimeToEndOfMonth(Calendar time, String timezone) {
      time.set(Calendar.DAY_OF_MONTH, time.getActualMaximum(Calendar.DAY_OF_MONTH));
      setTimeToEndOfDay(time, timezone);
      return time;
   }

   /**
    * Months are zero-based Calendar values. Example: startMonth 1 to endMonth 1 of the same year
    * gives February's first millisecond through its last, whatever the month's length.
    */
   public static Pair<Date, Date> getDateRange(int startMonth, int startYear, int endMonth, int endYear, String timezone) {
      Calendar beginning = Calendar.getInstance();
      // Day 1 is set before the month so that a current day such as 31 cannot roll the calendar
      // into the following month when a shorter month is chosen.
      beginning.set(Calendar.DAY_OF_MONTH, 1);
      beginning.set(Calendar.YEAR, startYear);
      beginning.set(Calendar.MONTH, startMonth);
      beginning = setTimeToStartOfMonth(beginning, timezone);

      Calendar end = Calendar.getInstance();
      end.set(Calendar.DAY_OF_MONTH, 1);
      end.set(Calendar.YEAR, endYear);
      end.set(Calendar.MONTH, endMonth);
      end = setTimeToEndOfMonth(end, timezone);
      return Pair.of(beginning.getTime(), end.getTime());
   }

}
