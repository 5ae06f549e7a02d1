/*
 * A Thread that runs its own Looper and hands each posted Message to onMessage on that thread.
 * Messages posted before run creates the handler are buffered and sent in their original order
 * once it exists.
 */
package cn.cydevex.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public abstract class WorkerThread extends Thread {
    private Looper looper;
    private Handler handler;
    /**
     * Set to null when run publishes the handler. After that, posting without a handler drops the
     * message, as happens after quitLooper.
     */
    private ArrayList<Message> pendingMessages = new ArrayList<>();

    public void quitLooper() {
        if (this.looper != null) {
            this.looper.quit();
            this.looper = null;
            this.handler = null;
        }
    }

    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            WorkerThread.this.onMessage(msg);
        }
    }

    public void postMessage(Message msg) {
        Handler h = this.handler;
        if (h == null) {
            synchronized (this) {
                h = this.handler;
                if (h == null) {
                    if (this.pendingMessages != null) {
                        this.pendingMessages.add(msg);
                    }
                    return;
                }
            }
        }

        h.sendMessage(msg);
    }

    protected abstract void onMessage(Message msg);

    @Override
    public void run() {
        Logger.verbose("enter");
        Looper.prepare();
        this.looper = Looper.myLooper();
        Handler h = new MessageHandler();
        // Uses the same lock as postMessage, so no message can join the list after it is drained.
        synchronized (this) {
            for (Message m : this.pendingMessages) {
                h.sendMessage(m);
            }

            this.handler = h;
            this.pendingMessages = null;
        }
        Looper.loop();
        Logger.verbose("exit");
    }
}
