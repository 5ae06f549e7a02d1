/*
 * Checks the live list screens against canned backend replies: the category tab strip and its
 * search action, the per-category, unfinished and per-teacher room lists, and that the
 * per-category list closes when no category is given. Screens are opened by calling each screen's
 * static start on a plain host activity and building the screen from the intent it records. Lists
 * load asynchronously, so each check polls with TestBackend.await until the expected count
 * appears, then reads the request body the backend recorded to check the parameters the screen
 * sent.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.WrapperListAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.ui.search.SearchLiveCastActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The PalFish live lists and a teacher's casts load from the backend and show its rooms. */
@RunWith(RobolectricTestRunner.class)
public class LiveListsTest {
    /**
     * Two rooms, lid 1 and 2, both owned by uid 5, with states 1 and 2; the same reply serves all
     * three room lists, so each list should end up with exactly two rows.
     */
    private static final String ROOMS = "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"lid\":1,\"uid\":5,\"title\":\"Morning\",\"state\":1},"
            + "{\"lid\":2,\"uid\":5,\"title\":\"Evening\",\"state\":2}]}}}";
    private BackendServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(Files.createTempDirectory("live-lists").toFile());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Builds the given screen from the next intent queued on host; it must follow exactly one
     * start call, since getNextStartedActivity removes the intent it returns.
     */
    private <T extends Activity> T next(Class<T> cls) {
        return Robolectric.buildActivity(cls, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns -1 while no adapter is set, so await keeps polling; otherwise it unwraps the
     * WrapperListAdapter and counts only the wrapped data rows, not rows the wrapper adds.
     */
    private static int rooms(AbsListView list) {
        return list.getAdapter() == null ? -1 : ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * Returns the parsed body of the first recorded request to the path with the /klian prefix, or
     * null when that path was never requested.
     */
    private JSONObject body(String path) throws Exception {
        for (JSONObject r : server.requests()) {
            if (r.getString("path").equals("/klian" + path)) {
                return new JSONObject(r.getString("body"));
            }
        }
        return null;
    }

    @Test
    public void squareShowsServerCategoriesAsTabsAndOpensSearch() throws Exception {
        TestBackend.reply(server, "/klian/ugc/livecast/catelist",
                "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"id\":3,\"title\":\"Music\"},{\"id\":4,\"title\":\"Travel\"}]}}}");
        PalFishDirectBroadcastingActivity.start(host);
        PalFishDirectBroadcastingActivity square = next(PalFishDirectBroadcastingActivity.class);
        RecyclerView tabs = square.findViewById(R.id.hlvCategories);
        // "all" and "hot" come first, then the two server categories.
        TestBackend.await(() -> tabs.getAdapter().getItemCount() == 4);

        // Only the class of the started intent is checked; the search screen itself is not built.
        square.onNavBarRightViewClick();
        assertEquals(SearchLiveCastActivity.class.getName(),
                shadowOf(square).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void categoryUnfinishedAndTeacherListsShowTheirRooms() throws Exception {
        TestBackend.reply(server, "/klian/ugc/livecast/get/sep/list", ROOMS);
        TestBackend.reply(server, "/klian/ugc/livecast/get/sep/list/unfinish", ROOMS);
        TestBackend.reply(server, "/klian/ugc/livecast/get/hot/list", ROOMS);

        // Category 3 is passed to start and is expected back as the category field of the list
        // request.
        PalFishDirectBroadcastingJuniorActivity.start(host, 3);
        AbsListView junior = (AbsListView) ((QueryGridView) next(PalFishDirectBroadcastingJuniorActivity.class)
                .findViewById(R.id.qvDirectBroadcasting)).getRefreshableView();
        TestBackend.await(() -> rooms(junior) == 2);
        assertEquals(3, body("/ugc/livecast/get/sep/list").getInt("category"));

        PalFishUnFinishedDirectBroadcastingActivity.start(host);
        AbsListView unfinished = (AbsListView) ((QueryGridView) next(PalFishUnFinishedDirectBroadcastingActivity.class)
                .findViewById(R.id.qvLiveCast)).getRefreshableView();
        TestBackend.await(() -> rooms(unfinished) == 2);

        // Teacher uid 5 is passed to start and is expected back as the owner field of the hot list
        // request.
        TeacherDirectBroadcastingActivity.start(host, 5, true);
        AbsListView teacher = (AbsListView) ((QueryListView) next(TeacherDirectBroadcastingActivity.class)
                .findViewById(R.id.qvDirectBroadcasting)).getRefreshableView();
        TestBackend.await(() -> rooms(teacher) == 2);
        assertEquals(5, body("/ugc/livecast/get/hot/list").getLong("owner"));
    }

    @Test
    public void juniorListWithoutACategoryCloses() {
        Intent intent = new Intent(host, PalFishDirectBroadcastingJuniorActivity.class);
        // Only create runs, not setup: without a category extra the screen is expected to be
        // finishing right after onCreate.
        assertEquals(true, Robolectric.buildActivity(PalFishDirectBroadcastingJuniorActivity.class, intent).create().get().isFinishing());
    }
}
