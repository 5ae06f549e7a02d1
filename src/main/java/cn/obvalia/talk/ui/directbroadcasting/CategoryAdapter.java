/*
 * Binds LiveCategory items to list rows, inflating the row layout only when the list offers no
 * recycled view and caching the title and divider views in a holder on the view's tag. Each bind
 * sets the title and gives the divider new layout params: one pixel tall, full width, and inset
 * 15dp on both sides on every row but the last.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.broadcast.LiveCategory;

public class CategoryAdapter extends BaseListAdapter<LiveCategory> {
    private LayoutInflater inflater;

    public CategoryAdapter(Context context, DataSource<? extends LiveCategory> datasource) {
        super(context, datasource);
        inflater = LayoutInflater.from(context);
    }

    @Override
    protected View getItemView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(LayoutResources.view_item_category, null);
            holder.category = view.findViewById(IdResources.tvCategory);
            holder.divider = view.findViewById(IdResources.divider);
            view.setTag(holder);
        }
        holder = (ViewHolder) view.getTag();

        LiveCategory item = (LiveCategory) getItem(position);
        holder.category.setText(item.getTitle());
        // A fresh params object per bind means a recycled row that was last gets its insets back,
        // and the reverse.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // With 4 items, positions 0 to 2 get insets and position 3 runs edge to edge.
        if (position != getCount() - 1) {
            param.setMargins(DisplayUtils.dpToPx(15, context), 0, DisplayUtils.dpToPx(15, context), 0);
        }
        holder.divider.setLayoutParams(param);
        return view;
    }

    private class ViewHolder {
        private TextView category;
        private View divider;
    }
}
