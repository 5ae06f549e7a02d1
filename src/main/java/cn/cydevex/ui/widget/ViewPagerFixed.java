/*
 * Extends the support ViewPager to control how long page-scroll animations take and to absorb two
 * kinds of touch exception. At construction, the pager's private scroller is swapped by reflection
 * for a FixedScroller. That scroller either scales the requested duration by a factor, capped at a
 * maximum, or uses a fixed duration. setCurrentItem switches the scroller to the custom fixed
 * duration only for that call and then restores factor mode, so swipes keep the scaled timing.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import cn.cydevex.util.Logger;

import java.lang.reflect.Field;

public class ViewPagerFixed extends ViewPager {
    @SuppressWarnings("unused")
    private static class FixedScroller extends Scroller {

        /**
         * Zero in fixedDuration marks factor mode; any other value is used as the duration itself.
         */
        public static int FACTOR_MODE = 0;
        public static int MAX_DURATION = 1300;
        private double durationFactor = 1.0;
        private int fixedDuration = FACTOR_MODE;

        public FixedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setDurationFactor(double factor) {
            this.durationFactor = factor;
        }

        public void setFixedDuration(int duration) {
            fixedDuration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            if (fixedDuration == FACTOR_MODE) {
                // For example, a requested 600 ms with factor 3 gives 1800, which is capped to
                // MAX_DURATION, 1300. The cast truncates fractional results.
                int newDuration = (int) (duration * durationFactor);
                if(newDuration > MAX_DURATION) newDuration = MAX_DURATION;

                super.startScroll(startX, startY, dx, dy, newDuration);
            } else {
                super.startScroll(startX, startY, dx, dy, fixedDuration);
            }
        }
    }

    /**
     * Stays null if the reflection fails. The setters below then do nothing and the stock scroller
     * remains.
     */
    private FixedScroller scroller = null;
    public static final int DEFAULT_DURATION = FixedScroller.FACTOR_MODE;
    /**
     * Equals factor mode by default, so setCurrentItem changes nothing until
     * setCustomizeScrollDuration sets a nonzero value.
     */
    private int customDuration = DEFAULT_DURATION;
    public static int scrollDuration = 1000;

    /**
     * override the constructor ,in order to modify the scroller's parameter
     */
    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    public ViewPagerFixed(Context context) {
        super(context);
        initScroller();
    }

    /**
     * replaces ViewPager's scroller with a FixedScroller via reflection
     */
    private void initScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            // The static field is read with a null instance. Reusing the pager's own interpolator
            // keeps the animation curve as it was.
            Interpolator inter = (Interpolator) interpolatorField.get(null);//values typed Interpolator: sInterpolator
            scroller = new FixedScroller(getContext(), inter);
            scrollerField.set(this, scroller);

        } catch (Exception e) {

            // Any failure, such as a field not being found, leaves the default scroller in place.
            Logger.error("cannot get scroller: " + e.getMessage());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Exceptions of these two types thrown by the base handling are printed, and the event is
        // reported as not handled instead of propagating.
        boolean result = false;
        try {
            result = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Uses the same guard as interception, so these touch exceptions never leave this method.
        boolean result = false;
        try {
            result = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void setCurrentItem(int item) {
        if (customDuration != DEFAULT_DURATION && scroller != null) {
            scroller.setFixedDuration(customDuration);
        }
        super.setCurrentItem(item);
        // Reset after the call so that later swipe-driven scrolls return to factor mode.
        if (scroller != null) {
            scroller.setFixedDuration(FixedScroller.FACTOR_MODE);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (customDuration != DEFAULT_DURATION && scroller != null) {
            scroller.setFixedDuration(customDuration);
        }
        super.setCurrentItem(item, smoothScroll);
        if (scroller != null) {
            scroller.setFixedDuration(FixedScroller.FACTOR_MODE);
        }
    }

    public void setCustomizeScrollDuration(int duration) {
        customDuration = duration;
    }

    /**
     * The int factor is widened to double. For example, 2 doubles every scroll duration, up to the
     * cap.
     */
    public void setScrollDurationFactor(int factor) {
        if(scroller != null) scroller.setDurationFactor(factor);
    }
}
