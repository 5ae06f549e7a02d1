/*
 * Robolectric tests that build the customer "my" tab, the settings screen and the screens settings
 * opens, then drive them by clicks. They check three things: the intents started, the requests
 * recorded by a local BackendServer, and the resulting text or finishing state. Each test gets a
 * fresh server rooted in a temporary folder. Canned replies are registered with TestBackend.reply
 * before the activity that asks for them is built, and TestBackend.await polls until asynchronous
 * answers reach the views. The static BaseApplication.appType is saved by reflection before every
 * test and written back afterwards, so a test that switches it cannot leak into later ones.
 */
package cn.obvalia.talk.ui.my;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cn.cydevex.account.AccountManagerImpl;
import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.appointment.kt.AppointmentActivity;
import cn.obvalia.talk.ui.my.invite.JuniorInviteActivity;
import cn.obvalia.talk.ui.my.invite.SinaEntryActivity;
import cn.obvalia.talk.ui.my.translation.TranslationLanguageSettingActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "my" tab, settings and the screens settings opens. */
@RunWith(RobolectricTestRunner.class)
public class MyScreensTest {
    /**
     * Gives each test its own empty directory, which is handed to TestBackend.start so server
     * state does not carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    /**
     * Reflective handle on the private static appType field; because it is static, getInt and
     * setInt take null as the instance.
     */
    private Field appType;
    private int appTypeBefore;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.getRoot());
        appType = BaseApplication.class.getDeclaredField("appType");
        appType.setAccessible(true);
        // Saved before any test body runs, so tearDown can put it back even when a test changed it
        // and then failed.
        appTypeBefore = appType.getInt(null);
    }

    @After
    public void tearDown() throws Exception {
        // Restored before the server is stopped, so an exception from TestBackend.stop cannot
        // leave the switched app type behind.
        appType.setInt(null, appTypeBefore);
        TestBackend.stop(server);
    }

    /**
     * Counts recorded requests whose path equals the given one exactly; optString keeps a record
     * without a path from throwing.
     */
    private long sent(String path) throws Exception {
        return server.requests().stream().filter(r -> r.optString("path").equals(path)).count();
    }

    /**
     * Pops the next started intent from the activity's shadow and returns its target class name;
     * if nothing was started this throws NullPointerException, which fails the test.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void myTabOpensAppointmentsAndUsageHelp() throws Exception {
        // setup() drives the activity through create, start, resume and visible, so the clicks
        // below reach laid-out views.
        Activity my = Robolectric.buildActivity(CustomerMyActivity.class).setup().get();
        my.findViewById(R.id.vgMyAppointment).performClick();
        assertEquals(AppointmentActivity.class.getName(), next(my));
        my.findViewById(R.id.tvUseStandard).performClick();
        // Only checks that some activity was started; the help screen is then built on its own to
        // confirm it opens without finishing.
        assertTrue(shadowOf(my).getNextStartedActivity() != null);
        Activity help = Robolectric.buildActivity(UseStandardActivity.class).setup().get();
        assertFalse(help.isFinishing());
    }

    @Test
    public void settingsAskForAnInviterAndShowTheOneSet() throws Exception {
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView inviter = setting.findViewById(R.id.tvInvitation);
        // Waits for the inviter row to show the prompt string; by then the refer lookup must have
        // been sent exactly once.
        TestBackend.await(() -> setting.getString(R.string.setting_activity_invitation_tip).equals(inviter.getText().toString()));
        assertEquals(1, sent("/klian/specialoffer/user/refer"));
        inviter.performClick();
        Intent ask = shadowOf(setting).getNextStartedActivity();
        assertEquals(SetInviterActivity.class.getName(), ask.getComponent().getClassName());

        // A member parsed from JSON is handed back as the picker's result under "member_info"; the
        // settings row must then show its name.
        GroupMember member = new GroupMember().fromJson(new JSONObject("{\"id\":77,\"name\":\"Ann\"}"));
        shadowOf(setting).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("member_info", member));
        assertEquals("Ann", inviter.getText().toString());

        // The translation language row opens the language settings screen.
        setting.findViewById(R.id.vgTranslateLanguage).performClick();
        assertEquals(TranslationLanguageSettingActivity.class.getName(), next(setting));
    }

    @Test
    public void settingsShowTheNewVersionBadgeWhenTheCheckFindsOne() throws Exception {
        // Registered before the settings screen is built, so the version check made while it
        // starts gets an update:true answer that must make the new-version badge visible.
        TestBackend.reply(server, "/klian/appconfig/version_check",
                "{\"ret\":1,\"data\":{\"update\":true,\"ver\":\"9.9\",\"link\":\"http://127.0.0.1/a.apk\",\"action\":\"redone\"}}");
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestBackend.await(() -> setting.findViewById(R.id.ivNew).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void translationLanguagesAreListedWithTheFirstPreselected() throws Exception {
        // Two languages are served, so the list must reach exactly two rows.
        TestBackend.reply(server, "/klian/trans/lans",
                "{\"ret\":1,\"data\":{\"lans\":[{\"lan\":\"en\",\"name\":\"English\"},{\"lan\":\"ja\",\"name\":\"Japanese\"}]}}");
        Activity languages = Robolectric.buildActivity(TranslationLanguageSettingActivity.class).setup().get();
        ListView list = languages.findViewById(R.id.lvLanguages);
        TestBackend.await(() -> list.getAdapter().getCount() == 2);
        // The request body sent for the language list must carry the device's default language
        // under loc_lan; findFirst takes the earliest such request.
        assertEquals(java.util.Locale.getDefault().getLanguage(),
                new JSONObject(server.requests().stream().filter(r -> r.optString("path").equals("/klian/trans/lans"))
                        .findFirst().get().getString("body")).getString("loc_lan"));
    }

    @Test
    public void receiveModeStaysOpenWhenTheServerRefuses() throws Exception {
        // With ret -1 the server refuses the change, and the chooser must stay open after sending
        // it.
        TestBackend.reply(server, "/klian/appconfig/set_user_config", "{\"ret\":-1,\"msg\":\"no\"}");
        // open=true starts the chooser with video selected and audio not.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyDefaultReceiveModeActivity.class)
                .putExtra("open", true);
        Activity mode = Robolectric.buildActivity(ModifyDefaultReceiveModeActivity.class, intent).setup().get();
        assertTrue(mode.findViewById(R.id.tvVideo).isSelected());
        assertFalse(mode.findViewById(R.id.tvAudio).isSelected());
        mode.findViewById(R.id.tvAudio).performClick();
        // Waits until the request is recorded before checking that the screen did not finish.
        TestBackend.await(() -> sent("/klian/appconfig/set_user_config") == 1);
        assertFalse(mode.isFinishing());
    }

    /** Servicer app: the chosen mode is sent; once accepted the screen closes and settings show the new mode. */
    @Test
    public void receiveModeChoiceIsSentAndSettingsShowTheAnswer() throws Exception {
        // Value 2 switches to the servicer app for this test only, since tearDown restores it; the
        // account is logged in as user 7 before settings is built.
        appType.setInt(null, 2);
        ((AccountManagerImpl) ServiceLocator.getHttpClient()).updateLogin(false, 7, "p", "t");
        Activity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView mode = setting.findViewById(R.id.tvDefaultReceiveCallMode);
        // With nothing chosen yet the row reads voice call, and the chooser opened from it starts
        // with audio selected.
        assertEquals(setting.getString(R.string.setting_activity_voice_call), mode.getText().toString());
        setting.findViewById(R.id.vgDefaultReceiveCallMode).performClick();
        Intent open = shadowOf(setting).getNextStartedActivity();
        Activity choose = Robolectric.buildActivity(ModifyDefaultReceiveModeActivity.class, open).setup().get();
        assertTrue(choose.findViewById(R.id.tvAudio).isSelected());

        // Registered before video is tapped; the settings row must end up at video call, which
        // matches openvideo true in this reply.
        TestBackend.reply(server, "/klian/profile/teacher/me", "{\"ret\":1,\"data\":{\"setinfo\":{\"openvideo\":true}}}");
        choose.findViewById(R.id.tvVideo).performClick();
        // Both conditions are awaited together because the chooser finishing and the settings text
        // changing happen asynchronously.
        TestBackend.await(() -> choose.isFinishing()
                && setting.getString(R.string.setting_activity_video_call).equals(mode.getText().toString()));
        // The first set request's body must hold setinfo.openvideo true, the choice just made.
        JSONObject sent = new JSONObject(server.requests().stream().filter(r -> r.optString("path")
                .equals("/klian/appconfig/set_user_config")).findFirst().get().getString("body"));
        assertTrue(sent.getJSONObject("setinfo").getBoolean("openvideo"));
    }

    @Test
    public void inviteShowsTheServerRefusalAndTheWeiboEntryCloses() throws Exception {
        // A refusal carrying msg "closed" must surface as a toast with that exact text.
        TestBackend.reply(server, "/klian/specialoffear/share/invite/img", "{\"ret\":-1,\"msg\":\"closed\"}");
        Robolectric.buildActivity(JuniorInviteActivity.class).setup();
        TestBackend.await(() -> "closed".equals(ShadowToast.getTextOfLatestToast()));
        // This entry activity finishes during its own setup.
        assertTrue(Robolectric.buildActivity(SinaEntryActivity.class).setup().get().isFinishing());
    }
}
