// Small working replacement for PhotoView (uk.co.senab.photoview), which is not served. Own code,
// the members the app calls: an ImageView that zooms with a pinch or a double tap and pans with a
// drag, through PhotoViewAttacher. The scale type set on it is the fit of the unzoomed picture;
// the view itself always draws through a matrix.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private PhotoViewAttacher attacher;
    private ScaleType pendingScaleType;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
        attacher = new PhotoViewAttacher(this);
        if (pendingScaleType != null) {
            attacher.setScaleType(pendingScaleType);
            pendingScaleType = null;
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // ImageView's constructor may call this before the attacher exists.
        if (attacher == null) {
            pendingScaleType = scaleType;
        } else {
            attacher.setScaleType(scaleType);
        }
    }

    public void setMaximumScale(float maximumScale) {
        attacher.setMaximumScale(maximumScale);
    }

    /** The touch listener that does the zooming, so a caller can put it back after replacing it. */
    public View.OnTouchListener getZoomListener() {
        return attacher;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        attacher.setOnDoubleTapListener(listener);
    }

    public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener) {
        attacher.setOnMatrixChangeListener(listener);
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        attacher.setOnViewTapListener(listener);
    }

    public void setOnMultiPointerListener(PhotoViewAttacher.OnMultiPointerListener listener) {
        attacher.setOnMultiPointerListener(listener);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        return setFrame(l, t, r, b, true);
    }

    /**
     * Sets the frame; with updateZoom false the picture keeps its current matrix instead of being
     * fitted again to the new size.
     */
    protected boolean setFrame(int l, int t, int r, int b, boolean updateZoom) {
        boolean changed = super.setFrame(l, t, r, b);
        if (changed && updateZoom && attacher != null) {
            attacher.update();
        }
        return changed;
    }
}
