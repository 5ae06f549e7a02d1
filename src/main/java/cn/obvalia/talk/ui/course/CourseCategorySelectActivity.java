/*
 * Lets the user pick a course category and returns it to the calling activity as a result. The
 * request object is handed over through a static field set by start, or created in initData when
 * none was set. The list adapter reads from that request, and initViews calls refresh on it only
 * after the adapter and click listener are in place. A click sends back the chosen category id
 * together with the request's durations, then closes the screen.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.curriculum.query.CurriculumDurationRequest;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

public class CourseCategorySelectActivity extends BaseActivity {

    /**
     * Static, so it outlives a single screen; a launch that does not go through start reuses
     * whatever request was stored last.
     */
    static private CurriculumDurationRequest request;

    /**
     * The request is stored before the activity is started so that initData and initViews see it.
     */
    static public void start(Activity activity, CurriculumDurationRequest request, int requestCode) {
        CourseCategorySelectActivity.request = request;
        activity.startActivityForResult(new Intent(activity, CourseCategorySelectActivity.class), requestCode);
    }

    private ListView listView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_course_category;
    }

    @Override
    protected void getViews() {
        listView = findViewById(R.id.lvCourseCategory);
    }

    @Override
    protected boolean initData() {
        // Without a request from start, a default one for the category list path is created.
        if (request == null) {
            request = new CurriculumDurationRequest("/ugc/curriculum/catelist");
        }
        return true;
    }

    @Override
    protected void initViews() {
        if (BaseApplication.isServicerApp()) {
            getMNavBar().setLeftText(getString(R.string.my_course_category));
        }
        CategoryListAdapter adapter = new CategoryListAdapter(this, request);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes the request's items directly, which assumes the
                // adapter shows them in the same order.
                CourseCategory category = (CourseCategory) request.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("category", category.getCategoryId());
                // The durations are taken from the same request, so the caller receives them
                // together with the chosen category.
                intent.putExtra("target_options", request.getDurations());
                setResult(RESULT_OK, intent);
                EventReporter.reportEvent(CourseCategorySelectActivity.this, "lesson_category", "点击类别");
                finish();
            }
        });
        request.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventReporter.reportEvent(CourseCategorySelectActivity.this, "lesson_category", "页面进入");
    }

    @Override
    protected void registerListeners() {

    }
}
