package cn.obvalia.talk.ui.podcast;

import android.app.Activity;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.ui.album.AreaScreens;
import standin.backend.BackendServer;

import static cn.obvalia.talk.ui.album.AreaScreens.next;
import static cn.obvalia.talk.ui.album.AreaScreens.sent;
import static cn.obvalia.talk.ui.album.AreaScreens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Podcasts and moments (area 11): lists, a podcast's detail, publishing a moment. */
@RunWith(RobolectricTestRunner.class)
public class PodcastsTest {
    private static final String PODCAST = "{\"lid\":5,\"uid\":77,\"title\":\"Morning walk\",\"text\":\"Sunny hills\",\"ltype\":1}";
    private static final String USERS = "\"users\":[{\"id\":77,\"name\":\"Ann\"}]";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.newFolder("backend"));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void palFishPodcastsOpenPodcastDetail() throws Exception {
        TestBackend.reply(server, "/klian/ugc/live/getall", "{\"ret\":1,\"ent\":{\"items\":[" + PODCAST + "],\"more\":0},\"ext\":{" + USERS + "}}");
        TestBackend.reply(server, "/klian/ugc/live/detail", "{\"ret\":1,\"ent\":{\"info\":" + PODCAST + "},\"ext\":{" + USERS + ",\"isfollowed\":false}}");
        PalFishPodcastActivity.start(host);
        final Activity list = next(host);
        TestBackend.await(() -> shows(list, "Morning walk"));

        AreaScreens.clickRow(list, "Morning walk");
        final Activity detail = next(list);
        assertTrue(detail instanceof PodcastDetailActivity);
        TestBackend.await(() -> sent(server, "/klian/ugc/live/detail") != null && shows(detail, "Ann"));
    }

    @Test
    public void myPodcastsAndMomentsLoadTheirLists() throws Exception {
        MyPodcastActivity.start(host, 3);
        Activity mine = next(host);
        assertTrue(shows(mine, "(3)"));
        MomentsActivity.start(host, null);
        next(host);
        TestBackend.await(() -> sent(server, "/klian/ugc/live/recomm/poollist") != null);
    }

    @Test
    public void momentNeedsContentThenIsPublishedAndShared() throws Exception {
        TestBackend.reply(server, "/klian/ugc/live/add", "{\"ret\":1,\"ent\":{\"info\":" + PODCAST + "},\"ext\":{" + USERS + "}}");
        MomentCreateActivity.start(host, null, 1);
        final MomentCreateActivity create = (MomentCreateActivity) next(host);

        create.onNavBarRightViewClick();
        assertEquals(create.getString(R.string.moments_create_hint), ShadowToast.getTextOfLatestToast());
        assertNull(sent(server, "/klian/ugc/live/add"));

        ((EditText) create.findViewById(R.id.etContent)).setText("Sunny hills");
        create.onNavBarRightViewClick();
        TestBackend.await(create::isFinishing);
        assertEquals("Sunny hills", new JSONObject(sent(server, "/klian/ugc/live/add").getString("body")).getString("text"));
        assertTrue(next(create) instanceof PodcastShareActivity);
    }
}
