/*
 * Follows a topic from the list to its detail and on to its teachers against canned backend
 * replies, and checks that a failed topic fetch opens no screen. Opening a topic goes through a
 * fetch: the detail screen is started only after the gettopic reply arrives. So each step waits on
 * the backend before taking the next screen with next.
 */
package cn.obvalia.talk.ui.topic;

import android.app.Activity;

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
import cn.obvalia.talk.ui.album.Screens;
import standin.backend.BackendServer;

import static cn.obvalia.talk.ui.album.Screens.next;
import static cn.obvalia.talk.ui.album.Screens.sent;
import static cn.obvalia.talk.ui.album.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Topics: the list, a topic fetched and opened, its teachers. */
@RunWith(RobolectricTestRunner.class)
public class TopicsTest {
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
    public void topicListOpensFetchedTopicAndItsTeachers() throws Exception {
        // One topic, id 7, with Chinese and English titles; the English title is what the list is
        // checked for.
        TestBackend.reply(server, "/klian/topic/gettopiclist", "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"topicid\":7,"
                + "\"titlecn\":\"旅行\",\"titleen\":\"Travel\",\"users\":12}],\"more\":0}}}");
        TestBackend.reply(server, "/klian/topic/gettopic", "{\"ret\":1,\"data\":{\"ent\":{\"topic\":{\"topicid\":7,"
                + "\"titlecn\":\"旅行\",\"titleen\":\"Travel\",\"users\":12,\"price\":150}}}}");
        // TopicListActivity exposes start on its Kotlin companion object.
        TopicListActivity.Companion.start(host);
        final Activity list = next(host);
        TestBackend.await(() -> shows(list, "Travel"));

        Screens.clickRow(list, "Travel");
        // peekNextStartedActivity leaves the intent in place, so next can still take it below.
        TestBackend.await(() -> shadowOf(list).peekNextStartedActivity() != null);
        // The fetch names the tapped topic by its id, 7.
        assertTrue(sent(server, "/klian/topic/gettopic").getString("body").contains("\"topicid\":7"));
        Activity detail = next(list);
        assertTrue(detail instanceof TopicDetailActivity);
        assertTrue(shows(detail, "Travel"));

        // The call area of the detail screen opens the topic's teacher list.
        detail.findViewById(R.id.vgCall).performClick();
        Activity teachers = next(detail);
        assertTrue(teachers instanceof TopicTeacherListActivity);
        TestBackend.await(() -> sent(server, "/klian/topic/gettopicteacherlist") != null);
        // This is a loose check: the body only has to contain the digit 7, the topic id.
        assertTrue(sent(server, "/klian/topic/gettopicteacherlist").getString("body").contains("7"));
    }

    @Test
    public void failedTopicFetchOpensNothing() throws Exception {
        // ret -1 marks a failure, and its msg is what the toast is expected to show.
        TestBackend.reply(server, "/klian/topic/gettopic", "{\"ret\":-1,\"msg\":\"no such topic\"}");
        TopicDetailActivity.Companion.start(host, 8);
        TestBackend.await(() -> sent(server, "/klian/topic/gettopic") != null && ShadowToast.getLatestToast() != null);
        // On failure, the host starts no detail screen.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals("no such topic", ShadowToast.getTextOfLatestToast());
    }
}
