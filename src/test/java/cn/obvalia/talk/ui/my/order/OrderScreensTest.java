package cn.obvalia.talk.ui.my.order;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.cydevex.net.TestBackend;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.order.OrderInfo;
import cn.obvalia.talk.ui.my.order.kt.ServicerOrderActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Lesson orders, the servicer's order tabs, and the external (third-party) orders with their detail. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    private long sent(String path) throws Exception {
        return server.requests().stream().filter(r -> r.optString("path").equals(path)).count();
    }

    private static int rows(Activity activity, int id) {
        ListView list = (ListView) ((QueryListView) activity.findViewById(id)).getRefreshableView();
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount();
    }

    @Test
    public void ordersListTheLessonOrders() throws Exception {
        TestBackend.reply(server, "/klian/order/getmylist",
                "{\"ret\":1,\"ent\":{\"items\":[{\"orderid\":1},{\"orderid\":2}]}}");
        Activity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        TestBackend.await(() -> rows(orders, R.id.qvOrders) == 2);

        Activity servicer = Robolectric.buildActivity(ServicerOrderActivity.class).setup().get();
        TestBackend.await(() -> sent("/klian/order/getmylist") >= 2);
        assertFalse(servicer.isFinishing());
    }

    @Test
    public void externalOrdersListTheUnfinishedOnesAndShowTheDetail() throws Exception {
        TestBackend.reply(server, "/klian/thirdparty/tencentexpert/order/list/unfinish",
                "{\"ret\":1,\"ent\":{\"items\":[{\"OrderId\":\"A1\",\"SubmitTime\":1700000000}]}}");
        Activity orders = Robolectric.buildActivity(ExternalOrdersActivity.class).setup().get();
        TestBackend.await(() -> rows(orders, R.id.qvOrders) == 1);

        OrderInfo order = new OrderInfo().parse(new JSONObject("{\"OrderId\":\"A1\",\"SubmitTime\":1700000000}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExternalOrderDetailActivity.class)
                .putExtra("order", order);
        Activity detail = Robolectric.buildActivity(ExternalOrderDetailActivity.class, intent).setup().get();
        assertTrue(((android.widget.TextView) detail.findViewById(R.id.tvCreateTime)).getText().length() > 0);
    }
}
