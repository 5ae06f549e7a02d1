/*
 * Posts and cancels status-bar notifications through the system NotificationManager, keyed by an
 * integer id, so a later show with the same id replaces the earlier one and cancel removes it.
 * show fills in defaults for an empty title and ticker, then decides whether the notification may
 * vibrate and sound.
 */
package cn.obvalia.talk.device;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;

import cn.cydevex.util.AppUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;

public class NotificationHelper {

    public static void cancel(int id) {
        NotificationManager mgr = (NotificationManager) BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(id);
    }

    public static void show(int id, String text, PendingIntent pendingIntent, String title, String ticker, boolean voice) {
        show(id, text, pendingIntent, title, ticker, voice, false);
    }

    public static void show(int id, String text, PendingIntent pendingIntent, String title, String ticker, boolean voice,
                            boolean alwaysAlert) {
        Context context = BaseApplication.getInstance();
        int iconId = BaseApplication.getInstance().getChannelId();

        // An empty title falls back to the app name, and an empty ticker falls back to the body
        // text.
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name);
        }
        if (TextUtils.isEmpty(ticker)) {
            ticker = text;
        }

        Notification notification = new Notification(iconId, ticker, System.currentTimeMillis());

        notification.setLatestEventInfo(context, title, text, pendingIntent);
        // Unless alwaysAlert is set, night time or an active call session clears all defaults so
        // the notification arrives silently; otherwise it vibrates, and it also sounds when voice
        // is true.
        if (!alwaysAlert && (AppUtils.isNightTime() || ServiceLocator.getCallMonitor().getCurrentSession() != null)) {
            notification.defaults = 0;
        } else {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            if (voice) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        // Green light, 500 ms on and 1000 ms off; auto-cancel removes the notification when it is
        // tapped.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = 0xff00ff00;
        notification.ledOnMS = 500;
        notification.ledOffMS = 1000;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);

        notificationManager.notify(id, notification);
    }
}
