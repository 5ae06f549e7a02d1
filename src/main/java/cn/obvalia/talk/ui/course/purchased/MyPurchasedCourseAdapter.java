/*
 * Each row is built once, its views kept in a ViewHolder in the view's tag, and rebound on every
 * getItemView call. The event type chooses bindOrder or bindGroupBuy, and both go through
 * bindCourse for the title, cover and row tap. Because rows are recycled, every bind sets each
 * field, visibility and click listener again. Row actions either reach the host through the
 * optional CourseActionListener or start a call through CallHelper directly.
 */
package cn.obvalia.talk.ui.course.purchased;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.GroupBuyInfo;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.course.PurchaseEvent;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.single.official.OfficialCourseDetailActivity;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.CallHelper;

/**
 * 已购课程列表
 * Lists purchase events: orders with their teacher, the time or sections left and the call and
 * schedule actions, and group buys with the number of members still missing. Tapping a row opens
 * the course.
 */
public class MyPurchasedCourseAdapter extends BaseListAdapter<PurchaseEvent> {

    /**
     * The row actions the host answers with a picker: a teacher to call, a teacher to schedule
     * with, or a level to choose before the first lesson.
     */
    public interface CourseActionListener {
        /**
         * Fired by the call button when the order has no teacher yet.
         */
        void onCallClick(ClassOrder course);

        /**
         * Fired by the schedule button of any running order, with or without a teacher.
         */
        void onScheduleClick(ClassOrder course);

        /**
         * Fired by the call button when the order has a teacher but needsConfirm() is true.
         */
        void onRebookClick(ClassOrder course);
    }

    /**
     * Passed on to both detail screens, as courseType of the CourseDetailState or as the start
     * argument.
     */
    private HomeModuleType courseFrom;
    /**
     * May be null; every action checks it and does nothing without it.
     */
    private CourseActionListener listener;

    /**
     * A null courseFrom is stored as kUnKnown, so the detail screens never receive null.
     */
    public MyPurchasedCourseAdapter(Context context, HomeModuleType courseFrom,
                                    DataSource<? extends PurchaseEvent> dataSource,
                                    CourseActionListener listener) {
        super(context, dataSource);
        this.courseFrom = null == courseFrom ? HomeModuleType.kUnKnown : courseFrom;
        this.listener = listener;
    }

