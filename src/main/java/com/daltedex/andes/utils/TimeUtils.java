/*
 * Formats timestamps for display in the default locale and time zone. getDisplayTime compares the
 * date's calendar day with today's through isDaysAgo, then picks the time of day, the relative
 * yesterday string or month-day.
 */
package com.daltedex.andes.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times for display.
 */
public class TimeUtils {

    public static String formatTimeInMillisToDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static boolean isToday(Date date) {
        return isDaysAgo(date, 0);
    }

    public static boolean isYesterday(Date date) {
        return isDaysAgo(date, 1);
    }

    /** Time of day ("14:05", or "2:05 PM" on a 12-hour device). */
    public static CharSequence getHHmmFormattedTimeDisplay(Context context, long millis) {
        return formatTimeInMillisToDate(millis, DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a");
    }

    /** Time of day for today, "Yesterday", else month and day. */
    public static String getDisplayTime(Context context, long millis) {
        Date date = new Date(millis);
        if (isToday(date)) {
            return getHHmmFormattedTimeDisplay(context, millis).toString();
        } else if (isYesterday(date)) {
            return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                    DateUtils.DAY_IN_MILLIS).toString();
        }
        // Any other day, including future days and days of earlier years, shows month and day
        // only, with no year.
        return formatTimeInMillisToDate(millis, "MM-dd");
    }

    private static boolean isDaysAgo(Date date, int days) {
        Calendar day = Calendar.getInstance();
        // Stepping back through Calendar rolls the year over, so on the first day of a year
        // isYesterday matches the last day of the previous year.
        day.add(Calendar.DAY_OF_YEAR, -days);
        Calendar other = Calendar.getInstance();
        other.setTime(date);
        // Both year and day of year must match, so the same day number in another year does not
        // count.
        return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }
}
