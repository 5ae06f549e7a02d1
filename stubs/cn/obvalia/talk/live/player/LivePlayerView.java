// Stand-in for the Netease live player's video view (the SDK's player view that the app kept in
// its own package), which is not served. A plain renderer stand-in: it decodes and draws nothing.
// start() with a source set reports the player prepared at once, so callers move on to playing;
// stopPlayback() and release() just drop the source.
package cn.obvalia.talk.live.player;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.netease.neliveplayer.NELivePlayer;

public class LivePlayerView extends View implements NELivePlayer {
    private NELivePlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private NELivePlayer.OnCompletionListener completionListener;
    private NELivePlayer.OnErrorListener errorListener;
    private NELivePlayer.OnPreparedListener preparedListener;
    private NELivePlayer.OnInfoListener infoListener;
    private Uri uri;

    public LivePlayerView(Context context) {
        super(context);
    }

    public LivePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBufferingUpdateListener(NELivePlayer.OnBufferingUpdateListener l) {
        bufferingUpdateListener = l;
    }

    public void setOnCompletionListener(NELivePlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(NELivePlayer.OnErrorListener l) {
        errorListener = l;
    }

    public void setOnPreparedListener(NELivePlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnInfoListener(NELivePlayer.OnInfoListener l) {
        infoListener = l;
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
    }

    public void start() {
        if (uri != null && preparedListener != null) {
            preparedListener.onPrepared(this);
        }
    }

    public void stopPlayback() {
        uri = null;
    }

    public void release() {
        uri = null;
    }
}
