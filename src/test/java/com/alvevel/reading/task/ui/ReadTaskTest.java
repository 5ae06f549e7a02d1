/*
 * Runs the picture book screens against a local test backend that serves a real JPEG. setUp gives
 * every test the same two-page product 9, with one recording on page 1. Each test starts from a
 * plain host activity and follows started activities with Screens.next. It waits on the backend
 * for screen text or recorded requests. One test goes from the task list into recording, the other
 * from a product deep link into playback.
 */
package com.alvevel.reading.task.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import android.content.Intent;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;
import cn.obvalia.talk.ui.album.Screens;
import standin.backend.BackendServer;

import static cn.obvalia.talk.ui.album.Screens.next;
import static cn.obvalia.talk.ui.album.Screens.sent;
import static cn.obvalia.talk.ui.album.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picture books: the task list opens a task's pages to record; a product link opens its pages to listen. */
@RunWith(RobolectricTestRunner.class)
public class ReadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.newFolder("backend"));
        // Two pages of product 9, whose picture the backend serves.
        File picture = new File(server.getFolder(), "pics/p.jpg");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 20 by 20 bitmap compressed to JPEG gives the image loader real bytes to decode.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // %d takes the page id, filled with 1 and 2 below.
        String page = "{\"bookid\":8,\"pageid\":%d,\"picture\":{\"origin\":\"" + server.getUrl() + "/pics/p.jpg\"}}";
        // Both tests rely on this reply. The book info's screen value sits alongside the portrait
        // check in the first test, and the single record for page 1 is the recording the second
        // test plays.
        TestBackend.reply(server, "/klian/ugc/picturebook/product/productid/page/list", "{\"ret\":1,\"data\":{\"ent\":{\"items\":["
                + String.format(page, 1) + "," + String.format(page, 2) + "],\"more\":0},\"ext\":{\"bookinfo\":{\"bookid\":8,"
                + "\"screen\":2},\"records\":[{\"pageid\":1,\"url\":\"" + server.getUrl() + "/rec/1.amr\"}],\"productinfo\":{\"productid\":9,\"bookid\":8,\"uid\":77}}}}");
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void taskListShowsBookAndOpensItsPages() throws Exception {
        // A single task 4 on book 8, with book info titled Little Bear, so the list has exactly
        // one row to find by its title.
        TestBackend.reply(server, "/klian/ugc/picturebook/task/uid/list", "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"taskid\":4,"
                + "\"bookid\":8,\"productid\":9,\"state\":1}],\"more\":0},\"ext\":{\"bookinfos\":[{\"bookid\":8,"
                + "\"title\":\"Little Bear\",\"pagecount\":12}]}}}");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ReadTaskActivity.start(host);
        final Activity tasks = next(host);
        // Waits until the list has loaded from the backend before clicking.
        TestBackend.await(() -> shows(tasks, "Little Bear"));

        Screens.clickRow(tasks, "Little Bear");
        // peekNextStartedActivity reads the intent without removing it from the host's queue of
        // started activities.
        Intent pages = shadowOf(tasks).peekNextStartedActivity();
        assertEquals("com.alvevel.reading.product.ui.pages.PictureBookPagesActivity", pages.getComponent().getClassName());
        assertEquals(4, pages.getLongExtra("taskId", 0));

        // Recording: the record button shows; a take shorter than a second is refused and not uploaded.
        final Activity record = next(tasks);
        // 1/2 is the page counter for the first of the two served pages.
        TestBackend.await(() -> shows(record, "1/2"));
        assertEquals("the book is vertical", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, record.getRequestedOrientation());
        assertEquals(View.GONE, record.findViewById(R.id.btnPlay).getVisibility());
        // Two clicks in a row start and stop a take with no time passing, so it is shorter than a
        // second.
        record.findViewById(R.id.btnRecord).performClick();
        record.findViewById(R.id.btnRecord).performClick();
        assertEquals(record.getString(R.string.read_record_too_short), ShadowToast.getTextOfLatestToast());
        // Null here means the backend recorded no request on the upload path.
        assertNull(sent(server, "/klian/upload/picturebook/audio"));
    }

    @Test
    public void productLinkOpensItsPagesToListen() throws Exception {
        String recording = server.getUrl() + "/rec/1.amr";
        // Registers a 1000 ms duration with no preparation delay for the recording URL, so
        // Robolectric's media player can prepare and complete it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(recording)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The deep link names product 9 and screen 2; open must return true, meaning the router
        // handled it.
        assertTrue(Router.getInstance().open(host, "palfish://app/picturebook/product/9?screen=2"));
        final Activity pages = next(host);
        // The first page's recording plays at once; when it ends the next page shows.
        TestBackend.await(() -> sent(server, "/klian/ugc/picturebook/product/play") != null);
        // Advancing the main looper 2 seconds lets the 1-second recording finish, after which the
        // second page is expected to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shows(pages, "2/2"));
        assertEquals(recording, VoicePlayer.getInstance().getUri());
        assertEquals(View.VISIBLE, pages.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.GONE, pages.findViewById(R.id.btnRecord).getVisibility());
        // The page list request body must name product 9 and producttype 0.
        JSONObject list = new JSONObject(sent(server, "/klian/ugc/picturebook/product/productid/page/list").getString("body"));
        assertEquals(9, list.getLong("productid"));
        assertEquals(0, list.getInt("producttype"));
    }
}
