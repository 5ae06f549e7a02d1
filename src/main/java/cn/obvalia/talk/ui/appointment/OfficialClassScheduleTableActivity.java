/*
 * Lists bookable time slots for a course class, filtered by Chinese or foreign teachers. initData
 * reads the course from the Intent and builds a SectionTimeTable whose filter comes from a saved
 * preference. initViews adds a teacher-choice header and a time-zone prompt row, shows a loading
 * dialog and starts a refresh. Load results come back through onResult, which feeds the sorted day
 * keys to the adapter and, on a refresh, the teacher tips. Tapping a teacher choice reloads with a
 * new filter, and the choice is written back to the preference only when a kScheduleApplySuccess
 * event arrives.
 */
package cn.obvalia.talk.ui.appointment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.schedule.SectionTimeTable;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.TextRowFactory;

public class OfficialClassScheduleTableActivity extends BaseActivity implements
        PagingLoader.OnResultListener {
    /**
     * Filter code 1 selects Chinese teachers and 2 selects foreign teachers, both at construction
     * and in setFilter.
     */
    private SectionTimeTable scheduleData;
    private Course classInfo;
    private ListView listView;
    private ScheduleShareAdapter adapter;
    /**
     * Current teacher choice; seeded from the preference and changed by header taps, but saved
     * back only on kScheduleApplySuccess.
     */
    private boolean useForeignTeacher;

    private TextView chineseTeacherTip;
    private TextView foreignTeacherTip;

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_official_schedule_table;
    }

    @Override
    protected void getViews() {
        listView = findViewById(AppResources.IdResources.lvSchedule);
    }

    public static void start(final Context context, Course classItem, int requestCode) {
        EventReporter.reportEvent(context, "Book_Mini_Class", "页面进入");
        Intent intent = new Intent(context, OfficialClassScheduleTableActivity.class);
        intent.putExtra("kid", classItem);
        // Only an Activity can get a result back, so requestCode is dropped for any other context.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    public void onResult(boolean success, boolean isRefresh, String hint) {
        // The loading dialog shown before refresh() or setFilter() is closed here whether or
        // not the load succeeded.
        LoadingDialog.dismiss(this);
        if (success) {
            // An empty table clears the adapter with null instead of passing an empty key list.
            if (scheduleData.getCount() > 0) {
                adapter.setTimes(scheduleData.sortedDayKeys());
            } else {
                adapter.setTimes(null);
            }

            // Tip texts change only on results flagged as a refresh; other results update just the
            // time list.
            if (isRefresh) {
                chineseTeacherTip.setText(scheduleData.getDescCn());
                foreignTeacherTip.setText(scheduleData.getDescEn());
            }
        }
    }

    @Override
    protected boolean initData() {
        classInfo = (Course) getIntent().getSerializableExtra("kid");
        boolean isDataValid = classInfo != null;
        if (isDataValid) {
            // Defaults to true, so a first visit with no saved choice shows foreign teachers.
            useForeignTeacher = ServiceLocator.getPrefs().getBoolean("default_foreign_teacher", true);
            scheduleData = new SectionTimeTable(classInfo.getCourseId()
                    , useForeignTeacher ? 2 : 1);
        }
        return isDataValid;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(AppResources.StringRes.official_class_reserve_title));
        listView.addHeaderView(createHeaderView());
        // The time-zone sentence is built first and then placed into the reservation-time
        // sentence, giving one row below the teacher header.
        String prompt = getString(AppResources.StringRes.time_zone_prompt,
                DateUtils.getTimeZoneName());
        prompt = getString(AppResources.StringRes.my_reserve_time_prompt,
                prompt);
        listView.addHeaderView(TextRowFactory.createTextRow(this, prompt));

        // The adapter starts with no times; onResult fills them once the first load completes.
        adapter = new ScheduleShareAdapter(this, null, classInfo, scheduleData);
        listView.setAdapter(adapter);
        LoadingDialog.show(OfficialClassScheduleTableActivity.this);
        scheduleData.refresh();
    }

    @Override
    protected void registerListeners() {
        scheduleData.addResultListener(this);
    }

    private View createHeaderView() {
        View view = LayoutInflater.from(this).inflate(
                AppResources.LayoutResources.view_official_class_schedule_header,
                null);

        ViewGroup vgChineseTeacher = view.findViewById(AppResources.IdResources.vgChineseTeacher);
        ViewGroup vgForeignTeacher = view.findViewById(AppResources.IdResources.vgForeignTeacher);

        chineseTeacherTip = view.findViewById(AppResources.IdResources.tvChineseTeacherTip);
        foreignTeacherTip = view.findViewById(AppResources.IdResources.tvForeignTeacherTip);

        final ImageView chineseTeacherSelector = view.findViewById(AppResources.IdResources.chineseTeacherSelector);
        final ImageView foreignTeacherSelector = view.findViewById(AppResources.IdResources.foreignTeacherSelector);

        // Both the selection state and the matching event follow the saved choice each time the
        // header is built.
        if (useForeignTeacher) {
            EventReporter.reportEvent(this,
                    "Book_Mini_Class", "预约外教（选中就算）");
            chineseTeacherSelector.setSelected(false);
            foreignTeacherSelector.setSelected(true);
        } else {
            EventReporter.reportEvent(this,
                    "Book_Mini_Class", "预约中教（选中就算）");
            chineseTeacherSelector.setSelected(true);
            foreignTeacherSelector.setSelected(false);
        }

        vgChineseTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the in-memory choice changes here; the preference keeps its old value until
                // a booking succeeds.
                useForeignTeacher = false;
                chineseTeacherSelector.setSelected(true);
                foreignTeacherSelector.setSelected(false);
                LoadingDialog.show(OfficialClassScheduleTableActivity.this);
                scheduleData.setFilter(1);

                EventReporter.reportEvent(OfficialClassScheduleTableActivity.this,
                        "Book_Mini_Class", "预约中教（选中就算）");
            }
        });

        vgForeignTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useForeignTeacher = true;
                chineseTeacherSelector.setSelected(false);
                foreignTeacherSelector.setSelected(true);
                LoadingDialog.show(OfficialClassScheduleTableActivity.this);
                scheduleData.setFilter(2);

                EventReporter.reportEvent(OfficialClassScheduleTableActivity.this,
                        "Book_Mini_Class", "预约外教（选中就算）");
            }
        });
        return view;
    }

    @Override
    public void onBackPressed() {
        EventReporter.reportEvent(this, "Book_Mini_Class", "返回上一页");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // scheduleData is null when initData found no course, so the listener is removed only if
        // the table was created.
        if (null != scheduleData) {
            scheduleData.removeResultListener(this);
        }
    }

    @Override
    public void onEventMainThread(EnumHolder stateHolder) {
        if (stateHolder.getEnumValue() == AppointmentEvent.kScheduleApplySuccess) {
            // Saving here makes the next visit open with the teacher type that was selected when
            // the booking succeeded.
            ServiceLocator.getPrefs().edit().putBoolean("default_foreign_teacher", useForeignTeacher).apply();
        } else {
            // Other events go to BaseActivity's handling unchanged.
            super.onEventMainThread(stateHolder);
        }
    }
}
