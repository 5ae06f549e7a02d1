/*
 * Runs the launch screen. It shows either a clickable ad image with a skip button or a default
 * splash, then routes signed-in users to MainActivity and guests to GuidePageActivity. Timing goes
 * through SplashHandler messages: onCreate queues a delayed ad-timeout or main message, a shortcut
 * message is sent when the window gains focus, and the main message does the routing and finishes
 * the activity. pendingMsg remembers the last queued code so a VIEW intent can cancel it and route
 * at once with its data URI. An ad click holds back the timeout until onResume, and a logout event
 * over EventBus finishes the screen.
 */
package cn.obvalia.talk.ui.base

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import bootstrap.runtime.config.ConfigBootstrap
import cn.cydevex.EnumHolder
import cn.cydevex.account.LoginState
import cn.cydevex.ui.widget.PictureView
import cn.cydevex.util.DisplayUtils
import cn.cydevex.util.Logger
import cn.cydevex.util.image.DrawableUtils
import cn.obvalia.talk.AppResources
import cn.obvalia.talk.core.BaseApplication
import cn.obvalia.talk.core.ServiceLocator
import cn.obvalia.talk.net.BannerHolder
import cn.obvalia.talk.net.ShareAction
import cn.obvalia.talk.ui.utils.EventReporter
import de.greenrobot.event.EventBus
import java.lang.ref.WeakReference

class SplashActivity : Activity(), View.OnClickListener {
    /**
     * Set when the ad opens successfully. The timeout then skips routing, and onResume routes
     * instead once the user comes back.
     */
    private var adClicked = false
    private var adInfo: BannerHolder? = null
    /**
     * Data URI from an ACTION_VIEW intent, passed to MainActivity when the main message routes a
     * signed-in user.
     */
    private var dataUri: Uri? = null

    /**
     * Created as a field on the thread that builds the activity, so its messages run on that
     * thread's looper.
     */
    private val handler = SplashHandler(this)

    /**
     * Code of the most recently queued message, removed by handleViewIntent. Each send of a new
     * code overwrites it.
     */
    private var pendingMsg: Int = 0

    private var showDefaultImage = true
    private var defaultImageRes: Int = 0
    private var splashBitmap: Bitmap? = null


    private var imvLogo: ImageView? = null
    private var tvSkip: TextView? = null
    private var ivSplashBg: PictureView? = null
    private var imgBottomLogo: ImageView? = null
    private var imvSlogan: ImageView? = null


    companion object {
        /**
         * Message codes for SplashHandler. Any message other than shortcut or ad timeout is
         * treated as the main routing message.
         */
        private var shortcutMsgCode = 26
        private var adTimeoutMsgCode = 28
        private var mainMsgCode = 27

        private val shortcutCode: Int
            get() = shortcutMsgCode

        private val adTimeoutCode: Int
            get() = adTimeoutMsgCode

        private val mainCode: Int
            get() = mainMsgCode
    }

    private fun loadSplashImage(showSlogan: Boolean) {
        val opts = BitmapFactory.Options()
        // RGB_565 uses 2 bytes per pixel instead of 4, halving the decoded size, and has no alpha.
        opts.inPreferredConfig = Bitmap.Config.RGB_565

        try {
            // onCreate sets showDefaultImage to false before any call here, so the getThemeId()
            // resource is the one decoded.
            if (showDefaultImage) {
                splashBitmap = BitmapFactory.decodeResource(BaseApplication.getInstance().getResources(),
                        defaultImageRes, opts)
            } else {
                splashBitmap = BitmapFactory.decodeResource(BaseApplication.getInstance().getResources(),
                        BaseApplication.getInstance().getThemeId(), opts)
            }
        } catch (e: OutOfMemoryError) {
            // ignore
        }

        imgBottomLogo!!.setImageBitmap(splashBitmap)
        // Only the default splash passes true. The ad path leaves the slogan as laid out.
        if (showSlogan) {
            imvSlogan!!.setVisibility(View.VISIBLE)
            imvSlogan!!.setImageResource(BaseApplication.getInstance().getDefaultTab())
        }
    }

