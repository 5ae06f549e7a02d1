/*
 * Checks SafeMediaPlayer on Robolectric's ShadowMediaPlayer. Seek and start calls made while
 * preparing are held and run once preparation ends, and a pause drops a held start. A data source
 * that throws makes setSourceAndPrepare return false, and errors reach the listener the caller
 * set.
 */
package cn.cydevex.util;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SafeMediaPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Uri source(String name) {
        Uri uri = Uri.parse("file:///sdcard/" + name);
        // Registers a 10,000 ms media entry with no preparation delay for this URI, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new MediaInfo(10_000, 0));
        return uri;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callsBeforePreparedWaitAndRunOnce() {
        SafeMediaPlayer player = new SafeMediaPlayer();
        int[] seeks = {0};
        player.setOnSeekCompleteListener(mp -> seeks[0]++);
        // True means preparation started, and isBusy stays true until it ends.
        assertTrue(player.setSourceAndPrepare(app, source("a.mp3")));
        assertTrue(player.isBusy());

        player.seekTo(3000);   // a plain MediaPlayer would throw here
        player.start();
        // Idling lets preparation finish, after which the held seek and start run.
        idle();

        assertFalse(player.isBusy());
        assertEquals(State.STARTED, shadowOf(player).getState());
        // Position 3000 shows the held seek ran, and a single seek-complete callback shows it ran
        // once.
        assertEquals(3000, player.getCurrentPosition());
        assertEquals(1, seeks[0]);

        SafeMediaPlayer second = new SafeMediaPlayer();
        second.setSourceAndPrepare(app, source("b.mp3"));
        second.start();
        second.pause();        // cancels the queued start
        idle();
        // Still PREPARED, not STARTED, because the pause dropped the held start.
        assertEquals(State.PREPARED, shadowOf(second).getState());
        player.release();
        second.release();
    }

    @Test
    public void errorPathsReachTheCallersListener() {
        Uri missing = Uri.parse("file:///sdcard/missing.mp3");
        // Setting this URI as the data source throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, missing), new IOException("gone"));
        SafeMediaPlayer player = new SafeMediaPlayer();
        // The failure comes back as false with the player not busy, and no exception reaches the
        // caller.
        assertFalse(player.setSourceAndPrepare(app, missing));
        assertFalse(player.isBusy());

        SafeMediaPlayer other = new SafeMediaPlayer();
        other.setSourceAndPrepare(app, source("c.mp3"));
        int[] error = {0, 0};
        other.setOnErrorListener((mp, what, extra) -> { error[0] = what; error[1] = extra; return true; });
        // Fires the shadow's error callback with what = 100 and extra = -5, which must arrive
        // unchanged.
        shadowOf(other).invokeErrorListener(100, -5);
        assertEquals(100, error[0]);
        assertEquals(-5, error[1]);
        player.release();
        other.release();
    }
}
