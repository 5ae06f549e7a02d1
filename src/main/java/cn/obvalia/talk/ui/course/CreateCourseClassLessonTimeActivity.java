/*
 * Lists the lessons of one class, lets the user set each lesson's start time and rename the class,
 * and reports the lessons back to the caller. start either uses the lessons it is given or first
 * loads them from the server behind a loading dialog. In the second case it opens the page only
 * when at least one lesson came back. Picking a time for a row saves it through the curriculum API
 * and, on success, updates that row in the adapter. The nav bar's right button returns the lessons
 * only when every one has a time, while back returns them without that check.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDInputAlertDlg;
import cn.obvalia.talk.R;
import cn.obvalia.talk.classroom.rtc.LessonRoom;
import cn.obvalia.talk.curriculum.query.LessonListRequest;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;

import java.util.ArrayList;
import java.util.Date;

public class CreateCourseClassLessonTimeActivity extends BaseActivity
        implements LessonTimeAdapter.OnLessonTimeClickListener {
    private TextView titleView;
    private ListView lessonListView;
    private LessonTimeAdapter lessonAdapter;
    private ArrayList<LessonRoom> lessons;
    private int lessonDuration;
    private long courseId;
    private long classId;

    public static void start(final Activity activity, final long courseId, long classId, final String className,
                             final int lessonDuration,
                             final ArrayList<LessonRoom> lessons, final int requestCode) {
        final Intent intent = new Intent(activity, CreateCourseClassLessonTimeActivity.class);
        intent.putExtra("class_name", className);
        intent.putExtra("course_id", courseId);
        intent.putExtra("class_id", classId);
        intent.putExtra("lesson_duration", lessonDuration);
        if (null == lessons) {
            // Lessons are not known yet: load them before opening the page
            final LessonListRequest request = new LessonListRequest(classId);
            // 50 is the page size of the single load that follows. The items are read once, after
            // its first result.
            request.setLimit(50);
            LoadingDialog.show(activity);
            request.addResultListener(new PagingLoader.OnResultListener() {
                @Override
                public void onResult(boolean success, boolean refresh, String reason) {
                    LoadingDialog.dismiss(activity);
                    // On failure or an empty result the dialog closes and the page never opens, so
                    // the caller gets no result for this request code.
                    if (success && request.getCount() > 0) {
                        // Items are copied out of the request into a list that can travel as an
                        // intent extra.
                        ArrayList<LessonRoom> lessons = new ArrayList<>();
                        for (int i = 0; i < request.getCount(); ++i) {
                            lessons.add(request.getItem(i));
                        }
                        intent.putExtra("lessons", lessons);
                        activity.startActivityForResult(intent, requestCode);
                    }
                }
            });
            request.refresh();
        } else {
            intent.putExtra("lessons", lessons);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * True only when every lesson has a non-zero begin time, and the scan stops at the first
     * lesson with 0. An empty list gives true, but initData already turns empty lists away.
     */
    private boolean isScheduleComplete() {
        boolean ret = true;
        for (LessonRoom lesson : lessons) {
            if (0 == lesson.getBeginTs()) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    @Override
    public void onLessonTimeClick(final int position, long endTs) {
        new com.github.jjobes.slidedatetimepicker.SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(new com.github.jjobes.slidedatetimepicker.SlideDateTimeListener() {
            @Override
            public void onDateTimeCancel() {
            }

            @Override
            public void onDateTimeSet(Date date, String formatString) {
                LoadingDialog.show(CreateCourseClassLessonTimeActivity.this);
                LessonRoom lesson = lessons.get(position);
                // The picker gives milliseconds and the API takes seconds. For example, 90,500 ms
                // becomes 90 s, and the remainder is dropped.
                final long ts = date.getTime() / 1000;
                CurriculumApi.setLessonTime(courseId, lesson.getLessonId(), ts, new CurriculumApi.SetTimeCallback() {
                    @Override
                    public void onSuccess() {
                        // The row changes only after the server accepts the time. The lesson
                        // duration passed in at start goes along for the row's display.
                        lessonAdapter.updateLessonTime(position, ts, lessonDuration);
                        LoadingDialog.dismiss(CreateCourseClassLessonTimeActivity.this);
                    }

                    @Override
                    public void onFailure(String reason) {
                        LoadingDialog.dismiss(CreateCourseClassLessonTimeActivity.this);
                        ToastUtil.showLongToast(reason);
                    }
                });
            }
        }).setInitialDate(new Date(endTs * 1000)).setMinDate(new Date())
                .setIs24HourTime(false)
                .setFutureOnly(true)
                .setIndicatorColor(getResources().getColor(R.color.main_green))
                .build().show();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_create_course_class_lesson_time;
    }

    @Override
    protected void getViews() {
        titleView = findViewById(R.id.tvTitle);
        lessonListView = findViewById(R.id.lvLessons);
    }

    @Override
    protected boolean initData() {
        // A missing or empty list makes initData report false. The duration and ids are read only
        // after this check.
        lessons = (ArrayList<LessonRoom>) getIntent().getSerializableExtra("lessons");
        if (null == lessons || lessons.isEmpty()) {
            return false;
        }
        lessonDuration = getIntent().getIntExtra("lesson_duration", 0);
        courseId = getIntent().getLongExtra("course_id", 0);
        classId = getIntent().getLongExtra("class_id", 0);
        return true;
    }

    @Override
    protected void initViews() {
        final String className = getIntent().getStringExtra("class_name");
        titleView.setText(className);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rename dialog is prefilled with the name the page was started with, because
                // className was captured from the intent.
                SDInputAlertDlg.show(
                        getString(R.string.course_create_class_add_class_hint), className,
                        CreateCourseClassLessonTimeActivity.this, new SDInputAlertDlg.InputResultListener() {
                            @Override
                            public void onInputResult(boolean isInputYES, final String str) {
                                // Canceling or leaving the name empty sends nothing. The title
                                // changes only after the server accepts the new name.
                                if (isInputYES && !TextUtils.isEmpty(str)) {
                                    CurriculumApi.setClassName(classId, str, new CurriculumApi.RenameCallback() {
                                       @Override
                                       public void onSuccess() {
                                           titleView.setText(str);
                                       }
                                       @Override
                                       public void onFailure(String reason) {
                                           ToastUtil.showLongToast(reason);
                                       }
                                   });
                                }
                            }
                        }).setSingleLine(true);
            }
        });
        lessonAdapter = new LessonTimeAdapter(this, lessons, this);
        lessonListView.setAdapter(lessonAdapter);
    }

    @Override
    public void onBackPressed() {
        // Back returns RESULT_OK with the lessons and class id whether or not every lesson has a
        // time.
        if (null != lessons) {
            Intent intent = new Intent();
            intent.putExtra("result_lesson", lessons);
            intent.putExtra("result_class_id", classId);
            setResult(Activity.RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // The back key goes through onBackPressed so the result above is always set, and the key
        // is reported as handled.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            ret = true;
            onBackPressed();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onNavBarRightViewClick() {
        // The done button closes the page only when every lesson has a time. Otherwise the page
        // stays open and shows a prompt.
        if (isScheduleComplete()) {
            Intent intent = new Intent();
            intent.putExtra("result_lesson", lessons);
            intent.putExtra("result_class_id", classId);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            ToastUtil.showLongToast(R.string.course_create_class_add_schedule_prompt);
        }
    }

    @Override
    protected void registerListeners() {

    }
}
