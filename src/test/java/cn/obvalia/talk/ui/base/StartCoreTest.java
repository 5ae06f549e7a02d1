package cn.obvalia.talk.ui.base;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.receiver.PushReceiver;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.my.account.InputVerifyCodeActivity;
import cn.obvalia.talk.ui.my.account.LoginActivity;
import cn.obvalia.talk.ui.my.account.ModifySignActivity;
import cn.obvalia.talk.ui.my.account.RecommendCourseForNewComerActivity;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.ui.my.account.RegisterInputPhoneNumberActivity;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.telnevia.push.manager.PushManager;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area 02: splash, guide, login, register, main tabs, routes and push, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InLayoutTabActivityShadow.class)
public class StartCoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(tmp.newFolder("backend"));
        TestBackend.reply(server, "/klian/account/login",
                "{\"ret\":1,\"mid\":1001,\"token\":\"t1\",\"loginident\":\"id1\",\"member_info\":{\"name\":\"Ann\",\"sign\":\"hello\"}}");
        TestBackend.reply(server, "/klian/account/vcode", "{\"ret\":1,\"hash_code\":\"h1\"}");
        // The account is a process-wide singleton: every test starts as a guest.
        if (!ServiceLocator.getHttpClient().isGuest()) {
            ServiceLocator.getHttpClient().logoutNow();
        }
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    private boolean sent(String path) throws Exception {
        for (JSONObject request : server.requests()) {
            if (request.getString("path").equals(path)) return true;
        }
        return false;
    }

    private void login() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etPhoneNumber)).setText("13800000000");
        ((EditText) login.findViewById(R.id.etPassword)).setText("secret");
        login.findViewById(R.id.bnLogin).performClick();
        TestBackend.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void guestGoesFromSplashToGuideWhoseButtonsOpenLoginAndRegister() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuidePageActivity.class.getName(), next.getComponent().getClassName());

        GuidePageActivity guide = Robolectric.buildActivity(GuidePageActivity.class, next).setup().get();
        Button login = guide.findViewById(R.id.btnLogin);
        Button register = guide.findViewById(R.id.btnRegister);
        assertEquals("登录", login.getText().toString());
        assertEquals("注册", register.getText().toString());
        login.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivityForResult().intent.getComponent().getClassName());
        register.performClick();
        assertEquals(RegisterInputPhoneNumberActivity.class.getName(), shadowOf(guide).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void loginSendsThePasswordAndSplashThenOpensTheMainTabs() throws Exception {
        login();
        assertTrue(sent("/klian/account/login"));
        assertFalse(ServiceLocator.getHttpClient().isGuest());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowTabHost tabs = shadowOf(main.getTabHost());
        for (String tag : new String[]{"tab_home_page", "tab_moments", "tab_message", "tab_my"}) {
            assertNotNull(tag, tabs.getSpecByTag(tag));
        }
    }

    @Test
    public void invalidPhoneOrEmptyPasswordOnlyToasts() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etPhoneNumber)).setText("123");
        login.findViewById(R.id.bnLogin).performClick();
        assertEquals(login.getString(R.string.tips_phone_invalid), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.etPhoneNumber)).setText("13800000000");
        login.findViewById(R.id.bnLogin).performClick();
        assertEquals(login.getString(R.string.tips_input_password), ShadowToast.getTextOfLatestToast());
        assertFalse(sent("/klian/account/login"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerSendsTheNumberForACodeAndOpensCodeEntry() throws Exception {
        RegisterInputPhoneNumberActivity register = Robolectric.buildActivity(RegisterInputPhoneNumberActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.etPhoneNumber)).setText("13900000000");
        register.findViewById(R.id.bnNext).performClick();
        TestBackend.await(() -> shadowOf(register).peekNextStartedActivityForResult() != null);
        Intent next = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(InputVerifyCodeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(sent("/klian/account/vcode"));
        assertNotNull(Robolectric.buildActivity(InputVerifyCodeActivity.class, next).setup().get());
    }

    @Test
    public void webAndUserRoutesOpenTheirScreens() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String page = server.getUrl() + "/page.html";
        assertTrue(Router.getInstance().open(host, "palfish://app/web?url=" + java.net.URLEncoder.encode(page)));
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        assertEquals(page + "?inpalfish=1", shadowOf((android.webkit.WebView) activity.findViewById(R.id.wvWebPage)).getLastLoadedUrl());

        assertTrue(Router.getInstance().open(host, "palfish://app/user/2/5"));
        assertEquals("cn.obvalia.talk.ui.profile.ServicerProfileActivity", shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // id 0 is refused.
        assertFalse(Router.getInstance().open(host, "palfish://app/user/2/0"));
    }

    @Test
    public void kickOutPushLogsTheAccountOut() throws Exception {
        login();
        Intent push = new Intent(PushManager.getPushAction());
        push.putExtra("aid", System.nanoTime());
        push.putExtra("msg_id", System.nanoTime());
        push.putExtra("dt", 2);
        push.putExtra("data", "{\"mid\":1001,\"type\":3001,\"data\":{\"loginident\":\"id1\",\"msg\":\"elsewhere\"}}"
                .getBytes(StandardCharsets.UTF_8));
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        TestBackend.await(() -> ServiceLocator.getHttpClient().isGuest());
        assertTrue(PushReceiver.isConnected());
    }

    @Test
    public void signIsShownAndAChangedSignIsSent() throws Exception {
        login();
        TestBackend.reply(server, "/klian/account/update_sign", "{\"ret\":1,\"member_info\":{\"name\":\"Ann\",\"sign\":\"new words\"}}");
        ModifySignActivity sign = Robolectric.buildActivity(ModifySignActivity.class).setup().get();
        EditText edit = sign.findViewById(R.id.etSign);
        assertEquals("hello", edit.getText().toString());
        edit.setText("new words");
        sign.findViewById(R.id.vgRight).performClick();
        TestBackend.await(sign::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        assertTrue(sent("/klian/account/update_sign"));
        assertEquals("new words", ServiceLocator.getHttpClient().getSign());
    }

    @Test
    public void newComerSeesTheRecommendedCourses() throws Exception {
        TestBackend.reply(server, "/klian/ugc/curriculum/newuser/recommend/list", "{\"ret\":1,\"ent\":{\"items\":["
                + "{\"course_id\":1,\"teacher_id\":5,\"price\":5000},{\"course_id\":2,\"teacher_id\":6,\"price\":3000}],\"more\":0},"
                + "\"ext\":{\"award\":2000,\"users\":[{\"id\":5,\"name\":\"Tom\",\"cate\":2},{\"id\":6,\"name\":\"Ann\",\"cate\":2}],"
                + "\"userdurs\":[{\"uid\":5,\"duration\":1500},{\"uid\":6,\"duration\":1500}]}}");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecommendCourseForNewComerActivity.launch(host);
        Intent next = shadowOf(host).getNextStartedActivity();
        RecommendCourseForNewComerActivity courses = Robolectric.buildActivity(RecommendCourseForNewComerActivity.class, next).setup().get();
        android.widget.ListView list = ((QueryListView) courses.findViewById(R.id.qvRecommendCourse)).getRefreshableView();
        TestBackend.await(() -> sent("/klian/ugc/curriculum/newuser/recommend/list"));
        // The two courses, under the banner header.
        TestBackend.await(() -> ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);
    }
}
