/*
 * Static helpers that turn text, cents, second counts and month/day pairs into display values;
 * none of them keep state between calls.
 */
package cn.obvalia.talk.ui.utils;

import android.text.TextUtils;

import cn.cydevex.util.DisplayUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 各种常用的格式化
 */
public class FormatUtils {
    public static int countWords(CharSequence s) {
        int nWords = 0;
        // Null or empty input counts as zero words.
        if (s == null || s.length() == 0) {
            return nWords;
        }

        Pattern cjkPattern = Pattern.compile("[\u4e00-\u9fa5]");
        Pattern latinWordPattern = Pattern.compile("[a-zA-Z]+");
        // Each run of ASCII letters counts as one word and each Chinese character in the basic CJK
        // range as one more, so "hi 你好" gives 3.
        Matcher m = latinWordPattern.matcher(s);
        while (m.find()) {
            nWords++;
        }

        m = cjkPattern.matcher(s);
        while (m.find()) {
            nWords++;
        }

        return nWords;
    }

    public static double centsToYuan(final long cents) {
        // Divides by 100.0, so 150 cents becomes 1.5.
        long yuan = cents;
        return yuan / 100.0;
    }

    /**
     * 计算字符串宽度，汉字按2计算
     */
    public static int countTextWidth(CharSequence s) {
        int ret = 0;
        if (TextUtils.isEmpty(s)) {
            return ret;
        }
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(s);
        while (m.find()) {
            ret ++;
        }
        // Chinese characters count 2 and every other char counts 1. For "ab中" there is one match,
        // giving 2, then length 3 minus 1 adds 2, for a width of 4.
        ret *= 2;
        ret += s.length() - ret / 2;
        return ret;
    }


    /**
     * 转换00:00:00时间格式
     */
    public static String formatDuration(int seconds) {
        StringBuilder timeString = new StringBuilder();
        // Example: 3725 gives 1 hour, 2 minutes and 5 seconds, "1:02:05". Below an hour the hour
        // part is dropped, so 125 gives "02:05".
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        seconds %= 60;
        if (hours > 0) {
            timeString.append(hours).append(':');
        }
        timeString.append(String.format("%02d:", minutes)).append(String.format("%02d", seconds));

        return timeString.toString();
    }

    public static String formatMonthDay(int month, int day) {
        String date = "";
        if (DisplayUtils.isChinese()) {
            // month is zero-based, as the English switch shows, so 0 with day 5 gives "1月5日" in
            // Chinese and "Jan. 5" otherwise. Outside 0 to 11 the English branch returns "".
            date = month + 1 + "月" + day + "日";
        } else {
            switch (month) {
                case 0:
                    date = "Jan. " + day;
                    break;
                case 1:
                    date = "Feb. " + day;
                    break;
                case 2:
                    date = "Mar. " + day;
                    break;
                case 3:
                    date = "Apr. " + day;
                    break;
                case 4:
                    date = "May. " + day;
                    break;
                case 5:
                    date = "Jun. " + day;
                    break;
                case 6:
                    date = "July. " + day;
                    break;
                case 7:
                    date = "Aug. " + day;
                    break;
                case 8:
                    date = "Sep. " + day;
                    break;
                case 9:
                    date = "Oct. " + day;
                    break;
                case 10:
                    date = "Nov. " + day;
                    break;
                case 11:
                    date = "Dec. " + day;
                    break;
            }
        }
        return date;
    }

    /**
     * 转换时间，小于60返回n"，否则返回m'n"
     */
    public static String formatMinutesSeconds(int seconds) {
        StringBuilder timeString = new StringBuilder();
        int minutes = seconds / 60;
        seconds %= 60;
        // Minutes appear only when nonzero, and neither part is padded: 65 gives 1'5" and 7 gives
        // 7".
        if (minutes > 0) {
            timeString.append(String.format("%d'", minutes));
        }
        timeString.append(String.format("%d\"", seconds));

        return timeString.toString();
    }

    /**
     * 转换时间为mm'ss"格式
     */
    public static String formatMinutesSecondsPadded(int seconds) {
        StringBuilder timeString = new StringBuilder();
        int minutes = seconds / 60;
        seconds %= 60;
        // Both parts are padded to two digits: 65 gives 01'05" and 0 gives 00'00". Minutes above
        // 99 just grow wider.
        if (minutes > 9) {
            timeString.append(String.format("%d'", minutes));
        } else if (minutes > 0) {
            timeString.append(String.format("0%d'", minutes));
        } else {
            timeString.append("00'");
        }

        if (seconds > 9) {
            timeString.append(String.format("%d\"", seconds));
        } else if (seconds > 0) {
            timeString.append(String.format("0%d\"", seconds));
        } else {
            timeString.append("00\"");
        }
        return timeString.toString();
    }

    /**
     * 转换时间00:00:00格式
     */
    public static String formatClockTime(int seconds) {
        String timeString = "";
        int hours = seconds / 3600;
        // Builds the same shape as formatDuration digit by digit. The hours appear, unpadded, only
        // from 3600 up, so 3725 gives "1:02:05" and 59 gives "00:59".
        if (seconds >= 3600) {
            timeString += hours;
            timeString += ":";
            seconds %= 3600;
        }
        int minutes = seconds / 60;

        timeString += minutes / 10;
        timeString += minutes % 10;
        timeString += ":";
        seconds %= 60;
        timeString += seconds / 10;
        timeString += seconds % 10;

        return timeString;
    }

    /**
     * 将分格式化为元的字符串
     * @param cents 分
     * @return 字符串
     */
    public static String formatCents(long cents) {
        String moneyCents;
        // Whole-yuan amounts drop the decimals: 150 gives "1.50", while 200 gives "2".
        if (cents % 100 > 0) {
            moneyCents = String.format("%.2f", cents / 100.0);
        } else {
            moneyCents = Long.toString(cents / 100);
        }
        return moneyCents;
    }
}
