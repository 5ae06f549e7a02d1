/*
 * Binds past classes into rows showing the name with its sold count, a date or date range, and a
 * detail link that opens the class schedule dialog. The date logic matches the selectable class
 * list, but these rows have no selection, and the detail link opens even for unscheduled classes.
 * The status text is set only to empty, and only for classes in none of the three sign-up states.
 */
package cn.obvalia.talk.ui.course.detail.multiple.ordinary;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.course.CourseClass;
import cn.obvalia.talk.course.SignUpStatus;
import cn.obvalia.talk.ui.dialog.CourseClassDetailDialog;
import cn.obvalia.talk.ui.utils.FormatUtils;

public class CourseHistoryAdapter extends BaseListAdapter<CourseClass> {
    public CourseHistoryAdapter(Context context, DataSource<? extends CourseClass> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            CourseHistoryViewHolder holder = new CourseHistoryViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_course_history_class, null);
            holder.titleView = convertView.findViewById(R.id.tvTitle);
            holder.timeView = convertView.findViewById(R.id.tvTime);
            holder.detailView = convertView.findViewById(R.id.tvClassDetail);
            holder.statusView = convertView.findViewById(R.id.tvStatus);
            convertView.setTag(holder);
        }

        final CourseHistoryViewHolder holder = (CourseHistoryViewHolder) convertView.getTag();
        final CourseClass courseClass = (CourseClass) getItem(position);
        holder.titleView.setText(courseClass.getClassName());
        // The sold count is appended straight after the name; any separator comes from the string
        // resource.
        holder.titleView.append(context.getString(R.string.course_class_list_student_count_history, courseClass.getSellCount()));
        // A start time of 0 marks an unscheduled class.
        if (0 == courseClass.getStartTime()) {
            holder.timeView.setText(context.getString(R.string.course_create_class_set_schedule_no));
        } else if (DateUtils.isSameDay(courseClass.getStartTime() * 1000, courseClass.getEndTime() * 1000)) {
            long timestamp = courseClass.getStartTime() * 1000;
            holder.timeView.setText(FormatUtils.formatMonthDay(DateUtils.getMonth(timestamp), DateUtils.getDayOfMonth(timestamp)));
        } else {
            long startTime = courseClass.getStartTime() * 1000;
            long endTime = courseClass.getEndTime() * 1000;
            holder.timeView.setText(context.getString(R.string.course_class_time_duration,
                    FormatUtils.formatMonthDay(DateUtils.getMonth(startTime), DateUtils.getDayOfMonth(startTime)),
                    FormatUtils.formatMonthDay(DateUtils.getMonth(endTime), DateUtils.getDayOfMonth(endTime))));
        }

        // Rebuilt on every bind so that the click opens the dialog for this row's class; the
        // dialog needs an Activity context.
        holder.detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context instanceof Activity) {
                    CourseClassDetailDialog.show((Activity) context, courseClass.getClassId(),null);
                }
            }
        });

        // For kSignUp, kSignUpFailed and kSignUpSuccess nothing here writes the status view, so it
        // keeps whatever text the row view already holds.
        if (courseClass.getStatus() != SignUpStatus.kSignUp
                && courseClass.getStatus() != SignUpStatus.kSignUpFailed
                && courseClass.getStatus() != SignUpStatus.kSignUpSuccess) {
            holder.statusView.setText("");
        }

        return convertView;
    }

    private class CourseHistoryViewHolder {
        private TextView titleView;
        private TextView timeView;
        private TextView detailView;
        private TextView statusView;
    }
}
