package com.talmevan.railways.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates here are millisecond timestamps, as the server sends them, read in the local time zone.
 */
public class DateUtils {

    /**
     * Local midnight of the day that ms falls in.
     */
    public static long getZeroTimestampToday(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * "yyyy-MM-dd" for display; text that is not a timestamp is returned as it is.
     */
    public static String getDateFromTimestamp(String ms) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(Long.parseLong(ms)));
        } catch (NumberFormatException e) {
            return ms;
        }
    }

    /**
     * The current time as a millisecond string, like the other dates sent to the server.
     */
    public static String getTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static int getYear(String ms) {
        return calendar(ms).get(Calendar.YEAR);
    }

    /**
     * 1-based: 1 is January.
     */
    public static int getMonth(String ms) {
        return calendar(ms).get(Calendar.MONTH) + 1;
    }

    /**
     * Day of the month, 1-based.
     */
    public static int getDay(String ms) {
        return calendar(ms).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Number of days in the month; month is 1-based as getMonth returns it.
     */
    public static int getDays(int month, int year) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static Calendar calendar(String ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Long.parseLong(ms));
        return c;
    }
}
