/*
 * Covers RemarkUserActivity and SetBlackActivity. Each is built with a GroupMember extra and
 * driven by clicks on views found through IdResources and ResourceIds. The remark test checks the
 * set/remark request and the remark returned to the caller. The block test checks that an empty
 * reason sends nothing, that a failed reply keeps the screen open and shows its message, and that
 * a later success finishes with RESULT_OK. Requests are read from the server's record, where the
 * last one is the request just made.
 */
package cn.obvalia.talk.ui.profile;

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

import java.util.List;

import cn.cydevex.net.TestBackend;
import cn.cydevex.res.ResourceIds;
import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.net.GroupMember;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remarking and blocking a member: RemarkUserActivity and SetBlackActivity. */
@RunWith(RobolectricTestRunner.class)
public class MemberEditsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(tmp.newFolder("backend"));
        TestBackend.initLogs(RuntimeEnvironment.getApplication(), server);
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Returns the most recent recorded request. On an empty record get(-1) throws, so it is only
     * called after a request has been awaited.
     */
    private JSONObject lastRequest() throws Exception {
        List<JSONObject> requests = server.requests();
        return requests.get(requests.size() - 1);
    }

    /**
     * Builds an explicit intent for the given screen that carries the member under the key that
     * screen reads.
     */
    private static Intent intent(Class<?> type, String key, GroupMember member) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, member);
    }

    @Test
    public void remarkIsSentAndReturnedToTheCaller() throws Exception {
        // The member id 42 is what the remark request must send as peer.
        GroupMember member = new GroupMember(42, "Ann", "", "", 2);
        Activity activity = Robolectric.buildActivity(RemarkUserActivity.class,
                intent(RemarkUserActivity.class, "member_info", member)).setup().get();
        // endsWith allows the nickname view to show other text before the name.
        assertTrue(((TextView) activity.findViewById(IdResources.tvNickname)).getText().toString().endsWith("Ann"));

        ((EditText) activity.findViewById(IdResources.etRemarkName)).setText("Teacher Ann");
        activity.findViewById(IdResources.vgRight).performClick();
        // The screen closes only once its request has been answered, so the request is on record
        // before lastRequest reads it.
        TestBackend.await(activity::isFinishing);

        JSONObject sent = lastRequest();
        assertEquals("/klian/account/set/remark", sent.getString("path"));
        assertEquals(42, new JSONObject(sent.getString("body")).getLong("peer"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The caller gets back the new remark in the result intent, not just the result code.
        assertEquals("Teacher Ann", shadowOf(activity).getResultIntent().getStringExtra("remark"));
    }

    @Test
    public void blockNeedsAReasonAndConfirmation() throws Exception {
        // A failure reply comes first: ret -1 with msg busy, and the screen shows that message as
        // a toast.
        TestBackend.reply(server, "/klian/account/black/add", "{\"ret\":-1,\"msg\":\"busy\"}");
        Activity activity = Robolectric.buildActivity(SetBlackActivity.class,
                intent(SetBlackActivity.class, "profile", new GroupMember(7, 1))).setup().get();

        // An empty reason: a tip, no request.
        activity.findViewById(IdResources.bnConfirm).performClick();
        // The empty reason stops the flow before any request, so the server has recorded nothing
        // at all.
        assertTrue(server.requests().isEmpty());

        ((EditText) activity.findViewById(IdResources.etComment)).setText("rude");
        activity.findViewById(IdResources.bnConfirm).performClick();
        // The confirm button on the screen only opens an alert; the request goes out from the
        // alert's own confirm button.
        activity.findViewById(ResourceIds.Id.view_alert_dlg).findViewById(ResourceIds.Id.bnConfirm).performClick();
        TestBackend.await(() -> "busy".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject body = new JSONObject(lastRequest().getString("body"));
        assertEquals(7, body.getLong("bid"));
        assertEquals("rude", body.getString("remark"));
        // A failure keeps the screen open with the reason.
        assertFalse(activity.isFinishing());

        // Registering the path again replaces the failure with a success; the reason rude is still
        // in its field, so the same two clicks send it again.
        TestBackend.reply(server, "/klian/account/black/add", "{\"ret\":1,\"data\":{\"ent\":{}}}");
        activity.findViewById(IdResources.bnConfirm).performClick();
        activity.findViewById(ResourceIds.Id.view_alert_dlg).findViewById(ResourceIds.Id.bnConfirm).performClick();
        TestBackend.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
