/*
 * Binds lesson rooms into numbered rows showing a title, a month-day date, and a start-to-end hour
 * range. When a lesson has no begin time, the date shows a no-schedule label and the hour range is
 * hidden.
 */
package cn.obvalia.talk.ui.course.detail.multiple.ordinary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.classroom.rtc.LessonRoom;

public class ClassLessonAdapter extends BaseListAdapter<LessonRoom> {
    public ClassLessonAdapter(Context context, DataSource<? extends LessonRoom> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            ClassLessonViewHolder holder = new ClassLessonViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_class_lesson, null);
            holder.seriesView = convertView.findViewById(R.id.tvSeries);
            holder.dateView = convertView.findViewById(R.id.tvDate);
            holder.timeView = convertView.findViewById(R.id.tvTime);
            holder.titleView = convertView.findViewById(R.id.tvTitle);
            convertView.setTag(holder);
        }

        final ClassLessonViewHolder holder = (ClassLessonViewHolder) convertView.getTag();
        final LessonRoom lesson = (LessonRoom) getItem(position);
        holder.titleView.setText(lesson.getTitle());
        // Numbers follow list position and start at one, so the third row shows "3" whatever the
        // lesson holds.
        holder.seriesView.setText(Integer.toString(position + 1));
        // A begin time of 0 means unscheduled. The else branch makes the time view visible again
        // because a recycled row may have been hidden by an earlier unscheduled lesson.
        if (0 == lesson.getBeginTs()) {
            holder.timeView.setVisibility(View.GONE);
            holder.dateView.setText(context.getString(R.string.course_create_class_set_schedule_no));
        } else {
            holder.timeView.setVisibility(View.VISIBLE);
            // Seconds are multiplied by 1000 into milliseconds. Only the begin date is shown, so a
            // lesson whose end falls on the next day still shows one "MM-dd" date, with both
            // "HH:mm" times in the range.
            holder.dateView.setText(DateUtils.formatTime(lesson.getBeginTs() * 1000, "MM-dd"));
            holder.timeView.setText(context.getString(R.string.course_class_time_duration,
                    DateUtils.formatTime(lesson.getBeginTs() * 1000, "HH:mm"),
                    DateUtils.formatTime(lesson.getEndTs() * 1000, "HH:mm")));
        }
        return convertView;
    }

    private class ClassLessonViewHolder {
        private TextView seriesView;
        private TextView dateView;
        private TextView timeView;
        private TextView titleView;
    }
}
