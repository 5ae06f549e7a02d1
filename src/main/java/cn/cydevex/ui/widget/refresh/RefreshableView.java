/*
 * Implements pull-to-refresh by scrolling this whole vertical layout: the header, a wrapper around
 * the content and the footer. onSizeChanged sizes the header and footer and hides them in negative
 * padding. onInterceptTouchEvent decides when a vertical move at a ready edge becomes a drag and
 * records which end is pulled. onTouchEvent then feeds each move to pullEvent, which scrolls and
 * steps the state from PULL_TO_REFRESH to RELEASE_TO_REFRESH. Letting go past the threshold enters
 * REFRESHING and notifies the listener, and onRefreshComplete scrolls back to rest. The touch
 * fields, isBeingDragged, currentMode and state are shared by these methods and carry each gesture
 * from down to up.
 */
package cn.cydevex.ui.widget.refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.cydevex.res.ResourceIds;

/**
 * Pull-to-refresh container: the content view T sits between a header and a footer that are
 * hidden above and below it. Pulling the content down past the header (or up past the footer,
 * when the mode allows it) and letting go starts a refresh, which lasts until onRefreshComplete.
 */
public abstract class RefreshableView<T extends View> extends LinearLayout {

    /**
     * Both callbacks fire from setState(REFRESHING), after onRefreshStarted, once for each release
     * past the threshold; which one fires depends on currentMode.
     */
    public interface OnRefreshListener<V extends View> {
        /**
         * The user pulled from the start (down from the top) and let go.
         */
        void onPullDown(RefreshableView<V> refreshView);

        /**
         * The user pulled from the end (up from the bottom) and let go.
         */
        void onPullUp(RefreshableView<V> refreshView);
    }

    /**
     * Which ends can be pulled. The values are those of the ptrMode attribute.
     */
    public enum Mode {
        /**
         * DISABLED and MANUAL_REFRESH_ONLY permit neither pull, so isPullEnabled is false and both
         * touch methods return false at once.
         */
        DISABLED(0), PULL_FROM_START(1), PULL_FROM_END(2), BOTH(3), MANUAL_REFRESH_ONLY(4);

        private final int value;

        Mode(int value) {
            this.value = value;
        }

        public static Mode fromValue(int value) {
            for (Mode mode : values()) {
                if (mode.value == value) return mode;
            }
            // Any unknown attribute value falls back here, so 7 gives PULL_FROM_START.
            return PULL_FROM_START;
        }

        public boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        public boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /**
     * A pull normally goes RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, then back to
     * RESET on onRefreshComplete; letting go early goes straight back to RESET.
     */
    enum State {RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING}

    /**
     * The content follows the finger at half its speed.
     */
    private static final float FRICTION = 2.0f;
    /**
     * Milliseconds for each animated scroll in smoothScrollTo.
     */
    private static final int SCROLL_DURATION = 200;

    protected T refreshableView;
    private LoadingLayout headerLayout;
    private LoadingLayout footerLayout;
    private Mode mode = Mode.PULL_FROM_START;
    /**
     * The end being pulled or refreshing: PULL_FROM_START or PULL_FROM_END.
     */
    private Mode currentMode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private boolean scrollingWhileRefreshingEnabled;
    private int touchSlop;
    /**
     * Set only on ACTION_DOWN; pullEvent measures the pull from here, so the slop travelled before
     * the drag began counts toward it.
     */
    private float initialMotionY;
    private float lastMotionY;
    private float lastMotionX;
    private boolean isBeingDragged;
    /**
     * Zero until the first onSizeChanged, and setHeaderScroll clamps only when it is positive.
     */
    private int maximumPullScroll;
    /**
     * At most one animation runs at a time, because smoothScrollTo cancels the previous one first.
     */
    private ValueAnimator scrollAnimator;
    private OnRefreshListener<T> onRefreshListener;

    public RefreshableView(Context context) {
        this(context, null);
    }

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The content view reads the same attributes, so the padding is applied there only.
        setPadding(0, 0, 0, 0);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.PullToRefresh);
        if (a.hasValue(ResourceIds.Styleable.PullToRefresh_ptrMode)) {
            // The fallback 1 is never used, because hasValue has already confirmed that the
            // attribute is set.
            mode = Mode.fromValue(a.getInteger(ResourceIds.Styleable.PullToRefresh_ptrMode, 1));
        } else {
            mode = getDefaultMode();
        }
        scrollingWhileRefreshingEnabled = a.getBoolean(
                ResourceIds.Styleable.PullToRefresh_ptrScrollingWhileRefreshingEnabled, false);

