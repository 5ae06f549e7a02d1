/*
 * Lists unfinished external orders with ExternalOrderAdapter in a QueryListView. The list reloads
 * when a cancel or complete event arrives from the detail screen.
 */
package cn.obvalia.talk.ui.my.order;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.order.UnfinishedOrderList;
import cn.obvalia.talk.ui.base.BaseActivity;

public class ExternalOrdersActivity extends BaseActivity {

    private QueryListView ordersList;
    private UnfinishedOrderList ordersDataSource;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ExternalOrdersActivity.class));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_external_orders;
    }

    @Override
    protected void getViews() {
        ordersList = findViewById(R.id.qvOrders);
    }

    @Override
    protected boolean initData() {
        // The data source is created here because initViews passes it to both the adapter and the
        // list view.
        ordersDataSource = new UnfinishedOrderList();
        return true;
    }

    @Override
    protected void initViews() {
        ExternalOrderAdapter adapter = new ExternalOrderAdapter(this, ordersDataSource);
        ordersList.init(ordersDataSource, adapter);
        // Triggers the first load. Later loads happen only through the event handler below.
        ordersList.refresh();
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    public void onEventMainThread(EnumHolder event) {
        super.onEventMainThread(event);
        // Only the two external order events trigger a reload; any other EnumHolder is handled by
        // the base class alone.
        if (event.getEnumValue() == ExternalOrderEvent.kCancelOrder || event.getEnumValue() == ExternalOrderEvent.kCompleteOrder) {
            ordersList.refresh();
        }
    }
}
