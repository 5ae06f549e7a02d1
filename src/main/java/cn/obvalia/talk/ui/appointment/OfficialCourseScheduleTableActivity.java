/*
 * Lists reservation times for a course, with a header to switch between Chinese and foreign
 * teachers. The caller supplies the course and both tip texts as Intent extras. initData builds a
 * ReservationTable for the course id; initViews adds the header and a time-zone prompt row, shows
 * a loading dialog and refreshes. Each result reaches onResult, which closes the dialog and gives
 * the adapter the sorted day keys. Header taps reload the table with filter 1 or 2, and the
 * listener is removed in onDestroy.
 */
package cn.obvalia.talk.ui.appointment;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.schedule.ReservationTable;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.TextRowFactory;

public class OfficialCourseScheduleTableActivity extends BaseActivity implements
        PagingLoader.OnResultListener {
    private ReservationTable scheduleData;
    private Course classInfo;
    private ListView listView;
    private ScheduleTableAdapter adapter;

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_official_schedule_table;
    }

    @Override
    protected void getViews() {
        listView = findViewById(AppResources.IdResources.lvSchedule);
    }

    /**
     * Always started for a result, so the caller must be an Activity, and it receives the result
     * under code.
     */
    public static void start(final Activity context, Course classItem,
                             String chineseTeacherTip, String foreignTeacherTip,
                             int code) {
        Intent intent = new Intent(context, OfficialCourseScheduleTableActivity.class);
        intent.putExtra("kid", classItem);
        intent.putExtra("chinese", chineseTeacherTip);
        intent.putExtra("foreign", foreignTeacherTip);
        context.startActivityForResult(intent, code);
    }

    @Override
    public void onResult(boolean success, boolean isRefresh, String hint) {
        // Closed on every result, successful or not, matching the dialog shown before refresh()
        // and setFilter().
        LoadingDialog.dismiss(this);
        if (success) {
            // An empty table passes null to the adapter rather than an empty list.
            if (scheduleData.getCount() > 0) {
                adapter.setTimes(scheduleData.sortedDayKeys());
            } else {
                adapter.setTimes(null);
            }
        }
    }

    @Override
    protected boolean initData() {
        classInfo = (Course) getIntent().getSerializableExtra("kid");
        boolean isDataValid = classInfo != null;
        if (isDataValid) {
            // Built from the course id alone; a teacher filter is set only when the header is
            // tapped.
            scheduleData = new ReservationTable(classInfo.getCourseId());
        }
        return isDataValid;
    }

    @Override
    protected void initViews() {
        listView.addHeaderView(createHeaderView());
        String prompt = getString(AppResources.StringRes.time_zone_prompt,
                DateUtils.getTimeZoneName());
        prompt = getString(AppResources.StringRes.my_reserve_time_prompt,
                prompt);
        listView.addHeaderView(TextRowFactory.createTextRow(this, prompt));

        // The adapter has no times until the first successful result.
        adapter = new ScheduleTableAdapter(this, null, classInfo, scheduleData);
        listView.setAdapter(adapter);
        LoadingDialog.show(OfficialCourseScheduleTableActivity.this);
        scheduleData.refresh();
        
    }

    @Override
    protected void registerListeners() {
        scheduleData.addResultListener(this);
    }

    private View createHeaderView() {
        View view = LayoutInflater.from(this).inflate(
                AppResources.LayoutResources.view_course_class_schedule_header,
                null);

        ViewGroup vgChineseTeacher = view.findViewById(AppResources.IdResources.vgChineseTeacher);
        ViewGroup vgForeignTeacher = view.findViewById(AppResources.IdResources.vgForeignTeacher);

        final TextView chineseTeacherTip = view.findViewById(AppResources.IdResources.tvChineseTeacherTip);
        final TextView foreignTeacherTip = view.findViewById(AppResources.IdResources.tvForeignTeacherTip);

        final ImageView chineseTeacherSelector = view.findViewById(AppResources.IdResources.chineseTeacherSelector);
        final ImageView foreignTeacherSelector = view.findViewById(AppResources.IdResources.foreignTeacherSelector);

        // Tip texts come only from the launching Intent and are not updated by load results.
        chineseTeacherTip.setText(getIntent().getStringExtra("chinese"));
        foreignTeacherTip.setText(getIntent().getStringExtra("foreign"));

        // The Chinese choice is shown as selected on entry; no filter is set on the table at this
        // point.
        chineseTeacherSelector.setSelected(true);
        foreignTeacherSelector.setSelected(false);

        vgChineseTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(OfficialCourseScheduleTableActivity.this,
                        "Demo_Appoint_Page", "切换中教");
                chineseTeacherSelector.setSelected(true);
                foreignTeacherSelector.setSelected(false);
                LoadingDialog.show(OfficialCourseScheduleTableActivity.this);
                // Uses the same filter codes as the class schedule page: 1 for Chinese teachers, 2
                // for foreign teachers.
                scheduleData.setFilter(1);
            }
        });

        vgForeignTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(OfficialCourseScheduleTableActivity.this,
                        "Demo_Appoint_Page", "切换外教");
                chineseTeacherSelector.setSelected(false);
                foreignTeacherSelector.setSelected(true);
                LoadingDialog.show(OfficialCourseScheduleTableActivity.this);
                scheduleData.setFilter(2);
            }
        });
        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reported from onDestroy, so the event fires whenever the page is destroyed, not only
        // after the back button.
        EventReporter.reportEvent(OfficialCourseScheduleTableActivity.this,
                "Demo_Appoint_Page", "返回上一页");
        // scheduleData stays null when initData found no course.
        if (null != scheduleData) {
            scheduleData.removeResultListener(this);
        }
    }
}
