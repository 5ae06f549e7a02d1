package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager whose pages go round: after the last page comes the first again, both ways. With auto
 * play on it turns to the next page every interval, pausing while touched. Page positions given to
 * the page change listener are the adapter's own (0 to count - 1).
 */
public class InfiniteLoopViewPager extends ViewPager {
    /**
     * The pages are repeated this many times; paging starts in the middle.
     */
    private static final int kLoopRounds = 10000;

    private boolean autoPlay;
    private int intervalMillSeconds = 5000;
    private PagerAdapter realAdapter;

    private final Runnable autoPlayer = new Runnable() {
        @Override
        public void run() {
            setCurrentItem(getCurrentItem() + 1, true);
            postDelayed(this, intervalMillSeconds);
        }
    };

    public InfiniteLoopViewPager(Context context) {
        this(context, null);
    }

    public InfiniteLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        restartAutoPlay();
    }

    public void setIntervalMillSeconds(int intervalMillSeconds) {
        this.intervalMillSeconds = intervalMillSeconds;
        restartAutoPlay();
    }

    private int getRealCount() {
        return null == realAdapter ? 0 : realAdapter.getCount();
    }

    private void restartAutoPlay() {
        removeCallbacks(autoPlayer);
        if (autoPlay && getRealCount() > 1 && null != getWindowToken()) {
            postDelayed(autoPlayer, intervalMillSeconds);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        realAdapter = adapter;
        super.setAdapter(null == adapter ? null : new LoopAdapter(adapter));
        // Starts on the adapter's first page in the middle of the rounds.
        if (getRealCount() > 1) {
            super.setCurrentItem(getRealCount() * (kLoopRounds / 2), false);
        }
        restartAutoPlay();
    }

    @Override
    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        super.setOnPageChangeListener(null == listener ? null : new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (getRealCount() > 0) {
                    listener.onPageScrolled(position % getRealCount(), positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (getRealCount() > 0) {
                    listener.onPageSelected(position % getRealCount());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Auto play waits while a finger is down and starts its interval again on release.
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(autoPlayer);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            restartAutoPlay();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoPlayer);
        super.onDetachedFromWindow();
    }

    /**
     * Repeats the real adapter's pages kLoopRounds times; a single page is not repeated.
     */
    private static class LoopAdapter extends PagerAdapter {
        private final PagerAdapter adapter;

        LoopAdapter(PagerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            int count = adapter.getCount();
            return count > 1 ? count * kLoopRounds : count;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return adapter.instantiateItem(container, position % adapter.getCount());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            adapter.destroyItem(container, position % adapter.getCount(), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            adapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            adapter.finishUpdate(container);
        }
    }
}
