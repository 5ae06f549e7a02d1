/*
 * Drives the rating screens under Robolectric against a local test backend, checking both what
 * they display and the JSON bodies they post. Each test starts a backend in a fresh temporary
 * folder and a bare host activity. It launches a screen from the host through the screen's static
 * start or open method and picks the launched screen up with next. Requests are read back with
 * sent by path, usually after waiting for the screen to finish, because the post and the finish
 * happen after the click returns. Canned replies are registered with TestBackend.reply before the
 * screen that requests them is opened.
 */
package cn.obvalia.talk.ui.rating;

import android.app.Activity;
import android.widget.EditText;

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

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.model.order.LessonOrder;
import cn.obvalia.talk.net.GroupMember;
import standin.backend.BackendServer;

import static cn.obvalia.talk.ui.album.Screens.next;
import static cn.obvalia.talk.ui.album.Screens.sent;
import static cn.obvalia.talk.ui.album.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rating a finished lesson and replying to a rating. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    /**
     * The rule makes a new temporary directory for each test and deletes it afterwards, so each
     * backend starts with no requests or replies recorded by an earlier test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.newFolder("backend"));
        // The host is a plain Activity with no screen of its own; it only serves as the context
        // the screens under test are launched from.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stopping the backend after every test keeps its server from outliving the temporary
        // folder it was started in.
        TestBackend.stop(server);
    }

    @Test
    public void ratingShowsTheOrderAndPostsTheRating() throws Exception {
        // The order carries order_id 31 and the other party's id 77, named Ann; those two ids come
        // back below as order_id and user_receiver in the posted rating.
        LessonOrder order = new LessonOrder().parse(new JSONObject("{\"order_id\":31,\"duration\":600,"
                + "\"isfollowed\":true,\"user_info\":{\"id\":77,\"name\":\"Ann\"}}"));
        RatingActivity.start(host, order, "test");
        final Activity rating = next(host);
        assertTrue(shows(rating, "(Ann)"));

        ((EditText) rating.findViewById(R.id.etComment)).setText("  Great lesson ");
        rating.findViewById(R.id.bnConfirm).performClick();
        // await is needed because the post and the finish happen asynchronously; once the screen
        // is finishing, the comment request has been recorded and can be read.
        TestBackend.await(rating::isFinishing);
        JSONObject body = new JSONObject(sent(server, "/klian/comment/post").getString("body"));
        assertEquals(31, body.getLong("order_id"));
        assertEquals(77, body.getLong("user_receiver"));
        // The comment was typed as "  Great lesson " with spaces around it, so this shows the text
        // is trimmed before it is sent.
        assertEquals("Great lesson", body.getString("text"));
    }

    @Test
    public void replySendsOnlyTypedText() throws Exception {
        ReplyActivity.start(host, 31);
        ReplyActivity reply = (ReplyActivity) next(host);

        // With the reply field still empty, the send action must show the hint toast and post
        // nothing; sent returns null when no request for that path was recorded.
        reply.onNavBarRightViewClick();
        assertEquals(reply.getString(R.string.hint_input_something), ShadowToast.getTextOfLatestToast());
        assertNull(sent(server, "/klian/comment/reply"));

        ((EditText) reply.findViewById(R.id.etReply)).setText("Thank you");
        reply.onNavBarRightViewClick();
        TestBackend.await(reply::isFinishing);
        JSONObject body = new JSONObject(sent(server, "/klian/comment/reply").getString("body"));
        // The reply endpoint uses its own key names, orderid and replycont, rather than the
        // order_id and text of the rating post.
        assertEquals(31, body.getLong("orderid"));
        assertEquals("Thank you", body.getString("replycont"));
    }

    @Test
    public void adviceShowsPaymentAndSendsTheRemark() throws Exception {
        // The history endpoint gets a successful reply with no entries and no users, so any
        // history request the advice screen makes is answered.
        TestBackend.reply(server, "/klian/im/history/msgs", "{\"ret\":1,\"data\":{\"ent\":{},\"ext\":{\"users\":[]}}}");
        LessonOrder order = new LessonOrder().parse(new JSONObject("{\"order_id\":31,\"payment\":12.5,"
                + "\"isfollowed\":true,\"user_info\":{\"id\":77,\"name\":\"Ann\"}}"));
        AdviceActivity.open(host, order, "test");
        final Activity advice = next(host);
        // The payment 12.5 from the order JSON is shown as written.
        assertTrue(shows(advice, "12.5"));

        // Empty advice sends nothing.
        advice.findViewById(R.id.bnConfirm).performClick();
        // This check runs right after the click without waiting, so it holds only because the
        // empty-text case is rejected before any request goes out.
        assertNull(sent(server, "/klian/comment/teacher/remark"));

        ((EditText) advice.findViewById(R.id.etComment)).setText("Speak slower");
        advice.findViewById(R.id.bnConfirm).performClick();
        TestBackend.await(advice::isFinishing);
        JSONObject body = new JSONObject(sent(server, "/klian/comment/teacher/remark").getString("body"));
        assertEquals(31, body.getLong("orderid"));
        assertEquals("Speak slower", body.getString("remark"));
    }

    @Test
    public void teacherRatingsListReceivedComments() throws Exception {
        // One received comment from Bo, with score 5 and the text Clear voice; more is 0, so no
        // further page is offered.
        TestBackend.reply(server, "/klian/comment/getotherrecvcomments", "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"poster\":"
                + "{\"id\":5,\"name\":\"Bo\"},\"score\":5,\"text\":\"Clear voice\"}],\"more\":0}}}");
        // The score list is empty, so only the comments fetched from the backend fill the screen.
        java.util.ArrayList<cn.obvalia.talk.model.order.SubjectScore> scores = new java.util.ArrayList<>();
        TeacherInfo owner = new TeacherInfo(new GroupMember().fromJson(new JSONObject("{\"id\":77,\"name\":\"Ann\"}")));
        RatingDetailForTeacherActivity.start(host, scores, owner);
        final Activity ratings = next(host);
        TestBackend.await(() -> shows(ratings, "Clear voice"));
        // The comments are requested for the owner, so user_id is 77, taken from the teacher's
        // member JSON.
        assertEquals(77, new JSONObject(sent(server, "/klian/comment/getotherrecvcomments").getString("body")).getLong("user_id"));
    }

    @Test
    public void lessonRatingsShowTheCourseScoresAndItsComments() throws Exception {
        TestBackend.reply(server, "/klian/comment/getotherrecvcomments", "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"poster\":"
                + "{\"id\":5,\"name\":\"Bo\"},\"score\":5,\"text\":\"Lively lesson\"}],\"more\":0}}}");
        // As the course detail screens build it from their detail reply: ent.info, ext.users[0], ent.score.
        JSONObject ent = new JSONObject("{\"info\":{\"kid\":12,\"uid\":77,\"title\":\"Tea English\",\"scorecn\":4,"
                + "\"score\":18},\"score\":{\"sepscores\":[{\"name\":\"Pronunciation\",\"score\":4.5,\"avgscore\":4.2}]}}");
        // The course fields come from ent.info: kid 12 is sent back below as kid, and uid 77
        // matches the teacher set on the next line.
        cn.obvalia.talk.course.Course course = new cn.obvalia.talk.course.Course().parse(ent.optJSONObject("info"));
        course.setTeacher(new GroupMember().fromJson(new JSONObject("{\"id\":77,\"name\":\"Ann\"}")));
        course.parseSegmentScores(ent.optJSONObject("score"));
        RatingDetailForLessonActivity.start(host, course, "Lesson ratings");
        final Activity ratings = next(host);
        assertTrue(shows(ratings, "Pronunciation"));
        // The sub-score 4.5 is shown with two decimals and a unit, as "4.50 points".
        assertTrue(shows(ratings, "4.50 points"));
        TestBackend.await(() -> shows(ratings, "Lively lesson"));
        JSONObject body = new JSONObject(sent(server, "/klian/comment/getotherrecvcomments").getString("body"));
        assertEquals(77, body.getLong("user_id"));
        assertEquals(12, body.getLong("kid"));
    }

    @Test
    public void checkInShareScreens() throws Exception {
        TestBackend.reply(server, "/klian/sign/getreplenish", "{\"ret\":1,\"data\":{\"ent\":{\"lost\":0,\"cost\":100,\"fcn\":3}}}");
        CheckInShareRecordActivity.open(host);
        CheckInShareRecordActivity record = (CheckInShareRecordActivity) next(host);
        // Nothing to make up: a toast, no dialog.
        record.onNavBarRightViewClick();
        // The toast follows the replenish reply, so the test waits for it before reading its text.
        TestBackend.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(record.getString(R.string.my_activity_buy_check_in_good), ShadowToast.getTextOfLatestToast());

        CheckInShareSuccessActivity.open(host);
        Activity success = next(host);
        assertTrue(shows(success, success.getString(R.string.rating_share_check_in)));
        // The success screen hosts a CheckInShareFragment in its fragment container.
        assertTrue(((android.support.v4.app.FragmentActivity) success).getSupportFragmentManager()
                .findFragmentById(R.id.flFragmentContainer) instanceof CheckInShareFragment);
    }

    @Test
    public void checkInShareLeftBeforeItsAwardArrivesDoesNotCrash() throws Exception {
        // The award reply has an empty url and an award of 250; the empty string is still
        // non-null, which the wait at the end relies on.
        TestBackend.reply(server, "/klian/sign/learn/picture/get", "{\"ret\":1,\"data\":{\"ent\":{\"url\":\"\",\"award\":250}}}");
        // Started only, so the picture request is out and its answer not yet handled.
        android.support.v4.app.FragmentManager fragments = Robolectric.buildActivity(CheckInShareSuccessActivity.class)
                .create().start().get().getSupportFragmentManager();
        CheckInShareFragment share = (CheckInShareFragment) fragments.findFragmentById(R.id.flFragmentContainer);
        // pictureUrl is private, so it is read by reflection; when it turns non-null, the picture
        // reply has reached the fragment.
        java.lang.reflect.Field pictureUrl = CheckInShareFragment.class.getDeclaredField("pictureUrl");
        pictureUrl.setAccessible(true);
        // commitNow removes the fragment at once, so the reply is handled by a fragment that is no
        // longer attached; the test passes as long as that handling throws nothing.
        fragments.beginTransaction().remove(share).commitNow();
        TestBackend.await(() -> pictureUrl.get(share) != null);
    }
}
