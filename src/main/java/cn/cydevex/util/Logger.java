/*
 * Logcat wrapper that tags each line with the calling class and method. debug and verbose are
 * dropped unless setEnabled(true) was called, while info, warn and error always log.
 */
package cn.cydevex.util;

import android.util.Log;

public class Logger {
    private static boolean enabled = false;

    public static void setEnabled(boolean logEnabled) {
        enabled = logEnabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Index 0 of a fresh stack trace is callerTag and index 1 is the public wrapper, so index 2 is
     * the code that called the wrapper. For CacheManager.init, the tag is
     * "demoapp.CacheManager.init". Calling callerTag through any other path would shift that
     * index.
     */
    private static String callerTag() {
        Exception exception = new Exception();
        StackTraceElement[] stacks = exception.getStackTrace();
        String prefix = "demoapp.";
        String res = prefix;
        if (stacks != null && stacks.length > 2) {
            StackTraceElement stack = stacks[2];
            String klass = stack.getClassName();
            int index = klass.lastIndexOf('.');
            if (index > 0) {
                klass = klass.substring(index + 1);
            }
            res = prefix + klass + "." + stack.getMethodName();
        }
        return res;
    }

    public static void warn(String msg) {
        String tag = Logger.callerTag();
        Log.w(tag, msg);
    }

    public static void error(String msg) {
        String tag = Logger.callerTag();
        Log.e(tag, msg);
    }

    public static void verbose(String msg) {
        if (enabled) {
            String tag = Logger.callerTag();
            Log.v(tag, msg);
        }
    }

    public static void debug(String msg) {
        if (enabled) {
            String tag = Logger.callerTag();
            Log.d(tag, msg);
        }
    }

    public static void info(String msg) {
        String tag = Logger.callerTag();
        Log.i(tag, msg);
    }
}
