/*
 * Opens each people list screen with the extras it reads, against one canned two-person reply
 * registered for every list path. It checks that each list shows both people and that the request
 * carries the owner or item id given in the extras. showsTwo builds a screen from an intent
 * retargeted to the given class and polls until its list adapter has at least two rows; sent finds
 * the recorded body for a path. The followings screen is checked only for the request it sends.
 */
package cn.obvalia.talk.ui.favourite;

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
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.net.GroupMember;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The people lists: followers, followings, podcast likers and talked students. */
@RunWith(RobolectricTestRunner.class)
public class PeopleListsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    /**
     * Two people, uid 5 and 6, with cate 2 and 1 in the ext users and more 0; the same reply
     * serves every list.
     */
    private static final String PEOPLE = "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"uid\":5,\"id\":5,\"lid\":9,\"name\":\"Lily\"},"
            + "{\"uid\":6,\"id\":6,\"lid\":9,\"name\":\"Lucy\"}],\"more\":0},"
            + "\"ext\":{\"users\":[{\"id\":5,\"name\":\"Lily\",\"cate\":2},{\"id\":6,\"name\":\"Lucy\",\"cate\":1}]}}}";

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(tmp.newFolder("backend"));
        TestBackend.initLogs(RuntimeEnvironment.getApplication(), server);
        // One shared reply is registered for all five paths before any screen is opened.
        for (String path : new String[]{"/ugc/live/follower/list", "/ugc/live/follow/list", "/ugc/live/like/list",
                "/order/gettslasttalk", "/order/tea/stu"}) {
            TestBackend.reply(server, "/klian" + path, PEOPLE);
        }
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    private JSONObject sent(String path) throws Exception {
        for (JSONObject request : server.requests()) {
            // The first matching request wins; null when the path was never requested.
            if (("/klian" + path).equals(request.getString("path"))) {
                return new JSONObject(request.getString("body"));
            }
        }
        return null;
    }

    /** Opens the screen and waits until its list shows both people. */
    private Activity showsTwo(Class<? extends Activity> type, Intent intent) throws Exception {
        // setClass retargets the caller's intent to the given class, so callers build the intent
        // from extras only.
        Activity activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        QueryListView list = activity.findViewById(IdResources.qvMemberInfo);
        TestBackend.await(() -> {
            ListAdapter adapter = list.getRefreshableView().getAdapter();
            // At least two rows, not exactly two, and only once an adapter is set.
            return adapter != null && adapter.getCount() >= 2;
        });
        return activity;
    }

    @Test
    public void listsLoadThePeopleOfTheirOwner() throws Exception {
        // GroupMember(77, 2) is passed as servicer_profile, and 77 is expected back as owner in
        // the follower request.
        showsTwo(FollowersActivity.class, new Intent().putExtra("fav_count", 2)
                .putExtra("servicer_profile", new GroupMember(77, 2)));
        assertEquals(77, sent("/ugc/live/follower/list").getLong("owner"));

        // Podcast id 9 is expected back as lid in the like list request.
        showsTwo(PodcastLikersActivity.class, new Intent().putExtra("podcast_id", 9L).putExtra("liker_count", 2));
        assertEquals(9, sent("/ugc/live/like/list").getLong("lid"));

        // No owner is passed here; only the presence of the request is checked.
        showsTwo(TalkedStudentsActivity.class, new Intent().putExtra("talked_student_count", 2));
        assertTrue(sent("/order/gettslasttalk") != null);

        // This is the TalkedStudentsActivity from the profile package, not the one above; it is
        // given uid 77, which it sends as owner to a different path.
        showsTwo(cn.obvalia.talk.ui.profile.TalkedStudentsActivity.class,
                new Intent().putExtra("uid", 77L).putExtra("talked_student_count", 2));
        assertEquals(77, sent("/order/tea/stu").getLong("owner"));
    }

    @Test
    public void followingsAskForTeachersAndStudents() throws Exception {
        Activity activity = Robolectric.buildActivity(FollowingsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FollowingsActivity.class).putExtra("followingtea", 3).putExtra("followingstu", 0)).setup().get();
        TestBackend.await(() -> sent("/ugc/live/follow/list") != null);
        // With followingtea 3 and followingstu 0, the follow list request is expected to carry
        // fcate 2.
        assertEquals(2, sent("/ugc/live/follow/list").getInt("fcate"));
    }
}
