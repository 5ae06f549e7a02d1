/*
 * Covers the target screens: a list of other users' targets filled from a canned reply, the create
 * screen's checks that a category is chosen first, and the result of the duration picker. The
 * create screen is driven by clicks, and the toasts it shows are compared with string resources.
 * The duration picker is started with an intent carrying its options and finishes with the chosen
 * value.
 */
package cn.obvalia.talk.ui.target;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import cn.cydevex.net.TestBackend;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.ui.course.CourseCategorySelectActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Others' targets, creating a target (its checks) and picking a duration. */
@RunWith(RobolectricTestRunner.class)
public class TargetScreensTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The backend works in the folder root itself, which the rule creates fresh for each test.
        server = TestBackend.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void othersTargetsAreListed() throws Exception {
        // One target by user 3, with user 3 named Bo in ext.users.
        TestBackend.reply(server, "/klian/ugc/target/cate/list",
                "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"uid\":3,\"tid\":1,\"text\":\"Talk daily\"}]},"
                        + "\"ext\":{\"users\":[{\"id\":3,\"name\":\"Bo\"}]}}}");
        Activity list = Robolectric.buildActivity(OtherTargetListActivity.class).setup().get();
        ListView rows = (ListView) ((QueryListView) list.findViewById(R.id.qvGoals)).getRefreshableView();
        // Header and footer views are subtracted so that only data rows are counted; exactly one
        // row is expected, for the single target.
        TestBackend.await(() -> rows.getAdapter() != null
                && rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 1);
    }

    @Test
    public void createChecksTheCategoryFirstAndTheDurationIsPicked() throws Exception {
        TargetCreateActivity create = Robolectric.buildActivity(TargetCreateActivity.class).setup().get();
        // Tapping the goal before a type is chosen shows the type-first toast.
        create.findViewById(R.id.tiGoal).performClick();
        assertEquals(create.getString(R.string.target_input_type_firstly_toast), ShadowToast.getTextOfLatestToast());
        create.onNavBarRightViewClick();
        assertEquals(create.getString(R.string.target_input_type_toast), ShadowToast.getTextOfLatestToast());
        // Submitting without a type must not reach the add endpoint; the stream checks every
        // recorded request.
        assertTrue(server.requests().stream().noneMatch(r -> r.optString("path").equals("/klian/ugc/target/add")));
        // Tapping the type field opens the category picker.
        create.findViewById(R.id.tiType).performClick();
        assertEquals(CourseCategorySelectActivity.class.getName(),
                shadowOf(create).getNextStartedActivity().getComponent().getClassName());

        // The options are in seconds, 1800 and 2400, with 2400 as the default.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TargetDurationSelectActivity.class)
                .putExtra("duration_options", new ArrayList<>(Arrays.asList(1800, 2400)))
                .putExtra("duration_default", 2400);
        Activity pick = Robolectric.buildActivity(TargetDurationSelectActivity.class, intent).setup().get();
        ListView durations = pick.findViewById(R.id.lvTimeLength);
        // Adapter position header count plus one is the second option, 2400; its row is built
        // directly through the adapter and its root view is clicked.
        durations.getAdapter().getView(durations.getHeaderViewsCount() + 1, null, durations)
                .findViewById(R.id.rootView).performClick();
        assertTrue(pick.isFinishing());
        // The picked duration comes back in seconds under time_length_seconds.
        assertEquals(2400, shadowOf(pick).getResultIntent().getIntExtra("time_length_seconds", 0));
    }
}
