/*
 * Re-runs one Runnable on the Handler of the creating thread, with growing delays, until reset.
 */
package cn.obvalia.talk.device;

import android.os.Handler;

public class RetryLogic {

    private int retryCount = 0;
    private Handler handler = new Handler();
    private Runnable task;

    /**
     * Attempt 1 runs at once, and later attempts wait count times 2 s, capped at 8 s: attempt 2
     * waits 4000 ms, attempt 3 waits 6000 ms, and attempt 4 and on wait 8000 ms.
     */
    int delayFor(int count) {
        if (count == 1) {
            return 0;
        }

        int ret = count * 2000;
        if (ret > 8000) {
            ret = 8000;
        }
        return ret;
    }

    public void reset() {
        if (task != null) {
            handler.removeCallbacks(task);
            task = null;
        }

        retryCount = 0;
    }

    /**
     * A different task throws until reset. The old pending post is removed, so only one run is
     * queued.
     */
    public void retry(Runnable task_) {
        if (this.task != null) {
            if (this.task != task_) {
                throw new RuntimeException("should not retry with different task for one RetryLogic");
            }
        } else {
            this.task = task_;
        }

        ++retryCount;
        final int delayFor = delayFor(retryCount);

        handler.removeCallbacks(task);
        handler.postDelayed(task, delayFor);
    }
}
