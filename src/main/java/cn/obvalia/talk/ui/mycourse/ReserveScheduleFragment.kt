/*
 * Shows the user's reservations and purchased courses as two paged lists and lets them act on a
 * purchase. onCreateView only looks up the views; onActivityCreated then builds the two paging
 * requests and their adapters, registers this fragment as their result listener and refreshes both
 * behind a loading dialog. Each result hides the dialog and switches the header and prompt views
 * by the two list counts. A course action stores the chosen ClassOrder and opens a selection
 * screen with a request code from MyCourseActivity; onActivityResult matches that code, sends the
 * choice through CurriculumApi.updatePurchase and moves on to a call or a schedule screen.
 */
package cn.obvalia.talk.ui.mycourse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import cn.cydevex.b.paging.PagingLoader
import cn.cydevex.ui.widget.LoadingDialog
import cn.cydevex.ui.widget.SDAlertDlg
import cn.obvalia.talk.R
import cn.obvalia.talk.core.ServiceLocator
import cn.obvalia.talk.course.ClassOrder
import cn.obvalia.talk.course.Course
import cn.obvalia.talk.course.CourseType
import cn.obvalia.talk.course.HomeModuleType
import cn.obvalia.talk.course.CourseLevel as Level
import cn.obvalia.talk.curriculum.query.BuyListRequest
import cn.obvalia.talk.schedule.ScheduleListRequest
import cn.obvalia.talk.chat.TeacherInfo as ServicerProfile
import cn.obvalia.talk.ui.appointment.OtherScheduleTableActivity
import cn.obvalia.talk.ui.appointment.kt.AppointmentListAdapter
import cn.obvalia.talk.ui.course.detail.CourseDetailState
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseLevelSelectActivity
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseSelectTeacherActivity
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity
import cn.obvalia.talk.ui.course.purchased.MyPurchasedCourseAdapter
import cn.obvalia.talk.ui.utils.EventReporter
import cn.obvalia.talk.ui.utils.api.CallHelper
import cn.obvalia.talk.ui.utils.api.CurriculumApi

/**
 * Acts as the result listener of both paging requests and as the action listener handed to the
 * purchased-course adapter.
 */
class ReserveScheduleFragment : Fragment(), PagingLoader.OnResultListener, MyPurchasedCourseAdapter.CourseActionListener {
    companion object {
        fun newInstance(): ReserveScheduleFragment {
            return ReserveScheduleFragment()
        }
    }

    private var cancelView: TextView? = null
    private var headerView: View? = null
    private var reserveListView: ListView? = null
    private var programPromptView: View? = null
    private var reservePromptView: TextView? = null
    private var courseListView: ListView? = null
    private var officialCourseView: TextView? = null
    private var pictureBookClassView: TextView? = null

    /**
     * The order whose action was tapped last, set just before a selection screen opens and read
     * when its result returns; while it is null, results are ignored.
     */
    private var coursePurchase: ClassOrder? = null
    private var reserveAdapter: AppointmentListAdapter? = null
    private var myReserveList: ScheduleListRequest? = null
    private var myCourseList: BuyListRequest? = null

    /**
     * No data or listeners are attached here, because the requests they depend on are only created
     * in onActivityCreated.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.view_my_course_talbe_fragment, container, false)
        view.apply {
            cancelView = findViewById(R.id.tvCancel) as TextView
            reserveListView = findViewById(R.id.lvReserve) as ListView
            courseListView = findViewById(R.id.lvCourse) as ListView
            officialCourseView = findViewById(R.id.tvOfficialCourse) as TextView
            pictureBookClassView = findViewById(R.id.tvPictureBookClass) as TextView
            reservePromptView = findViewById(R.id.tvReservePrompt) as TextView
            headerView = view.findViewById(R.id.vgHeader)
            programPromptView = view.findViewById(R.id.vgCoursePrompt)
        }
        return view
    }

    /**
     * The order matters: bindClickListeners dereferences both requests with !!, so setupAdapters
     * must create them first, and loadData refreshes them through safe calls that would do nothing
     * without them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupAdapters()
        bindClickListeners()
        loadData()
    }

    /**
     * Removes this fragment from both requests so a late page result cannot reach a destroyed
     * fragment's views.
     */
    override fun onDestroy() {
        super.onDestroy()
        myReserveList!!.removeResultListener(this)
        myCourseList!!.removeResultListener(this)
    }

