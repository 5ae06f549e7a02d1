/*
 * Shows the user's appointments as a paged list and lets the user pick a teacher or a course level
 * for a purchase, then call the teacher. The views are looked up in onCreateView. onViewCreated
 * then builds the ScheduleListRequest, binds it to the list, and registers this fragment as its
 * result listener. Every onResume refreshes the list, and onResult shows either the empty prompt
 * or the time-zone header based on the first page. The click callbacks store selectedPurchase and
 * start a picker activity. onActivityResult reads selectedPurchase back, so the purchase must be
 * set before any picker result arrives.
 */
package cn.obvalia.talk.ui.appointment.kt

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.cydevex.b.paging.PagingLoader
import cn.cydevex.ui.widget.queryview.QueryListView
import cn.cydevex.util.DateUtils
import cn.obvalia.talk.R
import cn.obvalia.talk.core.BaseApplication
import cn.obvalia.talk.course.ClassOrder
import cn.obvalia.talk.course.CourseLevel as Level
import cn.obvalia.talk.schedule.ScheduleListRequest
import cn.obvalia.talk.chat.TeacherInfo as ServicerProfile
import cn.obvalia.talk.device.ToastUtil
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseLevelSelectActivity
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseSelectTeacherActivity
import cn.obvalia.talk.ui.course.purchased.MyPurchasedCourseAdapter
import cn.obvalia.talk.ui.utils.EventReporter
import cn.obvalia.talk.ui.utils.TextRowFactory
import cn.obvalia.talk.ui.utils.api.CallHelper
import cn.obvalia.talk.ui.utils.api.CurriculumApi

class MyAppointmentFragment : Fragment(), PagingLoader.OnResultListener, MyPurchasedCourseAdapter.CourseActionListener {

    private var timeZoneHeader: View? = null
    private var emptyPrompt: View? = null
    private var lessonPrompt: View? = null
    private var listView: QueryListView? = null
    private lateinit var listAdapter: AppointmentListAdapter
    /**
     * Written by onCallClick and onRebookClick and read in onActivityResult; while it is null,
     * teacher and level results are ignored.
     */
    private var selectedPurchase: ClassOrder? = null
    private var appointmentQuery: ScheduleListRequest? = null
    /**
     * False only between onResume and the next onResult, so the automatic refresh is not counted
     * as a user refresh.
     */
    private var refreshTipEnabled = true

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater!!.inflate(R.layout.view_my_appointment, container, false)
        emptyPrompt = rootView.findViewById(R.id.vgPrompt)
        lessonPrompt = rootView.findViewById(R.id.vgLessonPrompt)
        // The list and prompts are looked up here, but the adapter is bound in onViewCreated,
        // after the request exists.
        listView = rootView.findViewById(R.id.qvAppointment) as QueryListView

