/*
 * Checks two list screens, each of which fills a query view from one backend request:
 * CreatedGroupActivity, opened with an owner id, and RecommendFilterServicerActivity, opened with
 * a UserLabel. Each test registers the reply and builds the activity with its intent extra. It
 * then waits until the list adapter holds both items from the reply, and reads the request body
 * back through sent to check the value taken from the extra.
 */
package cn.obvalia.talk.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;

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
import cn.cydevex.ui.widget.queryview.QueryViewBase;
import cn.obvalia.talk.R;
import cn.obvalia.talk.teacher.UserLabel;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An owner's created groups, and the servicers of one recommended label. */
@RunWith(RobolectricTestRunner.class)
public class GroupsAndLabelsTest {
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
     * Returns the parsed body of the first recorded request whose path is "/klian" plus the given
     * path, or null if no such request was made.
     */
    private JSONObject sent(String path) throws Exception {
        for (JSONObject request : server.requests()) {
            if (("/klian" + path).equals(request.getString("path"))) {
                return new JSONObject(request.getString("body"));
            }
        }
        return null;
    }

    /**
     * Polls the AdapterView inside the query view until its adapter has at least count rows. The
     * adapter is checked for null because the list may have no adapter until the first load ends.
     */
    private static void awaitCount(QueryViewBase<?> view, int count) throws Exception {
        TestBackend.await(() -> {
            ListAdapter adapter = (ListAdapter) ((android.widget.AdapterView<?>) view.getRefreshableView()).getAdapter();
            return adapter != null && adapter.getCount() >= count;
        });
    }

    @Test
    public void createdGroupsOfTheOwner() throws Exception {
        TestBackend.reply(server, "/klian/im/group/create/ext", "{\"ret\":1,\"data\":{\"ent\":{\"items\":["
                + "{\"info\":{\"id\":1,\"name\":\"Readers\"},\"cn\":3},{\"info\":{\"id\":2,\"name\":\"Talkers\"},\"cn\":5}]}}}");
        Activity activity = Robolectric.buildActivity(CreatedGroupActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), CreatedGroupActivity.class).putExtra("owner_id", 77L)).setup().get();
        // The reply lists two groups, so two rows means the whole reply was loaded.
        awaitCount(activity.findViewById(R.id.id_stickynavlayout_innerscrollview), 2);
        // The owner in the request is the 77L passed as owner_id in the intent.
        assertEquals(77, sent("/im/group/create/ext").getLong("owner"));

        // Owner 0 counts as absent: the screen closes without a request.
        assertTrue(Robolectric.buildActivity(CreatedGroupActivity.class).setup().get().isFinishing());
    }

    @Test
    public void recommendedLabelFiltersServicers() throws Exception {
        TestBackend.reply(server, "/klian/recommend/filtlabels", "{\"ret\":1,\"data\":{\"ent\":{\"items\":["
                + "{\"id\":5,\"name\":\"Lily\"},{\"id\":6,\"name\":\"Lucy\"}]}}}");
        // The label has the display name Kids and the key kids; the request must send the key.
        UserLabel label = new UserLabel().parse(new JSONObject().put("name", "Kids").put("label", "kids"));
        Activity activity = Robolectric.buildActivity(RecommendFilterServicerActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), RecommendFilterServicerActivity.class).putExtra("label", label)).setup().get();
        awaitCount(activity.findViewById(R.id.qvServicerRecommend), 2);
        // The labels array carries the key of the one label passed in, as its first entry.
        assertEquals("kids", sent("/recommend/filtlabels").getJSONArray("labels").getString(0));
    }
}
