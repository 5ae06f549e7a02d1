/*
 * Animates an equalizer icon by swapping image resources on a timer posted to the view's own
 * message queue. startWaving schedules a Runnable that shows the next frame and re-posts itself
 * every 34 ms. stopWaving and detaching from the window remove it. frameIndex is kept across
 * stops, so a restart continues from the last frame shown rather than from the start.
 */
package cn.obvalia.talk.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.obvalia.talk.R;

public class WavingImageView extends ImageView {

    // Equalizer frames played forward and then backward
    private int[] frames = {
            R.mipmap.icon_audio_play_eq_0, R.mipmap.icon_audio_play_eq_1,
            R.mipmap.icon_audio_play_eq_2, R.mipmap.icon_audio_play_eq_3,
            R.mipmap.icon_audio_play_eq_4, R.mipmap.icon_audio_play_eq_5,
            R.mipmap.icon_audio_play_eq_6, R.mipmap.icon_audio_play_eq_7,
            R.mipmap.icon_audio_play_eq_8, R.mipmap.icon_audio_play_eq_9,
            R.mipmap.icon_audio_play_eq_10, R.mipmap.icon_audio_play_eq_11,
            R.mipmap.icon_audio_play_eq_12, R.mipmap.icon_audio_play_eq_13,
            R.mipmap.icon_audio_play_eq_14, R.mipmap.icon_audio_play_eq_15,
            R.mipmap.icon_audio_play_eq_16, R.mipmap.icon_audio_play_eq_17,
            R.mipmap.icon_audio_play_eq_18, R.mipmap.icon_audio_play_eq_19,
            R.mipmap.icon_audio_play_eq_20, R.mipmap.icon_audio_play_eq_21,
            R.mipmap.icon_audio_play_eq_22, R.mipmap.icon_audio_play_eq_23,
            R.mipmap.icon_audio_play_eq_24, R.mipmap.icon_audio_play_eq_25,
            R.mipmap.icon_audio_play_eq_26, R.mipmap.icon_audio_play_eq_27,
            R.mipmap.icon_audio_play_eq_28, R.mipmap.icon_audio_play_eq_29,
            R.mipmap.icon_audio_play_eq_28, R.mipmap.icon_audio_play_eq_27,
            R.mipmap.icon_audio_play_eq_26, R.mipmap.icon_audio_play_eq_25,
            R.mipmap.icon_audio_play_eq_24, R.mipmap.icon_audio_play_eq_23,
            R.mipmap.icon_audio_play_eq_22, R.mipmap.icon_audio_play_eq_21,
            R.mipmap.icon_audio_play_eq_20, R.mipmap.icon_audio_play_eq_19,
            R.mipmap.icon_audio_play_eq_18, R.mipmap.icon_audio_play_eq_17,
            R.mipmap.icon_audio_play_eq_16, R.mipmap.icon_audio_play_eq_15,
            R.mipmap.icon_audio_play_eq_14, R.mipmap.icon_audio_play_eq_13,
            R.mipmap.icon_audio_play_eq_12, R.mipmap.icon_audio_play_eq_11,
            R.mipmap.icon_audio_play_eq_10, R.mipmap.icon_audio_play_eq_9,
            R.mipmap.icon_audio_play_eq_8, R.mipmap.icon_audio_play_eq_7,
            R.mipmap.icon_audio_play_eq_6, R.mipmap.icon_audio_play_eq_5,
            R.mipmap.icon_audio_play_eq_4, R.mipmap.icon_audio_play_eq_3,
            R.mipmap.icon_audio_play_eq_2, R.mipmap.icon_audio_play_eq_1
    };

    public WavingImageView(Context context) {
        this(context, null);
    }

    public WavingImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WavingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFrame();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WavingImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initFrame();
    }

    /**
     * The idle image is the frame at the turning point of the sequence, which appears only once in
     * the array.
     */
    private void initFrame() {
        setImageResource(R.mipmap.icon_audio_play_eq_29);
    }

    private int frameIndex = 0;

    /**
     * Increments before reading, so the first tick after startWaving shows index 1. The array
     * holds 58 entries, 30 going up and 28 coming back, and wraps from index 57 to 0. This way
     * neither end frame is shown twice in a row.
     */
    private int getResourceId() {
        ++frameIndex;
        if (frameIndex >= frames.length) {
            frameIndex = 0;
        }
        return frames[frameIndex];
    }

    /**
     * At 34 ms per frame, one full cycle of 58 frames takes 1972 ms, about 29 frames per second.
     */
    private Runnable frameTicker = new Runnable() {
        @Override
        public void run() {
            setImageResource(getResourceId());
            postDelayed(this, 34);
        }
    };

    public void startWaving() {
        // Removing any pending callback first stops repeated calls from running two tickers at
        // double speed.
        removeCallbacks(frameTicker);
        postDelayed(frameTicker, 34);
    }

    public void stopWaving() {
        removeCallbacks(frameTicker);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopWaving();
    }
}
