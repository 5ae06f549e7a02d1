/*
 * Drives the note screens under Robolectric against a BackendServer whose replies are registered
 * per path before a screen sends its request. setUp starts the server in a temporary folder and
 * builds a bare Activity as the host that each test launches from; next then follows each activity
 * a screen starts. The first test checks that an empty form sends nothing, and that a filled form
 * posts the note, finishes the editor and opens the share screen with the note from the reply. The
 * second test opens a note from the user's own list and checks the detail request. tearDown stops
 * the server.
 */
package cn.obvalia.talk.ui.note;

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
import cn.obvalia.talk.note.NoteInfo;
import standin.backend.BackendServer;

import static cn.obvalia.talk.ui.album.Screens.next;
import static cn.obvalia.talk.ui.album.Screens.sent;
import static cn.obvalia.talk.ui.album.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing a note and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // The server keeps its files in a folder the TemporaryFolder rule makes anew for each
        // test, so tests share no stored state.
        server = TestBackend.start(folder.newFolder("backend"));
        // A plain Activity is used only as a launching context; setup() takes it through create,
        // start and resume so it can start other screens.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void newNoteNeedsTitleThenIsAddedAndShared() throws Exception {
        // The reply must be in place before the editor sends its request; lid 42 is the id the
        // share screen is later expected to carry.
        TestBackend.reply(server, "/klian/ugc/note/add", "{\"ret\":1,\"data\":{\"ent\":{\"info\":{\"lid\":42,\"uid\":77,"
                + "\"title\":\"Tea\",\"text\":\"Green tea notes\"}},\"ext\":{\"users\":[{\"id\":77,\"name\":\"Ann\"}]}}}");
        NoteEditActivity.start(host);
        final NoteEditActivity edit = (NoteEditActivity) next(host);

        // With both fields empty, the right nav button only shows a toast, and sent finds no
        // note/add request.
        edit.onNavBarRightViewClick();
        assertNotNull(ShadowToast.getLatestToast());
        assertNull(sent(server, "/klian/ugc/note/add"));

        ((EditText) edit.findViewById(R.id.etTitle)).setText("Tea");
        ((EditText) edit.findViewById(R.id.etDescription)).setText("Green tea notes");
        edit.onNavBarRightViewClick();
        // The request and its reply are asynchronous, so the test waits until the editor has
        // started its next activity before it reads the request.
        TestBackend.await(() -> shadowOf(edit).peekNextStartedActivity() != null);
        JSONObject body = new JSONObject(sent(server, "/klian/ugc/note/add").getString("body"));
        assertEquals("Tea", body.getString("title"));
        assertTrue(edit.isFinishing());

        Activity share = next(edit);
        assertTrue(share instanceof NoteShareActivity);
        // The form held no id, so lid 42 can only have come from the add reply.
        assertEquals(42, ((NoteInfo) share.getIntent().getSerializableExtra("note")).getLid());
        assertTrue(shows(share, share.getString(R.string.create_note_successfully)));
    }

    @Test
    public void myNotesOpenNoteDetail() throws Exception {
        String note = "{\"lid\":42,\"uid\":77,\"title\":\"Tea\",\"text\":\"Green tea notes\"}";
        String users = "\"ext\":{\"users\":[{\"id\":77,\"name\":\"Ann\"}]}";
        // The list and detail replies embed the same note and users fragments, so both screens
        // show the same note and the author Ann.
        TestBackend.reply(server, "/klian/ugc/note/get", "{\"ret\":1,\"data\":{\"ent\":{\"items\":[" + note + "],\"more\":0}," + users + "}}");
        TestBackend.reply(server, "/klian/ugc/note/detail", "{\"ret\":1,\"data\":{\"ent\":{\"info\":" + note + "}," + users + "}}");
        MyNoteListActivity.start(host);
        final Activity notes = next(host);
        TestBackend.await(() -> shows(notes, "Green tea notes"));

        cn.obvalia.talk.ui.album.Screens.clickRow(notes, "Green tea notes");
        final Activity detail = next(notes);
        assertTrue(detail instanceof NoteDetailActivity);
        // Ann is only in ext.users, matched by uid 77, so seeing her name shows that the detail
        // reply was applied.
        TestBackend.await(() -> sent(server, "/klian/ugc/note/detail") != null && shows(detail, "Ann"));
        assertEquals(42, new JSONObject(sent(server, "/klian/ugc/note/detail").getString("body")).getLong("lid"));
    }
}
