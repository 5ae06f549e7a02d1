/*
 * Turns epoch-millisecond timestamps into calendar fields, day boundaries, differences and display
 * labels. Two approaches sit side by side. Day-boundary arithmetic (day start, millis of day, same
 * day) uses fixed 86400000 ms days shifted by the raw offset of the zone held in timeZone, so
 * daylight saving never enters it. The Calendar-based methods use Calendar.getInstance(), which
 * follows the default zone and its daylight rules at call time. The relative labels compare
 * against System.currentTimeMillis() read on each call.
 */
package cn.cydevex.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class DateUtils
{
    /**
     * Read once when the class loads; only its raw offset is used, so the offset-based methods
     * ignore daylight saving.
     */
    public final static TimeZone timeZone = TimeZone.getDefault();

    public static int getTimeZoneOffsetSeconds()
    {
        // Raw offset in seconds, e.g. a UTC+8 zone gives 28800000 / 1000 = 28800.
        return timeZone.getRawOffset() / 1000;
    }

    public static String formatDate(long ms, String sep)
    {
        StringBuilder sb = new StringBuilder();
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(ms);
        int y = ca.get(Calendar.YEAR);
        int m = ca.get(Calendar.MONTH) + 1;
        int d = ca.get(Calendar.DAY_OF_MONTH);
        // Month is 0-based in Calendar, hence the +1 above; month and day are not zero-padded, so
        // single-digit values print as one digit.
        sb.append(y).append(sep).append(m).append(sep).append(d);
        return sb.toString();
    }

    public static long getDayStartMillis(long timeMillis)
    {
        int gmtOffset = timeZone.getRawOffset(); // unit: millis
        // Shifts to local wall time, truncates to whole days, then shifts back: with offset
        // 28800000 and timeMillis 100000000, (128800000 / 86400000) * 86400000 = 86400000, minus
        // 28800000 gives 57600000, the local midnight before it.
        return (timeMillis + gmtOffset) / 86400000L * 86400000L - gmtOffset;
    }

    /**
     * parses the string with the given format, returns 0 if it fails
     */
    public static long parseTime(SimpleDateFormat fmt, String timeStr)
    {
        long timeMs = 0;
        // Null arguments or a parse failure leave the result at 0, so 0 doubles as the failure
        // value.
        if (null != fmt && null != timeStr)
        {
            try
            {
                timeMs = fmt.parse(timeStr).getTime();
            }
            catch (Exception e)
            {
                Logger.warn(e.toString());
            }
        }
        return timeMs;
    }

    public static int getMillisOfDay(long timeMillis)
    {
        int gmtOffset = timeZone.getRawOffset(); // unit: millis
        // Example with offset 28800000 and timeMillis 100000000: 100000000 % 86400000 = 13600000,
        // plus the offset gives 42400000, i.e. 11:46:40 local.
        long millis = (timeMillis % 86400000L + gmtOffset) % 86400000L;
        // A negative offset can make the sum negative, e.g. remainder 3600000 with offset
        // -18000000 gives -14400000, wrapped to 72000000 (20:00 of the previous local day).
        return (int) (millis < 0 ? millis + 86400000L : millis);
    }

    public static String getTimeZoneName()
    {
        // Reads the current default zone on each call, unlike the timeZone field, and returns its
        // long display name in the default locale.
        return TimeZone.getDefault().getDisplayName();
    }

    public static int minutesBetween(long timeMillis1, long timeMillis2)
    {
        // The single swap puts the larger value first, so the result is the absolute difference.
        if (timeMillis2 > timeMillis1)
        {
            // sub-routine: swap two values if a < b
            return minutesBetween(timeMillis2, timeMillis1);
        }
        // Truncates toward zero, e.g. 150000 ms apart gives 2.
        return (int) ((timeMillis1 - timeMillis2) / 1000 / 60);
    }

    public static int daysBetween(long timeMillis1, long timeMillis2)
    {
        if (timeMillis2 < timeMillis1)
        {
            // sub-routine: swap two values if b < a
            return daysBetween(timeMillis2, timeMillis1);
        }
        // Counts whole 86400000 ms spans rather than calendar dates, so two times one hour apart
        // across midnight give 0.
        return (int) ((timeMillis2 - timeMillis1) / 86400000L);
    }

    public static int getDayOfWeek(long timeMs)
    {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(timeMs);
        // Calendar numbers days from SUNDAY = 1 to SATURDAY = 7.
        return ca.get(Calendar.DAY_OF_WEEK);
    }

    public static boolean isSameDay(long timeMillis1, long timeMillis2)
    {
        // Same day means the same raw-offset day start, not a Calendar comparison.
        long t1 = getDayStartMillis(timeMillis1);
        long t2 = getDayStartMillis(timeMillis2);
        return t1 == t2;
    }

    public static int getMonth(long timeMs)
    {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(timeMs);
        // 0-based (January is 0), unlike the month that formatDate prints.
        return ca.get(Calendar.MONTH);
    }

    public static boolean isSameYear(long timeMillis1, long timeMillis2)
    {
        // One Calendar serves both reads; years follow the default zone.
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(timeMillis1);
        int year1 = ca.get(Calendar.YEAR);
        ca.setTimeInMillis(timeMillis2);
        int year2 = ca.get(Calendar.YEAR);
        return year1 == year2;
    }

    public static int getDayOfMonth(long timeMs) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(timeMs);
        return ca.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * exactly time
     */
    public static String formatTime(long timeMillis, String fmt)
    {
        // A new formatter per call, using the default locale and zone; an invalid pattern makes
        // the SimpleDateFormat constructor throw IllegalArgumentException.
        DateFormat sdf = new SimpleDateFormat(fmt);
        Date date_time = new Date();
        date_time.setTime(timeMillis);
        return sdf.format(date_time);
    }

    public static String formatRelativeTime(long timeMs)
    {
        String res = "";
        long curTimeMs = System.currentTimeMillis();
        // Any time later than now returns the fixed label at once, so the branches below only see
        // past or present times.
        if (curTimeMs < timeMs)
        {
            return "刚刚";
        }
        StringBuilder sb = new StringBuilder();
        Date date_time = new Date();
        date_time.setTime(timeMs);

        // today
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(curTimeMs);
        int todayYear = ca.get(Calendar.YEAR);
        int todayDayOfYear = ca.get(Calendar.DAY_OF_YEAR);

        // time specified
        ca.setTimeInMillis(timeMs);
        int year = ca.get(Calendar.YEAR);
        int dayofyear = ca.get(Calendar.DAY_OF_YEAR);

        // The branch is chosen by year, then by day of year: an earlier year shows a two-digit
        // year, an earlier day this year shows month and day, otherwise the elapsed time.
        if (year < todayYear)
        { // before this year
            SimpleDateFormat tempDate = new SimpleDateFormat("yy-MM-dd HH:mm");
            sb.append(tempDate.format(date_time));
        }
        else if (dayofyear < todayDayOfYear)
        { // this year and before today
            SimpleDateFormat tempDate = new SimpleDateFormat("MM-dd HH:mm");
            sb.append(tempDate.format(date_time));
        }
        else
        { // today
            if (curTimeMs - timeMs < 3600000L)
            { // < 1 hour
                long min = (curTimeMs - timeMs) / 1000 / 60;
                // Under 60 s truncates to 0 minutes and is shown as 1, e.g. 30000 ms ago gives 1.
                if (min == 0)
                {
                    min = 1;
                }
                sb.append(min).append("分钟前");
            }
            else
            { // >= 1 hour
                // Whole hours, truncated: 9000000 ms ago gives 2.
                sb.append((curTimeMs - timeMs) / 3600000L).append("小时前");
            }
        }

        res = sb.toString();
        return res;
    }

    public static String formatDayLabel(long timeMs)
    {
        StringBuilder fmtStr = new StringBuilder();
        long curMs = System.currentTimeMillis();
        if (isSameDay(timeMs, curMs))
        {
            fmtStr.append("" + (DisplayUtils.isChineseLocale() ? "今天" : "Today"));
        }
        else if (isSameDay(curMs + 86400000L, timeMs))
        {
            fmtStr.append("" + (DisplayUtils.isChineseLocale() ? "明天" : "Tomorrow"));
        }
        else
        {
            fmtStr.append("" + formatTime(timeMs, "MM-dd"));
        }
        return fmtStr.toString();
    }

    /**
     * @return the time formatted as yy-MM-dd HH:mm:ss
     */
    public static String formatFullDateTime(long time) {
        // Uses a two-digit year.
        return formatTime(time, "yy-MM-dd HH:mm:ss");
    }

    public static String formatChatTime(long timeMs)
    {
        long curTimeMs = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(curTimeMs);
        int todayYear = ca.get(Calendar.YEAR);
        int todayDayOfYear = ca.get(Calendar.DAY_OF_YEAR);
        Date date_time = new Date();
        date_time.setTime(timeMs);
        ca.setTimeInMillis(timeMs);
        int year = ca.get(Calendar.YEAR);
        int dayofyear = ca.get(Calendar.DAY_OF_YEAR);
        // Same branches as formatRelativeTime, but there is no early return for future times and
        // the current day shows the clock time instead of elapsed minutes or hours.
        if (year < todayYear)
        {
            SimpleDateFormat tempDate = new SimpleDateFormat("yy-MM-dd HH:mm");
            sb.append(tempDate.format(date_time));
        }
        else if (dayofyear < todayDayOfYear)
        {
            SimpleDateFormat tempDate = new SimpleDateFormat("MM-dd HH:mm");
            sb.append(tempDate.format(date_time));
        }
        else
        {
            SimpleDateFormat tempDate = new SimpleDateFormat("HH:mm");
            sb.append(tempDate.format(date_time));
        }
        return sb.toString();
    }
}