        return rootView
    }

    /**
     * The call flow is teacher picker (myReserveRequestCode), then the level picker only if
     * needsConfirm, then the call. Rebook goes to the level picker (reserveRequestCode) directly
     * and then calls.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // This is a separate if, not part of the chain below, so a cancel result only shows
            // the toast and reports the event.
            if (requestCode == AppointmentActivity.cancelRequestCode) {
                ToastUtil.showToast(getString(R.string.my_reserve_cancel_successfully))
                EventReporter.reportEvent(activity, "cancel_reserve", "我的预约界面成功取消")
            }
            if (requestCode == AppointmentActivity.myReserveRequestCode) {
                if (intent == null || selectedPurchase == null) {
                    return
                }
                val teacher = intent.getSerializableExtra("selected_teacher") as ServicerProfile
                // The chosen teacher is stored on the purchase first, so the reserveRequestCode
                // branch can rebuild it later from userInfo.
                selectedPurchase!!.setUserInfo(teacher)
                CurriculumApi.updatePurchase(selectedPurchase!!.courseId,
                        selectedPurchase!!.orderId, selectedPurchase!!.serviceTypeId,
                        selectedPurchase!!.courseType, Level(selectedPurchase!!.levelId),
                        teacher, null)
                // The level picker reuses reserveRequestCode, so its result comes back into this
                // method through the next branch.
                if (selectedPurchase!!.needsConfirm()) {
                    OfficialCourseLevelSelectActivity.start(activity, null, selectedPurchase!!.course
                            .levels, AppointmentActivity.reserveRequestCode)
                } else {
                    CallHelper.callTeacher(activity, teacher, 3, selectedPurchase)
                }
            } else if (requestCode == AppointmentActivity.reserveRequestCode) {
                if (intent == null || selectedPurchase == null) {
                    return
                }
                val courseLevel = intent.getSerializableExtra("selected_level") as Level
                selectedPurchase!!.setLevelId(courseLevel.levelId)
                CurriculumApi.updatePurchase(selectedPurchase!!.courseId,
                        selectedPurchase!!.orderId, selectedPurchase!!.serviceTypeId,
                        selectedPurchase!!.courseType,
                        courseLevel,
                        ServicerProfile(selectedPurchase!!.userInfo), null)
                // The teacher is rebuilt from the userInfo stored earlier, either by the teacher
                // branch or by the purchase as it was loaded.
                CallHelper.callTeacher(activity, ServicerProfile(selectedPurchase!!.userInfo), 3,
                        selectedPurchase)
            } else if (requestCode == AppointmentActivity.timeManageRequestCode) {
            }
        }
    }

    override fun onViewCreated(view: View?, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // The servicer app lists appointments from a different endpoint than the regular app.
        val urlApi = if (BaseApplication.isServicerApp()) "/reserve/detail" else "/reserve/my"
        appointmentQuery = ScheduleListRequest(urlApi)

        appointmentQuery!!.addResultListener(this)
        timeZoneHeader = TextRowFactory.createTextRow(activity, getString(R.string.time_zone_prompt,
                DateUtils.getTimeZoneName()))
        // The header stays hidden until onResult sees a non-empty first page.
        timeZoneHeader!!.visibility = View.GONE
        // The header is added before bindQueryList attaches the adapter.
        listView!!.refreshableView.addHeaderView(timeZoneHeader)
        listAdapter = AppointmentListAdapter(activity, appointmentQuery!!, this)
        listView!!.bindQueryList(appointmentQuery, listAdapter)

        if (BaseApplication.isServicerApp()) {
            lessonPrompt?.visibility = View.GONE
        } else {
            lessonPrompt?.visibility = View.VISIBLE
        }
    }

    override fun onCallClick(coursePurchase: ClassOrder) {
        selectedPurchase = coursePurchase
        OfficialCourseSelectTeacherActivity.start(activity, null, coursePurchase.courseId,
                AppointmentActivity.myReserveRequestCode)
    }

    override fun onRebookClick(coursePurchase: ClassOrder) {
        selectedPurchase = coursePurchase
        OfficialCourseLevelSelectActivity.start(activity, null, coursePurchase.course
                .levels, AppointmentActivity.reserveRequestCode)
    }

    /**
     * Schedule clicks are deliberately ignored on this screen.
     */
    override fun onScheduleClick(coursePurchase: ClassOrder) {}

    override fun onResult(success: Boolean, beTop: Boolean, msg: String?) {
        // Only first-page results switch the prompts. For example, a refresh that returns 0 rows
        // shows the empty prompt and hides the time-zone header.
        if (beTop) {
            if (appointmentQuery!!.count > 0) {
                emptyPrompt!!.visibility = View.GONE
                timeZoneHeader!!.visibility = View.VISIBLE
            } else {
                emptyPrompt!!.visibility = View.VISIBLE
                timeZoneHeader!!.visibility = View.GONE
            }
        }
        if (refreshTipEnabled) {
            EventReporter.reportEvent(activity, "my_reserve", "下啦刷新一次")
        }

        // The flag is reset on every result, so only the one result following onResume() goes unreported.
        refreshTipEnabled = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The listener is detached here because onViewCreated attaches it to a new request each
        // time the view is created.
        appointmentQuery?.removeResultListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The refresh started here is not reported as a pull-to-refresh
        refreshTipEnabled = false
        // Refreshing on every resume picks up changes made in the activities this fragment
        // launched.
        listView?.refresh()
    }

    companion object {
        fun newInstance(): MyAppointmentFragment {
            return MyAppointmentFragment()
        }
    }
}
