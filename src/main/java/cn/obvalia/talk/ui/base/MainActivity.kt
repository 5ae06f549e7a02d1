package cn.obvalia.talk.ui.base

import android.app.Activity
import android.app.TabActivity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TabHost
import android.widget.TextView
import cn.cydevex.EnumHolder
import cn.cydevex.account.LoginState
import cn.cydevex.util.DateUtils
import cn.cydevex.util.Logger
import cn.cydevex.util.cache.FileUtils
import cn.obvalia.talk.R
import cn.obvalia.talk.core.BaseApplication
import cn.obvalia.talk.core.ServiceLocator
import cn.obvalia.talk.account.AccountSummary
import cn.obvalia.talk.model.coupon.CouponManager
import cn.obvalia.talk.device.ToastUtil
import cn.obvalia.talk.chat.message.BadgeManager
import cn.obvalia.talk.chat.message.MessageEvent
import cn.obvalia.talk.net.NotifyManager
import cn.obvalia.talk.net.ShareAction
import cn.obvalia.talk.ui.dialog.CouponGainDialog
import cn.obvalia.talk.ui.homepage.CustomerHomePageActivity
import cn.obvalia.talk.ui.homepage.JuniorHomePageActivity
import cn.obvalia.talk.ui.homepage.ServicerHomePageActivity
import cn.obvalia.talk.ui.message.BadgeActivity
import cn.obvalia.talk.ui.message.MessageActivity
import cn.obvalia.talk.ui.my.CustomerMyActivity
import cn.obvalia.talk.ui.my.ServicerMyActivity
import cn.obvalia.talk.ui.my.account.FirstShowCustomerIndividualTagActivity
import cn.obvalia.talk.ui.my.coupon.MyCouponActivity
import cn.obvalia.talk.ui.mycourse.MyCourseActivity
import cn.obvalia.talk.ui.podcast.MomentsActivity
import cn.obvalia.talk.ui.utils.AppUpdateManager
import cn.obvalia.talk.ui.utils.EventReporter
import cn.obvalia.talk.ui.utils.NotificationIntents
import cn.obvalia.talk.ui.utils.PageDurationTracker
import cn.obvalia.talk.ui.widget.LabelFilterView
import cn.obvalia.talk.ui.widget.RedPointNumberView
import cn.obvalia.talk.ui.widget.voice.VoiceNotificationController
import cn.obvalia.talk.ui.widget.voice.VoicePlayer
import de.greenrobot.event.EventBus
import java.io.File

/**
 * 首页
 */
class MainActivity : TabActivity(), View.OnClickListener, AccountSummary.AccountListener {

    private var uiHelper: PageDurationTracker? = null

    private var pausedTime: Long = 0
    private var tabHost: TabHost? = null
    private var homeTabView: View? = null
    private var messageTabView: View? = null
    private var momentsTabView: View? = null
    private var courseTabView: View? = null
    private var myTabView: View? = null
    private var filterMaskImage: ImageView? = null
    private var filterMaskLayout: View? = null
    private var unreadBadgeView: RedPointNumberView? = null
    private var crumbView: View? = null
    private var musicIconView: View? = null

    private fun addTab(tabIcon: Int, label: String, tag: String, clazz: Class<*>): View {
        val tabItem = View.inflate(this, R.layout.view_main_tab_item, null)
        val tabItemIcon = tabItem.findViewById<View>(R.id.ivTabItem) as ImageView
        tabItemIcon.setImageResource(tabIcon)
        val tabName = tabItem.findViewById<TextView>(R.id.tvName)
        tabName.text = label
        val intent = Intent(this, clazz)


        // The tag is the key used by setCurrentTabByTag, updateTabColors and trackTabClick, so it
        // must match the companion constants.
        val spec = tabHost!!.newTabSpec(tag)
                .setIndicator(tabItem)
                .setContent(intent)

        tabHost!!.addTab(spec)
        return tabItem
    }

    private fun handleIntentData(intent: Intent) {
        ShareAction.handleUri(this@MainActivity, intent.data)
        // Clears the URI on the activity's stored intent, not on the argument; when called from
        // onNewIntent these are different objects.
        getIntent().data = null
    }

    private fun handleIntent(intent: Intent) {
        NotificationIntents.dispatchNotification(this, intent)
        handleIntentData(intent)
    }

