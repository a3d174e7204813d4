package com.calretec.action.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间工具。服务端的日期时间形如 "yyyy-MM-dd HH:mm:ss"，生日形如 "yyyy-M-d"。
 */
public class DateTimeUtil {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** "yyyy-MM-dd HH:mm" of a time in milliseconds; "" when no time was recorded (0 or less). */
    public static String formatTime(long millis) {
        if (millis <= 0) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
    }

    /** "HH:mm" of a time of day such as "08:30:15"; other text comes back as it is ("" for null). */
    public static String formatTime(String time) {
        if (time == null) {
            return "";
        }
        String[] parts = time.trim().split(":");
        if (parts.length >= 2) {
            return parts[0] + ":" + parts[1];
        }
        return time.trim();
    }

    /** "1990-05-03" (any time part is ignored) to "1990年5月3日"; "" when it is not a date. */
    public static String formatDate(String date) {
        int[] ymd = parseDate(date);
        if (ymd == null) {
            return "";
        }
        return ymd[0] + "年" + ymd[1] + "月" + ymd[2] + "日";
    }

    /** Splits "date time" at the first blank into {date, time}; a missing part is "". */
    public static String[] splitDateTime(String dateTime) {
        if (dateTime == null) {
            return new String[]{"", ""};
        }
        String text = dateTime.trim();
        int space = text.indexOf(' ');
        if (space < 0) {
            return new String[]{text, ""};
        }
        return new String[]{text.substring(0, space), text.substring(space + 1).trim()};
    }

    /** Whole calendar days from a "yyyy-MM-dd[ HH:mm:ss]" date to today; 0 for a future or unknown date. */
    public static int getDaysUntilNow(String date) {
        int[] ymd = parseDate(date);
        if (ymd == null) {
            return 0;
        }
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(ymd[0], ymd[1] - 1, ymd[2]);
        Calendar today = Calendar.getInstance();
        Calendar todayStart = Calendar.getInstance();
        todayStart.clear();
        todayStart.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        long days = Math.round((todayStart.getTimeInMillis() - start.getTimeInMillis()) / (double) DAY_MILLIS);
        return days < 0 ? 0 : (int) days;
    }

    /** Number of days of a month (month 1-12). */
    public static int getDaysOfMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /** Day of the week of a date (month 1-12): 1 = Monday ... 7 = Sunday. */
    public static int getDayOfWeek(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek == Calendar.SUNDAY ? 7 : dayOfWeek - 1;
    }

    /** Today's day of the month. */
    public static int getToday() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /** {year, month, day} of the date part of "yyyy-M-d[ ...]", or null. */
    private static int[] parseDate(String date) {
        if (date == null) {
            return null;
        }
        String text = splitDateTime(date)[0];
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d", Locale.CHINA);
        format.setLenient(false);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(text));
            return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH)};
        } catch (ParseException e) {
            return null;
        }
    }
}
