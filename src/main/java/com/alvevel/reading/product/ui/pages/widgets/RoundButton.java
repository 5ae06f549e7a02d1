/*
 * An ImageView that paints a filled circle behind its image, using one resource colour normally
 * and another while pressed. A change of pressed state triggers a redraw, so the colour follows
 * touches.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.obvalia.talk.AppResources;

//圆形ImageView
public class RoundButton extends ImageView {
    private Paint paint;
    private int pressedColor;
    private int normalColor;

    public RoundButton(Context context) {
        super(context);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoundButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        normalColor = getResources().getColor(AppResources.ColorResources.bg_black_transparent);
        pressedColor = getResources().getColor(AppResources.ColorResources.bg_black_transparent_press);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressing changes drawable state without always redrawing; invalidate makes onDraw pick
        // the other colour.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Half the width minus left padding: w=60 with padding 6 gives radius 24.
        int radius = w / 2 - getPaddingLeft();

        if (isPressed()) {
            paint.setColor(pressedColor);
        } else {
            paint.setColor(normalColor);
        }

        canvas.drawCircle(w / 2, h / 2, radius, paint);

        // Called after the circle so the image is drawn on top of it.
        super.onDraw(canvas);
    }
}
