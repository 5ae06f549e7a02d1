/*
 * Reloads per-user state whenever the account manager reports an avatar change: the call bus is
 * reloaded, the file store cleared and notifications fetched, and servicer builds also reset
 * status and refresh the alarm, sync and report services. A logged-in user then has device info
 * reported and crash reports tagged with their id. Nothing runs until register() adds this object
 * to the HTTP client's listeners.
 */
package cn.obvalia.talk.account;

import com.tencent.bugly.crashreport.CrashReport;

import cn.cydevex.account.AccountManager;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.DeviceInfo;
import cn.obvalia.talk.net.NotifyManager;

public class DataReloader implements AccountManager.OnAvatarChangeListener {

    @Override
    public void onAvatarChanged() {

        Logger.info("reload data");
        ServiceLocator.getCallBus().reload();

        ServiceLocator.getFileStore().clear();
        NotifyManager.getInstance().fetchFromServer();

        // The servicer-only services are touched only in the servicer app variant.
        if (BaseApplication.isServicerApp()) {
            ServiceLocator.getServicerStatus().resetAndOffline();
            ServiceLocator.getAlarmService().refresh();
            ServiceLocator.getSyncService().refresh();
            ServiceLocator.getReportService().refresh();
        }

        //用户Id为0表示未登录
        if (ServiceLocator.getHttpClient().getUserId() != 0) {
            DeviceInfo.getInstance(BaseApplication.getInstance()).reportDeviceInfo();
            CrashReport.setUserId(Long.toString(ServiceLocator.getHttpClient().getUserId()));
        }
    }

    public void register() {
        ServiceLocator.getHttpClient().addAvatarChangeListener(this);
    }
}
