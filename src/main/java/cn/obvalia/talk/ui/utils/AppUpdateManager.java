/*
 * Singleton that checks for a new app version. It chooses between an update dialog and a settings
 * badge by comparing fresh version info with the cached copy. When asked, it downloads the APK
 * into the cache directory, shows progress in a custom notification, and starts installation once
 * the download finishes. The flow runs checkForUpdate, onVersionChecked, the dialog's onResult,
 * startDownload, then onProgress and onTaskFinish. Download callbacks reach the Handler as
 * messages, so notification updates and the install run on the handler's thread. The class also
 * keeps several SharedPreferences flags that together feed shouldShowBadge, and each flag change
 * posts kAppUpdateStatus on EventBus so observers can refresh.
 */
package cn.obvalia.talk.ui.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import java.io.File;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.FileTask;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetClient;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.AuditStatus;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.device.VersionChecker;
import cn.obvalia.talk.net.NotifyManager;
import cn.obvalia.talk.ui.base.MainActivity;

/**
 * 更新管理器
 */
public class AppUpdateManager implements FileTask.ProgressListener, HttpTask.HttpTaskCallback, SDAlertDlg.ResultListener, VersionChecker.VersionCheckListener {
    private static AppUpdateManager instance;
    private FileTask downloadTask;
    private Context context;
    private NotificationManager notificationManager;
    private RemoteViews notificationView;
    private Notification notification;

    private VersionChecker.VersionInfo updateInfo;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the singleton. what=1
     * means the download is complete. what=2 carries max in arg1 and progress in arg2.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: { // 下载完成
                    // Uses the same notification id as the progress updates, so the progress
                    // notification is removed before the installer opens.
                    notificationManager.cancel(1436421068);
                    installApk();
                    break;
                }

                case 2: { // 更新进度条
                    int max = msg.arg1;
                    int progress = msg.arg2;

                    // Updates are shown only while progress is below max. The final update where
                    // they are equal is skipped, and completion is left to what=1.
                    if (progress < max) {
                        // The notification is built on the first progress message and then reused.
                        // Its contentView is the shared RemoteViews, so each update changes only
                        // the text and bar before notifying again.
                        if (notification == null) {
                            notification = new Notification();
                            notification.icon = BaseApplication.getInstance().getChannelId();
                            notification.contentView = notificationView;
                            notification.tickerText = BaseApplication.getInstance().getApplicationContext().getResources().getString(AppResources.StringRes.app_name);
                        }
                        // Produces "downloaded / total" text from the two byte counts, using the
                        // full and short size formats.
                        String progressText = Formatter.formatFileSize(BaseApplication.getInstance(), progress) + "/"
                                + Formatter.formatShortFileSize(BaseApplication.getInstance(), max);

                        notificationView.setTextViewText(AppResources.IdResources.tvProgress, progressText);
                        notificationView.setProgressBar(AppResources.IdResources.pBar, max, progress, false);
                        notificationManager.notify(1436421068, notification);
                    }
                }


