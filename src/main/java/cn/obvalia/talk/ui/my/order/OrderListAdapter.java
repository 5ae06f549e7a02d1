/*
 * List adapter that renders lesson orders through OrderItemView and passes an optional tag
 * listener to each item view. The divider is hidden on the last row.
 */
package cn.obvalia.talk.ui.my.order;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.model.order.LessonOrder;
import cn.obvalia.talk.ui.my.order.kt.OnTagSelectListener;

public class OrderListAdapter extends BaseListAdapter<LessonOrder> {

    /**
     * Stays null when the two-argument constructor is used, and that null is passed to every item.
     */
    private OnTagSelectListener clickListener;

    public OrderListAdapter(Context context, DataSource<? extends LessonOrder> dataSource) {
        super(context, dataSource);
    }

    public OrderListAdapter(Context context, DataSource<? extends LessonOrder> dataSource, OnTagSelectListener clickListener) {
        this(context, dataSource);
        this.clickListener = clickListener;

    }

    @Override
    protected View getItemView(int position, View view, ViewGroup parent) {
        OrderItemView orderItemView;
        if (view != null) {
            // Relies on the recycled view's tag holding its OrderItemView; that tag is not set in
            // this class.
            orderItemView = (OrderItemView) view.getTag();
        } else {
            orderItemView = new OrderItemView(context, emptyHint, loadingHint);
        }
        orderItemView.setOrder(dataSource.getItem(position));
        orderItemView.setItemListener(clickListener);
        // Only the final row hides its divider. With 5 items, position 4 hides it and positions 0
        // to 3 show it.
        if (position == getCount() - 1) {
            orderItemView.setDividerVisible(false);
        } else {
            orderItemView.setDividerVisible(true);
        }
        return orderItemView.getView();
    }

}
