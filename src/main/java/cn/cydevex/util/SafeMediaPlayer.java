/*
 * A MediaPlayer that accepts start, pause and seekTo at any time, records them as bits in
 * pendingActions, and applies them only once asynchronous preparation has finished.
 * setSourceAndPrepare sets the source, marks the player busy, installs internal prepared and error
 * listeners on the superclass and calls prepareAsync. The overridden listener setters only store
 * the caller's listeners, which the internal ones forward to. Each control call posts a message to
 * handler. While busy the handler does nothing; onPrepared clears busy and posts again, so the
 * stored actions run then.
 */
package cn.cydevex.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

/**
 * MediaPlayer that defers start, pause and seek until it is prepared
 */
public class SafeMediaPlayer extends MediaPlayer {

    /**
     * True from the prepareAsync request until onPrepared; messages handled meanwhile return early
     * but keep their bits.
     */
    private volatile boolean busy;

    /**
     * Bit 0x4 requests seekTo, 0x1 start and 0x2 pause; start() and pause() together keep 0x1 and
     * 0x2 from both being set.
     */
    private volatile int pendingActions = 0;

    private MediaPlayer.OnPreparedListener preparedListener;
    private OnErrorListener errorListener;

    /**
     * Only the last seekTo value before preparation is kept.
     */
    private int seekPosition;

    /**
     * The no-argument Handler binds to the creating thread's Looper, so the player must be built
     * on a thread that has one.
     */
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (busy) return;

            // The seek runs before start so playback begins at the requested position.
            if ((pendingActions & 0x4) != 0) {
                pendingActions &= ~0x4;
                superSeekTo(seekPosition);
            }

            if ((pendingActions & 0x1) != 0) {
                pendingActions &= ~0x1;
                superStart();
            }

            if ((pendingActions & 0x2) != 0) {
                pendingActions &= ~0x2;
                superPause();
            }
        }
    };

    private void schedulePendingActions() {
        handler.sendEmptyMessage(0);
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Returns false only when setDataSource throws; preparation errors arrive later through the
     * error listener.
     */
    public boolean setSourceAndPrepare(Context context, Uri uri) {
        try {
            setDataSource(context.getApplicationContext(), uri);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        busy = true;
        // Registered on super because this class's own setOnPreparedListener only stores the
        // caller's listener.
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.info("onPrepared");
                busy = false;
                // Flushes the queued actions before the caller's listener runs.
                schedulePendingActions();

                if (null != preparedListener) {
                    preparedListener.onPrepared(mp);
                }
            }
        });
        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.error("what: " + what + ", extra: " + extra);
                if (null != errorListener) {
                    return errorListener.onError(mp, what, extra);
                }
                // False reports the error as not handled.
                return false;
            }
        });

        prepareAsyncSafely();
        return true;
    }

    private void prepareAsyncSafely() {
        Logger.info("prepareAsync start");
        try {
            // prepareAsync throws IllegalStateException in a wrong player state; that is reported
            // to the caller's listener with -1, -1.
            prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (null != errorListener) {
                errorListener.onError(this, -1, -1);
            }
        }
    }

    @Override
    public void start() {
        pendingActions |= 0x1;
        pendingActions &= ~0x2;
        schedulePendingActions();
    }

    @Override
    public void pause() {
        // A pause while a start is still pending cancels the start instead of queuing a pause.
        if ((pendingActions & 0x1) == 0) {
            pendingActions |= 0x2;
        } else {
            pendingActions &= ~0x1;
        }
        schedulePendingActions();
    }

    @Override
    public void seekTo(int msec) {
        seekPosition = msec;
        pendingActions |= 0x4;
        schedulePendingActions();
    }

    private void superStart() {
        long start = System.currentTimeMillis();
        super.start();
        long end = System.currentTimeMillis();
        Logger.info("cost time: " + (end - start));
    }

    private void superPause() {
        long start = System.currentTimeMillis();
        super.pause();
        long end = System.currentTimeMillis();
        Logger.info("cost time: " + (end - start));
    }

    private void superSeekTo(int pos) {
        long start = System.currentTimeMillis();
        super.seekTo(pos);
        long end = System.currentTimeMillis();
        Logger.info("seekto ms: " + pos + ", cost time: " + (end - start));
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        this.preparedListener = listener;
    }


    @Override
    public void release() {
        busy = false;
        // Clearing the bits makes any message still queued on handler do nothing.
        pendingActions = 0;
        preparedListener = null;
        errorListener = null;
        long start = System.currentTimeMillis();
        super.release();
        long end = System.currentTimeMillis();
        Logger.info("cost time: " + (end - start));
    }

    @Override
    public void reset() {
        busy = false;
        pendingActions = 0;
        long start = System.currentTimeMillis();
        super.reset();
        long end = System.currentTimeMillis();
        Logger.info("cost time: " + (end - start));
    }
}
