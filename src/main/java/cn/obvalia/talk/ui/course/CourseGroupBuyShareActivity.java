/*
 * Shown after a group-buy purchase, with both the Course and the GroupBuyInfo required from the
 * intent. When no slots are left it shows the group-complete state. Otherwise it shows the
 * remaining slots and a live countdown to the group deadline. The countdown is a Runnable that
 * rebuilds its text from getCountdownText and re-posts itself every 500 ms. Share buttons pass
 * fixed item indices to a ShareSheet that ShareHelper prepares with the course and group id, and
 * the rule link opens a web page.
 */
package cn.obvalia.talk.ui.course;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.GroupBuyInfo;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.share.ShareHelper;
import cn.obvalia.talk.ui.web.WebViewActivity;

public class CourseGroupBuyShareActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleText;
    private TextView countText;
    private TextView tipText;
    private TextView timeText;
    private TextView appShareText;
    private GroupBuyInfo groupBuyInfo;
    private Course course;
    private ShareSheet shareHelper;

    /**
     * The deadline is in seconds, hence the ×1000. A day count from DateUtils goes first, plural
     * above 1, singular at 1 and omitted at 0. Then the remainder within a day is shown as
     * two-digit fields, with hours only when at least one hour is left. If daysBetween gives 1 and
     * 7507 s remain, the text is " 1"+day_unit+"02:05:07"; with 45 s it is "00:45".
     */
    private String getCountdownText() {
        String countdownWords = "";
        long now = System.currentTimeMillis();
        int days = DateUtils.daysBetween(groupBuyInfo.getDeadline() * 1000L, now);
        if (days > 1) {
            countdownWords += " " + days + getString(AppResources.StringRes.days_unit);
        } else if (days > 0) {
            countdownWords += " " + days + getString(AppResources.StringRes.day_unit);
        }
        // Because the difference is absolute, a passed deadline shows the time elapsed since it
        // rather than a negative value.
        long s = Math.abs(groupBuyInfo.getDeadline() * 1000L - now) % (24 * 60 * 60 * 1000);
        s /= 1000;
        if (s >= 3600) {
            if (s / 3600 > 9) {
                countdownWords += s / 3600 + ":";
            } else {
                countdownWords += "0" + s / 3600 + ":";
            }
        }
        s %= 3600;
        if (s >= 60) {
            if (s / 60 > 9) {
                countdownWords += s / 60 + ":";
            } else {
                countdownWords += "0" + s / 60 + ":";
            }
        } else {
            countdownWords += "00:";
        }
        s %= 60;
        if (s > 9) {
            countdownWords += s;
        } else {
            countdownWords += "0" + s;
        }
        return countdownWords;
    }

    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            timeText.setText(getString(AppResources.StringRes.course_group_invite_time, getCountdownText()));
            // Removing pending copies before re-posting keeps at most one copy queued on
            // countText, so repeated runs do not pile up.
            countText.removeCallbacks(countdownRunnable);
            countText.postDelayed(countdownRunnable, 500);
        }
    };

    public static void start(Activity activity, Course course, GroupBuyInfo groupBuyInfo, int requestCode) {
        EventReporter.reportEvent(activity, "Group_Invite", "页面进入");
        Intent intent = new Intent(activity, CourseGroupBuyShareActivity.class);
        intent.putExtra("group_buy_info", groupBuyInfo);
        intent.putExtra("course", course);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_share_course_group_buy;
    }

    @Override
    protected void getViews() {
        titleText = findViewById(AppResources.IdResources.tvTitle);
        tipText = findViewById(AppResources.IdResources.tvTip);
        countText = findViewById(AppResources.IdResources.tvCount);
        timeText = findViewById(AppResources.IdResources.tvTime);
        appShareText = findViewById(AppResources.IdResources.tvSharePalFish);
    }

    @Override
    protected boolean initData() {
        // Either extra missing makes initData return false.
        course = (Course) getIntent().getSerializableExtra("course");
        if (course == null) {
            return false;
        }
        groupBuyInfo = (GroupBuyInfo) getIntent().getSerializableExtra("group_buy_info");
        if (groupBuyInfo == null) {
            return false;
        }
        shareHelper = new ShareSheet(this);
        return true;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(AppResources.StringRes.course_group_title));
        // At zero remaining slots the countdown is never started and both its views are hidden.
        if (groupBuyInfo.getGroupLeftCount() == 0) {
            titleText.setText(getString(AppResources.StringRes.course_group_success));
            tipText.setText(getString(AppResources.StringRes.course_group_success_tip));
            timeText.setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
        } else {
            titleText.setText(getString(AppResources.StringRes.course_group_buy_success));
            tipText.setText(getString(AppResources.StringRes.course_group_invite_tip));
            timeText.setVisibility(View.VISIBLE);
            countText.setVisibility(View.VISIBLE);
            countText.setText(getString(AppResources.StringRes.course_group_invite_left, groupBuyInfo.getGroupLeftCount()));
            // The first tick runs through timeText; later ticks re-post themselves on countText.
            timeText.post(countdownRunnable);
        }

        findViewById(AppResources.IdResources.tvShareCopyLink).setVisibility(View.INVISIBLE);
        // The share sheet is prepared with the course and group id here, so the click handler only
        // has to choose an item.
        ShareHelper.shareCourseWithGroup(shareHelper, "", course, groupBuyInfo == null ? 0L : groupBuyInfo.getGroupId());
        appShareText.setCompoundDrawablesWithIntrinsicBounds(0, BaseApplication.getInstance().getPushType(), 0, 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every share button, but not the rule link, reports the same share event before its index
        // is passed to the ShareSheet.
        if (AppResources.IdResources.tvRule == id) {
            EventReporter.reportEvent(this, "Group_Invite", "团购规则点击");
            WebViewActivity.open(this, WebUrlType.kGroupBuyRule.getUrl());
        } else {
            EventReporter.reportEvent(this, "Group_Invite", "点击所有分享渠道");
            if (AppResources.IdResources.tvSharePalFish == id) {
                shareHelper.onEditItemSelected(7);
            } else if (AppResources.IdResources.tvShareWeChatCircle == id) {
                shareHelper.onEditItemSelected(2);
            } else if (AppResources.IdResources.tvShareWeChatFriend == id) {
                shareHelper.onEditItemSelected(1);
            } else if (AppResources.IdResources.tvShareSina == id) {
                shareHelper.onEditItemSelected(3);
            } else if (AppResources.IdResources.tvShareQQZone == id) {
                shareHelper.onEditItemSelected(4);
            } else if (AppResources.IdResources.tvShareQQFriend == id) {
                shareHelper.onEditItemSelected(5);
            }

        }
    }

    @Override
    protected void registerListeners() {
        // All seven views use the activity as their click listener, and onClick tells them apart
        // by id.
        findViewById(AppResources.IdResources.tvSharePalFish).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareWeChatCircle).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareWeChatFriend).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareSina).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareQQZone).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareQQFriend).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvRule).setOnClickListener(this);
    }
}
