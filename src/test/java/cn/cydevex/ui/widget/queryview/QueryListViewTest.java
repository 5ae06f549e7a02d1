/*
 * Drives a QueryListView with a loader that answers each request synchronously. It checks that
 * refresh shows the first page, and that an idle scroll at the end appends the next page only
 * while more pages remain. It also checks that a long pull-down reloads from offset 0 and fires
 * onPullDown, while a short pull does nothing. PageLoader records every offset it is asked for, so
 * the test counts requests by reading its list. layout drains the main looper and lays the view
 * out at a fixed size, so the list has rows on screen before scroll positions are read.
 */
package cn.cydevex.ui.widget.queryview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.cydevex.b.paging.AbstractPagingLoader;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.NetClient;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.refresh.RefreshableView;

/**
 * A QueryListView showing a paged loader: the first page, the next page when a scroll stops at the
 * last row, and a reload when the list is pulled down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QueryListViewTest {

    /** Serves 5 items, 3 a page, answering each request at once instead of over the network. */
    static class PageLoader extends AbstractPagingLoader<String> {
        /**
         * Offset of each request in call order; the test expects 0, then 3 for the second page,
         * then 0 again for the reload.
         */
        final List<Long> offsets = new ArrayList<>();

        @Override
        protected void startTask() {
            try {
                JSONObject request = new JSONObject();
                // putOffset writes the offset the next request should start at, and reading it
                // back lets this loader serve that slice itself.
                putOffset(request);
                long offset = request.getLong("offset");
                offsets.add(offset);
                JSONArray items = new JSONArray();
                // Serves the slice from offset up to min(offset + 3, 5): offset 0 gives item0 to
                // item2, and offset 3 gives item3 and item4.
                for (long i = offset; i < Math.min(offset + 3, 5); i++) {
                    items.put(new JSONObject().put("name", "item" + i));
                }
                // The next offset is offset plus the items served, and more is 1 only while offset
                // + 3 < 5. Offset 0 gives next offset 3 with more 1; offset 3 gives next offset 5
                // with more 0, after which hasMore is false.
                JSONObject ent = new JSONObject().put("items", items)
                        .put("offset", offset + items.length()).put("more", offset + 3 < 5 ? 1 : 0);
                // The page goes under an "ent" key, then notifyResult(true, null) reports success
                // inside this same startTask call, so every load finishes before it returns.
                parseResponse(new JSONObject().put("ent", ent));
                notifyResult(true, null);
            } catch (Exception e) {
                // The org.json calls throw a checked JSONException, which is rethrown unchecked so
                // it fails the test.
                throw new RuntimeException(e);
            }
        }

        /**
         * startTask is overridden and sends nothing, so the URL and client are returned as null.
         */
        @Override protected String getUrl() { return null; }
        @Override protected NetClient getTaskType() { return null; }
        @Override protected void fillRequest(JSONObject request) { }
        @Override protected String parseItem(JSONObject data) { return data.optString("name"); }
        /**
         * Reports no item as a duplicate, so the item counts asserted below follow from the page
         * sizes alone.
         */
        @Override protected boolean isDuplicate(String item) { return false; }
        @Override protected void onLoadError(String message) { }
    }

    static class NameAdapter extends BaseListAdapter<String> {
        NameAdapter(Context context, DataSource<String> source) {
            super(context, source);
        }

        @Override
        protected View getItemView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is passed in; fixed 40-pixel rows keep all five items
            // well inside the 800-pixel height.
            TextView view = convertView != null ? (TextView) convertView : new TextView(context);
            view.setText((String) getItem(position));
            view.setHeight(40);
            return view;
        }
    }

    private void layout(View view) {
        // Runs main-looper work due within the next 500 ms, then measures and lays out at exactly
        // 480 by 800 so the list has child rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private void touch(View view, int action, float y) {
        // Builds a single-pointer event at x = 100 and the given y, with both down time and event
        // time set to now; it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, 100, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void loadsPagesAndReloadsOnPullDown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QueryListView queryView = new QueryListView(activity);
        activity.setContentView(queryView);
        PageLoader loader = new PageLoader();
        NameAdapter adapter = new NameAdapter(activity, loader);
        // Enables the next-page load on a scroll that stops at the last row, which the idle-scroll
        // step below relies on.
        queryView.setLoadMoreOnLastItemVisible(true);
        queryView.init(loader, adapter);
        // Starts the first load at offset 0, which completes at once through PageLoader.
        queryView.refresh();
        layout(queryView);

        ListView list = queryView.getRefreshableView();
        assertEquals(3, adapter.getCount());
        // The list's own loading row comes first, so adapter positions are one past the data index.
        assertEquals("item0", list.getItemAtPosition(1));

        // The scroll stops with the last row in sight: the second and last page is appended.
        queryView.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), list.getCount());
        // onScroll above records that the last row is visible; the idle state then starts the load
        // at offset 3.
        queryView.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(5, adapter.getCount());
        assertEquals("item4", adapter.getItem(4));
        assertFalse(loader.hasMore());
        // No more pages: another stop at the end asks for nothing.
        queryView.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Still two requests, for offsets 0 and 3: with hasMore false the second idle stop starts
        // no load.
        assertEquals(2, loader.offsets.size());

        // Pulling down past the header and letting go reloads the first page and tells the listener.
        List<String> pulls = new ArrayList<>();
        // Records each direction separately, so the assertion below can show that only onPullDown
        // fired.
        queryView.setOnRefreshListener(new RefreshableView.OnRefreshListener<ListView>() {
            @Override
            public void onPullDown(RefreshableView<ListView> refreshView) {
                pulls.add("down");
            }

            @Override
            public void onPullUp(RefreshableView<ListView> refreshView) {
                pulls.add("up");
            }
        });
        layout(queryView);
        // A drag from y = 100 down to y = 500 in steps, then a release at 500: a 400-pixel pull in
        // all.
        touch(queryView, MotionEvent.ACTION_DOWN, 100);
        touch(queryView, MotionEvent.ACTION_MOVE, 130);
        touch(queryView, MotionEvent.ACTION_MOVE, 150);
        touch(queryView, MotionEvent.ACTION_MOVE, 500);
        touch(queryView, MotionEvent.ACTION_UP, 500);
        assertEquals(List.of("down"), pulls);
        // The release restarted the loader at offset 0, so the five rows are replaced by the first
        // three.
        assertEquals(List.of(0L, 3L, 0L), loader.offsets);
        assertEquals(3, adapter.getCount());
        // The reload's result ended the refresh.
        assertFalse(queryView.isRefreshing());

        // A short pull that is let go early does nothing.
        touch(queryView, MotionEvent.ACTION_DOWN, 100);
        touch(queryView, MotionEvent.ACTION_MOVE, 130);
        touch(queryView, MotionEvent.ACTION_MOVE, 140);
        // Released after only 40 pixels (from 100 to 140): no fourth request is made and no second
        // onPullDown fires.
        touch(queryView, MotionEvent.ACTION_UP, 140);
        assertEquals(3, loader.offsets.size());
        assertEquals(1, pulls.size());
    }
}
