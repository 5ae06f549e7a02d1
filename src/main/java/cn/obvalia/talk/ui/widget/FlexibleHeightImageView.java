package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that, once flexibility is enabled, takes the height that keeps its image's aspect
 * ratio at the width it is given: a 800x600 image at 990 px wide is 742 px high.
 */
public class FlexibleHeightImageView extends ImageView {
    private boolean flexible;

    public FlexibleHeightImageView(Context context) {
        this(context, null);
    }

    public FlexibleHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableFlexibility(boolean enabled) {
        if (flexible != enabled) {
            flexible = enabled;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Drawable drawable = getDrawable();
        // Without an image, or with an empty one, the measured size stays as it is.
        if (flexible && null != drawable && drawable.getIntrinsicWidth() > 0
                && drawable.getIntrinsicHeight() > 0) {
            int width = getMeasuredWidth();
            int height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            setMeasuredDimension(width, height);
        }
    }
}
