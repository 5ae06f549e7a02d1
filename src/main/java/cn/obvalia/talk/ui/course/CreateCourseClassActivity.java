/*
 * Asks for a class name, creates the class on the server, then sends its lessons to the
 * lesson-time page and returns the scheduled class to its caller. The first submit calls the
 * curriculum API, which returns the class and its lessons. Both are stored, so a later submit
 * opens the lesson-time page again without creating another class. When that page returns, the
 * lessons' begin times set the class start and end, and the class goes back as the result. Backing
 * out also returns the class once one exists.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import cn.obvalia.talk.R;
import cn.obvalia.talk.course.CourseClass;
import cn.obvalia.talk.classroom.rtc.LessonRoom;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.my.EditTextActivity;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;

import java.util.ArrayList;

public class CreateCourseClassActivity extends EditTextActivity {
    private CourseClass courseClass;
    private ArrayList<LessonRoom> lessons;
    private long courseId;
    private long priceId;
    private int duration;

    public static void start(Activity activity, long courseId, long priceId, int lessonDurationSecond, int requestCode) {
        Intent intent = new Intent(activity, CreateCourseClassActivity.class);
        intent.putExtra("course_id", courseId);
        intent.putExtra("price_id", priceId);
        intent.putExtra("duration", lessonDurationSecond);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void setupInput() {
        // The description view is hidden because this page only asks for the class name.
        descView.setVisibility(View.GONE);
    }

    @Override
    protected void onInputSubmit(final String input) {
        // An empty name shows the hint toast and sends no request.
        if (TextUtils.isEmpty(input)) {
            ToastUtil.showLongToast(R.string.course_create_class_add_class_hint);
        } else {
            // Once a class exists, submitting reopens its schedule with the stored lessons. The
            // newly typed name is not sent in this branch.
            if (null != lessons) {
                CreateCourseClassLessonTimeActivity.start(this, courseId, courseClass.getClassId(),
                        courseClass.getClassName(), duration, lessons, 1000);
            } else {
                // The fixed 6 goes to the API along with the course id, name and price id. Request
                // code 1000 routes the schedule page's result back to onActivityResult.
                CurriculumApi.setClass(courseId, input, priceId, 6, new CurriculumApi.ClassDetailCallback() {
                    @Override
                    public void onLoaded(CourseClass courseClass, ArrayList<LessonRoom> lessons) {
                        // Kept on the activity so that a resubmit and the back press can reuse
                        // this class.
                        CreateCourseClassActivity.this.courseClass = courseClass;
                        CreateCourseClassActivity.this.lessons = lessons;
                        if (null != CreateCourseClassActivity.this.courseClass) {
                            CreateCourseClassActivity.this.courseClass.setLessons(lessons);
                        }
                        CreateCourseClassLessonTimeActivity.start(CreateCourseClassActivity.this, courseId,
                                courseClass.getClassId(), courseClass.getClassName(), duration, lessons, 1000);
                    }

                    @Override
                    public void onFailure(String reason) {
                        ToastUtil.showLongToast(reason);
                    }
                });
            }
        }
    }

    @Override
    protected boolean initData() {
        title = getString(R.string.course_create_class_add_class);
        buttonText = getString(R.string.next);
        hint = getString(R.string.course_create_class_add_class_hint2);
        courseId = getIntent().getLongExtra("course_id", 0);
        priceId = getIntent().getLongExtra("price_id", 0);
        // When the caller passed no duration, it defaults to 30 * 60 = 1800 seconds.
        duration = getIntent().getIntExtra("duration", 30 * 60);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode && 1000  == requestCode) {
            ArrayList<LessonRoom> result = (ArrayList<LessonRoom>) data.getSerializableExtra("result_lesson");
            // Earliest and latest lesson begin times become the class time range
            long startTs = 0;
            long endTs = 0;
            if (null != result) {
                for (LessonRoom lesson : result) {
                    // A begin time of 0 marks a lesson with no time yet, and it does not move the
                    // range.
                    if (0 == lesson.getBeginTs()) {
                        continue;
                    }
                    // The first timed lesson sets both ends. For example, begin times 500, 900 and
                    // 300 give 500 to 500, then an end of 900, then a start of 300, so the range
                    // is 300 to 900. With no timed lesson, both ends stay 0.
                    if (0 == startTs) {
                        startTs = lesson.getBeginTs();
                        endTs = lesson.getBeginTs();
                    } else if (lesson.getBeginTs() > endTs) {
                        endTs = lesson.getBeginTs();
                    } else {
                        if (lesson.getBeginTs() < startTs) {
                            startTs = lesson.getBeginTs();
                        }
                    }
                }
            }
            courseClass.setStartTime(startTs);
            courseClass.setEndTime(endTs);
            // The class takes the returned lessons even if some still have no time.
            courseClass.setLessons(result);
            Intent intent = new Intent();
            intent.putExtra("result_course_class", courseClass);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Before a class is created, backing out sets no result, so the caller sees the default
        // canceled result. After creation, the class is returned as OK.
        if (null != courseClass) {
            Intent intent = new Intent();
            intent.putExtra("result_course_class", courseClass);
            setResult(Activity.RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // The back key goes through onBackPressed so the result is set however the user leaves.
        // The key is reported as handled.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            ret = true;
            onBackPressed();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
