package cn.obvalia.talk.ui.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a page when the user leaves the app and comes back: the screen going off or the home and
 * recent-apps keys make it inactive, unlocking the screen makes it active again. Pages note the
 * time and reload on their next resume when they were away long enough.
 */
public class PageDurationTracker {

    public interface BadgeCallback {
        /**
         * The screen went off, or the home or recent-apps key was pressed.
         */
        void onInactive();

        /**
         * The user unlocked the screen.
         */
        void onActive();
    }

    private static final String KEY_REASON = "reason";
    private static final String REASON_HOME_KEY = "homekey";
    private static final String REASON_RECENT_APPS = "recentapps";

    private final Context context;
    private BadgeCallback callback;
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (callback == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                callback.onInactive();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                callback.onActive();
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(KEY_REASON);
                // Other reasons (a dialog or the notification shade closing) keep the page active.
                if (REASON_HOME_KEY.equals(reason) || REASON_RECENT_APPS.equals(reason)) {
                    callback.onInactive();
                }
            }
        }
    };

    public PageDurationTracker(Context context) {
        this.context = context;
    }

    public void setCallback(BadgeCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts listening; a second start before stop does nothing.
     */
    public void start() {
        if (started) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(receiver, filter);
        started = true;
    }

    /**
     * Stops listening; safe to call when not started.
     */
    public void stop() {
        if (!started) {
            return;
        }
        context.unregisterReceiver(receiver);
        started = false;
    }
}
