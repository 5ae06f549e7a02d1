/*
 * Sets up routing, push, analytics, crash reporting and shared services when the process starts,
 * and refreshes account-bound data as the app moves between background and foreground. onCreate
 * registers the route modules and starts push in every process. Analytics, crash reporting, the
 * push receiver and the call and event services start only in the main process. Subclasses supply
 * settings through the abstract getters and the app type through the static appType, which picks
 * the crash-report app ID, the role from getRoleType and whether servicer status tracking starts.
 */
package cn.obvalia.talk.core;

import android.app.Application;

import cn.cydevex.account.NonceAuthTask;
import cn.cydevex.util.AppUtils;
import cn.cydevex.util.CacheManager;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.cache.CacheCleanTask;
import cn.telnevia.push.manager.PushManager;
import cn.obvalia.talk.event.CallbackRegistry;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.DeviceInfo;
import cn.obvalia.talk.device.StatsInitializer;
import cn.obvalia.talk.net.NotifyManager;
import cn.obvalia.talk.receiver.PushReceiver;
import cn.obvalia.talk.route2.CourseRoutes;
import cn.obvalia.talk.route2.ImRoutes;
import cn.obvalia.talk.route2.LiveRoutes;
import cn.obvalia.talk.route2.NoteRoutes;
import cn.obvalia.talk.route2.PodcastRoutes;
import cn.obvalia.talk.route2.ProgramRoutes;
import cn.obvalia.talk.route2.TopicRoutes;
import cn.obvalia.talk.route2.UserRoutes;
import cn.obvalia.talk.route2.WebRouteInitializer;
import cn.obvalia.talk.ui.utils.DebugEnvHelper;

import com.alvevel.reading.product.PictureBookRouter;
import com.analytics.agent.AnalyticsAgent;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;

public abstract class BaseApplication extends Application {

    /**
     * Read by getInstance, initPush and ServiceLocator; it must be assigned before onCreate
     * reaches initPush, which dereferences it.
     */
    protected static BaseApplication instance;
    /**
     * Set by onBackground and cleared by onForeground; it decides whether onForeground refreshes
     * services.
     */
    private boolean inBackground;

    public abstract int getServerEnv();
    public abstract int getBuildType();
    public abstract int getThemeId();
    public abstract int getDefaultTab();
    public abstract int getChannelId();
    public abstract int getMaxRetry();
    public abstract int getPlatformId();
    public abstract int getPushType();
    public abstract int getLogLevel();

    public abstract int getSplashTab();
    public abstract int getLaunchActivity();

    public abstract ArrayList<Integer> getTabIds();

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Compared with 2 in isServicerApp, with 3 in isTeacherApp and with 1 and 3 in
     * initCrashReport; any other value takes the default crash-report ID.
     */
    protected static int appType;

    public static boolean isServicerApp() {
        return appType == 2;
    }

    public static int getAppType() {
        return appType;
    }

    public boolean isTeacherApp() {
        return getAppType() == 3;
    }

    /**
     * 用于与后端交互的身份
     */
    public static int getRoleType() {
        // Only appType 2 maps to role 2; every other type, including 3, gives role 1.
        return isServicerApp() ? 2 : 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the main-process check, so every process registers and dispatches the route
        // modules.
        registerRoutes();

        boolean mainProcess = DisplayUtils.isMainProcess(this);

        DebugEnvHelper.applyCurrentEnv(this);

        initPush();
        if (mainProcess) {
            StatsInitializer.init(this);
            initUmeng();
            initCrashReport();

            PushReceiver.registerDynamicReceiver(this);

            ServiceLocator.getPushService().init(this);
            ServiceLocator.getCallUi().registerEventBus();
            ServiceLocator.getCallMonitor().init();
            ServiceLocator.getEventBus().register();
            ServiceLocator.getCallService().register();

            // getServicerStatus returns null outside the servicer app, so this guard keeps start
            // from being called on null.
            if (isServicerApp()) {
                ServiceLocator.getServicerStatus().start();
            }
        }
    }

    /**
     * Modules are keyed by name, so a repeated name replaces the earlier module; dispatch then
     * runs each one in HashMap order, not the order written here.
     */
    private void registerRoutes() {
        CallbackRegistry reg = CallbackRegistry.getInstance();
        reg.register("user", new UserRoutes());
        reg.register("web", new WebRouteInitializer());
        reg.register("course", new CourseRoutes());
        reg.register("live", new LiveRoutes());
        reg.register("podcast", new PodcastRoutes());
        reg.register("program", new ProgramRoutes());
        reg.register("note", new NoteRoutes());
        reg.register("message", new ImRoutes());
        reg.register("product", new PictureBookRouter());
        reg.register("topic", new TopicRoutes());
        reg.dispatch();
    }

    /**
     * Called from onCreate and again on every initServices refresh; it takes the context, package
     * name and version from the static instance.
     */
    public static void initPush() {
        String routeUrl = ApiClient.buildUrl("/route/route");
        String installUrl = ApiClient.buildUrl("/route/installid");
        PushManager.init(instance, instance.getPackageName(), AppUtils.getVersionName(instance),
                routeUrl, installUrl);
        PushManager.debug = true;
    }

    private void initUmeng() {
        AnalyticsAgent.setCatchUncaughtExceptions(false);
        AnalyticsAgent.setScenarioType(this, AnalyticsAgent.EScenarioType.E_UM_NORMAL);
    }

    private void initCrashReport() {
        String newAppId = "BUGLY_APP_ID_DEFAULT";
        // App types 1 and 3 each get their own crash-report ID; any other type keeps the default.
        if (getAppType() == 1) {
            newAppId = "BUGLY_APP_ID_TYPE_1";
        } else if (getAppType() == 3) {
            newAppId = "BUGLY_APP_ID_TYPE_3";
        }
        String appId = newAppId;
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        strategy.setAppChannel(ServiceLocator.getAppContext().getChannel());
        strategy.setAppVersion(ApiClient.getAppVersion());
        CrashReport.initCrashReport(getApplicationContext(),
                appId, false, strategy);
    }

    /**
     * Runs on every onBackground, but on onForeground only when the app was not already marked as
     * backgrounded.
     */
    private void initServices() {
        initPush();
        ServiceLocator.getRecordStore().getSelf();
        ServiceLocator.getTaskService().fetch();
        ServiceLocator.getFileStore().startSync();
        ServiceLocator.getHttpClient().login((NonceAuthTask.AuthCallback) null);
        ServiceLocator.getUserSession().downloadAll();
        DeviceInfo.getInstance(this).reportDeviceInfo();
        NotifyManager.getInstance().fetchFromServer();
        CacheManager.getInstance().init(this, ServiceLocator.getImageCache());
    }

    public void onBackground() {
        initServices();
        inBackground = true;
    }

    /**
     * With no earlier onBackground, the refresh happens here; after a background transition,
     * onBackground has already done it, so it is skipped.
     */
    public void onForeground() {
        if (!inBackground) {
            initServices();
        }
        inBackground = false;
    }

    public void scheduleCacheCleanup() {
        // The age argument is 1000*3600*24*7 = 604,800,000, which still fits in an int (max
        // 2,147,483,647).
        new CacheCleanTask(ServiceLocator.getAccountStore().getCacheDir(),
                1000 * 3600 * 24 * 7)
                .start();
        ServiceLocator.getStudyService().clear();
    }
}
