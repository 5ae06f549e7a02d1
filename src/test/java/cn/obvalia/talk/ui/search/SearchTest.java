/*
 * Checks that the search screens send the typed or passed keyword to their endpoints and show what
 * comes back. The combined search is driven by typing into the nav bar input, and its name section
 * is filled from a canned reply. Its more button starts the full teacher list with the keyword as
 * the filter extra. The other screens are started with a filter extra and only their outgoing
 * request is checked; the group search instead sends on the keyboard search action. Requests are
 * matched by path and by the quoted keyword in their body.
 */
package cn.obvalia.talk.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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

import java.util.List;

import cn.cydevex.net.TestBackend;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search flow: the combined search, its "more" buttons, and the full-list search screens. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    /**
     * Two teacher ids, 5 and 6, with their names in ext.users and more set to 1; this is used as
     * the name section of the combined reply and as the body of the teacher list reply.
     */
    private static final String TEACHERS = "{\"ent\":{\"items\":[{\"id\":5},{\"id\":6}],\"more\":1},"
            + "\"ext\":{\"users\":[{\"id\":5,\"name\":\"Lily\",\"cate\":2},{\"id\":6,\"name\":\"Lucy\",\"cate\":2}]}}";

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
     * Scans every recorded request and matches on the exact path plus the key in double quotes
     * somewhere in the body; for key L, a body holding "L" matches, while one holding only "Lily"
     * does not. It returns false when nothing matches, so it works as a retried condition for
     * await.
     */
    private boolean sent(String path, String key) throws Exception {
        List<JSONObject> requests = server.requests();
        for (JSONObject request : requests) {
            if (path.equals(request.getString("path")) && request.optString("body").contains("\"" + key + "\"")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the text of the input inside the nav bar, which is where the search screens read their
     * keyword from.
     */
    private static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.navBar).findViewById(R.id.etInput)).setText(text);
    }

    @Test
    public void combinedSearchShowsSectionsAndOpensTheFullList() throws Exception {
        TestBackend.reply(server, "/klian/account/search/combine",
                "{\"ret\":1,\"data\":{\"ent\":{\"name\":{\"ret\":1,\"data\":" + TEACHERS + "},\"sign\":{\"ret\":0}}}}");
        Activity activity = Robolectric.buildActivity(SearchCombineActivity.class).setup().get();
        type(activity, "L");
        ListView names = activity.findViewById(R.id.lvServicerByName);
        // Two rows are expected, one for each teacher in TEACHERS.
        TestBackend.await(() -> names.getAdapter().getCount() == 2);
        assertTrue(sent("/klian/account/search/combine", "L"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vgByName).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vgBySign).getVisibility());

        activity.findViewById(R.id.vgNickNameMore).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchTeacherByNameActivity.class.getName(), next.getComponent().getClassName());
        // The full list receives the keyword as its filter extra.
        assertEquals("L", next.getStringExtra("filter"));

        // The full list searches the keyword it was given.
        TestBackend.reply(server, "/klian/account/search/teacher", "{\"ret\":1," + TEACHERS.substring(1));
        Activity byName = Robolectric.buildActivity(SearchTeacherByNameActivity.class, next).setup().get();
        QueryListView list = byName.findViewById(R.id.qvSearchTeacher);
        TestBackend.await(() -> list.getRefreshableView().getAdapter() != null
                && list.getRefreshableView().getAdapter().getCount() >= 2);
        assertTrue(sent("/klian/account/search/teacher", "L"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachSearchScreenSendsItsKeyword() throws Exception {
        // Each row pairs a screen class with the endpoint it is expected to call; every screen is
        // started with the filter tom.
        Object[][] screens = {
                {SearchTeacherBySignActivity.class, "/klian/account/search/teacher/forsign"},
                {SearchStudentActivity.class, "/klian/account/search/student"},
                {SearchLessonActivity.class, "/klian/ugc/curriculum/search"},
                {SearchLiveCastActivity.class, "/klian/ugc/livecast/search"},
        };
        for (Object[] screen : screens) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), (Class<?>) screen[0]).putExtra("filter", "tom");
            // The unchecked cast of screen[0] is why the method suppresses unchecked warnings.
            Robolectric.buildActivity((Class<? extends Activity>) screen[0], intent).setup();
            String path = (String) screen[1];
            try {
                TestBackend.await(() -> sent(path, "tom"));
            } catch (AssertionError e) {
                throw new AssertionError(screen[0] + " " + server.requests(), e);
            }
        }
        Activity groups = Robolectric.buildActivity(SearchGroupActivity.class).setup().get();
        type(groups, "club");
        // Groups are searched on the keyboard's search key, not while typing.
        ((EditText) groups.findViewById(R.id.navBar).findViewById(R.id.etInput)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestBackend.await(() -> sent("/klian/im/group/search", "club"));
    }
}
