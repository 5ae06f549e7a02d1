/*
 * Plays one voice message at a time through a single shared instance and reports the playback
 * state. play() switches to a new URI by releasing the previous player, then prepares either from
 * a file CacheManager already holds or from the URI itself (asking the cache to preload it), and
 * starts. setStatus() passes each state change to the registered StatusListeners and then to
 * EventBus as a PlayerAction. Listeners are tied to the current URI: registering under another tag
 * stops playback and drops the old ones, and removing the last one stops playback too. Broadcast
 * intents whose voice_controller extra is play, pause or close also drive the player.
 */
package cn.obvalia.talk.ui.widget.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumHolder;
import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.util.CacheManager;
import cn.cydevex.util.Logger;
import cn.cydevex.util.SafeMediaPlayer;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.ImageRequest;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音消息播放组件
 */
public class VoicePlayer {
    /**
     * Guards lazy creation in getInstance(); the static instance is never cleared here, so the
     * first one is reused afterwards.
     */
    private static final Object LOCK = new Object();
    private static VoicePlayer instance;
    /**
     * Null whenever nothing is loaded; reset() releases and nulls it, and the next play() builds a
     * new one.
     */
    private SafeMediaPlayer mediaPlayer;

    /**
     * Copy-on-write, so setStatus() can iterate it while callbacks register or unregister
     * listeners.
     */
    private CopyOnWriteArrayList<StatusListener> listeners = new CopyOnWriteArrayList<>();
    private VoiceControlReceiver receiver = new VoiceControlReceiver();

    /**
     * Cached copy of the current message, if CacheManager had one; reset() deletes it, so it lasts
     * only while the same URI stays loaded.
     */
    private File currentFile = null;
    private PlaybackState status = PlaybackState.kIdle;

    /**
     * URI last passed to play(); reset() keeps it, so the receiver's play command can restart the
     * same message.
     */
    private String currentUri = "";

    /**
     * Application context saved by play(); the receiver skips its play command while this is still
     * null.
     */
    private Context context;

    /**
     * Registers the control receiver on the application for the three voice actions; if
     * BaseApplication has no instance yet, nothing is registered and those broadcasts are never
     * received.
     */
    private VoicePlayer() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.obvalia.talk.ui.widget.voice.pause");
        filter.addAction("cn.obvalia.talk.ui.widget.voice.play");
        filter.addAction("cn.obvalia.talk.ui.widget.voice.close");