    private fun handleViewIntent() {
        val launchIntent = intent
        // Only VIEW intents change the flow, and only when a MainActivity instance exists.
        // Otherwise the URI waits for the normal main message.
        if (Intent.ACTION_VIEW == launchIntent.action) {
            dataUri = launchIntent.data
            if (MainActivity.getInstance() != null) {
                // Cancels the queued delay so routing happens now instead of after 1200 or 3000
                // ms.
                handler.removeMessages(pendingMsg)
                // A guest or a missing URI goes through the main message, which sends guests to
                // the guide page.
                if (dataUri != null && !ServiceLocator.getHttpClient().isGuest()) {
                    MainActivity.launch(this, dataUri)
                    finish()
                } else {
                    handler.sendEmptyMessage(mainCode)
                }
            }
        }
    }

    private fun showDefaultSplash() {
        imvLogo!!.setVisibility(View.GONE)
        tvSkip!!.setVisibility(View.GONE)
        ivSplashBg!!.setImageDrawable(DrawableUtils.loadDrawable(this, BaseApplication.getInstance().getLaunchActivity()))
        loadSplashImage(true)
        // Recorded so handleViewIntent can cancel this 1200 ms delay.
        pendingMsg = mainCode
        handler.sendEmptyMessageDelayed(mainCode, 1200L)
    }

    fun addShortcut() {
        val pref = ServiceLocator.getAppContext().getPreferences()
        // The flag makes this a one-time action: once it is set, later calls return here.
        if (pref.getBoolean("addShortcut", false)) {
            return
        }

        val appName: String
        if (BaseApplication.isServicerApp()) {
            appName = getString(AppResources.StringRes.servicer_app_name)
        } else {
            appName = getString(AppResources.StringRes.app_name)
        }

        val appLabel = BaseApplication.getInstance().getApplicationInfo().loadLabel(packageManager)
        // When the resolved name differs from the label loaded from application info, no shortcut
        // is made and the flag stays unset, so the check repeats on the next call.
        if (appName != appLabel) {
            Logger.info("appName: " + appName + ", appLabel: " + appLabel)
            return
        }

        val editor = pref.edit()
        editor.putBoolean("addShortcut", true)
        // The flag is committed synchronously before the shortcut is created.
        editor.commit()
        Logger.info("addShortcut: $appName")
        DisplayUtils.createShortcut(this, BaseApplication.getInstance().getChannelId(), SplashActivity::class.java, appName)
    }

    fun isAdClicked(): Boolean {
        return adClicked
    }

