/*
 * Renders each CourseCategory from a paged data source as a row showing its title with a one-pixel
 * divider below. Rows are recycled through a ViewHolder kept in the view's tag. The divider gets
 * new layout params on every bind, so a recycled row never keeps the inset it had at its previous
 * position.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.CourseCategory;

public class CategoryListAdapter extends BaseListAdapter<CourseCategory> {
    private class ViewHolder {
        private TextView title;
        private View divider;
    }

    private LayoutInflater inflater;

    public CategoryListAdapter(Context context, DataSource<? extends CourseCategory> query) {
        super(context, query);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected View getItemView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder;

        if (null == contentView) {
            holder = new ViewHolder();
            contentView = inflater.inflate(R.layout.view_item_category, null);
            holder.title = contentView.findViewById(R.id.tvCategory);
            holder.divider = contentView.findViewById(R.id.divider);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder)contentView.getTag();
        }

        // getItem returns Object, so the cast is needed to read the title.
        CourseCategory category = (CourseCategory) getItem(position);
        holder.title.setText(category.getTitle());

        // The divider is 1 px tall and full width, inset by 15 dp on both sides except on the last
        // row. Example: with getCount 5, positions 0 to 3 are inset and position 4 spans the full
        // width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                1);
        // the last divider spans the full width
        if (position != getCount() - 1) {
            params.setMargins(DisplayUtils.dipToPx(15.0f, context), 0,
                    DisplayUtils.dipToPx(15.0f, context), 0);
        }

        holder.divider.setLayoutParams(params);
        return contentView;
    }
}
