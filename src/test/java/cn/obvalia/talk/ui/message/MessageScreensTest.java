package cn.obvalia.talk.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.ui.group.GroupApplyMessageActivity;
import cn.obvalia.talk.ui.group.GroupCreateActivity;
import cn.obvalia.talk.ui.group.kt.GroupDiscoverActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The message tab and the screens it and the group menus open, started as the code starts them. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.getRoot());
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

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
        while (!header.hasOnClickListeners()) {
            header = (View) header.getParent();
        }
        header.performClick();
        Intent next = shadowOf(messages).getNextStartedActivity();
        assertEquals(SearchUserInfoActivity.class.getName(), next.getComponent().getClassName());
        open(next);
    }

    @Test
    public void groupScreensOpen() throws Exception {
        GroupApplyMessageActivity.start(host);
        GroupCreateActivity.start(host);
        GroupDiscoverActivity.Companion.start(host);
        for (int i = 0; i < 3; i++) {
            open(shadowOf(host).getNextStartedActivity());
        }
    }
}
