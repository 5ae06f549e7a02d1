/*
 * Robolectric tests for the lesson order list, the servicer's two order tabs and the external
 * order list with its detail screen. Rows are counted from each QueryListView's inner ListView,
 * leaving out headers and footers. The servicer test switches the static BaseApplication.appType
 * by reflection, and tearDown restores the saved value. Requests are read back from the local
 * BackendServer to see which list filters were asked for.
 */
package cn.obvalia.talk.ui.my.order;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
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

import java.lang.reflect.Field;

import cn.cydevex.net.TestBackend;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.order.OrderInfo;
import cn.obvalia.talk.ui.my.order.kt.ServicerOrderActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Lesson orders, the servicer's order tabs, and the external (third-party) orders with their detail. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    /**
     * Reflective handle on the static appType field, saved in setUp and restored in tearDown.
     */
    private Field appType;
    private int appTypeBefore;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.getRoot());
        appType = BaseApplication.class.getDeclaredField("appType");
        appType.setAccessible(true);
        appTypeBefore = appType.getInt(null);
    }

    @After
    public void tearDown() throws Exception {
        appType.setInt(null, appTypeBefore);
        TestBackend.stop(server);
    }

    private long sent(String path) throws Exception {
        return server.requests().stream().filter(r -> r.optString("path").equals(path)).count();
    }

    /**
     * Counts item rows under the activity's decor view, so ids in the whole window are found.
     */
    private static int rows(Activity activity, int id) {
        return rows(activity.getWindow().getDecorView(), id);
    }

    /**
     * Item rows of the QueryListView's inner ListView, or 0 while it has no adapter; for example,
     * 4 adapter entries with one header and one footer give 2.
     */
    private static int rows(View root, int id) {
        ListView list = (ListView) ((QueryListView) root.findViewById(id)).getRefreshableView();
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount()
                - list.getFooterViewsCount();
    }

    @Test
    public void ordersListTheLessonOrders() throws Exception {
        TestBackend.reply(server, "/klian/order/getmylist",
                "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"orderid\":1},{\"orderid\":2}]}}}");
        Activity orders = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        TestBackend.await(() -> rows(orders, R.id.qvOrders) == 2);
    }

    /** The servicer's tabs: "to do" (filter 1) first, then "all" (filter 0); a title tap turns the page. */
    @Test
    public void servicerOrderTabsListTheirOrdersAndSwitch() throws Exception {
        // Value 2 selects the servicer app for this test only.
        appType.setInt(null, 2);
        TestBackend.reply(server, "/klian/order/getmylist",
                "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"orderid\":1},{\"orderid\":2}]}}}");
        ServicerOrderActivity servicer = Robolectric.buildActivity(ServicerOrderActivity.class).setup().get();
        // Fragments are placed by their "filter" argument: filter 1 goes to slot 0 and any other
        // value to slot 1, so fragment manager order does not matter.
        Fragment[] tabs = new Fragment[2];
        for (Fragment f : servicer.getSupportFragmentManager().getFragments()) {
            tabs[f.getArguments().getInt("filter") == 1 ? 0 : 1] = f;
        }
        // Both tabs receive the same two-order reply, so each must list 2 rows.
        TestBackend.await(() -> rows(tabs[0].getView(), R.id.qvOrders) == 2 && rows(tabs[1].getView(), R.id.qvOrders) == 2);
        // A TreeSet sorts and drops duplicates, so repeated requests still print [0, 1]; this
        // proves both filters were requested.
        java.util.Set<Integer> filters = new java.util.TreeSet<>();
        for (JSONObject r : server.requests()) {
            if (r.optString("path").equals("/klian/order/getmylist")) filters.add(new JSONObject(r.getString("body")).getInt("filt"));
        }
        assertEquals("[0, 1]", filters.toString());

        ViewPager pager = servicer.findViewById(R.id.viewPager);
        // The pager starts on the first tab; tapping the second title child must turn to page 1
        // and mark that fragment as visible to the user.
        assertEquals(0, pager.getCurrentItem());
        ((ViewGroup) servicer.findViewById(R.id.svpiTitle)).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs[1].getUserVisibleHint());
    }

    @Test
    public void externalOrdersListTheUnfinishedOnesAndShowTheDetail() throws Exception {
        // One unfinished order is served, so the list must show exactly one row.
        TestBackend.reply(server, "/klian/thirdparty/tencentexpert/order/list/unfinish",
                "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"OrderId\":\"A1\",\"SubmitTime\":1700000000}]}}}");
        Activity orders = Robolectric.buildActivity(ExternalOrdersActivity.class).setup().get();
        TestBackend.await(() -> rows(orders, R.id.qvOrders) == 1);

        // The detail screen gets an OrderInfo parsed from the same JSON as its "order" extra; the
        // test only checks that some creation time is shown.
        OrderInfo order = new OrderInfo().parse(new JSONObject("{\"OrderId\":\"A1\",\"SubmitTime\":1700000000}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExternalOrderDetailActivity.class)
                .putExtra("order", order);
        Activity detail = Robolectric.buildActivity(ExternalOrderDetailActivity.class, intent).setup().get();
        assertTrue(((android.widget.TextView) detail.findViewById(R.id.tvCreateTime)).getText().length() > 0);
    }
}
