package com.alvevel.reading.task.ui;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.ui.album.AreaScreens;
import standin.backend.BackendServer;

import static cn.obvalia.talk.ui.album.AreaScreens.next;
import static cn.obvalia.talk.ui.album.AreaScreens.shows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Picture-book reading tasks (area 11): the task list opens a task's pages to record. */
@RunWith(RobolectricTestRunner.class)
public class ReadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.newFolder("backend"));
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void taskListShowsBookAndOpensItsPages() throws Exception {
        TestBackend.reply(server, "/klian/ugc/picturebook/task/uid/list", "{\"ret\":1,\"ent\":{\"items\":[{\"taskid\":4,"
                + "\"bookid\":8,\"productid\":0,\"state\":1}],\"more\":0},\"ext\":{\"bookinfos\":[{\"bookid\":8,"
                + "\"title\":\"Little Bear\",\"pagecount\":12}]}}");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ReadTaskActivity.start(host);
        final Activity tasks = next(host);
        TestBackend.await(() -> shows(tasks, "Little Bear"));

        AreaScreens.clickRow(tasks, "Little Bear");
        Intent pages = shadowOf(tasks).getNextStartedActivity();
        assertEquals("com.alvevel.reading.product.ui.pages.PictureBookPagesActivity", pages.getComponent().getClassName());
        assertEquals(4, pages.getLongExtra("taskId", 0));
    }
}
