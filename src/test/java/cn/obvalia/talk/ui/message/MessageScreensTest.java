/*
 * Robolectric tests that drive the message tab and chats against a local backend. login() signs in
 * through the real login screen. push() queues a message on the sync endpoint and broadcasts a
 * chat push, so the app fetches the message the way a live push would. Rows are found by rendering
 * each adapter position and searching its view tree for text, since the tests check what users
 * see. Screens are built from the intents the code itself started, and each must still be open
 * after setup. The voice player and the stored-message pages are also tested directly.
 */
package cn.obvalia.talk.ui.message;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import cn.cydevex.EnumHolder;

import cn.cydevex.net.TestBackend;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.db.ChatMsgDao;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.base.InLayoutTabActivityShadow;
import cn.obvalia.talk.ui.base.MainActivity;
import cn.obvalia.talk.ui.message.chat.AtMemberListActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.my.account.LoginActivity;
import cn.obvalia.talk.ui.utils.picture.PictureEvent;
import cn.obvalia.talk.ui.widget.voice.PlaybackState;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;
import cn.obvalia.talk.ui.widget.voice.VoiceRecordPressAndHoldView;
import cn.telnevia.push.manager.PushManager;
import de.greenrobot.event.EventBus;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message tab, its chats (sent, stored, pushed), comment list and new badges, the voice player's
 * controls, and the screens the group menus open, started as the code starts them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InLayoutTabActivityShadow.class)
