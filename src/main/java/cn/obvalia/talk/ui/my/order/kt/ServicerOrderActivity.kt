/*
 * A two-tab pager of OrderListFragments: tab 0 uses filter 1 under a "wait" title, and tab 1 uses
 * filter 0 under "all". A SimpleViewPagerIndicator follows the pager's scroll offset, and tapping
 * a title jumps to that page. A result that returns with the companion's requestCode refreshes
 * only the first tab.
 */
package cn.obvalia.talk.ui.my.order.kt

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import cn.cydevex.ui.widget.ViewPagerFixed
import cn.obvalia.talk.R
import cn.obvalia.talk.ui.base.BaseActivity
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator

class ServicerOrderActivity : BaseActivity() {
    private lateinit var viewPager: ViewPagerFixed
    private lateinit var pagerAdapter: FragmentPagerAdapter
    private lateinit var indicator: SimpleViewPagerIndicator
    /**
     * Its size of 2 also sets the size of fragments and the pager's page count.
     */
    private val titles: Array<String?> = arrayOfNulls(2)
    private val fragments: Array<OrderListFragment?> = arrayOfNulls(titles.size)

    override fun getLayoutResId(): Int {
        return R.layout.activity_servicer_order
    }

    override fun initData(): Boolean {
        titles[0] = getString(R.string.order_lesson_record_wait2)
        titles[1] = getString(R.string.all)
        return true
    }

    override fun getViews() {
        viewPager = findViewById(R.id.viewPager) as ViewPagerFixed
        indicator = findViewById(R.id.svpiTitle) as SimpleViewPagerIndicator
        // The fragments are created here, so getViews must run before initViews, where getItem
        // unwraps them with !!.
        fragments[0] = OrderListFragment.newInstance(1)
        fragments[1] = OrderListFragment.newInstance(0)
    }

    override fun initViews() {
        indicator.setTitles(titles)
        indicator.setIndicatorColor(resources.getColor(R.color.main_yellow))
        // FragmentPagerAdapter calls getItem only for positions whose fragment is not already held
        // by the FragmentManager.
        pagerAdapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]!!
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }

        viewPager.adapter = pagerAdapter
        viewPager.setCurrentItem(0, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        // Only the request code is checked; the result code and data are ignored.
        if (requestCode == ServicerOrderActivity.requestCode) {
            if (null != fragments[0]) {
                fragments[0]!!.refreshOrders()
            }
        }
    }

    override fun registerListeners() {
        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Feeding both position and fraction, for example 0 and 0.5 halfway to tab 1,
                // keeps the indicator in step with the drag.
                indicator.scroll(position, positionOffset)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        indicator.setOnItemClick(object : SimpleViewPagerIndicator.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Ignores taps on a position at or beyond the page count; with 2 pages, only 0 and
                // 1 switch.
                if (pagerAdapter.count > position) {
                    viewPager.setCurrentItem(position, true)
                }
            }
        })

    }

    companion object {
        /**
         * Readable anywhere, settable only inside the companion.
         */
        var requestCode = 1000
            private set

        fun start(context: Context) {
            val intent = Intent(context, ServicerOrderActivity::class.java)
            context.startActivity(intent)
        }
    }

}
