/*
 * Starts each course type through CourseDetailActivity.start and checks that the launch intent
 * targets that type's own detail screen. openDetail registers one canned detail reply with the
 * type's value as ctype and builds the target screen from that intent. It then waits for the
 * detail request and for the course name to appear anywhere in the window. The official-course
 * test also follows the free trial entry to the screen it opens.
 */
package cn.obvalia.talk.ui.course.detail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.ui.course.detail.multiple.official.OfficialClassDetailActivity;
import cn.obvalia.talk.ui.course.detail.multiple.ordinary.ClassCourseDetailActivity;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseDetailActivity;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseFreeTrialActivity;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.course.detail.single.singleclass.SingleClassDetailActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each course type opens its own detail screen, which loads the course's detail from the backend
 * and shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseDetailsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test means the detail request that openDetail waits for can only come
        // from the current test.
        server = TestBackend.start(tmp.newFolder("backend"));
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /** Opens the course the way the app does and waits until its detail is on screen. */
    private Activity openDetail(CourseType type, Class<? extends Activity> expected, String entFields) throws Exception {
        // entFields is spliced in after info inside ent. Callers therefore add extra ent fields by
        // passing text that begins with a comma, or pass an empty string for none.
        TestBackend.reply(server, "/klian/ugc/curriculum/detail",
                "{\"ret\":1,\"data\":{\"ent\":{\"info\":{\"kid\":77,\"uid\":501,\"name\":\"Phonics for kids\",\"ctype\":"
                        + type.getValue() + ",\"price\":1000}" + entFields + "},\"ext\":{\"users\":[{\"id\":501,\"name\":\"Tina\"}],"
                        + "\"userscore\":[{\"uid\":501,\"score\":4.5}]}}}");
        // A new host for each call means getNextStartedActivity sees only the start made below.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CourseDetailState state = new CourseDetailState();
        state.courseType = cn.obvalia.talk.course.HomeModuleType.kAppLogic;
        CourseDetailActivity.start(host, new Course(77, type), state);
        // The start call only records the intent, so it is read back and used to build the
        // expected screen by hand.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, intent).setup().get();
        // Returns at the first recorded detail request, and is true only if that request's kid is
        // 77.
        TestBackend.await(() -> {
            for (JSONObject request : server.requests()) {
                if (request.getString("path").equals("/klian/ugc/curriculum/detail")) {
                    return new JSONObject(request.getString("body")).getLong("kid") == 77;
                }
            }
            return false;
        });
        // The name is searched across every text view in the window, so the check holds wherever
        // the screen places it.
        TestBackend.await(() -> shows(screen.getWindow().getDecorView(), "Phonics for kids"));
        return screen;
    }

    /**
     * Searches depth-first. It is true if this view or any view below it is a TextView whose text
     * contains the given text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void ordinaryCourse() throws Exception {
        openDetail(CourseType.kOrdinary, CourseDetailActivity.class, "");
    }

    @Test
    public void officialCourseOffersAFreeTrial() throws Exception {
        // auditiontype 2 is passed as an extra ent field. The free trial entry must then open
        // OfficialCourseFreeTrialActivity with course_id 77.
        Activity screen = openDetail(CourseType.kOfficial, OfficialCourseDetailActivity.class, ",\"auditiontype\":2");
        screen.findViewById(R.id.vgFreeTrial).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(OfficialCourseFreeTrialActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(77, next.getLongExtra("course_id", 0));
    }

    @Test
    public void singleClass() throws Exception {
        openDetail(CourseType.kSingleClass, SingleClassDetailActivity.class, "");
    }

    @Test
    public void ordinaryClass() throws Exception {
        openDetail(CourseType.kOrdinaryClass, ClassCourseDetailActivity.class, "");
    }

    @Test
    public void officialClass() throws Exception {
        openDetail(CourseType.kOfficialClass, OfficialClassDetailActivity.class, "");
    }
}
