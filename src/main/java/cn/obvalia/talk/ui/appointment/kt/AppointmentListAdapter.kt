/*
 * Binds each appointment from a paged data source to a list row of fixed height, picking one of
 * five layouts by the item's schedule type: official class, small class, one-to-one class, live
 * cast, and a fallback for all other schedules. getItemView inflates a row only when no recycled
 * view is passed in, caches the row's child views in a ViewHolder stored as the view's tag, and
 * then rebinds texts, visibilities and click listeners, because a recycled row still carries
 * whatever the previous item set. Each branch sends a row click to a detail or profile screen and
 * the action area to a classroom, call or live screen. Some branches also wire a long press to a
 * cancel flow that calls ReserveApi and then hands the item back to the data source. Whether the
 * app runs as the servicer app changes several of these choices, and onDataChanged refreshes the
 * list and reports the new count to an optional listener.
 */
package cn.obvalia.talk.ui.appointment.kt

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import cn.cydevex.b.paging.DataSource
import cn.cydevex.ui.BaseListAdapter
import cn.cydevex.ui.widget.PictureView
import cn.cydevex.ui.widget.XCEditSheet
import cn.cydevex.util.DateUtils
import cn.cydevex.util.DisplayUtils
import cn.obvalia.talk.AppResources
import cn.obvalia.talk.core.BaseApplication
import cn.obvalia.talk.core.ServiceLocator
import cn.obvalia.talk.schedule.ScheduleItem as Appointment
import cn.obvalia.talk.schedule.ScheduleListRequest as AppointmentList
import cn.obvalia.talk.schedule.ClassType
import cn.obvalia.talk.schedule.Lesson as Schedule
import cn.obvalia.talk.course.ClassOrder
import cn.obvalia.talk.course.Course
import cn.obvalia.talk.course.CourseType
import cn.obvalia.talk.course.HomeModuleType
import cn.obvalia.talk.course.LessonInfo as SingleClass
import cn.obvalia.talk.classroom.rtc.LessonRoom as Lesson
import cn.obvalia.talk.classroom.rtc.LessonSchedule as OfficialLesson
import cn.obvalia.talk.broadcast.RoomInfo
import cn.obvalia.talk.net.GroupMember
import cn.obvalia.talk.chat.TeacherInfo
import cn.obvalia.talk.device.ToastUtil
import cn.obvalia.talk.ui.course.classroom.ClassRoomActivity
import cn.obvalia.talk.ui.course.classroom.ClassroomParams
import cn.obvalia.talk.ui.course.detail.CourseDetailState
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity
import cn.obvalia.talk.ui.course.purchased.MyPurchasedCourseAdapter
import cn.obvalia.talk.ui.directbroadcasting.DirectBroadcastingActivity
import cn.obvalia.talk.ui.directbroadcasting.DirectBroadcastingDetailActivity
import cn.obvalia.talk.ui.directbroadcasting.DirectBroadcastingPlayerActivity
import cn.obvalia.talk.ui.dialog.MakeAppointmentDlg
import cn.obvalia.talk.ui.mycourse.MyCourseActivity
import cn.obvalia.talk.ui.utils.EventReporter
import cn.obvalia.talk.ui.utils.ProfileLauncher
import cn.obvalia.talk.ui.utils.api.CallHelper
import cn.obvalia.talk.ui.utils.api.ReserveApi
import cn.obvalia.talk.ui.utils.time.TimeFormatter
import cn.obvalia.talk.ui.widget.StatusView
import java.util.ArrayList

/**
 * actionListener is used only in the fallback branch, for ordered schedules that are not a class
 * type; it may be null, and then a null user does nothing while an order that needs confirming
 * falls through to a direct call when a user is present.
 */
