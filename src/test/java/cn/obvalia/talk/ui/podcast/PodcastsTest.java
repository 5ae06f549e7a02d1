/*
 * Exercises the podcast and moment screens under Robolectric. Each test starts a screen from a
 * bare host Activity and answers its backend requests with replies built from the PODCAST and
 * USERS fragments. The tests cover going from a list into a podcast's detail and the two screens
 * that list the user's own items. They also cover publishing a moment, and publishing a video
 * podcast whose picture goes through upload/photo and whose video goes to a separate UploadServer.
 * The last test covers the audio rule on create versus edit. Replies are registered before the
 * screen that needs them starts, and the request bodies are read back through sent.
 */
package cn.obvalia.talk.ui.podcast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import cn.cydevex.net.TestBackend;
import cn.obvalia.talk.R;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.ui.utils.picture.PictureSource;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.album.Screens;
import standin.backend.BackendServer;
import standin.upload.UploadServer;

import static cn.obvalia.talk.ui.album.Screens.next;
import static cn.obvalia.talk.ui.album.Screens.sent;
import static cn.obvalia.talk.ui.album.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Podcasts and moments: lists, a podcast's detail, publishing a moment. */
@RunWith(RobolectricTestRunner.class)
public class PodcastsTest {
    /**
     * A single podcast with lid 5 by user 77. Every reply that returns a podcast reuses it, which
     * is why the id checks below expect 5.
     */
    private static final String PODCAST = "{\"lid\":5,\"uid\":77,\"title\":\"Morning walk\",\"text\":\"Sunny hills\",\"ltype\":1}";
    /**
     * A bare "users" member without braces, so it can sit inside any ext object next to other
     * members, as in the detail reply.
     */
    private static final String USERS = "\"users\":[{\"id\":77,\"name\":\"Ann\"}]";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackendServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start(folder.newFolder("backend"));
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void palFishPodcastsOpenPodcastDetail() throws Exception {
        TestBackend.reply(server, "/klian/ugc/live/getall", "{\"ret\":1,\"data\":{\"ent\":{\"items\":[" + PODCAST + "],\"more\":0},\"ext\":{" + USERS + "}}}");
        // The detail reply adds isfollowed inside the same ext object, after the users member.
        TestBackend.reply(server, "/klian/ugc/live/detail", "{\"ret\":1,\"data\":{\"ent\":{\"info\":" + PODCAST + "},\"ext\":{" + USERS + ",\"isfollowed\":false}}}");
        PalFishPodcastActivity.start(host);
        final Activity list = next(host);
        TestBackend.await(() -> shows(list, "Morning walk"));

        Screens.clickRow(list, "Morning walk");
        final Activity detail = next(list);
        assertTrue(detail instanceof PodcastDetailActivity);
        // Both conditions are needed: the detail request was sent, and the author's name from
        // ext.users reached the detail screen.
        TestBackend.await(() -> sent(server, "/klian/ugc/live/detail") != null && shows(detail, "Ann"));
    }

    @Test
    public void myPodcastsAndMomentsLoadTheirLists() throws Exception {
        // The count 3 given to start shows up in the title as "(3)" even though no reply has been
        // registered for this screen.
        MyPodcastActivity.start(host, 3);
        Activity mine = next(host);
        assertTrue(shows(mine, "(3)"));
        // No reply is registered, so this step only checks that the moments screen sends its pool
        // list request.
        MomentsActivity.start(host, null);
        next(host);
        TestBackend.await(() -> sent(server, "/klian/ugc/live/recomm/poollist") != null);
    }

    @Test
    public void momentNeedsContentThenIsPublishedAndShared() throws Exception {
        TestBackend.reply(server, "/klian/ugc/live/add", "{\"ret\":1,\"data\":{\"ent\":{\"info\":" + PODCAST + "},\"ext\":{" + USERS + "}}}");
        MomentCreateActivity.start(host, null, 1);
        final MomentCreateActivity create = (MomentCreateActivity) next(host);

        // With no content, publishing only shows the create hint, and no add request is recorded.
        create.onNavBarRightViewClick();
        assertEquals(create.getString(R.string.moments_create_hint), ShadowToast.getTextOfLatestToast());
        assertNull(sent(server, "/klian/ugc/live/add"));

        ((EditText) create.findViewById(R.id.etContent)).setText("Sunny hills");
        create.onNavBarRightViewClick();
        // The creator finishes only once the add reply arrives, so waiting on isFinishing covers
        // the request before its body is read.
        TestBackend.await(create::isFinishing);
        assertEquals("Sunny hills", new JSONObject(sent(server, "/klian/ugc/live/add").getString("body")).getString("text"));
        assertTrue(next(create) instanceof PodcastShareActivity);
    }

