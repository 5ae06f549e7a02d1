/*
 * A small play/pause button for one voice uri that mirrors the shared VoicePlayer. setData stores
 * the uri and, based on whether the player holds that uri and in which status, registers as a
 * status listener and shows the playing icon, the spinner or the play icon. A tap pauses if this
 * uri is playing, otherwise it registers and starts playback. onStatusChanged resets the spinner
 * and the button, shows the new state and forwards it as a PlayAction to the optional listener.
 * The listener registration is removed on detach.
 */
package cn.obvalia.talk.ui.widget.voice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.obvalia.talk.AppResources.IdResources;
import cn.obvalia.talk.AppResources.ImageResources;
import cn.obvalia.talk.AppResources.LayoutResources;

public class VoiceSimpleControlView extends FrameLayout implements
        VoicePlayer.StatusListener, UriTagged {
    private VoicePlayer player = VoicePlayer.getInstance();
    private ImageView controllerView;
    private ImageView loadingView;
    private VoiceActionListener playerActionListener;
    /**
     * Set by setData; used as the key for registering with the player and compared against
     * player.getUri().
     */
    private String uriTag;
    private RotateAnimation spinAnimation;

    public VoiceSimpleControlView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initAnimation() {
        spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setDuration(1000);
        // onStatusChanged stops it with clearAnimation.
        spinAnimation.setRepeatCount(Animation.INFINITE);
    }

    private void initView(Context context) {
        // Inflated with a null parent and then added, so the root's layout_ attributes from the
        // XML are not applied here.
        View root = LayoutInflater.from(context).inflate(
                LayoutResources.view_voice_control_simple, null);
        controllerView = root
                .findViewById(IdResources.imvController);
        loadingView = root.findViewById(IdResources.imvLoading);
        addView(root);

        initAnimation();
        loadingView.setVisibility(GONE);

        controllerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.getStatus() == PlaybackState.kPlaying
                        && player.getUri().equals(uriTag)) {
                    stopPlayback();
                } else {
                    startPlayback();
                }
            }
        });

        controllerView
                .setImageResource(ImageResources.play_transparent);
    }

    private void startPlayback() {
        // Registers before calling play so that the first status change, such as kPreparing,
        // reaches this view.
        player.registerOnStatusChangedListener(uriTag, this);
        player.play(getContext(), uriTag);
    }

    private void stopPlayback() {
        player.pause();
    }

    @Override
    public void onStatusChanged(PlaybackState status) {
        // Every call clears the spinner and shows the button first, so only the kPreparing case
        // turns the spinner back on.
        loadingView.clearAnimation();
        controllerView.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);

        switch (status) {
            case kIdle: {
                controllerView
                        .setImageResource(ImageResources.play_transparent);
                if (null != playerActionListener) {
                    playerActionListener
                            .onVoiceAction(this, PlayAction.kStop);
                }
                break;
            }
            case kPause: {
                controllerView
                        .setImageResource(ImageResources.play_transparent);
                if (null != playerActionListener) {
                    playerActionListener
                            .onVoiceAction(this, PlayAction.kPause);
                }
                break;
            }
            case kPreparing: {
                loadingView.setVisibility(VISIBLE);
                loadingView.startAnimation(spinAnimation);
                break;
            }
            case kPlaying: {
                controllerView
                        .setImageResource(ImageResources.play_transparent_pressed);
                // Position 0 is reported as kStart and any other position as kContinue. For
                // example, resuming a clip paused at 3000 ms reports kContinue.
                if (player.getCurrentPosition() == 0) {
                    if (null != playerActionListener) {
                        playerActionListener.onVoiceAction(this,
                                PlayAction.kStart);
                    }
                } else {
                    if (null != playerActionListener) {
                        playerActionListener.onVoiceAction(this,
                                PlayAction.kContinue);
                    }
                }
                break;
            }
        }
    }

    @Override
    public String getUriTag() {
        return uriTag;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        player.unregisterOnStatusChangedListener(uriTag, this);
    }

    /**
     * Forwards to the button, so a programmatic click on this view toggles playback in the same
     * way as a tap.
     */
    @Override
    public boolean performClick() {
        return controllerView.performClick();
    }

    /**
     * Rebuilds the whole display from the player's current state on every call, so a view can be
     * given a new uri.
     */
    public void setData(String voiceUrl) {
        uriTag = voiceUrl;
        loadingView.clearAnimation();
        loadingView.setVisibility(GONE);
        if (player.getStatus() == PlaybackState.kPlaying
                && player.getUri().equals(voiceUrl)) {
            player.registerOnStatusChangedListener(uriTag, this);
            controllerView
                    .setImageResource(ImageResources.play_transparent_pressed);
        } else if (player.getStatus() == PlaybackState.kPreparing
                && player.getUri().equals(voiceUrl)) {
            player.registerOnStatusChangedListener(uriTag, this);
            loadingView.setVisibility(VISIBLE);
            loadingView.startAnimation(spinAnimation);
        } else if (player.getUri().equals(voiceUrl)) {
            player.registerOnStatusChangedListener(uriTag, this);
            controllerView
                    .setImageResource(ImageResources.play_transparent);
        } else {
            // Unregisters this view for its uri, so status changes for that uri no longer reach
            // it, and shows the play icon.
            player.unregisterOnStatusChangedListener(uriTag, this);
            controllerView
                    .setImageResource(ImageResources.play_transparent);
        }
    }

    /**
     * Null is allowed; onStatusChanged checks for it before each callback.
     */
    public void setOnVoicePlayerActionListener(VoiceActionListener listener) {
        this.playerActionListener = listener;
    }
}
