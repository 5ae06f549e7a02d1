/*
 * Shows the subcategories of one course category in a grid. The category id arrives as an intent
 * extra and is looked up in CourseCategoryManager. initViews builds a SubCategoryAdapter from the
 * category's subcategories and narrows the grid when there are fewer than four of them.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.category.SubCategoryAdapter;

public class SubCategoryListActivity extends BaseActivity {

    /**
     * The category id travels under the "category" extra; initData treats a missing extra as -1.
     */
    public static void start(Context context, int categoryId) {
        Intent intent = new Intent(context, SubCategoryListActivity.class);
        intent.putExtra("category", categoryId);
        context.startActivity(intent);
    }

    private GridView gridView;
    private CourseCategory category;
    private int categoryId;

    @Override
    protected int getLayoutResId() {
        return LayoutResources.activity_course_sub_category_more;
    }

    @Override
    protected void getViews() {
        gridView = findViewById(IdResources.gvLessonCategory);
        // Four columns is the default, and initViews narrows it for short lists.
        gridView.setNumColumns(4);
    }

    @Override
    protected boolean initData() {
        categoryId = getIntent().getIntExtra("category", -1);
        category = CourseCategoryManager.getInstance().getCategory(categoryId);
        // Fails when the extra is missing (-1) or the manager has no category for the id; the
        // lookup still runs with -1 before the check.
        return categoryId != -1 && category != null;
    }

    @Override
    protected void initViews() {
        gridView.setAdapter(new SubCategoryAdapter(this,
                category.getSubCategories(), 4, 0).setCategoryId(categoryId));
        // With fewer than four subcategories the column count equals their number, e.g. 2
        // subcategories give 2 columns that span the full width.
        if(category.getSubCategories().size() < 4) {
            gridView.setNumColumns(category.getSubCategories().size());
        }
    }

    @Override
    protected void registerListeners() {

    }
}
