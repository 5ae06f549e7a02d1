/*
 * Provides a template for the app's activities. onCreate sets the layout from getLayoutResId and
 * registers with the default EventBus. If initData returns false it finishes; otherwise it finds
 * and wires the shared root, navigation-bar and call-banner views, then runs the subclass hooks
 * getViews, initViews and registerListeners in that order, and optionally tracks the keyboard. Bus
 * events refresh the call banner or finish the activity. Back presses close open dialogs and
 * sheets first. onResume and onPause keep topActivity pointing at the resumed instance, and
 * onDestroy cancels this activity's HTTP tasks, unregisters and releases the view tree.
 */
package cn.obvalia.talk.ui.base

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import cn.cydevex.EnumHolder
import cn.cydevex.net.HttpTask
import cn.cydevex.ui.Recyclable
import cn.cydevex.ui.UiUtils
import cn.cydevex.ui.widget.SDAlertDlg
import cn.cydevex.ui.widget.SDInputAlertDlg
import cn.cydevex.ui.widget.XCActionSheet
import cn.cydevex.ui.widget.XCEditSheet
import cn.cydevex.ui.widget.XCTipsDlg
import cn.cydevex.util.DisplayUtils
import cn.obvalia.talk.R
import cn.obvalia.talk.core.ServiceLocator
import cn.obvalia.talk.call.CallEvent
import cn.obvalia.talk.call.CallState
import cn.obvalia.talk.ui.call.CallNewActivity
import cn.obvalia.talk.ui.dialog.BadgeDetailDialog
import cn.obvalia.talk.ui.dialog.CouponGainDialog
import cn.obvalia.talk.ui.dialog.ServicerStatusDialog
import cn.obvalia.talk.ui.dialog.WritingFormAlertDialog
import cn.obvalia.talk.ui.widget.NavigationBar

abstract class BaseActivity : FragmentActivity() {

    protected var mRootView: ViewGroup? = null
    protected var mNavBar: NavigationBar? = null
    private var tvTopCallStatus: TextView? = null
    protected var mIsKeyboardShowing = false

    /**
     * Each field stays null when the layout has no view with that id or the view has another type,
     * so layouts may leave any of them out.
     */
    private fun getBaseViews() {
        val obj: View? = findViewById(R.id.rootView)
        if (obj is ViewGroup) {
            mRootView = obj
        }
        val objNavbar: View? = findViewById(R.id.navBar)
        if (objNavbar is NavigationBar) {
            mNavBar = objNavbar
        }
        val objTopCallStatus: View? = findViewById(R.id.tvTopCallStatus)
        if (objTopCallStatus is TextView) {
            tvTopCallStatus = objTopCallStatus
        }
    }

    private fun initBaseViews() {
        // The back view hides the soft keyboard first; the isFinishing check stops a second tap
        // from triggering another back press once the activity is already closing.
        if (mNavBar != null && mNavBar!!.hasBackView()) {
            mNavBar!!.backView.setOnClickListener {
                DisplayUtils.hideSoftInput(this@BaseActivity)
                if (!this@BaseActivity.isFinishing) {
                    onBackPressed()
                }
            }
        }
        mNavBar?.setOnRightViewClickListener { onNavBarRightViewClick() }
        if (tvTopCallStatus != null) {
            updateCallStatusView()
            tvTopCallStatus!!.setOnClickListener {
                val session = ServiceLocator.getCallMonitor().getCurrentSession()
                // With no current session the call screen is opened with a video height of 1.
                CallNewActivity.startCourseCall(this@BaseActivity, null, session?.videoHeight ?: 1, null)
            }
        }
    }

    /**
     * Callers must have a non-null tvTopCallStatus. The banner is hidden with no session, shows
     * the calling text while sending or waiting for an answer, and shows the re-enter text in
     * every other state.
     */
    private fun updateCallStatusView() {
        val session = ServiceLocator.getCallMonitor().getCurrentSession()
        if (session == null) {
            tvTopCallStatus!!.visibility = View.GONE
        } else {
            tvTopCallStatus!!.visibility = View.VISIBLE
            if (CallState.kSendingCall == session.callState || CallState.kWaitingCallAnswer == session.callState) {
                tvTopCallStatus!!.text = getString(R.string.call_session_status_calling)
            } else {
                tvTopCallStatus!!.text = getString(R.string.call_session_status_reenter_call)
            }
        }
    }

    protected abstract fun getLayoutResId(): Int

    /**
     * Returning false makes onCreate finish the activity before any view hook runs.
     */
    protected abstract fun initData(): Boolean

    protected abstract fun getViews()

    protected abstract fun initViews()

    protected abstract fun registerListeners()

    /**
     * Override to return true so that onCreate calls monitorKeyboard after registerListeners.
     */
    protected open fun needMonitorKeyboard(): Boolean {
        return false
    }

