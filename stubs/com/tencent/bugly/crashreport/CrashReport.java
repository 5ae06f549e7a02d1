// Stand-in for Tencent Bugly crash reporting (com.tencent.bugly.crashreport), whose AAR can't load
// here. A plain stand-in: it keeps the settings it is given, logs them and sends nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    private static final String TAG = "CrashReport";

    public static void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        Log.i(TAG, "init " + appId + (strategy == null ? "" : " channel " + strategy.appChannel
                + " version " + strategy.appVersion));
    }

    public static void setUserId(String id) {
        Log.i(TAG, "user " + id);
    }

    public static class UserStrategy {
        private String appChannel;
        private String appVersion;

        public UserStrategy(Context context) {
        }

        public UserStrategy setAppChannel(String channel) {
            appChannel = channel;
            return this;
        }

        public UserStrategy setAppVersion(String version) {
            appVersion = version;
            return this;
        }
    }
}
