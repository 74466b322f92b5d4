// Replacement for the treasury base library: date arithmetic and formatting.
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** The date in the given pattern; "" for no date. */
    public static String formatString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** Today at 00:00:00. */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    /** {@code days} days before the date (null for no date). */
    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    /** {@code months} months before the date (null for no date). */
    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    /** The day of the date at 00:00:00 ({@code startOfDay}) or at 23:59:59. */
    public static Date getDataFormat(Date date, boolean startOfDay) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, startOfDay ? 0 : 23);
        c.set(Calendar.MINUTE, startOfDay ? 0 : 59);
        c.set(Calendar.SECOND, startOfDay ? 0 : 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }
}