    /**
     * Only a null convertView is inflated and given a holder; a recycled view reuses the holder
     * from its tag, so binding below must overwrite all state.
     */
    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            ViewHolder holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    AppResources.LayoutResources.view_item_purchased_course, parent, false);
            holder.rootView = convertView.findViewById(AppResources.IdResources.rootView);
            holder.cover = convertView.findViewById(AppResources.IdResources.imvCover);
            holder.courseName = convertView.findViewById(AppResources.IdResources.tvCourseName);
            holder.teacherName = convertView.findViewById(AppResources.IdResources.tvTeacherName);
            holder.leftTime = convertView.findViewById(AppResources.IdResources.tvLeftTime);
            holder.call = (TextView) convertView.findViewById(AppResources.IdResources.tvCall);
            holder.schedule = convertView.findViewById(AppResources.IdResources.tvSchedule);
            holder.divider = convertView.findViewById(AppResources.IdResources.divider);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        PurchaseEvent event = (PurchaseEvent) getItem(position);

        // The divider is hidden on the last row only, e.g. position 4 of a count of 5.
        holder.divider.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
        // Every type other than kPurchase is cast to GroupBuyInfo, so the data must match the
        // event type.
        if (event.getType() == PurchaseEvent.PurchaseType.kPurchase) {
            bindOrder(holder, (ClassOrder) event.getData());
        } else {
            bindGroupBuy(holder, (GroupBuyInfo) event.getData());
        }
        return convertView;
    }

    private void bindOrder(ViewHolder holder, final ClassOrder order) {
        final Course course = order.getCourse();
        final GroupMember teacher = order.getUserInfo();
        bindCourse(holder, course, teacher);

        // Without a teacher the row shows a fixed placeholder text instead of a remark name.
        if (null != teacher) {
            holder.teacherName.setText(teacher.getRemarkName());
        } else {
            holder.teacherName.setText(context.getString(AppResources.StringRes.purchased_course_no_teacher));
        }

        // Only a running order can still be used; a closed, refunded or expired one shows its
        // state instead of the time left and offers no actions.
        ClassOrder.OrderStatus status = order.getOrderStatus();
        // Any status other than kUnclosed stops here, so no click listeners are set for it.
        if (status != ClassOrder.OrderStatus.kUnclosed) {
            holder.leftTime.setText(context.getString(statusText(status)));
            holder.call.setVisibility(View.GONE);
            holder.schedule.setVisibility(View.GONE);
            return;
        }
        // A section-based order shows sections left, e.g. 12 sections with 3 left shows 3; a
        // section count of 0 falls back to minutes left.
        if (order.getSectionCount() > 0) {
            holder.leftTime.setText(context.getString(AppResources.StringRes.purchased_course_left_sections,
                    order.getLeftSectionCount()));
        } else {
            holder.leftTime.setText(context.getString(AppResources.StringRes.purchased_course_left_minutes,
                    order.getLeftMinutes()));
        }

        // Set explicitly because a recycled row may have hidden them for a closed order or a group
        // buy.
        holder.call.setVisibility(View.VISIBLE);
        holder.schedule.setVisibility(View.VISIBLE);
        // The listener is replaced on each bind and captures this order, so a recycled row never
        // acts on its previous order.
        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a teacher one is picked first; without a level the level comes first.
                // Otherwise the order's teacher is called at once.
                if (null == order.getUserInfo()) {
                    if (null != listener) {
                        listener.onCallClick(order);
                    }
                } else if (order.needsConfirm()) {
                    if (null != listener) {
                        listener.onRebookClick(order);
                    }
                } else {
                    // context is cast to Activity, so this adapter must be built with an Activity
                    // context for a direct call to work.
                    CallHelper.callTeacher((Activity) context, new TeacherInfo(order.getUserInfo()), 3, order);
                }
            }
        });
        holder.schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onScheduleClick(order);
                }
            }
        });
    }

    private void bindGroupBuy(ViewHolder holder, GroupBuyInfo groupBuy) {
        bindCourse(holder, groupBuy.getCourse(), null);
        holder.teacherName.setText(context.getString(AppResources.StringRes.purchased_course_group_buy,
                groupBuy.getGroupLeftCount()));
        // Cleared because a recycled row may still hold an order's time text.
        holder.leftTime.setText("");
        // Group buy rows offer no actions; their old listeners remain but the buttons are hidden.
        holder.call.setVisibility(View.GONE);
        holder.schedule.setVisibility(View.GONE);
    }

    /**
     * Title, cover and the row tap. The course is null when the reply lacked it; the row then
     * shows no title and opens nothing.
     */
    private void bindCourse(ViewHolder holder, final Course course, final GroupMember teacher) {
        // The cover and the tap listener are cleared too, so a recycled row keeps neither the
        // previous image nor a link to the previous course.
        if (null == course) {
            holder.courseName.setText("");
            holder.cover.setImageDrawable(null);
            holder.rootView.setOnClickListener(null);
            return;
        }
        holder.courseName.setText(course.getTitle());
        if (course.getCover() != null && !TextUtils.isEmpty(course.getCover().getTinyUrl())) {
            // The cover is drawn with rounded corners of 4 dp, converted to pixels for this
            // context.
            ServiceLocator.getPushService().displayRounded(course.getCover().getTinyUrl(), holder.cover,
                    DisplayUtils.dp2px(4.0f, context));
        } else {
            // Cleared so a recycled row does not show the previous course's cover.
            holder.cover.setImageDrawable(null);
        }
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the inherited emptyHint is non-empty it is reported with loadingHint
                // through EventReporter before the screen opens.
                if (!TextUtils.isEmpty(emptyHint)) {
                    EventReporter.reportEvent(context, emptyHint, loadingHint);
                }
                // The official detail screen takes the teacher, so it opens with one when known.
                if (course.getCourseType() == CourseType.kOfficial && null != teacher) {
                    CourseDetailState state = new CourseDetailState();
                    state.courseType = courseFrom;
                    OfficialCourseDetailActivity.start(context, course, new TeacherInfo(teacher), state);
                } else {
                    CourseDetailActivity.start(context, course, courseFrom, false);
                }
            }
        });
    }

    /**
     * Only reached for statuses other than kUnclosed; kRefunded and kExpired have their own texts
     * and every other status shows the closed text.
     */
    private static int statusText(ClassOrder.OrderStatus status) {
        if (status == ClassOrder.OrderStatus.kRefunded) {
            return AppResources.StringRes.purchased_course_refunded;
        } else if (status == ClassOrder.OrderStatus.kExpired) {
            return AppResources.StringRes.purchased_course_expired;
        }
        return AppResources.StringRes.purchased_course_closed;
    }

    /**
     * One per inflated row, held in the row's tag.
     */
    private class ViewHolder {
        View rootView;
        ImageView cover;
        TextView courseName;
        TextView teacherName;
        TextView leftTime;
        TextView call;
        TextView schedule;
        View divider;
    }
}
