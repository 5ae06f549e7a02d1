/*
 * Opens the discover screen against a backend with a canned hot-group reply and waits until the
 * group list shows both groups. It then checks from the recorded request paths that the playback
 * hot list and the sign list were requested during the same load. Finally, a click on the group
 * section's more link must start the group discover screen, which is built by class name from that
 * intent and must not finish at once.
 */
package cn.obvalia.talk.ui.discover;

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

import java.util.HashSet;
import java.util.Set;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.AppResources.IdResources;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The discover page loads every section at once and its "more" links open the full lists. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The backend's folder sits in a TemporaryFolder, which JUnit deletes after each test.
        server = TestBackend.start(tmp.newFolder("backend"));
        TestBackend.initLogs(RuntimeEnvironment.getApplication(), server);
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void sectionsLoadAndMoreOpensTheGroups() throws Exception {
        TestBackend.reply(server, "/klian/im/group/hot", "{\"ret\":1,\"data\":{\"ent\":{\"items\":["
                + "{\"info\":{\"id\":1,\"name\":\"Readers\"},\"cn\":3},{\"info\":{\"id\":2,\"name\":\"Talkers\"},\"cn\":5}]}}}");
        Activity activity = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        ListView groups = activity.findViewById(IdResources.lvGroup);
        // Two rows, one for each canned group.
        TestBackend.await(() -> groups.getAdapter().getCount() == 2);
        // A set of paths, so several requests to one path count once.
        Set<String> paths = new HashSet<>();
        for (JSONObject request : server.requests()) {
            paths.add(request.getString("path"));
        }
        // The message lists every recorded path when the assertion fails.
        assertTrue(paths.toString(), paths.contains("/klian/ugc/livecast/playback/hot/list"));
        assertTrue(paths.toString(), paths.contains("/klian/sign/list"));

        activity.findViewById(IdResources.tvGroupMore).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("cn.obvalia.talk.ui.group.kt.GroupDiscoverActivity", next.getComponent().getClassName());
        // The class is loaded by name from the started intent and built with that same intent, so
        // the check needs no compile-time reference to that screen.
        assertFalse(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get().isFinishing());
    }
}
