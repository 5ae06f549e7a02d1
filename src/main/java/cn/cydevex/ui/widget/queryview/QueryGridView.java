/*
 * Supplies the content view for QueryViewBase, whose paging, pull states and scroll tracking then
 * run over a grid that also takes header rows.
 */
package cn.cydevex.ui.widget.queryview;

import android.content.Context;
import android.util.AttributeSet;

import cn.cydevex.res.ResourceIds;
import cn.cydevex.ui.widget.list.HeaderGridView;

/**
 * QueryViewBase over a HeaderGridView, so callers can add header rows above the grid.
 */
public class QueryGridView extends QueryViewBase<HeaderGridView> {

    public QueryGridView(Context context) {
        this(context, null);
    }

    public QueryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected HeaderGridView createRefreshableView(Context context, AttributeSet attrs) {
        HeaderGridView gridView = new HeaderGridView(context, attrs);
        // A fixed id lets the grid be looked up by id, as QueryListView does with its list.
        gridView.setId(ResourceIds.Id.gridview);
        return gridView;
    }
}