public class MessageScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    /**
     * Plain activity used as the context for static start calls; its shadow records the intents
     * they start.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.getRoot());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The account is a process-wide singleton: every test starts as a guest.
        if (!ServiceLocator.getHttpClient().isGuest()) {
            ServiceLocator.getHttpClient().logoutNow();
        }
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Builds whichever activity the intent names, found by class name, and fails with that class's
     * simple name if the screen closes itself during setup.
     */
    private Activity open(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        assertFalse(activity.getClass().getSimpleName(), activity.isFinishing());
        return activity;
    }

    @Test
    public void messageSearchHeaderOpensUserSearch() throws Exception {
        Activity messages = open(new Intent(host, MessageActivity.class));
        View header = messages.findViewById(AppResources.IdResources.searchViewTitle);
        // The click listener sits on an ancestor, not on the title view, so the loop climbs
        // parents until it finds a view with one.
        while (!header.hasOnClickListeners()) {
            header = (View) header.getParent();
        }
        header.performClick();
        Intent next = shadowOf(messages).getNextStartedActivity();
        assertEquals(SearchUserInfoActivity.class.getName(), next.getComponent().getClassName());
        open(next);
    }

    /**
     * Signs in as member 1001 through the real login screen and waits until that screen closes.
     * The account stays logged in for the rest of the test, and setUp logs it out again before the
     * next one.
     */
    private void login() throws Exception {
        TestBackend.reply(server, "/klian/account/login", "{\"ret\":1,\"data\":{\"mid\":1001,\"token\":\"t1\","
                + "\"loginident\":\"id1\",\"member_info\":{\"name\":\"Ann\"}}}");
        // A chat with nothing stored asks the server for its history.
        TestBackend.reply(server, "/klian/im/history/msgs", "{\"ret\":1,\"data\":{\"ent\":{\"items\":[]},\"ext\":{\"users\":[]}}}");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(AppResources.IdResources.etPhoneNumber)).setText("13800000000");
        ((EditText) login.findViewById(AppResources.IdResources.etPassword)).setText("secret");
        login.findViewById(AppResources.IdResources.bnLogin).performClick();
        TestBackend.await(login::isFinishing);
    }

    /** The server holds the message for the next sync; a chat push (type 2001) makes the app fetch it. */
    private void push(String message) throws Exception {
        // The sync reply is registered before the broadcast, so the fetch the push triggers gets
        // this message together with Lily's user record.
        TestBackend.reply(server, "/klian/im/sync_msgs", "{\"ret\":1,\"data\":{\"ent\":{\"msgs\":["
                + message + "]},\"ext\":{\"users\":[{\"id\":5,\"name\":\"Lily\"}]}}}");
        // Fresh nanoTime values give each push its own aid and msg_id. The payload's mid 1001
        // matches the member that login() signs in.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushManager.getPushAction())
                .putExtra("aid", System.nanoTime()).putExtra("msg_id", System.nanoTime()).putExtra("dt", 2)
                .putExtra("data", "{\"mid\":1001,\"type\":2001,\"data\":{}}".getBytes(StandardCharsets.UTF_8)));
    }

    /** A message from Lily (uid 5) as the sync hands it over: ctype 1 single chat, 10001 push message. */
    private static String fromLily(long msgId, int ctype, int mtype, String content) throws Exception {
        // The create time is in seconds, and peer and sender are both Lily (5), as in a one-to-one
        // chat she started.
        return new JSONObject().put("msgid", msgId).put("ctype", ctype).put("mtype", mtype).put("uid", 5)
                .put("peerid", 5).put("content", content).put("alert", "Lily").put("ct", System.currentTimeMillis() / 1000).toString();
    }

    /**
     * Plain text in a single chat: ctype 1, mtype 1.
     */
    private static String fromLily(long msgId, String text) throws Exception {
        return fromLily(msgId, 1, 1, text);
    }

    /** The position of the list's row that shows text somewhere in it, or -1. */
    private static int position(ListView list, String text) {
        // Renders every row with no recycled view and returns the first whose tree holds the text;
        // a missing adapter counts as no rows.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (holds(adapter.getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    private static View row(ListView list, String text) {
        int i = position(list, text);
        // Renders the row a second time so the caller gets a fresh view to read or click.
        return i < 0 ? null : list.getAdapter().getView(i, null, list);
    }

    private static boolean holds(View view, String text) {
        // Depth-first search that needs an exact match of a TextView's whole text; each child of a
        // ViewGroup is searched in order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (holds(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same last-match rule as in the other tests: the body of the last request with the path,
     * parsed, or null if there is none.
     */
    private JSONObject lastBody(String path) throws Exception {
        JSONObject found = null;
        for (JSONObject r : server.requests()) {
            if (r.getString("path").equals("/klian" + path)) {
                found = new JSONObject(r.getString("body"));
            }
        }
        return found;
    }

    @Test
    public void pushedMessageIsCountedAndItsChatSendsStoresAndShows() throws Exception {
        login();
        Activity messages = open(new Intent(host, MessageActivity.class));
        ListView list = ((QueryListView) messages.findViewById(AppResources.IdResources.qvMessages)).getRefreshableView();
        // Pushed after the tab is open, so the row has to appear through a live update of the
        // list.
        push(fromLily(78, "hi"));
        TestBackend.await(() -> row(list, "Lily") != null);
        View lily = row(list, "Lily");
        // One pushed message from Lily gives her row an unread count of 1.
        assertEquals("1", ((TextView) lily.findViewById(AppResources.IdResources.vUnreadCount)).getText().toString());

        // Its row opens the chat, which shows the stored message and clears the count.
        lily.performClick();
        ChatActivity chat = (ChatActivity) open(shadowOf(messages).getNextStartedActivity());
        ListView lines = chat.findViewById(AppResources.IdResources.lvMessage);
        assertTrue(row(lines, "hi") != null);
        // Opening the chat marks its messages read, so the stored unread total is 0.
        assertEquals(0, ServiceLocator.getFileStore().getUnreadCount());

        // The send reply assigns message id 79, and the wait below holds until a row with that id
        // is stored.
        TestBackend.reply(server, "/klian/im/sinchat", "{\"ret\":1,\"data\":{\"msgid\":79,\"ct\":"
                + System.currentTimeMillis() / 1000 + "}}");
        EditText input = chat.findViewById(AppResources.IdResources.etInput);
        input.setText("hello");
        chat.findViewById(AppResources.IdResources.bnSend).performClick();
        TestBackend.await(() -> ChatMsgDao.hasMsgForSid("single_chat_msg", 79));
        JSONObject sent = lastBody("/im/sinchat");
        // touser is Lily's uid 5, which the chat took from the pushed message.
        assertEquals(5, sent.getLong("touser"));
        assertEquals("hello", sent.getString("content"));
        // A successful send empties the input box.
        assertEquals("", input.getText().toString());
        assertTrue(row(lines, "hello") != null);

        // While the chat is in front, what comes in shows there and counts as read.
        push(fromLily(80, "bye"));
        TestBackend.await(() -> row(lines, "bye") != null);
        assertEquals(0, ServiceLocator.getFileStore().getUnreadCount());
    }

    @Test
    public void groupChatMentionsAMemberPickedFromTheList() throws Exception {
        login();
        // The group's uid 1001 equals the logged-in member, so the current user owns this group.
        TestBackend.reply(server, "/klian/im/group/profileask", "{\"ret\":1,\"data\":{\"info\":{\"dialogid\":8,\"uid\":1001,"
                + "\"name\":\"Writers\"},\"ismember\":true}}");
        TestBackend.reply(server, "/klian/im/group/member", "{\"ret\":1,\"data\":{\"info\":{\"dialogid\":8,\"uid\":1001,"
                + "\"name\":\"Writers\"},\"members\":[{\"id\":1001,\"name\":\"Ann\"},{\"id\":2,\"name\":\"Bob\"},{\"id\":3,\"name\":\"Cy\"}]}}");
        // Only the dialog id is given; the chat loads the rest through the profileask and member
        // replies above.
        ChatActivity.startChatBySession(host, new GroupInfo().parseFullJson(new JSONObject("{\"info\":{\"dialogid\":8}}")));
        ChatActivity chat = (ChatActivity) open(shadowOf(host).getNextStartedActivity());
        EditText input = chat.findViewById(AppResources.IdResources.etInput);
        // Typing "@" makes the chat start the member picker for a result.
        input.setText("@");
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(AtMemberListActivity.class.getName(), pick.intent.getComponent().getClassName());
        AtMemberListActivity at = (AtMemberListActivity) open(pick.intent);
        ListView members = at.findViewById(AppResources.IdResources.qvMemberInfo);
        // The owner may mention everyone; the owner is not listed.
        TestBackend.await(() -> members.getAdapter().getCount() == 3);
        // Ann is the owner (1001), so she has no row; three members minus the owner plus the
        // mention-everyone row give the count of 3.
        assertEquals(-1, position(members, "Ann"));
        int bob = position(members, "Bob");
        // Clicks Bob's row at his position, passing the position as the id too.
        members.performItemClick(row(members, "Bob"), bob, bob);
        assertTrue(at.isFinishing());
        // The picker's result is handed back to the chat by hand, because the started-for-result
        // intent is only recorded, not delivered.
        shadowOf(chat).receiveResult(pick.intent, shadowOf(at).getResultCode(), shadowOf(at).getResultIntent());
        // The mention is inserted as "@Bob" followed by U+2005, a four-per-em space.
        assertEquals("@Bob\u2005", input.getText().toString());

        chat.findViewById(AppResources.IdResources.bnSend).performClick();
        TestBackend.await(() -> lastBody("/im/group/chat") != null);
        JSONObject sent = lastBody("/im/group/chat");
        assertEquals(8, sent.getLong("dialogid"));
        // The group send lists Bob (id 2) as the first mentioned member.
        assertEquals(2, sent.getJSONArray("at").getJSONObject(0).getLong("id"));
    }

    @Test
    public void pictureChosenInAChatIsUploadedThenSent() throws Exception {
        login();
        // The upload reply gives an original URL and a 40 by 30 thumbnail.
        TestBackend.reply(server, "/klian/upload/oncepic", "{\"ret\":1,\"data\":{\"origin\":{\"url\":\"http://127.0.0.1/p.jpg\"},"
                + "\"tiny\":{\"url\":\"http://127.0.0.1/t.jpg\",\"w\":40,\"h\":30}}}");
        ChatActivity.startChatWithMember(host, new GroupMember(5, "Lily", null, null, 0));
        open(shadowOf(host).getNextStartedActivity());
        // A real 40 by 30 JPEG is written to the cache folder so the upload has bytes to send.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chosen.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picture picker hands the chosen files to the chat in front as this event.
        EnumHolder chosen = new EnumHolder(PictureEvent.kMessageImageSelected);
        // The event's value is the list of chosen file paths, here one.
        chosen.setValue(new ArrayList<>(Collections.singletonList(picture.getPath())));
        EventBus.getDefault().post(chosen);
        TestBackend.await(() -> lastBody("/im/sinchat") != null);
        JSONObject sent = lastBody("/im/sinchat");
        // mtype 2 marks a picture; its content is JSON holding the original URL from the upload
        // reply.
        assertEquals(2, sent.getInt("mtype"));
        assertEquals("http://127.0.0.1/p.jpg", new JSONObject(sent.getString("content")).getJSONObject("origin").getString("url"));
    }

    @Test
    public void voiceHeldInAChatIsUploadedThenSent() throws Exception {
        login();
        TestBackend.reply(server, "/klian/upload/onceaudio", "{\"ret\":1,\"data\":{\"url\":\"http://127.0.0.1/v.amr\"}}");
        ChatActivity.startChatWithMember(host, new GroupMember(5, "Lily", null, null, 0));
        Activity chat = open(shadowOf(host).getNextStartedActivity());
        // Switches the input bar from text to the hold-to-record button.
        chat.findViewById(AppResources.IdResources.imvVoiceControl).performClick();
        View hold = chat.findViewById(AppResources.IdResources.btnRecord);
        VoiceRecordPressAndHoldView recorder = chat.findViewById(AppResources.IdResources.recordView);
        // The press must be consumed, or the recorder would not start.
        assertTrue(hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        // What the microphone wrote, held over the one second the recorder asks for.
        Files.write(new File(recorder.getRecordFilePath() + ".tmp").toPath(), "#!AMR-WB\nheld".getBytes(StandardCharsets.UTF_8));
        // Just over one second, so the hold is long enough to be sent.
        Thread.sleep(1100);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestBackend.await(() -> lastBody("/im/sinchat") != null);
        // The upload body must carry the bytes written to the recorder's file.
        assertTrue(server.requests().stream().anyMatch(r -> r.optString("path").equals("/klian/upload/onceaudio")
                && r.optString("body").contains("#!AMR-WB\nheld")));
        JSONObject sent = lastBody("/im/sinchat");
        // mtype 3 marks a voice message; its content holds the uploaded URL and the duration.
        assertEquals(3, sent.getInt("mtype"));
        JSONObject voice = new JSONObject(sent.getString("content"));
        assertEquals("http://127.0.0.1/v.amr", voice.getString("url"));
        // The whole seconds held, as the recorder counted them.
        assertEquals(recorder.getDurationSecs(), voice.getInt("duration"));
    }

    @Test
    public void pushedCommentRowOpensTheCommentList() throws Exception {
        login();
        Activity messages = open(new Intent(host, MessageActivity.class));
        ListView list = ((QueryListView) messages.findViewById(AppResources.IdResources.qvMessages)).getRefreshableView();
        // ctype 10001 push message with mtype 10002: a comment "Nice cast" on item 3 from Lily.
        push(fromLily(90, 10001, 10002, new JSONObject().put("content", "Nice cast").put("lid", 3).toString()));
        // The comments row is titled from a string resource, so the test searches for that text.
        String title = messages.getString(AppResources.StringRes.podcast_comment_name);
        TestBackend.await(() -> row(list, title) != null);
        View comments = row(list, title);
        assertEquals("1", ((TextView) comments.findViewById(AppResources.IdResources.vUnreadCount)).getText().toString());

        comments.performClick();
        Activity commentList = open(shadowOf(messages).getNextStartedActivity());
        ListView lines = ((QueryListView) commentList.findViewById(AppResources.IdResources.qvServicerCourse)).getRefreshableView();
        TestBackend.await(() -> row(lines, "Nice cast") != null);
        assertTrue(row(lines, "Lily") != null);
        // Opening the comment list clears the unread count that getKickoutHelper() returns.
        assertEquals(0, ServiceLocator.getKickoutHelper().getUnreadCount());
    }

    @Test
    public void pushedBadgeShowsOverTheMainTabs() throws Exception {
        login();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // mtype 20001 carries a badge titled Talker.
        push(fromLily(91, 10001, 20001, new JSONObject().put("title", "Talker").put("cn", 2).put("getcn", 2).toString()));
        // A one-element array lets the lambda keep the intent it popped. Each poll takes one
        // started intent, so polling continues until a BadgeActivity intent comes up.
        Intent[] next = {null};
        TestBackend.await(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null
                && BadgeActivity.class.getName().equals(next[0].getComponent().getClassName()));
        Activity badge = open(next[0]);
        assertEquals("Talker", ((TextView) badge.findViewById(AppResources.IdResources.tvTitle)).getText().toString());
        // Closing it with no other badge queued ends the screen.
        badge.findViewById(AppResources.IdResources.imvClose).performClick();
        assertTrue(badge.isFinishing());
    }

    @Test
    public void pushedJoinRequestShowsInGroupNoticesAndIsAccepted() throws Exception {
        login();
        Activity messages = open(new Intent(host, MessageActivity.class));
        ListView list = ((QueryListView) messages.findViewById(AppResources.IdResources.qvMessages)).getRefreshableView();
        // A join request is a group control message (ctype 101); the app then loads the waiting requests.
        TestBackend.reply(server, "/klian/im/group/asklist", "{\"ret\":1,\"data\":{\"asks\":[{\"askid\":4,\"ut\":1,"
                + "\"group\":{\"dialogid\":8,\"name\":\"Writers\"},\"user\":{\"id\":5,\"name\":\"Lily\"}}]}}");
        // ctype 101 with mtype 1003, empty content; the asklist reply above is what fills the
        // notices screen.
        push(fromLily(92, 101, 1003, "{}"));
        // The notices row is found by its literal title text.
        TestBackend.await(() -> row(list, "Group Notifications") != null);

        row(list, "Group Notifications").performClick();
        Activity requests = open(shadowOf(messages).getNextStartedActivity());
        ListView rows = requests.findViewById(AppResources.IdResources.listApplyMessage);
        assertEquals(1, rows.getAdapter().getCount());
        // Accepts through the button inside Lily's request row.
        row(rows, "Lily").findViewById(AppResources.IdResources.tvAccept).performClick();
        // An accepted request leaves the list, which drops to 0 rows.
        TestBackend.await(() -> rows.getAdapter().getCount() == 0);
        JSONObject accepted = lastBody("/im/group/askop");
        assertEquals(8, accepted.getLong("dialogid"));
        // Accepting sends op 1 with Lily's uid 5 as the only entry in opuids.
        assertEquals(1, accepted.getInt("op"));
        assertEquals(5, accepted.getJSONArray("opuids").getLong(0));
    }

    @Test
    public void voiceControlBroadcastsPauseResumeAndStopPlayback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri voice = Uri.parse("file:///sdcard/voice.amr");
        // Registers a 10-second clip with no preparation delay so the shadow player can play the
        // file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, voice), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        VoicePlayer player = VoicePlayer.getInstance();
        player.play(app, voice.toString());
        TestBackend.await(() -> player.getStatus() == PlaybackState.kPlaying);
        // The notification's buttons send these.
        String[][] steps = {{"pause", "kPause"}, {"play", "kPlaying"}, {"close", "kIdle"}};
        for (String[] step : steps) {
            // The action name and the voice_controller extra both carry the same step word.
            app.sendBroadcast(new Intent("cn.obvalia.talk.ui.widget.voice." + step[0]).putExtra("voice_controller", step[0]));
            // Each state is awaited before the next broadcast, so the steps run in order.
            TestBackend.await(() -> player.getStatus().name().equals(step[1]));
        }
    }

    @Test
    public void storedChatPagesEndOnACreateTimeSoNoMessageIsSkipped() throws Exception {
        // Twenty-five rows for chat 5 that differ only in the second argument, 500 through 524.
        for (int i = 0; i < 25; i++) {
            ChatMsgDao.insertMsg("single_chat_msg", 500 + i, 5, 1000, new JSONObject());
        }
        // The first page starts from time 0 with room for 20; the second page starts from the
        // first page's last time.
        ChatMsgDao.MsgPage first = ChatMsgDao.queryPageByChatId("single_chat_msg", 5, 0, 20);
        ChatMsgDao.MsgPage second = ChatMsgDao.queryPageByChatId("single_chat_msg", 5, first.getLastTime(), 20);
        // The two pages together must hold all 25 rows.
        assertEquals(25, first.getEntries().size() + second.getEntries().size());
    }
}
