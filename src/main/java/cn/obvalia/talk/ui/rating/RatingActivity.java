/*
 * Lets a user score each rating item of a finished lesson order, leave a comment, follow the other
 * party, and then post the rating. The order comes through the intent, and initData also fetches
 * the score items and the follow manager. initViews builds one ScoreView per item inside
 * scoresLayout, which validation and submission later read as the source of the scores. Pressing
 * confirm runs validation, which submits only when every score is non-zero, and separately sends a
 * follow request when the checkbox is ticked. On success, the order status is updated with the
 * average score and an order-list commit event is posted. When the activity is destroyed, an order
 * flagged for sharing opens the check-in share screen.
 */
package cn.obvalia.talk.ui.rating;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.model.order.LessonOrder;
import cn.obvalia.talk.model.order.SubjectScore;
import cn.obvalia.talk.teacher.FollowManager;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.my.order.OrderListEvent;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.widget.ScoreView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingActivity extends BaseActivity implements View.OnClickListener {
    private TextView messageView;
    private TextView durationView;
    private TextView paymentView;
    private EditText commentInput;
    private CheckBox checkBox;
    private LinearLayout scoresLayout;
    private FollowManager followManager;
    private LessonOrder order;
    /**
     * Score templates from the task service; when null, no score views are built.
     */
    private ArrayList<SubjectScore> scoreItems;

    /**
     * Builds a full-width ScoreView with a 5dp bottom margin, seeded from the order's earlier
     * score for the same item when one exists.
     */
    private ScoreView createScoreView(SubjectScore subjectScore) {
        ScoreView scoreView = new ScoreView(this);
        SubjectScore oldScore = order.findSubjectScore(subjectScore);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int verticalMargin = DisplayUtils.dpToPx(5, this);
        layoutParams.setMargins(0, 0, 0, verticalMargin);
        scoreView.setLayoutParams(layoutParams);
        if (oldScore == null) {
            // With no earlier score, the template is shown and the user can edit it.
            scoreView.setScore(subjectScore, true);
        } else {
            // an existing score stays editable only while it is still zero
            scoreView.setScore(oldScore, oldScore.getScore() == 0);
        }
        return scoreView;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_rating;
    }

    @Override
    protected void getViews() {
        messageView = findViewById(R.id.tvMessage);
        durationView = findViewById(R.id.tvDuration);
        paymentView = findViewById(R.id.tvPayment);
        commentInput = findViewById(R.id.etComment);
        checkBox = findViewById(R.id.checkBox);
        scoresLayout = findViewById(R.id.vgScores);
    }

    @Override
    protected boolean initData() {
        Serializable serializable = getIntent().getSerializableExtra("order");
        // A missing extra or one of any other type makes initData report failure.
        if (!(serializable instanceof LessonOrder)) {
            return false;
        }
        order = (LessonOrder) serializable;
        scoreItems = ServiceLocator.getTaskService().getSepScores();
        followManager = ServiceLocator.getSessionStore();
        return true;
    }

    @Override
    protected void initViews() {
        // The title appends the other party's remark name in parentheses.
        getMNavBar().setLeftText(getString(R.string.rating) + "(" + order.getUserInfo().getRemarkName() + ")");
        String strTalkTime = getString(R.string.talk_time)
                + "  "
                + FormatUtils.formatDuration(order.getDuration());
        durationView.setText(strTalkTime);
        // Course orders hide the payment line; ordinary, joint and official classes also hide the
        // duration and show a classroom tip instead.
        if (order.hasCurriculumInfo()) {
            paymentView.setVisibility(View.GONE);
            if (order.getLessonKind() == CourseType.kOrdinaryClass
                    || order.getLessonKind() == CourseType.kJointClass || order.getLessonKind() == CourseType.kOfficialClass) {
                durationView.setVisibility(View.GONE);
                messageView.setText(getString(R.string.class_room_comment_tip));
            }
        } else {
            paymentView.setVisibility(View.VISIBLE);
            // Free-talk orders show the balance and coupon amounts, each formatted with two
            // decimals.
            String strCost = String.format("￥%.2f", FormatUtils.centsToYuan(order.getBalanceUse()));
            String strCoupon = String.format("￥%.2f", FormatUtils.centsToYuan(order.getCouponUse()));

            String strPayment = getString(R.string.free_talk_payment, strCost, strCoupon);
            // lastIndexOf colors the last match, so when both amounts format the same (for
            // example, both ￥0.00), the later occurrence is the one highlighted.
            SpannableString spannableString =
                    SpanUtils.setColor(strPayment.lastIndexOf(strCoupon),
                            strCoupon.length(),
                            strPayment, getResources().getColor(R.color.main_yellow));
            paymentView.setText(spannableString);
        }

        if (scoreItems != null) {
            // Cleared first so that only the views built here remain.
            scoresLayout.removeAllViews();
            for (SubjectScore scoreItem : scoreItems) {
                scoresLayout.addView(createScoreView(scoreItem));
            }
        }

        // For an already followed user, the checkbox is hidden and unchecked, so submitCheckBox
        // sends nothing; otherwise it defaults to checked. Both branches sync the follow manager's
        // local mark with the order.
        if (order.isFollowed()) {
            checkBox.setChecked(false);
            checkBox.setVisibility(View.GONE);
            followManager.markFollowed(order.getUserInfo().getId());
        } else {
            checkBox.setChecked(true);
            checkBox.setVisibility(View.VISIBLE);
            followManager.unmarkFollowed(order.getUserInfo().getId());
        }
    }

    @Override
    protected void registerListeners() {
        findViewById(R.id.bnConfirm).setOnClickListener(this);
    }

    /**
     * Stops at the first unrated item and shows a toast naming its title; submitRating is called
     * only when all ratings are non-zero.
     */
    private void validateScores() {
        for (int i = 0; i < scoresLayout.getChildCount(); i++) {
            ScoreView scoreView = (ScoreView) scoresLayout.getChildAt(i);
            if (scoreView.getRating() == 0) {
                ToastUtil.showLongToast(getString(R.string.rating_activity_tips_rating,
                        scoreView.getTitle()));
                return;
            }
        }

        submitRating();
    }

    public static void start(Context context, LessonOrder order, String event) {
        Intent intent = new Intent(context, RatingActivity.class);
        intent.putExtra("order", order);
        // NEW_TASK lets a non-activity context start it; CLEAR_TOP removes activities above an
        // existing instance of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        EventReporter.reportEvent(context, "rating", event);
    }

    /**
     * Sends user_receiver, one entry per score view keyed by its score id, order_id, kid and, when
     * non-blank, the trimmed comment text.
     */
    private void submitRating() {
        LoadingDialog.show(this);
        JSONObject jsonObject = new JSONObject();
        double grade = 0;
        try {
            jsonObject.put("user_receiver", order.getUserInfo().getId());
            for (int i = 0; i < scoresLayout.getChildCount(); i++) {
                ScoreView scoreView = (ScoreView) scoresLayout.getChildAt(i);
                grade += scoreView.getRating();
                jsonObject.put(scoreView.getScoreId(), scoreView.getRating());
            }

            jsonObject.put("order_id", order.getOrderId());
            jsonObject.put("kid", order.getCurriculumCourseId());

            String message = commentInput.getText().toString().trim();
            if (!TextUtils.isEmpty(message)) {
                jsonObject.put("text", message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Mean of all ratings: for example, 5, 4 and 4 give 13 / 3 = 4.33, which is passed on
        // truncated to 4.
        final double average = grade / scoresLayout.getChildCount();

        ApiClient.postWithTag(this, "/comment/post", jsonObject, new HttpTask.Listener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.success) {
                    LoadingDialog.dismiss(RatingActivity.this);
                    EventReporter.reportEvent(RatingActivity.this, "rating", "评分成功");
                    // Updates the local order status with the truncated average, then posts a
                    // commit event on the default EventBus before closing.
                    ServiceLocator.getAlarmService().updateOrderStatus(order.getOrderId(), (int)average);
                    de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(OrderListEvent.kCommit));
                    finish();
                } else {
                    LoadingDialog.dismiss(RatingActivity.this);
                    ToastUtil.showLongToast(httpTask.result.errorMessage());
                }
            }
        });
    }

    private void submitCheckBox() {
        // When unticked, no request is sent; the follow outcome does not depend on the rating
        // submission.
        if (checkBox.isChecked()) {
            followManager.followUser(order.getUserInfo().getId(), new FollowManager.FollowCallback() {
                @Override
                public void onFollowSuccess(long userId, boolean success) {
                    checkBox.setChecked(false);
                    checkBox.setVisibility(View.GONE);
                    followManager.markFollowed(order.getUserInfo().getId());
                }

                @Override
                public void onFollowFailed(long userId, boolean success, String reason) {

                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.bnConfirm == id) {
            // submitCheckBox runs whether or not validation stopped the rating, so the follow can
            // go out with no rating posted.
            validateScores();
            submitCheckBox();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, whether the rating was posted or the user left; order is null
        // when initData failed.
        if (order != null && order.isOpenShare()) {
            CheckInShareSuccessActivity.open(this);
        }
        super.onDestroy();
    }
}
