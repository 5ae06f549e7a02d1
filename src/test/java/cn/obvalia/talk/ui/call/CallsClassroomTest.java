/*
 * Opens the call, replay, course-picture and classroom screens from a plain host activity, and
 * checks what they show and what they send to a local backend. The call monitor is process-wide,
 * so setUp and tearDown close any session it still holds, keeping one test's call out of the next.
 * Each screen is opened in two steps: a static start method records an Intent on the host, then
 * open() takes that Intent and builds the activity from it. sent() reads request bodies from the
 * server's log by path.
 */
package cn.obvalia.talk.ui.call;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.call.CallSession;
import cn.obvalia.talk.call.CallSession2;
import cn.obvalia.talk.call.CallState;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.LessonRecord;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.model.order.LessonOrder;
import cn.obvalia.talk.ui.course.classroom.ClassRoomActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A call to a teacher, a call's replay, its course pictures and the small-class room. */
@RunWith(RobolectricTestRunner.class)
public class CallsClassroomTest {
    private BackendServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(Files.createTempDirectory("calls").toFile());
        // Acts as the launcher whose started Intents open() reads back.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        CallSession running = ServiceLocator.getCallMonitor().getCurrentSession();
        // Closes a call left open by an earlier test, so getCurrentSession starts out null.
        if (running != null) {
            ServiceLocator.getCallMonitor().onSessionClosed(running);
        }
    }

    @After
    public void tearDown() {
        CallSession running = ServiceLocator.getCallMonitor().getCurrentSession();
        if (running != null) {
            ServiceLocator.getCallMonitor().onSessionClosed(running);
        }
        TestBackend.stop(server);
    }

    /**
     * Takes the host's next started Intent off the queue, fails unless it names cls, and builds
     * and sets up the activity from that Intent.
     */
    private <T extends Activity> T open(Class<T> cls) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Prefixes /klian and returns the parsed body of the first matching request, or null when
     * there is none.
     */
    private JSONObject sent(String path) throws Exception {
        for (JSONObject r : server.requests()) {
            if (r.getString("path").equals("/klian" + path)) {
                return new JSONObject(r.getString("body"));
            }
        }
        return null;
    }

    @Test
    public void callToATeacherShowsHimAndSendsTheCall() throws Exception {
        ServiceLocator.getPrefs().edit().putBoolean("audio_authority_dialog", true).apply();
        TeacherInfo teacher = new TeacherInfo().parse(new JSONObject("{\"id\":5,\"name\":\"Ann\"}"));
        // Course call type 2 to teacher 5, with no order. The call request must carry callee 5 and
        // calltype 2.
        CallNewActivity.startCourseCall(host, teacher, 2, null);
        CallNewActivity call = open(CallNewActivity.class);
        TestBackend.await(() -> {
            // The view may still be missing while the screen loads, so null is treated as not yet.
            TextView name = call.findViewById(R.id.tvNickname);
            return name != null && "Ann".contentEquals(name.getText());
        });
        TestBackend.await(() -> sent("/rtc/call") != null);
        assertEquals(5, sent("/rtc/call").getLong("callee"));
        assertEquals(2, sent("/rtc/call").getInt("calltype"));
    }

    @Test
    public void aCourseCallNearItsEndCountsDownItsLastMinuteUntilItsScreenCloses() throws Exception {
        ServiceLocator.getPrefs().edit().putBoolean("audio_authority_dialog", true).apply();
        // The call reply gives room 44. The course call below carries an order with left set to 1,
        // which the test expects as a one-minute countdown.
        TestBackend.reply(server, "/klian/rtc/call", "{\"ret\":1,\"data\":{\"room\":{\"id\":44},\"sdk\":{\"stype\":\"agora\"}}}");
        TestBackend.reply(server, "/klian/ugc/curriculum/detail", "{\"ret\":1,\"data\":{\"ent\":{\"info\":{\"title\":\"Course\"}},"
                + "\"ext\":{\"users\":[{\"id\":5,\"name\":\"Ann\"}]}}}");
        TeacherInfo teacher = new TeacherInfo().parse(new JSONObject("{\"id\":5,\"name\":\"Ann\"}"));
        CallNewActivity.startCourseCall(host, teacher, 3, new ClassOrder().fromJson(new JSONObject("{\"sid\":9,\"left\":1}")));
        ActivityController<CallNewActivity> screen = Robolectric.buildActivity(CallNewActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        CallSession2 session = (CallSession2) ServiceLocator.getCallMonitor().getCurrentSession();
        // The teacher can only join once the session waits for an answer; onUserJoined(5) then
        // makes teacher 5 join and starts the countdown.
        TestBackend.await(() -> session.getCallState() == CallState.kWaitingCallAnswer);
        session.onUserJoined(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView hangUp = screen.get().findViewById(R.id.tvHangUpCall);
        // After one idle second the label reads 01:00 or 00:59, depending on whether the first
        // tick has run yet.
        assertTrue(hangUp.getText().toString(), hangUp.getText().toString().matches("01:00|00:59"));

        // Destroying the screen and clearing the label makes any later tick visible. The label
        // staying empty after two more seconds shows that the countdown stopped with the screen.
        screen.pause().stop().destroy();
        hangUp.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("a closed screen's timer stops", "", hangUp.getText().toString());
    }

    @Test
    public void replayLoadsTheRoomAndPicturesOpenAtTheRecordedOne() throws Exception {
        LessonOrder order = new LessonOrder().parse(new JSONObject("{\"roomid\":44,\"user_info\":{\"id\":5,\"name\":\"Ann\"}}"));
        PlayBackActivity.open(host, order);
        open(PlayBackActivity.class);
        TestBackend.await(() -> sent("/order/videoinfo") != null);
        // The replay must ask for the video of room 44 from the order.
        assertEquals(44, sent("/order/videoinfo").getLong("roomid"));

        LessonRecord record = new LessonRecord();
        // The recorded text matches the second picture's URL, so the viewer opens at index 1 and
        // shows 2/2.
        record.setRecordText("http://127.0.0.1/b.jpg");
        ShowCoursePictureActivity.start(host, new ArrayList<>(Arrays.asList(
                new MediaInfo("http://127.0.0.1/a.jpg", "http://127.0.0.1/a.jpg"),
                new MediaInfo("http://127.0.0.1/b.jpg", "http://127.0.0.1/b.jpg"))), record);
        ShowCoursePictureActivity pictures = open(ShowCoursePictureActivity.class);
        assertEquals("2/2", ((TextView) pictures.findViewById(R.id.tvCount)).getText().toString());
        // Starting with an empty list and a null record must leave the open viewer as it was.
        ShowCoursePictureActivity.start(host, new ArrayList<>(), null);
        // Page index 0 is shown one-based, as 1 of 2.
        pictures.onPageSelected(0);
        assertEquals("an empty list opens nothing and leaves the open pictures", "1/2",
                ((TextView) pictures.findViewById(R.id.tvCount)).getText().toString());
    }

    @Test
    public void classRoomOpensWithTheLoadedLesson() throws Exception {
        TestBackend.reply(server, "/klian/ugc/curriculum/class/lesson/detail", "{\"ret\":1,\"data\":{\"ent\":{\"info\":{\"lessonid\":11,"
                + "\"roomid\":44,\"classid\":11,\"uid\":5,\"title\":\"Lesson one\"},\"suids\":[0]},\"ext\":{\"curriculum\":{\"title\":\"Course\"},\"users\":[{\"id\":5,\"name\":\"Ann\"}]}}}");
        // The lesson detail is fetched before the room opens, so the test waits for the start
        // Intent and then checks that the request named class 11.
        ClassRoomActivity.start(host, 11);
        TestBackend.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(11, sent("/ugc/curriculum/class/lesson/detail").getLong("classid"));
        ClassRoomActivity room = open(ClassRoomActivity.class);
        // The title comes from the loaded lesson, and may have more text after Lesson one.
        assertTrue(((TextView) room.findViewById(R.id.tvTitle)).getText().toString().startsWith("Lesson one"));
    }

    @Test
    public void classRoomOpensWhenTheLessonComesWithoutItsCourse() throws Exception {
        // Same reply without the ext curriculum entry; the room must still open and show the
        // lesson title.
        TestBackend.reply(server, "/klian/ugc/curriculum/class/lesson/detail", "{\"ret\":1,\"data\":{\"ent\":{\"info\":{\"lessonid\":11,"
                + "\"roomid\":44,\"classid\":11,\"uid\":5,\"title\":\"Lesson one\"},\"suids\":[0]},\"ext\":{\"users\":[{\"id\":5,\"name\":\"Ann\"}]}}}");
        ClassRoomActivity.start(host, 11);
        TestBackend.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        ClassRoomActivity room = open(ClassRoomActivity.class);
        assertTrue(((TextView) room.findViewById(R.id.tvTitle)).getText().toString().startsWith("Lesson one"));
    }

    @Test
    public void screensWithoutTheirDataClose() {
        // Built without extras, each screen finishes during create.
        assertTrue(Robolectric.buildActivity(PlayBackActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(ClassRoomActivity.class).create().get().isFinishing());
        // No running call and no teacher: nothing to show.
        assertTrue(Robolectric.buildActivity(CallNewActivity.class).create().get().isFinishing());
    }
}
