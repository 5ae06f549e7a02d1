/*
 * Drives the course screens through their static start methods against a local backend server that
 * is started for each test in a temporary folder. Each test then checks what a screen lists, what
 * it returns as its result intent and what it sends. Canned replies are registered with
 * TestBackend.reply before a screen opens, and TestBackend.await polls for the loads that finish
 * later. The helpers read state back: list finds the first list view of a screen and count its
 * data rows, while sent and body search the requests the server has recorded, whose paths carry a
 * "/klian" prefix that the helpers add.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.Arrays;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.classroom.rtc.LessonRoom;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.GroupBuyInfo;
import cn.obvalia.talk.course.GroupInfo;
import cn.obvalia.talk.curriculum.query.CurriculumDurationRequest;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.mycourse.MyCourseActivity;
import standin.backend.BackendServer;

import static cn.obvalia.talk.ui.album.Screens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The course screens, opened the way the app opens them, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoursesTest {
    /**
     * Each test gets a fresh folder, so files the backend writes do not carry over from one test
     * to the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    /**
     * Serves as the caller for every start method, and the tests fetch the screens it starts via
     * next(host).
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // The server is started here and stopped in tearDown, so each test begins with its own
        // server and its own record of requests.
        server = TestBackend.start(folder.newFolder("backend"));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Searches the view tree depth-first. It returns the view itself if it is a list, otherwise
     * the first list found among its children in order, or null when there is none. On a screen
     * with several lists this always picks the first one in layout order.
     */
    private static AbsListView list(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = list(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Counts the data rows of the screen's first list. A HeaderViewListAdapter is unwrapped first,
     * because its count would include header and footer rows. A list with no adapter yet counts as
     * 0, which lets await loops poll before the data arrives.
     */
    private static int count(Activity activity) {
        ListAdapter adapter = list(activity.findViewById(android.R.id.content)).getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * True once the server has recorded any request to the path. The recorded paths carry the
     * "/klian" prefix, so callers pass the path without it. It is used with assertTrue to prove a
     * request was made, or with assertFalse to prove that validation stopped it.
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
     * Parses the body of the first recorded request to the path, so when one path is requested
     * several times the earliest request is checked. Fails the test with an AssertionError when
     * there is no such request.
     */
    private JSONObject body(String path) throws Exception {
        for (JSONObject r : server.requests()) {
            if (r.getString("path").equals("/klian" + path)) {
                return new JSONObject(r.getString("body"));
            }
        }
        throw new AssertionError("no request " + path);
    }

    @Test
    public void categoryFlow() throws Exception {
        // The reply holds two categories: 10 with subcategories 101 and 102, and 11 with 111.
        // These give the row counts asserted below.
        TestBackend.reply(server, "/klian/ugc/curriculum/catelist", "{\"ret\":1,\"data\":{\"ent\":{\"list\":["
                + "{\"ccid\":10,\"title\":\"Speaking\",\"subCategorys\":[{\"csid\":101,\"title\":\"Daily\"},{\"csid\":102,\"title\":\"Travel\"}]},"
                + "{\"ccid\":11,\"title\":\"Exams\",\"subCategorys\":[{\"csid\":111,\"title\":\"IELTS\"}]}]},"
                + "\"ext\":{\"durations\":[30,60]}}}");
        CourseCategorySelectActivity.start(host, new CurriculumDurationRequest("/ugc/curriculum/catelist"), 1);
        final Activity select = next(host);
        // The list fills only after the reply arrives, so the count is polled rather than asserted
        // at once.
        TestBackend.await(() -> count(select) == 2);
        ListView categories = (ListView) list(select.findViewById(android.R.id.content));
        // Position 1 is the second category, so the result intent must carry its ccid, 11.
        categories.performItemClick(null, 1, 1);
        assertEquals(11, shadowOf(select).getResultIntent().getIntExtra("category", -1));

        // Category 10 has two subcategories, and position 1 is Travel, csid 102. The count is
        // asserted at once, with no wait on the backend.
        SubCategorySelectActivity.start(host, 2, 10);
        Activity subSelect = next(host);
        assertEquals(2, count(subSelect));
        ((ListView) list(subSelect.findViewById(android.R.id.content))).performItemClick(null, 1, 1);
        assertEquals(102, shadowOf(subSelect).getResultIntent().getIntExtra("sub_category", -1));

        SubCategoryListActivity.start(host, 10);
        assertEquals(2, count(next(host)));

        // The "more" grid opens the detail page of the tapped category.
        CategoryMoreActivity.start(host, new ArrayList<>(Arrays.asList(10, 11)));
        Activity more = next(host);
        assertEquals(2, count(more));
        AbsListView grid = list(more.findViewById(android.R.id.content));
        // The row view for position 0, category 10, is built from the adapter and clicked
        // directly, and the screen it opens is fetched with more as its caller.
        grid.getAdapter().getView(0, null, grid).performClick();
        Activity detail = next(more);
        assertEquals(CategoryDetailActivity.class, detail.getClass());
        assertFalse(detail.isFinishing());

        // An unknown category gives no screen.
        SubCategorySelectActivity.start(host, 2, 99);
        assertTrue(next(host).isFinishing());
    }

    @Test
    public void drawback() throws Exception {
        // The amount 1234 is expected on the tip as 12.34, that is, divided by 100.
        TestBackend.reply(server, "/klian/ugc/curriculum/refund/amount/query", "{\"ret\":1,\"data\":{\"ent\":{\"amount\":1234,\"coupon\":0}}}");
        CourseDrawbackActivity.start(host, 77);
        Activity activity = next(host);
        TextView tip = activity.findViewById(R.id.tvRefundTip);
        TestBackend.await(() -> tip.getText().toString().contains("12.34"));
        // The refund query carries the sid passed to start, 77.
        assertEquals(77, body("/ugc/curriculum/refund/amount/query").getLong("sid"));

        Button confirm = activity.findViewById(R.id.bnConfirm);
        EditText comment = activity.findViewById(R.id.etComment);
        // No reason, then a reason too short: only a tip, nothing sent.
        confirm.performClick();
        comment.setText("too short a reason");
        confirm.performClick();
        // Only the latest toast is checked, the one from the four-word reason, and it must contain
        // 11.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("11"));
        assertFalse(sent("/ugc/curriculum/applyrefund"));

        // Fifteen words pass the check. The refund request then carries the same sid and a version
        // of 1.
        comment.setText("one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen");
        confirm.performClick();
        TestBackend.await(() -> sent("/ugc/curriculum/applyrefund"));
        JSONObject refund = body("/ugc/curriculum/applyrefund");
        assertEquals(77, refund.getLong("sid"));
        assertEquals(1, refund.getInt("version"));
    }

    @Test
    public void createInputs() throws Exception {
        // The array gives three lengths, and row 2 is 90, which comes back as time_length. The
        // other arguments are not checked here.
        CourseTimeLengthActivity.start(host, new int[]{30, 60, 90}, 60, 1, 3);
        Activity lengths = next(host);
        assertEquals(3, count(lengths));
        AbsListView rows = list(lengths.findViewById(android.R.id.content));
        rows.getAdapter().getView(2, null, rows).performClick();
        assertEquals(90, shadowOf(lengths).getResultIntent().getIntExtra("time_length", 0));

        // Two titles give two rows, and the add button appends one more, making three.
        CourseClassInputActivity.start(host, new JSONArray("[{\"title\":\"Intro\"},{\"title\":\"Verbs\"}]"), 4);
        Activity input = next(host);
        assertEquals(2, count(input));
        input.findViewById(R.id.btnAddClass).performClick();
        assertEquals(3, count(input));

        MediaInfo photo = new MediaInfo("tiny", "origin");
        // The same MediaInfo passed twice still gives two rows, so duplicates are not merged.
        CoursePhotoActivity.start(host, new ArrayList<>(Arrays.asList(photo, photo)), "Photos");
        Activity photos = next(host);
        assertEquals(2, count(photos));
    }

    @Test
    public void courseLists() throws Exception {
        // Both replies are registered before either screen opens. The star-class reply has two
        // items by user 5, whose name is supplied in ext.users.
        TestBackend.reply(server, "/klian/ugc/curriculum/star/class", "{\"ret\":1,\"data\":{\"ent\":{\"items\":["
                + "{\"kid\":1,\"uid\":5,\"title\":\"Small class A\"},{\"kid\":2,\"uid\":5,\"title\":\"Small class B\"}]},"
                + "\"ext\":{\"users\":[{\"id\":5,\"name\":\"Tom\"}]}}}");
        TestBackend.reply(server, "/klian/ugc/curriculum/group/list", "{\"ret\":1,\"data\":{\"ent\":{\"items\":["
                + "{\"gtype\":\"g1\",\"title\":\"Group one\"},{\"gtype\":\"g2\",\"title\":\"Group two\"},{\"gtype\":\"g3\",\"title\":\"Group three\"}]}}}");
        // StarClassActivity is built directly instead of being started from host.
        Activity star = Robolectric.buildActivity(StarClassActivity.class).setup().get();
        TestBackend.await(() -> count(star) == 2);

        LessonGroupAllActivity.start(host);
        Activity groups = next(host);
        TestBackend.await(() -> count(groups) == 3);
    }

    @Test
    public void memberCourseLists() throws Exception {
        TestBackend.reply(server, "/klian/ugc/curriculum/get", "{\"ret\":1,\"data\":{\"ent\":{\"items\":["
                + "{\"kid\":1,\"uid\":5,\"title\":\"A\"},{\"kid\":2,\"uid\":5,\"title\":\"B\"}]},"
                + "\"ext\":{\"users\":[{\"id\":5,\"name\":\"Tom\"}]}}}");
        // owner must be 5, the id of the GroupMember wrapped by the TeacherInfo.
        ServicerCourseActivity.start(host, new TeacherInfo(new GroupMember(5, "Tom", "", "", 1)));
        Activity servicer = next(host);
        TestBackend.await(() -> count(servicer) == 2);
        assertEquals(5, body("/ugc/curriculum/get").getLong("owner"));

        OtherPurchasedCourseActivity.start(host, new GroupMember(8), 3);
        Activity other = next(host);
        // The count 3 passed to start appears at the end of the left title as (3).
        assertTrue(((TextView) other.findViewById(R.id.tvLeft)).getText().toString().endsWith("(3)"));
        // No reply is registered for buylist, so only the sending of the request is checked.
        TestBackend.await(() -> sent("/ugc/curriculum/buylist"));

        CourseStudentActivity.start(host, new Course(42, CourseType.kOrdinary));
        next(host);
        TestBackend.await(() -> sent("/ugc/curriculum/buyone"));
        // kid comes from the Course built with id 42.
        assertEquals(42, body("/ugc/curriculum/buyone").getLong("kid"));

        LessonGroupDetailActivity.start(host, new GroupInfo("g1"));
        next(host);
        // Opening a group's detail must query group/have, and only the sending is checked.
        TestBackend.await(() -> sent("/ugc/curriculum/group/have"));
    }

    @Test
    public void myCourses() throws Exception {
        TestBackend.reply(server, "/klian/ugc/curriculum/get", "{\"ret\":1,\"data\":{\"ent\":{\"items\":["
                + "{\"kid\":1,\"uid\":5,\"title\":\"A\"},{\"kid\":2,\"uid\":5,\"title\":\"B\"}]}}}");
        // This reply uses the same /ugc/curriculum/get path as the servicer list and has two
        // items.
        MyCreatedCourseActivity.start(host);
        Activity created = next(host);
        TestBackend.await(() -> count(created) == 2);

        MyConcernedCourseActivity.start(host);
        assertFalse(next(host).isFinishing());
        Robolectric.buildActivity(MyCourseActivity.class).setup();
        // Building the my-course screen must send both /ugc/curriculum/buylist and /reserve/my,
        // and the wait covers both whatever order they arrive in.
        TestBackend.await(() -> sent("/ugc/curriculum/buylist") && sent("/reserve/my"));
    }

    @Test
    public void createClassAndShare() throws Exception {
        // 7 and 8 reappear in the class/set body as kid and priceid. The values 1800 and 5 are not
        // checked here.
        CreateCourseClassActivity.start(host, 7, 8, 1800, 5);
        Activity create = next(host);
        // No name: a hint and no request.
        create.findViewById(R.id.bnNext).performClick();
        assertFalse(sent("/ugc/curriculum/class/set"));
        // The reply is registered only after the empty-name click, which works because that click
        // sent nothing. It returns class 30 with two lessons.
        TestBackend.reply(server, "/klian/ugc/curriculum/class/set", "{\"ret\":1,\"data\":{\"ent\":{\"cinfo\":"
                + "{\"classid\":30,\"kid\":7,\"name\":\"Morning\"},\"lessons\":[{\"lessonid\":1,\"classid\":30},{\"lessonid\":2,\"classid\":30}]}}}");
        ((EditText) create.findViewById(R.id.etInput)).setText("Morning");
        create.findViewById(R.id.bnNext).performClick();
        // The next page opens only after class/set has replied, so the test waits for the started
        // intent before reading the request.
        TestBackend.await(() -> shadowOf(create).peekNextStartedActivity() != null);
        JSONObject set = body("/ugc/curriculum/class/set");
        assertEquals(7, set.getLong("kid"));
        assertEquals("Morning", set.getString("name"));
        assertEquals(8, set.getLong("priceid"));
        Activity times = next(create);
        // The times page shows the entered class name and the two lessons from the reply.
        assertEquals("Morning", ((TextView) times.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(2, count(times));
        // Lessons without a time: the page stays open.
        times.findViewById(R.id.vgRight).performClick();
        assertFalse(times.isFinishing());

        // With a null course and kOrdinaryCourse, the page shows the create title.
        CourseCreateActivity.start(host, null, CourseCreateActivity.CreateType.kOrdinaryCourse, 6);
        Activity newCourse = next(host);
        assertEquals(newCourse.getString(R.string.my_course_create_title),
                ((TextView) newCourse.findViewById(R.id.tvLeft)).getText().toString());

        Course course = new Course(7, CourseType.kOrdinary);
        course.setTeacher(new GroupMember(5, "Tom", "", "", 1));
        // groupleftcn 2 is formatted into the invite string, so the count text must equal
        // course_group_invite_left filled with 2.
        GroupBuyInfo group = new GroupBuyInfo().fromJson(new JSONObject("{\"groupid\":3,\"kid\":7,\"groupleftcn\":2}"));
        CourseGroupBuyShareActivity.start(host, course, group, 7);
        Activity share = next(host);
        assertEquals(share.getString(R.string.course_group_invite_left, 2),
                ((TextView) share.findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void lessonTimesAreLoadedSetOnTheServerAndReturned() throws Exception {
        // appType is a static field reached by reflection. It is set to 2 for this test and
        // restored in finally, so later tests see the value they started with.
        Field appType = BaseApplication.class.getDeclaredField("appType");
        appType.setAccessible(true);
        int before = appType.getInt(null);
        appType.setInt(null, 2);
        try {
            TestBackend.reply(server, "/klian/ugc/curriculum/class/lesson/list", "{\"ret\":1,\"data\":{\"ent\":{\"items\":["
                    + "{\"lessonid\":1,\"classid\":30,\"title\":\"Intro\"},{\"lessonid\":2,\"classid\":30,\"title\":\"Verbs\"}]}}}");
            // The class list passes no lessons: they are loaded before the page opens.
            CreateCourseClassLessonTimeActivity.start(host, 7, 30, "Morning", 1800, null, 1007);
            // The lessons are loaded before the page starts, so the wait is on the host's started
            // intent. The lesson list request asks for a limit of 50.
            TestBackend.await(() -> shadowOf(host).peekNextStartedActivity() != null);
            assertEquals(50, body("/ugc/curriculum/class/lesson/list").getInt("limit"));
            Activity times = next(host);
            AbsListView rows = list(times.findViewById(android.R.id.content));
            View row = rows.getAdapter().getView(0, null, rows);
            assertEquals("Intro", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

            // Tapping the time opens a dialog. Confirming it must both send the time and store it
            // on the adapter's LessonRoom, so the wait covers both.
            row.findViewById(R.id.tvTime).performClick();
            TestBackend.await(() -> ShadowDialog.getLatestDialog() != null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestBackend.await(() -> sent("/ugc/curriculum/class/lesson/set/time")
                    && ((LessonRoom) rows.getAdapter().getItem(0)).getBeginTs() != 0);
            JSONObject set = body("/ugc/curriculum/class/lesson/set/time");
            assertEquals(7, set.getLong("kid"));
            assertEquals(1, set.getLong("lessonid"));
            // begints is in seconds, so it is scaled by 1000 and may be at most two minutes before
            // now. For example, a begin of now minus 60 seconds passes.
            long begin = set.getLong("begints");
            assertTrue(begin * 1000 >= System.currentTimeMillis() - 120000);

            // Back returns the lessons with the time set, the end one lesson length later.
            times.onBackPressed();
            // 1800 is the lesson length passed to start, so a begin of 1000 gives an end of 2800.
            // The class id 30 is returned alongside the lessons.
            Intent result = shadowOf(times).getResultIntent();
            LessonRoom first = ((ArrayList<LessonRoom>) result.getSerializableExtra("result_lesson")).get(0);
            assertEquals(begin, first.getBeginTs());
            assertEquals(begin + 1800, first.getEndTs());
            assertEquals(30, result.getLongExtra("result_class_id", 0));
        } finally {
            // This runs even when an assertion above fails.
            appType.setInt(null, before);
        }
    }
}
