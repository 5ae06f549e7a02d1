/*
 * Plays a live stream through LivePlayerView and reports its events as Player status and
 * notifications. setListener must run first, because the other methods use the view it stores.
 * setSource sets status to connecting and start sets it to reconnecting, and onPrepared turns
 * either one into playing. stop sets idle, and onError passes the player's error code to setError.
 */
package cn.obvalia.talk.live.player;

import android.net.Uri;
import android.util.Log;

import cn.obvalia.talk.broadcast.Player;

import com.netease.neliveplayer.NELivePlayer;

public class DirectBroadcastPlayer extends
        Player implements
        NELivePlayer.OnBufferingUpdateListener, NELivePlayer.OnCompletionListener, NELivePlayer.OnErrorListener, NELivePlayer.OnInfoListener, NELivePlayer.OnPreparedListener {
    private LivePlayerView controller;
    private String url;

    @Override
    public void start() {
        // Reloads the last source. onPrepared then moves reconnecting to playing. setSource must
        // have run first, because Uri.parse throws on a null url.
        setStatus(PlayerStatus.reconnecting);
        controller.setVideoURI(Uri.parse(url));
        controller.start();
    }

    public void setListener(LivePlayerView controller) {
        this.controller = controller;
        this.controller.setOnBufferingUpdateListener(this);
        this.controller.setOnCompletionListener(this);
        this.controller.setOnErrorListener(this);
        this.controller.setOnPreparedListener(this);
        this.controller.setOnInfoListener(this);
    }

    @Override
    public void setSource(String source) {
        url = source;
        // The URL is kept so start can reload the same source, and status is connecting before
        // playback begins so onPrepared can find it.
        controller.setVideoURI(Uri.parse(source));
        setStatus(PlayerStatus.connecting);
        controller.start();
    }

    @Override
    public void stop() {
        controller.stopPlayback();
        setStatus(PlayerStatus.idle);
    }

    @Override
    public void release() {
        controller.stopPlayback();
        controller.release();
    }

    @Override
    public void onBufferingUpdate(NELivePlayer player, int percent) {
        notifyBufferingUpdate(percent);
    }

    @Override
    public void onCompletion(NELivePlayer player) {
        // Playback is stopped only from the playing state, but completion is reported in every
        // state.
        if (getStatus() == PlayerStatus.playing) {
            controller.stopPlayback();
        }
        notifyCompletion();
    }

    @Override
    public boolean onError(NELivePlayer player, int what, int extra) {
        Log.d("DirectBroadcastPlayer", "onError: " + what + "  " + extra);
        setError(what);
        return true;
    }

    @Override
    public boolean onInfo(NELivePlayer player, int what, int extra) {
        // 701 and 702 are forwarded as buffering start and end, and 3 as first frame ready. Other
        // codes are ignored.
        if (what == 701) {
            notifyBufferingStart();
        } else if (what == 702) {
            notifyBufferingEnd();
        } else if (what == 3) {
            notifyFirstFrameReady();
        }
        return true;
    }

    @Override
    public void onPrepared(NELivePlayer player) {
        PlayerStatus status = getStatus();
        // Only a connect or reconnect in progress becomes playing. A prepare that arrives when
        // status is idle changes nothing.
        if (status == PlayerStatus.connecting || status == PlayerStatus.reconnecting) {
            setStatus(PlayerStatus.playing);
        }
    }
}
