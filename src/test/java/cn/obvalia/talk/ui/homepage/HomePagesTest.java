/*
 * Robolectric tests for the three home pages against a local backend. On the customer page the
 * search entry opens the combined search, and a filter result is fed to it by hand; the test then
 * polls until a filtlabels request with the chosen label is sent. The junior page opens the
 * info-input screen once for a newly registered user, driven by a flag in shared preferences. The
 * servicer page is checked with the process-wide app type switched to 2 and restored afterwards.
 */
package cn.obvalia.talk.ui.homepage;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import java.lang.reflect.Field;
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
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.search.SearchCombineActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three home pages: customer (teacher list and its filter), junior and servicer. */
@RunWith(RobolectricTestRunner.class)
public class HomePagesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its backend in a fresh "backend" subfolder of the temporary folder.
        server = TestBackend.start(tmp.newFolder("backend"));
        TestBackend.initLogs(RuntimeEnvironment.getApplication(), server);
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Parses the body at every match, so the result is the body of the last request with that
     * path, or null if there was none.
     */
    private JSONObject lastSent(String path) throws Exception {
        JSONObject found = null;
        for (JSONObject request : server.requests()) {
            if (("/klian" + path).equals(request.getString("path"))) {
                found = new JSONObject(request.getString("body"));
            }
        }
        return found;
    }

    @Test
    public void customerHomeFiltersTeachersAndOpensSearch() throws Exception {
        // An empty label list answers the page's label request, so the filter starts from no
        // labels.
        TestBackend.reply(server, "/klian/recommend/teacherlabels/v2", "{\"ret\":1,\"data\":{\"ulabels\":[]}}");
        CustomerHomePageActivity activity = Robolectric.buildActivity(CustomerHomePageActivity.class).setup().get();
        activity.findViewById(R.id.vgSearch).performClick();
        assertEquals(SearchCombineActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The filter screen's answer filters the teacher list by its labels.
        Intent result = new Intent().putExtra("array", "[\"kids\"]").putExtra("starttime", 0L).putExtra("endtime", 0L);
        // Delivers the filter screen's answer directly: request code 1000, RESULT_OK, one label
        // "kids" and both times 0.
        activity.onActivityResult(1000, Activity.RESULT_OK, result);
        // Polls until a filtlabels request has been sent whose labels array contains "kids"; sent
        // stays null until the first such request.
        TestBackend.await(() -> {
            JSONObject sent = lastSent("/recommend/filtlabels");
            return sent != null && sent.getJSONArray("labels").toString().contains("kids");
        });
    }

    @Test
    public void juniorHomeAsksANewUserForTheirInfoOnce() {
        // commit() writes synchronously, so the flag is stored before the page reads it during
        // setup.
        ServiceLocator.getPrefs().edit().putBoolean("new_register", true).commit();
        Activity activity = Robolectric.buildActivity(JuniorHomePageActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A new registration sends the user to the junior info screen and clears the flag to
        // false.
        assertTrue(next.getComponent().getClassName().endsWith("InputJuniorInfoActivity"));
        assertFalse(ServiceLocator.getPrefs().getBoolean("new_register", false));

        // With the flag now false, a second start of the page opens nothing.
        Activity again = Robolectric.buildActivity(JuniorHomePageActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void servicerHomeOpensSearchAndNoFollowersWhenThereAreNone() throws Exception {
        // The servicer home page belongs to the servicer app (app type 2).
        Field appType = BaseApplication.class.getDeclaredField("appType");
        // The field is not public, so access is forced before reading and writing it.
        appType.setAccessible(true);
        int before = appType.getInt(null);
        // Switches to the servicer app; the old value saved above is put back in finally.
        appType.setInt(null, 2);
        try {
            Activity activity = Robolectric.buildActivity(ServicerHomePageActivity.class).setup().get();
            // With no followers, tapping the followers entry starts no screen.
            activity.findViewById(R.id.vgFollowers).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
            activity.findViewById(R.id.vgSearch).performClick();
            assertEquals(SearchCombineActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            appType.setInt(null, before);
        }
    }
}
