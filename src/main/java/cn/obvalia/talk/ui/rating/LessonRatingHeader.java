/*
 * Builds the header view for a lesson's rating page. The constructor inflates the layout, tags the
 * view with this object and fills the scores layout with one widget per subject score. Whether the
 * viewer is the rated teacher decides two things: the layout's orientation and whether averages
 * appear. The viewer counts as the teacher when the teacher is null or its id equals the logged-in
 * user id. setRating is called afterwards to show or hide the overall rating line.
 */
package cn.obvalia.talk.ui.rating;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.order.SubjectScore;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.widget.RatingDetailView;

import java.util.ArrayList;

public class LessonRatingHeader {
    private View headerView;
    private TextView commentView;
    private LinearLayout scoresLayout;
    private LinearLayout ratingLayout;

    private Context context;
    private ArrayList<SubjectScore> comments;

    private GroupMember teacher;

    public LessonRatingHeader(Context context, ArrayList<SubjectScore> comments, GroupMember teacher) {
        this.context = context;

        headerView = LayoutInflater.from(this.context).inflate(R.layout.view_header_rating_detail_for_lesson, null);
        // The tag lets code holding only the view get this header back.
        headerView.setTag(this);
        this.comments = comments;
        this.teacher = teacher;

        initViews();
        afterInit();
    }

    private void addScoreItem(SubjectScore score) {
        RatingDetailView ratingDetailView = new RatingDetailView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Weight 1 shares the width evenly when the layout runs horizontally for other viewers;
        // the 15 dp bottom margin spaces the widgets when they are stacked.
        layoutParams.weight = 1.0f;
        layoutParams.setMargins(0, 0, 0, DisplayUtils.dpToPx(15.0f, context));
        ratingDetailView.setLayoutParams(layoutParams);
        ratingDetailView.setTitle(score.getDisplayName());

        if (!isSelfTeacher()) {
            ratingDetailView.setAverageVisible(false);
        }

        ratingDetailView.setScores(score.getScore(), score.getAvgScore());
        scoresLayout.addView(ratingDetailView);
    }

    private void initViews() {
        commentView = headerView.findViewById(R.id.tvAllComment);
        scoresLayout = headerView.findViewById(R.id.vgScores);
        ratingLayout = headerView.findViewById(R.id.vgRating);

        if (isSelfTeacher()) {
            scoresLayout.setOrientation(LinearLayout.VERTICAL);
        } else {
            scoresLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        // A null list leaves the inflated children as they are; otherwise they are cleared first,
        // so only the given subjects show, in list order.
        if (null != comments) {
            scoresLayout.removeAllViews();
            for (SubjectScore comment : comments) {
                addScoreItem(comment);
            }
        }
    }

    private boolean isSelfTeacher(){
        // A null teacher counts as the logged-in user, so the vertical layout with averages is
        // used.
        return teacher == null || teacher.getId() == ServiceLocator.getHttpClient().getUserId();
    }

    private void afterInit() {
    }

    public View getView() {
        return headerView;
    }

    public void setRating(int count, double point) {
        // A zero count hides the whole line. Otherwise the text is the title, "(", the point
        // rounded to two decimals (4.567 gives 4.57), the count formatted by its string, then ")".
        if (0 == count) {
            ratingLayout.setVisibility(View.GONE);
        } else {
            ratingLayout.setVisibility(View.VISIBLE);
            commentView.setText(context.getString(R.string.rating_detail_title_teacher) + "(");
            commentView.append(context.getString(R.string.servicer_profile_format_rating_point, String.format("%.2f", point)));
            commentView.append(context.getString(R.string.servicer_profile_format_rating_info, count) + ")");
        }
    }
}
