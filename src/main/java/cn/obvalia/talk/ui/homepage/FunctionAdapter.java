/*
 * Backs a three-column grid of homepage function cells, each built from a FunctionItem and opening
 * a different screen when tapped. getCount pads the item count up to a whole row, and getView
 * fills real cells from the list and blanks the padding cells. Each real cell can show a prompt
 * badge, a count suffix, a time and a red dot; these are decided from the item together with the
 * shared ServicerProfile and a stored preference flag. Clicks dispatch on the item's target class,
 * and a few targets also compare the title against string resources to choose what to open.
 */
package cn.obvalia.talk.ui.homepage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.account.RecordReviewStatus;
import cn.obvalia.talk.account.ServicerProfile;
import cn.obvalia.talk.chat.AuditStatus;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.ui.appointment.kt.AppointmentActivity;
import cn.obvalia.talk.ui.course.MyCreatedCourseActivity;
import cn.obvalia.talk.ui.directbroadcasting.PalFishDirectBroadcastingActivity;
import cn.obvalia.talk.ui.directbroadcasting.TeacherDirectBroadcastingActivity;
import cn.obvalia.talk.ui.favourite.FollowingsActivity;
import cn.obvalia.talk.ui.group.MyGroupsActivity;
import cn.obvalia.talk.ui.my.order.ExternalOrdersActivity;
import cn.obvalia.talk.ui.my.order.kt.ServicerOrderActivity;
import cn.obvalia.talk.ui.podcast.MyPodcastActivity;
import cn.obvalia.talk.ui.target.OtherTargetListActivity;
import cn.obvalia.talk.ui.topic.TopicListActivity;
import cn.obvalia.talk.ui.utils.AppUpdateManager;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.task.ui.ReadTaskActivity;

import java.util.ArrayList;
import java.util.Locale;

public class FunctionAdapter extends BaseAdapter {

    /**
     * One grid cell's data: a title, an icon resource, a count and the screen class that a tap
     * opens. The time is set separately after construction and stays 0 unless set; getView hides
     * the time label when it is 0.
     */
    public static class FunctionItem {
        private String title;
        private int iconRes;
        private int count;
        /**
         * When true, getView appends the count to the title in parentheses, so a title "Orders"
         * with count 3 shows as "Orders(3)".
         */
        private boolean hasCount;
        /**
         * Compared by identity in getView to pick the prompt badge, the red dot and the click
         * action; null makes a tap do nothing.
         */
        private Class target;
        private long time;

        public FunctionItem(String title, int count, int icon, boolean has_count, Class target) {
            this.title = title;
            this.iconRes = icon;
            this.count = count;
            this.target = target;
            hasCount = has_count;
        }

        public String getTitle() {
            return title;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public int getIconRes() {
            return iconRes;
        }

        public Class getTarget() {
            return target;
        }

        public int getCount() {
            return count;
        }

        public boolean hasCountFlag() {
            return hasCount;
        }

        public long getTime() {
            return time;
        }
    }

    private Context context;
    private ArrayList<FunctionItem> items;
    /**
     * Read on every bind and every click for reserve, privilege, course, pronunciation-test and
     * following counts.
     */
    private ServicerProfile userInfo;

    /**
     * Shared instance used by the download cell to check for a running download and to start a new
     * one.
     */
    private AppUpdateManager downloadHelper;

    /**
     * Cached in each inflated cell's tag, so findViewById runs only once per cell rather than on
     * every bind.
     */
    private class FunctionViewHolder {
        View rootView;
        TextView titleView;
        TextView timeView;
        TextView promptView;
        ImageView iconView;
        ImageView redPointView;
    }

    public FunctionAdapter(Context context, ArrayList<FunctionItem> items,
                           ServicerProfile userInfo) {
        this.context = context;
        this.items = items;
        this.userInfo = userInfo;
        downloadHelper = AppUpdateManager.getInstance();
    }

