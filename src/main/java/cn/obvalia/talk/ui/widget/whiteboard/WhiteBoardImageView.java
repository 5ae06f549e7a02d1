/*
 * Shows a zoomable image with freehand strokes drawn over it, and turns touches into new strokes.
 * Touch input goes either to this view's stroke recorder or to the saved zoom listener, depending
 * on setCanDrawLines. drawPosition holds the image's on-screen offset and size. It is recomputed
 * before each draw and pushed into every DrawPath, so stored points follow the current image
 * placement. When controlInfo is set, the image matrix is derived from it. In the servicer app,
 * pinch zooming writes controlInfo back and reports it to listeners once changes stop for 500 ms.
 */
package cn.obvalia.talk.ui.widget.whiteboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.DrawPoint;
import cn.obvalia.talk.drawing.DrawPosition;
import cn.obvalia.talk.drawing.ViewRect;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 白板界面显示与交互控件
 */
public class WhiteBoardImageView extends PhotoView implements View.OnTouchListener {

    /**
     * Set on multi-pointer down (servicer app only) and cleared by notifyRunnable; matrix changes
     * that arrive while it is false are ignored.
     */
    private boolean multiPointer;

    /**
     * 回调接口，当有新的画线产生时执行
     */
    public interface OnNewLineCreatedListener {
        /**
         * 新画线产生时被触发
         * @param line 产生新的线
         */
        void onLineCreated(DrawPath line);

        /**
         * Receives the live stroke list itself together with the current control rectangle; fired
         * after a stroke ends and after zooming settles.
         */
        void onLinesChanged(ArrayList<DrawPath> dp, ViewRect controlInfo);
    }

    /**
     * 回调接口，当绘图的位置信息产生变化时执行
     */
    public interface OnNewDrawPositionListener {
        /**
         * 绘图的位置信息产生变化时被触发
         * @param controlInfo 新的绘图位置信息
         */
        void onDrawPositionChanged(ViewRect controlInfo);
    }

    /**
     * 回调接口，图片缩放时执行
     */
    public interface OnImageZoomListener {
        /**
         * 多点触摸开始时被触发
         */
        void onMultiPointerDown();

        /**
         * Receives drawPosition's top offset in view pixels, truncated to int.
         */
        void onImageOffsetChanged(int yOffset);
    }

    /**
     * One Paint shared by all strokes; its color is reset per stroke in onDraw.
     */
    private Paint paint;
    /**
     * When line drawing is off, decides whether the zoom listener stays attached or touches are
     * dropped.
     */
    private boolean touchEnabled;

    private OnNewLineCreatedListener lineCreatedListener;
    private OnNewDrawPositionListener drawPositionListener;
    private OnImageZoomListener zoomListener;
    private boolean canDrawLines;
    /**
     * Image offset and displayed size in view pixels; null until first computed, which addDrawInfo
     * and setControlInfo use as a trigger.
     */
    private DrawPosition drawPosition;
    /**
     * Visible-region rectangle; once non-null, onMeasure rebuilds the image matrix from it.
     */
    private ViewRect controlInfo;
    /**
     * Captured during init so setCanDrawLines can restore zooming after drawing is switched off.
     */
    private OnTouchListener defaultTouchListener;

    /**
     * Strokes in drawing order; later entries paint over earlier ones.
     */
    private ArrayList<DrawPath> drawInfos = new ArrayList<DrawPath>();
    /**
     * Stroke between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; null otherwise.
     */
    private DrawPath currentDrawInfo = null;

    public WhiteBoardImageView(Context context) {
        this(context, null);
    }

    public WhiteBoardImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhiteBoardImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // init runs after this and sets the flag back to false, so a new view starts with touch
        // off until setLineDrawing is called.
        touchEnabled = true;
        multiPointer = false;
        setScaleType(ScaleType.FIT_CENTER);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(8);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextSize(60);
        canDrawLines = false;
        touchEnabled = false;
        this.setMaximumScale(5f);

        defaultTouchListener = getZoomListener();

