/*
 * List adapter for external orders. Each row shows the customer's phone number, submit time and
 * remaining time, and opens the order detail screen when tapped. Rows are recycled through a
 * ViewHolder kept in the view tag.
 */
package cn.obvalia.talk.ui.my.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.R;
import cn.obvalia.talk.order.OrderInfo;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;

public class ExternalOrderAdapter extends BaseListAdapter<OrderInfo> {

    public ExternalOrderAdapter(Context context, DataSource<? extends OrderInfo> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View getItemView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is passed in. Otherwise the holder
        // stored in its tag is reused.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_item_external_order, null);
            holder = new ViewHolder();
            holder.rootView = view.findViewById(R.id.rootView);
            holder.phoneNumberView = view.findViewById(R.id.tvPhoneNumber);
            holder.createTimeView = view.findViewById(R.id.tvCreateTime);
            holder.timeLeftView = view.findViewById(R.id.tvTimeLeft);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final OrderInfo order = (OrderInfo) getItem(position);
        // The submit time is multiplied by 1000 before formatting, so it is treated as seconds.
        // For example, 90 becomes 90000.
        holder.createTimeView.setText(TimeFormatter.formatTimeOfDay(order.getSubmitTime() * 1000L));
        holder.phoneNumberView.setText(order.getUser().getTel());
        // Integer division by 60 truncates the remaining time. For example, 119 shows as 1 and 59
        // shows as 0.
        holder.timeLeftView.setText(context.getString(R.string.buy_course_remains, order.getRemainingTime() / 60));

        // The listener is set again on every bind so a recycled row opens the order now at this
        // position, not the one it first showed.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExternalOrderDetailActivity.start(context, order);
            }
        });
        return view;
    }

    /**
     * Caches the row's views so findViewById runs only once per inflated row.
     */
    private class ViewHolder {
        private View rootView;
        private TextView phoneNumberView;
        private TextView createTimeView;
        private TextView timeLeftView;
    }
}