    /**
     * Maps the pronunciation-test review state onto the prompt badge. A null state is treated as
     * DoNotShow, which hides the badge. Every other state shows the badge with its own text and a
     * yellow, grey, green or red rounded background.
     */
    private static void applyReadTaskState(Context context, RecordReviewStatus state, TextView view) {
        RecordReviewStatus reviewState = state;
        if (reviewState == null) {
            reviewState = RecordReviewStatus.DoNotShow;
        }

        switch (reviewState) {
            case DoNotShow: {
                view.setVisibility(View.GONE);
                break;
            }
            case WaitingRecord: {
                view.setVisibility(View.VISIBLE);
                view.setText(context.getString(AppResources.StringRes.read_task_state_waiting_record));
                view.setBackgroundResource(AppResources.DrawableResources.bg_corner_yellow_15);
                break;
            }
            case WaitingReview: {
                view.setVisibility(View.VISIBLE);
                view.setText(context.getString(AppResources.StringRes.read_task_state_waiting_review));
                view.setBackgroundResource(AppResources.DrawableResources.bg_corner_80_15);
                break;
            }
            case ReviewPass: {
                view.setVisibility(View.VISIBLE);
                view.setText(context.getString(AppResources.StringRes.read_task_state_review_pass));
                view.setBackgroundResource(AppResources.DrawableResources.bg_corner_green_15);
                break;
            }
            case ReviewFail: {
                view.setVisibility(View.VISIBLE);
                view.setText(context.getString(AppResources.StringRes.read_task_state_review_fail2));
                view.setBackgroundResource(AppResources.DrawableResources.bg_corner_red_15);
                break;
            }
        }
    }

    /**
     * Replaces the whole list and triggers a redraw, which re-runs getCount and so recomputes the
     * padding.
     */
    public void setItems(ArrayList<FunctionItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    // Padded up to a full row of three cells
    @Override
    public int getCount() {
        // For example, 7 items gives 7 % 3 = 1, so the count is 7 + (3 - 1) = 9; 6 items stays 6.
        // A null list gives 0 cells.
        return items == null ? 0 : items.size() % 3 == 0 ? items.size() : items.size() + (3 - items.size() % 3);
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past items.size() are padding cells, and getView calls this only for
        // positions below that size.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            FunctionViewHolder viewHolder = new FunctionViewHolder();
            view = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_function_item, null);
            viewHolder.rootView = view.findViewById(AppResources.IdResources.rootView);
            viewHolder.titleView = view.findViewById(AppResources.IdResources.tvItem);
            viewHolder.timeView = view.findViewById(AppResources.IdResources.tvTime);
            viewHolder.promptView = view.findViewById(AppResources.IdResources.tvPrompt);
            viewHolder.iconView = view.findViewById(AppResources.IdResources.imvIcon);
            viewHolder.redPointView = view.findViewById(AppResources.IdResources.imvRedPoint);
            view.setTag(viewHolder);

            // Cell size comes from the screen width: a 1080-pixel-wide screen gives cells 359 by
            // 270 pixels, because the height is 3/4 of the 360-pixel third and the width has 1
            // pixel taken off.
            int cellWidth = DisplayUtils.getScreenWidth(context) / 3;
            int cellHeight = cellWidth * 3 / 4;
            viewHolder.rootView.setLayoutParams(new AbsListView.LayoutParams(cellWidth - 1, cellHeight));
        }