    override fun onClick(v: View) {
        val id = v.id
        if (AppResources.IdResources.ivSplashBg == id) {
            if (adInfo != null) {
                if (adInfo!!.getBanner() != null) {
                    // adClicked changes only if openShare returns true. A failed open leaves the
                    // timeout to route as usual.
                    if (ShareAction.openShare(this, adInfo!!.getBanner())) {
                        adClicked = true
                        EventReporter.reportEvent(this, "splash", "开屏图片点击")
                    }
                }
            }
        } else if (AppResources.IdResources.tvSkip == id) {
            // Skip routes at once. Any timeout or main message still queued later finds the
            // activity finishing and returns early.
            handler.sendEmptyMessage(mainCode)
            EventReporter.reportEvent(this, "splash", "点击“跳过”")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // ConfigBootstrap.init runs before super.onCreate.
        ConfigBootstrap.init(this, this)
        super.onCreate(savedInstanceState)

        // FLAG_ACTIVITY_BROUGHT_TO_FRONT marks an existing task being brought forward rather than
        // a fresh launch, so this splash closes at once without registering on EventBus or
        // building any views.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }

        EventBus.getDefault().register(this)
        setContentView(AppResources.LayoutResources.activity_splash)

        showDefaultImage = false
        defaultImageRes = AppResources.DrawableResources.market_leshi

        imvLogo = findViewById(AppResources.IdResources.imvLogo) as ImageView
        tvSkip = findViewById(AppResources.IdResources.tvSkip) as TextView
        ivSplashBg = findViewById(AppResources.IdResources.ivSplashBg) as PictureView
        imgBottomLogo = findViewById(AppResources.IdResources.imgBottomLogo) as ImageView
        imvSlogan = findViewById(AppResources.IdResources.imvSlogan) as ImageView


        imvLogo!!.setImageResource(BaseApplication.getInstance().getMaxRetry())
        // adInfo is non-null from here on, as the !! uses below assume.
        adInfo = ServiceLocator.getContactService() //广告信息

        // The ad shows only when its image is loaded and the user is not a guest. Otherwise the
        // default splash runs.
        if (adInfo!!.ensureImageLoaded() && !ServiceLocator.getHttpClient().isGuest()) {
            loadSplashImage(false)
            imvLogo!!.setVisibility(View.GONE)
            tvSkip!!.setVisibility(View.VISIBLE)
            ivSplashBg!!.setData(adInfo!!.getBannerImage())
            ivSplashBg!!.setOnClickListener(this)
            tvSkip!!.setOnClickListener(this)
            pendingMsg = adTimeoutCode
            // After 3000 ms the timeout routes to main unless the ad was clicked.
            handler.sendEmptyMessageDelayed(adTimeoutCode, 3000)
            EventReporter.reportEvent(this, "splash", "开屏图片展示")
        } else {
            showDefaultSplash()
        }
        // Runs after either splash has queued its delay, so it can cancel the code just recorded
        // in pendingMsg.
        handleViewIntent()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    fun onEventMainThread(loginState: EnumHolder) {
        // On logout the ad timeout is removed and the cached MainActivity instance is cleared
        // before closing.
        if (LoginState.kLoggedOut == loginState.getEnumValue()) {
            handler.removeMessages(adTimeoutCode)
            MainActivity.setInstance(null)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from an opened ad routes straight to main, because the timeout skipped
        // routing.
        if (adClicked) {
            pendingMsg = mainCode
            handler.sendEmptyMessage(mainCode)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Each focus gain sends a shortcut message. addShortcut itself returns early once its flag
        // is set.
        if (hasFocus) {
            pendingMsg = shortcutCode
            handler.sendEmptyMessage(shortcutCode)
        }
    }

    class SplashHandler(activity: SplashActivity) : Handler() {
        /**
         * The weak reference lets queued delayed messages outlive the activity without keeping it
         * in memory.
         */
        private val activityRef: WeakReference<SplashActivity>

        init {
            this.activityRef = WeakReference(activity)
        }

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get()
            // Messages that arrive after the activity is collected or finishing are dropped, so a
            // second main message after routing does nothing.
            if (activity == null || activity.isFinishing) {
                return
            }

            Logger.info("SplashActivity.message.what = " + msg.what)

            if (SplashActivity.shortcutCode == msg.what) {
                activity.addShortcut()
                BaseApplication.getInstance().onBackground()
            } else if (SplashActivity.adTimeoutCode == msg.what) {
                // A clicked ad leaves routing to onResume.
                if (!activity.isAdClicked()) {
                    activity.handler.sendEmptyMessage(SplashActivity.mainCode)
                }
            } else {
                // Guests go to the guide page; everyone else goes to MainActivity with any VIEW
                // URI.
                if (ServiceLocator.getHttpClient().isGuest()) {
                    GuidePageActivity.start(activity)
                } else {
                    MainActivity.launch(activity, activity.dataUri)
                }

                activity.finish()
                // Guests leave with a custom exit animation and no enter animation.
                if (ServiceLocator.getHttpClient().isGuest()) {
                    activity.overridePendingTransition(0, AppResources.AnimResources.fame_out)
                }
            }
        }
    }
}