        // All three callbacks return false, so this listener handles no taps.
        this.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        if (BaseApplication.isServicerApp()) {
            setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rect) {
                    // Only gesture-driven changes are converted; other matrix updates pass through
                    // unreported.
                    if (multiPointer) {
                        final int h = getMeasuredHeight();
                        final int w = getMeasuredWidth();

                        // Skips the update until the view has a measured size.
                        if (h * w == 0) {
                            return;
                        }

                        float left = 0;
                        float top = 0;
                        float width = 1;
                        float height = 1;
                        // Example: view 1080 wide, image rect left -540 and width 2160 gives left
                        // = 540 / 2160 = 0.25.
                        if (rect.left < 0) {
                            left = Math.abs(rect.left) / rect.width();
                        }

                        if (rect.top < 0) {
                            top = Math.abs(rect.top) / rect.height();
                        }

                        // With the same numbers the right edge is 1620 > 1080, so width = (1080 +
                        // 540) / 2160 = 0.75.
                        if (rect.right > w) {
                            width = (w + Math.abs(rect.left)) / rect.width();
                        }

                        if (rect.bottom > h) {
                            height = (h + Math.abs(rect.top)) / rect.height();
                        }


                        // Passes false so the stored rectangle does not in turn produce a new
                        // image matrix.
                        setControlInfo(new ViewRect(left, top, width, height), false);
                        // Each change cancels the pending notification and reposts it, so
                        // listeners fire once, 500 ms after the last change.
                        handler.removeCallbacks(notifyRunnable);
                        handler.postDelayed(notifyRunnable, 500);
                    }
                }
            });

            setOnMultiPointerListener(new PhotoViewAttacher.OnMultiPointerListener() {
                @Override
                public void onMultiPointerDown() {
                    // Set before the callback so later matrix changes in this gesture are tracked.
                    multiPointer = true;
                    if (zoomListener != null) {
                        zoomListener.onMultiPointerDown();
                    }
                }
            });
        }

    }

    /**
     * Handler() binds to the looper of the thread constructing the view, so notifyRunnable runs on
     * that thread.
     */
    private Handler handler = new Handler();
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            if (drawPositionListener != null) {
                drawPositionListener.onDrawPositionChanged(controlInfo);
            }

            if (lineCreatedListener != null) {
                lineCreatedListener.onLinesChanged(drawInfos, controlInfo);
            }

            // Clears tracking until the next multi-pointer down.
            multiPointer = false;

            if (zoomListener != null) {
                zoomListener.onImageOffsetChanged((int) drawPosition.getY());
            }
        }
    };

    /**
     * True until the first matrix built from controlInfo has been applied.
     */
    private boolean initialMatrixPending = true;

    /// manually set the matrix of image when controlInfo is not null
    private void updateImageMatrix() {
        // Needs both a control rectangle and an image to size against.
        if (null == controlInfo || null == getDrawable()) {
            return;
        }

        final int h = getMeasuredHeight();
        final int w = getMeasuredWidth();

        if (h * w == 0) {
            return;
        }

        final int drawableH = getDrawable().getIntrinsicHeight();
        final int drawableW = getDrawable().getIntrinsicWidth();

        // Example: view 1000x2000, control size 0.5x0.5, image 500x1000 gives scaleW =
        // 1000/0.5/500 = 4 and scaleH = 2000/0.5/1000 = 4. The image is then 2000x4000. With
        // getCenterX() 0.5, translateX = 500 - 1000 = -500.
        float scaleW = w / controlInfo.getWidth() / drawableW;
        float scaleH = h / controlInfo.getHeight() / drawableH;

        float scale = Math.min(scaleW, scaleH);
        float imageWidth = drawableW * scale;
        float imageHeight = drawableH * scale;

        float xSpace = controlInfo.getCenterX() * imageWidth;
        float ySpace = controlInfo.getCenterY() * imageHeight;

        // The view half uses integer division and xSpace is truncated, so the offset is whole
        // pixels.
        float translateX = w / 2 - (int) xSpace;
        float translateY = h / 2 - (int) ySpace;

        final Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(translateX, translateY);
        // The first matrix is applied 100 ms later from a posted runnable, not within the current
        // measure call; later calls apply at once.
        if (initialMatrixPending) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    initialMatrixPending = false;
                    setImageMatrix(matrix);
                }
            }, 100);
        } else {
            setImageMatrix(matrix);
        }
    }

    /**
     * 获取图像在UI中的实际坐标与长宽
     */
    private void updateDrawPosition() {
        Drawable d = getDrawable();
        if (null == d) {
            return;
        }

        // Repeats updateImageMatrix's math instead of reading the matrix, so the position matches
        // the control rectangle even before the deferred matrix is applied.
        if (null != controlInfo) {
            final int h = getMeasuredHeight();
            final int w = getMeasuredWidth();
            final int drawableH = d.getIntrinsicHeight();
            final int drawableW = d.getIntrinsicWidth();

            float scaleW = w / controlInfo.getWidth() / drawableW;
            float scaleH = h / controlInfo.getHeight() / drawableH;

            float scale = Math.min(scaleW, scaleH);
            float imageWidth = drawableW * scale;
            float imageHeight = drawableH * scale;

            float xSpace = controlInfo.getCenterX() * imageWidth;
            float ySpace = controlInfo.getCenterY() * imageHeight;

            float translateX = w / 2 - (int) xSpace;
            float translateY = h / 2 - (int) ySpace;

            drawPosition = new DrawPosition(translateX, translateY, imageWidth, imageHeight);

            return;
        }
        // Without controlInfo, position comes from the current matrix: translation as offset,
        // drawable bounds times scale as size.
        Rect r = d.getBounds();
        float[] mMatrixValues = new float[9];
        getImageMatrix().getValues(mMatrixValues);
        drawPosition = new DrawPosition(mMatrixValues[Matrix.MTRANS_X],
                mMatrixValues[Matrix.MTRANS_Y],
                r.width() * mMatrixValues[Matrix.MSCALE_X],
                r.height() * mMatrixValues[Matrix.MSCALE_Y]);
    }

    /**
     * 添加线
     * @param drawInfo 待添加的线
     */
    public void addDrawInfo(DrawPath drawInfo) {
        if (drawInfo != null) {
            // Computes the position only if none exists yet, so the new path gets a transform
            // before its first draw.
            if (null == drawPosition) {
                updateDrawPosition();
            }
            drawInfo.setViewTransform(drawPosition);
            drawInfos.add(drawInfo);
            invalidate();
        }
    }

    /**
     * 保存绘图控制信息
     * @param controlInfo 要保存的控制信息
     */
    public void setControlInfo(ViewRect controlInfo, boolean updateMatrix) {
        this.controlInfo = controlInfo;
        // Only fills drawPosition when absent; onDraw recomputes it anyway.
        if (null == drawPosition) {
            updateDrawPosition();
        }
        if (updateMatrix) {
            updateImageMatrix();
        }
    }

    /**
     * 设置是否可绘图并可编辑（涂抹）
     * @param editDrawings 是否可绘图并可编辑
     */
    public void setLineDrawing(boolean editDrawings, boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
        setCanDrawLines(editDrawings);
    }

    public boolean isCanDrawLines() {
        return canDrawLines;
    }

    /**
     * 清除所有线条信息
     */
    public void clearDrawInfos() {
        drawInfos.clear();
        // The stroke in progress survives so ACTION_MOVE and ACTION_UP keep working on a listed
        // path.
        if (currentDrawInfo != null) {
            // 正在绘图的线不能被清除
            drawInfos.add(currentDrawInfo);
        }
        invalidate();
    }

    public void resetControlInfo() {
        // 清除控制信息
        controlInfo = new ViewRect(null);
        invalidate();
    }

    /**
     * 获取控制信息
     * @return 控制信息
     */
    public ViewRect getControlInfo() {
        if (controlInfo == null) {
            return null;
        }
        // Builds a new ViewRect from the stored one, so callers get a different object.
        return new ViewRect(controlInfo);
    }

    public ArrayList<DrawPath> getDrawInfos() {
        // Returns the live list; changes made by callers affect what onDraw paints.
        return drawInfos;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed every frame because zooming changes the matrix between draws.
        updateDrawPosition();

        for (DrawPath d : drawInfos) {
            d.setViewTransform(drawPosition);
        }

        if (!drawInfos.isEmpty()) {
            for (DrawPath d : drawInfos) {
                paint.setColor(d.getColor2());
                // The first point is drawn as a dot so a single tap still leaves a mark; each
                // later point is joined to the previous one.
                DrawPoint last = d.getTransformedPoint(0);

                canvas.drawPoint(last.getX(), last.getY(), paint);

                for (int i = 1; i < d.getPointCount(); ++i) {
                    DrawPoint current = d.getTransformedPoint(i);
                    canvas.drawLine(last.getX(), last.getY(),
                            current.getX(), current.getY(), paint);
                    last = current;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Rebuilds the matrix on each measure so a size change keeps the same visible region.
        if (controlInfo != null) {
            updateImageMatrix();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed.
        if (!isCanDrawLines()) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        // Masking drops the pointer index, so secondary-pointer actions match no case and fall
        // through to return true.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // New stroke tagged with the current user id and role, and added to the list
                // immediately so it shows while being drawn.
                currentDrawInfo = new DrawPath(ServiceLocator.getHttpClient().getUserId(), BaseApplication.getRoleType());
                currentDrawInfo.setViewTransform(drawPosition);
                drawInfos.add(currentDrawInfo);
                currentDrawInfo.addPoint(x, y);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (currentDrawInfo == null) {
                    break;
                }
                currentDrawInfo.addPoint(x, y);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (currentDrawInfo == null) {
                    break;
                }
                // Puts the stroke back if it was removed from the list during the gesture.
                if (!drawInfos.contains(currentDrawInfo)) {
                    drawInfos.add(currentDrawInfo);
                }
                currentDrawInfo.addPoint(x, y);
                // onLineCreated gets the finished stroke, then onLinesChanged gets the full list.
                if (lineCreatedListener != null) {
                    lineCreatedListener.onLineCreated(currentDrawInfo);
                    lineCreatedListener.onLinesChanged(drawInfos, controlInfo);
                }

                currentDrawInfo = null;
                invalidate();
                break;
            }
            // 触摸被取消时丢弃当前正在绘制的线
            case MotionEvent.ACTION_CANCEL: {
                drawInfos.remove(currentDrawInfo);
                currentDrawInfo = null;
                invalidate();
                break;
            }
        }
        // Consumes every event while drawing is enabled, so zoom gestures do not run then.
        return true;
    }

    public void setCanDrawLines(boolean canDrawLines) {
        this.canDrawLines = canDrawLines;
        // Drawing takes over touch; otherwise touchEnabled picks between the saved zoom listener
        // and no listener.
        if (this.canDrawLines) {
            setOnTouchListener(this);
        } else {
            if (touchEnabled) {
                setOnTouchListener(defaultTouchListener);
            } else {
                setOnTouchListener(null);
            }
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        return super.setFrame(l, t, r, b, false);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Position is computed only for the first image; later images reuse the old value until
        // onDraw refreshes it.
        if (null == drawPosition) {
            updateDrawPosition();
        }

        // Reports the image's top offset whenever a position is known.
        if (zoomListener != null && drawPosition != null) {
            zoomListener.onImageOffsetChanged((int) drawPosition.getY());
        }
    }

    /**
     * 图片缩放监听
     * @param zoomListener 执行的回调函数
     */
    public void setOnImageZoomListener(OnImageZoomListener zoomListener) {
        this.zoomListener = zoomListener;
    }

    /**
     * 绘图位置信息产生变化监听
     * @param drawPositionListener 执行的回调函数
     */
    public void setOnNewDrawPositionControlInfo(
            OnNewDrawPositionListener drawPositionListener) {
        this.drawPositionListener = drawPositionListener;
    }

    /**
     * 新画线产生监听
     * @param lineCreatedInterface 执行的回调函数
     */
    public void setOnNewLineCreated(OnNewLineCreatedListener lineCreatedInterface) {
        this.lineCreatedListener = lineCreatedInterface;
    }

}
