// Small working replacement for StickyNavLayout (com.zhy.view), which is not served. Own code, the
// members the app calls: a vertical layout of a header (id_stickynavlayout_topview), a tab strip
// (id_stickynavlayout_indicator) and a pager (id_stickynavlayout_viewpager) - or, without those
// ids, its first three children. The pager is as tall as the layout minus the tab strip; dragging
// up scrolls the header away until the tab strip sticks at the top, and dragging down brings it
// back once the content under the finger is scrolled to its top. The listener hears when the
// header goes out of sight or comes back.
package com.zhy.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.OverScroller;

public class StickyNavLayout extends LinearLayout {

    public interface OnTopVisibilityChangedListener {
        void onTopVisibilityChanged(boolean isTop);
    }

    private View top;
    private View nav;
    private View content;
    private int topHeight;
    private boolean topHidden;
    private float lastY;
    private float downX;
    private float downY;
    private boolean dragging;
    private final int touchSlop;
    private final int maxFlingVelocity;
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private OnTopVisibilityChangedListener topVisibilityListener;

    public StickyNavLayout(Context context) {
        this(context, null);
    }

    public StickyNavLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
    }

    public void setOnTopVisibilityChangedListener(OnTopVisibilityChangedListener listener) {
        topVisibilityListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each view is looked up by its id name and, when that id is not in the app's resources or
        // no view has it, falls back to the child at index 0, 1 or 2, and the third view need not
        // be a ViewPager; the library finds them through its own R.id values and throws a
        // RuntimeException when id_stickynavlayout_viewpager is not a ViewPager.
        top = findChild("id_stickynavlayout_topview", 0);
        nav = findChild("id_stickynavlayout_indicator", 1);
        content = findChild("id_stickynavlayout_viewpager", 2);
    }

    private View findChild(String idName, int index) {
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        View view = id != 0 ? findViewById(id) : null;
        return view != null ? view : getChildAt(index);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (content == null) {
            return;
        }
        int navHeight = nav == null ? 0 : nav.getMeasuredHeight();
        int contentHeight = Math.max(0, getMeasuredHeight() - navHeight);
        ViewGroup.LayoutParams params = content.getLayoutParams();
        params.height = contentHeight;
        content.measure(MeasureSpec.makeMeasureSpec(content.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        topHeight = top == null ? 0 : top.getMeasuredHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = y - lastY;
                if (Math.abs(dy) > touchSlop) {
                    boolean up = dy < 0;
                    if ((up && !topHidden) || (!up && getScrollY() > 0 && !contentCanScrollUp())) {
                        dragging = true;
                        lastY = y;
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = y - lastY;
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    scrollBy(0, (int) -dy);
                    lastY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityY = (int) velocityTracker.getYVelocity();
                    scroller.fling(0, getScrollY(), 0, -velocityY, 0, 0, 0, topHeight);
                    postInvalidateOnAnimation();
                }
                dragging = false;
                recycleVelocityTracker();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** True when the scrollable view under the touch inside the pager can still scroll up. */
    private boolean contentCanScrollUp() {
        return content != null && canScrollUpAt(content, (int) downX, (int) downY);
    }

    private static boolean canScrollUpAt(View view, int rawX, int rawY) {
        Rect rect = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(rect) || !rect.contains(rawX, rawY)) {
            return false;
        }
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUpAt(group.getChildAt(i), rawX, rawY)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void scrollTo(int x, int y) {
        y = Math.max(0, Math.min(y, topHeight));
        if (y != getScrollY()) {
            super.scrollTo(x, y);
        }
        boolean hidden = topHeight > 0 && getScrollY() >= topHeight;
        if (hidden != topHidden) {
            topHidden = hidden;
            if (topVisibilityListener != null) {
                topVisibilityListener.onTopVisibilityChanged(!hidden);
            }
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}