    private fun updateTabColors(tabTag: String) {
        val textColor = resources.getColor(R.color.text_color_92)
        homeTabView!!.findViewById<TextView>(R.id.tvName).setTextColor(textColor)
        messageTabView!!.findViewById<TextView>(R.id.tvName).setTextColor(textColor)
        myTabView!!.findViewById<TextView>(R.id.tvName).setTextColor(textColor)
        momentsTabView?.findViewById<TextView>(R.id.tvName)?.setTextColor(textColor)
        courseTabView?.findViewById<TextView>(R.id.tvName)?.setTextColor(textColor)

        val selectTextColor = resources.getColor(R.color.main_yellow)
        // An unmatched tag leaves every tab in the unselected color.
        when (tabTag) {
            tabHomePageTag -> homeTabView!!.findViewById<TextView>(R.id.tvName).setTextColor(selectTextColor)
            tabMessageTag -> messageTabView!!.findViewById<TextView>(R.id.tvName).setTextColor(selectTextColor)
            tabMyTag -> myTabView!!.findViewById<TextView>(R.id.tvName).setTextColor(selectTextColor)
            tabMomentsTag -> momentsTabView!!.findViewById<TextView>(R.id.tvName).setTextColor(selectTextColor)
            tabCourseTag -> courseTabView!!.findViewById<TextView>(R.id.tvName).setTextColor(selectTextColor)
        }
    }

    /**
     * 记录tab进入事件
     */
    private fun trackTabClick(tabId: String) {
        Logger.info("tabId: " + tabId)
        when (tabId) {
            tabHomePageTag -> if (BaseApplication.isServicerApp()) {
                EventReporter.reportEvent(this, "teacher_homepage", "\u9875\u9762\u8fdb\u5165")
            } else {
                EventReporter.reportEvent(this, "teacher_tab", "\u9875\u9762\u8fdb\u5165")
            }
            tabMessageTag -> EventReporter.reportEvent(this, "message_tab", "\u9875\u9762\u8fdb\u5165")
            tabMyTag -> EventReporter.reportEvent(this, "my_tab", "\u9875\u9762\u8fdb\u5165")
            tabMomentsTag -> EventReporter.reportEvent(this, "FriendCircle", "\u9875\u9762\u8fdb\u5165")
            // 课程tab不上报事件
            tabCourseTag -> {
            }
        }
    }

    private var preferences: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registered before anything that may post, such as the coupon check. Unregistered in
        // onDestroy.
        EventBus.getDefault().register(this)
        // Exposes this activity through getInstance until onDestroy clears it.
        setInstance(this)

        AppUpdateManager.getInstance().checkForUpdate()
        initPreferences()
        initTabHost()
        initFilterMask()
        // Must follow setupTabs, because it attaches click handlers to tab views that are only
        // created there.
        setupListeners()
        handleIntent(intent)
        checkAndShowGuide()

