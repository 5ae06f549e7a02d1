/*
 * Shows a teacher's bookable times and, when there are none, offers a box to message the teacher
 * instead. startWithCourseType admits only teachers on the fixed id list or with a passed audit,
 * and passes the teacher, course id and course type through the Intent. initData picks the
 * schedule endpoint by course type, registers this page as listener, starts a refresh and opens
 * the chat store for the teacher. onResult swaps between the schedule list and the message prompt,
 * and the confirm button sends the typed text and opens the chat. A successful cancellation from
 * the appointment page triggers a reload.
 */
package cn.obvalia.talk.ui.appointment;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.util.DateUtils;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.schedule.ClassSchedule;
import cn.obvalia.talk.chat.AuditStatus;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.appointment.kt.AppointmentActivity;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

public class OtherScheduleTableActivity extends BaseActivity implements
        PagingLoader.OnResultListener {

    private TeacherInfo teacher;
    private ChatEntry teacherInfo;
    /**
     * Loads from one of two endpoint paths chosen in initData; its results arrive in onResult.
     */
    private ClassSchedule scheduleTable;
    /**
     * Chat messages for the teacher, used only by the confirm button when no times are shown.
     */
    private ChatMessages messageSender;
    private long courseId;
    private CourseType courseType;

    private ListView listView;
    private LinearLayout promptLayout;
    private EditText commentInput;
    private Button confirmButton;
    private TeacherScheduleAdapter adapter;

    // Teachers that can be booked even without a passed audit
    private static final Long[] blockedTeacherIds =
            new Long[]{100039L, 100208L, 100018L, 100234L};

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_servicer_schedule_table;
    }

    @Override
    protected void getViews() {
        listView = findViewById(AppResources.IdResources.lvSchedule);
        promptLayout = findViewById(AppResources.IdResources.vgPrompt);
        commentInput = findViewById(AppResources.IdResources.etComment);
        confirmButton = findViewById(AppResources.IdResources.bnConfirm);
    }

    /**
     * Opens the page for all course types.
     */
    public static void start(Context context, TeacherInfo item, long courseId) {
        startWithCourseType(context, item, courseId, CourseType.kAll);
    }

    public static void startWithCourseType(Context context, TeacherInfo item,
                                           long courseId, CourseType courseType) {
        // A null teacher is ignored silently: no toast and no launch.
        if (null != item) {
            // Either condition is enough; for example, id 100039 passes even without
            // kAuditThrough, while any other id needs it.
            if (isBlocked(item.getId())
                    || item.getPrivilege() == AuditStatus.kAuditThrough) {
                // Teacher status only chooses the event label; the page opens either way.
                if (item.getStatus() == ServicerStatus.kOnline) {
                    EventReporter.reportEvent(context, "teacher_profile", "点击预约（老师有空）");
                } else {
                    EventReporter.reportEvent(context, "teacher_profile", "点击预约（老师非有空）");
                }

                EventReporter.reportEvent(context, "reserve_teacher", "页面进入");
                Intent intent = new Intent(context, OtherScheduleTableActivity.class);
                intent.putExtra("servicer", item);
                intent.putExtra("course_id", courseId);
                // The course type travels as its int value and is rebuilt with
                // CourseType.fromValue in initData.
                intent.putExtra("course_type", courseType.getValue());
                context.startActivity(intent);
            } else {
                // The message language follows DisplayUtils.isChineseLanguage().
                ToastUtil.showToast(DisplayUtils.isChineseLanguage()
                        ? "该老师没有审核通过，不能预约"
                        : "You can't make an appointment for the " +
                        "teacher hasn't passed the verification");
            }
        }
    }

    /**
     * Scans the fixed id list in order; true lets startWithCourseType skip the audit check. For
     * example, 100234 returns true and 100235 returns false.
     */
    private static boolean isBlocked(long id) {
        for (Long blockId : blockedTeacherIds) {
            if (id == blockId.longValue()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean initData() {
        teacher = (TeacherInfo) getIntent().getSerializableExtra("servicer");
        boolean isDataValid = teacher != null;
        if (isDataValid) {
            // A missing course id reads as 0, and a missing course type reads as kAll.
            courseId = getIntent().getLongExtra("course_id", 0L);
            courseType = CourseType.fromValue(getIntent().getIntExtra("course_type",
                    CourseType.kAll.getValue()));

            // Only single-class courses use the classroom time table path and carry the course id
            // on the table; every other type uses the reserve path with the teacher id alone.
            if (courseType == CourseType.kSingleClass) {
                scheduleTable = new ClassSchedule("/ugc/curriculum/classroom/time/table", teacher.getId());
                scheduleTable.setKid(courseId);
            } else {
                scheduleTable = new ClassSchedule("/reserve/pub/v2", teacher.getId());
            }

            // The listener is added here, not in registerListeners. onResult uses the adapter and
            // views that initViews creates, so results must arrive after initViews has run.
            scheduleTable.addResultListener(this);
            scheduleTable.refresh();

            // The chat entry and its messages are looked up once per page for the fallback message
            // box.
            teacherInfo = ServiceLocator.getFileStore().getChatEntry(teacher);
            messageSender = ServiceLocator.getFileStore().getChatMessages(teacherInfo);
        }
        return isDataValid;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(teacher.getName());
        listView.addHeaderView(createHeaderView());

        // courseId and courseType go to the adapter, which gets its times later from onResult.
        adapter = new TeacherScheduleAdapter(this, null, courseId, courseType, scheduleTable);
        listView.setAdapter(adapter);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page opens the chat and closes only when the message is accepted; otherwise
                // the text stays in the box.
                if (messageSender.addTextMessage(commentInput.getText().toString(), 1)) {
                    EventReporter.reportEvent(OtherScheduleTableActivity.this,
                            "reserve_teacher", "没有预约时发送消息");
                    ChatActivity.startChatWithMember(OtherScheduleTableActivity.this, teacher);
                    finish();
                }
            }
        });
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes only for a successful return from the appointment page's cancel request; any
        // other result is ignored.
        if (resultCode == RESULT_OK
                && requestCode == AppointmentActivity.Companion.getCancelRequestCode()) {
            EventReporter.reportEvent(OtherScheduleTableActivity.this,
                    "cancel_reserve", "预约老师界面成功取消");
            scheduleTable.refresh();
        }
    }

    private TextView createHeaderView() {
        TextView promptMessageTextView = new TextView(this);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        promptMessageTextView.setLayoutParams(params);
        // Leaves 30 dp of space above the prompt and 15 dp below, converted to pixels.
        promptMessageTextView.setPadding(0, DisplayUtils.dpToPx(30.0F, this), 0, DisplayUtils.dpToPx(15.0F, this));
        promptMessageTextView.setTextColor(getResources()
                .getColor(AppResources.ColorResources.text_color_92));
        promptMessageTextView.setBackgroundColor(getResources()
                .getColor(AppResources.ColorResources.white));
        promptMessageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        promptMessageTextView.setGravity(Gravity.CENTER_HORIZONTAL);

        // Same nested prompt as the official schedule pages: the zone sentence placed inside the
        // reservation-time sentence.
        String prompt = getString(AppResources.StringRes.time_zone_prompt, DateUtils.getTimeZoneName());
        prompt = getString(AppResources.StringRes.my_reserve_time_prompt, prompt);
        promptMessageTextView.setText(prompt);
        return promptMessageTextView;
    }

    @Override
    public void onResult(boolean success, boolean isRefresh, String hint) {
        if (success) {
            // With times, the list replaces the prompt; with none, the prompt and message box
            // replace the list.
            if (scheduleTable.getCount() > 0) {
                listView.setVisibility(View.VISIBLE);
                promptLayout.setVisibility(View.GONE);
                adapter.setTimes(scheduleTable.sortedDayKeys());
            } else {
                EventReporter.reportEvent(OtherScheduleTableActivity.this,
                        "reserve_teacher", "没有预约时间时页面展示");
                listView.setVisibility(View.GONE);
                promptLayout.setVisibility(View.VISIBLE);
                // Prefills the box with the table's getImNotify text on each empty result,
                // replacing anything the user typed.
                commentInput.setText(scheduleTable.getImNotify());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // scheduleTable is null when initData found no teacher.
        if (null != scheduleTable) {
            scheduleTable.removeResultListener(this);
        }
    }
}
