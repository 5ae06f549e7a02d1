/*
 * Shows and updates an ongoing notification with play/pause and close buttons for a voice clip
 * handled by the shared VoicePlayer. showNotification stores the title, info and uri. It decides
 * from the player's status and current uri whether to register itself as a status listener for
 * that uri, then fills one reused RemoteViews and Notification and posts them under a fixed id. As
 * a listener it posts again on playing or pause and cancels on idle, but only while the player
 * reports a listener count of one. Button taps are delivered as broadcasts carrying a
 * "voice_controller" extra.
 */
package cn.obvalia.talk.ui.widget.voice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.ImageResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.core.BaseApplication;

public class VoiceNotificationController implements
        VoicePlayer.StatusListener {
    /**
     * Created lazily, once, by getInstance.
     */
    private static VoiceNotificationController instance;
    private static final Object lock = new Object();
    /**
     * A single fixed id, so each show replaces the same notification and cancel removes it.
     */
    private static int notificationId = -10000;
    /**
     * Resolved when the class is initialized, so BaseApplication.getInstance() must already return
     * the application by then.
     */
    private static NotificationManager notificationManager = (NotificationManager) BaseApplication
            .getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    private VoicePlayer player = VoicePlayer.getInstance();

    private String uri;
    private String info;

    private Notification notification;
    private RemoteViews remoteViews;

    private String title;

    /**
     * The check and the creation happen under lock, so concurrent first callers share one
     * instance.
     */
    public static VoiceNotificationController getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new VoiceNotificationController();
            }
        }
        return instance;
    }

    @Override
    public void onStatusChanged(PlaybackState status) {
        switch (status) {
            case kPlaying:
            case kPause:
                // Posts again with the stored title, info and uri, so the button icon follows the
                // new state. This happens only when the player reports exactly one listener; with
                // a count of 2 nothing is posted.
                if (player.getListenerCount() == 1) {
                    showNotification(title, info, uri);
                }
                break;
            case kIdle:
                // Uses the same count-of-one rule as above, so the notification is cancelled on
                // idle only in that case.
                if (player.getListenerCount() == 1) {
                    cancelNotification();
                }
                break;
            default:
                break;
        }
    }

    public void showNotification(String title, String info, String uri) {
        this.uri = uri;
        this.title = title;
        this.info = info;

        boolean isPlaying;

        // The same uri while playing registers and shows the pause icon. The same uri in any other
        // status (the preparing branch and the next one act the same way) registers and shows the
        // play icon. A different uri unregisters and shows the play icon.
        if (player.getStatus() == PlaybackState.kPlaying
                && player.getUri().equals(uri)) {
            player.registerOnStatusChangedListener(this.uri, this);
            isPlaying = true;
        } else if (player.getStatus() == PlaybackState.kPreparing
                && player.getUri().equals(uri)) {
            player.registerOnStatusChangedListener(this.uri, this);
            isPlaying = false;
        } else if (player.getUri().equals(uri)) {
            player.registerOnStatusChangedListener(this.uri, this);
            isPlaying = false;
        } else {
            player.unregisterOnStatusChangedListener(this.uri, this);
            isPlaying = false;
        }

        int playIcon = isPlaying ? ImageResources.notify_pause
                : ImageResources.notify_play;

        // Built once and reused; later calls only change the images, texts and click intents on
        // it.
        if (remoteViews == null) {
            remoteViews = new RemoteViews(BaseApplication.getInstance()
                    .getPackageName(),
                    LayoutResources.view_voice_system_control);
            remoteViews.setImageViewResource(IdResources.imvLogo, BaseApplication.getInstance().getPlatformId());
        }

        if (notification == null) {
            notification = new Notification();
            notification.icon = BaseApplication.getInstance().getChannelId();
            notification.contentView = remoteViews;
            // FLAG_NO_CLEAR keeps "clear all" from removing the notification, so it goes away
            // through cancelNotification.
            notification.flags |= Notification.FLAG_NO_CLEAR;
        }

        remoteViews.setImageViewResource(IdResources.imvLogo, BaseApplication
                .getInstance().getChannelId());
        remoteViews.setImageViewResource(IdResources.imvController, playIcon);
        remoteViews.setTextViewText(IdResources.tvAudioTitle, title);
        remoteViews.setTextViewText(IdResources.tvAudioInfo, info);

        // The controller button sends pause while playing and play otherwise. All three
        // PendingIntents use request code 0 and flags 0 and are told apart by their intent
        // actions.
        PendingIntent playContinueIntent = null;
        if (isPlaying) {
            Intent pauseIntent = new Intent("cn.obvalia.talk.ui.widget.voice.pause");
            pauseIntent.putExtra("voice_controller", "pause");
            playContinueIntent = PendingIntent.getBroadcast(BaseApplication
                    .getInstance(), 0, pauseIntent, 0);
        } else {
            Intent playIntent = new Intent("cn.obvalia.talk.ui.widget.voice.play");
            playIntent.putExtra("voice_controller", "play");
            playContinueIntent = PendingIntent.getBroadcast(BaseApplication
                    .getInstance(), 0, playIntent, 0);
        }

        Intent closeIntent = new Intent("cn.obvalia.talk.ui.widget.voice.close");
        closeIntent.putExtra("voice_controller", "close");
        PendingIntent closeIntentPending = PendingIntent.getBroadcast(BaseApplication
                .getInstance(), 0, closeIntent, 0);

        remoteViews.setOnClickPendingIntent(IdResources.imvController,
                playContinueIntent);
        remoteViews.setOnClickPendingIntent(IdResources.imvClose,
                closeIntentPending);

        // Notifying again with the same id updates the posted notification in place.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Cancels the notification and unregisters using the uri stored by the last showNotification
     * call; before any show, that uri is null.
     */
    public void cancelNotification() {
        notificationManager.cancel(notificationId);
        player.unregisterOnStatusChangedListener(uri, this);
    }
}
