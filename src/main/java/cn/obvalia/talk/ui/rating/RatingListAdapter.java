/*
 * Lists ratings from a paging data source, one RatingItemHolder per row, with an optional cap on
 * the row count. Rows are reused through the holder stored in each view's tag, and every row is
 * bound again on each call.
 */
package cn.obvalia.talk.ui.rating;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.chat.Comment;

public class RatingListAdapter extends BaseListAdapter<Comment> {
    private int maxCount = 0;
    private boolean showHeader = false;

    public RatingListAdapter(Context context, DataSource<? extends Comment> dataSource) {
        this(context, dataSource, 0);
    }

    public RatingListAdapter(Context context, DataSource<? extends Comment> dataSource, int maxCount) {
        super(context, dataSource);
        this.maxCount = maxCount;
        this.showHeader = false;
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        RatingItemHolder holder;
        // A recycled view already carries its holder as tag, so only new rows inflate a layout.
        if (convertView != null) {
            holder = (RatingItemHolder) convertView.getTag();
        } else {
            holder = new RatingItemHolder(context);
        }

        // showHeader is passed as the flag that shows each item's teacher row.
        holder.bind(dataSource.getItem(position), showHeader, emptyHint, loadingHint);
        return holder.getView();
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    @Override
    public int getCount() {
        // A positive maxCount caps the rows: 12 items with maxCount 3 gives 3. A maxCount of 0,
        // which the two-argument constructor uses, shows all 12.
        return (maxCount > 0 ? Math.min(super.getCount(), maxCount) : super.getCount());
    }
}
