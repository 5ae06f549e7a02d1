/*
 * Shows the user's appointments in a pager with a title strip. The servicer app gets two pages,
 * appointments and time management. Other builds get a single appointments page, a hidden title
 * strip and a nav-bar button that opens an explanatory dialog. initViews reads the titles and
 * fragments that getViews builds, so getViews must run first. onActivityResult forwards every
 * result to each page.
 */
package cn.obvalia.talk.ui.appointment.kt

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import cn.cydevex.ui.widget.SDAlertDlg
import cn.cydevex.ui.widget.ViewPagerFixed
import cn.obvalia.talk.R
import cn.obvalia.talk.core.BaseApplication
import cn.obvalia.talk.device.ToastUtil
import cn.obvalia.talk.ui.base.BaseActivity
import cn.obvalia.talk.ui.utils.EventReporter
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator

class AppointmentActivity : BaseActivity() {
    private var viewPager: ViewPagerFixed? = null
    private var pagerAdapter: FragmentPagerAdapter? = null

    private var titleIndicator: SimpleViewPagerIndicator? = null
    /**
     * The requested starting page; initViews resets it to 0 when it is past the last page.
     */
    private var defaultPosition: Int = 0
    private var titles = arrayOfNulls<String>(2)
    /**
     * Sized from the two-slot title array; the non-servicer branch replaces both arrays with
     * one-slot ones.
     */
    private var fragments = arrayOfNulls<Fragment>(titles.size)


    override fun getLayoutResId(): Int = R.layout.activity_appointment

    override fun getViews() {
        viewPager = findViewById(R.id.viewPager) as ViewPagerFixed
        titleIndicator = findViewById(R.id.svpiTitle) as SimpleViewPagerIndicator

        if (BaseApplication.isServicerApp()) {
            titles[0] = getString(R.string.my_reserve)
            titles[1] = getString(R.string.my_reserve_time_manage)

            fragments[0] = MyAppointmentFragment.newInstance()
            fragments[1] = TimeManagerFragment.newInstance()

        } else {
            mNavBar?.setLeftText(getString(R.string.my_reserve))
            titleIndicator?.setVisibility(View.GONE)
            // Replacing the arrays shrinks the pager to one page, so getCount reports 1.
            titles = arrayOfNulls(1)
            titles[0] = getString(R.string.my_reserve)
            fragments = arrayOfNulls(titles.size)
            fragments[0] = MyAppointmentFragment.newInstance()
            mNavBar!!.setRightText(getString(R.string.my_appointment_cancel_button))
            mNavBar!!.setRightTextColor(resources.getColor(R.color.text_color_clickable))
        }
    }

    override fun initData(): Boolean {
        // Read from the extra that start() puts; 0 when the extra is absent.
        defaultPosition = intent.getIntExtra(defaultPositionKey, 0)
        return true
    }

    override fun initViews() {
        titleIndicator!!.setTitles(titles)
        titleIndicator!!.setIndicatorColor(resources.getColor(R.color.main_yellow))
        pagerAdapter = object : FragmentPagerAdapter(getSupportFragmentManager()) {
            override fun getItem(position: Int): Fragment? {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }
        // Example: starting with position 1 on a non-servicer build gives 1 >= 1, so the pager
        // opens at page 0.
        if (defaultPosition >= fragments.size)
            defaultPosition = 0

        viewPager!!.setAdapter(pagerAdapter)
        viewPager!!.setCurrentItem(defaultPosition, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The toast and event depend on the request code and a successful result code.
        if (requestCode == cancelRequestCode && resultCode == Activity.RESULT_OK) {
            ToastUtil.showToast(getString(R.string.my_reserve_cancel_successfully))
            EventReporter.reportEvent(this, "cancel_reserve", "我的预约界面成功取消")
        }
        // Results are then passed to every page whatever the request code, so fragments that
        // launched screens for a result still receive them.
        for (i in fragments.indices) {
            if (fragments[i] != null)
                fragments[i]!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onNavBarRightViewClick() {
        if (!BaseApplication.isServicerApp()) {
            // Only non-servicer builds show the cancel tip. The dialog has no cancel button and
            // passes a null listener.
            EventReporter.reportEvent(this, "my_reserve", "取消预约？ 提示按钮点")
            SDAlertDlg.show(
                getString(R.string.my_appointment_cancel_tip), this, null
            ).setCancelVisible(false)
                .setConfirmColor(R.color.main_green)
                .setConfirmText(getString(R.string.dialog_button_i_see))
        }
    }

    override fun registerListeners() {
        viewPager!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Page 1 is the time management page, which exists only in servicer builds.
                if (position == 1) {
                    EventReporter.reportEvent(
                        this@AppointmentActivity,
                        "set_reserve_table",
                        "页面进入"
                    )
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Keeps the indicator's highlight in step with the swipe offset.
                titleIndicator!!.scroll(position, positionOffset)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        titleIndicator!!.setOnItemClick(object :
            SimpleViewPagerIndicator.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Taps beyond the page count are ignored.
                if (pagerAdapter!!.getCount() > position) {
                    viewPager!!.setCurrentItem(position, true)
                }
            }
        })
    }

    companion object {
        /**
         * Public request codes; only cancelRequestCode is checked in this activity.
         */
        val cancelRequestCode = 1000
        val timeManageRequestCode = 1003
        val myReserveRequestCode = 1001
        val reserveRequestCode = 1002
        private val defaultPositionKey = "default_position"

        /**
         * Opens the activity at the given page index; out-of-range values fall back to page 0.
         */
        fun start(context: Context, defaultPosition: Int) {
            val intent = Intent(context, AppointmentActivity::class.java)
            intent.putExtra(defaultPositionKey, defaultPosition)
            context.startActivity(intent)
        }
    }
}
