/*
 * Opens the screens reached from a course detail, each through its static start method from a bare
 * host activity. Each test checks what the screen shows, what result it returns and what it sends
 * to a local backend server. open turns the host's next started intent into a built activity of
 * the expected class. inner strips a wrapping adapter so counts cover data rows only, and sent
 * looks up recorded requests by path. Replies are registered before a screen opens, and
 * TestBackend.await polls for the loads that finish later.
 */
package cn.obvalia.talk.ui.course.detail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cn.cydevex.net.TestBackend;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.classroom.rtc.CourseWare;
import cn.obvalia.talk.course.CourseLevel;
import cn.obvalia.talk.ui.course.detail.multiple.ordinary.ClassCourseHistoryActivity;
import cn.obvalia.talk.ui.course.detail.multiple.ordinary.SelectCourseWareActivity;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseFreeTrialActivity;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseLevelSelectActivity;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseSelectTeacherActivity;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseUploadPhotoActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens a course detail opens: level and teacher pickers, the free trial form, the courseware
 * photo upload, the class history and the courseware picture picker.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;
    /**
     * Caller for every start method; open reads the intents it starts.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(tmp.newFolder("backend"));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Takes the next intent the host started, checks that it targets type, and builds that
     * activity with it. Each start must therefore be matched by one open, in the same order.
     */
    private <T extends Activity> T open(Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns the last recorded request whose path is "/klian" plus path, so a repeated request is
     * checked at its latest. Returns null when there is none, which await loops treat as not sent
     * yet.
     */
    private JSONObject sent(String path) throws Exception {
        JSONObject found = null;
        for (JSONObject request : server.requests()) {
            if (request.getString("path").equals("/klian" + path)) {
                found = request;
            }
        }
        return found;
    }

    /**
     * Unwraps one level of WrapperListAdapter, such as the header adapter a ListView may add, so
     * getCount and getView work on data rows. A plain adapter is returned as it is.
     */
    private static ListAdapter inner(AbsListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void levelIsChosenFromTheList() throws Exception {
        // Two levels, 11 and 12. Row 1 is Advanced, so clicking it must finish the screen with
        // level 12 as selected_level.
        ArrayList<CourseLevel> levels = new ArrayList<>();
        levels.add(new CourseLevel().fromJson(new JSONObject("{\"clid\":11,\"name\":\"Starter\"}")));
        levels.add(new CourseLevel().fromJson(new JSONObject("{\"clid\":12,\"name\":\"Advanced\"}")));
        OfficialCourseLevelSelectActivity.start(host, null, levels, 3);
        OfficialCourseLevelSelectActivity screen = open(OfficialCourseLevelSelectActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.lvLevels);
        ListAdapter adapter = inner(list);
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(1, null, list);
        assertEquals("Advanced", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        row.findViewById(R.id.rootView).performClick();
        assertTrue(screen.isFinishing());
        CourseLevel chosen = (CourseLevel) shadowOf(screen).getResultIntent().getSerializableExtra("selected_level");
        assertEquals(12, chosen.getLevelId());
    }

    @Test
    public void freeTrialNeedsAnElevenDigitPhone() throws Exception {
        TestBackend.reply(server, "/klian/ugc/curriculum/official/applyaudition/add", "{\"ret\":1,\"data\":{\"ent\":{}}}");
        OfficialCourseFreeTrialActivity.start(host, 4, 77, 0, 5);
        OfficialCourseFreeTrialActivity screen = open(OfficialCourseFreeTrialActivity.class);
        // The phone field starts with +86 as its country code.
        assertEquals("+86", ((TextView) screen.findViewById(R.id.tvCountryCode)).getText().toString());

        ((EditText) screen.findViewById(R.id.etPhoneNumber)).setText("1380000");
        // A seven-digit number is rejected with the invalid-phone toast.
        screen.findViewById(R.id.btnFreeTrial).performClick();
        assertEquals(screen.getString(R.string.tips_phone_invalid), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.etPhoneNumber)).setText("13800000000");
        // An eleven-digit number is accepted. The screen finishes after the reply, and the body
        // carries the phone and the course id 77 passed to start.
        screen.findViewById(R.id.btnFreeTrial).performClick();
        TestBackend.await(screen::isFinishing);
        JSONObject body = new JSONObject(sent("/ugc/curriculum/official/applyaudition/add").getString("body"));
        assertEquals("13800000000", body.getString("phone"));
        assertEquals(77, body.getLong("kid"));
        // Exactly one add request is recorded, which also shows that the seven-digit attempt sent
        // nothing.
        assertEquals(1, server.requests().stream()
                .filter(r -> r.optString("path").endsWith("/applyaudition/add")).count());
    }

    @Test
    public void teacherIsPickedFromTheOfficialList() throws Exception {
        TestBackend.reply(server, "/klian/ugc/curriculum/official/teachers",
                "{\"ret\":1,\"data\":{\"ent\":{\"more\":0,\"items\":[{\"user_info\":{\"id\":501,\"name\":\"Tina\"}}]}}}");
        OfficialCourseSelectTeacherActivity.start(host, null, 77, 6);
        OfficialCourseSelectTeacherActivity screen = open(OfficialCourseSelectTeacherActivity.class);
        // A one-element array lets the lambda store the view it finds. The view is looked up on
        // every poll, and null counts as not ready.
        QueryListView[] lists = new QueryListView[1];
        TestBackend.await(() -> {
            lists[0] = (QueryListView) screen.findViewById(R.id.qvServicerList);
            return lists[0] != null && inner(lists[0].getRefreshableView()).getCount() == 1;
        });
        ListView list = lists[0].getRefreshableView();
        // Row 0 is Tina from the reply. Clicking its selector must finish the screen with teacher
        // 501 as selected_teacher.
        View row = inner(list).getView(0, null, list);
        assertEquals("Tina", ((TextView) row.findViewById(R.id.tvNickname)).getText().toString());
        row.findViewById(R.id.tvSelector).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(501, ((TeacherInfo) shadowOf(screen).getResultIntent()
                .getSerializableExtra("selected_teacher")).getId());
        // The teacher query carries the course id 77 passed to start.
        assertEquals(77, new JSONObject(sent("/ugc/curriculum/official/teachers").getString("body")).getLong("kid"));
    }

    @Test
    public void uploadShowsCoursewareAndNeedsSixPhotos() throws Exception {
        TestBackend.reply(server, "/klian/ugc/curriculum/courseware/get",
                "{\"ret\":1,\"data\":{\"ent\":{\"info\":{\"courseware\":[{\"tiny\":\"http://127.0.0.1/1.jpg\",\"origin\":\"http://127.0.0.1/1.jpg\"},"
                        + "{\"tiny\":\"http://127.0.0.1/2.jpg\",\"origin\":\"http://127.0.0.1/2.jpg\"}]}}}}");
        OfficialCourseUploadPhotoActivity.start(host, 77, null);
        OfficialCourseUploadPhotoActivity screen = open(OfficialCourseUploadPhotoActivity.class);
        AbsListView grid = (AbsListView) screen.findViewById(R.id.gvPhotos);
        // The grid is polled until it shows at least the two pages from the courseware reply.
        TestBackend.await(() -> inner(grid).getCount() >= 2);

        // The request count is saved so the check below proves that the confirm button sent
        // nothing.
        int before = server.requests().size();
        screen.findViewById(R.id.navBar).findViewById(R.id.vgRight).performClick();
        // With only two photos, confirm is refused: the toast mentions 6, no request is added and
        // the screen stays open.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("6"));
        assertEquals(before, server.requests().size());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void classHistoryListsPastClasses() throws Exception {
        TestBackend.reply(server, "/klian/ugc/curriculum/class/list",
                "{\"ret\":1,\"data\":{\"ent\":{\"more\":0,\"items\":[{\"classid\":1,\"name\":\"Spring class\"},{\"classid\":2,\"name\":\"Autumn class\"}]}}}");
        ClassCourseHistoryActivity.start(host, 77);
        ClassCourseHistoryActivity screen = open(ClassCourseHistoryActivity.class);
        QueryListView list = (QueryListView) screen.findViewById(R.id.qvClassHistory);
        TestBackend.await(() -> inner(list.getRefreshableView()).getCount() == 2);
        // The class list request carries the course id 77 and a filter of 2.
        JSONObject body = new JSONObject(sent("/ugc/curriculum/class/list").getString("body"));
        assertEquals(77, body.getLong("kid"));
        assertEquals(2, body.getInt("filter"));
    }

    @Test
    public void coursewarePagesArePickedAcrossCoursewares() throws Exception {
        TestBackend.reply(server, "/klian/ugc/curriculum/courseware/get",
                "{\"ret\":1,\"data\":{\"ent\":{\"info\":{\"courseware\":[{\"tiny\":\"http://127.0.0.1/b.jpg\",\"origin\":\"http://127.0.0.1/b.jpg\"}]}}}}");
        // The first courseware has its page in the JSON and the second has none, so the second one
        // has to be fetched.
        ArrayList<CourseWare> wares = new ArrayList<>();
        wares.add(new CourseWare().parse(new JSONObject("{\"kid\":77,\"lessonid\":1,\"name\":\"Lesson 1\","
                + "\"courseware\":[{\"tiny\":\"http://127.0.0.1/a.jpg\",\"origin\":\"http://127.0.0.1/a.jpg\"}]}")));
        wares.add(new CourseWare().parse(new JSONObject("{\"kid\":77,\"lessonid\":2,\"name\":\"Lesson 2\"}")));
        SelectCourseWareActivity.start(host, wares, null, 8, true, false, false);
        SelectCourseWareActivity screen = open(SelectCourseWareActivity.class);
        TextView title = screen.findViewById(R.id.navBar).findViewById(R.id.tvCenter);
        // The title starts with the first courseware's name.
        assertEquals("Lesson 1", title.getText().toString());

        // choosing the second courseware fetches its pages
        ListView wareList = ((cn.obvalia.talk.ui.course.detail.multiple.ordinary.CourseWareListView)
                screen.findViewById(R.id.courseWareList)).getListCourseWare();
        // Row 1 is Lesson 2, so the courseware request must carry lessonid 2, and the title
        // changes once the reply is handled.
        View row = wareList.getAdapter().getView(1, null, wareList);
        row.findViewById(R.id.rootView).performClick();
        // sent stays null until a courseware request is recorded, so this waits for the fetch.
        TestBackend.await(() -> sent("/ugc/curriculum/courseware/get") != null);
        assertEquals(2, new JSONObject(sent("/ugc/curriculum/courseware/get").getString("body")).getLong("lessonid"));
        TestBackend.await(() -> "Lesson 2".equals(title.getText().toString()));
    }
}
