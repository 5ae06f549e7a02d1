/*
 * Lets the user pick one subcategory of a course category and returns its section id to the
 * calling activity. start launches it for a result with the category id as an extra. initData
 * resolves the subcategory list through CourseCategoryManager, and the inner CategoryAdapter draws
 * one titled row per entry with a divider. A row tap sets RESULT_OK with the chosen id under
 * "sub_category" and finishes, so the caller's onActivityResult gets the choice under the
 * requestCode passed to start.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.AppResources.StringRes;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.course.CourseSection;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.ui.base.BaseActivity;

/**
 * 课程领域选择列表
 */
public class SubCategorySelectActivity extends BaseActivity {

    /**
     * requestCode is handed straight to startActivityForResult and comes back to the caller's
     * onActivityResult along with the chosen id.
     */
    public static void start(Activity activity, int requestCode, int categoryId) {
        Intent intent = new Intent(activity, SubCategorySelectActivity.class);
        intent.putExtra("category_id", categoryId);
        activity.startActivityForResult(intent, requestCode);
    }

    private ListView listView;
    private ArrayList<CourseSection> subCategories;

    @Override
    protected int getLayoutResId() {
        return LayoutResources.activity_sub_category;
    }

    @Override
    protected void getViews() {
        listView = findViewById(IdResources.lvGoals);
    }

    @Override
    protected boolean initData() {
        // A missing extra falls back to id -1, which is then looked up like any other id.
        CourseCategory category = CourseCategoryManager.getInstance().getCategory(
                getIntent().getIntExtra("category_id", -1));
        if (category == null) {
            subCategories = null;
        } else {
            subCategories = category.getSubCategories();
        }
        // Returns false when the category is unknown or has no subcategories, so the picker never
        // works with an empty list.
        return subCategories != null && !subCategories.isEmpty();
    }

    @Override
    protected void initViews() {
        // Only the servicer app sets a nav bar title; other builds keep whatever the layout
        // provides.
        if (BaseApplication.isServicerApp()) {
            getMNavBar().setLeftText(getString(StringRes.my_course_subcategory));
        }

        // The adapter reads the subCategories field directly, so it always reflects the list
        // resolved in initData.
        listView.setAdapter(new CategoryAdapter(this));
    }

    @Override
    protected void registerListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to the list index because the ListView has no header
                // views.
                CourseSection categoryInfo = subCategories.get(position);
                Intent intent = new Intent();
                intent.putExtra("sub_category", categoryInfo.getSectionId());
                // The result carries only the section id; the caller must resolve title or other
                // fields itself.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private class CategoryAdapter extends BaseAdapter {
        Context context;

        public CategoryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reports 0 rows when no list was resolved, so the adapter tolerates a null list.
            return subCategories == null ? 0 : subCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return subCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0; the click handler relies on position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows inflate the layout and cache their two views in a ViewHolder tag; recycled
            // rows reuse the cached views without further lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(
                        LayoutResources.view_item_category, null);
                holder.textView = convertView.findViewById(IdResources.tvCategory);
                holder.divider = convertView.findViewById(IdResources.divider);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CourseSection categoryInfo = (CourseSection) getItem(position);

            holder.textView.setText(categoryInfo.getTitle());

            // The divider is 1 pixel high and full width; every row except the last gets a 15dp
            // inset on both sides, so only the last divider runs edge to edge.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1);
            if (position != getCount() - 1) {
                params.setMargins(DisplayUtils.dpToPx(15, context),
                        0, DisplayUtils.dpToPx(15, context), 0);
            }
            // Fresh params are set on every bind, so a recycled row that was last never keeps its
            // full-width divider in a new position.
            holder.divider.setLayoutParams(params);

            return convertView;
        }

        private class ViewHolder {
            private TextView textView;
            private View divider;
        }
    }
}
