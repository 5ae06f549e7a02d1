/*
 * Drives the share screen end to end against a local test backend. A chat with a draft is put in
 * the shared chat store, and the share activity is built from the intent a plain host activity
 * records. Tapping the only listed row must finish the screen. Some backend request body must then
 * carry the shared text.
 */
package cn.obvalia.talk.ui.utils.share;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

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
import cn.obvalia.talk.chat.message.ChatManager;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.core.ServiceLocator;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing into an existing chat: the chats are listed and a tap sends the shared text there.
 */
@RunWith(RobolectricTestRunner.class)
public class PalFishShareTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started fresh in a temporary folder before each test and stopped afterwards; the requests it
     * records are what the test checks at the end.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(tmp.newFolder("backend"));
        // Any history request the screen makes gets an empty list of items and users back.
        TestBackend.reply(server, "/klian/im/history/msgs", "{\"ret\":1,\"data\":{\"ent\":{\"items\":[]},\"ext\":{\"users\":[]}}}");
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void sharedTextIsSentToTheTappedChat() throws Exception {
        ChatManager chats = ServiceLocator.getFileStore();
        // The store comes from the service locator and may hold chats from earlier tests; clearing
        // it is what makes the expected row count exactly one.
        chats.clear();
        ChatMessages chat = chats.getChatMessages(4242, ChatType.kSingleChat);
        // Giving chat 4242 a draft is the only setup before the list is expected to hold exactly
        // one row.
        chats.onChatDraft(chat, "draft");

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PalFishShareActivity.startWithTransmit(host, new ShareItem(MessageType.kText, "shared hello"), true);
        // startWithTransmit only records the intent on the Robolectric host, so the share screen
        // is built from that intent by hand on the next line.
        Intent intent = shadowOf(host).getNextStartedActivity();
        PalFishShareActivity screen = Robolectric.buildActivity(PalFishShareActivity.class, intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lvMessage);
        assertEquals(1, list.getAdapter().getCount());

        // The row is taken straight from the adapter rather than from the ListView's children, and
        // its root view is clicked as a user tap would.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.rootView).performClick();
        assertTrue(screen.isFinishing());
        // The send is not expected synchronously, so await polls until some recorded request body
        // contains the shared text.
        TestBackend.await(() -> {
            for (JSONObject request : server.requests()) {
                if (request.getString("body").contains("shared hello")) {
                    return true;
                }
            }
            return false;
        });
    }
}
