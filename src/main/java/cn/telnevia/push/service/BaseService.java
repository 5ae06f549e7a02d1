/*
 * Base for the push services: logs create, start and destroy with the concrete class name and
 * returns START_STICKY, so the system recreates a killed service and calls onStartCommand again.
 */
package cn.telnevia.push.service;

import android.app.Service;
import android.content.Intent;

abstract public class BaseService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        PushLog.log("service:%s, onCreate", getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PushLog.log("service:%s, onDestroy", getClass().getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        PushLog.log("service:%s, onStartCommand", getClass().getSimpleName());
        return START_STICKY;
    }
}
