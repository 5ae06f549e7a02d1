/*
 * Opens another user's profile in two forms: a student's through CustomerProfileActivity and a
 * servicer's through ServicerProfileActivity. Each start method is called on the application, and
 * the intent it launched is taken back with started() and used to build the activity, because
 * Robolectric does not run activities that get started. The tests wait for replied values to show
 * and read request bodies back through sent. The servicer test also detaches and reattaches its
 * course fragment to check the prompt on a rebuilt view.
 */
package cn.obvalia.talk.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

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
import cn.obvalia.talk.R;
import cn.obvalia.talk.net.GroupMember;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Another user's profile page: a student's and a servicer's. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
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
     * Returns the parsed body of the first recorded request to "/klian" plus the given path, or
     * null if no such request was made.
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
     * Takes the next intent the application started off the queue, so each call returns a new one.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void studentProfileLoadsAndFollows() throws Exception {
        TestBackend.reply(server, "/klian/profile/stu/other",
                "{\"ret\":1,\"data\":{\"user_info\":{\"id\":42,\"name\":\"Ann Lee\",\"cate\":1},\"followers\":12}}");
        // The member's name is Ann, but the screen is expected to show Ann Lee from the reply.
        CustomerProfileActivity.start(RuntimeEnvironment.getApplication(), new GroupMember(42, "Ann", "", "", 1));
        Activity activity = Robolectric.buildActivity(CustomerProfileActivity.class, started()).setup().get();
        TextView nickname = activity.findViewById(R.id.tvNickname);
        // getText returns a CharSequence, so contentEquals compares it without turning it into a
        // String first.
        TestBackend.await(() -> "Ann Lee".contentEquals(nickname.getText()));
        assertEquals(42, sent("/profile/stu/other").getLong("user_id"));

        // No reply is registered for the follow request, so the test checks only that it was sent
        // with followed set to 42.
        activity.findViewById(R.id.tvFollow).performClick();
        TestBackend.await(() -> sent("/ugc/live/follow") != null);
        assertEquals(42, sent("/ugc/live/follow").getLong("followed"));
    }

    @Test
    public void servicerProfileShowsItsFollowers() throws Exception {
        TestBackend.reply(server, "/klian/profile/teacher/other",
                "{\"ret\":1,\"data\":{\"user_info\":{\"id\":5,\"name\":\"Lily\",\"cate\":2},\"followers\":12}}");
        ServicerProfileActivity.start(RuntimeEnvironment.getApplication(), new GroupMember(5, "Lily", "", "", 2), null, false);
        Activity activity = Robolectric.buildActivity(ServicerProfileActivity.class, started()).setup().get();
        TextView followers = activity.findViewById(R.id.tvFollowers);
        // The followers view shows the 12 from the reply.
        TestBackend.await(() -> "12".contentEquals(followers.getText()));
        assertEquals(5, sent("/profile/teacher/other").getLong("user_id"));

        // A course page whose view is made anew still hides the no-course prompt once courses load.
        TestBackend.reply(server, "/klian/ugc/curriculum/get",
                "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"kid\":1,\"uid\":5,\"title\":\"A\"}]}}}");
        FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
        // The first fragment of that type; get() throws if the profile has no course fragment.
        Fragment courses = fragments.getFragments().stream()
                .filter(f -> f instanceof ServicerProfileCourseFragment).findFirst().get();
        // A detach destroys the fragment's view but keeps the instance; the attach that follows
        // makes a new view, which must still pick up the loaded courses.
        fragments.beginTransaction().detach(courses).commitNow();
        fragments.beginTransaction().attach(courses).commitNow();
        // The prompt is looked up on the new view, so it only passes if the courses reach that
        // view.
        TestBackend.await(() -> courses.getView().findViewById(R.id.tvPrompt).getVisibility() == View.GONE);
    }
}
