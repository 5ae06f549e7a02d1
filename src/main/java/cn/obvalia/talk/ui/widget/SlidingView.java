/*
 * Plays queued views one after another across this layout, each sliding from right to left with a
 * linear animation. slideIn starts a view at once when none is running, and otherwise appends it
 * to pendingViews. createSlideAnimation posts dismissRunnable, which takes the next entry from the
 * front of the queue or sets currentView back to null. Each view is removed when its own animation
 * ends, so an earlier view can still be moving while the next one slides in.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import cn.cydevex.util.DisplayUtils;

public class SlidingView extends RelativeLayout {
    private class SlidingViewEntry {
        private View view;
        private int duration;

        public SlidingViewEntry(View view, int duration) {
            this.view = view;
            this.duration = duration;
        }

        public View getView() {
            return view;
        }

        public int getDuration() {
            return duration;
        }
    }

    private ArrayList<SlidingViewEntry> pendingViews = new ArrayList<>();
    private SlidingViewEntry currentView;

    // Starts the next queued view, or marks the view idle when nothing is queued
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            removeCallbacks(dismissRunnable);
            if (!pendingViews.isEmpty()) {
                currentView = pendingViews.get(0);
                pendingViews.remove(currentView);
                startSlide(currentView);
            } else {
                currentView = null;
            }
        }
    };

    public SlidingView(Context context) {
        this(context, null);
    }

    public SlidingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Children are not clipped, so a sliding view keeps drawing while it is translated past
        // the layout's bounds.
        setClipChildren(false);
    }

    private TranslateAnimation createSlideAnimation(int startX, int dis) {
        TranslateAnimation ret = new TranslateAnimation(startX, -dis, 0, 0);

        // The same int serves as a pixel distance and as a time: the slide lasts 3 ms per pixel of
        // screen width plus dis, and the next entry starts after 3 ms per pixel of dis. For
        // example, a 1080 px screen with dis 200 gives a 3840 ms slide that ends at x -200, and
        // the next entry starts after 600 ms.
        ret.setDuration((DisplayUtils.getScreenWidth(getContext()) + dis) * 3 / 1);
        postDelayed(dismissRunnable, dis * 3 / 1);

        ret.setInterpolator(new LinearInterpolator());
        ret.setFillAfter(true);

        return ret;
    }

    private void startSlide(final SlidingViewEntry entry) {
        // The offset is the layout width minus its left padding, which places the view's left edge
        // at the layout's right edge; for example, a width of 1080 px with no padding starts at x
        // 1080.
        final int startX = getRight() - getLeft() - getPaddingLeft();

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(entry.getView(), layoutParams);

        TranslateAnimation animation = createSlideAnimation(startX, entry.getDuration());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                entry.getView().clearAnimation();
                removeView(entry.getView());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        entry.getView().startAnimation(animation);
    }

    public void slideIn(View view, int duration) {
        if (null == currentView) {
            currentView = new SlidingViewEntry(view, duration);
            startSlide(currentView);
        } else {
            pendingViews.add(new SlidingViewEntry(view, duration));
        }
    }
}
