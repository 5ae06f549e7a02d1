/*
 * Checks three custom widgets. A picture view can measure itself square and shows a task's bitmap
 * either at once or when the task calls back. A ViewPager subclass scales, caps or fixes its
 * scroll duration. A layout finishes the activity after a right swipe that is quick enough.
 * Picture is a minimal BitmapTask: before downloaded is called it reports loaded with no bitmap,
 * afterwards it reports failed with its file as placeholder, and downloaded notifies every
 * registered listener.
 */
package cn.cydevex.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.obvalia.talk.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetsTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A picture that is either in the cache (placeholder) or still to download. */
    static class Picture implements BitmapTask {
        /**
         * These are the listeners the view registers; the picture test expects the set to be empty
         * after the download callback.
         */
        final Set<OnBitmapReadyListener> listeners = new HashSet<>();
        boolean cached;
        Bitmap file = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        @Override public void addListener(OnBitmapReadyListener l) { listeners.add(l); }
        @Override public void removeListener(OnBitmapReadyListener l) { listeners.remove(l); }
        @Override public String getUrl() { return "/cache/p"; }
        @Override public String getKey() { return "http://127.0.0.1/p"; }
        /**
         * isLoaded and isFailed follow cached in opposite directions, so a cached picture reports
         * failed yet still offers file as its placeholder, which the view shows.
         */
        @Override public boolean isLoaded() { return !cached; }
        @Override public boolean isFailed() { return cached; }
        @Override public Bitmap getPlaceholder() { return cached ? file : null; }
        @Override public Bitmap getThumbnail() { return null; }
        @Override public Bitmap getBitmap() { return null; }
        @Override public void setLoading(boolean highPriority) { }

        void downloaded() {
            cached = true;
            // Iterates over a copy because listeners can remove themselves from the set during the
            // callback.
            for (OnBitmapReadyListener l : new HashSet<>(listeners)) l.onBitmapReady(this, true, 0, null);
        }
    }

    private static Bitmap shown(PictureView view) {
        // Returns the bitmap behind the current drawable, or null when no drawable is set.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void pictureViewIsSquareAndShowsCachedOrDownloadedPicture() {
        PictureView view = new PictureView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.square, "true").build());
        // With AT_MOST 300 in width and an unspecified height, the square view is measured 300
        // high.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredHeight());
        // Exact 300 by 200: the width comes out as 200, the same as the height.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(200, view.getMeasuredWidth());

        Picture cached = new Picture();
        cached.cached = true;
        view.setData(cached);
        assertSame(cached.file, shown(view));

        Picture remote = new Picture();
        view.setData(remote);
        assertNull(shown(view));
        remote.downloaded();
        assertSame(remote.file, shown(view));
        assertTrue(remote.listeners.isEmpty());
    }

    @Test
    public void viewPagerScalesOrFixesTheScrollDuration() throws Exception {
        ViewPagerFixed pager = new ViewPagerFixed(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return 3; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(activity);
                container.addView(page);
                return page;
            }
            @Override public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        activity.setContentView(pager);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 800);
        // mScroller is not public in ViewPager; reading it gives the duration of the last smooth
        // scroll.
        Field field = ViewPager.class.getDeclaredField("mScroller");
        field.setAccessible(true);
        Scroller scroller = (Scroller) field.get(pager);

        // One page at rest takes ViewPager 200 ms: factor 3 gives 600, factor 10 is capped at 1300.
        pager.setScrollDurationFactor(3);
        pager.setCurrentItem(1, true);
        assertEquals(600, scroller.getDuration());
        pager.setScrollDurationFactor(10);
        pager.setCurrentItem(2, true);
        assertEquals(1300, scroller.getDuration());
        // A custom duration is used as it is.
        pager.setCustomizeScrollDuration(450);
        pager.setCurrentItem(1, true);
        assertEquals(450, scroller.getDuration());
    }

    private void touch(View view, int action, float x) {
        // Each event is at y 100 with meta state 0, so only x changes between steps.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, x, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void flingOutLayoutClosesTheActivityOnAQuickRightSwipeOnly() throws Exception {
        RelativeLayoutFlingOut layout = new RelativeLayoutFlingOut(activity, null);
        activity.setContentView(layout);
        // 100 px to the right must take under 300 ms at density 1.
        touch(layout, MotionEvent.ACTION_DOWN, 10);
        touch(layout, MotionEvent.ACTION_MOVE, 60);
        // The gesture is slowed past the 300 ms limit both on the real clock, by sleeping, and on
        // Robolectric's clock, by idling the looper, so the UP event comes too late.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        touch(layout, MotionEvent.ACTION_UP, 110);
        // A slow swipe leaves the activity running.
        assertFalse(activity.isFinishing());

        touch(layout, MotionEvent.ACTION_DOWN, 10);
        touch(layout, MotionEvent.ACTION_MOVE, 60);
        touch(layout, MotionEvent.ACTION_UP, 110);
        // The same 100 px swipe with no pause finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
