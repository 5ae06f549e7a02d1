/*
 * Makes a ViewPager turn pages like a book instead of sliding them, in one of two modes chosen by
 * setFlipStyle. In style 0, the default, onPageScrolled records the current page and scroll
 * offset, and dispatchDraw then paints the two adjacent pages half by half, folding one half with
 * a Camera rotation. In style 1, a PageTransformer holds the pages in place and swings the
 * outgoing page about its left edge. Child views are matched to adapter positions by reading
 * ViewPager.LayoutParams through reflection.
 */
package com.alvevel.ui.widgets;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cn.cydevex.ui.widget.ViewPagerFixed;

import java.lang.reflect.Field;

public class FlipViewPager extends ViewPagerFixed {
    private int flipStyle = 0;
    private Camera camera;

    public FlipViewPager(Context context) {
        super(context);
        initScroller();
    }

    public FlipViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    private Field positionField;

    /**
     * Runs from both constructors after the field initializers, so flipStyle is still 0 here and
     * the custom-draw mode is on by default.
     */
    private void initScroller() {
        setScrollDurationFactor(3);
        setFlipStyle(flipStyle);
        camera = new Camera();
        setCustomizeScrollDuration(scrollDuration);
    }

    /**
     * Returns the adapter position stored in the child's layout params, or -1 for decor views or
     * when the reflective read fails. The Field for the private position member is looked up once
     * and then cached in positionField.
     */
    int getPosition(View v) {
        final LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();
        int position = -1;
        if (layoutParams.isDecor) {
            return -1;
        }

        if (positionField == null) {
            try {
                positionField = LayoutParams.class.getDeclaredField("position");
                positionField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                Log.e("FlipViewPager", "no position field for ViewPager.LayoutParam");
            }
        }

        try {
            position = positionField.getInt(layoutParams);
        } catch (Exception e) {
            Log.e("FlipViewPager", "Error get ViewPager.LayoutParam item position", e);
        }

        return position;
    }

    /**
     * Scans the attached children in order and returns null when the page at that position is not
     * laid out; dispatchDraw then skips that half.
     */
    View findViewByPosition(int position) {
        View ret = null;
        for (int i = 0, size = getChildCount(); i < size; i++) {
            View v = getChildAt(i);
            if (getPosition(v) == position) {
                ret = v;
                break;
            }
        }

        return ret;
    }

