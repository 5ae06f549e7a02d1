/*
 * Drives a paged name list against a local backend through a refresh, a load-more, a second
 * refresh and a refused refresh. Each step checks the items, the hasMore flag and the offset that
 * request sent. setUp starts the server, points the log manager at it and registers an observer
 * and a result listener. serve writes the reply file that the next request to /test/names reads,
 * and await runs the main looper until the expected number of results has arrived.
 */
package cn.cydevex.b;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.cydevex.b.paging.AbstractPagingLoader;
import cn.cydevex.net.NetClient;
import cn.cydevex.net.TestBackend;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PagingLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private NameList list;
    /**
     * One "success/refresh" entry per finished load, in arrival order; await counts on its size.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Counts observer notifications; the test expects one per successful load, three before the
     * refused request.
     */
    private int changes;

    /** A paged list of names, as the app's lists build on AbstractPagingLoader. */
    private class NameList extends AbstractPagingLoader<String> {
        /**
         * Each list owns one client built on the Robolectric application, and getTaskType hands it
         * to the loader.
         */
        final NetClient client = new NetClient(RuntimeEnvironment.getApplication());
        String error;

        @Override protected String getUrl() { return server.getUrl() + "/test/names"; }
        @Override protected NetClient getTaskType() { return client; }
        @Override protected void fillRequest(JSONObject request) {
            // JSONObject.put throws the checked JSONException, which is wrapped because this
            // override declares no checked exception; sentOffset later checks that "kind" arrived.
            try { request.put("kind", "names"); } catch (Exception e) { throw new RuntimeException(e); }
        }
        @Override protected String parseItem(JSONObject data) { return data.optString("name"); }
        /**
         * Compares against the items already held, which is why the second page's "b" is dropped
         * and the list reads a, b, c.
         */
        @Override protected boolean isDuplicate(String item) { return items.contains(item); }
        /**
         * Keeps the last error message so the refused step can compare it with the reply's msg.
         */
        @Override protected void onLoadError(String message) { error = message; }
    }

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(tmp.newFolder("server"));
        TestBackend.initLogs(RuntimeEnvironment.getApplication(), server);
        list = new NameList();
        list.addObserver(() -> changes++);
        list.addResultListener((success, refresh, message) -> results.add(success + "/" + refresh));
    }

    @After
    public void tearDown() {
        list.cancelTask();
        TestBackend.stop(server);
    }

    private void serve(String json) throws Exception {
        TestBackend.reply(server, "/test/names", json);
    }

    private void await(int count) throws Exception {
        // Polls until at least count results arrived, then asserts exactly count, so an extra
        // callback fails the test.
        TestBackend.await(() -> results.size() >= count);
        assertEquals(count, results.size());
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) out.add(list.getItem(i));
        return out;
    }

    /**
     * Returns the offset sent in the given zero-based request to /test/names, skipping requests to
     * other paths.
     */
    private long sentOffset(int request) throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        for (JSONObject r : server.requests()) {
            if (r.getString("path").equals("/test/names")) sent.add(r);
        }
        JSONObject body = new JSONObject(sent.get(request).getString("body"));
        assertEquals("names", body.getString("kind"));
        return body.getLong("offset");
    }

    @Test
    public void loadsRefreshesAndLoadsMore() throws Exception {
        // First page: two items, next offset 2 and more as 1, so hasMore reads true; the refresh
        // itself must have sent offset 0.
        serve("{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"name\":\"a\"},{\"name\":\"b\"}],\"offset\":2,\"more\":1}}}");
        list.refresh();
        await(1);
        assertEquals(Arrays.asList("a", "b"), names());
        assertTrue(list.hasMore());
        assertEquals(0, sentOffset(0));

        // The second page repeats "b", which is dropped; the load-more sends the offset 2 from the
        // first reply, and more 0 ends paging.
        serve("{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"name\":\"b\"},{\"name\":\"c\"}],\"offset\":4,\"more\":0}}}");
        list.loadMore();
        await(2);
        assertEquals(Arrays.asList("a", "b", "c"), names());
        assertFalse(list.hasMore());
        assertEquals(2, sentOffset(1));

        // Here the items come under "list" instead of "items" and more is the boolean true; the
        // refresh replaces every item with "z" and sends offset 0 again.
        serve("{\"ret\":1,\"data\":{\"ent\":{\"list\":[{\"name\":\"z\"}],\"offset\":1,\"more\":true}}}");
        list.refresh();
        await(3);
        assertEquals(Arrays.asList("z"), names());
        assertTrue(list.hasMore());
        assertEquals(0, sentOffset(2));
        // Refreshes report refresh as true and the load-more reports false.
        assertEquals(Arrays.asList("true/true", "true/false", "true/true"), results);
        assertEquals(3, changes);

        // A refused request keeps the items and reports its message.
        serve("{\"ret\":-2,\"msg\":\"busy\"}");
        list.refresh();
        await(4);
        // A refused reply still reaches the result listener, with success false and refresh true.
        assertEquals("false/true", results.get(3));
        assertEquals("busy", list.error);
        assertEquals(Arrays.asList("z"), names());
    }
}
