/*
 * Drives the album and program screens against a local test backend. setUp starts the backend in a
 * temporary folder and stubs the program list. Each test opens a list screen from a plain host
 * activity, waits for the stubbed titles to render and clicks a row. It then checks that the
 * detail screen opens, requests the right item and shows the reply.
 */
package cn.obvalia.talk.ui.album;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.cydevex.net.TestBackend;
import standin.backend.BackendServer;

import static cn.obvalia.talk.ui.album.Screens.next;
import static cn.obvalia.talk.ui.album.Screens.sent;
import static cn.obvalia.talk.ui.album.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Albums and programs: lists from the backend stand-in, a row opens its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {
    /**
     * JUnit creates and deletes this folder around each test, so backend state never carries over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.newFolder("backend"));
        // A bare activity used only to launch the screens under test.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Shared stub with one program, lid 9 in category 3; the ext category list gives category
        // 3 the title Daily.
        TestBackend.reply(server, "/klian/ugc/prog/getall", "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"lid\":9,\"uid\":1,"
                + "\"cateid\":3,\"title\":\"Tea talk\",\"play\":42}],\"more\":0},\"ext\":{\"cates\":[{\"cateid\":3,\"title\":\"Daily\"}]}}}");
    }

    @After
    public void tearDown() {
        // Stopped after every test, so the next setUp starts a fresh backend.
        TestBackend.stop(server);
    }

    @Test
    public void programListOpensProgramDetailWithItsDetail() throws Exception {
        TestBackend.reply(server, "/klian/ugc/prog/detail", "{\"ret\":1,\"data\":{\"ent\":{\"info\":{\"lid\":9,\"uid\":1,"
                + "\"cateid\":3,\"title\":\"Tea talk\",\"play\":42}},\"ext\":{\"cate\":{\"cateid\":3,\"title\":\"Daily\"}}}}");
        ProgramListActivity.start(host);
        final Activity list = next(host);
        // Loading is asynchronous, so the test polls until the title appears instead of checking
        // once.
        TestBackend.await(() -> shows(list, "Tea talk"));

        Screens.clickRow(list, "Tea talk");
        final Activity detail = next(list);
        assertTrue(detail instanceof ProgramDetailActivity);
        // Waits for both the request and the category title from the detail reply, since either
        // can lag.
        TestBackend.await(() -> sent(server, "/klian/ugc/prog/detail") != null && shows(detail, "Daily"));
        // The lid sent must be 9, the lid of the row that was clicked.
        assertEquals(9, new org.json.JSONObject(sent(server, "/klian/ugc/prog/detail").getString("body")).getLong("lid"));
    }

    @Test
    public void albumListOpensAlbumWithItsPrograms() throws Exception {
        TestBackend.reply(server, "/klian/ugc/prog/catelist", "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"cateid\":3,"
                + "\"title\":\"Morning English\",\"progcn\":1}],\"more\":0}}}");
        TestBackend.reply(server, "/klian/ugc/prog/withcate", "{\"ret\":1,\"data\":{\"ent\":{\"cate\":{\"cateid\":3,"
                + "\"title\":\"Morning English\"},\"items\":[{\"lid\":9,\"cateid\":3,\"title\":\"Tea talk\"}],\"more\":0}}}");
        AlbumListActivity.start(host);
        final Activity albums = next(host);
        TestBackend.await(() -> shows(albums, "Morning English"));

        Screens.clickRow(albums, "Morning English");
        final Activity album = next(albums);
        assertTrue(album instanceof AlbumDetailActivity);
        TestBackend.await(() -> shows(album, "Tea talk"));
        // A substring check on the raw body, which matches only when the JSON has no spaces around
        // the colon.
        assertTrue(sent(server, "/klian/ugc/prog/withcate").getString("body").contains("\"cateid\":3"));
    }
}
