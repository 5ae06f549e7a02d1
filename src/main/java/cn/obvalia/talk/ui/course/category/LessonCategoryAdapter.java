/*
 * Lays out course categories as a grid capped at columns × rows cells. When there are more
 * categories than cells, the count stops at the cap and the last cell becomes a "more" entry,
 * which opens a screen given every held category id and reports an event. Other cells show a
 * category's image and title and open its detail screen. The two-argument constructor passes zero
 * columns and rows, which disables the cap and shows every category.
 */
package cn.obvalia.talk.ui.course.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.course.CategoryDetailActivity;
import cn.obvalia.talk.ui.course.CategoryMoreActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.util.ArrayList;

public class LessonCategoryAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<CourseCategory> categories;
    private int limit;
    private boolean hasMore;

    public LessonCategoryAdapter(Context context, ArrayList<CourseCategory> categories) {
        // A cap of 0 × 0 = 0 fails the limit > 0 test, so hasMore stays false.
        this(context, categories, 0, 0);
    }

    public LessonCategoryAdapter(Context context, ArrayList<CourseCategory> categories, int columns, int rows) {
        this.context = context;
        this.categories = categories;
        // For example, 4 columns and 2 rows give a cap of 8 cells.
        limit = columns * rows;

        // When there are more categories than fit, the last cell becomes a "more" entry
        if (limit > 0 && this.categories != null && this.categories.size() > limit) {
            hasMore = true;
        } else {
            hasMore = false;
        }
    }

    @Override
    public int getCount() {
        // With 10 categories and a cap of 8, the count is 8: positions 0 to 6 are categories and
        // position 7 is "more". With 8 or fewer categories, the count equals the list size.
        return categories == null ? 0 : hasMore ? limit : categories.size();
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LessonCategoryViewHolder holder;
        if (convertView == null) {
            holder = new LessonCategoryViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_lesson_category, null);
            holder.rootView = convertView.findViewById(R.id.rootView);
            holder.avatar = convertView.findViewById(R.id.pvAvatar);
            holder.name = convertView.findViewById(R.id.tvCategory);
            convertView.setTag(holder);
        } else {
            holder = (LessonCategoryViewHolder) convertView.getTag();
        }

        // This fetch is safe even for the "more" cell, because hasMore implies the list has more
        // than limit entries.
        final CourseCategory category = (CourseCategory) getItem(position);

        // The picture view's data is reset before either branch below sets an image.
        holder.avatar.setData(null);

        if (hasMore && position == limit - 1) {
            holder.avatar.setImageResource(R.mipmap.course_categroy_more);
            holder.name.setText(context.getString(R.string.more));
        } else {
            String imageUrl = category.getAvatar();
            ServiceLocator.getPushService().displayWithDefault(imageUrl, holder.avatar,
                    R.drawable.img_circle_place_holder);
            holder.name.setText(category.getTitle());
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same test runs again at click time, using the final position captured when
                // the cell was bound.
                if (hasMore && position == limit - 1) {
                    // Gathers the id of every category in the list, including those beyond the cap
                    // that the grid does not show.
                    ArrayList<Integer> showedCategoryIds = new ArrayList<>();
                    for (CourseCategory category : categories) {
                        showedCategoryIds.add(category.getCategoryId());
                    }
                    CategoryMoreActivity.start(context, showedCategoryIds);
                        // Reported with a fixed event name and label after the more screen is
                        // started.
                        EventReporter.reportEvent(context, "lesson_category_detail", "点击更多");
                } else {
                    CategoryDetailActivity.start(context, category.getCategoryId());
                }
            }
        });

        return convertView;
    }

    private class LessonCategoryViewHolder {
        public View rootView;
        public TextView name;
        public PictureView avatar;
    }
}
