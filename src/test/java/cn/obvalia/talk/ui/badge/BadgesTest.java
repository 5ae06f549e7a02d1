/*
 * Checks the two badge-wall screens under Robolectric, each test with its own local backend that
 * is started in a temporary folder and stopped afterwards. The own wall is filled from a canned
 * /klian/honour/badges reply, so its test polls until the grid fills. The other user's wall gets
 * its badges in the launching Intent and does not wait on the server.
 */
package cn.obvalia.talk.ui.badge;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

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

import java.util.ArrayList;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.badge.BadgeHolder;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The badge walls: one's own (from the server) and another user's (handed in). */
@RunWith(RobolectricTestRunner.class)
public class BadgesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(tmp.newFolder("backend"));
        TestBackend.initLogs(RuntimeEnvironment.getApplication(), server);
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Counts the badges in the grid's own adapter. When the grid holds a WrapperListAdapter, the
     * wrapped adapter is counted, so rows that the wrapper adds are left out.
     */
    private static int badgeCount(GridView grid) {
        ListAdapter adapter = grid.getAdapter();
        return (adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter).getCount();
    }

    @Test
    public void myBadgesCountEveryTimeEachWasWon() throws Exception {
        // Three badges with cn 1, 3 and 0. The grid must show all three, including the one with cn
        // 0.
        TestBackend.reply(server, "/klian/honour/badges", "{\"ret\":1,\"data\":{\"ent\":{\"badges\":["
                + "{\"title\":\"Early bird\",\"cn\":1},{\"title\":\"Talker\",\"cn\":3},{\"title\":\"Reader\",\"cn\":0}]}}}");
        Activity activity = Robolectric.buildActivity(MyBadgeListActivity.class).setup().get();
        GridView grid = activity.findViewById(IdResources.gvBadges);
        try {
            // The badges come from the server, so the count is polled. If polling gives up with an
            // AssertionError, it is rethrown with the count, the adapter and the recorded requests
            // attached to show what went wrong.
            TestBackend.await(() -> badgeCount(grid) == 3);
        } catch (AssertionError e) {
            throw new AssertionError(badgeCount(grid) + " " + grid.getAdapter() + " " + server.requests(), e);
        }
        // 1 + 3 + 0 = 4, so the header must show the summed cn values and not the badge count of
        // 3.
        assertTrue(((TextView) activity.findViewById(IdResources.tvMyBadge)).getText().toString().contains("4"));
        // The last recorded request must be the badge query.
        assertEquals("/klian/honour/badges", server.requests().get(server.requests().size() - 1).getString("path"));
    }

    @Test
    public void otherUsersBadgesComeFromTheIntent() throws Exception {
        ArrayList<BadgeHolder> badges = new ArrayList<>();
        // A single badge, parsed from the same JSON shape the server sends, is passed to the
        // screen as the badges extra.
        badges.add(new BadgeHolder().parse(new JSONObject().put("title", "Talker").put("cn", 2)));
        Activity activity = Robolectric.buildActivity(OtherBadgeListActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), OtherBadgeListActivity.class).putExtra("badges", badges)).setup().get();
        GridView grid = activity.findViewById(IdResources.gvBadges);
        assertEquals(1, badgeCount(grid));

        // Without badges the screen doesn't open.
        Activity empty = Robolectric.buildActivity(OtherBadgeListActivity.class).setup().get();
        assertTrue(empty.isFinishing());
    }
}
