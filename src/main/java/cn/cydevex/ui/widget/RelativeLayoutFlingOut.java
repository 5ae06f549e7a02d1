/*
 * RelativeLayout that leaves its Activity when the user swipes right across it.
 * onInterceptTouchEvent records where and when a gesture starts, and takes the gesture from child
 * views once it has moved far enough right while staying nearly level. onTouchEvent then checks
 * distance and speed on release and calls onBackPressed with a slide-out animation.
 * setFlingOutEnable(false) returns both methods to RelativeLayout's default handling. The context
 * must be an Activity, since it is cast on a successful fling.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import cn.cydevex.res.ResourceIds;

/**
 * Any layout with this layout as parent can flip out of current activity
 */
public class RelativeLayoutFlingOut extends RelativeLayout {
    private Context context;
    private int downX;
    private int downY;
    private long downTime;
    private boolean flingEnabled = true;
    private float minSwipeDistance;
    private float maxVerticalDrift;
    private float density;

	public RelativeLayoutFlingOut(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
        // Both thresholds are 10 dp converted to pixels; at density 2 they become 20 px.
        maxVerticalDrift = 10;
        minSwipeDistance = 10;
        density = context.getResources().getDisplayMetrics().density;
        minSwipeDistance *= density;
        maxVerticalDrift *= density;
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (flingEnabled) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Raw screen coordinates keep the distances unaffected by the layout's own
                    // position.
                    downX = (int) ev.getRawX();
                    downY = (int) ev.getRawY();
                    downTime = System.currentTimeMillis();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    int moveX = (int)ev.getRawX() - downX;
                    int moveY = (int)ev.getRawY() - downY;

                    // Only rightward movement counts. At density 2, the gesture is taken after 20
                    // px to the right with less than 20 px of vertical drift.
                    if(moveX >= minSwipeDistance
                            && Math.abs(moveY) < maxVerticalDrift){
                        return true;
                    }
                    break;
                }
            }
            return false;
        }else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(flingEnabled){
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {
                    int moveX = (int) event.getRawX() - downX;
                    int moveY = (int) event.getRawY() - downY;

                    long moveTime = System.currentTimeMillis() - downTime;
                    // The swipe must be more horizontal than vertical and fast enough. At density
                    // 4 the square root is 2, so 200 px in 250 ms passes (600 > 500), while the
                    // same distance in 400 ms fails (600 < 800).
                    if(moveX > Math.abs(moveY) && moveX * 3 > moveTime * Math.sqrt(density)){
                        ((Activity)context).onBackPressed();
                        ((Activity)context).overridePendingTransition(0, ResourceIds.Anim.base_slide_right_out);
                    }
                }
            }
            // Returning true for every event keeps the rest of the gesture, including ACTION_UP,
            // coming to this layout, even when no fling happens.
            return true;
        }else{
            return super.onTouchEvent(event);
        }
    }

    public void setFlingOutEnable(boolean flingOutEnable) {
        this.flingEnabled = flingOutEnable;
    }
}
