/*
 * Lays out the sections of one category as a grid capped at columns × rows cells. When there are
 * more sections than cells, the last cell becomes a "more" entry that opens the full section list.
 * Other cells open the category's detail screen filtered to that section. Both click paths use the
 * category id, which is set through a chained setter after construction and is 0 until then.
 */
package cn.obvalia.talk.ui.course.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.CourseSection;
import cn.obvalia.talk.ui.course.CategoryDetailActivity;
import cn.obvalia.talk.ui.course.SubCategoryListActivity;

import java.util.ArrayList;

public class SubCategoryAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<CourseSection> categories;
    private int limit;
    private boolean hasMore;
    /**
     * Stays 0 until setCategoryId is called, and both click targets receive whatever value it
     * holds at click time.
     */
    private int categoryId;

    public SubCategoryAdapter(Context context, ArrayList<CourseSection> categories, int columns, int rows) {
        this.context = context;
        this.categories = categories;
        limit = columns * rows;
        // When there are more sections than fit, the last cell becomes a "more" entry
        if (limit > 0 && this.categories != null && this.categories.size() > limit) {
            hasMore = true;
        } else {
            hasMore = false;
        }
    }

    /**
     * Returns the adapter itself so the call can be chained onto the constructor.
     */
    public SubCategoryAdapter setCategoryId(int categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    @Override
    public int getCount() {
        // For example, 12 sections with a 4 × 2 cap give 8 cells, of which the last is "more". A
        // null list gives 0 cells.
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
        SubCategoryViewHolder holder;
        if (convertView == null) {
            holder = new SubCategoryViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.view_item_lesson_category, null);
            holder.rootView = convertView.findViewById(R.id.rootView);
            holder.avatar = convertView.findViewById(R.id.pvAvatar);

            holder.name = convertView.findViewById(R.id.tvCategory);
            // Set only when the cell is created, and kept when the cell is recycled.
            holder.avatar.setPictureScaleType(ImageView.ScaleType.FIT_CENTER);
            convertView.setTag(holder);
        } else {
            holder = (SubCategoryViewHolder) convertView.getTag();
        }

        final CourseSection section = (CourseSection) getItem(position);

        holder.avatar.setData(null);

        // The "more" cell uses the same icon as sections with id 0, but it shows the generic
        // "more" label.
        if (hasMore && position == limit - 1) {
            holder.avatar.setImageResource(R.drawable.subcategroy_more);
            holder.name.setText(context.getString(R.string.more));
        } else {
            String imageUrl = section.getAvatar();
            // A section with id 0 shows the more icon instead of a loaded image, yet it keeps its
            // own title, and tapping it still opens the detail screen with section id 0.
            if (section.getSectionId() == 0) {
                holder.avatar.setImageResource(R.drawable.subcategroy_more);
            } else {
                ServiceLocator.getPushService().displayWithDefault(imageUrl, holder.avatar,
                        R.drawable.img_circle_place_holder);
            }
            holder.name.setText(section.getTitle());
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasMore && position == limit - 1) {
                    // Opens the complete section list for the current category id.
                    SubCategoryListActivity.start(context, categoryId);
                } else {
                    // Passes the section title, the category id and the section id so the detail
                    // screen can narrow itself to that section.
                    CategoryDetailActivity.startWithSubCategory(context, section.getTitle(), categoryId, section.getSectionId());
                }
            }
        });

        return convertView;
    }

    private class SubCategoryViewHolder {
        public View rootView;
        public TextView name;
        public PictureView avatar;
    }
}
