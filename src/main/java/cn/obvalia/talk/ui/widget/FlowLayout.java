package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.cydevex.util.DisplayUtils;

/**
 * Lays its children out left to right in lines, wrapping to a new line when one is full, up to
 * maxLines lines (two by default). Children that don't fit are not shown; a load-more view, when
 * set, then takes the end of the last line in place of as many children as it needs.
 */
public class FlowLayout extends ViewGroup {
    private static final int kDefaultMaxLines = 2;

    private int maxLines = kDefaultMaxLines;
    private View loadMoreView;
    /**
     * Left, top, right, bottom of each child from the last measure; null for a child not shown.
     */
    private int[][] childBounds = new int[0][];

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        requestLayout();
    }

    /**
     * Whether the children (the load-more view aside) need more than maxLines lines. Before the
     * first layout the screen width stands for this view's width.
     */
    public boolean isOverflow() {
        int width = getMeasuredWidth() > 0 ? getMeasuredWidth() : DisplayUtils.getScreenWidth(getContext());
        int available = width - getPaddingLeft() - getPaddingRight();
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int lines = 0;
        int lineWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == loadMoreView || child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthSpec, 0, heightSpec, 0);
            int childWidth = widthWithMargins(child);
            if (lines == 0 || lineWidth + childWidth > available) {
                lines++;
                lineWidth = 0;
            }
            lineWidth += childWidth;
        }
        return lines > maxLines;
    }

    /**
     * Adds the view shown at the end of the last line when not every child fits; it replaces an
     * earlier one.
     */
    public void setLoadMoreView(View view) {
        if (null != loadMoreView) {
            removeView(loadMoreView);
        }
        loadMoreView = view;
        addView(view);
    }

    private static int widthWithMargins(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private static int heightWithMargins(View child) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int available = widthSize - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        childBounds = new int[count][];
        int[] lineOf = new int[count];
        int[] lineX = new int[count];

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
            }
        }

        int line = 0;
        int x = 0;
        int lineTop = 0;
        int lineHeight = 0;
        int lastShown = -1;
        boolean overflow = false;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child == loadMoreView || child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = widthWithMargins(child);
            if (line == 0 || (x > 0 && x + childWidth > available)) {
                if (line == maxLines) {
                    overflow = true;
                    break;
                }
                line++;
                lineTop += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            lineOf[i] = line;
            lineX[i] = x;
            place(i, child, x, lineTop);
            x += childWidth;
            lineHeight = Math.max(lineHeight, heightWithMargins(child));
            lastShown = i;
        }

        // The load-more view goes after the last shown child of the last line, taking the places
        // of the children before it until it fits.
        if (overflow && null != loadMoreView && loadMoreView.getVisibility() != GONE) {
            int moreWidth = widthWithMargins(loadMoreView);
            while (lastShown >= 0 && lineOf[lastShown] == line && x + moreWidth > available) {
                x = lineX[lastShown];
                childBounds[lastShown] = null;
                do {
                    lastShown--;
                } while (lastShown >= 0 && null == childBounds[lastShown]);
            }
            place(indexOfChild(loadMoreView), loadMoreView, x, lineTop);
            lineHeight = Math.max(lineHeight, heightWithMargins(loadMoreView));
        }

        int height = lineTop + lineHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(widthSize, resolveSize(height, heightMeasureSpec));
    }

    private void place(int index, View child, int x, int lineTop) {
        MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
        int left = getPaddingLeft() + x + lp.leftMargin;
        int top = getPaddingTop() + lineTop + lp.topMargin;
        childBounds[index] = new int[]{left, top, left + child.getMeasuredWidth(),
                top + child.getMeasuredHeight()};
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount() && i < childBounds.length; i++) {
            int[] bounds = childBounds[i];
            // A child that is not shown gets an empty frame.
            if (null != bounds) {
                getChildAt(i).layout(bounds[0], bounds[1], bounds[2], bounds[3]);
            } else {
                getChildAt(i).layout(0, 0, 0, 0);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }
}
