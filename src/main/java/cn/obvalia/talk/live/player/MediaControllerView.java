package cn.obvalia.talk.live.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.obvalia.talk.R;

/**
 * A view contains media controls for a {@link PlayerControl}.
 */
@Deprecated
public class MediaControllerView extends FrameLayout {
    /**
     * Used without null checks by bindControls, togglePlayPause, dispatchKeyEvent and
     * updatePlayPauseState. It must be set before any of them run.
     */
    private PlayerControl playerControl;
    private ImageView muteView;
    private boolean muteOnStart;
    private boolean userPaused;
    /**
     * Used only when useWindow is false.
     */
    private PopupWindow popupWindow = new PopupWindow();
    private int scalingMode;
    private View anchorView;
    private View controllerView;
    private ImageView playPauseView;
    private ProgressBar seekBar;
    private ImageView scaleView;
    private ImageView snapShotView;
    private boolean useWindow;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView fileNameView;
    private String fileName;
    private int animationStyle;

    private boolean instantSeeking;
    private boolean showing;

    private OnShownListener onShownListener;
    private OnHiddenListener onHiddenListener;

    /**
     * Message 1 is the delayed timer queued by show with a timeout. Message 2 is posted on every
     * show and removed on hide.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                hide();
            }
        }
    };

    private View.OnClickListener playPauseClickListener;

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener;

    private View.OnClickListener snapShotClickListener;

    private View.OnClickListener scaleClickListener;

    private View.OnClickListener muteClickListener;

    /**
     * Bind defined control to the window
     *
     * @param view The root View of the Window.
     */
    private void bindControls(View view) {
        playPauseView = view
                .findViewById(R.id.mediacontroller_play_pause);
        if (playPauseView != null) {
            if (userPaused) {
                playerControl.pause();
            }
            playPauseView.requestFocus();
            playPauseView.setOnClickListener(playPauseClickListener);
        }

        scaleView = view.findViewById(R.id.video_player_scale);
        if (scaleView != null) {
            // Scaling is pushed only when the player is prepared and can scale. Any mode other
            // than 0 or 1 becomes 0.
            if (playerControl.isPrepared() && playerControl.canScale()) {
                switch (scalingMode) {
                    case 0:
                        scalingMode = 0;
                        break;
                    case 1:
                        scalingMode = 1;
                        break;
                    default:
                        scalingMode = 0;
                        break;
                }
                playerControl.setVideoScalingMode(scalingMode);
            }
            scaleView.requestFocus();
            scaleView.setOnClickListener(scaleClickListener);
        }

        snapShotView = view.findViewById(R.id.snapShot);
        if (snapShotView != null) {
            snapShotView.requestFocus();
            snapShotView.setOnClickListener(snapShotClickListener);
        }

        muteView = view.findViewById(R.id.video_player_mute);
        if (muteView != null) {
            // muteOnStart is applied only under the same prepared-and-scalable condition as
            // scaling.
            if (playerControl.isPrepared() && playerControl.canScale()) {
                if (muteOnStart) {
                    playerControl.setMute(true);
                }
            }
            muteView.setOnClickListener(muteClickListener);
        }

        seekBar = (SeekBar) view.findViewById(R.id.mediacontroller_seekbar);
        if (seekBar != null) {
            // The view may be any ProgressBar. Only a SeekBar gets the change listener and thumb
            // offset.
            if (seekBar instanceof SeekBar) {
                SeekBar seeker = (SeekBar) seekBar;
                seeker.setOnSeekBarChangeListener(seekBarChangeListener);
                seeker.setThumbOffset(1);
            }
            // Progress runs 0..1000, so 500 is the midpoint whatever the media length.
            seekBar.setMax(1000);
        }

        totalTimeView = view.findViewById(R.id.mediacontroller_time_total);
        currentTimeView = view.findViewById(R.id.mediacontroller_time_current);
    }

