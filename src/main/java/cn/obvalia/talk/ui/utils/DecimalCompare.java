/*
 * Compares two doubles after scaling each by 10^scale and truncating to int. For example, scale 2
 * turns 1.234 and 1.239 into 123, so they compare equal.
 */
package cn.obvalia.talk.ui.utils;

/**
 * 按指定小数位数比较两个小数
 */
public class DecimalCompare {
    public static int compareScaled(int scale, double lhs, double rhs) {
        if (scale < 0) {
            scale = 0;
        }

        int realL = (int) (lhs * Math.pow(10.0, scale));
        int realR = (int) (rhs * Math.pow(10.0, scale));
        if (realL > realR) {
            return 1;
        } else if (realL < realR) {
            return -1;
        } else {
            return 0;
        }
    }
}
