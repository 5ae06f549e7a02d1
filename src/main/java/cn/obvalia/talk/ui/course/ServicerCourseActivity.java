/*
 * Lists the courses owned by the teacher passed in the intent. initData builds a
 * CurriculumOwnerRequest keyed on the teacher's id and returns false without a profile. initViews
 * titles the page from the profile, picks the adapter's module type from a stored preference and
 * chooses analytics labels by app type, then binds and loads.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.CurriculumOwnerRequest;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.adapter.LessonCourseAdapter;

public class ServicerCourseActivity extends BaseActivity {

    private QueryListView listView;
    private CurriculumOwnerRequest courses;
    private LessonCourseAdapter adapter;
    private TeacherInfo servicerProfile;

    public static void start(Context context, TeacherInfo teacherInfo) {
        Intent intent = new Intent(context, ServicerCourseActivity.class);
        intent.putExtra("servicer_profile", teacherInfo);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_all_course;
    }

    @Override
    protected void getViews() {
        listView = findViewById(IdResources.qvAllCourse);
    }

    @Override
    protected boolean initData() {
        servicerProfile = (TeacherInfo) getIntent().getSerializableExtra(
                "servicer_profile"
        );

        if (servicerProfile == null) {
            return false;
        }

        // The request is keyed on the teacher's id, so only that teacher's courses are loaded.
        courses = new CurriculumOwnerRequest(servicerProfile.getId());

        return true;
    }

    @Override
    protected void initViews() {
        // The title string resource is formatted with the profile's getCurriculumCn value.
        getMNavBar().setLeftText(getString(StringRes.all_course_title,
                servicerProfile.getCurriculumCn()));
        // The module type comes from the "server_profile_course_channel" preference, falling back
        // to kCourseList's value when the preference was never stored.
        adapter = new LessonCourseAdapter(this, courses,
                HomeModuleType.fromValue(ServiceLocator.getPrefs()
                        .getInt("server_profile_course_channel",
                                HomeModuleType.kCourseList.getValue())
                )
        );

        // The servicer app and the other app report course taps under different event names and
        // labels.
        if (BaseApplication.isServicerApp()) {
            adapter.setHints("teacher_homepage", "点击已创建微课");
        } else {
            adapter.setHints("teacher_profile", "点击课程");
        }

        listView.bind(courses, adapter);
        // Loading starts by refreshing the request directly once the list is bound to it.
        courses.refresh();
    }

    @Override
    protected void registerListeners() {

    }
}