    private void updatePlayPauseState() {
        // Calling canPause on a PlayerControl implementation built without that method throws
        // IncompatibleClassChangeError. The button is then left as it is.
        try {
            if (playPauseView != null) {
                // This only ever disables. setEnabled(true) re-enables first and then calls this,
                // so the button stays off when the player cannot pause.
                if (!playerControl.canPause()) {
                    playPauseView.setEnabled(false);
                }
            }
        } catch (IncompatibleClassChangeError ignored) {
        }
    }

    private void updateScaleState() {
        if (controllerView != null &&
                playPauseView != null &&
                playerControl.isPlaying()) {
        }
    }

    private void togglePlayPause() {
        // userPaused records a pause made by the user so that bindControls can reapply it.
        if (playerControl.isPlaying()) {
            playerControl.pause();
            playerControl.setControllerVisible(true);
            userPaused = true;
        } else {
            playerControl.start();
            playerControl.setControllerVisible(false);
            userPaused = false;
        }
        updateScaleState();
    }

    /**
     * Create the view that holds the widgets that control playback.
     * Derived classes can override this to create their own.
     *
     * @return The controller view.
     */
    protected View createControllerView() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.mediacontroller, this);
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after 'timeout' milliseconds of inactivity.
     *
     * @param timeout The timeout in milliseconds. Use 0 to show
     *                the controller until hide() is called.
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    public void show(int timeout) {
        // The visible state changes only once the anchor is attached to a window. Before that,
        // only the timers below are updated.
        if (!showing && anchorView != null && anchorView.getWindowToken() != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                anchorView.setSystemUiVisibility(SYSTEM_UI_FLAG_VISIBLE);
            }
            if (playPauseView != null) {
                playPauseView.requestFocus();
            }

            updatePlayPauseState();

            if (useWindow) {
                setVisibility(VISIBLE);
            } else {
                int[] location = new int[2];

                anchorView.getLocationOnScreen(location);
                Rect anchorRect =
                        new Rect(location[0], location[1],
                                location[0] + anchorView.getWidth(), location[1]
                                + anchorView.getHeight());

                popupWindow.setAnimationStyle(animationStyle);
                // Only the anchor's left edge is used. The popup sits at the bottom of the screen,
                // shifted right by that x.
                popupWindow.showAtLocation(anchorView,
                        Gravity.BOTTOM,
                        anchorRect.left,
                        0);
            }

            showing = true;
            if (onShownListener != null) {
                onShownListener.onShown();
            }
        }
        updateScaleState();

        // With timeout 0, a message 1 still pending from an earlier call stays queued.
        handler.sendEmptyMessage(2);
        if (timeout != 0) {
            handler.removeMessages(1);
            handler.sendMessageDelayed(handler.obtainMessage(1), timeout);
        }
    }

    /**
     * Show the controller on screen. It will go away
     * automatically after a default duration of inactivity.
     */
    public void showDefault() {
        show(3000);
    }

    /**
     * @return whether the controller is currently visible
     */
    public boolean isShowing() {
        return showing;
    }

    /**
     * Remove the controller from the screen.
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    public void hide() {
        // Without an anchor this does nothing, even if showing is true.
        if (anchorView == null) {
            return;
        }

        if (showing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                anchorView.setSystemUiVisibility(SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
            // Removing a popup or view that is already gone throws. It is then treated as hidden.
            try {
                handler.removeMessages(2);
                if (useWindow) {
                    setVisibility(GONE);
                } else {
                    popupWindow.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                Log.d("NELivePlayer/NEMediaController", "MediaController already removed");
            }
            showing = false;
            if (onHiddenListener != null) {
                onHiddenListener.onHidden();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Only the first press toggles. Auto-repeats of these keys fall through to the generic
        // path below.
        boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (uniqueDown
                && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE)) {
            togglePlayPause();
            show(3000);
            if (playPauseView != null) {
                playPauseView.requestFocus();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            // Pausing here leaves userPaused unchanged.
            if (playerControl.isPlaying()) {
                playerControl.pause();
                updateScaleState();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back and Menu are always consumed, even when the controller is already hidden.
            hide();
            return true;
        }
        // Any other key restarts the 3 s timer and is then passed on.
        show(3000);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Binding happens here only if setAnchorView already created the controller view.
        if (controllerView != null) {
            bindControls(controllerView);
        }
    }

    @SuppressLint("ClickableViewAccessibility") @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A held finger keeps the controller up with no timeout. Lifting restarts the 3 s timer,
        // and a cancel hides it. Other actions, including multi-touch pointer actions, only
        // consume the event.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                show(0);
                break;
            case MotionEvent.ACTION_UP:
                show(3000);
                break;
            case MotionEvent.ACTION_CANCEL:
                hide();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        show(3000);
        // Returns false so the trackball event continues to other handlers.
        return false;
    }


    /**
     * Set the view that acts as the anchor for the control view.
     * This can for example be a VideoView, or your Activity's main view.
     *
     * @param view The view to which to anchor the controller when it is visible.
     */
    public void setAnchorView(View view) {
        anchorView = view;

        // In popup mode the layout is reinflated into this view on every call. removeAllViews
        // prevents duplicate children. inflate with a root returns that root, so the popup content
        // is this view. In window mode controllerView must already be set before bindControls.
        if (!useWindow) {
            removeAllViews();
            controllerView = createControllerView();
            popupWindow.setContentView(controllerView);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        bindControls(controllerView);
    }

    /**
     * Set animationStyle
     *
     * @param animationStyle animationStyle
     */
    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (playPauseView != null) {
            playPauseView.setEnabled(enabled);
        }
        if (seekBar != null) {
            seekBar.setEnabled(enabled);
        }
        if (scaleView != null) {
            scaleView.setEnabled(enabled);
        }
        if (snapShotView != null) {
            snapShotView.setEnabled(enabled);
        }
        if (muteView != null) {
            muteView.setEnabled(enabled);
        }

        updatePlayPauseState();
        // updatePlayPauseState runs after the children are enabled, so a player that cannot pause
        // keeps its button disabled.
        super.setEnabled(enabled);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        // The name is kept even without a view to show it.
        if (fileNameView != null) {
            fileNameView.setText(this.fileName);
        }
    }

    /**
     * Set instantSeeking
     *
     * @param seekWhenDragging True the media will seek right away.
     */
    public void setInstantSeeking(boolean seekWhenDragging) {
        instantSeeking = seekWhenDragging;
    }

    /**
     * Set playerControl
     *
     * @param control PlayerControl
     */
    public void setMediaPlayer(PlayerControl control) {
        playerControl = control;
        updateScaleState();
    }

    /**
     * Register a callback to be invoked when the visible
     * controller is hidden.
     *
     * @param l The callback that will be run
     */
    public void setOnHiddenListener(OnHiddenListener l) {
        onHiddenListener = l;
    }

    /**
     * Register a callback to be invoked when the hidden
     * controller is shown.
     *
     * @param l The callback that will be run
     */
    public void setOnShownListener(OnShownListener l) {
        onShownListener = l;
    }

    protected MediaControllerView(Context context) {
        super(context);
    }

    /**
     * MediaController.OnHiddenListener
     */
    public interface OnHiddenListener {
        /**
         * Called when the controller is hidden.
         */
        void onHidden();
    }

    /**
     * MediaController.OnShownListener
     */
    public interface OnShownListener {
        /**
         * Called when the controller is shown.
         */
        void onShown();
    }

    public interface PlayerControl {
        /**
         * Start playing.
         */
        void start();

        /**
         * Set visible or gone
         *
         * @param visible whether the controller is visible
         */
        void setControllerVisible(boolean visible);

        /**
         * Pause playing.
         */
        void pause();

        /**
         * Test if media is playing.
         *
         * @return playing status.
         */
        boolean isPlaying();

        /**
         * Test if media playing can pause.
         *
         * @return playing can pause status.
         */
        boolean canPause();

        /**
         * Test if media playing is prepared
         *
         * @return prepare status
         */
        boolean isPrepared();

        /**
         * Test if media playing can scale.
         *
         * @return playing can scale status.
         */
        boolean canScale();

        /**
         * Enable or disable mute.
         *
         * @param mute mute status.
         */
        void setMute(boolean mute);

        /**
         * Set the display options
         *
         * @param mode scaling mode
         */
        void setVideoScalingMode(int mode);
    }
}
