/*
 * Drives the app's entry flows under Robolectric against a local backend that records every
 * request and answers with replies registered per path. The login and verification-code replies
 * are set up for every test. login() uses the first to reach a signed-in account with id 1001,
 * name Ann, sign hello and loginident id1, which later tests rely on. The helpers sent and body
 * read the server's request log after a flow, and TestBackend.await polls for work that finishes
 * asynchronously. Splash hand-offs are advanced by idling the main looper, and pushes are
 * simulated by broadcasting the push action.
 */
package cn.obvalia.talk.ui.base;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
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
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.ui.my.account.InputVerifyCodeActivity;
import cn.obvalia.talk.ui.my.account.InputJuniorInfoActivity;
import cn.obvalia.talk.ui.my.account.InputRegisterInfoActivity;
import cn.obvalia.talk.ui.my.account.ModifyRecordingActivity;
import cn.obvalia.talk.ui.utils.NotificationIntents;
import cn.obvalia.talk.ui.utils.picture.PictureSource;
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

/** The start: splash, guide, login, register, main tabs, routes and push, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InLayoutTabActivityShadow.class)
public class StartCoreTest {
    /**
     * Each test gets a fresh folder, and that folder is where its backend is started.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(tmp.newFolder("backend"));
        // Registered for every test; other paths are registered inside the tests that need them.
        TestBackend.reply(server, "/klian/account/login",
                "{\"ret\":1,\"data\":{\"mid\":1001,\"token\":\"t1\",\"loginident\":\"id1\",\"member_info\":{\"name\":\"Ann\",\"sign\":\"hello\"}}}");
        TestBackend.reply(server, "/klian/account/vcode", "{\"ret\":1,\"data\":{\"hash_code\":\"h1\"}}");
        // The account is a process-wide singleton: every test starts as a guest.
        if (!ServiceLocator.getHttpClient().isGuest()) {
            ServiceLocator.getHttpClient().logoutNow();
        }
    }

    @After
    public void tearDown() {
        // Stops this test's server, so the next test starts with an empty request log and no
        // leftover replies.
        TestBackend.stop(server);
    }

    /**
     * True if any recorded request went to the path, whatever its order or count.
     */
    private boolean sent(String path) throws Exception {
        for (JSONObject request : server.requests()) {
            if (request.getString("path").equals(path)) return true;
        }
        return false;
    }

    /** The body of the last request to path. */
    private String body(String path) throws Exception {
        // Each match overwrites the previous one, so the last request wins; the result is null
        // when no request went to the path.
        String body = null;
        for (JSONObject request : server.requests()) {
            if (request.getString("path").equals(path)) body = request.getString("body");
        }
        return body;
    }

    /**
     * Fills a valid phone number and password and clicks login, then polls until the screen
     * finishes, since the reply arrives asynchronously. A RESULT_OK result code shows the login
     * succeeded instead of the screen just closing.
     */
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
        // Advances the main looper by two seconds so that work the splash has posted within that
        // time runs and it starts the next screen.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // With no logged-in account, the splash goes to the guide screen.
        assertEquals(GuidePageActivity.class.getName(), next.getComponent().getClassName());

        GuidePageActivity guide = Robolectric.buildActivity(GuidePageActivity.class, next).setup().get();
        Button login = guide.findViewById(R.id.btnLogin);
        Button register = guide.findViewById(R.id.btnRegister);
        assertEquals("登录", login.getText().toString());
        assertEquals("注册", register.getText().toString());
        login.performClick();
        // getNextStartedActivityForResult takes the Intent off the queue, so the register click's
        // Intent is the next one read.
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivityForResult().intent.getComponent().getClassName());
        register.performClick();
        assertEquals(RegisterInputPhoneNumberActivity.class.getName(), shadowOf(guide).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void loginSendsThePasswordAndSplashThenOpensTheMainTabs() throws Exception {
        login();
        assertTrue(sent("/klian/account/login"));
        // After login the shared client is no longer a guest, so the same splash now routes to
        // MainActivity.
        assertFalse(ServiceLocator.getHttpClient().isGuest());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // shadowOf works on the TabHost from the activity's layout because of the
        // InLayoutTabActivityShadow config on this class.
        ShadowTabHost tabs = shadowOf(main.getTabHost());
        // All four main tabs must be registered under these tags.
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
        // peek leaves the Intent in the queue, so the get on the next line still finds it.
        TestBackend.await(() -> shadowOf(register).peekNextStartedActivityForResult() != null);
        Intent next = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(InputVerifyCodeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(sent("/klian/account/vcode"));
        // The code-entry screen must build from the Intent it was handed.
        assertNotNull(Robolectric.buildActivity(InputVerifyCodeActivity.class, next).setup().get());
    }

    @Test
    public void webAndUserRoutesOpenTheirScreens() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The page sits on the local server, and its URL is encoded to travel as the url query
        // parameter of the route.
        String page = server.getUrl() + "/page.html";
        assertTrue(Router.getInstance().open(host, "palfish://app/web?url=" + java.net.URLEncoder.encode(page)));
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // The web screen appends inpalfish=1. For example, …/page.html is loaded as
        // …/page.html?inpalfish=1.
        assertEquals(page + "?inpalfish=1", shadowOf((android.webkit.WebView) activity.findViewById(R.id.wvWebPage)).getLastLoadedUrl());

        // The user route with 2/5 opens the servicer profile screen.
        assertTrue(Router.getInstance().open(host, "palfish://app/user/2/5"));
        assertEquals("cn.obvalia.talk.ui.profile.ServicerProfileActivity", shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // id 0 is refused.
        assertFalse(Router.getInstance().open(host, "palfish://app/user/2/0"));
    }

    /**
     * Sends a push the way the push manager's broadcast would carry it. aid and msg_id take fresh
     * nanoTime values so that two pushes in one test differ, and the JSON payload travels as UTF-8
     * bytes under data.
     */
    private static void push(String data) {
        Intent push = new Intent(PushManager.getPushAction());
        push.putExtra("aid", System.nanoTime());
        push.putExtra("msg_id", System.nanoTime());
        push.putExtra("dt", 2);
        push.putExtra("data", data.getBytes(StandardCharsets.UTF_8));
        RuntimeEnvironment.getApplication().sendBroadcast(push);
    }

    @Test
    public void kickOutPushLogsTheAccountOut() throws Exception {
        login();
        // Type 3001 names the loginident id1 that the login reply gave, and the test passes once
        // the shared client is a guest again.
        push("{\"mid\":1001,\"type\":3001,\"data\":{\"loginident\":\"id1\",\"msg\":\"elsewhere\"}}");
        TestBackend.await(() -> ServiceLocator.getHttpClient().isGuest());
    }

    @Test
    public void aFollowerNotificationStillOpensTheFollowersAfterATeacherOneIsShown() throws Exception {
        login();
        // The follower push comes first and the teacher push second. Both are shown as
        // notifications whose ids the test reads as 5001 and 5002.
        push("{\"mid\":1001,\"type\":5001,\"aps\":{\"alert\":{\"body\":\"new follower\"}},\"data\":{}}");
        push("{\"mid\":1001,\"type\":5002,\"aps\":{\"alert\":{\"body\":\"teacher online\"}},\"data\":{\"teacher_id\":7}}");
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Waiting for 5002 ensures both pushes were handled before the first notification is
        // inspected.
        TestBackend.await(() -> notifications.getNotification(5002) != null);
        // The follower notification's content Intent must still target the follower screen after
        // the teacher notification is shown, rather than being replaced by it.
        assertEquals(NotificationIntents.ActivityType.kMyFollowerActivity.getValue(), shadowOf(notifications
                .getNotification(5001).contentIntent).getSavedIntent().getIntExtra("ActivityType", 0));
    }

    @Test
    public void signIsShownAndAChangedSignIsSent() throws Exception {
        login();
        // Registered after login, so the login reply still sets the starting sign to hello.
        TestBackend.reply(server, "/klian/account/update_sign", "{\"ret\":1,\"data\":{\"member_info\":{\"name\":\"Ann\",\"sign\":\"new words\"}}}");
        ModifySignActivity sign = Robolectric.buildActivity(ModifySignActivity.class).setup().get();
        EditText edit = sign.findViewById(R.id.etSign);
        // The editor is prefilled with the sign from the login reply.
        assertEquals("hello", edit.getText().toString());
        edit.setText("new words");
        // vgRight saves. The screen finishes with RESULT_OK, and the sign from the update reply
        // becomes the client's sign.
        sign.findViewById(R.id.vgRight).performClick();
        TestBackend.await(sign::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        assertTrue(sent("/klian/account/update_sign"));
        assertEquals("new words", ServiceLocator.getHttpClient().getSign());
    }

    @Test
    public void newComerSeesTheRecommendedCourses() throws Exception {
        // Two courses with more set to 0, plus the users and durations that the ext block links to
        // them by teacher_id.
        TestBackend.reply(server, "/klian/ugc/curriculum/newuser/recommend/list", "{\"ret\":1,\"data\":{\"ent\":{\"items\":["
                + "{\"course_id\":1,\"teacher_id\":5,\"price\":5000},{\"course_id\":2,\"teacher_id\":6,\"price\":3000}],\"more\":0},"
                + "\"ext\":{\"award\":2000,\"users\":[{\"id\":5,\"name\":\"Tom\",\"cate\":2},{\"id\":6,\"name\":\"Ann\",\"cate\":2}],"
                + "\"userdurs\":[{\"uid\":5,\"duration\":1500},{\"uid\":6,\"duration\":1500}]}}}");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecommendCourseForNewComerActivity.launch(host);
        Intent next = shadowOf(host).getNextStartedActivity();
        RecommendCourseForNewComerActivity courses = Robolectric.buildActivity(RecommendCourseForNewComerActivity.class, next).setup().get();
        // The QueryListView wraps a ListView, whose adapter is reached through getRefreshableView.
        android.widget.ListView list = ((QueryListView) courses.findViewById(R.id.qvRecommendCourse)).getRefreshableView();
        // Polls until the list query has been sent before waiting on the rows.
        TestBackend.await(() -> sent("/klian/ugc/curriculum/newuser/recommend/list"));
        // The two courses, under the banner header.
        TestBackend.await(() -> ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);
    }

    @Test
    public void registerFormNeedsAnAvatarThenSendsTheFormAndTheAvatar() throws Exception {
        // The register reply carries mid 1002, which must become the client's user id at the end.
        TestBackend.reply(server, "/klian/account/register", "{\"ret\":1,\"data\":{\"mid\":1002,\"token\":\"t2\",\"member_info\":{\"name\":\"Tom\"}}}");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        InputRegisterInfoActivity.start(host, "86", "13900000000", "1234", 102);
        InputRegisterInfoActivity form = Robolectric.buildActivity(InputRegisterInfoActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) form.findViewById(R.id.etNickname)).setText("Tom");
        ((EditText) form.findViewById(R.id.etPassword)).setText("abc123");
        // Choosing male is sent as gender 1.
        form.findViewById(R.id.tvMale).performClick();
        // Submitting before an avatar is picked only raises the select-avatar toast.
        form.findViewById(R.id.bnSubmit).performClick();
        assertEquals(form.getString(R.string.tips_select_avatar), ShadowToast.getTextOfLatestToast());

        // The avatar: a picture picked, then cropped into the file the crop screen is given.
        form.findViewById(R.id.vgSelectAvatar).performClick();
        // The avatar click starts a picker. Its result hands back a one-item pics list with the
        // local path of a freshly created file.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("pics",
                new java.util.ArrayList<>(java.util.Collections.singletonList(new PictureSource.LocalPicture(tmp.newFile("p.png").getPath())))));
        // After the pick, the form starts a crop screen whose output extra names the file it
        // expects the crop in. The test writes a 20×20 PNG there itself.
        Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
        android.net.Uri out = crop.getParcelableExtra("output");
        try (java.io.FileOutputStream file = new java.io.FileOutputStream(out.getPath())) {
            android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, file);
        }
        // A RESULT_OK crop result with no data is enough, because the form reads the picture from
        // the output file.
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, null);
        form.findViewById(R.id.bnSubmit).performClick();
        // The second submit goes through. The form finishes once registration and the avatar
        // upload are done, and the register body must carry the phone, code, name and gender given
        // above.
        TestBackend.await(form::isFinishing);
        JSONObject sent = new JSONObject(body("/klian/account/register"));
        assertEquals("13900000000", sent.getString("phone"));
        assertEquals("1234", sent.getString("code"));
        assertEquals("Tom", sent.getString("name"));
        assertEquals(1, sent.getInt("gender"));
        assertTrue(sent("/klian/account/set_avatar"));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(1002, ServiceLocator.getHttpClient().getUserId());
    }

    @Test
    public void juniorInfoIsSentAndTheCourseOfTheReplyOpens() throws Exception {
        // The reply's kid value of 12 is the course id the test expects to open.
        TestBackend.reply(server, "/klian/account/kid/regguide/section", "{\"ret\":1,\"data\":{\"ent\":{\"kid\":12,\"ctype\":0}}}");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        InputJuniorInfoActivity.start(host);
        InputJuniorInfoActivity junior = Robolectric.buildActivity(InputJuniorInfoActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ((EditText) junior.findViewById(R.id.etEnglishName)).setText("Lily");
        // With only the English name filled in, Next raises the empty-input toast and sends
        // nothing.
        junior.findViewById(R.id.tvNext).performClick();
        assertEquals(junior.getString(R.string.tips_new_junior_input_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(sent("/klian/account/kid/regguide/section"));

        // Idling lets the birthday dialog show; the positive button accepts the date it offers,
        // which the field then shows as 2010-01-01.
        junior.findViewById(R.id.vgBirthday).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        android.widget.ListView levels = junior.findViewById(R.id.lvEnglishLevel);
        // Builds the row at position 2 through the adapter and clicks its rootView, selecting the
        // third level. That level is sent as survey.basis with the english_level_three text.
        levels.getAdapter().getView(2, null, levels).findViewById(R.id.rootView).performClick();
        junior.findViewById(R.id.tvNext).performClick();
        TestBackend.await(junior::isFinishing);
        JSONObject sent = new JSONObject(body("/klian/account/kid/regguide/section"));
        assertEquals("Lily", sent.getString("enname"));
        assertEquals(junior.getString(R.string.english_level_three), sent.getJSONObject("survey").getString("basis"));
        assertEquals("2010-01-01", ((android.widget.TextView) junior.findViewById(R.id.tvBirthday)).getText().toString());
        // After the reply, the screen opens the course detail with a Course whose id is the kid
        // value 12.
        Intent course = shadowOf(junior).getNextStartedActivity();
        assertEquals("cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity", course.getComponent().getClassName());
        assertEquals(12, ((cn.obvalia.talk.course.Course) course.getSerializableExtra("Course")).getCourseId());
    }

    @Test
    public void aRecordedBriefIsUploadedOnSave() throws Exception {
        login();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ModifyRecordingActivity.launch(host, false);
        ModifyRecordingActivity recording = Robolectric.buildActivity(ModifyRecordingActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        android.widget.TextView record = recording.findViewById(R.id.tvRecord);
        // The first click starts recording, and the label switches to click_to_end.
        record.performClick();
        assertEquals(recording.getString(R.string.click_to_end), record.getText().toString());
        // What the microphone wrote, over more than the one second the recorder asks for.
        java.nio.file.Files.write(new java.io.File(ServiceLocator.getAccountStore().getDataDir() + "brief.amr.tmp").toPath(), new byte[64]);
        // 1100 ms is 100 ms over the one-second minimum, measured in wall time, so this test takes
        // more than a second.
        Thread.sleep(1100);
        // The second click stops recording. The label returns to click_to_record and the play view
        // shows.
        record.performClick();
        assertEquals(recording.getString(R.string.click_to_record), record.getText().toString());
        assertEquals(android.view.View.VISIBLE, recording.findViewById(R.id.viewVoicePlay).getVisibility());
        // vgRight saves the brief. Finishing follows the upload, whose body must include
        // audiolength, and the success toast is shown.
        recording.findViewById(R.id.vgRight).performClick();
        TestBackend.await(recording::isFinishing);
        assertTrue(body("/klian/account/set_audio_brief").contains("audiolength"));
        assertEquals(recording.getString(R.string.save_recording_succ), ShadowToast.getTextOfLatestToast());
    }

    /** The reply the bridge gave the page: PalfishBridgeWeb.response({...}). */
    private static JSONObject bridgeReply(ShadowWebView page) throws Exception {
        // The bridge answers by evaluating a call to PalfishBridgeWeb.response. The helper checks
        // that prefix and drops it and the last character. For example,
        // PalfishBridgeWeb.response({"callId":"c1"}) yields {"callId":"c1"}.
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("PalfishBridgeWeb.response("));
        return new JSONObject(js.substring("PalfishBridgeWeb.response(".length(), js.length() - 1));
    }

    @Test
    public void aCardShareWhoseImageFailsToLoadTakesTheLoadingDialogDown() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String page = server.getUrl() + "/page.html";
        // The card's image URL points at port 1 on the local host, so fetching it fails.
        WebViewActivity.open(host, "Card", page, new cn.obvalia.talk.model.config.ShareCard("Card", "Card", "", page,
                "Card", "About", "http://127.0.0.1:1/refused.png"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // ivRight opens an action container, and its child at index 1 starts the share. The
        // loading dialog must be up at once and must come down after the image load fails.
        web.findViewById(R.id.ivRight).performClick();
        ((android.view.ViewGroup) web.getWindow().getDecorView().findViewById(cn.cydevex.res.ResourceIds.Id.vgActionContainer))
                .getChildAt(1).performClick();
        assertTrue(cn.cydevex.ui.widget.LoadingDialog.isShowing(web));
        TestBackend.await(() -> !cn.cydevex.ui.widget.LoadingDialog.isShowing(web));
    }

    @Test
    public void webPageBridgeCallsAreAnsweredOnTheAllowedHostOnly() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Opened on bridge-host.example, the host whose calls this test expects to be answered.
        WebViewActivity.open(host, "https://bridge-host.example/page.html");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        android.webkit.WebView view = web.findViewById(R.id.wvWebPage);
        ShadowWebView page = shadowOf(view);
        assertEquals("https://bridge-host.example/page.html?inpalfish=1", page.getLastLoadedUrl());
        Object bridge = page.getJavascriptInterface("PalfishBridgeAndroid");
        // call is looked up by reflection and made accessible, so the test can drive the bridge
        // object the page would call.
        java.lang.reflect.Method call = bridge.getClass().getMethod("call", String.class);
        call.setAccessible(true);

        // core.info answers under the same callId with the list of methods, which must include
        // navigator.open and social.share.
        call.invoke(bridge, "{\"callId\":\"c1\",\"module\":\"core\",\"method\":\"info\",\"param\":{}}");
        ShadowLooper.idleMainLooper();
        JSONObject info = bridgeReply(page);
        assertEquals("c1", info.getString("callId"));
        String methods = info.getJSONObject("data").get("methods").toString();
        assertTrue(methods, methods.contains("navigator.open") && methods.contains("social.share"));

        // An unknown method gets an error reply with code 1.
        call.invoke(bridge, "{\"callId\":\"c2\",\"module\":\"core\",\"method\":\"nothing\",\"param\":{}}");
        ShadowLooper.idleMainLooper();
        assertEquals(1, bridgeReply(page).getJSONObject("error").getInt("code"));

        // Malformed calls have no callId to answer, so they are dropped and the page goes on.
        call.invoke(bridge, "{oops");
        call.invoke(bridge, "{\"callId\":\"c9\"}");
        ShadowLooper.idleMainLooper();
        // The last reply is still the error with code 1, so neither malformed call produced a new
        // reply.
        assertEquals(1, bridgeReply(page).getJSONObject("error").getInt("code"));

        // navigator.open hands a palfish route to the router, which starts the note screen from
        // the web screen.
        call.invoke(bridge, "{\"callId\":\"c3\",\"module\":\"navigator\",\"method\":\"open\",\"param\":{\"url\":\"palfish://app/note/9\"}}");
        ShadowLooper.idleMainLooper();
        assertEquals("cn.obvalia.talk.ui.note.NoteDetailActivity", shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        // navigator.close answers c4 and then finishes the web screen.
        call.invoke(bridge, "{\"callId\":\"c4\",\"module\":\"navigator\",\"method\":\"close\",\"param\":{}}");
        ShadowLooper.idleMainLooper();
        assertEquals("c4", bridgeReply(page).getString("callId"));
        assertTrue(web.isFinishing());

        // A page of another host gets no answer.
        view.loadUrl("https://other.example/page.html");
        call.invoke(bridge, "{\"callId\":\"c5\",\"module\":\"core\",\"method\":\"info\",\"param\":{}}");
        ShadowLooper.idleMainLooper();
        assertEquals("c4", bridgeReply(page).getString("callId"));
    }

    @Test
    public void otherRouteKeysOpenTheirScreens() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String[][] routes = {
                {"course/0/5", "cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity"},
                {"live/6", "cn.obvalia.talk.ui.directbroadcasting.DirectBroadcastingDetailActivity"},
                {"podcast/7", "cn.obvalia.talk.ui.podcast.PodcastDetailActivity"},
                {"program/8", "cn.obvalia.talk.ui.album.ProgramDetailActivity"},
                {"note/9", "cn.obvalia.talk.ui.note.NoteDetailActivity"},
                {"im/group/apply/10", "cn.obvalia.talk.ui.group.GroupApplyActivity"},
                {"picturebook/product/11", "com.alvevel.reading.product.ui.pages.PictureBookPagesActivity"},
                {"topic/list", "cn.obvalia.talk.ui.topic.TopicListActivity"}};
        for (String[] route : routes) {
            assertTrue(route[0], Router.getInstance().open(host, "palfish://app/" + route[0]));
            // getNextStartedActivity takes the Intent off the queue, so each loop turn checks only
            // the screen its own route started.
            assertEquals(route[0], route[1], shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
