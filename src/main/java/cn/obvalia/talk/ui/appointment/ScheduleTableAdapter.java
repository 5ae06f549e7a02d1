/*
 * Lists days as rows, each with a grid of that day's free-trial lessons from a ReservationTable.
 * getView labels the row and builds a new FreeTrialScheduleAdapter over the table's items for that
 * day, and that inner adapter handles the booking taps. The constructor registers this adapter
 * with the table, and each onDataChanged call redraws every row. setTimes replaces the set of days
 * shown.
 */
package cn.obvalia.talk.ui.appointment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.list.GridViewInScrollView;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.schedule.Lesson;
import cn.obvalia.talk.schedule.ReservationTable;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;

import java.util.ArrayList;

public class ScheduleTableAdapter extends BaseAdapter implements DataSource.Observer {

    private ReservationTable scheduleManager;
    private Activity activity;
    private ArrayList<Long> timeList;
    private ArrayList<String> dayLabels = new ArrayList<>();
    private Course appointmentInfo;

    /**
     * A null times array leaves timeList null, which getCount reports as 0 rows until setTimes is
     * called.
     */
    public ScheduleTableAdapter(Activity activity, long[] times, Course appointmentInfo, ReservationTable scheduleManager) {
        this.activity = activity;
        this.scheduleManager = scheduleManager;
        this.appointmentInfo = appointmentInfo;
        this.scheduleManager.addObserver(this);
        if (times != null) {
            timeList = new ArrayList<>();
            for (long time : times) {
                timeList.add(time);
                dayLabels.add(TimeFormatter.getWeekDayName(activity, DateUtils.getDayOfWeek(time)));
            }
        }
    }

    /**
     * Null or empty input clears both lists instead of keeping the old days, and the list redraws
     * in every case.
     */
    public void setTimes(ArrayList<Long> times) {
        dayLabels.clear();
        if (timeList == null) {
            timeList = new ArrayList<>();
        } else {
            timeList.clear();
        }
        if (times != null && times.size() > 0) {
            for (long time : times) {
                timeList.add(time);
                // dayLabels is filled in step with timeList, so position i of both
                // lists describes the same day.
                dayLabels.add(TimeFormatter.getWeekDayName(activity, DateUtils.getDayOfWeek(time)));
            }
        }
        notifyDataSetChanged();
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
    public Object getItem(int i) {
        return timeList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ScheduleTableHolder holder;
        if (view == null) {
            holder = new ScheduleTableHolder();
            view = LayoutInflater.from(activity).inflate(
                    AppResources.LayoutResources.view_item_schedule_table, null);

            holder.weekDayView = view.findViewById(
                    AppResources.IdResources.tvWeekDay);
            holder.settingView = view.findViewById(
                    AppResources.IdResources.tvScheduleSetting);
            holder.gridView = view.findViewById(
                    AppResources.IdResources.gvSchedule);

            view.setTag(holder);
        } else {
            holder = (ScheduleTableHolder) view.getTag();
        }
        // Row label: the formatted day followed by the weekday name in brackets, read from
        // dayLabels at the same position.
        long timeStamp = (long) getItem(i);
        holder.weekDayView.setText(DateUtils.formatDayLabel(timeStamp) + "("
                + dayLabels.get(i) + ")");
        // Hidden on every bind so a recycled row never shows the settings text.
        holder.settingView.setVisibility(View.GONE);
        ArrayList<Lesson> sections = scheduleManager.itemsForDay(timeStamp);
        // The inner adapter is rebuilt on each bind from the table's current items for that day.
        // Its constructor takes courseName, teacherId, lessonType and lessonLength in that order,
        // and here receives the course title, the course id, the table's filter and the table's
        // kind in those places.
        holder.gridView.setAdapter(new FreeTrialScheduleAdapter(activity, appointmentInfo.getTitle(),
                appointmentInfo.getCourseId(), scheduleManager.getFilter(),
                scheduleManager.getKind(), sections));
        return view;
    }


    /**
     * Child views found once per inflated row.
     */
    private class ScheduleTableHolder {
        TextView weekDayView;
        TextView settingView;
        GridViewInScrollView gridView;
    }

}
