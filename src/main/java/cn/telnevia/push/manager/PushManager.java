/*
 * Owns the app-process side of push: init stores configuration, derives per-package broadcast
 * action names and a log tag, and, unless disabled in preferences, binds to PushService. Once
 * bound, onServiceConnected wraps the binder as a PushCommand, starts the service and replays any
 * saved foreground notification; tryStart, isRunning, startForeground and stopForeground then go
 * through that command. All state lives in static fields or the single INSTANCE, and init must run
 * before anything that reads prefs or app.
 */
package cn.telnevia.push.manager;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import cn.telnevia.push.ipc.PushCommand;
import cn.telnevia.push.service.PushLog;
import cn.telnevia.push.service.PushService;

/**
 * The enum's one constant is the ServiceConnection passed to bindService, so connection callbacks
 * land on INSTANCE and set its command.
 */
public enum PushManager implements ServiceConnection {
    INSTANCE;
    public static Application app;
    public static String appId;
    public static String appKey;
    public static String appVer;
    public static String baseUrl;
    public static String logTag;
    /* also write logs to file */
    public static boolean debug;

    /* actions */
    private static String startAction;
    private static String stopAction;
    private static String clientIdAction;
    private static String brokenAction;
    private static String heartbeatAction;
    private static String pushAction;

    private static SharedPreferences prefs;
    PushCommand command = null;
    private static long lastId;
    /**
     * notifyId and notification remember the last foreground request so it can be reapplied after
     * a connection; a notifyId of 0 means none is stored.
     */
    private static int notifyId;
    private static Notification notification;

    public static String getStartAction() {
        return startAction;
    }

    /**
     * The values are stored even when the service is not bound yet, so onServiceConnected can pass
     * them on later; an id of 0 or a null notification is ignored because 0 marks "none".
     */
    public static void startForeground(int id, Notification notification) {
        if (id == 0 || notification == null) return;
        PushLog.log("startForeground, notifyId: " + id);
        PushManager.notifyId = id;
        PushManager.notification = notification;
        if (INSTANCE.command != null) {
            try {
                INSTANCE.command.startForeground(id, notification);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getStopAction() {
        return stopAction;
    }

    public static String getClientIdAction() {
        return clientIdAction;
    }

    public static String getBrokenAction() {
        return brokenAction;
    }

    public static String getHeartbeatAction() {
        return heartbeatAction;
    }

    public static String getPushAction() {
        return pushAction;
    }

    /* strictly increasing, at least the current time in millis */
    public static long nextId() {
        // Example: with lastId 1000 and the clock at 999 the result is 1001; with the clock at
        // 5000 it jumps to 5000.
        lastId = Math.max(lastId + 1, System.currentTimeMillis());
        return lastId;
    }

    public static void stopForeground() {
        // Clearing the stored pair first means a later reconnect will not raise the notification
        // again.
        if (notifyId != 0) {
            notifyId = 0;
            notification = null;
            if (INSTANCE.command != null) {
                try {
                    INSTANCE.command.stopForeground(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isEnabled() {
        return prefs.getBoolean("status", true);
    }

    /**
     * Three outcomes: already running sends a forced heartbeat and returns false; bound but
     * stopped calls start and returns true; not bound records the enabled flag and returns whether
     * bindService accepted, with the actual start deferred to onServiceConnected.
     */
    public boolean tryStart() {
        PushLog.log("try start");
        if (isRunning()) {
            PushLog.log("push has started");
            try {
                command.heartbeat();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            if (command != null) {
                try {
                    command.start();
                    return true;
                } catch (RemoteException e) {
                    // ignored, reported as not started
                }
            } else {
                prefs.edit().putBoolean("status", true).commit();
                return app.bindService(new Intent(app, PushService.class), this, Context.BIND_AUTO_CREATE);
            }
        }
        return false;
    }

    public static void init(
            Application app,
            String appId,
            String appVer,
            String appKey,
            String baseUrl
    ) {
        PushManager.app = app;
        PushManager.appId = appId;
        PushManager.appVer = appVer;
        PushManager.appKey = appKey;

        // Example: a base URL ending in "api" gains a trailing "/"; for package a.b.app the log
        // tag becomes "xc_push_app" and the start action "a.b.app.push.start".
        if (!baseUrl.endsWith("/")) baseUrl += "/";
        PushManager.baseUrl = baseUrl;
        String pkgName = app.getPackageName();
        int i = pkgName.lastIndexOf('.');
        if (i > 0) {
            logTag = "xc_push_" + pkgName.substring(i + 1);
        } else {
            logTag = "xc_push_" + pkgName;
        }
        PushLog.log("appId: " + appId + ", appVer: " + appVer);

        startAction = pkgName + ".push.start";
        stopAction = pkgName + ".push.stop";
        clientIdAction = pkgName + ".push.client_id";
        brokenAction = pkgName + ".push.broken";
        heartbeatAction = pkgName + ".push.heartbeat";
        pushAction = pkgName + ".push.push";

        prefs = app.getSharedPreferences("push", Context.MODE_PRIVATE);

        if (isEnabled()) {
            PushLog.log("start ret: " + INSTANCE.tryStart());
        }
    }

    public boolean isRunning() {
        boolean result = false;
        if (command != null) {
            try {
                result = command.isRunning();
            } catch (RemoteException e) {
                // ignored, reported as not running
            }
        }
        return result;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        command = PushCommand.PushCommandStub.asInterface(service);
        PushLog.log("push service connected");
        try {
            command.start();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Replays the stored foreground request; with none stored, notifyId is 0 and
        // startForeground returns at once.
        startForeground(notifyId, notification);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        PushLog.log("push service disconnected");
        // isRunning asks the previous command; if that call fails it reports not running and no
        // rebind is made.
        if (isRunning() && app != null) {
            // reconnect to command service
            app.bindService(new Intent(app, PushService.class), this, Context.BIND_AUTO_CREATE);
        }
    }
}
