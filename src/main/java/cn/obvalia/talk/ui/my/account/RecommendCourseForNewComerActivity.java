/*
 * Shows recommended courses for new users, with a banner header and a buy button. The adapter
 * reports the selected course's display price and numeric price through onCourseSelected. The buy
 * button then opens the purchase dialog for that course. On a successful purchase the activity
 * opens that course's schedule with its teacher and closes. If the price changes, recharge is
 * launched with request code 1000, and a successful return retries the purchase. Leaving before a
 * purchase asks for confirmation, and analytics events are reported at entry, click, purchase and
 * exit.
 */
package cn.obvalia.talk.ui.my.account;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.core.Product;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.course.RecommendListRequest;
import cn.obvalia.talk.ui.appointment.OtherScheduleTableActivity;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.pay.RechargeActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;

/**
 * 新手用户推课程页面
 *
 */
public class RecommendCourseForNewComerActivity extends BaseActivity implements RecommendCourseAdapter.OnCourseSelectedListener {


    /**
     * Also supplies the currently selected course to buyCourse.
     */
    private RecommendCourseAdapter adapter;

    private TextView buyView;
    private QueryListView courseList;
    /**
     * Parsed from the rmb string in onCourseSelected; it stays 0 until a course is selected.
     */
    private float price;
    /**
     * Set after a successful purchase so that confirmExit closes without the dialog.
     */
    private boolean purchased = false;

    /**
     * The confirm button (exclusive_goon text) keeps the page open. Only the cancel button
     * (exclusive_close text) reports the exit event and finishes, which is why leaving happens on
     * !confirm. The dialog is not cancelable, so the user must pick a button.
     */
    private void confirmExit() {
        if (purchased) {
            finish();
            return;
        }

        SDAlertDlg.show(getString(AppResources.StringRes.exclusive_close_tip), this, new
                SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirm) {
                        if (!confirm) {
                            EventReporter.reportEvent(RecommendCourseForNewComerActivity
                                    .this, "Lesson_For_New", "弹窗确认退出该页面");
                            finish();
                        }
                    }
                }).setConfirmText(getString(AppResources.StringRes.exclusive_goon))
                .setCancelText(getString(AppResources.StringRes.exclusive_close)).setCancelable(false);
    }

    public static void launch(Context context) {
        EventReporter.reportEvent(context, "Lesson_For_New", "进入该页面");
        context.startActivity(new Intent(context, RecommendCourseForNewComerActivity.class));
    }

    /**
     * Does nothing when no course is selected. The course's first ext price is cast to Product, so
     * the course must have at least one entry in getExtPrices.
     */
    private void buyCourse() {
        final Course course = adapter.getSelectedItem();
        if (null != course) {
            CurriculumApi.showBuyCourseDialog(this, HomeModuleType.kNewUserRecommend, course.getCourseType(), false, null, new TeacherInfo(course.getTeacher()),
                    course.getCourseId(), 0, price, (Product) course.getExtPrices().get(0), 0, null, new HttpTask.HttpTaskCallback() {
                        @Override
                        public void onTaskFinish(HttpTask httpTask) {
                            // A failed purchase leaves the page open, with no handling here.
                            if (httpTask.result.success) {
                                EventReporter.reportEvent(RecommendCourseForNewComerActivity.this, "Lesson_For_New", "购买课程-成功");
                                purchased = true;
                                OtherScheduleTableActivity.startWithCourseType(RecommendCourseForNewComerActivity.this, new TeacherInfo(course.getTeacher()), course.getCourseId(), course.getCourseType());
                                finish();
                            }
                        }
                    }, new CurriculumApi.BuyCallback() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onPriceChange(double finalPrice) {
                            // Request code 1000 matches onActivityResult, which calls buyCourse
                            // again when the recharge returns RESULT_OK.
                            RechargeActivity.launchForResult(RecommendCourseForNewComerActivity.this, finalPrice,
                                    1000);
                        }
                    });
        }
    }

    @Override
    public void onCourseSelected(String wms, String rmb) {
        // wms is only shown in the button label; for example, "99" gives the prompt followed by
        // "(￥99)". rmb is parsed as the purchase price, and Float.valueOf throws
        // NumberFormatException on non-numeric text.
        buyView.setText(
                getString(AppResources.StringRes.buy_course_confirm_prompt) + "(￥" + wms + ")");
        price = Float.valueOf(rmb);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_recommend_course_for_new_comer;
    }

    @Override
    protected void getViews() {
        buyView = findViewById(AppResources.IdResources.tvBuy);
        courseList =
                (QueryListView) findViewById(AppResources.IdResources.qvRecommendCourse);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        // The nav-bar back view shows a close icon; its click is routed to confirmExit in
        // registerListeners.
        if (getMNavBar() != null) {
            ((ImageView) getMNavBar().getBackView()).setImageResource(
                    AppResources.DrawableResources.close_question);
        }

        final View header = LayoutInflater.from(this)
                .inflate(AppResources.LayoutResources.view_header_recommend_course,
                        null);
        ImageView bannerView = header.findViewById(AppResources.IdResources.ivBanner);
        // Keeps the banner at a 750:309 ratio to the screen width. For example, a 1080 px wide
        // screen gives 1080 * 309 / 750 = 444.96, truncated to 444.
        int height = (int) (DisplayUtils.getScreenWidth(this) * 1.0 * 309 / 750);
        bannerView.getLayoutParams().height = height;

        // The adapter and the list share one request. The header is added before the request and
        // adapter are bound, and refresh then starts the first load.
        RecommendListRequest request = new RecommendListRequest();
        adapter = new RecommendCourseAdapter(this, request);
        adapter.setItemSelectedListener(this);
        courseList.prepare();
        courseList.getRefreshableView().addHeaderView(header);
        courseList.bind(request, adapter);
        request.refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the recharge screen (request code 1000) retries the purchase.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 1000: {
                    buyCourse();
                    break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key goes through the same exit confirmation as the close icon.
        confirmExit();
    }

    @Override
    protected void registerListeners() {
        if (getMNavBar() != null) {
            getMNavBar().getBackView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmExit();
                }
            });
        }

        buyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.reportEvent(RecommendCourseForNewComerActivity
                        .this, "Lesson_For_New", "购买课程-点击");
                buyCourse();
            }
        });
    }
}
