/*
 * Backs a RecyclerView of course section titles, one of which is highlighted as selected. Each
 * bind colors the item by whether it is at the selected position and sizes its container. With
 * five or fewer items they share the screen width evenly; with more, each width follows its
 * title's text width. Tapping an item or calling setSelectedPosition moves the selection and
 * rebinds every item, but only a tap also notifies the listener.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.ColorResources;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.course.CourseSection;
import cn.obvalia.talk.ui.utils.FormatUtils;

public class SubCategoryAdapter extends RecyclerView.Adapter {

    /**
     * Filled by copying the constructor argument, so later changes to the caller's list do not
     * reach the adapter.
     */
    private ArrayList<CourseSection> sections = new ArrayList<>();
    private Context context;
    private OnCategorySelectListener listener;
    /**
     * Starts at 0, so the first section is highlighted until a tap or setSelectedPosition moves
     * the selection.
     */
    private int selectedPosition;

    public interface OnCategorySelectListener {
        void onCategorySelected(CourseSection section);
    }

    public SubCategoryAdapter(Context context, ArrayList<CourseSection> courseSections) {
        this.context = context;
        this.sections.addAll(courseSections);
        this.selectedPosition = 0;
    }

    @Override
    public int getItemCount() {
        return sections == null ? 0 : sections.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((SubCategoryViewHolder) holder, position);
    }

    public void setOnCategorySelectListener(OnCategorySelectListener listener) {
        this.listener = listener;
    }

    public void bindViewHolder(SubCategoryViewHolder holder, final int position) {

        final CourseSection section = sections.get(position);
        // Both branches set the text color and the divider background, so recycled holders lose a
        // stale highlight.
        if (position == selectedPosition) {
            holder.titleView.setTextColor(context.getResources().getColor(ColorResources.main_yellow));
            holder.dividerView.setBackgroundResource(ColorResources.main_yellow);
        } else {
            holder.titleView.setTextColor(context.getResources().getColor(ColorResources.text_color_50));
            holder.dividerView.setBackgroundResource(ColorResources.white);
        }
        // Equal widths: the screen width in pixels is split by the item count with integer
        // division, e.g. 1080 / 4 = 270 each. The 35dp height is set only when the container has
        // no params, and centering is set only when it does.
        if (getItemCount() <= 5) {
            int screenWidth = DisplayUtils.getScreenWidth(context);
            int subWidth = screenWidth / getItemCount();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.containerView.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(subWidth, DisplayUtils.dpToPx(35.f, context));
            } else {
                params.width = subWidth;
                params.gravity = Gravity.CENTER_HORIZONTAL;
            }
            holder.containerView.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.containerView.getLayoutParams();
            // Width in dp is the title's countTextWidth times 6 plus 30, e.g. a width of 4 gives
            // 54dp, which is then converted to pixels.
            int planedWidth = FormatUtils.countTextWidth(section.getTitle()) * 6 + 30;
            if (params == null) {
                params = new FrameLayout.LayoutParams(DisplayUtils.dpToPx(planedWidth, context), DisplayUtils.dpToPx(35.f, context));
            } else {
                params.width = DisplayUtils.dpToPx(planedWidth, context);
            }
            holder.containerView.setLayoutParams(params);
        }

        holder.titleView.setText(section.getTitle());
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time. The selection is stored before the listener
                // runs, and notifyDataSetChanged is called last.
                selectedPosition = position;
                if (listener != null) {
                    listener.onCategorySelected(section);
                }
                notifyDataSetChanged();
            }
        });
    }

    public SubCategoryViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Looks up the four views once per holder; bindViewHolder only reads them.
        View view = LayoutInflater.from(context).inflate(LayoutResources.view_item_subcategory, null);
        View rootView = view.findViewById(IdResources.rootView);
        View container = view.findViewById(IdResources.vgContainer);
        View divider = view.findViewById(IdResources.viewDivider);
        TextView titleView = view.findViewById(IdResources.tvSubTitle);
        return new SubCategoryViewHolder(view, container, titleView, divider, rootView);
    }

    public void setSelectedPosition(int position) {
        // Ignores the current position and anything outside 0 to count minus one. Unlike a tap,
        // this does not call the listener.
        if (selectedPosition != position && position < getItemCount() && position >= 0) {
            this.selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    /**
     * Holds the item's click target, sized container, title and divider views.
     */
    public static class SubCategoryViewHolder extends RecyclerView.ViewHolder {

        public View rootView;

        public View containerView;

        public TextView titleView;

        public View dividerView;

        public SubCategoryViewHolder(View itemView, View containerView, TextView titleView, View division, View rootView) {
            super(itemView);
            this.containerView = containerView;
            this.rootView = rootView;
            this.titleView = titleView;
            this.dividerView = division;
        }
    }
}
