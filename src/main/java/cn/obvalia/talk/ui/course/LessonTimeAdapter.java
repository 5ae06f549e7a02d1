/*
 * Lists LessonRoom entries with a 1-based number, a title and the scheduled time, and hands clicks
 * on the time back to a listener with the lesson's index and current start. After the caller picks
 * a time, updateLessonTime writes start and end into that lesson and redraws. A start of 0 marks
 * an unscheduled lesson, which shows a prompt instead of a time.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.classroom.rtc.LessonRoom;

import java.util.ArrayList;

public class LessonTimeAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<LessonRoom> lessons;
    private OnLessonTimeClickListener listener;
    private class ViewHolder {
        private TextView seriesText;
        private TextView titleText;
        private TextView timeText;
    }

    public LessonTimeAdapter(Context context, ArrayList<LessonRoom> lessons, OnLessonTimeClickListener listener) {
        this.context = context;
        this.lessons = lessons;
        this.listener = listener;
    }

    /**
     * Start and end are in seconds, matching the ×1000 conversion when they are shown, so the
     * duration must be in seconds too: a start of 1000 and a duration of 2700 give an end of 3700.
     * Out-of-range indexes are ignored.
     */
    public void updateLessonTime(int lessonIndex, long beginTs, int lessonDuration) {
        if (null != lessons && lessonIndex < lessons.size()) {
            lessons.get(lessonIndex).setBeginTs(beginTs);
            lessons.get(lessonIndex).setEndTs(beginTs + lessonDuration);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return null == lessons ? 0 : lessons.size();
    }

    @Override
    public Object getItem(int position) {
        return lessons.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_item_create_course_class_lesson_time,
                    null);
            holder.seriesText = convertView.findViewById(R.id.tvSeries);
            holder.titleText = convertView.findViewById(R.id.tvTitle);
            holder.timeText = convertView.findViewById(R.id.tvTime);
            convertView.setTag(holder);
        }
        holder = (ViewHolder) convertView.getTag();
        final LessonRoom lesson = lessons.get(position);
        holder.seriesText.setText(Integer.toString(position + 1));
        holder.titleText.setText(lesson.getTitle());
        if (0 == lesson.getBeginTs()) {
            holder.timeText.setText(context.getString(R.string.course_create_class_add_schedule_click_set_time));
        } else {
            // Shows the date, four spaces, then the start and end clock times; the end's date is
            // not shown.
            holder.timeText.setText(DateUtils.formatTime(lesson.getBeginTs() * 1000, "MM-dd") + "    ");
            holder.timeText.append(DateUtils.formatTime(lesson.getBeginTs() * 1000, "HH:mm") + " -"
            + DateUtils.formatTime(lesson.getEndTs() * 1000, "HH:mm"));
        }

        holder.timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Passes the start as it is at click time, which is 0 for a lesson not yet
                    // scheduled.
                    listener.onLessonTimeClick(position, lesson.getBeginTs());
                }
            }
        });
        return convertView;
    }

    public interface OnLessonTimeClickListener {
        void onLessonTimeClick(int index, long beginTs);
    }
}
