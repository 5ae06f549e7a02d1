/*
 * Passes engine events on to a set of registered listeners, on the thread that built the
 * dispatcher. Each callback logs where the code does so, then posts a runnable to its Handler.
 * That runnable calls the same method on every listener, so engine callbacks from other threads
 * reach listeners on the Handler's looper.
 */
package cn.obvalia.talk.call.engine;

import android.os.Handler;

import cn.cydevex.util.Logger;

import java.util.concurrent.CopyOnWriteArraySet;

public class VoiceEngineDispatcher implements VoiceEngineListener {
    /**
     * Created with no looper argument, so it binds to the looper of the constructing thread, and
     * that thread must have one.
     */
    private Handler handler;
    /**
     * A copy-on-write set keeps a duplicate listener only once. Each posted runnable iterates over
     * a snapshot, so a listener can add or remove itself during dispatch.
     */
    private CopyOnWriteArraySet<VoiceEngineListener> listeners;

    public VoiceEngineDispatcher() {
        this.handler = new Handler();
        this.listeners = new CopyOnWriteArraySet<>();
    }

    @Override
    public void onJoinRoom() {
        Logger.info("onJoinRoom");
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VoiceEngineListener listener : VoiceEngineDispatcher.this.listeners) {
                    listener.onJoinRoom();
                }
            }
        });
    }

    @Override
    public void onLeaveRoom() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VoiceEngineListener listener : VoiceEngineDispatcher.this.listeners) {
                    listener.onLeaveRoom();
                }
            }
        });
    }

    @Override
    public void onUserJoined(final int peerId) {
        // The mask logs the id as an unsigned 32-bit value, so -1 prints as 4294967295.
        Logger.info("peerId: " + (peerId & 0xFFFFFFFFL));
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VoiceEngineListener listener : VoiceEngineDispatcher.this.listeners) {
                    listener.onUserJoined(peerId);
                }
            }
        });
    }

    @Override
    public void onError(final int err, final String msg) {
        Logger.info("errCode: " + err + ", errMsg: " + msg);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VoiceEngineListener listener : VoiceEngineDispatcher.this.listeners) {
                    listener.onError(err, msg);
                }
            }
        });
    }

    public void addListener(VoiceEngineListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onRemoteVideoDecoded(final int uid) {
        Logger.info("peerId: " + (uid & 0xFFFFFFFFL));
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VoiceEngineListener listener : VoiceEngineDispatcher.this.listeners) {
                    listener.onRemoteVideoDecoded(uid);
                }
            }
        });
    }

    public void removeListener(VoiceEngineListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onLastmileQuality(final int quality) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VoiceEngineListener listener : VoiceEngineDispatcher.this.listeners) {
                    listener.onLastmileQuality(quality);
                }
            }
        });
    }
}