        // This runs inside the superclass constructor chain, so a subclass field initializer has
        // not run yet when createRefreshableView is called.
        refreshableView = createRefreshableView(context, attrs);
        // ptrAdapterViewBackground is the older name of ptrRefreshableViewBackground.
        Drawable background = a.getDrawable(ResourceIds.Styleable.PullToRefresh_ptrRefreshableViewBackground);
        if (background == null) {
            background = a.getDrawable(ResourceIds.Styleable.PullToRefresh_ptrAdapterViewBackground);
        }
        if (background != null) {
            refreshableView.setBackground(background);
        }

        headerLayout = new LoadingLayout(context, false, a);
        footerLayout = new LoadingLayout(context, true, a);
        // Must come before recycle, after which the TypedArray can no longer be read.
        handleStyledAttributes(a);
        a.recycle();

        FrameLayout wrapper = new FrameLayout(context);
        wrapper.addView(refreshableView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // Zero height until onSizeChanged calls setHeight on the header and footer.
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // The weight gives the content exactly this view's height, while the header and footer sit
        // in the negative padding above and below it.
        addView(wrapper, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    /**
     * Builds the content view from this view's attributes.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * When true, the matching edge may start a pull; both isReadyForPull and the direction checks
     * in onInterceptTouchEvent read these.
     */
    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    /**
     * Lets subclasses read more PullToRefresh attributes.
     */
    protected void handleStyledAttributes(TypedArray a) {
    }

    protected Mode getDefaultMode() {
        return Mode.PULL_FROM_START;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    protected Mode getMode() {
        return mode;
    }

    protected void setMode(Mode mode) {
        this.mode = mode;
    }

    public boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    /**
     * Ends a refresh: the header or footer slides back out of sight.
     */
    public void onRefreshComplete() {
        // The guard keeps a call outside a refresh from resetting a pull that is still in
        // progress.
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    /**
     * Called when a pull was let go past the header or footer, before the listener hears of it.
     */
    protected void onRefreshStarted(boolean fromStart) {
    }

    private boolean isPullEnabled() {
        return mode.permitsPullFromStart() || mode.permitsPullFromEnd();
    }

    private boolean isReadyForPull() {
        // For BOTH, either edge makes the view ready here; the direction of the move later chooses
        // which one is pulled.
        switch (mode) {
            case PULL_FROM_START:
                return isReadyForPullStart();
            case PULL_FROM_END:
                return isReadyForPullEnd();
            case BOTH:
                return isReadyForPullStart() || isReadyForPullEnd();
            default:
                return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isPullEnabled()) {
            return false;
        }
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Up and cancel end any drag and are never intercepted; onTouchEvent handles the release.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            isBeingDragged = false;
            return false;
        }
        // Once a drag has started, every later event is intercepted, so the child stops receiving
        // moves.
        if (action != MotionEvent.ACTION_DOWN && isBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                // While refreshing the content keeps still unless scrolling is allowed.
                if (!scrollingWhileRefreshingEnabled && isRefreshing()) {
                    return true;
                }
                if (isReadyForPull()) {
                    float y = event.getY();
                    float x = event.getX();
                    // Measured from the down point, because lastMotionY holds the down position
                    // until a drag begins; a positive value means the finger moved down.
                    float diff = y - lastMotionY;
                    float absDiff = Math.abs(diff);
                    // Only a mostly vertical move past the touch slop starts a pull.
                    if (absDiff > touchSlop && absDiff > Math.abs(x - lastMotionX)) {
                        // Example: with touchSlop 16, a down at y=100 and a move to y=120 give
                        // diff 20, which starts a pull from the start when that edge is ready.
                        if (mode.permitsPullFromStart() && diff >= 1f && isReadyForPullStart()) {
                            lastMotionY = y;
                            lastMotionX = x;
                            isBeingDragged = true;
                            currentMode = Mode.PULL_FROM_START;
                        } else if (mode.permitsPullFromEnd() && diff <= -1f && isReadyForPullEnd()) {
                            lastMotionY = y;
                            lastMotionX = x;
                            isBeingDragged = true;
                            currentMode = Mode.PULL_FROM_END;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                if (isReadyForPull()) {
                    // Only a ready view records the down point, so a gesture that starts
                    // mid-content leaves the old values in place.
                    lastMotionY = initialMotionY = event.getY();
                    lastMotionX = event.getX();
                    isBeingDragged = false;
                }
                break;
            }
        }
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isPullEnabled()) {
            return false;
        }
        // While refreshing without scrolling enabled, every touch is consumed and the content gets
        // nothing.
        if (!scrollingWhileRefreshingEnabled && isRefreshing()) {
            return true;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                if (isBeingDragged) {
                    lastMotionY = event.getY();
                    lastMotionX = event.getX();
                    pullEvent();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // Returning true for the down keeps the rest of the gesture coming to this view.
                if (isReadyForPull()) {
                    lastMotionY = initialMotionY = event.getY();
                    lastMotionX = event.getX();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (isBeingDragged) {
                    isBeingDragged = false;
                    if (state == State.RELEASE_TO_REFRESH) {
                        setState(State.REFRESHING);
                        return true;
                    }
                    // Reachable only with scrolling while refreshing enabled; the view scrolls to
                    // 0 while the state stays REFRESHING.
                    if (isRefreshing()) {
                        smoothScrollTo(0);
                        return true;
                    }
                    // Let go before the threshold: nothing happens and the header hides again.
                    setState(State.RESET);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void pullEvent() {
        int newScrollValue;
        int itemDimension;
        if (currentMode == Mode.PULL_FROM_END) {
            // Example: down at y=300, finger now at y=100, giving max(200, 0) / 2 = 100, so a
            // positive scroll reveals the footer. From the start, 100 to 300 gives min(-200, 0) /
            // 2 = -100, which reveals the header.
            newScrollValue = Math.round(Math.max(initialMotionY - lastMotionY, 0) / FRICTION);
            itemDimension = footerLayout.getContentSize();
        } else {
            newScrollValue = Math.round(Math.min(initialMotionY - lastMotionY, 0) / FRICTION);
            itemDimension = headerLayout.getContentSize();
        }
        setHeaderScroll(newScrollValue);
        // While refreshing the view still scrolls, but the state is left unchanged.
        if (newScrollValue != 0 && !isRefreshing()) {
            // With a content size of 80, a scroll of -60 gives PULL_TO_REFRESH and -100 gives
            // RELEASE_TO_REFRESH; moving back to -60 returns to PULL_TO_REFRESH through the first
            // branch.
            if (state != State.PULL_TO_REFRESH && itemDimension >= Math.abs(newScrollValue)) {
                setState(State.PULL_TO_REFRESH);
            } else if (state == State.PULL_TO_REFRESH && itemDimension < Math.abs(newScrollValue)) {
                setState(State.RELEASE_TO_REFRESH);
            }
        }
    }

    private LoadingLayout currentLayout() {
        return currentMode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
    }

    /**
     * The state is stored before the side effects run, so listener code that reads isRefreshing
     * already sees REFRESHING.
     */
    private void setState(State newState) {
        state = newState;
        switch (newState) {
            case RESET:
                isBeingDragged = false;
                // Both layouts are reset because currentMode may have changed since the last pull.
                headerLayout.reset();
                footerLayout.reset();
                smoothScrollTo(0);
                break;
            case PULL_TO_REFRESH:
                currentLayout().pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                currentLayout().releaseToRefresh();
                break;
            case REFRESHING: {
                boolean fromStart = currentMode != Mode.PULL_FROM_END;
                currentLayout().refreshing();
                // The header (or footer) stays in sight while the refresh runs.
                smoothScrollTo(fromStart ? -headerLayout.getContentSize() : footerLayout.getContentSize());
                onRefreshStarted(fromStart);
                if (onRefreshListener != null) {
                    if (fromStart) {
                        onRefreshListener.onPullDown(this);
                    } else {
                        onRefreshListener.onPullUp(this);
                    }
                }
                break;
            }
        }
    }

    private void setHeaderScroll(int value) {
        if (maximumPullScroll > 0) {
            // Example: with maximumPullScroll 480, a value of -600 becomes -480.
            value = Math.min(maximumPullScroll, Math.max(-maximumPullScroll, value));
        }
        // Scrolling this layout, not the content, moves the header, wrapper and footer together.
        scrollTo(0, value);
    }

    private void smoothScrollTo(int target) {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        // The cancel happens before this check, so a stale animation stops even when the view
        // already sits at the target.
        if (getScrollY() == target) {
            return;
        }
        scrollAnimator = ValueAnimator.ofInt(getScrollY(), target);
        scrollAnimator.setDuration(SCROLL_DURATION);
        scrollAnimator.setInterpolator(new DecelerateInterpolator());
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame goes through setHeaderScroll, so the same clamp applies to
                // animations.
                setHeaderScroll((Integer) animation.getAnimatedValue());
            }
        });
        scrollAnimator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The header and footer are as tall as the longest pull and are hidden in the negative
        // padding, so only the content shows at rest.
        maximumPullScroll = Math.round(h / FRICTION * 1.2f);
        headerLayout.setHeight(maximumPullScroll);
        footerLayout.setHeight(maximumPullScroll);
        setPadding(0, -maximumPullScroll, 0, -maximumPullScroll);
        // Posted so that the new heights and padding are laid out in a later pass, not during the
        // current one.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }
}
