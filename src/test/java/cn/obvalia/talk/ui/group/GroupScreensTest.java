/*
 * Robolectric tests for the group screens: the apply screen with a group's profile, the info
 * screen with its member grid, the member list, and the servicer's list of created groups. Canned
 * replies are registered per path with TestBackend.reply before a screen starts. Each screen is
 * launched through its static start method from a bare host activity, and the intent that call
 * started is then built into the real activity. Lists behind header or footer wrappers are counted
 * through the wrapped adapter. Changes to the process-wide app type are restored in a finally
 * block.
 */
package cn.obvalia.talk.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import cn.cydevex.net.TestBackend;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.net.GroupInfo;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group's profile, apply screen, info screen with its member grid, and the member list. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {
    /**
     * Three members (ids 1 to 3); the info test expects exactly these three in the grid and in the
     * member list.
     */
    private static final String MEMBERS = "[{\"id\":1,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"},{\"id\":3,\"name\":\"Cy\"}]";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    /**
     * Plain activity passed as the context to the screens' static start methods; its shadow
     * records the intents those calls start.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.getRoot());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * True as soon as any recorded request has the path "/klian" plus the given path; the body is
     * not examined.
     */
    private boolean sent(String path) throws Exception {
        for (JSONObject r : server.requests()) {
            if (r.getString("path").equals("/klian" + path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pops the next intent the host started and builds that screen from it. Each start call should
     * therefore be followed by exactly one open, or the wrong intent is taken.
     */
    private <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void applyShowsProfileAndSendsApplication() throws Exception {
        // Registered before the screen starts, so the profile request the screen makes receives
        // this group: name Readers, sign Read daily, three members, not a member.
        TestBackend.reply(server, "/klian/im/group/profileask", "{\"ret\":1,\"data\":{\"info\":{\"dialogid\":7,"
                + "\"uid\":99,\"name\":\"Readers\",\"sign\":\"Read daily\"},\"cn\":3,\"ismember\":false}}");
        GroupApplyActivity.start(host, 7);
        GroupApplyActivity activity = open(GroupApplyActivity.class);
        TextView name = activity.findViewById(AppResources.IdResources.tvName);
        // The profile arrives asynchronously, so the test polls until the name view shows the
        // reply's name.
        TestBackend.await(() -> "Readers".equals(name.getText().toString()));
        assertEquals("Read daily", ((TextView) activity.findViewById(AppResources.IdResources.tvSign)).getText().toString());
        activity.findViewById(AppResources.IdResources.vgApply).performClick();
        // Only checks that an askadd request reached the server.
        TestBackend.await(() -> sent("/im/group/askadd"));
    }

    @Test
    public void infoShowsMembersAndOpensMemberList() throws Exception {
        TestBackend.reply(server, "/klian/im/group/member", "{\"ret\":1,\"data\":{\"info\":{\"dialogid\":8,"
                + "\"uid\":99,\"name\":\"Writers\"},\"members\":" + MEMBERS + "}}");
        // The group handed to the screen holds only dialog id, owner and name. The name assertion
        // below therefore passes from this object before any member reply arrives.
        GroupInfo group = new GroupInfo().parseFullJson(new JSONObject("{\"info\":{\"dialogid\":8,\"uid\":99,\"name\":\"Writers\"}}"));
        GroupInfoActivity.start(host, group);
        GroupInfoActivity info = open(GroupInfoActivity.class);
        assertEquals("Writers", ((TextView) info.findViewById(AppResources.IdResources.vgGroupName)
                .findViewById(AppResources.IdResources.tvName)).getText().toString());
        GridViewWithHeaderAndFooter grid = info.findViewById(AppResources.IdResources.gvMembers);
        // The grid wraps its adapter for headers and footers; the inner adapter reaches 3 once the
        // member reply with MEMBERS is applied.
        TestBackend.await(() -> ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter().getCount() == 3);

        info.findViewById(AppResources.IdResources.tvGroupMembers).performClick();
        // Taken from the info screen's own shadow, because the info screen, not the host, starts
        // the member list.
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(GroupMemberActivity.class.getName(), next.getComponent().getClassName());
        GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, next).setup().get();
        // No wait here: the member list shows all three rows as soon as it is set up.
        assertEquals(3, ((ListView) members.findViewById(AppResources.IdResources.lvMembers)).getAdapter().getCount());
    }

    @Test
    public void servicerSeesTheGroupsTheyCreatedAndCanCreateOne() throws Exception {
        // The app type is a static field read through reflection. Setting it to 2 makes this run
        // act as the servicer app, and the old value is restored in finally so later tests are not
        // affected.
        Field appType = BaseApplication.class.getDeclaredField("appType");
        appType.setAccessible(true);
        int before = appType.getInt(null);
        appType.setInt(null, 2);
        try {
            // One created group (dialog id 7, Readers, 3 members) with more set to 0.
            TestBackend.reply(server, "/klian/im/group/create/ext", "{\"ret\":1,\"data\":{\"ent\":{\"items\":["
                    + "{\"info\":{\"dialogid\":7,\"name\":\"Readers\"},\"cn\":3}],\"more\":0}}}");
            MyGroupsActivity.start(host, 1);
            MyGroupsActivity groups = open(MyGroupsActivity.class);
            ListView list = ((QueryListView) groups.findViewById(AppResources.IdResources.qvGroups)).getRefreshableView();
            // Polls until the list has an adapter at all and its inner adapter holds the one
            // group.
            TestBackend.await(() -> list.getAdapter() != null && ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 1);
            ListAdapter adapter = ((WrapperListAdapter) list.getAdapter()).getWrappedAdapter();
            // Renders row 0 without a recycled view to read the group name it shows.
            assertEquals("Readers", ((TextView) adapter.getView(0, null, list).findViewById(AppResources.IdResources.tvName)).getText().toString());
            // The nav bar's right container is the create action on this screen.
            groups.findViewById(AppResources.IdResources.vgRight).performClick();
            Intent create = shadowOf(groups).getNextStartedActivity();
            assertEquals(GroupCreateActivity.class.getName(), create.getComponent().getClassName());
            // The create screen must still be open after setup.
            assertFalse(Robolectric.buildActivity(GroupCreateActivity.class, create).setup().get().isFinishing());
        } finally {
            // Runs even when an assertion fails, so the static app type never leaks into other
            // tests.
            appType.setInt(null, before);
        }
    }
}
