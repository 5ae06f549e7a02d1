/*
 * Walks the live room screens against canned backend replies. An audience member logs in, opens a
 * room from its detail screen, joins the player, receives pushed control messages and opens the
 * member list; an anchor enters, edits and shares an own room; the playback, schedule and income
 * screens show their data; and sharing a room without a teacher closes at once. Every screen built
 * through open is kept in opened and torn down in reverse order in tearDown, and setUp logs out
 * any account a previous test left, so each test starts as a guest. Requests are checked by
 * reading the bodies the backend recorded for each path.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import cn.cydevex.net.TestBackend;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.broadcast.LessonItem;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.widget.TextInputView;
import cn.telnevia.push.manager.PushManager;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A live room: its detail, the audience player, the anchor screen, member list, edit, share and playback. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {
    /**
     * Room lid 7 owned by uid 5, with livecn 12, price 500, category 3 with scategory Music, and
     * one entry in lessions with lessionid 3; tests change uid with replace or put to make the
     * room the user's own or someone else's.
     */
    private static final String INFO = "{\"lid\":7,\"uid\":5,\"title\":\"Talk\",\"state\":1,\"livecn\":12,\"price\":500,"
            + "\"category\":3,\"scategory\":\"Music\",\"lessions\":[{\"lessionid\":3,\"title\":\"L1\",\"duration\":60}]}";
    private BackendServer server;
    private Activity host;
    /**
     * Controllers of the screens opened in one test, in opening order, so tearDown can close them
     * last-opened first.
     */
    private final ArrayList<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(Files.createTempDirectory("live-room").toFile());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The account is a process-wide singleton: every test starts as a guest.
        if (!ServiceLocator.getHttpClient().isGuest()) {
            ServiceLocator.getHttpClient().logoutNow();
        }
    }

    @After
    public void tearDown() {
        // Closing the screens leaves their rooms, which the app keeps in one room manager.
        for (int i = opened.size() - 1; i >= 0; i--) {
            // Reverse order closes each screen before the screen it was opened from.
            opened.get(i).pause().stop().destroy();
        }
        TestBackend.stop(server);
    }

    /**
     * Asserts that the next intent started from the given activity targets cls, then builds and
     * sets up that screen and records its controller for tearDown; it throws when nothing was
     * started.
     */
    private <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Returns the parsed body of the first recorded request to the path with the /klian prefix, or
     * null when it was never requested.
     */
    private JSONObject sent(String path) throws Exception {
        for (JSONObject r : server.requests()) {
            if (r.getString("path").equals("/klian" + path)) {
                return new JSONObject(r.getString("body"));
            }
        }
        return null;
    }

    /**
     * Parses INFO with uid replaced and attaches a teacher whose id equals that uid, so room(0)
     * gives an own room and room(5) the room of uid 5.
     */
    private static RoomInfo room(long uid) throws Exception {
        RoomInfo room = new RoomInfo().parse(new JSONObject(INFO).put("uid", uid));
        room.setTeacher(new TeacherInfo().parse(new JSONObject("{\"id\":" + uid + ",\"name\":\"Ann\"}")));
        return room;
    }

    @Test
    public void audienceOpensALiveRoomFromItsDetailAndSeesItsMembers() throws Exception {
        TestBackend.reply(server, "/klian/ugc/livecast/get/info", "{\"ret\":1,\"data\":{\"ent\":{\"enroll\":1,\"info\":" + INFO
                + "},\"ext\":{\"users\":[{\"id\":5,\"name\":\"Ann\"}]}}}");
        TestBackend.reply(server, "/klian/ugc/livecast/enter", "{\"ret\":1,\"data\":{\"ent\":{\"info\":" + INFO + "}}}");
        TestBackend.reply(server, "/klian/ugc/livecast/get/livers",
                "{\"ret\":1,\"data\":{\"ent\":{\"items\":[{\"uid\":8},{\"uid\":9}]},\"ext\":{\"users\":[{\"id\":8,\"name\":\"Bo\"},{\"id\":9,\"name\":\"Cy\"}]}}}");

        // A one-element array lets the login callback set the flag, since a lambda can only
        // capture effectively final locals.
        boolean[] loggedIn = {false};
        // The mid 1001 in this login reply matches the mid in the push payload sent later in this
        // test.
        TestBackend.reply(server, "/klian/account/login", "{\"ret\":1,\"data\":{\"mid\":1001,\"token\":\"t1\",\"loginident\":\"id1\"}}");
        // Logs in through the request manager so that the detail and player screens are used by a
        // logged-in account, not the guest setUp leaves.
        ServiceLocator.getHttpClient().getRequestManager().loginWithPassword("86", "13800000000", "secret",
                (success, code, message) -> loggedIn[0] = success);
        TestBackend.await(() -> loggedIn[0]);

        // Only the room id is given, so the title appears only after the detail screen has fetched
        // and applied the info reply.
        DirectBroadcastingDetailActivity.startByRoomId(host, 7, 0);
        DirectBroadcastingDetailActivity detail = open(host, DirectBroadcastingDetailActivity.class);
        TextView title = detail.findViewById(R.id.tvTitle);
        TestBackend.await(() -> "Talk".contentEquals(title.getText()));
        assertEquals(7, sent("/ugc/livecast/get/info").getLong("lid"));

        // The room is live: joining opens the audience player, which enters the room.
        detail.findViewById(R.id.vgJoinRoom).performClick();
        // open asserts that the join click started the player screen.
        DirectBroadcastingPlayerActivity player = open(detail, DirectBroadcastingPlayerActivity.class);
        TextView members = player.findViewById(R.id.tvMemberCount);
        // 12 is livecn from the enter reply's INFO.
        TestBackend.await(() -> "12".contentEquals(members.getText()));
        assertEquals(7, sent("/ugc/livecast/enter").getLong("lid"));

        // The room's control messages come by push: a new member count, then the end of the broadcast.
        TestBackend.reply(server, "/klian/im/sync_msgs", "{\"ret\":1,\"data\":{\"ent\":{\"msgs\":["
                + "{\"msgid\":1,\"ctype\":21,\"mtype\":1103,\"dialogid\":7,\"uid\":5,\"content\":\"{\\\"livecn\\\":30}\"},"
                + "{\"msgid\":2,\"ctype\":21,\"mtype\":1102,\"dialogid\":7,\"uid\":5,\"content\":\"{}\"}]},\"ext\":{\"users\":[]}}}");
        // The broadcast uses PushManager's action and a UTF-8 JSON payload whose mid matches the
        // logged-in account.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushManager.getPushAction())
                .putExtra("aid", 1L).putExtra("msg_id", 1L).putExtra("dt", 2)
                .putExtra("data", "{\"mid\":1001,\"type\":2001,\"data\":{}}".getBytes(StandardCharsets.UTF_8)));
        TextView status = player.findViewById(R.id.tvTime);
        // Waits for both effects together: the count updated from 12 to 30 and the status view
        // made visible.
        TestBackend.await(() -> "30".contentEquals(members.getText()) && status.getVisibility() == View.VISIBLE);
        assertEquals(player.getString(R.string.direct_broadcasting_player_not_live), status.getText().toString());

        members.performClick();
        MemberListActivity list = open(player, MemberListActivity.class);
        // Rows are counted through the wrapped adapter, so only the two canned livers, uid 8 and
        // 9, count.
        AbsListView rows = (AbsListView) ((QueryListView) list.findViewById(R.id.qvMembers)).getRefreshableView();
        TestBackend.await(() -> rows.getAdapter() != null
                && ((WrapperListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 2);
    }

    @Test
    public void anchorEntersEditsAndSharesOwnRoom() throws Exception {
        // Both the enter and info replies carry uid 0, matching the room(0) passed to the screens
        // below.
        TestBackend.reply(server, "/klian/ugc/livecast/anchor/enter", "{\"ret\":1,\"data\":{\"ent\":{\"info\":" + INFO.replace("\"uid\":5", "\"uid\":0") + "}}}");
        TestBackend.reply(server, "/klian/ugc/livecast/get/info", "{\"ret\":1,\"data\":{\"ent\":{\"info\":" + INFO.replace("\"uid\":5", "\"uid\":0") + "}}}");
        TestBackend.reply(server, "/klian/ugc/livecast/appshare/img", "{\"ret\":1,\"data\":{\"ent\":{\"title\":\"Invite two friends\"}}}");
        RoomInfo own = room(0);

        DirectBroadcastingActivity.launch(host, own);
        open(host, DirectBroadcastingActivity.class);
        // The anchor enter request is sent asynchronously after the screen opens.
        TestBackend.await(() -> sent("/ugc/livecast/anchor/enter") != null);
        assertEquals(7, sent("/ugc/livecast/anchor/enter").getLong("lid"));
        // Once in, the anchor beats with the room's state.
        TestBackend.await(() -> sent("/ugc/livecast/heartanchor") != null);
        // The heartbeat carries the same lid 7 as the enter request.
        assertEquals(7, sent("/ugc/livecast/heartanchor").getLong("lid"));

        DirectBroadcastingEditActivity.start(host, own, 1000);
        DirectBroadcastingEditActivity edit = open(host, DirectBroadcastingEditActivity.class);
        // The edit screen shows the scategory name Music from the room passed to start.
        assertEquals("Music", ((TextInputView) edit.findViewById(R.id.tiCategory)).getText());

        DirectBroadcastingShareActivity.start(host, own, 0);
        DirectBroadcastingShareActivity share = open(host, DirectBroadcastingShareActivity.class);
        TextView tip = share.findViewById(R.id.tvTip);
        // The tip text is the title field of the appshare/img reply.
        TestBackend.await(() -> "Invite two friends".contentEquals(tip.getText().toString()));
    }

    @Test
    public void playbackScheduleAndIncomeShowTheirData() throws Exception {
        // Lession 3 of room(5) is passed to start and is expected back as lessionid in the
        // playback request.
        DirectBroadcastingPlaybackActivity.start(host, room(5), 3);
        open(host, DirectBroadcastingPlaybackActivity.class);
        TestBackend.await(() -> sent("/ugc/livecast/playback") != null);
        assertEquals(3, sent("/ugc/livecast/playback").getLong("lessionid"));

        ArrayList<LessonItem> lessons = room(5).getLessons();
        // The schedule gets the room's single lession, so its list has one row; 3600, true and
        // 1005 are passed through as they are.
        SeriesDirectBroadcastingTimeScheduleActivity.start(host, lessons, 3600, true, 1005);
        SeriesDirectBroadcastingTimeScheduleActivity schedule = open(host, SeriesDirectBroadcastingTimeScheduleActivity.class);
        assertEquals(1, ((ListView) schedule.findViewById(R.id.lvLesson)).getAdapter().getCount());
        schedule.onNavBarRightViewClick();
        // The nav-bar action returns the lesson list under result_lessons; equals checks that the
        // same items come back.
        assertEquals(lessons, shadowOf(schedule).getResultIntent().getSerializableExtra("result_lessons"));

        // Income 1250 is expected to appear on screen as 12.5.
        Intent intent = new Intent(host, DirectBroadcastingIncomeActivity.class)
                .putExtra("income", 1250).putExtra("enrolls", 4).putExtra("rewardcn", 2);
        DirectBroadcastingIncomeActivity income = Robolectric.buildActivity(DirectBroadcastingIncomeActivity.class, intent).setup().get();
        assertTrue(((TextView) income.findViewById(R.id.tvIncome)).getText().toString().contains("12.5"));
    }

    @Test
    public void shareOfARoomWithoutTeacherClosesWithoutRequest() throws Exception {
        // Parsed without setTeacher, so the room has no teacher, and the share screen is expected
        // to be finishing right after setup.
        RoomInfo room = new RoomInfo().parse(new JSONObject(INFO));
        DirectBroadcastingShareActivity.start(host, room, 0);
        assertTrue(open(host, DirectBroadcastingShareActivity.class).isFinishing());
        TestBackend.await(() -> true);
        // No appshare/img request was recorded, so the closed share screen asked for nothing.
        assertEquals(null, sent("/ugc/livecast/appshare/img"));
    }
}
