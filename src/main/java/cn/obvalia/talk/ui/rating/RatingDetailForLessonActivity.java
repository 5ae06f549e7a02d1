/*
 * Lists the ratings received for one course, under a header showing the course's per-segment
 * scores, teacher and overall rating. start reports an analytics event and passes the course and
 * an optional title. initData builds the header and a ReceivedCommentRequest filtered by the
 * course id. initViews then attaches the header, adapter and request to the list and triggers the
 * first load.
 */
package cn.obvalia.talk.ui.rating;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.chat.ReceivedCommentRequest;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.model.order.SubjectScore;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

import java.io.Serializable;
import java.util.ArrayList;

public class RatingDetailForLessonActivity extends BaseActivity {
    private QueryListView listView;
    private ReceivedCommentRequest ratingQuery;
    private ArrayList<SubjectScore> lessons;
    private Course course;
    private RatingListAdapter listAdapter;
    private LessonRatingHeader header;
    private String title;

    public static void start(Context context, Course course, String title) {
        // The event's page name depends on whether this is the servicer build.
        if (BaseApplication.isServicerApp()) {
            EventReporter.reportEvent(context, "teacher_homepage", "点击进入详细评分");
        } else {
            EventReporter.reportEvent(context, "teacher_profile", "点击进入详细评分");
        }

        Intent intent = new Intent(context, RatingDetailForLessonActivity.class);
        intent.putExtra("course", course);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_rating_detail_for_lesson;
    }

    @Override
    protected void getViews() {
        listView = findViewById(R.id.qvServicerRating);
    }

    @Override
    protected boolean initData() {
        Serializable serializable = getIntent().getSerializableExtra("course");
        title = getIntent().getStringExtra("title");
        // A missing course extra makes initData report failure.
        if (serializable != null) {
            course = (Course) serializable;
            lessons = course.getSegmentScores();
            header = new LessonRatingHeader(this, lessons, course.getTeacher());
            header.setRating(course.getScoreCn(), course.getScoreRatio());
            // Without a teacher, the request is created with user id 0.
            if (course.getTeacher() == null) {
                ratingQuery = new ReceivedCommentRequest(0);
            } else {
                ratingQuery = new ReceivedCommentRequest(course.getTeacher().getId());
            }
            ratingQuery.setKid(course.getCourseId());

            return true;
        }

        return false;
    }

    @Override
    protected void initViews() {
        // An empty title keeps the nav bar's default text.
        if (!TextUtils.isEmpty(title)) {
            getMNavBar().setLeftText(title);
        }

        // The header is added to the list before the adapter is set.
        listView.getRefreshableView().addHeaderView(header.getView());
        listAdapter = new RatingListAdapter(this, ratingQuery);
        // Adapter headers are shown only for official courses.
        listAdapter.setShowHeader(course.getCourseType() == CourseType.kOfficial);
        // The next page loads when the last item becomes visible; refresh starts the first page.
        listView.setLoadMoreOnLastItemVisible(true);
        listView.prepare();
        listView.init(ratingQuery, listAdapter);
        ratingQuery.refresh();
    }

    @Override
    protected void registerListeners() {

    }
}
