/*
 * A round record button with two looks. Idle is an orange circle with a record icon. Recording is
 * a green circle with a done label and a quarter arc circling a ring track. startRecording and
 * stopRecording switch between the two. While recording, an ObjectAnimator moves progress through
 * setProgress, which redraws the arc. Sizes are given in dp and sp and converted to pixels once in
 * init.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;

//自定义录音按钮
public class CustomRecordButton extends View {
    private int ringTrackColor = Color.argb(76, 255, 255, 255);
    private int ringProgressColor = Color.argb(127, 255, 255, 255);
    private int recordingColor = Color.argb(204, 134, 217, 12);
    private int idleColor = Color.argb(204, 255, 102, 0);
    private int textColor = Color.rgb(255, 255, 255);
    private String label;
    /**
     * In sp until init converts it to pixels.
     */
    private int textSize = 18;
    /**
     * Label size measured once in init, used to centre the text horizontally.
     */
    private Rect textBounds;
    /**
     * In dp until init converts it to pixels.
     */
    private int strokeWidth = 4;

    private Paint paint = null;
    private float progress = 0.0f;
    private boolean recording = false;
    private ObjectAnimator progressAnimator = null;

    private Drawable recordIcon = null;

    public CustomRecordButton(Context context) {
        super(context);
        init();
    }

    public CustomRecordButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomRecordButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public CustomRecordButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    //居中绘制图标
    private void drawCentered(Canvas canvas, Drawable drawable) {
        int w = getWidth();
        int h = getHeight();
        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight();

        canvas.save();
        canvas.translate((w - iw) / 2, (h - ih) / 2);
        drawable.draw(canvas);
        canvas.restore();
    }

    private void init() {
        Context context = getContext();
        Resources resource = getContext().getResources();

        // Overwrites the dp value with pixels, so init must run only once per view; each
        // constructor calls it once.
        strokeWidth = DisplayUtils.dpToPx(strokeWidth, context);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textSize, resource.getDisplayMetrics());
        paint = new Paint();

        recordIcon = resource.getDrawable(AppResources.DrawableResources.icon_read_record_white);
        recordIcon.setBounds(0, 0, recordIcon.getIntrinsicWidth(), recordIcon.getIntrinsicHeight());
        label = resource.getString(AppResources.StringRes.done);
        paint.setTextSize(textSize);
        textBounds = new Rect();
        // Measured at the same text size that onDraw later sets, so the centring matches.
        paint.getTextBounds(label, 0, label.length(), textBounds);
    }

    /**
     * 开始录音
     */
    public void startRecording() {
        // Repeated calls while recording are ignored, so only one animator exists.
        if (!recording) {
            recording = true;
            progressAnimator = ObjectAnimator.ofFloat(this, "progress", 0.0f, 1.0f);
            progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
            progressAnimator.setInterpolator(new LinearInterpolator());
            // One full turn of the arc every 2 seconds, repeating.
            progressAnimator.setDuration(2000);
            progressAnimator.start();
        }
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        if (recording) {
            recording = false;
            // progressAnimator is non-null whenever recording is true, since startRecording sets
            // both together.
            progressAnimator.cancel();
            progressAnimator = null;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float strokeWidth, radius;

        int w = getWidth();
        int h = getHeight();

        if (recording) {
            // paint circle
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(recordingColor);
            // The radius is half the width; the height only sets the centre.
            canvas.drawCircle(w / 2, h / 2, w / 2, paint);

            // paint text
            paint.setColor(textColor);
            paint.setTextSize(textSize);
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            // Baseline that centres the text vertically: with h=100, top=-40 and bottom=10,
            // vPos=(100-10+40)/2=65, so the glyphs span 25..75 around centre 50.
            int vPos = (h - metrics.bottom - metrics.top) / 2;
            canvas.drawText(label, (w - textBounds.width()) / 2, vPos, paint);

            // paint track
            paint.setAntiAlias(true);
            strokeWidth = this.strokeWidth;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(ringTrackColor);
            // The stroke is centred on the path, so shrinking the radius by the stroke width keeps
            // it inside the view: w=100 and stroke 8 give radius 46 and an outer edge at 50.
            radius = (w - this.strokeWidth) / 2.f;
            canvas.drawCircle(w / 2, h / 2, radius, paint);

            // paint progress
            paint.setColor(ringProgressColor);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(this.strokeWidth);
            float halfStroke = strokeWidth / 2.f;
            // Insetting by half the stroke puts the arc on the same circle as the track.
            RectF rect = new RectF(halfStroke, halfStroke, w - halfStroke, h - halfStroke);
            // A 90-degree arc starting at the top (-90) and moving clockwise with progress: at 0.5
            // it starts at 90, the bottom.
            canvas.drawArc(rect, -90 + 360 * progress, 90, false, paint);
        } else {
            // paint circle
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(idleColor);
            canvas.drawCircle(w / 2, h / 2, w / 2, paint);

            drawCentered(canvas, recordIcon);
        }
    }

    /**
     * Called by the animator through the property name "progress".
     */
    public void setProgress(float progress) {
        this.progress = progress;
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
