/*
 * Gives access to the app's shared services. Most getters keep one process-wide instance in a
 * static field and create it on the first call. Account access goes through getHttpClient. Its
 * AccountManager is created in the static initializer, which also subscribes it to
 * account-kick-out pushes. getDatabase, getOrderService and getMediaService read the current user
 * ID from that manager. Servicer-only getters return null in other app types. The
 * translation-language pair reads and writes JSON in the SharedPreferences that come from
 * getAppContext.
 */
package cn.obvalia.talk.core;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.cydevex.DeviceInfo;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.image.UniversalImageLoader;
import cn.cydevex.net.NetClient;
import cn.cydevex.account.AccountManager;
import cn.cydevex.account.RequestApi;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.account.Account;
import cn.obvalia.talk.account.AccountSummary;
import cn.obvalia.talk.account.AppEnvironment;
import cn.obvalia.talk.account.BankManager;
import cn.obvalia.talk.account.CityManager;
import cn.obvalia.talk.account.CountryManager;
import cn.obvalia.talk.account.DataReloader;
import cn.obvalia.talk.account.MyOrderList;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.broadcast.DirectBroadcastingRoomManager;
import cn.obvalia.talk.playback.PlaybackService;
import cn.obvalia.talk.call.BaseCallManager;
import cn.obvalia.talk.call.RtcCallManager;
import cn.obvalia.talk.chat.FilterLabelRequest;
import cn.obvalia.talk.chat.ServicerStatusManager;
import cn.obvalia.talk.comment.CommentMessageManager;
import cn.obvalia.talk.curriculum.query.BuyListRequest;
import cn.obvalia.talk.curriculum.query.CollectListRequest;
import cn.obvalia.talk.curriculum.query.CourseListRequest;
import cn.obvalia.talk.device.NetworkManager;
import cn.obvalia.talk.device.OnlineConfig;
import cn.obvalia.talk.device.ResourceDownloader;
import cn.obvalia.talk.device.StoragePaths;
import cn.obvalia.talk.feed.MyPodcastList;
import cn.obvalia.talk.image.ImageCache;
import cn.obvalia.talk.chat.message.ChatManager;
import cn.obvalia.talk.chat.message.MemberInfoManager;
import cn.obvalia.talk.chat.group.GroupApplyMessageManager;
import cn.obvalia.talk.chat.group.GroupManager;
import cn.obvalia.talk.net.BannerHolder;
import cn.obvalia.talk.note.NoteList;
import cn.obvalia.talk.message.PushBinder;
import cn.obvalia.talk.message.PushDispatcher;
import cn.obvalia.talk.teacher.FollowManager;
import cn.obvalia.talk.teacher.UserLabelList;
import cn.obvalia.talk.db.UserDbHelper;
import cn.obvalia.talk.ui.call.CallController;
import cn.obvalia.talk.ui.my.translation.TranslationLanguage;
import cn.obvalia.talk.ui.utils.ThirdPartyLogin;
import cn.obvalia.talk.ui.utils.ShareHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLocator {

    private static ResourceDownloader resourceDownloader;
    /**
     * Returns the CommentMessageManager singleton.
     */
    public static CommentMessageManager getKickoutHelper() {
        return CommentMessageManager.getInstance();
    }
    /**
     * Creates one ResourceDownloader lazily; BaseApplication.initServices calls downloadAll on it.
     */
    public static ResourceDownloader getUserSession() {
        if (resourceDownloader == null) {
            resourceDownloader = new ResourceDownloader();
        }
        return resourceDownloader;
    }

    /**
     * Nothing is cached here; each call passes the user ID that is current at that moment.
     */
    public static SQLiteDatabase getDatabase() {
        return UserDbHelper.getDatabase(BaseApplication.getInstance(), getHttpClient().getUserId());
    }

    private static ChatManager chatManager;
    /**
     * BaseApplication.initServices calls startSync on this ChatManager.
     */
    public static ChatManager getFileStore() {
        if (chatManager == null) {
            chatManager = new ChatManager();
        }
        return chatManager;
    }

    /**
     * Unlike most getters, this defers to GroupApplyMessageManager's own getInstance instead of a
     * field here.
     */
    public static GroupApplyMessageManager getDownloadHelper() {
        return GroupApplyMessageManager.getInstance();
    }

    /**
     * Public and non-final, so outside code can replace it or set it to null; a null is recreated
     * on the next getPreferenceStore call.
     */
    public static ShareHelper shareHelper;
    public static ShareHelper getPreferenceStore() {
        if (ServiceLocator.shareHelper == null) {
            ServiceLocator.shareHelper = new ShareHelper();
        }
        return ServiceLocator.shareHelper;
    }

    public static ThirdPartyLogin settingsStore;
    public static ThirdPartyLogin getSettingsStore() {
        if (ServiceLocator.settingsStore == null) {
            ServiceLocator.settingsStore = new ThirdPartyLogin();
        }
        return ServiceLocator.settingsStore;
    }

    private static CountryManager countryManager;
    public static CountryManager getCacheStore() {
        if (countryManager == null) {
            countryManager = new CountryManager();
        }
        return countryManager;
    }

    private static BankManager bankManager;
    public static BankManager getLocalStore() {
        if (bankManager == null) {
            bankManager = new BankManager();
        }
        return bankManager;
    }

    private static CityManager cityManager;
    public static CityManager getNetworkHelper() {
        if (cityManager == null) {
            cityManager = new CityManager();
        }
        return cityManager;
    }

    private static BuyListRequest buyListRequest;
    /**
     * Built with the current user ID on the first call; each later call passes the current user ID
     * again through setOwner.
     */
    public static BuyListRequest getOrderService() {
        if (buyListRequest == null) {
            buyListRequest = new BuyListRequest(getHttpClient().getUserId());
        } else {
            buyListRequest.setOwner(getHttpClient().getUserId());
        }
        return buyListRequest;
    }

    private static CollectListRequest collectListRequest;
    /**
     * Unlike getOrderService, the user ID is passed only when the request is first built; later
     * calls return it without updating the owner.
     */
    public static CollectListRequest getCourseService() {
        if (collectListRequest == null) {
            collectListRequest = new CollectListRequest(getHttpClient().getUserId());
        }
        return collectListRequest;
    }

    public static TranslationLanguage getTranslationLanguage() {
        final String kKeyTranslationLanguage = "translate_to_language";
        SharedPreferences p = getPrefs();
        // A missing key and an empty string both give null; any JSONException from parsing or
        // fromJson gives English (EN) instead.
        String str = p.getString(kKeyTranslationLanguage, "");
        TranslationLanguage lang;
        try {
            if (!TextUtils.isEmpty(str)) {
                lang = new TranslationLanguage().fromJson(new JSONObject(str));
            } else {
                lang = null;
            }
        }
        catch (JSONException e) {
            lang = new TranslationLanguage("English", "EN");
        }
        return lang;
    }

    private static DirectBroadcastingRoomManager directBroadcastingRoomManager;
    public static DirectBroadcastingRoomManager getMessageService() {
        if (directBroadcastingRoomManager == null) {
            directBroadcastingRoomManager = new DirectBroadcastingRoomManager();
        }
        return directBroadcastingRoomManager;
    }

    private static PlaybackService playbackService;
    public static PlaybackService getChatService() {
        if (playbackService == null) {
            playbackService = new PlaybackService();
        }
        return playbackService;
    }

    private static BannerHolder bannerHolder;
    public static BannerHolder getContactService() {
        if (bannerHolder == null) {
            bannerHolder = new BannerHolder();
        }
        return bannerHolder;
    }

    private static NetworkManager networkManager;
    public static NetworkManager getLiveService() {
        if (networkManager == null) {
            // NetworkManager.init with the application must run before getInstance, and it runs
            // only once because the result is kept in networkManager.
            NetworkManager.init(BaseApplication.getInstance());
            networkManager = NetworkManager.getInstance();
        }
        return networkManager;
    }

    private static AccountManager accountManager;
    static {
        // Runs once when the class is first used, so the AccountManager exists before any getter
        // runs and the kick-out listener is registered once per process.
        if (accountManager == null) {
            accountManager = AccountManager.getInstance(new AppEnvironment());
        }

        PushDispatcher.registerListener(PushDispatcher.PushType.kAccountKickOut, new Object(), new PushDispatcher.PushListener() {
            @Override
            public void onPush(PushDispatcher.PushType type, int subType, JSONObject object) {
                // Rechecks the type, though the listener was registered for kick-out only, then
                // forwards the push payload to the account manager.
                if (type == PushDispatcher.PushType.kAccountKickOut) {
                    accountManager.onLoginIdentifyReceived(object);
                }
            }
        });
    }

    /**
     * The static initializer sets accountManager before any getter can run, so this check matters
     * only if AccountManager.getInstance returned null there.
     */
    public static AccountManager getHttpClient() {
        if (accountManager == null) {
            accountManager = AccountManager.getInstance(new AppEnvironment());
        }
        return accountManager;
    }

    /**
     * Stores lang.toString() under the key getTranslationLanguage reads, so reading it back
     * depends on that string being JSON that TranslationLanguage.fromJson accepts; a null language
     * leaves the stored value as it was.
     */
    public static void saveTranslationLanguage(TranslationLanguage lang) {
        final String kKeyTranslationLanguage = "translate_to_language";
        if (lang != null) {
            SharedPreferences p = getPrefs();
            SharedPreferences.Editor e = p.edit();
            e.putString(kKeyTranslationLanguage, lang.toString());
            // commit writes synchronously and blocks until the preferences are written.
            e.commit();
        }
    }

    /**
     * Shortcut to the request API owned by the account manager.
     */
    public static RequestApi getRequestClient() {
        return getHttpClient().getRequestManager();
    }

    private static DeviceInfo appConfig;
    /**
     * Also backs getPrefs, so the first preference read creates it with the application instance;
     * BaseApplication.getInstance must be non-null by then.
     */
    public static DeviceInfo getAppContext() {
        if (appConfig == null) {
            appConfig = new DeviceInfo(BaseApplication.getInstance());
        }
        return appConfig;
    }

    private static StoragePaths storagePaths;
    public static StoragePaths getAccountStore() {
        if (storagePaths == null) {
            storagePaths = new StoragePaths();
        }
        return storagePaths;
    }

    public static SharedPreferences getPrefs() {
        return getAppContext().getPreferences();
    }

    private static NetClient netClient;
    /**
     * Returns the single NetClient, which BaseApplication.initServices hands to CacheManager.init.
     */
    public static NetClient getImageCache() {
        if (netClient == null) {
            netClient = new NetClient(BaseApplication.getInstance());
        }
        return netClient;
    }

    private static UniversalImageLoader imageLoader;
    /**
     * The field holds the concrete UniversalImageLoader while callers see only ImageLoader;
     * BaseApplication.onCreate calls init on it in the main process.
     */
    public static ImageLoader getPushService() {
        if (imageLoader == null) {
            imageLoader = new UniversalImageLoader();
        }
        return imageLoader;
    }

    private static ImageCache imageCache;
    /**
     * ImageCache takes the application from BaseApplication.getInstance; scheduleCacheCleanup
     * calls clear on it.
     */
    public static ImageCache getStudyService() {
        if (imageCache == null) {
            imageCache = new ImageCache(BaseApplication.getInstance());
        }
        return imageCache;
    }

    private static PushBinder pushBinder;
    public static PushBinder getEventBus() {
        if (pushBinder == null) {
            pushBinder = new PushBinder();
        }
        return pushBinder;
    }

    private static DataReloader dataReloader;
    /**
     * BaseApplication.onCreate calls register on this in the main process.
     */
    public static DataReloader getCallService() {
        if (dataReloader == null) {
            dataReloader = new DataReloader();
        }
        return dataReloader;
    }

    private static OnlineConfig onlineConfig;
    /**
     * BaseApplication.initServices calls fetch on this OnlineConfig.
     */
    public static OnlineConfig getTaskService() {
        if (onlineConfig == null) {
            onlineConfig = new OnlineConfig();
        }
        return onlineConfig;
    }

    private static Account account;
    /**
     * In the servicer app this returns the ServicerProfile from getServicerAccount; otherwise it
     * returns the same Account that getAccountCache returns, creating it if needed.
     */
    public static AccountSummary getCallBus() {
        AccountSummary ret;
        if (BaseApplication.isServicerApp()) {
            ret = getServicerAccount();
        } else {
            if (account == null) {
                account = new Account();
            }
            ret = account;
        }
        return ret;
    }

    /**
     * Returns the Account in every app type, including the servicer app, where getCallBus returns
     * the ServicerProfile instead.
     */
    public static Account getAccountCache() {
        if (account == null) {
            account = new Account();
        }
        return account;
    }

    private static ServicerProfile servicerProfile;
    public static ServicerProfile getServicerAccount() {
        // Outside the servicer app this logs an error and returns null, so callers must handle
        // null.
        if (!BaseApplication.isServicerApp()) {
            Logger.error("call getServicerAccountProfile in customer app");
            return null;
        }
        if (servicerProfile == null) {
            servicerProfile = new ServicerProfile();
        }
        return servicerProfile;
    }

    private static FilterLabelRequest filterLabelRequest;
    public static FilterLabelRequest getCustomerStore() {
        if (filterLabelRequest == null) {
            filterLabelRequest = new FilterLabelRequest();
        }
        return filterLabelRequest;
    }

    private static UserLabelList userLabelList;
    public static UserLabelList getPlayerManager() {
        if (userLabelList == null) {
            userLabelList = new UserLabelList();
        }
        return userLabelList;
    }

    private static BaseCallManager baseCallManager;
    public static BaseCallManager getCallMonitor() {
        if (baseCallManager == null) {
            // Only RtcCallManager is created here; callers see it through BaseCallManager.
            baseCallManager = new RtcCallManager();
        }
        return baseCallManager;
    }

    private static CallController callController;
    public static CallController getCallUi() {
        if (callController == null) {
            callController = new CallController();
        }
        return callController;
    }
    private static MyOrderList myOrderList;
    public static MyOrderList getAlarmService() {
        if (myOrderList == null) {
            // Built once with 0 as its constructor argument, and nothing here changes that
            // afterwards.
            myOrderList = new MyOrderList(0);
        }
        return myOrderList;
    }

    private static CourseListRequest courseListRequest;
    public static CourseListRequest getSyncService() {
        if (courseListRequest == null) {
            courseListRequest = new CourseListRequest();
        }
        return courseListRequest;
    }

    private static MyPodcastList myPodcastList;
    public static MyPodcastList getReportService() {
        if (myPodcastList == null) {
            myPodcastList = new MyPodcastList();
        }
        return myPodcastList;
    }

    private static NoteList noteList;
    /**
     * The first call builds the list for the current user (NoteList()); later calls set the owner
     * to the current user again.
     */
    public static NoteList getMediaService() {
        if (noteList == null) {
            noteList = new NoteList();
        } else {
            noteList.setOwner(getHttpClient().getUserId());
        }
        return noteList;
    }

    private static ServicerStatusManager servicerStatusManager;
    /**
     * Same servicer-only rule as getServicerAccount: null in other app types.
     */
    public static ServicerStatusManager getServicerStatus() {
        if (!BaseApplication.isServicerApp()) {
            Logger.error("call getServicerStatusManager in customer app");
            return null;
        }
        if (servicerStatusManager == null) {
            servicerStatusManager = new ServicerStatusManager();
        }
        return servicerStatusManager;
    }

    private static FollowManager followManager;
    public static FollowManager getSessionStore() {
        if (followManager == null) {
            followManager = new FollowManager();
        }
        return followManager;
    }

    private static MemberInfoManager memberInfoManager;
    /**
     * BaseApplication.initServices calls getSelf on this MemberInfoManager each time services
     * refresh.
     */
    public static MemberInfoManager getRecordStore() {
        if (memberInfoManager == null) {
            memberInfoManager = new MemberInfoManager();
        }
        return memberInfoManager;
    }

    private static GroupManager groupManager;
    /**
     * Creates the single GroupManager lazily, like the other getters here.
     */
    public static GroupManager getLessonStore() {
        if (groupManager == null) {
            groupManager = new GroupManager();
        }
        return groupManager;
    }
}
