/*
 * Lists the ratings received by a teacher, under a header with the per-subject scores, rating
 * count and score. start passes the scores list and an optional owner. When no owner is given, the
 * logged-in servicer's own account drives both the header numbers and the comment request.
 * initViews then attaches the header, adapter and request to the list and triggers the first load.
 */
package cn.obvalia.talk.ui.rating;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.chat.ReceivedCommentRequest;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.model.order.SubjectScore;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.io.Serializable;
import java.util.ArrayList;

public class RatingDetailForTeacherActivity extends BaseActivity {
    private QueryListView listView;
    private ReceivedCommentRequest ratingQuery;
    private ArrayList<SubjectScore> scores;
    private RatingListAdapter listAdapter;
    private TeacherRatingHeader header;
    private TeacherInfo owner;

    public static void start(Context context, ArrayList<SubjectScore> scores, TeacherInfo owner) {
        // The page name for the analytics event depends on the servicer build.
        if (BaseApplication.isServicerApp()) {
            EventReporter.reportEvent(context, "teacher_homepage", "点击进入详细评分");
        } else {
            EventReporter.reportEvent(context, "teacher_profile", "点击进入详细评分");
        }
        Intent intent = new Intent(context, RatingDetailForTeacherActivity.class);
        intent.putExtra("scores", scores);
        intent.putExtra("owner", owner);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_rating_detail_for_teacher;
    }

    @Override
    protected void getViews() {
        listView = findViewById(R.id.qvServicerRating);
    }

    @Override
    protected boolean initData() {
        Serializable serializable = getIntent().getSerializableExtra("scores");
        // owner may be null; it is passed to the header as is.
        owner = (TeacherInfo) getIntent().getSerializableExtra("owner");
        // Only an ArrayList extra is accepted, and anything else makes initData report failure;
        // the element type is not checked.
        if (serializable != null && serializable instanceof ArrayList) {
            scores = (ArrayList<SubjectScore>) serializable;
            header = new TeacherRatingHeader(this, scores, owner);
            if (owner == null) {
                // no owner given: show the logged-in servicer's own ratings
                ServicerProfile servicerAccount = ServiceLocator.getServicerAccount();
                ratingQuery = new ReceivedCommentRequest(servicerAccount.getId());
                header.setRating(servicerAccount.getCount(), servicerAccount.getScore());
            } else {
                // With an owner given, the comments and header numbers come from that teacher's
                // id, count and score.
                ratingQuery = new ReceivedCommentRequest(owner.getId());
                header.setRating(owner.getCount(), owner.getScore());
            }

            return true;
        }

        return false;
    }

    @Override
    protected void initViews() {
        // The header goes in before the adapter; load-more fires on the last visible item, and
        // refresh fetches the first page.
        listView.getRefreshableView().addHeaderView(header.getView());
        listAdapter = new RatingListAdapter(this, ratingQuery);
        listView.setLoadMoreOnLastItemVisible(true);
        listView.prepare();
        listView.init(ratingQuery, listAdapter);
        ratingQuery.refresh();
    }

    @Override
    protected void registerListeners() {

    }
}