        final FunctionViewHolder viewHolder = (FunctionViewHolder) view.getTag();
        // Positions at or above items.size() fall through to the blanking branch below.
        if (position < items.size()) {
            final FunctionItem item = (FunctionItem) getItem(position);
            // The prompt branches are checked in order and the first match wins. The reserve cell
            // shows the "open schedule" prompt only while it has a count of 0 and reserving is not
            // open, which is the same condition the click handler uses to start
            // AppointmentActivity with 1.
            if (item.getTitle().equals(context.getString(AppResources.StringRes.my_reserve_title))
                    && item.getCount() == 0
                    && !userInfo.isOpenReserve()) {
                viewHolder.promptView.setVisibility(View.VISIBLE);
                viewHolder.promptView.setText(context.getString(AppResources.StringRes.open_schedule));
                viewHolder.promptView.setBackgroundResource(AppResources.DrawableResources.bg_corner_yellow_15);
            } else if (item.getTarget() == ReadTaskActivity.class && item.getTitle().equals(context.getString(AppResources.StringRes.pron_test))) {
                applyReadTaskState(context, userInfo.getPronounceTestState(), viewHolder.promptView);
            } else if (item.getTarget() == ServicerOrderActivity.class && item.getCount() > 0) {
                viewHolder.promptView.setVisibility(View.VISIBLE);
                viewHolder.promptView.setText(context.getString(AppResources.StringRes.order_lesson_record_wait));
                viewHolder.promptView
                        .setBackgroundResource(AppResources.DrawableResources.bg_corner_red_15);
            } else {
                // Hiding the badge explicitly matters because a recycled cell may still show a
                // badge from the item it was last bound to.
                viewHolder.promptView.setVisibility(View.GONE);
            }

            String countPrompt = "";
            if (item.hasCountFlag()) {
                countPrompt = "(" + item.getCount() + ")";
            }

            viewHolder.titleView.setText(item.getTitle() + countPrompt);
            viewHolder.iconView.setImageResource(item.getIconRes());
            // The stored time is multiplied by 1000 before it is formatted, so it is read as
            // seconds, while 0 means there is no time to show.
            if (item.getTime() == 0) {
                viewHolder.timeView.setVisibility(View.GONE);
            } else {
                viewHolder.timeView.setVisibility(View.VISIBLE);
                viewHolder.timeView.setText(TimeFormatter
                        .formatTimeOfDay(item.getTime() * 1000L));
            }

            // The red dot marks the course cell until it has been tapped once. It needs an
            // audited-through privilege, no curricula and the "course_red_point" preference still
            // false.
            if (item.getTarget() == MyCreatedCourseActivity.class
                    && userInfo != null
                    && userInfo.getPrivilege() == AuditStatus.kAuditThrough
                    && userInfo.getCurriculumCount() == 0
                    && !ServiceLocator.getPrefs().getBoolean("course_red_point",
                    false)) {
                viewHolder.redPointView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.redPointView.setVisibility(View.GONE);
            }

            // A new listener is set on every bind because it captures this particular item, so a
            // recycled cell never opens the target of its previous item.
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.getTarget() != null) {
                        if (item.getTarget() == AppointmentActivity.class) {
                            // Uses the same condition as the reserve prompt: mode 1 when there are
                            // no reservations and reserving is not open, otherwise mode 0.
                            if (item.getCount() == 0
                                    && !userInfo.isOpenReserve()) {
                                AppointmentActivity.Companion.start(context, 1);
                            } else {
                                AppointmentActivity.Companion.start(context, 0);
                            }
                        } else if (item.getTarget() == MyCreatedCourseActivity.class) {
                            MyCreatedCourseActivity.start(context);
                            // Setting the preference clears the red-dot condition, and the redraw
                            // rebinds the cells so the dot disappears at once.
                            ServiceLocator.getPrefs()
                                    .edit()
                                    .putBoolean("course_red_point",
                                            true).apply();
                            notifyDataSetChanged();
                        } else if (item.getTarget() == MyPodcastActivity.class) {
                            MyPodcastActivity.start(context, item.getCount());
                        } else if (item.getTarget() == MyGroupsActivity.class) {
                            MyGroupsActivity.start(context, item.getCount());
                        } else if (item.getTarget() == TeacherDirectBroadcastingActivity.class) {
                            EventReporter.reportEvent(context, "teacher_homepage", "点击“我的直播”");
                            TeacherDirectBroadcastingActivity.start(context, ServiceLocator.getHttpClient().getUserId(), false);
                        } else if (item.getTarget() == PalFishDirectBroadcastingActivity.class) {
                            EventReporter.reportEvent(context, "teacher_homepage", "点击“看直播入口”");
                            PalFishDirectBroadcastingActivity.start(context);
                        } else if (item.getTarget() == OtherTargetListActivity.class) {
                            OtherTargetListActivity.start(context);
                        } else if (item.getTarget() == ReadTaskActivity.class) {
                            ReadTaskActivity.start(context);
                        } else if (item.getTarget() == FollowingsActivity.class) {
                            FollowingsActivity.start(context, userInfo.getFollowingStudentCount(), userInfo.getFollowingTeacherCount());
                        } else if (item.getTarget() == ExternalOrdersActivity.class) {
                            ExternalOrdersActivity.start(context);
                        } else if (item.getTarget() == WebViewActivity.class) {
                            if (item.getTitle().equals(context.getString(AppResources.StringRes.my_ranking_list))) {
                                EventReporter.reportEvent(context, "ranking_list_teacher", "页面进入");
                                // The ranking URL template is filled with the app type, role type,
                                // user id, the device language and the constant 2, and a top-right
                                // icon opens the ranking explainer page.
                                WebViewActivity.open(context, String.format(WebUrlType.kRankingList.getUrl(),
                                        BaseApplication.getAppType(), BaseApplication.getRoleType(), ServiceLocator.getHttpClient().getUserId(), Locale.getDefault().getLanguage(), 2),
                                        new WebViewActivity.RightTopCornerClickData(AppResources.DrawableResources.icon_know_ranking, WebUrlType.kKnowRankingList.getUrl()));
                            } else if (item.getTitle().equals(context.getString(AppResources.StringRes.download_customer_app))) {
                                // While a download is already running, a tap only shows a toast
                                // instead of starting a second download.
                                if (downloadHelper.isDownloading()) {
                                    ToastUtil.showToast(AppResources.StringRes.downloading);
                                } else {
                                    EventReporter.reportEvent(context, "teacher_homepage", "下载学生版点击");
                                    downloadHelper.startDownload("https://download.example/" +
                                            "app/android/customer.apk");
                                }
                            } else if (item.getTitle().equals(context.getString(AppResources.StringRes.official_teacher))) {
                                EventReporter.reportEvent(context, "teacher_homepage", "申请官方课点击");
                                // isInternal is true when the account country is empty or equal to
                                // "CN". For "US" it is false, so the URL gets 0; for an empty
                                // country it gets 1.
                                boolean isInternal = !TextUtils.isEmpty(ServiceLocator.getServicerAccount().getCountry())
                                        && !ServiceLocator.getServicerAccount().getCountry().equals("CN") ? false : true;
                                WebViewActivity.open(context, String.format(WebUrlType.kBeOfficialTeacher.getUrl(),
                                        isInternal ? 1 : 0, ServiceLocator.getHttpClient().getUserId()));
                            } else if (item.getTitle().equals(context.getString(AppResources.StringRes.official_teacher_faq))) {
                                WebViewActivity.open(context, WebUrlType.kBeOfficialTeacherFAQ.getUrl());
                            }
                        } else if (item.getTarget() == TeacherSchoolActivity.class) {
                            EventReporter.reportEvent(context, "teacher_homepage", "伴鱼学堂点击");
                            TeacherSchoolActivity.start(context);
                        } else if (item.getTarget() == TopicListActivity.class) {
                            TopicListActivity.Companion.start(context);
                        } else if (item.getTarget() == ServicerOrderActivity.class) {
                            EventReporter.reportEvent(context, "teacher_homepage", "课后图标点击");
                            ServicerOrderActivity.Companion.start(context);
                        }
                    }
                }
            });
        } else {
            // Padding cells past the real items are cleared so a reused view shows nothing.
            viewHolder.timeView.setVisibility(View.GONE);
            viewHolder.titleView.setText("");
            viewHolder.iconView.setImageDrawable(null);
            viewHolder.promptView.setVisibility(View.GONE);
            viewHolder.redPointView.setVisibility(View.GONE);
            // Removing the listener stops a padding cell from opening whatever its view opened
            // before it was recycled.
            viewHolder.rootView.setOnClickListener(null);
        }

        return view;
    }
}
