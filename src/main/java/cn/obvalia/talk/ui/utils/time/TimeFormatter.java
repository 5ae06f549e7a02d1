/*
 * Formats durations and timestamps for display using localized resource strings. The time
 * formatters get a pattern with a %s placeholder from getRelativeDateFormat ("today", "tomorrow",
 * a month-day date, or a full date) and fill it with the time of day. formatDateTime puts a
 * weekday name before that time.
 */
package cn.obvalia.talk.ui.utils.time;

import android.content.Context;

import cn.cydevex.util.DateUtils;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;

public class TimeFormatter {

    /**
     * 格式化时长，包括分钟数和小时数
     *
     * @param seconds      时长的秒数
     * @param unitHourLine 分钟数达到该值时改以小时为单位
     * @return string
     */
    public static String formatDuration(int seconds, int unitHourLine) {
        // Integer division drops leftover seconds. With 3700 seconds and unitHourLine 60, this
        // gives 61 minutes, shown as "1.0" plus the hours unit. With 59 minutes it would show "59"
        // plus the minutes unit.
        int minutes = seconds / 60;
        if (minutes < unitHourLine) {
            return minutes + BaseApplication.getInstance().getString(R.string.mins_unit);
        } else {
            double hours = minutes / 60.0;
            return String.format("%.1f", hours)
                    + BaseApplication.getInstance().getString(R.string.hours);
        }
    }

    public static String formatTimeOfDay(long time) {
        String dateFormat = getRelativeDateFormat(time);
        String timeOfDay = DateUtils.formatTime(time, "HH:mm");
        return String.format(dateFormat, timeOfDay);
    }

    public static String getWeekDayName(Context context, int dayOfWeek) {
        String[] weekDayList = context.getResources().getStringArray(
                R.array.week_day_lis);
        // A dayOfWeek of 2 maps to index 0, and so on up to 7 at index 5. A value of 1 or less
        // maps to the last slot, 6.
        return weekDayList[dayOfWeek > 1 ? dayOfWeek - 2 : 6];
    }

    public static String formatDateTime(Context context, long time) {
        String timeOfDay = getWeekDayName(context,
                DateUtils.getDayOfWeek(time))
                + " " + DateUtils.formatTime(time, "HH:mm");
        String dateFormat = getRelativeDateFormat(time);
        return String.format(dateFormat, timeOfDay);
    }

    private static String getRelativeDateFormat(long time) {
        long now = System.currentTimeMillis();
        String prefixFormat = "";
        if (DateUtils.isSameDay(time, now)) {
            // Chinese puts the word before the time. Otherwise the time comes first.
            prefixFormat += DisplayUtils.isChinese() ? "今天 %s" : "%s Today";
        } else if (DateUtils.isSameDay(now + /* 24 hours */24 * 60 * 60 * 1000,
                time)) {
            // Adding 24 hours to now and checking for the same day is how tomorrow is detected.
            prefixFormat += DisplayUtils.isChinese() ? "明天 %s" : "%s Tomorrow";
        } else if (DateUtils.isSameYear(now, time)) {
            prefixFormat += DateUtils.formatTime(time, "MM-dd") + " %s";
        } else {
            prefixFormat += DateUtils.formatTime(time, "yyyy-MM-dd") + " %s";
        }

        return prefixFormat;
    }
}