    /**
     * Does nothing unless mRootView was found, and it runs on every layout pass. For example, with
     * a 1920px screen, a 1100px root and 100dp equal to 300px, the gap of 820 counts as showing.
     * onKeyboardStateChange fires only when this result flips.
     */
    protected fun monitorKeyboard() {
        if (mRootView != null) {
            mRootView!!.viewTreeObserver.addOnGlobalLayoutListener {
                val screenHeight = DisplayUtils.getScreenHeight(this@BaseActivity)
                // The keyboard counts as shown when the root view is more than 100dp shorter than the screen
                val isKeyboardShowing = screenHeight - mRootView!!.height > DisplayUtils.dpToPx(100f, this@BaseActivity)
                if (mIsKeyboardShowing != isKeyboardShowing) {
                    mIsKeyboardShowing = isKeyboardShowing
                    onKeyboardStateChange(mIsKeyboardShowing)
                }
            }
        }
    }

    /**
     * The coupon and badge dialogs are checked against this activity and the rest against its root
     * activity. The first one that closes ends the handling. If none was open, the press goes to a
     * hosting MainActivity or else to the default behaviour.
     */
    override fun onBackPressed() {
        val activity = UiUtils.getRootActivity(this)
        if (!CouponGainDialog.dismiss(this) && !BadgeDetailDialog.dismissIfShowing(this)) {
            if (ServicerStatusDialog.dismiss(activity)) {
                return
            }
            if (WritingFormAlertDialog.dismissActive(activity)) {
                return
            }
            if (SDAlertDlg.dismissExisting(activity)) {
                return
            }
            if (XCActionSheet.dismiss(activity)) {
                return
            }
            if (XCEditSheet.dismiss(activity)) {
                return
            }
            if (SDInputAlertDlg.dismiss(activity)) {
                return
            }
            if (XCTipsDlg.dismiss(activity)) {
                return
            }
            val par = parent
            if (par is MainActivity) {
                par.onBackPressed()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Lets subclasses close one of four dialog types on this activity. It returns true if one was
     * closed and never falls back to the default back action.
     */
    protected fun handleBackPress(): Boolean {
        if (XCActionSheet.dismiss(this)) {
            return true
        }
        if (XCEditSheet.dismiss(this)) {
            return true
        }
        if (XCTipsDlg.dismiss(this)) {
            return true
        }
        return if (SDAlertDlg.dismissExisting(this)) {
            true
        } else false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        // Registration happens before initData, so even an activity finished here is registered
        // and relies on onDestroy to unregister.
        de.greenrobot.event.EventBus.getDefault().register(this)
        if (!initData()) {
            finish()
        } else {
            getBaseViews()
            initBaseViews()
            getViews()
            initViews()
            registerListeners()
            if (needMonitorKeyboard()) {
                monitorKeyboard()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the HTTP tasks that were started with this activity as their key.
        HttpTask.cancel(this)
        de.greenrobot.event.EventBus.getDefault().unregister(this)
        releaseViewResources(mRootView)
        System.gc()
    }

    /**
     * EventBus delivers this on the main thread. A session update refreshes the banner only when
     * the layout has one, and kDestroyAllActivities finishes every registered BaseActivity.
     */
    open fun onEventMainThread(event: EnumHolder) {
        if (CallEvent.kSessionUpdate == event.getEnumValue()) {
            if (tvTopCallStatus != null) {
                updateCallStatusView()
            }
        } else if (BaseEvent.kDestroyAllActivities == event.getEnumValue()) {
            finish()
        }
    }

    open fun onKeyboardStateChange(visibity: Boolean) {

    }

    protected open fun onNavBarRightViewClick() {

    }

    override fun onPause() {
        super.onPause()
        com.analytics.agent.AnalyticsAgent.onPause(this)
        // The identity check leaves the field alone if another activity has already set it.
        if (topActivity === this) {
            topActivity = null
        }
    }

    override fun onResume() {
        super.onResume()
        com.analytics.agent.AnalyticsAgent.onResume(this)
        topActivity = this
    }

    companion object {
        /**
         * Holds the currently resumed BaseActivity, or null between a pause and the next resume;
         * only this class writes it.
         */
        var topActivity: Activity? = null
            private set

        private var sLongSelectPictureTag: Long = 0

        /**
         * A single value held in the companion object, so every activity reads and writes the same
         * one.
         */
        var longSelectPictureTag: Long
            get() = sLongSelectPictureTag
            set(keyTag) {
                sLongSelectPictureTag = keyTag
            }

        // Detaches background callbacks and recycles adapters and views so the tree can be collected
        fun releaseViewResources(v: View?) {
            if (null != v) {
                if (null != v.background) {
                    v.background.callback = null
                }
                // Children are released depth first, before this view's own adapter and its
                // release call.
                if (v is ViewGroup) {
                    val vg = v
                    // With no children the range is empty and the loop does not run.
                    for (i in 0..vg.childCount - 1) {
                        val child = vg.getChildAt(i)
                        releaseViewResources(child)
                    }
                }
                if (v is AdapterView<*>) {
                    val adapter = v.adapter
                    if (adapter is Recyclable) {
                        adapter.release()
                    }
                }
                if (v is Recyclable) {
                    v.release()
                }
            }
        }
    }
}
