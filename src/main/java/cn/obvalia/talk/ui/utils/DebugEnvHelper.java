/*
 * Provides a hidden switch between the production (1) and test (2) API environments.
 * installEnvSwitcher makes a view count rapid clicks, and once more than ten arrive without a
 * two-second gap a sheet offers both environments. Choosing one stores the number in the default
 * SharedPreferences, pushes it to ApiClient and, after a delay, starts SplashActivity. The stored
 * value also feeds applyCurrentEnv, which needs no instance and falls back to production when
 * nothing has been saved.
 */
package cn.obvalia.talk.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.SplashActivity;

import java.util.ArrayList;

/**
 * 环境切换助手类
 */
public class DebugEnvHelper {
    private Activity activity;

    public DebugEnvHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Clicks in the current burst. resetClickCountTask sets it back to zero two seconds after the
     * latest click, up to the tenth.
     */
    private int clickCount = 0;

    private Handler handler = new Handler();

    private Runnable resetClickCountTask = new Runnable() {
        @Override
        public void run() {
            Log.d("DebugHelper", "cleared");
            clickCount = 0;
        }
    };

    // 1: production, 2: test
    private String getEnvName(int env) {
        String name = "unknown";
        if (env == 2) {
            name = "test";
        } else if (env == 1) {
            name = "production";
        }
        return name;
    }

    private void showEnvSelectDialog() {
        int currentEnv = getCurrentEnv(activity);

        String title = "当前环境: " + getEnvName(currentEnv);

        ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();

        String prodTitle = getEnvName(1);
        String testTitle = getEnvName(2);

        items.add(new XCEditSheet.SheetItem(1, prodTitle));
        items.add(new XCEditSheet.SheetItem(2, testTitle));

        // Item ids equal the environment numbers, so the chosen id goes straight to switchEnv, and
        // any other id is ignored.
        XCEditSheet.show(activity, title, items, new XCEditSheet.EditSheetListener() {
            @Override
            public void onEditItemSelected(int id) {
                if (id == 1) {
                    switchEnv(1);
                } else if (id == 2) {
                    switchEnv(2);
                }
            }
        });
    }

    private static final String KEY_CURRENT_ENV = "key_current_env";

    public static void applyCurrentEnv(Context context) {
        ApiClient.setEnvironment(getCurrentEnv(context));
    }

    private static int getCurrentEnv(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getInt(KEY_CURRENT_ENV, 1);
    }

    private void saveEnv(int env) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt(KEY_CURRENT_ENV, env).commit();
    }

    private void handleEnvViewClick(View v) {
        Log.d("DebugHelper", "handleEnvViewClick");

        clickCount++;
        // The eleventh click of a burst opens the sheet. Each earlier click cancels and re-posts
        // the reset, so the clicks must come less than two seconds apart. For example, ten clicks
        // one second apart and then an eleventh show the sheet.
        if (clickCount > 10) {
            showEnvSelectDialog();
        } else {
            v.removeCallbacks(resetClickCountTask);
            v.postDelayed(resetClickCountTask, 2000);
        }
    }

    private void switchEnv(int env) {
        String tip = "";
        if (env == 1) {
            tip = "已经切换到" + getEnvName(env) + "环境, 即将重新启动";
        } else if (env == 2) {
            tip = "已经切换到" + getEnvName(env) + "环境, 即将重新启动";
        }

        ToastUtil.showLongToast(tip);

        // Saving must come first because applyCurrentEnv rereads the value from preferences
        // instead of using env.
        saveEnv(env);
        applyCurrentEnv(activity);

        // Waits 3 s so the long toast can be read, then asks DisplayUtils to start SplashActivity
        // with a further 1500 ms delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DisplayUtils.startActivityDelayed(activity, SplashActivity.class, 1500);
            }
        }, 3000);
    }

    public void installEnvSwitcher(View view) {
        Log.d("DebugHelper", "installEnvSwitcher" + view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEnvViewClick(v);
            }
        });
    }
}
