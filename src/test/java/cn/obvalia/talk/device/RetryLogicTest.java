/*
 * Drives RetryLogic on Robolectric's main looper. It checks that the first retry runs at once, the
 * second waits exactly 4000 ms, a different task is refused while one is held, and reset removes a
 * queued run.
 */
package cn.obvalia.talk.device;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RetryLogicTest {
    /**
     * Counts runs of the shared task; JUnit builds a new test instance per method, so it starts at
     * 0.
     */
    private int runs;

    @Test
    public void retriesBackOffAndResetDropsThePendingRun() {
        RetryLogic logic = new RetryLogic();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                runs++;
            }
        };

        logic.retry(task);
        // idle() runs only the looper tasks already due, without moving the clock, so a run with
        // no delay happens here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the first try runs at once", 1, runs);

        logic.retry(task);
        // Advancing 3999 ms and then 1 ms pins the second delay at exactly 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3999));
        assertEquals(1, runs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("the second try waits 4 s", 2, runs);

        try {
            logic.retry(new Runnable() {
                @Override
                public void run() {
                }
            });
            fail("a second task needs a reset first");
        } catch (RuntimeException expected) {
        }

        logic.retry(task);
        logic.reset();
        // Ten seconds is past the 4000 ms delay seen above, so a run that was only delayed would
        // have fired; runs staying at 2 shows it was removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("reset drops the pending run", 2, runs);
        assertEquals(8000, logic.delayFor(9));
    }
}
