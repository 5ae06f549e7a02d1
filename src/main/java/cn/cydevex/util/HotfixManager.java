/*
 * Sets up Sophix hot patching in the main process only and applies patches by ending the process
 * when the user is unlikely to notice. init checks the process; setup then registers activity
 * counting and a screen-off receiver, initializes SophixManager with the app version name, and
 * queries for a patch. When Sophix reports a status needing relaunch, relaunchPending is set. The
 * process is killed at once if the screen is off or no activity exists; otherwise it is killed
 * when the last activity is destroyed or the screen next turns off. Without a pending relaunch,
 * those same moments trigger a patch query, limited to one per two minutes.
 */
package cn.cydevex.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;

import java.util.List;

public class HotfixManager {
    private static HotfixManager instance = null;
    /**
     * Created minus destroyed activities; it is only updated from API 14, so on older devices it
     * stays 0.
     */
    private int activityCount = 0;
    private Application application;
    /**
     * Once set, the next screen-off or last activity destroyed kills the process instead of
     * querying.
     */
    private boolean relaunchPending = false;
    private long lastQueryTime = 0;

    private HotfixManager(Application application) {
        this.application = application;
    }

    /**
     * Version name, or "unknown" when it is missing, empty or the lookup throws.
     */
    private static String getAppVersion(Context context) {
        String result = "unknown";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            if (info != null && info.versionName != null && info.versionName.length() > 0) {
                result = info.versionName;
            }
        } catch (Exception e) {
            Log.e("HotfixManager", "error to get app version" + e.toString());
        }
        return result;
    }

    /**
     * Outside the main process it returns before creating an instance, so Sophix and the listeners
     * exist only there.
     */
    public static void init(Application application) {
        if (!isMainProcess(application)) {
            return;
        }
        instance = new HotfixManager(application);
        instance.setup();
    }

    private void setup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.registerActivityCallbacks(application);
        }
        this.registerScreenOffReceiver();

        String version = getAppVersion(application);
        SophixManager.getInstance()
                .setContext(application)
                .setAppVersion(version)
                .setAesKey(null)
                .setEnableDebug(false)
                .setPatchLoadStatusStub(new PatchLoadStatusListener() {
                    @Override
                    public void onLoad(final int mode, final int code, final String info, final int handleId) {
                        // Code 12 kills now only if the screen is off or no activity is counted;
                        // below API 14 the count stays 0, so it kills at once there.
                        if (code == 1) {
                            Log.d("HotfixManager", "Hotfix, sophix load success:" + code + " info: " + info);
                        } else if (code == 12) {
                            Log.d("HotfixManager", "Hotfix, sophix load need relauch" + code + " info: " + info);
                            relaunchPending = true;
                            if (!isScreenOn(application) || activityCount == 0) {
                                Log.d("HotfixManager", "Hotfix, sophix relaunch as activityCount == 0 or screen is off");
                                killProcess();
                            }
                        } else if (code == 13) {
                            SophixManager.getInstance().cleanPatches();
                            Log.e("HotfixManager", "Hotfix, sophixError:" + code + " info: " + info);
                        } else {
                            Log.d("HotfixManager", "Hotfix, sophixStatus:" + code + " info: " + info);
                        }
                    }
                }).initialize();

        this.queryPatch();
    }

    private void queryPatch() {
        long now = System.currentTimeMillis();
        // With a query at time t, a trigger at t+60 s is skipped and one at t+130 s queries again;
        // a lastQueryTime of 0 lets the first one through.
        if (now - lastQueryTime > 120 * 1000) { //2 min
            lastQueryTime = now;
            SophixManager.getInstance().queryAndLoadNewPatch();
            Log.d("HotfixManager", "Hotfix, query sophix patch");
        }
    }

    private static boolean isScreenOn(Application application) {
        PowerManager powerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        // isInteractive from API 20, isScreenOn before that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
    }

    private static void killProcess() {
        SophixManager.getInstance().killProcessSafely();
    }

    /**
     * Finds this pid among the running processes and compares its name with the package name,
     * ignoring case. Any missing data gives false, and init then does nothing.
     */
    private static boolean isMainProcess(Application application) {
        ActivityManager am = ((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE));
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            String mainProcessName = application.getPackageName();
            int myPid = android.os.Process.myPid();
            if (processInfos != null) {
                for (int i = 0; i < processInfos.size(); i++) {
                    if (processInfos.get(i).pid == myPid) {
                        String processName = processInfos.get(i).processName;
                        return processName != null && processName.equalsIgnoreCase(mainProcessName);
                    }
                }
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerActivityCallbacks(Application application) {
        // Only create and destroy are counted. Reaching 0 either kills the process for a pending
        // patch or queries for a new one.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                super.onActivityCreated(activity, savedInstanceState);
                ++activityCount;
            }

            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                --activityCount;
                if (activityCount == 0 && relaunchPending) {
                    Log.d("HotfixManager", "Hotfix, all activities destroyed, relaunch app and patch!");
                    killProcess();
                } else if (activityCount == 0) {
                    queryPatch();
                }
            }
        });
    }

    private void registerScreenOffReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        application.registerReceiver(new ScreenOffReceiver(), intentFilter);
    }

    /**
     * No-op callbacks, so the subclass above overrides only the two it needs.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Kills the process for a pending patch, otherwise queries, subject to the two-minute limit.
     */
    private class ScreenOffReceiver extends BroadcastReceiver {
        private ScreenOffReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (relaunchPending) {
                    Log.d("HotfixManager", "Hotfix, screen off and relaunch for patch");
                    killProcess();
                } else {
                    queryPatch();
                }
            }
        }
    }
}
