/*
 * Shows a caller-supplied list of course category ids as a four-column grid. start packs the ids
 * into the intent, initData looks each one up in the category manager to build the adapter, and
 * initViews attaches it. Grid order follows the order of the ids given.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.category.LessonCategoryAdapter;

import java.util.ArrayList;

public class CategoryMoreActivity extends BaseActivity {

    private GridView gridView;
    private LessonCategoryAdapter adapter;
    private ArrayList<Integer> categories;

    public static void start(Context context, ArrayList<Integer> categories) {
        Intent intent = new Intent(context, CategoryMoreActivity.class);
        intent.putExtra("categories", categories);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_course_category_more;
    }

    @Override
    protected void getViews() {
        gridView = findViewById(R.id.gvLessonCategory);
    }

    @Override
    protected boolean initData() {
        boolean valid;
        // The "categories" key must match the one start writes.
        categories = getIntent().getIntegerArrayListExtra("categories");
        ArrayList<CourseCategory> data = new ArrayList<>();
        // An absent or empty list makes initData return false, and then no adapter is created, so
        // initViews would attach a null adapter.
        valid = categories != null && categories.size() >= 1;
        if (valid) {
            for (int id : categories) {
                // Lookups are done one by one in list order, and the result is added as returned,
                // without filtering.
                data.add(CourseCategoryManager.getInstance().getCategory(id));
            }
            adapter = new LessonCategoryAdapter(this, data);
        }
        return valid;
    }

    @Override
    protected void initViews() {
        gridView.setNumColumns(4);
        gridView.setAdapter(adapter);
    }

    @Override
    protected void registerListeners() {

    }
}