    private boolean flipping = false;
    private int lastPosition = 0;
    private float positionOffset = 0.0f;
    private Matrix matrix = new Matrix();

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (flipping && flipStyle == 0) {
            View leftV = findViewByPosition(lastPosition);
            View rightV = findViewByPosition(lastPosition + 1);

            long drawingTime = getDrawingTime();

            // draw() paints a child in its own coordinates, so each flat half is translated by
            // scrollX to land on the visible area, and the clips use the same scrolled
            // coordinates.
            int scrollX = getScrollX();
            int halfWidth = getWidth() / 2;
            int width = getWidth();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            // Before halfway, the left page is folding over. Both pages are drawn flat on their
            // own halves, then the left page is drawn again over the right half, rotated about the
            // vertical centre line: 45 degrees at offset 0.25, reaching 90 (edge-on) at 0.5.
            if (positionOffset < 0.5f) {
                //draw right
                if (rightV != null) {
                    canvas.save();
                    canvas.clipRect(scrollX + halfWidth, 0, scrollX + width, height);
                    canvas.translate(scrollX, 0);
                    rightV.draw(canvas);
                    canvas.restore();
                }

                //draw left
                if (leftV != null) {
                    canvas.save();
                    canvas.clipRect(scrollX, 0, scrollX + halfWidth, height);
                    canvas.translate(scrollX, 0);
                    leftV.draw(canvas);
                    canvas.restore();
                }

                if (leftV != null) {
                    canvas.save();
                    canvas.clipRect(scrollX + halfWidth, 0, scrollX + width, height);
                    camera.save();
                    camera.setLocation(0, 0, 32);
                    camera.rotateY(180.0f * positionOffset);
                    camera.rotateX(0);
                    camera.rotateZ(0);
                    camera.getMatrix(matrix);
                    camera.restore();

                    matrix.preTranslate(-halfWidth, -height / 2);
                    matrix.postTranslate(halfWidth, height / 2);

                    // setMatrix replaces the canvas matrix instead of concatenating with it. The
                    // camera matrix, shifted by the pre- and post-translations to pivot on
                    // (halfWidth, height / 2), is therefore applied without the scroll offset.
                    canvas.setMatrix(matrix);
                    leftV.draw(canvas);
                    canvas.restore();
                }
            } else {
                //draw left
                if (leftV != null) {
                    canvas.save();
                    canvas.clipRect(scrollX, 0, scrollX + halfWidth, height);
                    canvas.translate(scrollX, 0);
                    leftV.draw(canvas);
                    canvas.restore();
                }

                //draw right
                if (rightV != null) {
                    canvas.save();
                    canvas.clipRect(scrollX + halfWidth, 0, scrollX + width, height);
                    canvas.translate(scrollX, 0);
                    rightV.draw(canvas);
                    canvas.restore();
                }

                if (rightV != null) {
                    canvas.save();
                    canvas.clipRect(scrollX, 0, scrollX + halfWidth, height);
                    camera.save();
                    camera.setLocation(0, 0, 32);
                    camera.rotateY(-180.0f * (1 - positionOffset));
                    camera.rotateX(0);
                    camera.rotateZ(0);
                    camera.getMatrix(matrix);
                    camera.restore();

                    matrix.preTranslate(-halfWidth, -height / 2);
                    matrix.postTranslate(halfWidth, height / 2);

                    canvas.setMatrix(matrix);
                    rightV.draw(canvas);
                    canvas.restore();
                }
            }
        } else {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

    }

    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        if (flipStyle != 1) {
            lastPosition = position;
            this.positionOffset = positionOffset;
            // Flipping stays true only while the pager sits between pages, so a settled page falls
            // back to normal drawing. The invalidate asks for the next frame to be drawn with the
            // new offset.
            flipping = positionOffsetPixels != 0;
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Keeps visible pages in place by cancelling the pager's slide with a translation of -position
     * * width. The page being left, with position in [-1, 0), turns about its left edge by 90 *
     * position degrees (-45 at -0.5), while other visible pages stay flat. Pages more than one
     * page width away are hidden and reset.
     */
    private ViewPager.PageTransformer flipTransformer = new ViewPager.PageTransformer() {
        @Override
        public void transformPage(View page, float position) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (position < -1 || position > 1) {
                    ViewCompat.setAlpha(page, 0);
                    page.setPivotX(0);
                    page.setPivotY(page.getHeight() / 2);
                    ViewCompat.setRotationY(page, 0);
                    ViewCompat.setTranslationX(page, 0);
                    ViewCompat.postInvalidateOnAnimation(page);
                } else {
                    int pageWidth = page.getWidth();
                    ViewCompat.setAlpha(page, 1);
                    ViewCompat.setTranslationX(page, pageWidth * -position);
                    if (position >= -1 && position < 0) {
                        page.setPivotX(0);
                        page.setPivotY(page.getHeight() / 2);
                        ViewCompat.setRotationY(page, 90.0f * position);
                        page.setCameraDistance(page.getWidth() * 25);
                    } else {
                        page.setPivotX(0);
                        page.setPivotY(page.getHeight() / 2);
                        ViewCompat.setRotationY(page, 0);
                        page.setCameraDistance(page.getWidth() * 25);
                    }
                }
            }
        }
    };

    /**
     * Style 1 installs the transformer with reverse drawing order; any other value removes it and
     * leaves the flip to dispatchDraw.
     */
    public void setFlipStyle(int style) {
        flipStyle = style;
        if (style == 1) {
            setPageTransformer(true, flipTransformer);
        } else {
            setPageTransformer(false, null);

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //turn off hardware acceleration
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }
}
