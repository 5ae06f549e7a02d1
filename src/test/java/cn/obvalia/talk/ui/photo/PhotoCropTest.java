/*
 * Follows an avatar change that starts on AccountInfoActivity. A tap on the avatar asks for
 * SelectLocalPicturesActivity; the picked picture goes back to the account screen, which then asks
 * for the system crop; the cropped file is uploaded through account/set_avatar. Robolectric does
 * not run the activities a screen starts, so the test builds the picker itself. It hands each
 * result back with receiveResult and writes real JPEG files wherever the screens expect them. The
 * set_avatar reply is registered in setUp, before any screen exists.
 */
package cn.obvalia.talk.ui.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import cn.obvalia.talk.ui.my.account.AccountInfoActivity;
import cn.obvalia.talk.ui.utils.picture.PictureSource;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * PhotoCropActivity through the account screen: pick a local picture, crop it, upload the avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCropTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // A per-test folder, so no server state carries between tests.
        server = TestBackend.start(tmp.newFolder("backend"));
        // The upload is the last step and no reply is registered after this one, so it must be in
        // place before the flow starts.
        TestBackend.reply(server, "/klian/account/set_avatar", "{\"ret\":1,\"data\":{\"ent\":{}}}");
    }

    @After
    public void tearDown() {
        TestBackend.stop(server);
    }

    @Test
    public void avatarIsPickedCroppedAndUploaded() throws Exception {
        AccountInfoActivity account = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        account.findViewById(R.id.vgAvatar).performClick();
        // getNextStartedActivity takes the intent off the queue, so the later call returns the
        // crop intent and not this pick request.
        Intent pick = shadowOf(account).getNextStartedActivity();
        assertEquals(SelectLocalPicturesActivity.class.getName(), pick.getComponent().getClassName());

        // the picker lists the device's pictures; a tap returns the one tapped
        SelectLocalPicturesActivity picker = Robolectric.buildActivity(SelectLocalPicturesActivity.class, pick)
                .setup().get();
        File source = picture(tmp.newFile("a.jpg"));
        ArrayList<PictureSource.LocalPicture> pictures = new ArrayList<>();
        pictures.add(new PictureSource.LocalPicture(source.getPath()));
        // The list is handed in directly in place of a device scan; the empty catalog list means
        // the picker has no albums to show.
        picker.onPicturesLoaded(pictures, new ArrayList<PictureSource.LocalPictureCatalog>());
        GridView grid = (GridView) picker.findViewById(R.id.gvPictures);
        assertEquals(1, grid.getAdapter().getCount());
        // A tap on position 0 picks the only picture, which ends the picker with that picture in
        // its result intent.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(picker.isFinishing());
        // The picker's result goes back to the account screen as the answer to its pick request,
        // and that answer is what starts the crop.
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // the crop screen writes its output; the cropped file is uploaded as the avatar
        Intent crop = shadowOf(account).getNextStartedActivity();
        // The crop is requested through this implicit system action, not through an activity class
        // of the app.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // No crop screen runs, so the test writes a JPEG at the output Uri the account screen gave
        // the crop, just as a crop would.
        picture(new File(((Uri) crop.getParcelableExtra("output")).getPath()));
        shadowOf(account).receiveResult(crop, Activity.RESULT_OK, null);
        // The success toast follows the upload reply, so waiting for it covers the asynchronous
        // set_avatar request.
        TestBackend.await(() -> account.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast()));
        boolean sent = false;
        // Every recorded request is scanned, not only the last, so the check holds whatever other
        // requests the account screen sent.
        for (JSONObject request : server.requests()) {
            sent |= request.getString("path").equals("/klian/account/set_avatar");
        }
        assertTrue(sent);
    }

    /**
     * Writes a 20x20 ARGB bitmap to the file as JPEG at quality 90, so the file decodes as a real
     * picture, and returns the same file. Parent folders are made first because the crop output
     * path is chosen by the app and its folder may not exist yet; the result of mkdirs is not
     * checked.
     */
    private static File picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
