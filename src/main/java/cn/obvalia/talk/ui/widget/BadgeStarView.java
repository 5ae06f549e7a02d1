package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources.ImageResources;
import cn.obvalia.talk.ui.utils.StarAnimationHelper;

/**
 * A row of the stars given in a lesson, one icon per star, left to right. A new star can fly to
 * the next free place (getNextStarPoint) and then be added with consumeStar.
 */
public class BadgeStarView extends LinearLayout {
    private static final int kStarSizeDp = 16;
    private static final int kStarMarginDp = 4;

    private boolean animated = true;

    public BadgeStarView(Context context) {
        this(context, null);
    }

    public BadgeStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * With animation off, consumeStar adds its star without the sparkle sequence.
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /**
     * Shows exactly count stars; a count of zero or less shows none.
     */
    public void setStars(int count) {
        while (getChildCount() > Math.max(count, 0)) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < count) {
            addStar();
        }
    }

    private ImageView addStar() {
        int size = DisplayUtils.dpToPx(kStarSizeDp, getContext());
        ImageView star = new ImageView(getContext());
        star.setImageResource(ImageResources.badge_star);
        LayoutParams params = new LayoutParams(size, size);
        params.rightMargin = DisplayUtils.dpToPx(kStarMarginDp, getContext());
        addView(star, params);
        return star;
    }

    /**
     * The centre, in window coordinates, of the place the next star takes. Null while the view is
     * not laid out, or when the next star would not fit in the row.
     */
    public Point getNextStarPoint() {
        if (getWidth() == 0) {
            return null;
        }
        int size = DisplayUtils.dpToPx(kStarSizeDp, getContext());
        int step = size + DisplayUtils.dpToPx(kStarMarginDp, getContext());
        int left = getPaddingLeft() + getChildCount() * step;
        if (left + size > getWidth() - getPaddingRight()) {
            return null;
        }
        int[] location = new int[2];
        getLocationInWindow(location);
        return new Point(location[0] + left + size / 2, location[1] + getHeight() / 2);
    }

    /**
     * Adds the star that has just arrived.
     */
    public void consumeStar() {
        ImageView star = addStar();
        if (animated) {
            StarAnimationHelper.playStarSequence(getContext(), star);
        }
    }
}
