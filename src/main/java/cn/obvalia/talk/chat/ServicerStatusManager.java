/*
 * Tracks this servicer's online, busy or offline status and keeps it in step with preferences, the
 * EventBus, the server and a foreground notification. Every change goes through setStatus, which
 * saves the status, posts kStatusUpdateEvent, reports to the server and refreshes the
 * notification, in that order. Status changes come from server pushes, from calls or broadcasts
 * (via EventBus events), and from the public flag setters. Busy is never saved, and pushes cannot
 * set it. start must be called once to load the saved status and register the listeners.
 */
package cn.obvalia.talk.chat;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import cn.cydevex.EnumHolder;
import cn.cydevex.account.AccountManager;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.broadcast.DirectBroadcastingRoomManager;
import cn.obvalia.talk.call.CallEvent;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.message.PushDispatcher;
import cn.obvalia.talk.receiver.PushReceiver;
import cn.obvalia.talk.ui.utils.NotificationIntents;
import cn.telnevia.push.manager.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicerStatusManager implements AccountManager.OnUserChangeListener, PushDispatcher.PushListener {

    /**
     * Becomes null after reset until the next setStatus.
     */
    private ServicerStatus status = ServicerStatus.kOffline;

    /**
     * Does nothing when the status is unchanged, so no save, event, report or notification update
     * happens.
     */
    private void setStatus(ServicerStatus status) {
        if (this.status == status) {
            return;
        }
        this.status = status;
        saveStatus();
        postStatusEvent();
        refreshNotification();
    }

    /**
     * A saved kBusy is turned into kOnline. Because the field starts at kOffline, loading a saved
     * offline status hits the early return in setStatus, and nothing is posted or reported.
     */
    private void loadStatus() {
        ServicerStatus status = ServicerStatus.fromValue(ServiceLocator.getPrefs().getInt(
                "ServicerStatusManager.status", ServicerStatus.kOffline.getValue()));
        if (ServicerStatus.kBusy == status) {
            status = ServicerStatus.kOnline;
        }
        setStatus(status);
    }

    /**
     * Busy is left out, so the preference keeps the last online or offline value.
     */
    private void saveStatus() {
        if (ServicerStatus.kBusy != this.status) {
            ServiceLocator.getPrefs().edit().putInt("ServicerStatusManager.status",
                    this.status.getValue()).apply();
        }
    }

    /**
     * Setting status to null makes the following setStatus(kOffline) in resetAndOffline pass its
     * equality check. Clearing reportedStatus lets that change be reported again.
     */
    private void reset() {
        reportedStatus = null;
        status = null;
        if (mStatusRequest != null) {
            mStatusRequest.cancel();
            mStatusRequest = null;
        }
    }

    private boolean isBusyOrCalling() {
        // True while a call exists or this client hosts a live broadcast.
        return (ServiceLocator.getCallMonitor().getCurrentSession() != null) ||
                ServiceLocator.getMessageService().isBroadcasting();
    }

    /**
     * The foreground notification is shown only when the login is valid, the account's privilege
     * is kAuditThrough and the status is not offline; otherwise foreground mode is stopped.
     */
    private void refreshNotification() {
        boolean isLogin = !ServiceLocator.getHttpClient().isLoginExpired();
        if (!isLogin || ServiceLocator.getServicerAccount().getPrivilege() !=
                AuditStatus.kAuditThrough || ServicerStatus.kOffline == status) {
            PushManager.stopForeground();
            return;
        }
        showNotification();
    }

    public enum StatusEvent {
        kStatusUpdateEvent,
    }

    /**
     * Reports to the server right after posting, so every status change also starts a report.
     */
    private void postStatusEvent() {
        EnumHolder holder = new EnumHolder(StatusEvent.kStatusUpdateEvent);
        de.greenrobot.event.EventBus.getDefault().post(holder);
        reportStatus();
    }

    private void reportAndRefresh() {
        reportStatus();
        refreshNotification();
    }

    private ServicerStatus reportedStatus;

    private HttpTask mStatusRequest;

    /**
     * reportedStatus holds the value sent by the request in flight and is cleared when that
     * request finishes, so the same status is not sent twice while a request is pending. Online
     * without a push connection is sent as offline, and the real value is added. Example: status
     * kOnline with push down sends status 3 and real_status 1. Any earlier request is cancelled
     * before the new one starts.
     */
    private void reportStatus() {
        Logger.info("mStatus: " + status);
        if (ServiceLocator.getHttpClient().isLoginExpired() || status == reportedStatus) {
            return;
        }

        reportedStatus = status;

        if (ServicerStatus.kOnline == status && !PushReceiver.isConnected()) {
            Logger.info("can't report online status when push not connect");
            reportedStatus = ServicerStatus.kOffline;
        }
        if (mStatusRequest != null) {
            mStatusRequest.cancel();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("status", reportedStatus.getValue());
            if (status != reportedStatus) {
                json.put("real_status", status.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mStatusRequest = ApiClient.post("/status/setuserstatus", json, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                reportedStatus = null;
                mStatusRequest = null;
            }
        });
    }

    /**
     * Loads the saved status before the listeners are registered.
     */
    public void start() {
        this.loadStatus();
        de.greenrobot.event.EventBus.getDefault().register(this);
        PushDispatcher.registerListener(PushDispatcher.PushType.kServicerStatus, this, this);
        ServiceLocator.getHttpClient().addUserChangeListener(this);
    }

    /**
     * Busy pushes are ignored, as are online pushes while the local status is busy. A missing
     * status field reads as 0, which fromValue maps to kOnline.
     */
    @Override
    public void onPush(PushDispatcher.PushType type, int action, JSONObject data) {
        if (type == PushDispatcher.PushType.kServicerStatus) {
            int newStatus = data.optInt("status");
            Logger.info("handlePushMessageSetStatus, status: " + newStatus);
            if (newStatus == ServicerStatus.kBusy.getValue()) {
                Logger.error("can't push busy status");
                return;
            } else if (status == ServicerStatus.kBusy &&
                    newStatus == ServicerStatus.kOnline.getValue()) {
                Logger.error("can't push online status when local status is busy");
                return;
            }
            this.setStatus(ServicerStatus.fromValue(newStatus));
        }
    }

    /**
     * When not forced offline, a call in progress or a live broadcast makes the status busy
     * instead of online.
     */
    public void setStatusFromFlag(boolean offFlag) {
        if (offFlag) {
            setStatus(ServicerStatus.kOffline);
        } else if (!isBusyOrCalling()) {
            setStatus(ServicerStatus.kOnline);
        } else {
            setStatus(ServicerStatus.kBusy);
        }
    }

    @Override
    public void onUserChanged() {
        reportStatus();
    }

    /**
     * Only moves between online and busy; an offline status is left unchanged either way.
     */
    public void setBusyFromFlag(boolean busyFlag) {
        if (busyFlag) {
            if (ServicerStatus.kOnline == status) {
                setStatus(ServicerStatus.kBusy);
            }
        } else if (ServicerStatus.kBusy == status) {
            setStatus(ServicerStatus.kOnline);
        }
    }

    public void resetAndOffline() {
        reset();
        setStatus(ServicerStatus.kOffline);
    }

    public ServicerStatus getStatus() {
        return status;
    }

    public boolean isOffline() {
        return (ServicerStatus.kOffline == status);
    }

    public boolean isBusy() {
        return status == ServicerStatus.kBusy;
    }

    /**
     * The ticker text is online by default; busy takes precedence, and otherwise a push connection
     * that is down shows offline. The ongoing and no-clear flags keep the notification from being
     * swiped away while foreground mode runs.
     */
    public void showNotification() {
        Context appContext = BaseApplication.getInstance();
        int icon = BaseApplication.getInstance().getChannelId();
        String title = appContext.getString(AppResources.StringRes.servicer_app_name);
        String tickerText = appContext.getString(AppResources.StringRes.notification_status_online);
        if (ServicerStatus.kBusy == status) {
            tickerText = appContext.getString(AppResources.StringRes.notification_status_busy);
        } else if (!PushReceiver.isConnected()) {
            tickerText = appContext.getString(AppResources.StringRes.notification_status_offline);
        }
        PendingIntent pendingIntent = null;
        pendingIntent = NotificationIntents.createPendingIntent(PUSH_NOTIFICATION_ID,
                NotificationIntents.ActivityType.kNone, null);

        Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
        notification.setLatestEventInfo(appContext,
                title, tickerText, pendingIntent);
        notification.flags = Notification.FLAG_ONGOING_EVENT |
                Notification.FLAG_FOREGROUND_SERVICE;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        Logger.info("content: " + tickerText);
        PushManager.startForeground(PUSH_NOTIFICATION_ID, notification);
    }

    /**
     * Called by EventBus on the main thread. Call and broadcast events recompute busy; privilege
     * updates refresh only the notification; push connection changes both report and refresh.
     */
    public void onEventMainThread(EnumHolder holder) {
        if (CallEvent.kReceivedCall == holder.getEnumValue() ||
                CallEvent.kSessionUpdate == holder.getEnumValue() ||
                DirectBroadcastingRoomManager.BroadcastAction.kDirectBroadcastingAction == holder.getEnumValue()) {
            setBusyFromFlag(isBusyOrCalling());
        } else if (ServicerProfile.ServicerEventType.kServicerPrivilegeUpdate ==
                holder.getEnumValue()) {
            refreshNotification();
        } else if (PushReceiver.PushStateEvent.kPushConnectStateChange == holder.getEnumValue()) {
            reportAndRefresh();
        }
    }

    /**
     * The same id is used for the pending intent and for startForeground.
     */
    private static final int PUSH_NOTIFICATION_ID = 1440816149;
}