        // The outcome arrives later as a kGainNewCoupon event, handled in onEventMainThread.
        if (!BaseApplication.isServicerApp()) {
            CouponManager.getInstance().notifyIfNew()
        }
    }

    /**
     * 初始化SharedPreferences和文件清理
     */
    private fun initPreferences() {
        BaseApplication.getInstance().onForeground()
        preferences = getSharedPreferences(firstOpenKey, Context.MODE_PRIVATE)
        // Missing key reads as true, so a fresh install counts as a first open. This must run
        // before initFilterMask, which reads isFirstOpen.
        setFirstOpenFlag(preferences!!.getBoolean(firstOpenKey, true))

        // A leftover info file is removed on create. A new one is written on kStartPlay and
        // deleted on kStopPlay, so it exists only while a voice is playing.
        val voiceInfoFile = File(VoicePlayer.getTempFilePath())
        if (voiceInfoFile.exists()) {
            voiceInfoFile.delete()
        }
    }

    /**
     * 初始化TabHost和筛选器遮罩
     */
    private fun initTabHost() {
        tabHost = getTabHost()
        tabHost!!.setup(localActivityManager)
        filterMaskImage = findViewById<ImageView>(R.id.imvFilterMask)
        filterMaskLayout = findViewById(R.id.vgFilterMask)
    }

    /**
     * 处理筛选器遮罩的显示
     */
    private fun initFilterMask() {
        // Tabs must exist before updateCrumbVisibility, which dereferences crumbView set in
        // setupTabs. initTabHost must run before this.
        setupTabs()
        updateCrumbVisibility()

        // The mask is shown only on a first open and never to servicers. The stored flag is set to
        // false right away, but the in-memory flag stays true until the process restarts.
        if (MainActivity.isFirstOpen && !BaseApplication.isServicerApp()) {
            val editor = preferences!!.edit()
            editor.putBoolean(firstOpenKey, false)
            editor.commit()

            filterMaskLayout!!.setOnClickListener(this)
            filterMaskImage!!.setOnClickListener(this)
        } else {
            // Skipping the mask hides the whole layout. On a first open it stays visible until the
            // image is tapped.
            filterMaskLayout!!.visibility = View.GONE
        }
    }

    /**
     * 根据用户类型获取首页tab图标
     */
    private val homeTabIcon: Int
        get() {
            return if (BaseApplication.getAppType() == 3) {
                R.drawable.icon_tab_bar_junior_homepage_selector
            } else {
                R.drawable.icon_tab_bar_homepage_selector
            }
        }

    /**
     * 根据用户类型获取消息tab图标
     */
    private val messageTabIcon: Int
        get() {
            return if (BaseApplication.getAppType() == 3) {
                R.drawable.icon_tab_bar_junior_message_selector
            } else {
                R.drawable.icon_tab_bar_message_selector
            }
        }

    /**
     * 根据用户类型获取个人中心tab图标
     */
    private val myTabIcon: Int
        get() {
            return if (BaseApplication.getAppType() == 3) {
                R.drawable.icon_tab_bar_junior_my_selector
            } else {
                R.drawable.icon_tab_bar_my_selector
            }
        }

    /**
     * 获取动态tab图标
     */
    private val momentsTabIcon: Int
        get() = R.drawable.icon_tab_bar_moments_selector

    private val courseTabIcon: Int
        get() = R.drawable.icon_tab_bar_course_selector


    /**
     * 设置tab和子activity
     */
    private fun setupTabs() {
        homeTabView = addTab(homeTabIcon, getString(R.string.home), tabHomePageTag,
                when {
                    BaseApplication.getAppType() == 2 -> ServicerHomePageActivity::class.java
                    BaseApplication.getAppType() == 3 -> JuniorHomePageActivity::class.java
                    else -> CustomerHomePageActivity::class.java
                })

        // Exactly one of the moments and course tabs is created. The other view stays null, which
        // is why later code reaches them with ?.
        if (BaseApplication.getAppType() != 3) {
            momentsTabView = addTab(momentsTabIcon, getString(R.string.moments_message_title), tabMomentsTag, MomentsActivity::class.java)
        } else {
            courseTabView = addTab(courseTabIcon, getString(R.string.course_tab_title), tabCourseTag, MyCourseActivity::class.java)
        }


        messageTabView = addTab(messageTabIcon, getString(R.string.message_activity_title), tabMessageTag, MessageActivity::class.java)
        unreadBadgeView = messageTabView!!.findViewById<RedPointNumberView>(R.id.vCrumbNumber)
        unreadBadgeView!!.setData(ServiceLocator.getFileStore().getUnreadCount())

        myTabView = addTab(myTabIcon, getString(R.string.my_activity_title), tabMyTag,
                if (BaseApplication.isServicerApp()) ServicerMyActivity::class.java else CustomerMyActivity::class.java)
        crumbView = myTabView!!.findViewById(R.id.vCrumb)
        musicIconView = myTabView!!.findViewById(R.id.imvMusic)

        // The first tab added becomes current without a change callback, so home is highlighted
        // here by hand.
        homeTabView!!.findViewById<TextView>(R.id.tvName).setTextColor(resources.getColor(R.color.main_yellow))
        // The tab change listener is not registered until setupListeners, so the initial home tab
        // is reported manually.
        trackTabClick(tabHomePageTag)
    }

    /**
     * 设置监听器
     */
    private fun setupListeners() {
        uiHelper = PageDurationTracker(this)
        uiHelper!!.setCallback(object : PageDurationTracker.BadgeCallback {
            override fun onInactive() {
                pausedTime = System.currentTimeMillis()
            }

            override fun onActive() {

            }
        })
        uiHelper!!.start()

        if (BaseApplication.isServicerApp()) {
            ServiceLocator.getServicerAccount()!!.addListener(this)
        }

        if (BaseApplication.getAppType() == 1)
            ServiceLocator.getAccountCache()!!.addListener(this)

        // Tapping the home tab while it is already current scrolls to top for appType 3 and 1. For
        // any other appType it does nothing.
        homeTabView!!.setOnClickListener {
            if (tabHomePageTag == tabHost!!.currentTabTag) {
                if (BaseApplication.getAppType() == 3) {
                    JuniorHomePageActivity.refreshCurrentFragment()
                } else if (BaseApplication.getAppType() == 1) {
                    CustomerHomePageActivity.refreshCurrentList()
                }

            } else {
                tabHost!!.setCurrentTabByTag(tabHomePageTag)
            }
        }

        myTabView!!.setOnClickListener({ tabHost!!.setCurrentTabByTag(tabMyTag) })

        courseTabView?.setOnClickListener {
            if (tabCourseTag == tabHost!!.currentTabTag) {
                MyCourseActivity.refreshIfActive()
            } else {
                tabHost!!.setCurrentTabByTag(tabCourseTag)
            }
        }


        momentsTabView?.setOnClickListener {
            if (tabMomentsTag == tabHost!!.currentTabTag) {
                MomentsActivity.refreshIfVisible()
            } else {
                tabHost!!.setCurrentTabByTag(tabMomentsTag)
            }
        }


        setTabChangeListener()
    }

    /**
     * 设置tab切换监听器
     */
    private fun setTabChangeListener() {
        tabHost!!.setOnTabChangedListener { tabId ->
            trackTabClick(tabId)
            updateTabColors(tabId)
        }
    }

    /**
     * 更新crumb显示状态
     */
    private fun updateCrumbVisibility() {
        val showUpdateCrumb = AppUpdateManager.getInstance().shouldShowBadge()
        crumbView!!.visibility = if (showUpdateCrumb) View.VISIBLE else View.GONE
    }

    fun selectMessageTab() {
        tabHost!!.setCurrentTabByTag(tabMessageTag)
    }

    override fun onAccountChanged() {
        if (BaseApplication.getAppType() == 1) {
            refreshCustomerTag()
        }
    }

    fun refreshCustomerTag() {
        // The prompt opens at most once while the profile has no individual tags. Once any tag
        // exists, the flag is set so the prompt never opens.
        if (ServiceLocator.getAccountCache().getUserLabels().size < 1) {
            //第一次进来，提示选择个性化标签
            if (!ServiceLocator.getPrefs().getBoolean("has_show_individual_tag", false)) {
                FirstShowCustomerIndividualTagActivity.open(this)
                ServiceLocator.getPrefs().edit().putBoolean("has_show_individual_tag", true).apply()
            }
        } else {
            ServiceLocator.getPrefs().edit().putBoolean("has_show_individual_tag", true).apply()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the firstOpenValue request code is examined. Any result other than RESULT_OK closes
        // the main screen.
        if (firstOpenValue == requestCode && Activity.RESULT_OK != resultCode) {
            finish()
        }
    }

    private var lastBackPressTime: Long = 0

    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        // A second back press within 3000 ms exits. The first press only shows a hint and starts
        // the window.
        if (currentTime - lastBackPressTime < 3000) {
            // Shared filter selection is cleared so it does not carry over after the main screen
            // closes.
            LabelFilterView.selectedItems.clear()
            finish()
        } else {
            ToastUtil.showToast(getString(R.string.main_activity_exit_app_tips))
            lastBackPressTime = currentTime
        }
    }

    override fun onClick(v: View) {
        // Both the mask layout and its image have this listener, but only an image tap hides the
        // mask. Taps elsewhere on the layout are consumed and do nothing.
        if (R.id.imvFilterMask == v.id) {
            filterMaskLayout!!.visibility = View.GONE
            EventBus.getDefault().post(EnumHolder(MainEvent.kClickFilterMask))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so getInstance returns null once this activity is gone.
        setInstance(null)
        uiHelper!!.stop()
        EventBus.getDefault().unregister(this)
        BaseApplication.getInstance().scheduleCacheCleanup()
        VoiceNotificationController.getInstance().cancelNotification()

        if (BaseApplication.isServicerApp()) {
            ServiceLocator.getServicerAccount()!!.removeListener(this)
        }

        if (BaseApplication.getAppType() == 1)
            ServiceLocator.getAccountCache()!!.removeListener(this)
    }

    fun onEventMainThread(event: EnumHolder) {
        if (MessageEvent.kTotalUnreadMsgCountUpdate == event.enumValue) {
            // The badge view exists only after setupTabs, so it is checked before use.
            if (unreadBadgeView != null)
                unreadBadgeView!!.setData(ServiceLocator.getFileStore().getUnreadCount())

        } else if (LoginState.kLoggedOut == event.enumValue) {
            checkAndShowGuide()
        } else if (AppUpdateManager.UpdateEvent.kAppUpdateStatus == event.enumValue
                || NotifyManager.NotifyEvent.kUpdateNotifyStatus == event.enumValue) {
            updateCrumbVisibility()

        } else if (VoicePlayer.PlayerAction.kStartPlay == event.enumValue) {

            val message = event.value as VoicePlayer.VoiceMessage
            if (null != message) {
                val file = File(VoicePlayer.getTempFilePath())
                if (file.exists()) {
                    file.delete()
                }
                // The existing file is deleted first, so each start fully replaces the previous
                // message. It is written with GBK encoding.
                FileUtils.writeJsonObject(message.toJson(), file, "GBK")
            }

            musicIconView!!.visibility = View.VISIBLE
        } else if (VoicePlayer.PlayerAction.kStopPlay == event.enumValue) {
            val file = File(VoicePlayer.getTempFilePath())
            if (file.exists()) {
                file.delete()
            }

            musicIconView!!.visibility = View.GONE
        } else if (BadgeManager.BadgeEvent.kGainNewBadge == event.enumValue) {
            BadgeActivity.start(this)
        } else if (CouponManager.CouponEvent.kGainNewCoupon == event.enumValue) {
            CouponGainDialog.show(this, object : CouponGainDialog.ResultListener {
                override fun onResult(goto: Boolean) {
                    if (goto) {
                        MyCouponActivity.start(this@MainActivity)
                    }
                }
            })
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
        checkAndShowGuide()
    }

    override fun onResume() {
        super.onResume()
        // pausedTime is set by the tracker's onInactive callback, and 0 means no pause has been
        // recorded. Config refreshes only when the gap exceeds 3 days.
        if (pausedTime > 0) {
            if (DateUtils.daysBetween(System.currentTimeMillis(), pausedTime) > 3) {
                ServiceLocator.getTaskService().fetch()
            }
        }
        // Reset so the same pause is never counted again on the next resume.
        pausedTime = 0
    }

    enum class MainEvent {
        kClickFilterMask,
    }

    companion object {
        private val firstOpenKey = "first_open_palfish"
        private val firstOpenValue = 1
        private var firstOpenFlag = false
        private val tabHomePageTag = "tab_home_page"
        private val tabMessageTag = "tab_message"
        private val tabMomentsTag = "tab_moments"
        private val tabCourseTag = "tab_course"
        private val tabMyTag = "tab_my"

        val isFirstOpen: Boolean
            get() = firstOpenFlag

        private var instance: MainActivity? = null

        fun getInstance(): MainActivity? {
            return instance
        }

        fun setFirstOpenFlag(firstOpenFlag: Boolean) {
            // Fully qualified to assign the companion field rather than the parameter of the same
            // name.
            cn.obvalia.talk.ui.base.MainActivity.Companion.firstOpenFlag = firstOpenFlag
        }

        fun setInstance(instance: MainActivity?) {
            cn.obvalia.talk.ui.base.MainActivity.Companion.instance = instance
        }

        fun launch(context: Context, data: Uri?) {
            val intent = Intent(context, MainActivity::class.java)
            intent.data = data
            context.startActivity(intent)
        }


        fun checkAndShowGuide() {
            if (ServiceLocator.getHttpClient().isLoginExpired()) {
                // All activities are destroyed before the guide opens. The expired flag is then
                // reset so calls from onCreate, onNewIntent and logout events do not repeat this.
                EventBus.getDefault().post(EnumHolder(BaseEvent.kDestroyAllActivities))
                // The application context is used, so the guide does not depend on any activity
                // that is being destroyed.
                GuidePageActivity.startWithSource(BaseApplication.getInstance(), ServiceLocator.getHttpClient().getLogoutMessage())

                ServiceLocator.getHttpClient().clearLogoutState()
            }
        }
    }
}
