package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * A row of five stars in half steps. The user can change the rating only while modifying is
 * allowed.
 */
public class DoRatingStarView extends RatingBar {
    public DoRatingStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumStars(5);
        setStepSize(0.5f);
        setIsIndicator(true);
    }

    public void setCanModify(boolean canModify) {
        setIsIndicator(!canModify);
    }
}