class AppointmentListAdapter(context: Context, list: DataSource<out Appointment>,
                             private val actionListener: MyPurchasedCourseAdapter.CourseActionListener?)
    : BaseListAdapter<Appointment>(context, list) {

    /**
     * Read on every bind of the last position, so a change through setShowLastDivider shows only
     * once rows are bound again.
     */
    private var showLastDivider = true
    /**
     * Called from onDataChanged with the row count after each refresh; null means nothing is told.
     */
    private var countListener: OnCountChangedListener? = null

    companion object {
        // id of the single entry shown in the long-press action sheet
        private var sheetItemId: Int = 1
    }

    /**
     * Returns the row for position, reusing view when the list hands one in; each branch below
     * resets the views and listeners it uses, so that a reused row does not keep the text, labels
     * or click behaviour of the item it showed before.
     */
    override fun getItemView(position: Int, view: View?, parent: ViewGroup): View {
        var convertView = view
        if (convertView == null) {
            // Inflated with no parent, so the layout root's own layout params are not applied; the
            // row is given AbsListView.LayoutParams with a height of 120dp further down.
            convertView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_appointment_list, null)!!

            // Child views are looked up only here, once per inflated row; a missing id would make
            // its cast throw at this point, and the later !! uses on holder fields rely on all of
            // them being found.
            val holder = ViewHolder()
            holder.avatar = convertView.findViewById(AppResources.IdResources.pvAvatar) as PictureView
            holder.appointmentTime = convertView.findViewById(AppResources.IdResources.tvAppointmentTime) as TextView
            holder.courseScheduling = convertView.findViewById(AppResources.IdResources.tvCourseScheduling) as TextView
            holder.cancel = convertView.findViewById(AppResources.IdResources.tvCancel) as TextView
            holder.firstName = convertView.findViewById(AppResources.IdResources.tvFirstName) as TextView
            holder.middleName = convertView.findViewById(AppResources.IdResources.tvMiddleName) as TextView
            holder.lastName = convertView.findViewById(AppResources.IdResources.tvLastName) as TextView
            holder.official = convertView.findViewById(AppResources.IdResources.tvOfficial) as TextView
            holder.action = convertView.findViewById(AppResources.IdResources.tvAction) as TextView
            holder.actionIcon = convertView.findViewById(AppResources.IdResources.imvAction) as ImageView
            holder.actionGroup = convertView.findViewById(AppResources.IdResources.vgAction) as ViewGroup
            holder.status = convertView.findViewById(AppResources.IdResources.vStatus) as StatusView
            holder.divider = convertView.findViewById(AppResources.IdResources.viewDivider)
            holder.rootView = convertView.findViewById(AppResources.IdResources.rootView)
            // The tag is how a recycled row finds its holder again at the start of each later
            // bind.
            convertView.tag = holder
            convertView.layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(120f, context))

            // Decided once per inflated row: the servicer app pins the cancel text to the right
            // edge, other apps hide it, though the branches below still set its visibility per
            // item.
            if (BaseApplication.isServicerApp()) {
                (holder.cancel!!.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            } else holder.cancel!!.visibility = View.GONE
        }

        // Both casts assume the row was built by this adapter and that the data source holds
        // Appointment items.
        val holder = convertView!!.tag as ViewHolder
        val scheduleItem = getItem(position) as Appointment

        // The divider shows only under the last row, and only while showLastDivider is true; with
        // 5 items, position 4 shows it and positions 0 to 3 hide it.
        if (position == count - 1 && showLastDivider) {
            holder.divider!!.visibility = View.VISIBLE
        } else {
            holder.divider!!.visibility = View.GONE
        }

        // time is in seconds and is scaled to milliseconds before formatting; a time of 90 becomes
        // 90000.
        holder.appointmentTime!!.text = TimeFormatter.formatDateTime(context, scheduleItem.time * 1000)
        // Rows falling on the same day as the device clock at bind time are drawn in main_yellow,
        // all others in text_color_50.
        if (DateUtils.isSameDay(scheduleItem.time * 1000, System.currentTimeMillis())) {
            holder.appointmentTime!!.setTextColor(context.resources.getColor(AppResources.ColorResources.main_yellow))
        } else {
            holder.appointmentTime!!.setTextColor(context.resources.getColor(AppResources.ColorResources.text_color_50))
        }

        // Reset before branching because several branches only ever turn these on; a reused row
        // would otherwise keep the status badge or scheduling label of its previous item.
        holder.status!!.visibility = View.GONE
        holder.courseScheduling!!.visibility = View.GONE

        // 大官方课
        if (scheduleItem.type == Appointment.ScheduleType.kOfficialClass) {
            // data is cast by the item's type, so type and data class must agree or the cast
            // throws.
            val lessonSchedule = scheduleItem.data as OfficialLesson

            var teacherInfo: TeacherInfo? = lessonSchedule.teacher
            // Without a teacher the row shows the official class icon and hides name and status;
            // with one, the avatar loads from the teacher's address with that icon as placeholder
            // and the name and status are shown.
            if (teacherInfo == null) {
                holder.avatar!!.setImageResource(AppResources.DrawableResources.official_class_icon)
                holder.status!!.visibility = View.GONE
                holder.middleName!!.visibility = View.GONE
                holder.middleName!!.text = ""
            } else {
                ServiceLocator.getPushService().displayWithPlaceholder(teacherInfo.avatar,
                        holder.avatar,
                        AppResources.DrawableResources.official_class_icon)
                holder.middleName!!.visibility = View.VISIBLE
                holder.middleName!!.text = teacherInfo.name
                holder.status!!.visibility = View.VISIBLE
                holder.status!!.setData(teacherInfo.status)
            }

            // A missing curriculum falls back to a fixed official class title string.
            if (lessonSchedule.curriculum == null) {
                holder.firstName!!.text = context.getString(AppResources.StringRes.official_class_course_title)
            } else {
                holder.firstName!!.text = lessonSchedule.curriculum!!.title
            }

            // The text is cleared as well as hidden so a reused row never holds a stale subtitle.
            if (TextUtils.isEmpty(lessonSchedule.title)) {
                holder.lastName!!.visibility = View.GONE
                holder.lastName!!.text = ""
            } else {
                holder.lastName!!.visibility = View.VISIBLE
                holder.lastName!!.text = lessonSchedule.title
            }

            // Blue label, the same one the small-class branch uses.
            holder.official!!.setBackgroundResource(AppResources.DrawableResources.bg_multiline_edit_selector_blue)
            holder.official!!.setTextColor(context.resources.getColor(AppResources.ColorResources.main_blue))
            holder.official!!.setText(AppResources.StringRes.class_course_title2)

            holder.cancel!!.visibility = View.GONE
            holder.cancel!!.setOnClickListener(null)

            // A lessonId of 0 makes the action area INVISIBLE, which keeps its layout space and
            // stops it taking taps, and shows the scheduling label; any other id offers entry to
            // the classroom with that id.
            if (lessonSchedule.lessonId == 0L) {
                holder.actionGroup!!.visibility = View.INVISIBLE
                holder.courseScheduling!!.visibility = View.VISIBLE
            } else {
                holder.courseScheduling!!.visibility = View.GONE
                holder.actionGroup!!.visibility = View.VISIBLE
                holder.actionIcon!!.setImageResource(AppResources.DrawableResources.enter_classroom)
                holder.action!!.text = context.getString(AppResources.StringRes.go_in_class_room2)
            }

            // Long press opens the cancel dialog. stamp is in seconds; the tip is built from the
            // day label of the start of that day, the weekday name in brackets, then timeText. The
            // context must be an Activity here, or the cast to Activity throws.
            holder.rootView!!.setOnLongClickListener {
                val startTime = DateUtils.getDayStartMillis(lessonSchedule.stamp * 1000)
                val dayOfWeek = DateUtils.getDayOfWeek(startTime)
                val dayOfWeekString = TimeFormatter.getWeekDayName(context, dayOfWeek)
                val appointmentDay = DateUtils.formatDayLabel(startTime) + "(" + dayOfWeekString + ")"

                if (context is MyCourseActivity) {
                    EventReporter.reportEvent(context, "Schedule_Kid_Page", "长按取消预约")
                }
                val showNotice = context.getString(AppResources.StringRes.official_class_cancel_tip, appointmentDay + lessonSchedule.timeText)
                // On confirm, the checkbox state goes straight to cancelSectionTime; success hands
                // this item to the data source's addLoadListener, which needs the source to be an
                // AppointmentList, and failure shows the returned message in a long toast.
                val dlg = MakeAppointmentDlg.show(showNotice, context as Activity, object : MakeAppointmentDlg.ResultListener {
                    override fun onResult(confirm: Boolean, check: Boolean) {
                        if (confirm) {
                            if (check && context is AppointmentActivity) {
                                EventReporter.reportEvent(context, "Book_Mini_Class", "勾选<取消自动预约>")
                            }
                            ReserveApi.cancelSectionTime(lessonSchedule.stamp, check, object : ReserveApi.ActionCallback {
                                override fun onSucceed() {
                                    (dataSource as AppointmentList).addLoadListener(scheduleItem)
                                }

                                override fun onFailed(msg: String) {
                                    ToastUtil.showLongToast(msg)
                                }
                            })
                        }
                    }
                })
                // Styles the dialog that show just returned and adds its checkbox, whose state
                // reaches onResult as check.
                dlg!!.setConfirmColor(AppResources.ColorResources.main_green)
                        .setCheckOption(false, true, context.getString(AppResources.StringRes.appointment_cancel_auto_schedule))
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                return@setOnLongClickListener true
            }
            // A row click opens the purchased-course detail for the lesson's kid as an official
            // class course.
            holder.rootView!!.setOnClickListener{
                val courseDetailState = CourseDetailState()
                courseDetailState.courseType = HomeModuleType.kPurchased
                CourseDetailActivity.start(context, Course(lessonSchedule.kid, CourseType.kOfficialClass), courseDetailState)
            }

            // The classroom opens only for an Activity context; this branch passes true with a
            // lessonId, while the small-class branch passes false with a classId.
            holder.actionGroup!!.setOnClickListener{
                if (context is Activity) {
                    if (context is AppointmentActivity) {
                        EventReporter.reportEvent(context, "my_reserve", "绘本小班课进入点击")
                    } else if (context is MyCourseActivity) {
                        EventReporter.reportEvent(context, "Schedule_Kid_Page", "点击呼叫或进入")
                    }
                    ClassRoomActivity.start(context as Activity, true, lessonSchedule.lessonId)
                }
            }

        } else if (scheduleItem.type == Appointment.ScheduleType.kCourseClass) {

            // Small class rows take their person from currentUser rather than a teacher field.
            val lessonRoom = scheduleItem.data as Lesson
            //小班课
            if (lessonRoom.currentUser == null) {
                holder.avatar!!.setImageResource(AppResources.DrawableResources.course_class_icon)
                holder.middleName!!.visibility = View.GONE
                holder.middleName!!.text = ""
            } else {
                holder.middleName!!.visibility = View.VISIBLE
                holder.middleName!!.text = lessonRoom.currentUser!!.name
                ServiceLocator.getPushService().displayWithPlaceholder(lessonRoom.currentUser!!.avatar,
                        holder.avatar,
                        AppResources.MipmapResources.default_avatar)
                // Status is shown only outside the servicer app, so in that app it keeps the GONE
                // set before branching.
                if (!BaseApplication.isServicerApp()) {
                    holder.status!!.visibility = View.VISIBLE
                    holder.status!!.setData(lessonRoom.currentUser!!.status)
                }
            }

            if (lessonRoom.curriculum != null) {
                holder.firstName!!.text = lessonRoom.curriculum!!.title
            } else {
                // Falls back to the app name when there is no curriculum.
                holder.firstName!!.text = context.getString(AppResources.StringRes.app_name)
            }

            if (TextUtils.isEmpty(lessonRoom.title)) {
                holder.lastName!!.visibility = View.GONE
                holder.lastName!!.text = ""
            } else {
                holder.lastName!!.visibility = View.VISIBLE
                holder.lastName!!.text = lessonRoom.title
            }

            holder.official!!.setBackgroundResource(AppResources.DrawableResources.bg_multiline_edit_selector_blue)
            holder.official!!.setTextColor(context.resources.getColor(AppResources.ColorResources.main_blue))
            holder.official!!.setText(AppResources.StringRes.class_course_title2)

            // Unlike the official and one-to-one branches, there is no id check here: the action
            // area is always visible.
            holder.cancel!!.visibility = View.GONE
            holder.actionGroup!!.visibility = View.VISIBLE
            holder.actionIcon!!.setImageResource(AppResources.DrawableResources.enter_classroom)
            holder.action!!.text = context.getString(AppResources.StringRes.go_in_class_room2)

            holder.cancel!!.setOnClickListener(null)

            // Cleared so a reused row cannot keep a cancel flow set by another branch.
            holder.rootView!!.setOnLongClickListener(null)
            // A click does nothing when curriculum is null.
            holder.rootView!!.setOnClickListener{
                if (lessonRoom.curriculum != null) {
                    val courseDetailState = CourseDetailState()
                    courseDetailState.courseType = HomeModuleType.kPurchased
                    CourseDetailActivity.start(context, lessonRoom.curriculum!!, courseDetailState)
                }
            }

            holder.actionGroup!!.setOnClickListener{
                if (context is Activity) {
                    if (context is MyCourseActivity) {
                        EventReporter.reportEvent(context, "Schedule_Kid_Page", "点击呼叫或进入")
                    }
                    // Passes false with classId, the same pair the fallback branch uses for
                    // kCourseClass schedules.
                    ClassRoomActivity.start(context as Activity, false, lessonRoom.classId)
                }
            }

        } else if (scheduleItem.type == Appointment.ScheduleType.kSingleClass) {
            // 1v1课
            val lessonInfo = scheduleItem.data as SingleClass

            // Teacher handling matches the official branch, with the official class icon as
            // placeholder.
            var teacherInfo: TeacherInfo? = lessonInfo.teacher
            if (teacherInfo == null) {
                holder.avatar!!.setImageResource(AppResources.DrawableResources.official_class_icon)
                holder.status!!.visibility = View.GONE
                holder.middleName!!.visibility = View.GONE
                holder.middleName!!.text = ""
            } else {
                ServiceLocator.getPushService().displayWithPlaceholder(teacherInfo.avatar,
                        holder.avatar,
                        AppResources.DrawableResources.official_class_icon)
                holder.middleName!!.visibility = View.VISIBLE
                holder.middleName!!.text = teacherInfo.name
                holder.status!!.visibility = View.VISIBLE
                holder.status!!.setData(teacherInfo.status)
            }

            // A missing course falls back to a fixed official course title.
            if (lessonInfo.course == null) {
                holder.firstName!!.text = context.getString(AppResources.StringRes.official_course_title)
            } else {
                holder.firstName!!.text = lessonInfo.course!!.title
            }

            // One-to-one rows never show the subtitle line.
            holder.lastName!!.visibility = View.GONE
            holder.lastName!!.text = ""

            // A yellow label, setting one-to-one rows apart from the blue class labels.
            holder.official!!.setBackgroundResource(AppResources.DrawableResources.bg_multiline_edit_selector_yellow)
            holder.official!!.setTextColor(context.resources.getColor(AppResources.ColorResources.main_yellow))
            holder.official!!.text = context.getString(AppResources.StringRes.official_course_title2)

            holder.cancel!!.visibility = View.GONE
            holder.cancel!!.setOnClickListener(null)

            // Same rule as the official branch: a lessonId of 0 hides entry and shows the
            // scheduling label.
            if (lessonInfo.lessonId == 0L) {
                holder.actionGroup!!.visibility = View.INVISIBLE
                holder.courseScheduling!!.visibility = View.VISIBLE
            } else {
                holder.courseScheduling!!.visibility = View.GONE
                holder.actionGroup!!.visibility = View.VISIBLE
                holder.actionIcon!!.setImageResource(AppResources.DrawableResources.enter_classroom)
                holder.action!!.text = context.getString(AppResources.StringRes.go_in_class_room2)
            }

            // Long press shows a one-entry action sheet; picking it calls cancelClassroomTime with
            // the lesson's stamp, then on success hands the item to the data source's
            // addLoadListener and on failure toasts the result's error message.
            holder.rootView!!.setOnLongClickListener {
                val showNotice = context.getString(AppResources.StringRes.cancel_appointment_reason_btn)
                val sheets = ArrayList<XCEditSheet.SheetItem>()
                // The same sheetItemId value is the sheet item's id and the value compared in
                // onEditItemSelected, so both sides always agree.
                sheets.add(XCEditSheet.SheetItem(sheetItemId, showNotice))

                XCEditSheet.show(context as Activity, null, sheets, object : XCEditSheet.EditSheetListener {
                    override fun onEditItemSelected(index: Int) {
                        if (sheetItemId == index) {
                            ReserveApi.cancelClassroomTime(context, lessonInfo.stamp) { task ->
                                if (task.result.success) {
                                    (dataSource as AppointmentList).addLoadListener(scheduleItem)
                                } else {
                                    ToastUtil.showToast(task.result.errorMessage())
                                }
                            }
                        }
                    }
                })

                return@setOnLongClickListener true
            }
            holder.rootView!!.setOnClickListener{
                val courseDetailState = CourseDetailState()
                courseDetailState.courseType = HomeModuleType.kPurchased
                // Opens the detail for kid as a single-class course.
                CourseDetailActivity.start(context, Course(lessonInfo.kid, CourseType.kSingleClass), courseDetailState)
            }

            holder.actionGroup!!.setOnClickListener{
                if (context is Activity) {
                    // lessonId may be 0 here, but then the action area is INVISIBLE and does not
                    // receive the tap.
                    ClassRoomActivity.start(context as Activity, ClassroomParams(lessonInfo.lessonId, CourseType.kSingleClass))
                }
            }
        } else if (scheduleItem.type == Appointment.ScheduleType.kLiveCast) {
            // Live cast rows use a red label and open live screens instead of a classroom.
            val roomInfo = scheduleItem.data as RoomInfo

            val teacherInfo: TeacherInfo? = roomInfo.teacher

            // Without a teacher the avatar comes from the stored member record for the room's uid,
            // and the name line is hidden.
            if (teacherInfo == null) {
                val userInfo = ServiceLocator.getRecordStore().getMember(roomInfo.uid)
                ServiceLocator.getPushService().displayWithPlaceholder(userInfo.avatar, holder.avatar, AppResources.MipmapResources.default_avatar)
                holder.middleName!!.visibility = View.GONE
                holder.middleName!!.text = ""
            } else {
                holder.middleName!!.visibility = View.VISIBLE
                holder.middleName!!.text = teacherInfo.name
                ServiceLocator.getPushService().displayWithPlaceholder(teacherInfo.avatar,
                        holder.avatar, AppResources.MipmapResources.default_avatar)
                // As in the small-class branch, the status badge is shown only outside the
                // servicer app.
                if (!BaseApplication.isServicerApp()) {
                    holder.status!!.visibility = View.VISIBLE
                    holder.status!!.setData(teacherInfo.status)
                }
            }

            // In the servicer app the middle line is replaced by the enroll count, overriding
            // whatever the teacher check above set.
            if (BaseApplication.isServicerApp()) {
                holder.middleName!!.visibility = View.VISIBLE
                holder.middleName!!.text = context.getString(AppResources.StringRes.direct_broadcasting_enroll_count, roomInfo.enrollCount)
            }

            // A lessonType of 1 titles the row with lessonTitle; any other value uses the room's
            // own title.
            if(roomInfo.lessonType == 1){
                holder.firstName!!.text = roomInfo.lessonTitle
            }else{
                holder.firstName!!.text = roomInfo.title
            }


            holder.lastName!!.visibility = View.GONE
            holder.lastName!!.text = ""

            holder.official!!.setBackgroundResource(AppResources.DrawableResources.bg_multiline_edit_selector_red)
            holder.official!!.setTextColor(context.resources.getColor(AppResources.ColorResources.main_red))
            holder.official!!.setText(AppResources.StringRes.direct_class)

            holder.cancel!!.visibility = View.GONE
            holder.actionGroup!!.visibility = View.VISIBLE
            holder.actionIcon!!.setImageResource(AppResources.DrawableResources.enter_classroom)
            holder.action!!.text = context.getString(AppResources.StringRes.go_in_class_room2)

            holder.cancel!!.setOnClickListener(null)

            // No long-press cancel for live casts.
            holder.rootView!!.setOnLongClickListener(null)
            holder.rootView!!.setOnClickListener{
                DirectBroadcastingDetailActivity.startWithInfo(context, roomInfo)
            }

            // Reports the tap, then opens DirectBroadcastingActivity when the HTTP client's userId
            // equals the room's uid and DirectBroadcastingPlayerActivity for any other user.
            holder.actionGroup!!.setOnClickListener{
                EventReporter.reportEvent(context, "my_reserve", "直播课进入按钮点击")
                if (ServiceLocator.getHttpClient().userId == roomInfo.uid) {
                    DirectBroadcastingActivity.launch(context, roomInfo)
                } else {
                    DirectBroadcastingPlayerActivity.launch(context, roomInfo)
                }
            }

        } else {
            // 非官方课
            val schedule = scheduleItem.data as Schedule
            // Three avatar cases. A trial schedule whose teacher course is official or
            // single-class, outside the servicer app, gets a stock image chosen by the user's
            // country: empty picks the Chinese teacher image, anything else the foreign teacher
            // image.
            if (schedule.teacher != null && (schedule.teacher!!.courseType == CourseType.kOfficial
                            || schedule.teacher!!.courseType == CourseType.kSingleClass)
                    && !BaseApplication.isServicerApp() && schedule.isTrial) {
                if (TextUtils.isEmpty(schedule.user!!.country)) {
                    holder.avatar!!.setImageResource(AppResources.DrawableResources.chinese_teacher_avatar)
                } else {
                    holder.avatar!!.setImageResource(AppResources.DrawableResources.foreign_teacher_avatar)
                }
            } else if (schedule.type != ClassType.kOfficialClass && schedule.type != ClassType.kCourseClass) {
                val teacherInfo = schedule.user as TeacherInfo
                ServiceLocator.getPushService().displayWithPlaceholder(teacherInfo.avatar, holder.avatar, AppResources.MipmapResources.default_avatar)
                if (!BaseApplication.isServicerApp()) {
                    holder.status!!.visibility = View.VISIBLE
                    holder.status!!.setData(teacherInfo.status)
                }
                holder.middleName!!.visibility = View.VISIBLE
                holder.middleName!!.text = teacherInfo.name
                holder.avatar!!.setOnClickListener(View.OnClickListener {
                    ProfileLauncher.launchProfile(context, schedule.user as GroupMember)
                })
            } else {
                // Official and small class schedules show the official icon, hide the name line
                // and clear the avatar click.
                holder.avatar!!.setImageResource(AppResources.DrawableResources.official_class_icon)
                holder.avatar!!.setOnClickListener(null)
                holder.middleName!!.visibility = View.GONE
                holder.middleName!!.text = ""
            }

            // An empty title falls back to the free talk string.
            if (TextUtils.isEmpty(schedule.title)) {
                holder.firstName!!.text = context.getString(AppResources.StringRes.appointment_free_talk)
            } else {
                holder.firstName!!.text = schedule.title
            }

            if (TextUtils.isEmpty(schedule.teacherName)) {
                holder.lastName!!.visibility = View.GONE
            } else {
                holder.lastName!!.visibility = View.VISIBLE
                holder.lastName!!.text = schedule.teacherName
            }

            // The scheduling label shows only for an official class whose lessonId is 0.
            if (schedule.type == ClassType.kOfficialClass && schedule.lessonId == 0L) {
                holder.courseScheduling!!.visibility = View.VISIBLE
            } else {
                holder.courseScheduling!!.visibility = View.GONE
            }

            // Made visible first because the label logic below may hide it, and a reused row can
            // arrive with it hidden.
            holder.official!!.visibility = View.VISIBLE

            // Label choice: no course hides it; an official or single-class course gets the yellow
            // label, reading trial or regular by isTrial; an ordinary course with a title gets the
            // one-to-one text; otherwise small and official class types get the blue class label
            // and the rest hide it.
            if (schedule.course != null) {
                if (schedule.course!!.courseType == CourseType.kOfficial || schedule.course!!.courseType == CourseType.kSingleClass) {
                    holder.official!!.setBackgroundResource(AppResources.DrawableResources.bg_multiline_edit_selector_yellow)
                    holder.official!!.setTextColor(context.resources.getColor(AppResources.ColorResources.main_yellow))
                    if (schedule.isTrial) {
                        holder.official!!.text = context.getString(AppResources.StringRes.official_course_trail)
                    } else {
                        holder.official!!.text = context.getString(AppResources.StringRes.official_course_title2)
                    }
                } else if (schedule.course!!.courseType == CourseType.kOrdinary && !TextUtils.isEmpty(schedule.title)) {
                    holder.official!!.text = context.getString(AppResources.StringRes.one_vs_one_course)
                } else {
                    if (schedule.type == ClassType.kCourseClass || schedule.type == ClassType.kOfficialClass) {
                        holder.official!!.setBackgroundResource(AppResources.DrawableResources.bg_multiline_edit_selector_blue)
                        holder.official!!.setTextColor(context.resources.getColor(AppResources.ColorResources.main_blue))
                        holder.official!!.setText(AppResources.StringRes.class_course_title2)
                    } else {
                        holder.official!!.visibility = View.GONE
                    }
                }
            } else {
                holder.official!!.visibility = View.GONE
            }

            // Outside the servicer app a row always hides cancel and offers a call. In the
            // servicer app, a class-type schedule with a course hides cancel and offers entry only
            // when it has the id its type needs, lessonId for official or single-class and classId
            // for small class; every other servicer case shows cancel with the action area
            // INVISIBLE. A kCourseClass schedule with classId 0 there ends up with neither.
            if (schedule.course != null) {
                if (BaseApplication.isServicerApp()) {
                    if (schedule.type == ClassType.kCourseClass || schedule.type == ClassType.kOfficialClass || schedule.type == ClassType.kSingleClass) {
                        holder.cancel!!.visibility = View.GONE
                        if ((schedule.type == ClassType.kOfficialClass || schedule.type == ClassType.kSingleClass) && schedule.lessonId != 0L
                                || schedule.type == ClassType.kCourseClass && schedule.classId != 0L) {
                            holder.actionGroup!!.visibility = View.VISIBLE
                            holder.actionIcon!!.setImageResource(AppResources.DrawableResources.enter_classroom)
                            holder.action!!.text = context.getString(AppResources.StringRes.go_in_class_room2)
                        } else {
                            holder.actionGroup!!.visibility = View.INVISIBLE
                        }
                    } else {
                        holder.actionGroup!!.visibility = View.INVISIBLE
                        holder.cancel!!.visibility = View.VISIBLE
                    }
                } else {
                    holder.cancel!!.visibility = View.GONE
                    holder.actionGroup!!.visibility = View.VISIBLE
                    holder.actionIcon!!.setImageResource(AppResources.DrawableResources.start_call)
                    holder.action!!.text = context.getString(AppResources.StringRes.servicer_profile_activity_start_call)
                }
            } else {
                if (BaseApplication.isServicerApp()) {
                    holder.cancel!!.visibility = View.VISIBLE
                    holder.actionGroup!!.visibility = View.INVISIBLE
                } else {
                    holder.cancel!!.visibility = View.GONE
                    holder.actionGroup!!.visibility = View.VISIBLE
                    holder.actionIcon!!.setImageResource(AppResources.DrawableResources.start_call)
                    holder.action!!.text = context.getString(AppResources.StringRes.servicer_profile_activity_start_call)
                }
            }

            // Reports the tap; with a course, opens course detail using the teacher object as the
            // Course when present, else one built from courseId and courseType; without a course,
            // opens the user's profile.
            holder.rootView!!.setOnClickListener{
                EventReporter.reportEvent(context, "my_reserve", "点击整条预约")
                if (schedule.course != null) {
                    val courseDetailState = CourseDetailState()
                    courseDetailState.courseType = HomeModuleType.kPurchased

                    val course: Course = if (schedule.teacher != null) schedule.teacher!! else Course(schedule.course!!.courseId, schedule.course!!.courseType)
                    CourseDetailActivity.start(context, course, courseDetailState)
                } else {
                    ProfileLauncher.launchProfile(context, schedule.user as GroupMember)
                }
            }

            // Class-type schedules enter the classroom with the same flag and id pairs as the
            // typed branches above; other ordered schedules go through the listener or a call, and
            // schedules without a course call the teacher directly.
            holder.actionGroup!!.setOnClickListener{
                if (context is MyCourseActivity) {
                    EventReporter.reportEvent(context, "Schedule_Kid_Page", "点击呼叫或进入")
                }
                val classOrder: ClassOrder? = schedule.course
                if (classOrder != null) {
                    if (schedule.type == ClassType.kCourseClass) {// 小班课
                        ClassRoomActivity.start(context as Activity, false, schedule.classId)
                    } else if (schedule.type == ClassType.kOfficialClass) {// 大官方课
                        ClassRoomActivity.start(context as Activity, true, schedule.lessonId)
                    } else if (schedule.type == ClassType.kSingleClass) {// 1v1课程
                        if (context is Activity) {
                            ClassRoomActivity.start(context as Activity,
                                    ClassroomParams(schedule.lessonId, CourseType.kSingleClass))
                        }
                    } else {
                        // The user is written onto the order itself, so whichever listener or call
                        // receives the order also gets the user.
                        classOrder.userInfo = schedule.user as GroupMember
                        // A null user goes to onCallClick, an order that needsConfirm goes to
                        // onRebookClick, and any other order with a user is called directly; both
                        // listener paths also need actionListener to be set.
                        if (classOrder.userInfo == null && actionListener != null) {
                            actionListener.onCallClick(classOrder)
                        } else if (classOrder.needsConfirm() && actionListener != null) {
                            actionListener.onRebookClick(classOrder)
                        } else if (classOrder.userInfo != null) {
                            // This path passes 3 where the course-less path below passes 1.
                            CallHelper.callTeacher(context as Activity,
                                    TeacherInfo(classOrder.userInfo),
                                    3,
                                    classOrder)
                        }
                    }
                } else {
                    // course is null on this path, so the call is made with no order attached.
                    CallHelper.callTeacher(context as Activity, TeacherInfo(schedule.user as GroupMember),
                            1,
                            schedule.course)
                }
            }

            // Opens the reason screen with AppointmentActivity.cancelRequestCode, the same code
            // the long-press cancel below uses.
            holder.cancel!!.setOnClickListener{
                CancelAppointmentReasonActivity.start(context as Activity, schedule, AppointmentActivity.cancelRequestCode)
            }

            // Long press offers one entry, worded as vacate for official classes and as cancel
            // otherwise. Picking it sends official and single-class schedules to the vacate screen
            // with timeManageRequestCode and all others to the cancel screen; nothing is cancelled
            // here directly, unlike the typed branches.
            holder.rootView!!.setOnLongClickListener{
                var showNotice = ""

                if (schedule.type == ClassType.kOfficialClass) {
                    showNotice = context.getString(AppResources.StringRes.vacate_appointment_reason_btn)
                } else {
                    showNotice = context.getString(AppResources.StringRes.cancel_appointment_reason_btn)
                }

                val sheets = ArrayList<XCEditSheet.SheetItem>()
                sheets.add(XCEditSheet.SheetItem(sheetItemId, showNotice))
                XCEditSheet.show(context as Activity, null, sheets, object : XCEditSheet.EditSheetListener {
                    override fun onEditItemSelected(index: Int) {
                        if (sheetItemId == index) {
                            if (schedule.type == ClassType.kOfficialClass || schedule.type == ClassType.kSingleClass) {
                                VacateAppointmentReasonActivity.start(context as Activity, schedule, AppointmentActivity.timeManageRequestCode)
                            } else {
                                CancelAppointmentReasonActivity.start(context as Activity, schedule, AppointmentActivity.cancelRequestCode)
                            }
                        }
                    }
                })
                return@setOnLongClickListener true
            }
        }
        // Either the recycled view passed in or the one inflated above.
        return convertView
    }

    /**
     * Only rows bound after the call pick this up, so the current last row changes only once the
     * list redraws.
     */
    fun setShowLastDivider(show: Boolean) {
        this.showLastDivider = show
    }

    /**
     * Redraws the rows, then passes the adapter's count to the listener if one is set; an empty
     * source reports 0.
     */
    override fun onDataChanged() {
        notifyDataSetChanged()
        countListener?.onCountChanged(count)
    }

    /**
     * Receives the row count after each data change.
     */
    interface OnCountChangedListener {
        fun onCountChanged(count: Int)
    }

    /**
     * Fields stay null until getItemView fills them right after inflating a row; the !! uses
     * during binding rely on that.
     */
    private inner class ViewHolder {
        var appointmentTime: TextView? = null
        var firstName: TextView? = null
        var middleName: TextView? = null
        var lastName: TextView? = null
        var cancel: TextView? = null
        var courseScheduling: TextView? = null
        var official: TextView? = null
        var action: TextView? = null
        var actionIcon: ImageView? = null
        var actionGroup: ViewGroup? = null
        var avatar: PictureView? = null
        var status: StatusView? = null
        var divider: View? = null
        var rootView: View? = null
    }
}
