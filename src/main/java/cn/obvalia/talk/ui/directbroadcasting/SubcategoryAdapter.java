/*
 * Shows subcategory titles in a RecyclerView with one highlighted as selected, and tells a
 * listener which position the user taps. onCreateViewHolder inflates a row and wraps its views in
 * a SubcategoryViewHolder. onBindViewHolder delegates to bindItem, which colors the row by
 * selectedPosition, sizes its touch area and sets the tap handler. A tap or a call to
 * setSelectedPosition changes selectedPosition and redraws every row, so only one row stays
 * highlighted.
 */
package cn.obvalia.talk.ui.directbroadcasting;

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
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.broadcast.LiveCategory;
import cn.obvalia.talk.ui.utils.FormatUtils;

public class SubcategoryAdapter extends RecyclerView.Adapter<SubcategoryAdapter.SubcategoryViewHolder> {
    /**
     * The constructor copies the given items into this list, whereas setItems later keeps the new
     * list by reference.
     */
    private ArrayList<LiveCategory> items = new ArrayList<>();
    private Context context;
    /**
     * Starts at 0, so the first subcategory is highlighted before any tap.
     */
    private int selectedPosition;
    private OnCategorySelectedListener listener;
    public SubcategoryAdapter(Context context, ArrayList<LiveCategory> items) {
        this.context = context;
        this.items.addAll(items);
        selectedPosition = 0;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public SubcategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SubcategoryViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void setListener(OnCategorySelectedListener listener) {
        this.listener = listener;
    }

    public void bindItem(SubcategoryViewHolder holder, final int position) {
        final LiveCategory item = items.get(position);
        // The selected row gets a yellow title and divider; the others get a muted title and a
        // white divider.
        if (position == selectedPosition) {
            holder.titleText.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_yellow));
            holder.divider.setBackgroundResource(AppResources.ColorResources.main_yellow);
        } else {
            holder.titleText.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_50));
            holder.divider.setBackgroundResource(AppResources.ColorResources.white);
        }
        // Up to five items share the screen width; more items are sized by their title length
        if (getItemCount() <= 5) {
            // Five or fewer rows split the screen width evenly; for example, a 1080px screen with
            // 4 items gives each row 270px.
            int width = DisplayUtils.getScreenWidth(context) / getItemCount();
            FrameLayout.LayoutParams params =  (FrameLayout.LayoutParams) holder.touchArea.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(width, DisplayUtils.dpToPx(35, context));
            } else {
                params.width = width;
                params.gravity = Gravity.CENTER_HORIZONTAL;
            }
            holder.touchArea.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params =  (FrameLayout.LayoutParams) holder.touchArea.getLayoutParams();
            // More than five rows are sized from their titles: 6dp per unit of
            // FormatUtils.countTextWidth plus 30dp, so a count of 4 gives 54dp. A newly created
            // params object gets a 35dp height.
            int width = FormatUtils.countTextWidth(item.getTitle()) * 6 + 30;
            if (params == null) {
                params = new FrameLayout.LayoutParams(DisplayUtils.dpToPx(width, context), DisplayUtils.dpToPx(35, context));
            } else {
                params.width = DisplayUtils.dpToPx(width, context);
            }
            holder.touchArea.setLayoutParams(params);
        }
        holder.titleText.setText(item.getTitle());
        // A tap reports the bound position and redraws all rows so the previous selection loses
        // its highlight; the position is captured at each bind.
        holder.actionArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                if (listener != null) {
                    listener.onCategorySelected(selectedPosition);
                }
                notifyDataSetChanged();
            }
        });
    }

    public void setItems(ArrayList<LiveCategory> items) {
        // A null list is ignored and the current items stay.
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    public SubcategoryViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_subcategory, null);
        View rootView = view.findViewById(AppResources.IdResources.rootView);
        View container = view.findViewById(AppResources.IdResources.vgContainer);
        View divider = view.findViewById(AppResources.IdResources.viewDivider);
        TextView titleView = view.findViewById(AppResources.IdResources.tvSubTitle);
        // The holder's constructor takes touchArea before actionArea, so vgContainer becomes the
        // sized area and rootView receives the taps.
        return new SubcategoryViewHolder(view, container, titleView, divider, rootView);
    }

    public void setSelectedPosition(int position) {
        // Ignores the current position and any value outside 0 to getItemCount() - 1. Unlike a
        // tap, this call does not notify the listener.
        if (selectedPosition != position && position < getItemCount() && position >= 0) {
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    public static class SubcategoryViewHolder extends RecyclerView.ViewHolder {

        public View touchArea;
        public View actionArea;
        public TextView titleText;
        public View divider;

        public SubcategoryViewHolder(View itemView, View touchArea, TextView titleText, View divider, View actionArea) {
            super(itemView);
            this.touchArea = touchArea;
            this.actionArea = actionArea;
            this.titleText = titleText;
            this.divider = divider;
        }
    }

    public interface OnCategorySelectedListener {
        void onCategorySelected(int position);
    }
}
