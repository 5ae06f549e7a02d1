/*
 * Shows the school article list. A single HonorWallTable is the data source for both the
 * SchoolAdapter and the QueryListView, and initViews starts the first load.
 */
package cn.obvalia.talk.ui.homepage;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.badge.HonorWallTable;
import cn.obvalia.talk.ui.base.BaseActivity;

/**
 * 老师学堂：学堂文章列表。Tapping a row records the view and opens the article (see SchoolAdapter).
 */
public class TeacherSchoolActivity extends BaseActivity {
    private HonorWallTable schoolTable;
    private SchoolAdapter schoolAdapter;
    private QueryListView schoolListView;

    public static void start(Context context) {
        Intent intent = new Intent(context, TeacherSchoolActivity.class);
        // Starting an activity from a non-Activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK. An Activity caller starts it in its own task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_teacher_school;
    }

    @Override
    protected void getViews() {
        schoolListView = findViewById(AppResources.IdResources.qvSchool);
    }

    @Override
    protected boolean initData() {
        // The table is created here so that it exists before initViews hands it to the adapter and
        // the list view.
        schoolTable = new HonorWallTable();
        return true;
    }

    @Override
    protected void initViews() {
        schoolAdapter = new SchoolAdapter(this, schoolTable);
        // The adapter reports row taps with its hints as event key and value.
        schoolAdapter.setHints("teacher_school", "点击文章");
        // refresh runs after init has given the view its table and adapter.
        schoolListView.init(schoolTable, schoolAdapter);
        schoolListView.refresh();
    }

    /**
     * The list registers no listeners here, because the adapter handles row taps.
     */
    @Override
    protected void registerListeners() {
    }
}
