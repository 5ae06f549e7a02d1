/*
 * Robolectric tests for the group rename and group sign screens. Each screen is started from an
 * Intent that carries the dialog id and the current text, and the test clicks its commit control.
 * The JSON bodies that the local backend recorded are then read back. Each test gets a fresh
 * backend rooted in its own temporary folder, started in setUp and stopped in tearDown, so
 * requests from one test never reach another.
 */
package cn.obvalia.talk.ui.group;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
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
import org.robolectric.RuntimeEnvironment;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.AppResources;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Renaming a group and editing its sign: what each screen sends. */
@RunWith(RobolectricTestRunner.class)
public class GroupEditTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Backend for the current test only; its request log is what lastBody searches.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.getRoot());
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Walks the whole request log and keeps the last entry whose path is "/klian" plus the given
     * path, so a later request replaces an earlier one. For example, "/im/group/chgname" matches
     * "/klian/im/group/chgname". The result is null when nothing matched, and otherwise the
     * recorded body parsed as JSON.
     */
    private JSONObject lastBody(String path) throws Exception {
        JSONObject found = null;
        for (JSONObject r : server.requests()) {
            if (r.getString("path").equals("/klian" + path)) {
                found = r;
            }
        }
        return found == null ? null : new JSONObject(found.getString("body"));
    }

    @Test
    public void renameSendsNewNameAndFinishes() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupModifyNameActivity.class)
                .putExtra("dialogId", 42L).putExtra("name", "Old");
        // setup() carries the activity through create, start and resume, so the views are already
        // filled from the extras.
        GroupModifyNameActivity activity = Robolectric.buildActivity(GroupModifyNameActivity.class, intent).setup().get();
        EditText name = activity.findViewById(AppResources.IdResources.etName);
        // The name passed as the "name" extra is shown in the field before any edit.
        assertEquals("Old", name.getText().toString());
        name.setText("New name");
        ((Button) activity.findViewById(AppResources.IdResources.btnCommit)).performClick();
        // The body is read only after the screen is finishing, which is the point at which the
        // test treats the send as complete.
        TestBackend.await(activity::isFinishing);
        JSONObject body = lastBody("/im/group/chgname");
        // The dialogId extra (42) comes back in the body under the key "dialogid".
        assertEquals(42L, body.getLong("dialogid"));
        assertEquals("New name", body.getString("name"));
    }

    @Test
    public void emptyNameSendsNothing() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupModifyNameActivity.class)
                .putExtra("dialogId", 42L).putExtra("name", "");
        GroupModifyNameActivity activity = Robolectric.buildActivity(GroupModifyNameActivity.class, intent).setup().get();
        ((Button) activity.findViewById(AppResources.IdResources.btnCommit)).performClick();
        // An absent request cannot be awaited, so the test pauses half a second before checking
        // that none was logged.
        Thread.sleep(500);
        TestBackend.await(() -> true);
        // Null here means no chgname request was recorded at all.
        assertTrue(lastBody("/im/group/chgname") == null);
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void signIsSentFromTheNavBarsDoneAndFinishes() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupModifySignActivity.class)
                .putExtra("dialogId", 42L).putExtra("sign", "Old words");
        GroupModifySignActivity activity = Robolectric.buildActivity(GroupModifySignActivity.class, intent).setup().get();
        EditText sign = activity.findViewById(AppResources.IdResources.etSign);
        assertEquals("Old words", sign.getText().toString());
        // The sign screen has no commit button; the nav bar's right-hand text must be visible
        // because it serves as the done control.
        assertEquals(View.VISIBLE, activity.findViewById(AppResources.IdResources.tvRight).getVisibility());
        sign.setText("Read daily");
        // The click goes to the right-hand container vgRight, not to the tvRight text inside it.
        activity.findViewById(AppResources.IdResources.vgRight).performClick();
        TestBackend.await(activity::isFinishing);
        JSONObject body = lastBody("/im/group/chgsign");
        assertEquals(42L, body.getLong("dialogid"));
        assertEquals("Read daily", body.getString("sign"));
    }
}