    /**
     * Each refresh ends in its own onResult call, so one loadData leads to two results, and each
     * one dismisses the dialog.
     */
    fun loadData() {
        LoadingDialog.show(activity)

        myReserveList?.refresh()
        myCourseList?.refresh()
    }

    /**
     * Three request codes lead here. The course-tab code returns a teacher for a call, the
     * recording-tab code returns a level and the extra-tab code returns a teacher for booking. A
     * result other than RESULT_OK, or one with no data, is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == MyCourseActivity.getTabCourseId()) {
                if (data != null && coursePurchase != null) {
                    val teacher = data.getSerializableExtra("selected_teacher") as ServicerProfile
                    coursePurchase!!.userInfo = teacher
                    val courseId = coursePurchase!!.courseId
                    val orderId = coursePurchase!!.orderId
                    val courseType = coursePurchase!!.serviceTypeId
                    val ct = coursePurchase!!.courseType
                    val levelId = coursePurchase!!.levelId
                    CurriculumApi.updatePurchase(courseId, orderId, courseType, ct, Level(levelId), teacher, null)

                    // When the order still needs confirming, the level screen opens with the
                    // recording-tab code, so its result comes back to the next branch, which then
                    // places the call with the teacher stored here.
                    if (coursePurchase!!.needsConfirm()) {
                        OfficialCourseLevelSelectActivity.start(activity, null, coursePurchase!!.course.levels, MyCourseActivity.getTabRecordingId())
                    } else {
                        CallHelper.callTeacher(activity, teacher, 3, coursePurchase)
                    }
                }
            } else if (requestCode == MyCourseActivity.getTabRecordingId()) {
                if (data != null && coursePurchase != null) {
                    val level = data.getSerializableExtra("selected_level") as Level
                    coursePurchase!!.levelId = level.levelId
                    val courseId = coursePurchase!!.courseId
                    val orderId = coursePurchase!!.orderId
                    val courseType = coursePurchase!!.serviceTypeId
                    val ct = coursePurchase!!.courseType
                    // The level branch does not pick a teacher again; it wraps the userInfo
                    // already stored on the order.
                    CurriculumApi.updatePurchase(courseId, orderId, courseType, ct, level, ServicerProfile(coursePurchase!!.userInfo), null)
                    CallHelper.callTeacher(activity, ServicerProfile(coursePurchase!!.userInfo), 3, coursePurchase)
                }
            } else if (requestCode == MyCourseActivity.getTabExtraId()) {
                if (data != null && coursePurchase != null) {
                    val teacher = data.getSerializableExtra("selected_teacher") as ServicerProfile
                    coursePurchase!!.userInfo = teacher
                    val courseId = coursePurchase!!.courseId
                    val orderId = coursePurchase!!.orderId
                    val courseType = coursePurchase!!.serviceTypeId
                    // The update passes no level, and the flow ends on the other-schedule table
                    // for this teacher and course instead of a call.
                    CurriculumApi.updatePurchase(courseId, orderId, courseType, coursePurchase!!.courseType, null, teacher, null)

                    OtherScheduleTableActivity.startWithCourseType(activity, ServicerProfile(coursePurchase!!.userInfo), coursePurchase!!.courseId, coursePurchase!!.courseType)
                }
            }
        }
    }

    private fun setupAdapters() {
        // Holds the user's reservations; the adapter reads its rows straight from this request.
        myReserveList = ScheduleListRequest("/reserve/my")
        reserveAdapter = AppointmentListAdapter(activity, myReserveList!!, this)
        reserveAdapter?.setShowLastDivider(false)
        reserveListView?.adapter = reserveAdapter

        // Lists purchases for the user id of the shared HTTP client; the adapter is only
        // referenced by the list view.
        myCourseList = BuyListRequest(ServiceLocator.getHttpClient().userId, 1)
        val adapter = MyPurchasedCourseAdapter(activity, HomeModuleType.kPurchased, myCourseList!!, this)
        courseListView?.adapter = adapter
    }

    private fun bindClickListeners() {
        myReserveList!!.addResultListener(this)
        myCourseList!!.addResultListener(this)

        // Opens a dialog that only shows the cancel-reservation tip and has a single confirm
        // button.
        cancelView!!.setOnClickListener {
            EventReporter.reportEvent(activity, "Schedule_Kid_Page", "点击提示按钮-取消预约")
            SDAlertDlg.show(getString(R.string.my_appointment_cancel_tip), activity, null).setCancelVisible(false).setConfirmColor(R.color.main_green).setConfirmText(getString(R.string.dialog_button_i_see))
        }
        // Both empty-state buttons open the course detail of a fixed course id with a fresh
        // CourseDetailState and report which one was tapped.
        pictureBookClassView!!.setOnClickListener {
            val courseDetailState = CourseDetailState()
            CourseDetailActivity.start(activity, Course(160195081668610L, CourseType.kOfficialClass), courseDetailState)
            EventReporter.reportEvent(activity, "Schedule_Kid_Page", "为空时-点击“小班课”")
        }
        officialCourseView!!.setOnClickListener {
            val courseDetailState = CourseDetailState()
            CourseDetailActivity.start(activity, Course(173108934578178L, CourseType.kSingleClass), courseDetailState)
            EventReporter.reportEvent(activity, "Schedule_Kid_Page", "为空时-点击“一对一”")
        }
    }

    /**
     * Works from the current row counts. With 0 reservations and 3 courses, the header shows, the
     * reservation prompt shows and the course prompt is hidden. When both counts are 0, the header
     * is hidden and the course prompt is shown.
     */
    private fun updateVisibility() {
        if (0 == myReserveList!!.count && 0 == myCourseList!!.count) {
            headerView!!.visibility = View.GONE
            programPromptView!!.visibility = View.VISIBLE
        } else {
            headerView!!.visibility = View.VISIBLE
            if (myReserveList!!.count > 0) {
                reservePromptView!!.visibility = View.GONE
            } else {
                reservePromptView!!.visibility = View.VISIBLE
            }
            if (myCourseList!!.count > 0) {
                programPromptView!!.visibility = View.GONE
            } else {
                programPromptView!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A failed load leaves the views as they were, apart from dismissing the dialog.
     */
    override fun onResult(success: Boolean, refresh: Boolean, reason: String?) {
        LoadingDialog.dismiss(activity)
        if (success) {
            updateVisibility()
            reserveAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Each action stores its order first, so onActivityResult knows which purchase the returned
     * choice belongs to.
     */
    override fun onCallClick(coursePurchase: ClassOrder) {
        this.coursePurchase = coursePurchase
        OfficialCourseSelectTeacherActivity.start(activity, null, coursePurchase.courseId, MyCourseActivity.getTabCourseId())
    }

    /**
     * Rebooking goes straight to level selection, so its result takes the level-then-call branch.
     */
    override fun onRebookClick(coursePurchase: ClassOrder) {
        this.coursePurchase = coursePurchase

        OfficialCourseLevelSelectActivity.start(activity, null, coursePurchase.course.levels, MyCourseActivity.getTabRecordingId())
    }

    override fun onScheduleClick(coursePurchase: ClassOrder) {
        this.coursePurchase = coursePurchase

        // Uses the same teacher screen as onCallClick, but the extra-tab code sends the result to
        // the scheduling branch instead of a call.
        OfficialCourseSelectTeacherActivity.start(activity, null, coursePurchase.courseId, MyCourseActivity.getTabExtraId())
    }
}
