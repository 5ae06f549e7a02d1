// Small working replacement for PhotoView (uk.co.senab.photoview), which is not served. Own code,
// the members the app calls: the touch handling behind PhotoView. A pinch zooms about its focus
// between the minimum and maximum scale, a drag pans while the picture stays on screen, a double
// tap zooms in or back out, a single tap reports a view tap, and a second finger going down
// reports a multi-pointer gesture.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {

    public interface OnMatrixChangedListener {
        /** rect is the picture's current bounds in view coordinates. */
        void onMatrixChanged(RectF rect);
    }

    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    public interface OnMultiPointerListener {
        void onMultiPointerDown();
    }

    private static final float MIN_SCALE = 1f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private float maxScale = 3f;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private OnMatrixChangedListener matrixChangeListener;
    private OnViewTapListener viewTapListener;
    private OnMultiPointerListener multiPointerListener;

    private final GestureDetector.OnDoubleTapListener defaultDoubleTap = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (viewTapListener != null) {
                viewTapListener.onViewTap(imageView, e.getX(), e.getY());
                return true;
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap here switches at once between 1x and 2x, capped at the maximum. The
            // library instead steps through its medium scale (1.75 by default) and then the
            // maximum, and animates each change.
            float target = getScale() > MIN_SCALE ? MIN_SCALE : Math.min(maxScale, 2f * MIN_SCALE);
            float factor = target / getScale();
            suppMatrix.postScale(factor, factor, e.getX(), e.getY());
            checkAndDisplayMatrix();
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = getScale();
                        float factor = detector.getScaleFactor();
                        // The pinch is held strictly within the minimum and maximum here. The
                        // library lets it go below the minimum and springs back when the fingers
                        // lift.
                        if (scale * factor > maxScale) {
                            factor = maxScale / scale;
                        } else if (scale * factor < MIN_SCALE) {
                            factor = MIN_SCALE / scale;
                        }
                        suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        checkAndDisplayMatrix();
                        return true;
                    }
                });
        // Only dragging is handled here. Unlike the library, a fast drag does not fling the
        // picture onward.
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaleDetector.isInProgress()) {
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    checkAndDisplayMatrix();
                }
                return true;
            }
        });
        gestureDetector.setOnDoubleTapListener(defaultDoubleTap);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        // A MATRIX scale type is silently ignored here, whereas the library throws
        // IllegalArgumentException for it.
        if (scaleType != null && scaleType != ImageView.ScaleType.MATRIX && scaleType != this.scaleType) {
            this.scaleType = scaleType;
            update();
        }
    }

    public void setMaximumScale(float maximumScale) {
        // A value below the minimum is raised to it here. The library instead throws when the
        // maximum is not above its medium scale.
        maxScale = Math.max(MIN_SCALE, maximumScale);
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener != null ? listener : defaultDoubleTap);
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixChangeListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    public void setOnMultiPointerListener(OnMultiPointerListener listener) {
        multiPointerListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (imageView.getDrawable() == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && multiPointerListener != null) {
            multiPointerListener.onMultiPointerDown();
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed in, the drag belongs to the picture rather than to a scrolling parent.
        ViewParent parent = v.getParent();
        if (parent != null) {
            boolean zoomed = getScale() > MIN_SCALE || event.getPointerCount() > 1;
            // Here the parent is kept from intercepting for as long as the picture is zoomed. The
            // library gives the drag back to the parent once the picture is panned to its edge.
            parent.requestDisallowInterceptTouchEvent(zoomed && event.getActionMasked() != MotionEvent.ACTION_UP);
        }
        return true;
    }

    /** Fits the picture to the view again and drops any zoom. */
    void update() {
        suppMatrix.reset();
        updateBaseMatrix();
        checkAndDisplayMatrix();
    }

    private float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable d = imageView.getDrawable();
        float viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        float viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (d == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float width = d.getIntrinsicWidth();
        float height = d.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float widthScale = viewWidth / width;
        float heightScale = viewHeight / height;
        switch (scaleType) {
            case CENTER:
                baseMatrix.postTranslate((viewWidth - width) / 2, (viewHeight - height) / 2);
                break;
            case CENTER_CROP: {
                float scale = Math.max(widthScale, heightScale);
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((viewWidth - width * scale) / 2, (viewHeight - height * scale) / 2);
                break;
            }
            case CENTER_INSIDE: {
                float scale = Math.min(1f, Math.min(widthScale, heightScale));
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((viewWidth - width * scale) / 2, (viewHeight - height * scale) / 2);
                break;
            }
            default: {
                Matrix.ScaleToFit fit;
                switch (scaleType) {
                    case FIT_START:
                        fit = Matrix.ScaleToFit.START;
                        break;
                    case FIT_END:
                        fit = Matrix.ScaleToFit.END;
                        break;
                    case FIT_XY:
                        fit = Matrix.ScaleToFit.FILL;
                        break;
                    default:
                        fit = Matrix.ScaleToFit.CENTER;
                        break;
                }
                baseMatrix.setRectToRect(new RectF(0, 0, width, height), new RectF(0, 0, viewWidth, viewHeight), fit);
                break;
            }
        }
    }

    private RectF getDisplayRect(Matrix matrix) {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /** Keeps the picture on screen: centred where it is smaller than the view, edge to edge where larger. */
    private void checkMatrixBounds() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF rect = getDisplayRect(drawMatrix);
        if (rect == null) {
            return;
        }
        float viewWidth = imageView.getWidth();
        float viewHeight = imageView.getHeight();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        suppMatrix.postTranslate(dx, dy);
    }

    private void checkAndDisplayMatrix() {
        checkMatrixBounds();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
        if (matrixChangeListener != null) {
            RectF rect = getDisplayRect(drawMatrix);
            if (rect != null) {
                matrixChangeListener.onMatrixChanged(rect);
            }
        }
    }
}
