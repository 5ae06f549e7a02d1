/*
 * Keeps the app in the foreground during a call by showing an ongoing notification as soon as the
 * service is created and removing it when the service is destroyed. Tapping the notification opens
 * the call activity through NotificationIntents. The service keeps no call state; binding returns
 * a plain Binder with no methods of its own.
 */
package cn.obvalia.talk.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.ui.utils.NotificationIntents;

/**
 * 电话服务，将当前应用保持在前台
 */
public class CallService extends Service {

    /**
     * Builds the notification from application-level resources, so it does not depend on this
     * service's own context. The same constant is used for the pending intent's request code and
     * the foreground notification id.
     */
    public void showForegroundNotification() {
        Context context = BaseApplication.getInstance();
        // The small icon resource id is whatever BaseApplication.getChannelId returns.
        int iconResId = BaseApplication.getInstance().getChannelId();
        String contentTitle = context.getString(AppResources.StringRes.app_name);
        String contentText = context.getString(AppResources.StringRes.call_session_status_in_call);

        PendingIntent pendingIntent = NotificationIntents.createPendingIntent(1441120616,
                NotificationIntents.ActivityType.kCallActivity, null);
        Notification notification = new Notification(iconResId, contentText, System.currentTimeMillis());
        notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
        // Ongoing, no-clear and foreground flags keep the user from swiping the notification away
        // while the call runs.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        Logger.info("content: " + contentText);
        // Promotes the service to the foreground with the same id, so a later stopForeground(true)
        // removes this exact notification.
        startForeground(1441120616, notification);
    }

    /**
     * Plain Binder returned to binding clients; it carries no interface, so binding serves only to
     * keep the service alive.
     */
    private Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Showing the notification in onCreate ties it to the service's lifetime rather than to
        // each start request.
        showForegroundNotification();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true removes the notification as well as leaving foreground state.
        stopForeground(true);
    }
}
