/*
 * Lists days as rows, each with a grid of one teacher's lessons for that day from a ClassSchedule.
 * getView builds a new ScheduleItemAdapter per row with the teacher id, the CourseType and the
 * row's label, and that inner adapter handles booking, cancelling and opening profiles. The
 * constructor registers this adapter with the schedule, and each onDataChanged call redraws every
 * row.
 */
package cn.obvalia.talk.ui.appointment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.list.GridViewInScrollView;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.schedule.ClassSchedule;
import cn.obvalia.talk.schedule.Lesson;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;

import java.util.ArrayList;

public class TeacherScheduleAdapter extends BaseAdapter implements DataSource.Observer {

    private ClassSchedule scheduleManager;
    private Context context;
    private ArrayList<Long> timeList;
    private ArrayList<String> dayLabels = new ArrayList<>();
    /**
     * Passed through to every day grid, where it selects which booking call a free slot uses.
     */
    private CourseType lessonType;
    private long teacherId;

    public TeacherScheduleAdapter(Context context,
                                  long[] times,
                                  long teacherUserid,
                                  CourseType lessonType,
                                  ClassSchedule scheduleManager) {
        this.context = context;
        this.scheduleManager = scheduleManager;
        this.teacherId = teacherUserid;
        this.lessonType = lessonType;
        this.scheduleManager.addObserver(this);
        // A null times array leaves timeList null and getCount at 0 until setTimes adds days.
        if (times != null) {
            timeList = new ArrayList<>();
            for(long time : times) {
                timeList.add(time);
                dayLabels.add(TimeFormatter.getWeekDayName(context, DateUtils.getDayOfWeek(time)));
            }
        }
    }

    public void setTimes(ArrayList<Long> times) {
        // An empty list is ignored: the current days, labels and rows stay as they were and no
        // redraw is requested; only a non-empty list replaces them.
        if (times.size() > 0) {
            dayLabels.clear();
            if (timeList == null) {
                timeList = new ArrayList<>();
            } else {
                timeList.clear();
            }
            for (long time : times) {
                timeList.add(time);
                dayLabels.add(TimeFormatter.getWeekDayName(context, DateUtils.getDayOfWeek(time)));
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public void onDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return timeList == null ? 0 : timeList.size();
    }

    @Override
    public Object getItem(int position) {
        return timeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TeacherScheduleHolder holder;
        if (view == null) {
            holder = new TeacherScheduleHolder();
            view = LayoutInflater.from(context).inflate(
                    AppResources.LayoutResources.view_item_schedule_table, null);

            holder.weekDayView = view.findViewById(
                    AppResources.IdResources.tvWeekDay);
            holder.settingView = view.findViewById(
                    AppResources.IdResources.tvScheduleSetting);
            holder.gridView = view.findViewById(
                    AppResources.IdResources.gvSchedule);

            view.setTag(holder);
        } else {
            holder = (TeacherScheduleHolder) view.getTag();
        }
        // The label, formatted day plus weekday name in brackets, is both shown and handed to the
        // grid, where it is placed before slot times in the cancel prompt and sent when holding a
        // single-class slot.
        long timeStamp = (long) getItem(position);
        String weekDayLabel =
                DateUtils.formatDayLabel(timeStamp) + "("
                        + dayLabels.get(position) + ")";
        holder.weekDayView.setText(weekDayLabel);
        holder.settingView.setVisibility(View.GONE);
        ArrayList<Lesson> sections = scheduleManager.itemsForDay(timeStamp);
        // A new grid adapter is made per bind; any booking change the grid makes is written onto
        // the Lesson objects returned by itemsForDay, not kept in the grid adapter.
        holder.gridView.setAdapter(new ScheduleItemAdapter(context, teacherId,
                lessonType, weekDayLabel, sections));
        return view;
    }


    /**
     * Child views found once per inflated row.
     */
    private class TeacherScheduleHolder {
        TextView weekDayView;
        TextView settingView;
        GridViewInScrollView gridView;
    }
}
