/*
 * Drives the one shared VoicePlayer for a single uri and mirrors its state in this view. A tap
 * pauses when isPlaying is true, or else registers the view for the uri and calls play. The player
 * then reports each state to onStatusChanged, which redraws through updateViews and passes a
 * PlayAction to the action listener. setVoice binds the uri and joins the player only when the
 * player already holds it. Most checks compare player.getUri() with uriTag, because other views
 * share the same player.
 */
package cn.obvalia.talk.ui.widget.voice;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.ImageResources;
import cn.obvalia.talk.AppResources.LayoutResources;
import cn.obvalia.talk.ui.utils.FormatUtils;

/**
 * Plays one voice URI (uriTag) on the shared VoicePlayer: a tap anywhere on the view plays it, or
 * pauses it while it is playing. It shows the duration, and, where its layout has them, a title,
 * the play count, a spinner while preparing and a seek bar with the position. Subclasses give
 * their own layout with the same ids.
 */
public class VoicePlayView extends FrameLayout implements
        VoicePlayer.StatusListener, UriTagged {
    /**
     * The position and seek bar are refreshed this often (ms) while playing.
     */
    private static final int kProgressInterval = 500;

    /**
     * The shared instance, so playback may belong to another view; compare its uri with uriTag
     * before using its position or status.
     */
    protected VoicePlayer player = VoicePlayer.getInstance();
    private ImageView controllerView;
    private ImageView loadingView;
    private TextView durationView;
    private TextView titleView;
    private TextView playTimesView;
    private TextView positionView;
    private SeekBar progressBar;
    private VoiceActionListener playerActionListener;
    /**
     * Empty until setVoice is called, and the click handler ignores taps while it is empty.
     */
    private String uriTag;
    /**
     * Length in seconds. It starts with the value given to setVoice, and updateProgress replaces
     * it with the player's value once that is above 0. A value of 0 hides the duration view.
     */
    private int durationSecs;
    /**
     * True while a finger drags the seek bar, so the periodic refresh does not move the thumb or
     * the position label under it.
     */
    private boolean seeking;
    private RotateAnimation spinAnimation;

    public VoicePlayView(Context context, AttributeSet attrs) {
        this(context, attrs, LayoutResources.view_voice_play);
    }

    protected VoicePlayView(Context context, AttributeSet attrs, int layoutResId) {
        super(context, attrs);
        initView(context, layoutResId);
    }

    /**
     * Optional views may be missing from a subclass layout and are checked for null.
     * controllerView is used without a check, so every layout must have imvController.
     */
    private void initView(Context context, int layoutResId) {
        LayoutInflater.from(context).inflate(layoutResId, this);
        controllerView = findViewById(IdResources.imvController);
        loadingView = findViewById(IdResources.imvLoading);
        durationView = findViewById(IdResources.tvDuration);
        titleView = findViewById(IdResources.tvTitle);
        playTimesView = findViewById(IdResources.tvPlayTimes);
        positionView = findViewById(IdResources.tvPosition);
        progressBar = findViewById(IdResources.sbProgress);

        // Turns the loading image about its own centre once a second, repeating until updateViews
        // clears it.
        spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setDuration(1000);
        spinAnimation.setRepeatCount(Animation.INFINITE);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to play before a uri is set.
                if (TextUtils.isEmpty(uriTag)) {
                    return;
                }
                // isPlaying is false while a different uri plays, so tapping this view takes the
                // play branch for its own uri.
                if (isPlaying()) {
                    player.pause();
                } else {
                    // Registering before play lets this view receive kPreparing and every later
                    // state for its uri.
                    player.registerOnStatusChangedListener(uriTag, VoicePlayView.this);
                    player.play(getContext(), uriTag);
                }
            }
        });

        if (null != progressBar) {
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags update the label, so the label follows the thumb. Refreshes
                    // from code set it in updateProgress instead.
                    if (fromUser && null != positionView) {
                        positionView.setText(FormatUtils.formatDuration(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    seeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seeking = false;
                    // Seeking only moves this view's own playback, in whole seconds.
                    if (player.getUri().equals(uriTag) && player.getStatus() != PlaybackState.kIdle) {
                        player.seek(seekBar.getProgress());
                    }
                }
            });
        }

        updateViews(PlaybackState.kIdle);
    }

    /**
     * Reposts itself every 500 ms only while this view's uri is playing, so the chain ends on its
     * own after a pause or stop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (isPlaying()) {
                postDelayed(this, kProgressInterval);
            }
        }
    };

    private void updateProgress() {
        // The player knows the real length once prepared, which may differ from the given one.
        if (player.getUri().equals(uriTag) && player.getDuration() > 0) {
            durationSecs = player.getDuration();
            showDuration();
        }
        // Another uri in the player means this view shows position 0.
        int position = player.getUri().equals(uriTag) ? player.getCurrentPosition() : 0;
        if (null != progressBar && !seeking) {
            // The max is set on every tick because durationSecs may have just changed. For
            // example, if 60 is given and the player reports 62, the max becomes 62.
            progressBar.setMax(durationSecs);
            progressBar.setProgress(position);
        }
        if (null != positionView && !seeking) {
            positionView.setText(FormatUtils.formatDuration(position));
        }
    }

    private void showDuration() {
        if (null != durationView) {
            if (durationSecs > 0) {
                durationView.setVisibility(VISIBLE);
                durationView.setText(FormatUtils.formatMinutesSeconds(durationSecs));
            } else {
                durationView.setVisibility(GONE);
            }
        }
    }

    /**
     * Shows the given state without telling the action listener, so binding a view never reports
     * an action.
     */
    private void updateViews(PlaybackState status) {
        if (null != loadingView) {
            loadingView.clearAnimation();
            loadingView.setVisibility(GONE);
        }
        // Clearing the updater first keeps at most one refresh chain running. Only kPlaying starts
        // a new one.
        removeCallbacks(progressUpdater);

        switch (status) {
            case kPreparing: {
                controllerView.setImageResource(ImageResources.play_transparent);
                if (null != loadingView) {
                    loadingView.setVisibility(VISIBLE);
                    loadingView.startAnimation(spinAnimation);
                }
                break;
            }
            case kPlaying: {
                controllerView.setImageResource(ImageResources.play_transparent_pressed);
                // Starts the refresh chain. It runs on the next pass of the message loop and
                // repeats while playing.
                post(progressUpdater);
                break;
            }
            case kPause: {
                controllerView.setImageResource(ImageResources.play_transparent);
                // Refreshed once so the bar and label stay at the point where playback paused.
                updateProgress();
                break;
            }
            case kIdle: {
                controllerView.setImageResource(ImageResources.play_transparent);
                // Back to the start once playback is over.
                if (null != progressBar) {
                    // The max is reset as well, because durationSecs may have been set by a
                    // setVoice after the last refresh.
                    progressBar.setMax(durationSecs);
                    progressBar.setProgress(0);
                }
                if (null != positionView) {
                    positionView.setText(FormatUtils.formatDuration(0));
                }
                break;
            }
        }
    }

    @Override
    public void onStatusChanged(PlaybackState status) {
        // The view is redrawn before the listener is told, so the listener sees the new state
        // already shown.
        updateViews(status);

        if (null == playerActionListener) {
            return;
        }
        switch (status) {
            case kIdle:
                playerActionListener.onVoiceAction(this, PlayAction.kStop);
                break;
            case kPause:
                playerActionListener.onVoiceAction(this, PlayAction.kPause);
                break;
            case kPlaying:
                // Playing at position 0 counts as a fresh start. Resuming after a pause at 12 s
                // reports kContinue.
                if (player.getCurrentPosition() == 0) {
                    playerActionListener.onVoiceAction(this, PlayAction.kStart);
                } else {
                    playerActionListener.onVoiceAction(this, PlayAction.kContinue);
                }
                break;
            // kPreparing is shown but not reported to the listener.
            default:
                break;
        }
    }

    /**
     * Binds the view to a voice. If the player holds this uri the view joins it and shows its
     * state; otherwise the view shows the idle state and leaves the player's listeners.
     */
    public void setVoice(String voiceUrl, int durationSecs) {
        // Kept before bind so the idle or current-state redraw uses the new length for the seek
        // bar max.
        this.durationSecs = durationSecs;
        showDuration();
        bind(voiceUrl);
    }

    /**
     * Binds a voice whose length is not known before playing, showing a title instead.
     */
    public void setVoice(String voiceUrl, String title) {
        if (null != titleView) {
            titleView.setText(title);
        }
        setVoice(voiceUrl, 0);
    }

    public void setAudio(String voiceUrl, int durationSecs) {
        setVoice(voiceUrl, durationSecs);
    }

    private void bind(String voiceUrl) {
        uriTag = voiceUrl;
        if (player.getUri().equals(voiceUrl)) {
            player.registerOnStatusChangedListener(uriTag, this);
            // Joins playback already in progress, for example a paused voice shows its position
            // and the play icon.
            updateViews(player.getStatus());
        } else {
            if (null != uriTag) {
                player.unregisterOnStatusChangedListener(uriTag, this);
            }
            updateViews(PlaybackState.kIdle);
        }
    }

    public void setPlayTimes(int times) {
        if (null != playTimesView) {
            playTimesView.setText(Integer.toString(times));
        }
    }

    public boolean isPlaying() {
        // Both conditions are needed, so a playing voice of another view does not count as playing
        // here.
        return player.getStatus() == PlaybackState.kPlaying
                && player.getUri().equals(uriTag);
    }

    /**
     * Stops the player only if it holds this view's voice.
     */
    public void stop() {
        // The uri check lets a view stop only its own playback, never another view's.
        if (null != uriTag && player.getUri().equals(uriTag)) {
            player.stop();
        }
    }

    @Override
    public String getUriTag() {
        return uriTag;
    }

    public void setOnVoicePlayerActionListener(VoiceActionListener listener) {
        this.playerActionListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once detached, the view gets no more progress ticks or state changes until a setVoice
        // that finds its uri in the player, or a tap, registers it again.
        removeCallbacks(progressUpdater);
        if (null != uriTag) {
            player.unregisterOnStatusChangedListener(uriTag, this);
        }
    }
}
