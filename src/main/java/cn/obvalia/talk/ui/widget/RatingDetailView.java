/*
 * Shows a score in one of two layouts, with or without an average line, and colors the score by
 * comparing it with the average. setAverageVisible picks which container is shown. setScores and
 * setTitle write into both layouts, so the text stays correct whichever one is visible. A zero
 * score or average is treated as "no value".
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obvalia.talk.R;

public class RatingDetailView extends FrameLayout {

    private TextView titleView;
    private TextView noAverageTitleView;
    private TextView scoreView;
    private TextView noAverageScoreView;
    private ImageView levelView;
    private TextView averageView;
    private View averageContainer;
    private View noAverageContainer;

    public RatingDetailView(Context context) {
        this(context, null);
    }

    public RatingDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * inflateView and getViews are protected hooks run here in that order. An override of
     * inflateView must supply every ID that getViews looks up.
     */
    public RatingDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateView(context, attrs);
        getViews();
    }

    public void setScores(float score, float average) {
        // A comparison is made only when both values are non-zero. For example, score 75 against
        // average 80 gives green with the less-than icon, 85 against 80 gives red with the
        // more-than icon, and equal values give orange.
        if (average != 0 && score != 0) {
            levelView.setVisibility(VISIBLE);
            // Floats are printed through string concatenation, so 80f appears as "80.0".
            averageView.setText(getContext().getString(R.string.rating_detail_average, average + ""));

            if (average > score) {
                scoreView.setTextColor(getContext().getResources().getColor(R.color.main_green));
                levelView.setImageResource(R.mipmap.less_than_average);
            } else if (average < score){
                scoreView.setTextColor(getContext().getResources().getColor(R.color.main_red));
                levelView.setImageResource(R.mipmap.more_than_average);
            } else {
                scoreView.setTextColor(getContext().getResources().getColor(R.color.main_orange));
                levelView.setImageResource(R.mipmap.equal_to_average);
            }

            if (score == 0) {
                scoreView.setText("--");
                noAverageScoreView.setText("--");
            } else {
                scoreView.setText(score + "");
                noAverageScoreView.setText(score + "");
            }
        } else {
            // Without a comparison, both score views turn grey and the level icon is hidden with
            // GONE, so it leaves no gap.
            scoreView.setTextColor(getContext().getResources().getColor(R.color.text_color_50));
            noAverageScoreView.setTextColor(getContext().getResources().getColor(R.color.text_color_50));

            levelView.setVisibility(GONE);
            if (average == 0) {
                averageView.setText(getContext().getString(R.string.rating_detail_no_average));
            } else {
                averageView.setText(getContext().getString(R.string.rating_detail_average, average + ""));
            }

            // A zero score prints as "--" rather than "0.0".
            if (score == 0) {
                scoreView.setText("--");
                noAverageScoreView.setText("--");
            } else {
                scoreView.setText(score + "");
                noAverageScoreView.setText(score + "");
            }
        }
    }

    protected void inflateView(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_transcript, this);
    }

    /**
     * After this call exactly one of the two containers is visible.
     */
    public void setAverageVisible(boolean bVisible) {
        if (bVisible) {
            averageContainer.setVisibility(VISIBLE);
            noAverageContainer.setVisibility(GONE);
        } else {
            averageContainer.setVisibility(GONE);
            noAverageContainer.setVisibility(VISIBLE);
        }
    }

    protected void getViews() {
        titleView = findViewById(R.id.tvTitle);
        noAverageTitleView = findViewById(R.id.tvNoAverageTitle);
        scoreView = findViewById(R.id.tvScore);
        noAverageScoreView = findViewById(R.id.tvNoAverageScore);
        levelView = findViewById(R.id.imvLevel);
        averageView = findViewById(R.id.tvAverage);
        averageContainer = findViewById(R.id.vgContainsAverage);
        noAverageContainer = findViewById(R.id.vgNoAverage);
    }

    /**
     * Both titles are set so that switching containers later needs no second call.
     */
    public void setTitle(String title) {
        titleView.setText(title);
        noAverageTitleView.setText(title);
    }
}
