/*
 * Runs the push connection in the service process: onCreate starts a MessageThread, registers a
 * receiver for heartbeat and connectivity broadcasts, and schedules a repeating alarm that starts
 * this service again. The binder field is what PushManager drives; its start and stop flip the
 * shared started flag, broadcast the start or stop action and wake or disconnect the connection.
 * Every wake-up path goes through startPushIfReady, which acts only while started is true and a
 * network is available.
 */
package cn.telnevia.push.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import cn.telnevia.push.ipc.PushCommand;
import cn.telnevia.push.ipc.PushMessage;
import cn.telnevia.push.manager.PushManager;

public class PushService extends BaseService {

    public void startPushIfReady(String from) {
        if (started && NetworkUtil.isNetworkAvailable(context)) {
            PushLog.log("start begin: %s", from);
            connection.wakeUp();
        }
    }

    MessageThread connection;
    AlarmManager alarmManager;
    Context context = null;
    PendingIntent heartbeatIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PushLog.log("action:%s", action);
            if ("cn.telnevia.push.heartbeat".equals(action)) {
                boolean force = intent.getBooleanExtra("force", false);
                // The force flag is true when the broadcast came from the binder's heartbeat
                // method; a reconnect is attempted only if the connection then reports itself not
                // connected.
                connection.checkHeartbeat(force);
                if (!connection.connected) {
                    startPushIfReady(action);
                }
            } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                String socketIP = "";
                if (connection != null && connection.socket != null) {
                    socketIP = connection.socket.getLocalAddress().getHostAddress().toString();
                }
                ArrayList<String> localIPArray = NetworkUtil.getLocalIpAddressesWifiFirst();
                // The socket is closed only when its local address is known, the device reports at
                // least one address, and that address is not among them, meaning the device's
                // addresses changed under an open socket.
                if (!TextUtils.isEmpty(socketIP) && !localIPArray.isEmpty() && !localIPArray.contains(socketIP)) {
                    NetworkUtil.closeSocket(connection.socket); // local IP changed, close the old socket
                }
                PushLog.log("PushService.onReceive,sokcetIP=%s,localIPArray=%s", socketIP, localIPArray.toString());
                if (NetworkUtil.isNetworkAvailable(context)) {
                    startPushIfReady(action);
                }
            }
        }
    };
    /**
     * Read and written by binder calls as well as by the main-thread receiver and lifecycle
     * methods; it makes start and stop act once per transition.
     */
    boolean started = false;
    PushCommand.PushCommandStub binder = new PushCommand.PushCommandStub() {
        @Override
        public void start() {
            if (!started) {
                started = true;
                PushLog.log("send BEGIN. Push Command : start");
                // The aid extra from nextId gives each start or stop broadcast a distinct,
                // increasing id.
                PushManager.app.sendBroadcast(
                        new Intent(PushManager.getStartAction())
                                .putExtra("aid", PushManager.nextId())
                );
                connection.wakeUp();
            }
        }

        @Override
        public void startForeground(int id, Notification notification) {
            PushService.this.startForeground(id, notification);
        }

        @Override
        public void stopForeground(boolean removeNotification) {
            PushService.this.stopForeground(removeNotification);
        }

        @Override
        public boolean send(PushMessage message) {
            return connection.send(message.getPayload());
        }

        @Override
        public void stop() {
            if (started) {
                started = false;
                PushLog.log("send END. Push Command : end");
                PushManager.app.sendBroadcast(
                        new Intent(PushManager.getStopAction())
                                .putExtra("aid", PushManager.nextId())
                );
                connection.disconnect();
            }
        }

        @Override
        public boolean isRunning() {
            return started && connection.shouldPush();
        }

        @Override
        public void heartbeat() {
            // Sent as a broadcast rather than a direct call, so it reaches this service's own
            // receiver and runs checkHeartbeat(true) there.
            PushManager.app.sendBroadcast(new Intent("cn.telnevia.push.heartbeat").putExtra("force", true));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        connection = new MessageThread(context);
        // The thread must exist before the receiver is registered, since onReceive dereferences
        // connection.
        connection.start();

        {
            IntentFilter filter = new IntentFilter();
            {
                filter.addAction("cn.telnevia.push.heartbeat");
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            }
            registerReceiver(receiver, filter);

            File folder = new File(StorageConfig.rootDir);
            if (!folder.exists()) {
                boolean ret = folder.mkdirs();
                if (!ret) {
                    PushLog.log("error in create folder:%s", folder.getAbsolutePath());
                }
            }

            folder = new File(getFilesDir(), "msg_id");
            if (!folder.exists()) {
                folder.mkdir();
            }
        }
        {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The alarm targets this service itself, so every 300 seconds the system calls
            // onStartCommand, which tries to wake the connection; cancelling first removes an
            // alarm left by an earlier instance.
            heartbeatIntent = PendingIntent.getService(this, 1, new Intent(this, PushService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(heartbeatIntent);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, // 日历时间，自1970年1月1日算起，精确到毫秒。
                    System.currentTimeMillis(), // first time
                    TimeUnit.SECONDS.toMillis(300),  //每隔300秒触发一次
                    heartbeatIntent); // 触发的intent。
        }
        // start service
        if (PushManager.isEnabled()) {
            try {
                // Called as a local method; the catch is needed only because the stub type's
                // declared start throws RemoteException.
                binder.start();
            } catch (RemoteException e) {
                PushLog.logException(e);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        connection.quit();
        if (started) {
            // If still started when destroyed, the service asks to be started again so pushing
            // resumes.
            startService(new Intent(this, PushService.class));
        }
        PushLog.log("PushService onDestroy,mStarted=%b", started);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startPushIfReady("onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }
}
