/*
 * Shows a day-by-day schedule as a horizontal date strip kept in step with a ViewPager that holds
 * one ScheduleTimeSliceFragment page per day, with previous and next arrows. A ReserveTableRequest
 * supplies the day keys; the fragment observes it and child pages reach it through getProvider.
 * onCreateView only finds the views. onViewCreated then builds the request and adapters, binds
 * listeners, shows a loading dialog and calls refresh. onDataChanged feeds the loaded days into
 * both the strip and the pager.
 */
package cn.obvalia.talk.ui.appointment.kt

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.cydevex.b.paging.DataSource
import cn.cydevex.ui.widget.LoadingDialog
import cn.cydevex.ui.widget.SDAlertDlg
import cn.cydevex.util.DateUtils
import cn.obvalia.talk.AppResources
import cn.obvalia.talk.core.ServiceLocator
import cn.obvalia.talk.schedule.ReserveTableRequest
import cn.obvalia.talk.ui.appointment.ScheduleDateAdapter
import cn.obvalia.talk.ui.appointment.ScheduleTimeSliceFragment

/**
 * 日程表fragment
 */
class TimeManagerFragment: Fragment(), View.OnClickListener, DataSource.Observer,
        ScheduleDateAdapter.OnDateSelectedListener, ScheduleTimeSliceFragment.ScheduleProviderHost {
    /**
     * View references are filled in onCreateView and stay null until then.
     */
    private var promptView: TextView? = null
    private var dateList: RecyclerView? = null
    private var dateAdapter: ScheduleDateAdapter? = null
    private var viewPager: ViewPager? = null
    private var pagerAdapter: FragmentPagerAdapter? = null
    private var prevButton: ImageView? = null
    private var nextButton: ImageView? = null

    /**
     * Created in onViewCreated; its dayKeys sets both the date strip's contents and the pager's
     * page count, so the two stay matched by index.
     */
    private var scheduleManager: ReserveTableRequest? = null
    companion object {
        fun newInstance(): TimeManagerFragment {
            return TimeManagerFragment()
        }
    }

    /**
     * Shows the tip only on the first visit. The preference flag is written before the dialog is
     * shown, so the tip never appears twice, even if show returns null and the dialog setup is
     * skipped.
     */
    private fun showScheduleTip() {
        if (!ServiceLocator.getPrefs().getBoolean("show_schedule_tip", false)) {
            ServiceLocator.getPrefs().edit().apply {
                putBoolean("show_schedule_tip", true)
            }.apply()
            SDAlertDlg.show(getString(AppResources.StringRes.schedule_tip),
                    getActivity() as Activity, null)?.apply {
                setTitleGravity(Gravity.CENTER)
                setMessageGravity(Gravity.START)
                setConfirmText(getString(AppResources.StringRes.call_start_pormpt_confirm))
                setCancelVisible(false)
            }
        }

    }

    /**
     * INVISIBLE rather than GONE keeps the arrows' space, so the layout does not shift as they
     * appear and disappear.
     */
    private fun refreshArrowVisibility() {
        if (dateAdapter!!.hasNext()) {
            nextButton?.visibility = View.VISIBLE
        } else {
            nextButton?.visibility = View.INVISIBLE
        }

        if (dateAdapter!!.hasPrevious()) {
            prevButton?.visibility = View.VISIBLE
        } else {
            prevButton?.visibility = View.INVISIBLE
        }
    }

    /**
     * Called once from onViewCreated, after the adapters and the request exist.
     */
    private fun bindListeners() {
        scheduleManager?.addObserver(this)

        prevButton?.setOnClickListener(this)
        nextButton?.setOnClickListener(this)

        dateAdapter?.setListener(this)

        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // A swipe drives the date selection: landing on page 3 selects date 3 and scrolls the
            // strip to it.
            override fun onPageSelected(position: Int) {
                dateAdapter?.selectDate(position)
                dateList?.scrollToPosition(position)
                refreshArrowVisibility()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(AppResources.LayoutResources.view_time_manager, container, false).apply {
            promptView = findViewById<View>(AppResources.IdResources.tvPrompt) as TextView
            dateList = findViewById<View>(AppResources.IdResources.hlvAvailableDates) as RecyclerView
            viewPager = findViewById<View>(AppResources.IdResources.viewPager) as ViewPager
            nextButton = findViewById<View>(AppResources.IdResources.imvNext) as ImageView
            prevButton = findViewById<View>(AppResources.IdResources.imvPrev) as ImageView
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new request is made each time the view is built; its observer is added in
        // bindListeners and removed in onDestroyView.
        scheduleManager = ReserveTableRequest()
        // dayKeys may still be empty here, before refresh completes.
        dateAdapter = ScheduleDateAdapter(getActivity() as Context, scheduleManager?.dayKeys)

        showScheduleTip()
        promptView?.text = getString(AppResources.StringRes.time_zone_prompt, DateUtils.getTimeZoneName())
        dateList?.layoutManager = LinearLayoutManager(getActivity() as Context).apply {
            setOrientation(LinearLayoutManager.HORIZONTAL)
        }
        // Each page gets only its index and looks up its day through the host's getProvider.
        pagerAdapter = object : FragmentPagerAdapter(getChildFragmentManager()) {
            override fun getItem(position: Int): Fragment {
                return ScheduleTimeSliceFragment.newInstance(position)
            }

            override fun getCount(): Int {
                // The !! throws if dayKeys is null.
                return scheduleManager?.dayKeys!!.size
            }

        }

        viewPager?.adapter = pagerAdapter

        bindListeners()

        // Stays up until onDataChanged dismisses it.
        LoadingDialog.show(getActivity() as Activity)

        scheduleManager?.refresh()
    }

    /**
     * A tap on a date moves the pager; onPageSelected then updates the strip, closing the loop.
     */
    override fun onDateSelected(selectIndex: Int) {
        viewPager?.setCurrentItem(selectIndex)
    }

    override fun getProvider(): ReserveTableRequest? {
        return scheduleManager
    }

    /**
     * Called by the request after refresh delivers data.
     */
    override fun onDataChanged() {
        if (LoadingDialog.isShowing(getActivity() as Activity)) {
            LoadingDialog.dismiss(getActivity() as Activity)
        }

        dateAdapter?.setDates(scheduleManager?.dayKeys)
        // The adapter is attached only here, so the strip shows nothing before the first data
        // arrives.
        dateList?.adapter = dateAdapter
        pagerAdapter?.notifyDataSetChanged()

        // When there are days, the pager moves to the first one. The previous arrow is hidden
        // because index 0 has no earlier date.
        if (scheduleManager?.dayKeys!!.isNotEmpty()) {
            viewPager?.setCurrentItem(0, true);
        }

        prevButton?.visibility = View.INVISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Pairs with addObserver in bindListeners, so manager callbacks stop reaching this
        // fragment after onDestroyView().
        scheduleManager?.removeObserver(this)
    }

    /**
     * Each arrow moves the strip selection by one, for example from selectedIndex 2 to 3. Pressing
     * one arrow shows the opposite arrow, because after a step there is always a date in that
     * direction. When no date exists in the pressed direction, that arrow is hidden.
     */
    override fun onClick(v: View) {
        when (v.id) {
            AppResources.IdResources.imvNext -> {
                prevButton?.visibility = View.VISIBLE
                if (dateAdapter!!.hasNext()) {
                    val index: Int = dateAdapter!!.selectedIndex + 1
                    dateAdapter!!.selectDate(index)
                    dateList?.scrollToPosition(index)
                } else {
                    nextButton?.visibility = View.INVISIBLE
                }
            }
            AppResources.IdResources.imvPrev -> {
                nextButton?.visibility = View.VISIBLE
                if (dateAdapter!!.hasPrevious()) {
                    val index: Int = dateAdapter!!.selectedIndex - 1
                    dateAdapter!!.selectDate(index)
                    dateList?.scrollToPosition(index)
                } else {
                    prevButton?.visibility = View.INVISIBLE
                }
            }
        }
    }

}
