/*
 * Robolectric tests that run the account module's login, registration, session renewal and
 * password reset against a local backend, started for each test in a temporary folder. Each test
 * scripts replies by path with TestBackend.reply and makes account calls whose callbacks append to
 * a list. It then blocks in TestBackend.await until a condition holds, and checks the callback
 * values, the account's state and the request bodies the server recorded.
 */
package cn.cydevex.account;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.TestBackend;
import cn.cydevex.util.StringUtils;
import cn.obvalia.talk.core.ServiceLocator;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private AccountManager account;
    /**
     * Each callback adds its arguments as one array, so results.get(n) belongs to the n-th
     * completed call.
     */
    private final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(tmp.newFolder("backend"));
        TestBackend.initLogs(RuntimeEnvironment.getApplication(), server);
        account = ServiceLocator.getHttpClient();
        // The default login reply for tests that log in: user 1001, token t1, name Ann.
        TestBackend.reply(server, "/klian/account/login",
                "{\"ret\":1,\"data\":{\"mid\":1001,\"token\":\"t1\",\"loginident\":\"id1\","
                        + "\"member_info\":{\"name\":\"Ann\",\"gender\":2}}}");
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    /**
     * Waits for the list to grow past its size before the call, so each login returns only after
     * its own callback has run.
     */
    private void login(String password) throws Exception {
        int before = results.size();
        account.getRequestManager().loginWithPassword("86", "13800000000", password,
                (success, code, message) -> results.add(new Object[]{success, code, message}));
        TestBackend.await(() -> results.size() > before);
    }

    /**
     * The last recorded request to path wins, and null comes back when none was sent.
     */
    private JSONObject sent(String path) throws Exception {
        JSONObject found = null;
        for (JSONObject request : server.requests()) {
            if (request.getString("path").equals(path)) found = request;
        }
        return found;
    }

    @Test
    public void loginAndRegisterThroughTheBackend() throws Exception {
        login("secret");
        assertEquals(true, results.get(0)[0]);
        assertEquals(1001, account.getUserId());
        assertEquals("t1", account.getToken());
        assertEquals("Ann", account.getUserName());
        JSONObject body = new JSONObject(sent("/klian/account/login").getString("body"));
        assertEquals("13800000000", body.getString("phone"));
        // The password goes out encrypted, not as typed.
        assertEquals(StringUtils.encryptPassword("secret"), body.getString("pw"));

        TestBackend.reply(server, "/klian/account/register",
                "{\"ret\":1,\"data\":{\"mid\":1002,\"pw\":\"p2\",\"token\":\"t2\",\"member_info\":{\"name\":\"Bo\"}}}");
        // The final assertion expects the register request's phone to carry the value set in
        // sessionToken.
        AccountInfo info = new AccountInfo();
        info.sessionToken = "13900000000";
        info.area = "86";
        info.phone = "1234";
        info.code = "pass2";
        info.password = "Bo";
        account.getRequestManager().registerAccount(info, (success, message) -> results.add(new Object[]{success, message}));
        // Waits for the second callback, the one from the registration.
        TestBackend.await(() -> results.size() == 2);

        assertEquals(true, results.get(1)[0]);
        assertEquals(1002, account.getUserId());
        assertFalse(account.isGuest());
        assertEquals("Bo", account.getUserName());
        assertEquals("13900000000", new JSONObject(sent("/klian/account/register").getString("body")).getString("phone"));
    }

    @Test
    public void refusedLoginReportsTheServerMessage() throws Exception {
        login("secret");
        TestBackend.reply(server, "/klian/account/login", "{\"ret\":-3,\"msg\":\"wrong password\"}");

        login("bad");

        assertEquals(false, results.get(1)[0]);
        assertEquals(-3, results.get(1)[1]);
        assertEquals("wrong password", results.get(1)[2]);
        // A refused login leaves the earlier user, 1001, in place.
        assertEquals(1001, account.getUserId());
    }

    @Test
    public void expiredSessionLogsInAgainAndRefusalLogsOut() throws Exception {
        login("secret");
        // The account module ignores auth failures within a minute of the last one (and of boot).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestBackend.reply(server, "/klian/account/nonce_uptoken", "{\"ret\":1,\"data\":{\"nonce\":\"n1\"}}");
        TestBackend.reply(server, "/klian/account/uptoken", "{\"ret\":1,\"data\":{\"token\":\"t-renewed\"}}");
        // The test expects this -11 reply from the feed to start re-authentication, which is
        // served by the nonce_uptoken and uptoken replies above.
        TestBackend.reply(server, "/klian/feed", "{\"ret\":-11,\"msg\":\"session expired\"}");
        List<HttpTask> done = new ArrayList<>();

        // The task is created with "/feed", while the reply is registered at "/klian/feed".
        AccountManagerImpl.getEnvironment().createTask("/feed", new JSONObject(), done::add);
        TestBackend.await(() -> "t-renewed".equals(account.getToken()));

        // The feed call itself still ends as failed, and only the token is renewed.
        assertFalse(done.get(0).result.success);
        JSONObject auth = new JSONObject(sent("/klian/account/uptoken").getString("body"));
        // The re-authentication key is the MD5 of the encrypted password, the nonce and the user
        // id joined as text: encryptPassword("secret") + "n1" + "1001".
        assertEquals(StringUtils.md5(StringUtils.encryptPassword("secret") + "n1" + 1001), auth.getString("key"));

        // A refused re-authentication is a kick-out: the user is logged out with the server's message.
        TestBackend.reply(server, "/klian/account/uptoken", "{\"ret\":-2,\"msg\":\"logged in elsewhere\"}");
        List<Object[]> auths = new ArrayList<>();
        account.login((success, message) -> auths.add(new Object[]{success, message}));
        TestBackend.await(() -> !auths.isEmpty());

        assertEquals(false, auths.get(0)[0]);
        // The refusal leaves a guest with id 0 and keeps the server's message.
        assertTrue(account.isGuest());
        assertEquals(0, account.getUserId());
        assertEquals("logged in elsewhere", account.getLogoutMessage());
    }

    @Test
    public void passwordResetKeepsTheNewPasswordForTheNextReauthentication() throws Exception {
        // The reset reply logs in user 1003 with token t3.
        TestBackend.reply(server, "/klian/account/reset_password", "{\"ret\":1,\"data\":{\"mid\":1003,\"token\":\"t3\"}}");
        account.getRequestManager().findPassword("13800000000", "86", "1234", "newpw",
                (success, message) -> results.add(new Object[]{success, message}));
        TestBackend.await(() -> !results.isEmpty());
        assertEquals(true, results.get(0)[0]);

        TestBackend.reply(server, "/klian/account/nonce_uptoken", "{\"ret\":1,\"data\":{\"nonce\":\"n1\"}}");
        TestBackend.reply(server, "/klian/account/uptoken", "{\"ret\":1,\"data\":{\"token\":\"t4\"}}");
        account.login((success, message) -> results.add(new Object[]{success, message}));
        TestBackend.await(() -> results.size() == 2);

        JSONObject auth = new JSONObject(sent("/klian/account/uptoken").getString("body"));
        // The key is built from the new password and user 1003, so the reset both stored the
        // password and switched the user id.
        assertEquals(StringUtils.md5(StringUtils.encryptPassword("newpw") + "n1" + 1003), auth.getString("key"));
    }
}
