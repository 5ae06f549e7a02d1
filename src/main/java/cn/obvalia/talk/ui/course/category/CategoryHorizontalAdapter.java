/*
 * Shows course categories as a horizontal RecyclerView strip, each cell holding an image and a
 * title. Cell width is fixed at construction so that four and a half cells span the screen.
 * createHolder inflates a cell and forces that width onto it, and bindHolder fills the cell and
 * makes a tap open the category's detail screen. The category list is kept by reference, and a
 * null list shows no cells.
 */
package cn.obvalia.talk.ui.course.category;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.ui.course.CategoryDetailActivity;

import java.util.ArrayList;

public class CategoryHorizontalAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<CourseCategory> categories;
    /**
     * Computed once in the constructor from the screen width. For example, a 1080 px wide screen
     * gives (int)(1080 / 4.5) = 240 px per cell.
     */
    private int itemWidth;

    public CategoryHorizontalAdapter(Context context, ArrayList<CourseCategory> categories) {
        this.context = context;
        this.categories = categories;
        // Four and a half items fit across the screen
        itemWidth = (int) (DisplayUtils.getScreenWidth(this.context) / 4.5F);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items, so getItem is never called on it.
        return categories == null ? 0 : categories.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HorizontalViewHolder) holder, position);
    }

    public void bindHolder(HorizontalViewHolder holder, int position) {
        // getItem returns Object, so the cast restores the category type.
        final CourseCategory category = (CourseCategory) getItem(position);
        ServiceLocator.getPushService().displayWithDefault(category.getAvatar(), holder.avatar,
                R.drawable.img_circle_place_holder);

        holder.categoryName.setText(category.getTitle());

        // A new listener replaces the old one on each bind, capturing this position's category id.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CategoryDetailActivity.start(context, category.getCategoryId());
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public HorizontalViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout root gets no layout params from a parent. If
        // rootView is that root, its params are null and new ones are created below.
        View view = LayoutInflater.from(context).inflate(R.layout.view_item_horizontal_lesson_category, null);
        View rootView = view.findViewById(R.id.rootView);
        ImageView avatar = view.findViewById(R.id.pvAvatar);
        TextView categoryName = view.findViewById(R.id.tvCategory);
        // An existing params object keeps its height and only has its width changed. New params
        // use the fixed width and wrap their content vertically.
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) rootView
                .getLayoutParams();
        if (lp != null) {
            lp.width = itemWidth;
        } else {
            lp = new AbsListView.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        rootView.setLayoutParams(lp);

        return new HorizontalViewHolder(view, rootView, categoryName, avatar);
    }

    public Object getItem(int position) {
        return categories.get(position);
    }

    /**
     * Keeps direct references to the cell's views so bindHolder needs no lookups.
     */
    class HorizontalViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView categoryName;
        public ImageView avatar;

        public HorizontalViewHolder(View itemView, View rootView, TextView categoryName, ImageView avatar) {
            super(itemView);
            this.rootView = rootView;
            this.categoryName = categoryName;
            this.avatar = avatar;
        }
    }
}
