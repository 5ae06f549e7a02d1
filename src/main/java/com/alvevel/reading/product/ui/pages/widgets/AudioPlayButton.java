/*
 * A round button that plays an audio URL through the shared VoicePlayer and draws its state: a
 * tinted circle with a play icon, a spinning loading icon, or three frames cycling while audio
 * plays. Taps toggle between play and stop. VoicePlayer status callbacks in onStatusChanged start
 * and stop the animators. The animators drive setCurrentPlayingPicture and setLoadingProgress by
 * property name, and each of these requests a redraw. When playback goes idle, an OnFinishListener
 * is told on the UI thread, depending on the notifyOnFinish flag at that moment.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.ui.widget.voice.PlaybackState;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

import android.animation.ObjectAnimator;

/**
 * 原生播放按钮
 */
public class AudioPlayButton extends View implements VoicePlayer.StatusListener {
    /**
     * Default circle fill is orange at alpha 153 of 255 (60%), and setCircleColor replaces it.
     */
    private int circleColor = Color.argb(153, 255, 102, 0);
    private Paint paint = null;
    private Drawable playIcon = null;
    private boolean playing = false;
    private boolean playAnimating = false;
    /**
     * Index into playFrames drawn while playAnimating; setCurrentPlayingPicture keeps it within
     * 0..2.
     */
    private int currentPicture = 0;
    private ObjectAnimator playAnimator = null;
    private int[] playFrameIds = {
            AppResources.DrawableResources.icon_read_audio_play_1,
            AppResources.DrawableResources.icon_read_audio_play_2,
            AppResources.DrawableResources.icon_read_audio_play_3
    };
    private Drawable[] playFrames = new Drawable[playFrameIds.length];
    private boolean loading = false;
    /**
     * Fraction of one full turn (0..1) applied to the loading icon.
     */
    private float loadingProgress = 0.0f;
    private ObjectAnimator loadingAnimator = null;
    private Drawable loadingIcon = null;

    private String audioUrl;
    /**
     * Only holds the caller's value for the length of a play or stop call; both reset it to false
     * before returning.
     */
    private boolean notifyOnFinish = false;
    private OnFinishListener audioStatusListener;

