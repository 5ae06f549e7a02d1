/*
 * Shows one subject's name and a star rating. It keeps the SubjectScore it was given so that
 * callers can read back its key and title along with the rating currently on the stars.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.model.order.SubjectScore;

public class ScoreView extends FrameLayout {

    private SubjectScore score;

    private TextView titleView;
    private DoRatingStarView ratingStar;

    public ScoreView(Context context) {
        this(context, null);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
        getViews();
    }

    /**
     * Returns null until setScore has received a non-null score.
     */
    public String getScoreId() {
        if (null != score) {
            return score.getKey();
        }

        return null;
    }

    protected void initView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_score, this);
    }

    /**
     * A null score is ignored, leaving the previous score, title and rating in place.
     */
    public void setScore(SubjectScore score, boolean bCanModify) {
        if (null != score) {
            this.score = score;
            titleView.setText(score.getDisplayName());
            ratingStar.setRating(score.getScore());
            ratingStar.setCanModify(bCanModify);
        }
    }

    public String getTitle() {
        return null == score ? null : score.getDisplayName();
    }

    /**
     * Reads the star view rather than the stored score, so the result reflects user edits when
     * modification was allowed.
     */
    public double getRating() {
        return ratingStar.getRating();
    }

    protected void getViews() {
        titleView = findViewById(R.id.tvTitle);
        ratingStar = findViewById(R.id.vStar);
    }
}
