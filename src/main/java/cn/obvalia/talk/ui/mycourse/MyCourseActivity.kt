/*
 * Shows a two-tab screen in which a pager holds a schedule fragment and an order list fragment,
 * with a title indicator above them. getViews creates the fragments and initData fills the titles,
 * and initViews reads both arrays, so those two steps must run before it. Page swipes move the
 * indicator and report an analytics event, and indicator taps switch the pager page. Activity
 * results are passed to each fragment, and the companion lets other code reload the schedule tab
 * only while this activity is on top.
 */
package cn.obvalia.talk.ui.mycourse

import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import cn.cydevex.ui.widget.ViewPagerFixed
import cn.obvalia.talk.R
import cn.obvalia.talk.ui.base.BaseActivity
import cn.obvalia.talk.ui.my.order.kt.OrderListFragment
import cn.obvalia.talk.ui.utils.EventReporter
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator

class MyCourseActivity : BaseActivity() {
    private var viewPager: ViewPagerFixed? = null
    private var pagerAdapter: android.support.v4.app.FragmentPagerAdapter? = null
    private var indicator: SimpleViewPagerIndicator? = null

    /**
     * The size of this array also sets the size of the fragments array and the adapter's page
     * count, so adding a tab means growing it and filling both arrays.
     */
    private val titles = arrayOfNulls<String>(2)

    private val fragments = arrayOfNulls<Fragment>(titles.size)

    // Reloads every schedule tab held by this activity
    fun refreshFragments() {
        // filterIsInstance drops null slots and the OrderListFragment, so only the fragment at
        // index 0 reloads.
        fragments.filterIsInstance<ReserveScheduleFragment>().forEach { it.loadData() }
    }

    companion object {
        private const val DEFAULT_REQUEST_CODE = 1000

        private var TAB_COURSE_ID = 1001

        private var TAB_RECORDING_ID = 1002

        private var TAB_EXTRA_ID = 1004

        private const val REQUEST_CODE_EXTRA = 1003

        fun getTabCourseId(): Int {
            return TAB_COURSE_ID
        }

        fun getTabRecordingId(): Int {
            return TAB_RECORDING_ID
        }

        fun getTabExtraId(): Int {
            return TAB_EXTRA_ID
        }

        // Refreshes the schedule only when this activity is the top one
        fun refreshIfActive() {
            // If the top activity is null or a different activity, the is check fails and nothing
            // is reloaded.
            val activity = BaseActivity.topActivity
            if (activity is MyCourseActivity) {
                activity.refreshFragments()
            }
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_my_course
    }

    override fun getViews() {
        mNavBar?.setBackViewVisible(false)

        viewPager = findViewById(R.id.viewPager) as ViewPagerFixed
        indicator = findViewById(R.id.svpiTitle) as SimpleViewPagerIndicator

        fragments[0] = ReserveScheduleFragment.newInstance()
        fragments[1] = OrderListFragment.newInstance(0)
    }

    override fun initData(): Boolean {

        titles[0] = getString(R.string.course_tab_my_course)
        titles[1] = getString(R.string.course_tab_my_recording)

        return true
    }

    override fun initViews() {

        indicator?.setTitles(titles)
        indicator?.setIndicatorColor(resources.getColor(R.color.main_yellow))

        pagerAdapter = object : android.support.v4.app.FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment? {
                return fragments[position]
            }

            override fun getCount(): Int {
                // Gives 2 pages here, and getItem would return null for any slot that getViews has
                // not filled.
                return fragments.size
            }
        }

        viewPager?.setAdapter(pagerAdapter)
        viewPager?.setCurrentItem(0, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Each fragment sees every result, and slots that are still null are skipped by the safe
        // call.
        for (index in fragments.indices) {
            val fragment = fragments[index]
            fragment?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun registerListeners() {

        viewPager?.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Both tabs report under the same event key and differ only in their label, and
                // positions other than 0 and 1 report nothing.
                if (position == 0) {
                    EventReporter.reportEvent(this@MyCourseActivity, "Schedule_Kid_Page", "我的课表")
                } else if (position == 1) {
                    EventReporter.reportEvent(this@MyCourseActivity, "Schedule_Kid_Page", "上课记录")
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, offsetPixels: Int) {
                // Keeps the indicator in step with the drag, so a position of 0 with an offset of
                // 0.5 places it halfway between the two titles.
                indicator?.scroll(position, positionOffset)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        indicator?.setOnItemClick(object : SimpleViewPagerIndicator.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // A tap whose position is not below the page count is ignored, and a null adapter
                // counts as 0 pages, so taps before initViews do nothing.
                if ((pagerAdapter?.count ?: 0) > position) {
                    viewPager?.setCurrentItem(position, true)
                }
            }
        })
    }
}