    public AudioPlayButton(Context context) {
        super(context);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AudioPlayButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public AudioPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        //构造画笔
        paint = new Paint();
        paint.setAntiAlias(true);

        Resources resources = getResources();

        //取出播放图标，原始画出不居中，设置图标边界，边界左上角为(0,0)
        playIcon = resources.getDrawable(AppResources.DrawableResources.icon_read_play_white);
        // Bounds start at the origin; drawCentered translates the canvas to centre the icon.
        playIcon.setBounds(0, 0, playIcon.getIntrinsicWidth(), playIcon.getIntrinsicHeight());

        //默认大小，取出并设置所有播放图片的边界
        for (int i = 0; i < playFrames.length; i++) {
            Drawable frame = resources.getDrawable(playFrameIds[i]);
            frame.setBounds(0, 0, frame.getIntrinsicWidth(), frame.getIntrinsicHeight());
            playFrames[i] = frame;
        }

        //默认大小，取出并设置加载图片边界
        loadingIcon = resources.getDrawable(AppResources.DrawableResources.icon_read_loading_white);
        loadingIcon.setBounds(0, 0,
                loadingIcon.getIntrinsicWidth(), loadingIcon.getIntrinsicHeight());

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no URL set (null or empty), taps do nothing.
                if (null == audioUrl || 0 == audioUrl.length()) {
                    return;
                }
                // play sets this flag before the player reports any state; stop or an idle status
                // clears it.
                if (playing) {
                    stop(true);
                } else {
                    play(true);
                }
            }
        });
    }

    //居中绘制图标
    private void drawCentered(Canvas canvas, Drawable drawable) {
        int w = getWidth();
        int h = getHeight();
        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight();

        canvas.save();
        // Integer halves: a 100px view with a 48px icon gives an offset of 26. An icon larger than
        // the view gets a negative offset.
        canvas.translate((w - iw) / 2, (h - ih) / 2);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onStatusChanged(PlaybackState state) {
        // Idle clears both animations, which brings back the static play icon, and clears the
        // playing flag.
        if (state == PlaybackState.kIdle) {
            stopPlayAnimation();
            stopLoadingAnimation();
            playing = false;
            // The listener is posted only when notifyOnFinish is false. An idle status delivered
            // synchronously inside play(true) or stop(true) is therefore not reported, while one
            // that arrives after the call has returned is reported.
            if (!notifyOnFinish) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (audioStatusListener != null) {
                            audioStatusListener.onFinished(AudioPlayButton.this);
                        }
                    }
                });
            }
        } else if (state == PlaybackState.kPreparing) {
            startLoadingAnimation();
        } else if (state == PlaybackState.kPlaying) {
            startPlayAnimation();
        }
    }

    public void play(boolean notifyOnFinish) {
        playing = true;
        this.notifyOnFinish = notifyOnFinish;
        // The listener is registered under the same URL before playback starts, so status changes
        // from this play reach this view.
        VoicePlayer.getInstance().registerOnStatusChangedListener(audioUrl, this);
        VoicePlayer.getInstance().play(getContext(), audioUrl);
        this.notifyOnFinish = false;
    }

    public void stop(boolean notifyOnFinish) {
        playing = false;
        this.notifyOnFinish = notifyOnFinish;
        // Animations stop at once instead of waiting for the idle callback.
        stopAnimations();
        invalidate();
        VoicePlayer.getInstance().stop();
        this.notifyOnFinish = false;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // paint circle
        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.FILL);
        int w = getWidth();
        int h = getHeight();
        // The circle fits the shorter side: a 120x80 view gets radius 40 centred at (60,40).
        int minSide = Math.min(w, h);
        float radius = minSide / 2.f;
        canvas.drawCircle(w / 2, h / 2, radius, paint);

        // paint center
        if (playAnimating) {
            drawCentered(canvas, playFrames[currentPicture]);
        } else if (loading) {
            if (loadingIcon != null) {
                canvas.save();
                // Progress 0.25 rotates the icon by 90 degrees about the view centre.
                canvas.rotate(this.loadingProgress * 360, w / 2, h / 2);
                drawCentered(canvas, loadingIcon);
                canvas.restore();
            }
        } else {
            drawCentered(canvas, playIcon);
        }
    }

    private void startPlayAnimation() {
        // Cancels any running animator so only one drives the drawing.
        stopAnimations();
        playAnimating = true;
        // Animates from 0 to 3 over 1.6 s. Integer rounding makes each of frames 0, 1 and 2 show
        // for about a third of that. The end value 3 is out of range, and the setter ignores it.
        playAnimator = ObjectAnimator.ofInt(this, "currentPlayingPicture", new int[]{0, playFrames.length});
        playAnimator.setDuration(1600L);
        playAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        playAnimator.setInterpolator(new LinearInterpolator());
        playAnimator.start();
    }

    private void startLoadingAnimation() {
        stopAnimations();
        loading = true;
        loadingAnimator = ObjectAnimator.ofFloat(this, "loadingProgress", new float[]{0.0f, 1.0f});
        loadingAnimator.setDuration(1000L);
        loadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        loadingAnimator.setInterpolator(new LinearInterpolator());
        loadingAnimator.start();
    }

    private void stopPlayAnimation() {
        if (playAnimator != null) {
            playAnimator.cancel();
            playAnimator = null;
        }
        playAnimating = false;
        invalidate();
    }

    private void stopAnimations() {
        stopLoadingAnimation();
        stopPlayAnimation();
        playAnimating = false;
        loading = false;
    }

    private void stopLoadingAnimation() {
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
            loadingAnimator = null;
        }
        loading = false;
        invalidate();
    }

    public void setCurrentPlayingPicture(int picture) {
        // Out-of-range values keep the previous frame but still trigger a redraw.
        if (picture >= 0 && picture < playFrames.length) {
            currentPicture = picture;
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setLoadingProgress(float loadingProgress) {
        this.loadingProgress = loadingProgress;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public interface OnFinishListener {
        void onFinished(AudioPlayButton button);
    }

    public void setAudioStatusListener(OnFinishListener listener) {
        this.audioStatusListener = listener;
    }
}