                default:
                    break;
            }
        }
    };
    private VersionChecker updateChecker;

    /**
     * Gathers the application context and notification service, and prepares the RemoteViews
     * layout used for every progress update.
     */
    private AppUpdateManager() {
        updateChecker = VersionChecker.getInstance();
        context = BaseApplication.getInstance().getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationView = new RemoteViews(BaseApplication.getInstance().getPackageName(), AppResources.LayoutResources.notify_download_update_apk);
        notificationView.setImageViewResource(AppResources.IdResources.ivNotifyIcon, BaseApplication.getInstance().getChannelId());
    }

    /**
     * 获取单例
     */
    static public synchronized AppUpdateManager getInstance() {
        if (instance == null) {
            instance = new AppUpdateManager();
        }
        return instance;
    }

    private static void installApk() {
        DisplayUtils.installApk(BaseApplication.getInstance(), new File(getApkPath()));
    }

    /**
     * The cache directory string is followed directly by the package name and ".apk".
     * startDownload and installApk both use this path, so the installed file is the downloaded
     * one.
     */
    private static String getApkPath() {
        return ServiceLocator.getAccountStore().getCacheDir() + BaseApplication.getInstance().getPackageName() + ".apk";
    }

    /**
     * Stores the settings badge flag persistently and notifies observers through EventBus.
     */
    private void showBadgeFlag() {
        SharedPreferences.Editor editor = ServiceLocator.getPrefs().edit();
        editor.putBoolean("CUMW.SettingBadge", true);
        editor.apply();
        EnumHolder enumHolder = new EnumHolder(UpdateEvent.kAppUpdateStatus);
        de.greenrobot.event.EventBus.getDefault().post(enumHolder);
    }


    /**
     * Appends the user id, so each account keeps its own guideline flag.
     */
    private String getGuideLineKey() {
        return "app_guide_line" + ServiceLocator.getHttpClient().getUserId();
    }

    /**
     * Forwards progress to the handler as what=2 instead of touching the notification here.
     */
    @Override
    public void onProgress(int max, int progress) {
        Message msg = handler.obtainMessage();
        msg.what = 2;
        msg.arg1 = max;
        msg.arg2 = progress;
        msg.sendToTarget();
    }

    /**
     * Nothing is shown when the activity is null. This is the case whenever MainActivity has no
     * current instance.
     */
    public void showUpdateDialog(Activity act, VersionChecker.VersionInfo info, SDAlertDlg.ResultListener listener) {
        if (act != null) {
            SDAlertDlg.showWithTitle("Version " + info.versionName, info.details, act, listener);
        }
    }

    /**
     * This manager is both the task callback and the progress listener. downloadTask stays
     * non-null until onTaskFinish, and that is what isDownloading reports.
     */
    public void startDownload(String url) {
        String path = getApkPath();
        NetClient netClient = ServiceLocator.getImageCache();
        downloadTask = new FileTask(url, netClient, path, null, false, false, this);
        downloadTask.setProgressListener(this);
        downloadTask.execute();

        ToastUtil.showToast("开始下载...");
    }

    /**
     * Starts a download only when the user accepts and an update was chosen in onVersionChecked.
     */
    @Override
    public void onResult(boolean yesOrNo) {
        if (yesOrNo && updateInfo != null) {
            startDownload(updateInfo.url);
        }
    }

    /**
     * Acts only on a successful check that needs an update. With no cache, or a different version
     * name, the fresh info is used. For the same version with a different action, the fresh info
     * is also used. For the same version and the same action, the cached info is reused only when
     * its action is "alert"; otherwise nothing happens. For example, a cached and fresh pair both
     * marked v2/"redone" shows no badge again.
     */
    @Override
    public void onVersionChecked(boolean isSucceed, boolean needUpdate, VersionChecker.VersionInfo versionInfo, String strMsg) {
        if (isSucceed) {
            if (needUpdate) {
                updateInfo = null;
                VersionChecker.VersionInfo cachedInfo = VersionChecker.VersionInfo.loadCached();
                if (cachedInfo != null && cachedInfo.versionName != null && cachedInfo.versionName.equals(versionInfo.versionName)) {
                    if (cachedInfo.versionName.equals(versionInfo.versionName) && !cachedInfo.action.equals(versionInfo.action)) { // 版本名字相同
                        updateInfo = versionInfo;
                    } else if (cachedInfo.action.equals("alert")) { // 本地提醒更新
                        updateInfo = cachedInfo;
                    }
                } else {
                    updateInfo = versionInfo;
                }

                if (updateInfo != null) {
                    if (updateInfo.action.equals("alert")) { // 提醒用户更新
                        // An "alert" result can reappear on each check, because the cached "alert"
                        // is reused. An "alertone" result for the same version is not shown again.
                        showUpdateDialog(MainActivity.Companion.getInstance(), updateInfo, this);

                    } else if (updateInfo.action.equals("alertone")) { // 一次性提醒用户更新
                        showUpdateDialog(MainActivity.Companion.getInstance(), updateInfo, this);

                    } else if (updateInfo.action.equals("redone")) { // 显示红点
                        showBadgeFlag();

                    }
                    // Caching the chosen info lets the next check compare against what was already
                    // acted on.
                    updateInfo.saveCached();
                }
            }
        }
    }

    /**
     * Starts a version check and registers this manager to receive onVersionChecked.
     */
    public void checkForUpdate() {
        updateChecker.checkVersion();
        updateChecker.setListener(this);
    }

    public boolean isDownloading() {
        return downloadTask != null;
    }

    /**
     * The badge shows if any one of the guideline, invite-friend, update-badge or notify-manager
     * sources is set.
     */
    public boolean shouldShowBadge() {
        return isGuideLineNew() || isInviteFriendNew() || isBadgeShown() || NotifyManager.getInstance().hasNewBadge();
    }

    /*
    小红点是否显示
    */
    public boolean isBadgeShown() {
        return ServiceLocator.getPrefs().getBoolean("CUMW.SettingBadge", false);
    }

    /*
    清除小红点
     */
    public void clearBadge() {
        ServiceLocator.getPrefs().edit().putBoolean("CUMW.SettingBadge", false).apply();
        EnumHolder enumHolder = new EnumHolder(UpdateEvent.kAppUpdateStatus);
        de.greenrobot.event.EventBus.getDefault().post(enumHolder);
    }

    /**
     * Always false in the servicer app. Otherwise an absent key counts as true.
     */
    public boolean isInviteFriendNew() {
        if (BaseApplication.isServicerApp()) {
            return false;
        }

        return ServiceLocator.getPrefs().getBoolean("invite_friend_new", true);
    }

    /**
     * Writes true only when no value is stored yet, so an earlier clearInviteFriendNew is not
     * undone.
     */
    public void initInviteFriendNew() {
        if (BaseApplication.isServicerApp()) {
            return;
        }

        if (ServiceLocator.getPrefs().contains("invite_friend_new") == false) {
            ServiceLocator.getPrefs().edit().putBoolean("invite_friend_new", true).apply();
            EnumHolder enumHolder = new EnumHolder(UpdateEvent.kAppUpdateStatus);
            de.greenrobot.event.EventBus.getDefault().post(enumHolder);
        }
    }

    public void clearInviteFriendNew() {
        ServiceLocator.getPrefs().edit().putBoolean("invite_friend_new", false).apply();
        EnumHolder enumHolder = new EnumHolder(UpdateEvent.kAppUpdateStatus);
        de.greenrobot.event.EventBus.getDefault().post(enumHolder);
    }

    /**
     * The counterpart of the invite flag: it applies only in the servicer app and uses a per-user
     * key that defaults to true.
     */
    public boolean isGuideLineNew() {
        if (!BaseApplication.isServicerApp()) {
            return false;
        }

        return ServiceLocator.getPrefs().getBoolean(getGuideLineKey(), true);
    }

    /**
     * Sets the flag to true when no value is stored and the privilege is not kAuditThrough. Forces
     * it to false once the privilege is kAuditThrough. In any other case the stored value stays.
     * The event is posted in every servicer-app case.
     */
    public void updateGuideLineFlag() {
        if (!BaseApplication.isServicerApp()) {
            return;
        }

        if (ServiceLocator.getPrefs().contains(getGuideLineKey()) == false
                && ServiceLocator.getServicerAccount().getPrivilege() != AuditStatus.kAuditThrough) {
            ServiceLocator.getPrefs().edit().putBoolean(getGuideLineKey(), true).apply();
        } else if (ServiceLocator.getServicerAccount().getPrivilege() == AuditStatus.kAuditThrough) {
            ServiceLocator.getPrefs().edit().putBoolean(getGuideLineKey(), false).apply();
        }
        EnumHolder enumHolder = new EnumHolder(UpdateEvent.kAppUpdateStatus);
        de.greenrobot.event.EventBus.getDefault().post(enumHolder);
    }

    public void clearGuideLineFlag() {
        ServiceLocator.getPrefs().edit().putBoolean(getGuideLineKey(), false).apply();
        EnumHolder enumHolder = new EnumHolder(UpdateEvent.kAppUpdateStatus);
        de.greenrobot.event.EventBus.getDefault().post(enumHolder);
    }

    /**
     * downloadTask is cleared before the result is checked, so isDownloading turns false on both
     * success and failure. A successful download hands installation to the handler.
     */
    @Override
    public void onTaskFinish(HttpTask task) {
        downloadTask = null;
        if (task.result.succeeded) {
            ToastUtil.showToast("下载完成请安装");
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();

        } else {
            ToastUtil.showToast(task.result.errorMessage());
        }
    }

    public enum UpdateEvent {
        kAppUpdateStatus
    }
}
