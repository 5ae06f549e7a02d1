/*
 * Stateless static helpers that each read what they need from the Context or Activity passed in:
 * unit conversion through DisplayMetrics, screen and system bar sizes, soft keyboard control,
 * locale and SDK checks, process and device identity, vibration, and starting activities or
 * broadcasts. Many public methods are aliases that only delegate to one implementation, so a
 * change made in dpToPx, hideKeyboard, showKeyboard, isChinese or isSdkAtLeast reaches all of
 * their aliases. Failures from missing system services or unhandled intents are mostly absorbed by
 * returning a neutral value or logging through Logger.
 */
package cn.cydevex.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Screen, unit, keyboard, locale and device helpers.
 */
@SuppressWarnings("unused")
public class DisplayUtils {

    // ---- units ----

    /**
     * dp to pixels, rounded to the nearest pixel: 10dp at density 1.5 gives 15.
     */
    public static int dpToPx(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel; for a
        // negative dp the cast truncates toward zero, so -10dp at density 1.5 gives -14.
        return (int) (dp * density + 0.5f);
    }

    /**
     * This alias and the five after it all delegate to dpToPx and add nothing.
     */
    public static int dipToPx(float dp, Context context) {
        return dpToPx(dp, context);
    }

    public static int dip2px(float dp, Context context) {
        return dpToPx(dp, context);
    }

    public static int dp2px(float dp, Context context) {
        return dpToPx(dp, context);
    }

    public static int dp(float dp, Context context) {
        return dpToPx(dp, context);
    }

    public static int dipToPixel(float dp, Context context) {
        return dpToPx(dp, context);
    }

    public static int toPixels(float dp, Context context) {
        return dpToPx(dp, context);
    }

    public static float pxToDp(float px, Context context) {
        // No rounding: 15px at density 1.5 gives 10.0.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int sp2px(float sp, Context context) {
        // scaledDensity also carries the user's font scale, so 14sp at scaledDensity 2.0 gives
        // (int) 28.5 = 28.
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scaledDensity + 0.5f);
    }

    // ---- screen ----

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no such dimension, and the method then
        // reports 0 instead of throwing.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    /**
     * With a translucent status bar the content would slide under it, so the content root gets the
     * status bar height as top padding. Without one the padding is cleared.
     */
    public static void adjustForStatusBar(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Nothing to pad before the content view has been set.
        if (content == null || content.getChildCount() == 0) {
            return;
        }
        View root = content.getChildAt(0);
        // Only the window flag is checked, so a status bar made translucent some other way counts
        // as opaque here.
        boolean translucent = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        int top = translucent ? getStatusBarHeight(activity) : 0;
        // Only the top padding changes, and the other three sides are kept.
        root.setPadding(root.getPaddingLeft(), top, root.getPaddingRight(), root.getPaddingBottom());
    }

    public static boolean isTablet() {
        // Uses the system configuration, not the Context of any activity.
        int size = Resources.getSystem().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Both large and xlarge layouts count as tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // ---- keyboard ----

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            // Falls back to the decor view so that a window token is still available when nothing
            // has focus.
            focus = activity.getWindow().getDecorView();
        }
        hideKeyboard(focus, activity);
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null view or missing service makes this a no-op.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftInput(Activity activity) {
        hideKeyboard(activity);
    }

    public static void showKeyboard(View view, Context context) {
        // Focus is requested first so that the view is focused when the soft input is asked for.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showSoftInput(View view, Context context) {
        showKeyboard(view, context);
    }

    // ---- locale ----

    public static boolean isChinese() {
        // Compares only the language code, so zh-CN and zh-TW are both true.
        return "zh".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }

    public static boolean isChineseLanguage() {
        return isChinese();
    }

    public static boolean isChineseLocale() {
        return isChinese();
    }

    // ---- system version ----

    public static boolean isSdkAtLeast(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    public static boolean isSdkVersionAtLeast(int version) {
        return isSdkAtLeast(version);
    }

    /**
     * KitKat (19) and later.
     */
    public static boolean isModernDevice() {
        return isSdkAtLeast(Build.VERSION_CODES.KITKAT);
    }

    // ---- device ----

    /**
     * Compares this pid's process name with the package name.
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // The list can be null, which is handled below by returning false.
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        int myPid = android.os.Process.myPid();
        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid) {
                    // The first entry with this pid decides; any process name other than the
                    // package name returns false.
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        return false;
    }

    /**
     * ANDROID_ID when the system has one of at least 8 characters, else a random UUID without
     * dashes. The caller keeps the value.
     */
    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Falls back when the id is null, shorter than 8 characters or equal to the one listed
        // value; the fallback is new on every call, so callers must store the result.
        if (id == null || id.length() < 8 || "9774d56d682e549c".equals(id)) {
            // A random UUID with its dashes removed leaves 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
        }
        return id;
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            // Empty string when there is no wifi service or connection info.
            return info == null ? "" : info.getMacAddress();
        } catch (Exception e) {
            Logger.warn(e.toString());
            return "";
        }
    }

    public static boolean hasCamera(int facing) {
        // facing is compared against Camera.CameraInfo.facing; one CameraInfo object is refilled
        // for each camera index.
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty pattern vibrates one second on, one second off; repeat is the pattern index to
     * repeat from, or -1 for once.
     */
    public static void vibrate(long[] pattern, int repeat, Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            return;
        }
        if (pattern == null || pattern.length == 0) {
            // With repeat 0 this default pattern loops until cancelVibrate is called.
            pattern = new long[]{1000, 1000};
        }
        vibrator.vibrate(pattern, repeat);
    }

    public static void cancelVibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    // ---- intents ----

    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK lets the install start from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openAppStore(Context context) {
        // When no app handles the market scheme, the exception below is logged and nothing opens.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn(e.toString());
        }
    }

    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn(e.toString());
        }
    }

    /**
     * Finishes the activity and starts cls as a fresh task after delayMs.
     */
    public static void startActivityDelayed(final Activity activity, Class<?> cls, long delayMs) {
        // The application context is used because the activity is finished before the delayed
        // start runs.
        final Context appContext = activity.getApplicationContext();
        final Intent intent = new Intent(appContext, cls);
        // CLEAR_TASK together with NEW_TASK clears the existing task, so cls becomes the only
        // activity in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.finish();
        // A handler on the main looper runs the start on the main thread wherever this was called
        // from.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                appContext.startActivity(intent);
            }
        }, delayMs);
    }

    /**
     * Asks the launcher for a home-screen shortcut named appName that opens cls; the channel id
     * goes with the launch intent.
     */
    public static void createShortcut(Context context, int channelId, Class<?> cls, String appName) {
        Intent launch = new Intent(context.getApplicationContext(), cls);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launched activity can read the channel under the extra key channel_id.
        launch.putExtra("channel_id", channelId);

        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        // Asks the launcher not to add a second copy if the shortcut already exists.
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, context.getApplicationInfo().icon));
        context.sendBroadcast(shortcut);
    }
}
