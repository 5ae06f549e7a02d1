/*
 * Lists days as rows, each holding a grid of that day's time slots, and collects the slots picked
 * across all grids into one sharing request. Each getView builds a new OtherScheduleAdapter over
 * the day's TimeSlot list from the SectionTimeTable and passes this adapter as its appointment
 * listener. Every pick therefore arrives in pendingTimes through onAppointmentMade. onFinished
 * then sends the whole list with the course id to ReserveApi.shareHoldTimes behind a loading
 * dialog, and the table's onDataChanged calls redraw every row.
 */
package cn.obvalia.talk.ui.appointment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.list.GridViewInScrollView;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.schedule.SectionTimeTable;
import cn.obvalia.talk.schedule.TimeSlot;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;
import cn.obvalia.talk.ui.utils.api.ReserveApi;
import cn.obvalia.talk.ui.utils.picture.PictureContent;

import java.util.ArrayList;

public class ScheduleShareAdapter extends BaseAdapter implements DataSource.Observer, OtherScheduleAdapter.OnAppointmentListener {

    private SectionTimeTable scheduleManager;
    private Activity activity;
    private ArrayList<Long> timeList;
    private ArrayList<String> dayLabels = new ArrayList<>();
    private Course appointmentInfo;
    /**
     * Stamps reported by the day grids, kept in arrival order; nothing removes entries or skips
     * duplicates, so a stamp reported twice is sent twice.
     */
    private ArrayList<Long> pendingTimes;

    public ScheduleShareAdapter(Activity activity, long[] times, Course appointmentInfo, SectionTimeTable scheduleManager) {
        this.activity = activity;
        this.scheduleManager = scheduleManager;
        this.appointmentInfo = appointmentInfo;
        pendingTimes = new ArrayList<>();
        // Registers with the table before any rows exist. A null times array leaves timeList null
        // and getCount at 0 until setTimes runs.
        this.scheduleManager.addObserver(this);
        if (times != null) {
            timeList = new ArrayList<>();
            for (long time : times) {
                timeList.add(time);
                dayLabels.add(TimeFormatter.getWeekDayName(activity, DateUtils.getDayOfWeek(time)));
            }
        }
    }

    @Override
    public void onAppointmentMade(long stamp) {
        pendingTimes.add(stamp);
    }

    /**
     * Replaces the days shown; null or empty input leaves an empty list rather than null, so all
     * rows are cleared and the list redraws.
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
                // dayLabels is always filled in step with timeList, so dayLabels.get(position) in
                // getView describes the same day as getItem(position).
                dayLabels.add(TimeFormatter.getWeekDayName(activity, DateUtils.getDayOfWeek(time)));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onFinished() {
        // The loading dialog is closed in both callbacks. On failure the screen stays open and
        // pendingTimes is kept, so a later call sends the same stamps again.
        LoadingDialog.show(activity);
        ReserveApi.shareHoldTimes(pendingTimes, appointmentInfo.getCourseId(), new ReserveApi.ShareCallback() {
            @Override
            public void onFailed(String message) {
                LoadingDialog.dismiss(activity);
                ToastUtil.showLongToast(message);
            }

            @Override
            public void onShared(boolean isLimit, PictureContent pictureContent) {
                LoadingDialog.dismiss(activity);
                // When isLimit is true the share screen opens with the returned picture before
                // this screen finishes; otherwise the screen just finishes.
                if (isLimit) {
                    OfficialClassAppointmentShareActivity.start(activity, appointmentInfo, pictureContent);
                }
                activity.finish();
            }
        });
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
        ScheduleShareHolder holder;
        if (view == null) {
            holder = new ScheduleShareHolder();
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
            holder = (ScheduleShareHolder) view.getTag();
        }
        // The row label is the formatted day followed by the weekday name in brackets, read from
        // dayLabels at the same position; the same string is handed to the grid adapter.
        long timeStamp = (long) getItem(position);
        String weekDayLabel =
                DateUtils.formatDayLabel(timeStamp) + "("
                        + dayLabels.get(position) + ")";
        holder.weekDayView.setText(weekDayLabel);
        // The settings text is hidden on every bind, so a recycled row never shows it.
        holder.settingView.setVisibility(View.GONE);
        ArrayList<TimeSlot> sections = scheduleManager.sectionsForDay(timeStamp);
        // A new grid adapter is made on each bind, so any state it holds lasts only until the row
        // is redrawn; picks outlive that because they are stored here through the listener.
        holder.gridView.setAdapter(new OtherScheduleAdapter(activity,
                appointmentInfo.getCourseId(), weekDayLabel, scheduleManager.getFilter(), sections, this));
        return view;
    }


    private class ScheduleShareHolder {
        TextView weekDayView;
        TextView settingView;
        GridViewInScrollView gridView;
    }
}