    @Test
    public void videoPodcastUploadsItsPictureAndVideoThenIsPublished() throws Exception {
        // The video goes to this separate UploadServer, whose URL reaches the app through the
        // talk.upload.url system property set below.
        UploadServer upload = new UploadServer(folder.newFolder("upload"), 0).start();
        System.setProperty("talk.upload.url", upload.getUrl());
        try {
            // The origin uri o/1 in this reply is the value the add body's first picture must
            // carry.
            TestBackend.reply(server, "/klian/upload/photo", "{\"ret\":1,\"data\":{\"tiny\":{\"uri\":\"t/1\"},\"origin\":{\"uri\":\"o/1\"}}}");
            TestBackend.reply(server, "/klian/ugc/live/add", "{\"ret\":1,\"data\":{\"ent\":{\"info\":" + PODCAST + "},\"ext\":{" + USERS + "}}}");
            PodcastEditActivity.start(host, Podcast.PodcastType.kVideo, 1000);
            final PodcastEditActivity edit = (PodcastEditActivity) next(host);
            ((EditText) edit.findViewById(R.id.etTitle)).setText("Morning walk");
            ((EditText) edit.findViewById(R.id.etContent)).setText("Sunny hills");

            // A picture of the device's gallery, through the picker the photo grid opens.
            GridView photos = (GridView) edit.findViewById(R.id.gvPhotos);
            // The first cell of the photo grid is the one whose image opens the picture picker.
            photos.getAdapter().getView(0, null, photos).findViewById(R.id.image).performClick();
            SelectLocalPicturesActivity picker = (SelectLocalPicturesActivity) next(edit);
            ArrayList<PictureSource.LocalPicture> gallery = new ArrayList<>();
            gallery.add(new PictureSource.LocalPicture(file(folder.newFile("hill.jpg"), true).getPath()));
            // The gallery is handed in directly in place of a device scan, so it holds exactly one
            // JPEG.
            picker.onPicturesLoaded(gallery, new ArrayList<PictureSource.LocalPictureCatalog>());
            GridView grid = (GridView) picker.findViewById(R.id.gvPictures);
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            // Unlike the avatar picker, this one stays open after a tap; vgRight confirms the
            // selection and returns it to the editor.
            picker.findViewById(R.id.vgRight).performClick();

            // The video file, as the system's chooser answers.
            edit.findViewById(R.id.tvVideo).performClick();
            // No chooser runs, so the test answers the video request itself with a file Uri of a
            // 4096-byte file.
            Intent choose = shadowOf(edit).getNextStartedActivity();
            shadowOf(edit).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(folder.newFile("walk.mp4"), false))));

            edit.onNavBarRightViewClick();
            TestBackend.await(edit::isFinishing);
            JSONObject body = new JSONObject(sent(server, "/klian/ugc/live/add").getString("body"));
            assertEquals("Morning walk", body.getString("title"));
            // The picture entry holds the origin uri from the photo reply, which shows the picture
            // was uploaded before the add request was built.
            assertEquals("o/1", body.getJSONArray("pictures").getJSONObject(0).getString("origin"));
            // The video field holds an address on the UploadServer under /upload/file/, which
            // shows the file went there and not to the backend.
            assertTrue(body.getString("video").startsWith(upload.getUrl() + "/upload/file/"));
            assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
            // The result intent returns the podcast from the add reply under "live", so its id is
            // 5 from PODCAST.
            assertEquals(5, ((Podcast) shadowOf(edit).getResultIntent().getSerializableExtra("live")).getPodcastId());
            assertTrue(next(edit) instanceof PodcastShareActivity);
        } finally {
            // Runs even when an assertion fails, so no later test finds the server running or the
            // property still set.
            upload.stop();
            System.clearProperty("talk.upload.url");
        }
    }

    @Test
    public void audioPodcastNeedsARecordingUnlessItsEditKeepsTheOldAudio() throws Exception {
        // A new audio podcast with a title but no recording: publishing only shows the audio hint.
        PodcastEditActivity.start(host, Podcast.PodcastType.kAudio, 1000);
        PodcastEditActivity create = (PodcastEditActivity) next(host);
        ((EditText) create.findViewById(R.id.etTitle)).setText("Morning walk");
        create.onNavBarRightViewClick();
        assertEquals(create.getString(R.string.podcast_edit_audio_hint), ShadowToast.getTextOfLatestToast());

        TestBackend.reply(server, "/klian/ugc/live/change", "{\"ret\":1,\"data\":{\"ent\":{\"info\":" + PODCAST + "},\"ext\":{" + USERS + "}}}");
        // An existing podcast that has audio a/1 of length 30 is opened for editing; publishing it
        // unchanged goes through live/change.
        Podcast podcast = new Podcast().fromJson(new JSONObject(PODCAST).put("audio", "a/1").put("audiolen", 30));
        PodcastEditActivity.start(host, podcast, 1000);
        PodcastEditActivity edit = (PodcastEditActivity) next(host);
        edit.onNavBarRightViewClick();
        TestBackend.await(edit::isFinishing);
        JSONObject body = new JSONObject(sent(server, "/klian/ugc/live/change").getString("body"));
        // The change body keeps the podcast's id and its old audio and length, so no new recording
        // was needed.
        assertEquals(5, body.getLong("lid"));
        assertEquals("a/1", body.getString("audio"));
        assertEquals(30, body.getInt("audiolen"));
    }

    /**
     * Writes either a 20x20 JPEG or 4096 zero bytes into the file and returns it; the zero bytes
     * stand for a video that is never decoded.
     */
    private static File file(File file, boolean picture) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (picture) {
                Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(new byte[4096]);
            }
        }
        return file;
    }
}
