/*
 * Shows a refreshable list of a course's classes, using the course id passed to start. initData
 * builds a CourseClassListRequest, and initViews uses it as both the loader and the adapter's data
 * source. initViews relies on the list view found in getViews and on the request from initData, so
 * both must be ready first.
 */
package cn.obvalia.talk.ui.course.detail.multiple.ordinary;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.CourseClassListRequest;
import cn.obvalia.talk.ui.base.BaseActivity;

public class ClassCourseHistoryActivity extends BaseActivity {
    private CourseClassListRequest classListQuery;
    private CourseHistoryAdapter adapter;
    private QueryListView classListView;

    public static void start(Context context, long courseId) {
        Intent intent = new Intent(context, ClassCourseHistoryActivity.class);
        intent.putExtra("course_id", courseId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_class_course_history;
    }

    @Override
    protected void getViews() {
        classListView = findViewById(R.id.qvClassHistory);
    }

    @Override
    protected boolean initData() {
        // If the course_id extra is missing, the request is built for course id 0.
        classListQuery = new CourseClassListRequest("/ugc/curriculum/class/list", getIntent().getLongExtra("course_id", 0L), 0L, 0L);
        classListQuery.setFilter(2);
        return true;
    }

    @Override
    protected void initViews() {
        adapter = new CourseHistoryAdapter(this, classListQuery);
        // The request loads the data that the adapter reads, and refresh starts the first load.
        classListView.setLoaderAdapter(classListQuery, adapter);
        classListView.refresh();
    }

    @Override
    protected void registerListeners() {

    }
}