        BaseApplication baseApplication = BaseApplication.getInstance();
        if (null != baseApplication) {
            baseApplication.registerReceiver(receiver, filter);
        }
    }

    public static VoicePlayer getInstance() {
        synchronized (LOCK) {
            if (null == instance) {
                instance = new VoicePlayer();
            }
        }
        return instance;
    }

    /**
     * Acts only on a real change, so repeated calls with the same state notify nobody. Listeners
     * hear the new state first, then EventBus gets kStopPlay for kIdle, kPause for kPause and
     * kContinue for kPlaying; kPreparing posts no event.
     */
    private void setStatus(PlaybackState status) {
        if (!status.equals(this.status)) {
            this.status = status;
            Logger.info("status = " + status);
            for (StatusListener l : listeners) {
                if (null != l) {
                    l.onStatusChanged(status);
                }
            }

            if (this.status == PlaybackState.kIdle) {
                EventBus.getDefault().post(new EnumHolder(PlayerAction.kStopPlay));
            } else if (this.status == PlaybackState.kPause) {
                EventBus.getDefault().post(new EnumHolder(PlayerAction.kPause));
            } else if (this.status == PlaybackState.kPlaying) {
                EventBus.getDefault().post(new EnumHolder(PlayerAction.kContinue));
            }
        }
    }

    /**
     * No separator is inserted, so the result is exactly the data directory string followed by the
     * file name.
     */
    public static String getTempFilePath() {
        return ServiceLocator.getAccountStore().getDataDir()
                + "voice_player_voice_message.bat";
    }

    /**
     * Releases the player, moves to kIdle (notifying listeners only if the state changed) and
     * deletes the cached file; currentUri and the listener list are left as they are.
     */
    private void reset() {
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        setStatus(PlaybackState.kIdle);
        if (null != currentFile) {
            FileUtils.deleteRecursively(currentFile);
        }
    }

    /**
     * Takes seconds and converts them to milliseconds: seek(5) seeks to 5000 ms. Does nothing when
     * no player exists.
     */
    public void seek(int currentPosition) {
        if (null != mediaPlayer) {
            mediaPlayer.seekTo(currentPosition * 1000);
        }
    }

    /**
     * A new URI resets first, so the old player and its file go away; the same URI with a live
     * player only calls start() again, which resumes it. A null uri only updates the saved
     * context.
     */
    public void play(Context context, String uri) {
        this.context = context.getApplicationContext();
        if (null != uri) {
            if (!uri.equals(currentUri)) {
                currentUri = uri;
                reset();
            }

            if (null == mediaPlayer) {
                mediaPlayer = new SafeMediaPlayer();
                if (null != currentFile) {
                    FileUtils.deleteRecursively(currentFile);
                }
                // Prefer the locally cached file; otherwise stream from the URI and ask the cache
                // to fetch it for next time.
                currentFile = CacheManager.getInstance().getCachedFile(uri);
                if (null == currentFile) {
                    mediaPlayer.setSourceAndPrepare(context, Uri.parse(uri));
                    CacheManager.getInstance().preload(uri);
                } else {
                    mediaPlayer.setSourceAndPrepare(context, Uri.fromFile(currentFile));
                }

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Promotes only from kPreparing, so a pause or reset that happened while
                        // preparing is not overridden.
                        if (PlaybackState.kPreparing == status) {
                            setStatus(PlaybackState.kPlaying);
                        }
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Logger.info("onCompletion");
                        // reset() runs before clearing, so listeners still receive kIdle before
                        // they are dropped.
                        reset();
                        listeners.clear();
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Logger.warn("what: " + what + ", extra: " + extra);
                        reset();
                        listeners.clear();
                        return true;
                    }
                });
            }

            mediaPlayer.start();
            // If the player is still busy after start(), report kPreparing and let onPrepared move
            // to kPlaying; otherwise report kPlaying at once.
            if (mediaPlayer.isBusy()) {
                setStatus(PlaybackState.kPreparing);
            } else {
                setStatus(PlaybackState.kPlaying);
            }
        }
    }

    /**
     * A tag different from currentUri means another message is taking over: playback stops and
     * every existing listener is dropped before l is added. Adding the same listener twice has no
     * effect.
     */
    public void registerOnStatusChangedListener(String tag, StatusListener l) {
        if (!tag.equals(currentUri)) {
            reset();
            listeners.clear();
            Logger.info("VoicePlayer.registerOnStatusChangedListener clearDrawInfo");
        }
        if (!listeners.contains(l)) {
            Logger.info("VoicePlayer.registerOnStatusChangedListener tag = " + tag);
            listeners.add(l);
        }
    }

    /**
     * Removing the last listener stops playback, so a message keeps playing only while at least
     * one listener remains. tag is not used.
     */
    public void unregisterOnStatusChangedListener(String tag, StatusListener l) {
        if (listeners.contains(l)) {
            listeners.remove(l);
        }

        if (listeners.size() == 0) {
            reset();
        }
    }

    /**
     * No-op without a player; otherwise pauses and reports kPause.
     */
    public void pause() {
        if (null != mediaPlayer) {
            mediaPlayer.pause();
            setStatus(PlaybackState.kPause);
        }
    }

    public void stop() {
        reset();
    }

    /**
     * Returns an empty string instead of null.
     */
    public String getUri() {
        return TextUtils.isEmpty(currentUri) ? "" : currentUri;
    }

    public PlaybackState getStatus() {
        return status;
    }

    /**
     * Whole seconds, truncated: 2999 ms gives 2. Returns 0 when no player exists; getDuration()
     * works the same way.
     */
    public int getCurrentPosition() {
        return null != mediaPlayer ? mediaPlayer.getCurrentPosition() / 1000 : 0;
    }

    public int getDuration() {
        return null == mediaPlayer ? 0 : mediaPlayer.getDuration() / 1000;
    }

    public int getListenerCount() {
        return listeners.size();
    }

    public interface StatusListener {
        void onStatusChanged(PlaybackState s);
    }

    /**
     * Serializable description of a voice message that converts to and from JSON under the keys
     * avatar, title, url and image_resource.
     */
    public static class VoiceMessage implements Serializable{
        private String avatar;
        private String title;
        private String url;
        private int imageResource;

        public VoiceMessage() {

        }
        public VoiceMessage(String avatar,
                             String title,
                             String url,
                             int imageResource) {
            this.avatar = avatar;
            this.title = title;
            this.url = url;
            this.imageResource = imageResource;
        }

        /**
         * Fills this object in place and returns it; missing keys become empty strings and 0
         * through optString and optInt.
         */
        public VoiceMessage fromJson(JSONObject json) {
            this.avatar = json.optString("avatar");
            this.title = json.optString("title");
            this.url = json.optString("url");
            this.imageResource = json.optInt("image_resource");
            return this;
        }

        /**
         * A JSONException from put is printed and caught, so an object is still returned.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("avatar", this.avatar);
                json.put("title", this.title);
                json.put("url", this.url);
                json.put("image_resource", this.imageResource);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Requests the avatar image from the study service, using this message's avatar value.
         */
        public BitmapTask getAvatarImage() {
            return ServiceLocator.getStudyService()
                    .getImage(ImageRequest.ImageType.kAvatar, avatar);
        }

        public String getAvatar() {
            return avatar;
        }

        public String getTitle() {
            return title;
        }

        public int getImageResource() {
            return imageResource;
        }
    }

    /**
     * Reads the command from the voice_controller extra: play restarts currentUri with the saved
     * context, pause pauses, and close resets; an empty or unknown value is ignored.
     */
    class VoiceControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("voice_controller");
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("play")) {
                    if (null != VoicePlayer.this.context) {
                        play(VoicePlayer.this.context, currentUri);
                    }
                } else if (action.equals("pause")) {
                    pause();
                } else if (action.equals("close")) {
                    reset();
                }
            }
        }
    }

    /**
     * Payloads that setStatus() posts on EventBus.
     */
    public static enum PlayerAction {
        kStartPlay,
        kPause,
        kContinue,
        kStopPlay
    }
}
