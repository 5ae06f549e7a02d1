/*
 * Runs the appointment screens against a local test backend started fresh in each test's temporary
 * folder. Each test opens a screen with Robolectric, drives its buttons or fields and waits for
 * asynchronous loads. It then checks toasts, finishing state, screen texts and the body of the
 * last request to a path through the body and sent helpers. The tests cover the audit check before
 * a teacher schedule opens, the reason rules on cancel and vacate, the official class tables, and
 * the share screen surviving recreation.
 */
package cn.obvalia.talk.ui.appointment;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.schedule.Lesson;
import cn.obvalia.talk.ui.appointment.kt.AppointmentActivity;
import cn.obvalia.talk.ui.appointment.kt.CancelAppointmentReasonActivity;
import cn.obvalia.talk.ui.appointment.kt.VacateAppointmentReasonActivity;
import cn.obvalia.talk.ui.utils.FormatUtils;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The schedule tables, my appointments, and the cancel / vacate reason screens. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentScreensTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The backend runs in the folder root itself rather than a subfolder.
        server = TestBackend.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Parses the body of the last request to path; Optional.get() throws when none was sent, so
     * callers wait on sent first.
     */
    private JSONObject body(String path) throws Exception {
        return new JSONObject(server.requests().stream().filter(r -> r.optString("path").equals(path))
                .reduce((a, b) -> b).get().getString("body"));
    }

    /**
     * Number of requests recorded for path, used both to wait for a load and to prove that none
     * was sent.
     */
    private long sent(String path) throws Exception {
        return server.requests().stream().filter(r -> r.optString("path").equals(path)).count();
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent lessonIntent(Class<?> type) throws Exception {
        // A lesson owned by user 5; the cancel test expects this uid back as owner.
        Lesson lesson = new Lesson().parse(new JSONObject("{\"uid\":5,\"stamp\":1000,\"occupy\":2}"));
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("schedule", lesson);
    }

    @Test
    public void teacherScheduleOpensOnlyForAuditedTeachersAndLoadsTheTable() throws Exception {
        Activity host = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        // The launching screen's load of my reservations is awaited before the schedule checks
        // begin.
        TestBackend.await(() -> sent("/klian/reserve/my") > 0);

        // privilege2 1 is refused: no screen starts and a non-empty toast is shown.
        TeacherInfo refused = new TeacherInfo().parse(new JSONObject("{\"privilege2\":1,\"user_info\":{\"id\":41}}"));
        OtherScheduleTableActivity.start(host, refused, 0);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);

        // Stubbed before the allowed teacher's table opens, with empty item and user lists.
        TestBackend.reply(server, "/klian/im/history/msgs", "{\"ret\":1,\"data\":{\"ent\":{\"items\":[]},\"ext\":{\"users\":[]}}}");
        // privilege2 0 lets the table open, and user id 42 must come back as teaid.
        TeacherInfo teacher = new TeacherInfo().parse(new JSONObject("{\"privilege2\":0,\"user_info\":{\"id\":42}}"));
        OtherScheduleTableActivity.start(host, teacher, 0);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The intent is built directly instead of through next, since it was already taken from
        // the started queue.
        open(OtherScheduleTableActivity.class, intent);
        TestBackend.await(() -> sent("/klian/reserve/pub/v2") > 0);
        assertEquals(42, body("/klian/reserve/pub/v2").getLong("teaid"));
    }

    @Test
    public void cancelNeedsAReasonAndSendsItAsTyped() throws Exception {
        Activity cancel = open(CancelAppointmentReasonActivity.class, lessonIntent(CancelAppointmentReasonActivity.class));
        // An empty comment is rejected with the hint toast, and no request is sent.
        cancel.findViewById(R.id.bnConfirm).performClick();
        assertEquals(cancel.getString(R.string.cancel_appointment_reason_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent("/klian/reserve/tryunsubscribe"));

        ((EditText) cancel.findViewById(R.id.etComment)).setText(" ill ");
        cancel.findViewById(R.id.bnConfirm).performClick();
        // The request is asynchronous; once it completes the screen finishes with RESULT_OK.
        TestBackend.await(cancel::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cancel).getResultCode());
        JSONObject body = body("/klian/reserve/tryunsubscribe");
        assertEquals(" ill ", body.getString("reason"));
        assertEquals(5, body.getLong("owner"));
    }

    @Test
    public void vacateShowsTheFeeAndRefusesAnEmptyReason() throws Exception {
        // The same fee reply goes to both vacate endpoints, so the test holds whichever one the
        // screen calls for this lesson.
        String fee = "{\"ret\":1,\"data\":{\"ent\":{\"fee\":1500}}}";
        TestBackend.reply(server, "/klian/ugc/curriculum/classroom/tea/try/vacate", fee);
        TestBackend.reply(server, "/klian/ugc/curriculum/section/tea/try/vacate", fee);
        Activity vacate = open(VacateAppointmentReasonActivity.class, lessonIntent(VacateAppointmentReasonActivity.class));
        TextView prompt = vacate.findViewById(R.id.tvPrompt);
        // The prompt is polled until it contains 1500 as formatted by FormatUtils.formatCents.
        TestBackend.await(() -> prompt.getText().toString().contains(FormatUtils.formatCents(1500)));
        // Confirming without a reason shows the hint toast, and the screen stays open.
        vacate.findViewById(R.id.bnConfirm).performClick();
        assertEquals(vacate.getString(R.string.vacate_appointment_reason_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(vacate.isFinishing());
    }

    @Test
    public void officialClassTablesShowTheTeacherTipsAndTheShareScreenOpens() throws Exception {
        // Course with kid 88, passed under the kid extra and expected back in the time table
        // request.
        Course course = new Course().parse(new JSONObject("{\"kid\":88}"));
        // The two tips come from ext.desccn and ext.descen of the time table reply.
        TestBackend.reply(server, "/klian/ugc/curriculum/section/time/table",
                "{\"ret\":1,\"data\":{\"ent\":{\"items\":[]},\"ext\":{\"desccn\":\"CN tip\",\"descen\":\"EN tip\"}}}");
        Activity table = open(OfficialClassScheduleTableActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OfficialClassScheduleTableActivity.class).putExtra("kid", course));
        TextView chinese = table.findViewById(R.id.tvChineseTeacherTip);
        TestBackend.await(() -> "CN tip".equals(chinese.getText().toString()));
        assertEquals("EN tip", ((TextView) table.findViewById(R.id.tvForeignTeacherTip)).getText().toString());
        assertEquals(88, body("/klian/ugc/curriculum/section/time/table").getLong("kid"));

        // The course table takes its tips from the chinese and foreign extras, so its texts are
        // set without any backend reply.
        Activity courseTable = open(OfficialCourseScheduleTableActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OfficialCourseScheduleTableActivity.class)
                        .putExtra("kid", course).putExtra("chinese", "CN").putExtra("foreign", "EN"));
        assertEquals("EN", ((TextView) courseTable.findViewById(R.id.tvForeignTeacherTip)).getText().toString());

        OfficialClassAppointmentShareActivity.start(table, course, new PictureContent("/tmp/a.png", "/tmp/b.png"));
        // recreate() destroys the share activity and rebuilds it from the same intent; it must not
        // be finishing afterwards.
        Activity share = Robolectric.buildActivity(OfficialClassAppointmentShareActivity.class,
                shadowOf(table).getNextStartedActivity()).setup().recreate().get();
        assertFalse("a recreated share page keeps its class", share.isFinishing());
    }
}
